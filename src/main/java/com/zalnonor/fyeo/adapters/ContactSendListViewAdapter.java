package com.zalnonor.fyeo.adapters;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.zalnonor.fyeo.R;
import com.zalnonor.fyeo.SingletonData;
import com.zalnonor.fyeo.fragments.Send;
import com.zalnonor.fyeo.modeles.Contacts;
import com.zalnonor.fyeo.modeles.ListeContact;
import com.zalnonor.fyeo.utilitaires.VolleySingleton;

/**
 * Adaper pour la listView des contacts pour le fragment send
 *
 */
public class ContactSendListViewAdapter extends BaseAdapter {
    // Elements d'interface
    private LayoutInflater layoutInflater;

    // Variable d'accès au fragment send
    private Send sendFragment;


    private Context context;
    // Donnée contenant la liste des contacts
    private ListeContact listData;
    private ImageLoader mImageLoader;


    public ContactSendListViewAdapter(Context aContext, ListeContact aListData, Send nSendFragment) {
        context = aContext;
        listData = aListData;
        layoutInflater = LayoutInflater.from(aContext);
        // Récupération du fragment pour pouvoir l'appeler depuis les switch
        sendFragment = nSendFragment;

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
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final ViewHolder holder;

        if (convertView == null) {
            convertView = layoutInflater.inflate(R.layout.item_listview_contact_send, null);
            holder = new ViewHolder();

            holder.pseudo = (TextView) convertView.findViewById(R.id.pseudoListContactSend);
            holder.logoPseudo = (ImageView) convertView.findViewById(R.id.logoutilisateurContactListSend);
            holder.imagePseudo = (NetworkImageView) convertView.findViewById(R.id.imageutilisateurContactListSend);
            holder.mSwitch = (Switch) convertView.findViewById(R.id.switchSelectContactSend);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        final Contacts contacts = listData.getContacts().get(position);

        // The switch is reset from the model on each bind because a recycled row keeps the
        // previous contact's state. The old listener is dropped first, so binding changes nothing.
        holder.mSwitch.setOnCheckedChangeListener(null);
        holder.mSwitch.setChecked(contacts.isSelectionne());

        holder.mSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The choice is written to the contact at the same position in the SingletonData
                // list, not in listData. Both lists must keep the same order and length.
                Log.d("FYEO", "Clic sur switch : " + isChecked);
                SingletonData.getInstance().getListeContact().getContacts().get(position)
                        .setSelectionne(isChecked);
                // Specifie la valeur du numero de contact pour la depuis read
                SingletonData.getInstance().setDepuisRead(false);
                // Any switch change leaves the "from read" mode: the flag becomes false and the
                // contact number -1.
                SingletonData.getInstance().setNumeroContactDepuisRead(-1);
                // On signale au fragment qu'une modification a été effectuée sur l'un des switch
                sendFragment.desactiverSwitch();

            }
        });

        holder.pseudo.setText(contacts.getDisplayName());

        // A missing picture is the text "null". Gender 0 gives the male silhouette, other values
        // the female one.
        if (contacts.getPicture().equals("null") == true) {
            holder.imagePseudo.setVisibility(View.INVISIBLE);
            holder.logoPseudo.setVisibility(View.VISIBLE);
            // Déterminer le sexe du contact
            if (contacts.getGender() == 0) {
                holder.logoPseudo.setImageResource(R.drawable.silhouettehomme);
            } else {
                holder.logoPseudo.setImageResource(R.drawable.silhouettefemme);
            }

        } else {
            holder.imagePseudo.setVisibility(View.VISIBLE);
            holder.logoPseudo.setVisibility(View.INVISIBLE);
            Log.d("FYEO", "URL img : " + contacts.getPicture());
            mImageLoader = VolleySingleton.getInstance(context).getImageLoader();
            holder.imagePseudo.setImageUrl(contacts.getPicture(), mImageLoader);
        }

        // Same color rule as the contact list: unknown states and no read notifications give black.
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

    static class ViewHolder {
        TextView pseudo;
        ImageView logoPseudo;
        NetworkImageView imagePseudo;
        Switch mSwitch;

    }

}
