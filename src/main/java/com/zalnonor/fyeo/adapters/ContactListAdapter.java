package com.zalnonor.fyeo.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.zalnonor.fyeo.R;
import com.zalnonor.fyeo.SingletonData;
import com.zalnonor.fyeo.fragments.Contact;
import com.zalnonor.fyeo.modeles.Contacts;
import com.zalnonor.fyeo.modeles.ListeContact;
import com.zalnonor.fyeo.utilitaires.VolleySingleton;

/**
 * Adapter qui affiche les contacts dans la liste
 *
 */
public class ContactListAdapter extends BaseAdapter implements Filterable {
    // Elements d'interface
    private LayoutInflater layoutInflater;

    // Variable d'accès au fragment contact
    private Contact contactFragment;

    private Context context;
    // Donnée contenant la liste des contacts
    private ListeContact listData;
    private ListeContact listDataOriginal;
    private ImageLoader mImageLoader;

    public ContactListAdapter(Context context, ListeContact listData, Contact nContactFragment) {
        this.context = context;
        this.listData = listData;
        layoutInflater = LayoutInflater.from(context);
        // Récupération du fragment pour pouvoir l'appeler depuis les clics
        contactFragment = nContactFragment;

    }

    @Override
    public int getCount() {
        return listData.getContacts().size();
    }

