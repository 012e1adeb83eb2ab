/*
 * Fills a list with pending invitations, one row per entry of the invitation list, each with a
 * name, a fixed silhouette icon and two buttons. Rows are inflated once and then reused through a
 * ViewHolder stored in the view tag. Both buttons call the contact fragment's accepterInvitation
 * with the row's contact login, passing 1 to accept and 2 to refuse, so the fragment handles the
 * answer.
 */
package com.zalnonor.fyeo.adapters;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.zalnonor.fyeo.R;
import com.zalnonor.fyeo.fragments.Contact;
import com.zalnonor.fyeo.modeles.Invitations;
import com.zalnonor.fyeo.modeles.ListeInvitation;

/**
 * Adapter pour la liste des contacts dans la liste d'attente
 *
 */
public class ContactListInvitationAdapter extends BaseAdapter {

    // Elements d'interface
    private LayoutInflater layoutInflater;

    // Variable d'accès au fragment contact
    private Contact contactFragment;

    private Context context;
    // Donnée contenant la liste des invitations
    private ListeInvitation listData;
    private ImageLoader mImageLoader;


    /**
     * The invitation list is kept by reference, so count, items and rows always read its current
     * contents.
     */
    public ContactListInvitationAdapter(Context aContext, ListeInvitation aListData, Contact nContactFragment) {
        context = aContext;
        listData = aListData;
        layoutInflater = LayoutInflater.from(aContext);
        // Récupération du fragment pour pouvoir l'appeler depuis les clics
        contactFragment = nContactFragment;

    }

    @Override
    public int getCount() {
        return listData.getInvitations().size();
    }

    @Override
    public Object getItem(int position) {
        return listData.getInvitations().get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is just the position, so it does not follow an invitation when the list changes.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final ViewHolder holder;

        // A new row is inflated only when no recycled view is offered; otherwise the holder is
        // read back from the tag, which saves the lookups.
        if (convertView == null) {
            convertView = layoutInflater.inflate(R.layout.item_listview_ct_liste_attente, null);
            holder = new ViewHolder();

            holder.pseudo = (TextView) convertView.findViewById(R.id.pseudoContactInvit);
            holder.logoPseudo = (ImageView) convertView.findViewById(R.id.logoutilisateurContactInvit);
            // Liaison des boutons du layout avec les boutons de l'activitée
            holder.boutonAccepter = (ImageButton) convertView.findViewById(R.id.imageButtonAccepterInvit);
            holder.boutonRefuser = (ImageButton) convertView.findViewById(R.id.imageButtonRefuserInvit);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // Listeners are set again on every bind, so a recycled row's buttons act on the invitation
        // captured here and not on the one it showed before.
        final Invitations contacts = listData.getInvitations().get(position);

        // On génére le onClick pour le boutonAccepter
        holder.boutonAccepter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // On appelle la méthode Accepter l'invitation
                Log.d("FYEO", "Accepte : " + contacts.getContactLogin());
                contactFragment.accepterInvitation(contacts.getContactLogin(), 1);
            }
        });


        // On génére le onClick pour le boutonRefuser
        holder.boutonRefuser.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // On appelle la méthode Refuser l'invitation
                Log.d("FYEO", "Refusé : " + contacts.getDisplayName());
                // Refusing uses the same call as accepting with code 2; the log shows the display
                // name, but the login is what is sent.
                contactFragment.accepterInvitation(contacts.getContactLogin(), 2);
            }
        });

        holder.pseudo.setText(contacts.getDisplayName());

        // Every row gets the same silhouette, so a recycled row never keeps another icon.
        holder.logoPseudo.setImageResource(R.drawable.silhouettehomme);

        return convertView;
    }

    static class ViewHolder {
        TextView pseudo;
        ImageView logoPseudo;
        ImageButton boutonAccepter;
        ImageButton boutonRefuser;

    }
}
