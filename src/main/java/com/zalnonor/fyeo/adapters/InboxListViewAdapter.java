package com.zalnonor.fyeo.adapters;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.zalnonor.fyeo.R;
import com.zalnonor.fyeo.SingletonData;
import com.zalnonor.fyeo.modeles.ListeMessage;
import com.zalnonor.fyeo.modeles.Msgs;
import com.zalnonor.fyeo.utilitaires.VolleySingleton;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Adapter showing the inbox messages, with sender, relative date, type icon and read state.
 */
public class InboxListViewAdapter extends BaseAdapter {

    // Elements d'interface
    private LayoutInflater layoutInflater;
    Typeface face;

    private Context context;
    private ListeMessage listData;
    private ImageLoader mImageLoader;

    public InboxListViewAdapter(Context aContext, ListeMessage aListData) {
        context = aContext;
        listData = aListData;
        layoutInflater = LayoutInflater.from(aContext);
    }

    @Override
    public int getCount() {
        return listData.getMsgs().size();
    }

    @Override
    public Object getItem(int position) {
        return listData.getMsgs().get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final ViewHolder holder;

        if (convertView == null) {
            convertView = layoutInflater.inflate(R.layout.item_listview_message_inbox, null);
            holder = new ViewHolder();

            holder.pseudo = (TextView) convertView.findViewById(R.id.pseudoInbox);
            holder.date = (TextView) convertView.findViewById(R.id.dateInbox);
            holder.logoPseudo = (ImageView) convertView.findViewById(R.id.logoutilisateurInbox);
            holder.imagePseudo = (NetworkImageView) convertView.findViewById(R.id.imageutilisateurInbox);
            holder.imageSmileyMessage = (ImageView) convertView.findViewById(R.id.imageViewSmileyMessageInbox);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        Msgs msgs = listData.getMsgs().get(position);
        holder.pseudo.setText(msgs.getDisplayName());
        holder.date.setText(calculDate(msgs.getTimestamp()));

        // Icone selon le type de message
        if (msgs.getType() == 1) {
            // Type 1 is a text message and 2 a smiley; any other value shows the photo icon.
            holder.imageSmileyMessage.setImageResource(R.drawable.btlittlemessage);
        } else if (msgs.getType() == 2) {
            holder.imageSmileyMessage.setImageResource(R.drawable.btlittlesmiley);
        } else {
            holder.imageSmileyMessage.setImageResource(R.drawable.btlittlephoto);
        }


        if (msgs.getPicture().equals("null") == true) {

            holder.imagePseudo.setVisibility(View.INVISIBLE);
            holder.logoPseudo.setVisibility(View.VISIBLE);
            // Déterminer le sexe du contact
            if (msgs.getGender() == 0) {
                holder.logoPseudo.setImageResource(R.drawable.silhouettehomme);
            } else {
                holder.logoPseudo.setImageResource(R.drawable.silhouettefemme);
            }

        } else {
            holder.imagePseudo.setVisibility(View.VISIBLE);
            holder.logoPseudo.setVisibility(View.INVISIBLE);
            mImageLoader = VolleySingleton.getInstance(context).getImageLoader();
            holder.imagePseudo.setImageUrl(msgs.getPicture(), mImageLoader);
        }

        // Unknown states and no read notifications give black, whatever the recycled row showed.
        if (SingletonData.getInstance().getUserInfo().getAcceptReadNotification()) {
            // Renseigner la couleur du texte sur la liste
            switch (msgs.getNotificationState()) {
                case 1: // Message reçu mais pas encore lu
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
     * Turns a timestamp in seconds into a short label. Multiplying by 1000 gives milliseconds in
     * long arithmetic, e.g. 1,400,000,000 becomes 1,400,000,000,000. The label is the time for the
     * same day, the "hier" string for the day before, and otherwise a date without the year.
     */
    private String calculDate(long timestamp) {

        // Date courante
        Date currentDate = new Date();

        // Le timestamp est en secondes
        Date dateJson = new Date(timestamp * 1000);
        String formaterDate;

        // Recup du numero du jour du timestamp
        SimpleDateFormat f = new SimpleDateFormat("yyyyDDD");
        // The year then the day of the year (1 to 366), in the default time zone.
        Integer dateUnixInt = Integer.parseInt(f.format(dateJson));

        // Recup du numero du jour du système
        Integer nbJour = Integer.parseInt(f.format(currentDate));

        // Year and day are compared together. A message from December 31 read on January 1 falls
        // to the date branch.
        if (nbJour.equals(dateUnixInt)) {
            // Le message a été envoyé aujourd'hui, il faut donc préciser les nombres d'heures et de minutes
            SimpleDateFormat dfs = (SimpleDateFormat) DateFormat.getTimeInstance(DateFormat.SHORT);
            formaterDate = dfs.format(dateJson);
        } else if (dateUnixInt == nbJour - 1) {
            // Le message a été envoyé hier, on affiche "hier"
            formaterDate = context.getString(R.string.hier);
        } else {
            // Le message a été envoyé avant hier, donc on affiche une petite date sans l'année
            SimpleDateFormat dfs = (SimpleDateFormat) DateFormat.getDateInstance(DateFormat.SHORT);
            // Removes each year letter together with at most one character on each side:
            // "dd/MM/yy" becomes "dd/MM" and "M/d/yy" becomes "M/d".
            String st = dfs.toLocalizedPattern().replaceAll(".?[Yy].?", "");
            SimpleDateFormat sdf = new SimpleDateFormat(st);
            formaterDate = sdf.format(dateJson);
        }
        return formaterDate;

    }

    static class ViewHolder {
        TextView pseudo;
        TextView date;
        ImageView logoPseudo;
        NetworkImageView imagePseudo;
        ImageView imageSmileyMessage;

    }
}