    @Override
    public Object getItem(int position) {
        return listData.getContacts().get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is the position, so the same contact gets a different id once the filter changes
        // the list.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final ViewHolder holder;

        if (convertView == null) {
            convertView = layoutInflater.inflate(R.layout.item_listview_contact_ct_liste, null);
            holder = new ViewHolder();

            holder.pseudo = (TextView) convertView.findViewById(R.id.pseudoContact);
            holder.logoPseudo = (ImageView) convertView.findViewById(R.id.logoutilisateurContact);
            holder.imagePseudo = (NetworkImageView) convertView.findViewById(R.id.imageutilisateurContact);

            // Liaison des boutons du layout avec les boutons de l'activitée
            holder.boutonEnvoiMessage = (ImageButton) convertView.findViewById(R.id.imageButtonEcrireMessage);
            holder.boutonEnvoiSmiley = (ImageButton) convertView.findViewById(R.id.imageButtonEcrireSmiley);
            holder.boutonEnvoiPhoto = (ImageButton) convertView.findViewById(R.id.imageButtonEcrirePhoto);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // Listeners are set again on every bind because rows are recycled. Each one captures this
        // position's contact, so a reused row never acts on the contact it showed before.
        final Contacts contacts = listData.getContacts().get(position);

        // On génére le onClick pour la boutonEnvoiMessage
        holder.boutonEnvoiMessage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // On appelle la méthode Envoi de message
                contactFragment.envoiMessageDepuisContact(contacts.getCid());
            }
        });


        // On génére le onClick pour le boutonEnvoiSmiley
        holder.boutonEnvoiSmiley.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // appel la méthode appelée depuis le clic sur le bouton envoiSmiley
                contactFragment.envoiSmileyDepuisContact(contacts.getCid());
            }
        });

        // On génére le onClick pour le boutonEnvoiPhoto
        holder.boutonEnvoiPhoto.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // appel la méthode appelée depuis le clic sur le bouton envoiPhoto
                contactFragment.envoiPhotoDepuisContact(contacts.getCid());
            }
        });

        holder.pseudo.setText(contacts.getDisplayName());

        // A missing picture arrives as the text "null". getPicture() must not return a Java null,
        // or equals throws.
        if (contacts.getPicture().equals("null") == true) {

            // Both views get an explicit visibility in each branch, so a recycled row does not
            // keep the previous contact's state.
            holder.imagePseudo.setVisibility(View.INVISIBLE);
            holder.logoPseudo.setVisibility(View.VISIBLE);
            // Déterminer le sexe du contact
            if (contacts.getGender() == 0) {
                // Gender 0 gives the male silhouette; every other value gives the female one.
                holder.logoPseudo.setImageResource(R.drawable.silhouettehomme);
            } else {
                holder.logoPseudo.setImageResource(R.drawable.silhouettefemme);
            }

        } else {
            holder.imagePseudo.setVisibility(View.VISIBLE);
            holder.logoPseudo.setVisibility(View.INVISIBLE);
            mImageLoader = VolleySingleton.getInstance(context).getImageLoader();
            holder.imagePseudo.setImageUrl(contacts.getPicture(), mImageLoader);
        }

        // The long click is consumed only outside search; during search it returns false and the
        // event is left unconsumed. position indexes the list currently shown, filtered or not.
        convertView.setOnLongClickListener(new View.OnLongClickListener() {

            @Override
            public boolean onLongClick(View v) {
                if (contactFragment.isDansLaRecherche() == false) {
                    contactFragment.appelLongClick(position);
                    v.setSelected(true);
                    return true;
                }
                return false;
            }
        });

        convertView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                contactFragment.appelClickAdapter(position);
            }
        });


        // Colors follow the notification state only when the user accepts read notifications;
        // otherwise the name is always black. An unknown state is black too, whatever the row
        // showed before.
        if (SingletonData.getInstance().getUserInfo().getAcceptReadNotification()) {
            // Renseigner la couleur du texte sur la liste
            switch (contacts.getNotificationState()) {
                case 1: // Message envoyé ou en cours
                    holder.pseudo.setTextColor(context.getResources().getColor(R.color.noir));
                    break;
                case 2: // Message lu
                    holder.pseudo.setTextColor(context.getResources().getColor(R.color.vertListe));
                    break;
                case 3: // Message supprimé
                    holder.pseudo.setTextColor(context.getResources().getColor(R.color.rougeListe));
                    break;
                default:
                    holder.pseudo.setTextColor(context.getResources().getColor(R.color.noir));
                    break;
            }
        } else {
            holder.pseudo.setTextColor(context.getResources().getColor(R.color.noir));
        }


        return convertView;
    }

    /**
     * Holds the row's views and is stored as the row tag, so findViewById runs only when a row is
     * inflated.
     */
    static class ViewHolder {
        TextView pseudo;
        ImageView logoPseudo;
        NetworkImageView imagePseudo;
        ImageButton boutonEnvoiMessage;
        ImageButton boutonEnvoiSmiley;
        ImageButton boutonEnvoiPhoto;
    }

    @Override
    public Filter getFilter() {

        Filter filter = new Filter() {

            @SuppressWarnings("unchecked")
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {

                FilterResults results = new FilterResults();
                ListeContact filteredList = new ListeContact();

                // Si c'est la premiere requete, on stocke la liste non filtrée
                if (listDataOriginal == null) {
                    // The unfiltered snapshot is built once, on the first filter call, by copying
                    // the entries of listData. Every later query filters this snapshot, not the
                    // current listData.
                    listDataOriginal = new ListeContact();

                    for (int i = 0; i < listData.getContacts().size(); i++) {
                        Contacts contacts = listData.getContacts().get(i);
                        listDataOriginal.getContacts().add(contacts);
                    }
                }

                if (constraint == null || constraint.length() == 0) {
                    // Mettre la liste originale dans le résultat, il s'agit d'une
                    // requete sans pseudo donc on tape TOUT
                    results.count = listDataOriginal.getContacts().size();
                    // A null or empty query returns the snapshot object itself, which then becomes
                    // listData.
                    results.values = listDataOriginal;
                } else {
                    // Avec un remplissage d'un pseudo, donc on filtre

                    constraint = constraint.toString().toLowerCase();
                    Contacts data;

                    // On parcourt la liste des contacts
                    for (int i = 0; i < listDataOriginal.getContacts().size(); i++) {
                        data = listDataOriginal.getContacts().get(i);
                        // Matching is a case-insensitive substring test on the display name, using
                        // the default locale: "ann" matches "Joanna".
                        if (data.getDisplayName().toLowerCase().contains(constraint.toString())) {
                            filteredList.getContacts().add(data);
                        }
                    }

                    // On rempli FilterResults
                    results.count = filteredList.getContacts().size();
                    results.values = filteredList;

                }
                return results;
            }

            // Runs on the UI thread once performFiltering has finished on a worker thread. Only
            // listData is replaced; the snapshot stays for the next query.
            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // On met a jour la liste en fonction du résultat
                listData = (ListeContact) results.values;

                // On notifie qu'il y a eu un changement sur la liste
                notifyDataSetChanged();

            }
        };
        return filter;
    }


}
