/*
 * Lets the user compose a timed message of one of three kinds and POST it with Volley to a chosen
 * set of contacts: text with a display delay taken from the seek bar, a smiley code picked from a
 * three-page pager, or a camera or gallery photo encoded in base64. onCreateView wires the views
 * and listeners, then affichageDepart picks the starting mode from flags in SingletonData, which
 * also holds the contact list, each contact's selection, the user's timer and the auth token. The
 * contact list arrives through a GET in creationAdapteur or changementTexteBTContact, and
 * clickBoutonOKSelectionContactSend turns the selection into the button label and contactExistant.
 * The type field (1, 2 or 3), the kept drafts texteMsgRecup, texteSmileyRecup and imageB64,
 * onAUnePhoto and contactExistant together decide when the send button is enabled and what
 * envoiMessageVersDestinataire sends. After a 204 reply, or when the fragment is destroyed,
 * affichageFin clears the drafts, the selections and the entry flags.
 */
package com.zalnonor.fyeo.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.CursorLoader;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.zalnonor.fyeo.MyApp;
import com.zalnonor.fyeo.R;
import com.zalnonor.fyeo.SingletonData;
import com.zalnonor.fyeo.activity.MainActivity;
import com.zalnonor.fyeo.adapters.ContactSendListViewAdapter;
import com.zalnonor.fyeo.modeles.ListeContact;
import com.zalnonor.fyeo.utilitaires.Fichier_URLS;
import com.zalnonor.fyeo.utilitaires.NetworkUtil;
import com.zalnonor.fyeo.utilitaires.Utilitaires;
import com.zalnonor.fyeo.utilitaires.VolleyErrorHelper;
import com.zalnonor.fyeo.utilitaires.VolleySingleton;
import com.google.analytics.tracking.android.MapBuilder;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class Send extends Fragment {

    private TextView mTextView;
    private SeekBar mSeekBar;
    private ListView mListView;
    /**
     * Built anew over the SingletonData contact list in affichageDepart, creationAdapteur and the
     * contact GET responses. The switch listener and the 204 handler call notifyDataSetChanged on
     * it, so it must have been built before either of them runs.
     */
    private ContactSendListViewAdapter mContactSendListViewAdapter = null;
    private ImageButton boutonChoixTexte, boutonChoixSmiley, boutonChoixImage, mImageButtonEnvoi;
    private RelativeLayout layoutChoixContact, layoutSeekBar, layoutWaiting, layoutPopUP, layoutPopUpChoixSmiley, mLayout1, mLayout2, mLayout3;
    private RelativeLayout layoutSmiley, layoutTexte, mLayoutPhotos, layoutBoutonContact, mLayoutTrans;
    private Switch switchAllContacts;
    private EditText texteMessage;
    private TextView textViewListeDesContacts, messagePopUp, titrePopup, mCompteurTxt, mBouleFact1, mBouleFact2, mBouleFact3;
    /**
     * Shared store read and written throughout: the contact list and each contact's selectionne
     * flag, the user's display timer, the auth token and app version sent as headers, and the
     * entry flags (depuisRead, depuisContact, message kind) that affichageDepart reads and
     * affichageFin clears.
     */
    private SingletonData mSingletonData = SingletonData.getInstance();

    /**
     * When true, creationAdapteur reuses the list already in SingletonData instead of issuing a
     * new GET. affichageFin and the 204 handler set it back to false, so the picker opened after a
     * send fetches the contacts again.
     */
    private boolean listeContactDejaAffiche;
    /**
     * Kind of message being composed: 1 text, 2 smiley, 3 photo. It decides the content and delay
     * in envoiMessageVersDestinataire, which pop-up text the reply shows, and which draft the
     * send-button check in clickBoutonOKSelectionContactSend looks at.
     */
    private int type;
    /**
     * Set to true only while code changes the switch itself, so that onCheckedChanged leaves the
     * contact selections alone. The listener sets it back to false at the end of each call.
     */
    private boolean slideSwitchNotUtilisateur;
    /**
     * True once at least one contact is selected. Every place that enables the send button checks
     * it first, so a message can't be sent before a recipient is chosen.
     */
    private boolean contactExistant;
    private boolean menuContactAffiche;
    /**
     * Makes the first onPageSelected call after onCreateView jump back to page 0.
     */
    private boolean isDemarrage;

    /**
     * Drafts of the text message and of the chosen smiley code. They survive switching between the
     * three modes, and the empty string means nothing has been entered or picked yet.
     */
    private String texteMsgRecup = "";
    private String texteSmileyRecup = "";

    private boolean invitationDejaAffichee;
    /**
     * Set in onActivityResult once a picked image has been decoded and encoded, and cleared by
     * affichageFin. Together with contactExistant it decides whether a photo message can be sent.
     */
    private boolean onAUnePhoto;

    /**
     * Set by onPause so that the next onResume keeps the current draft instead of clearing it.
     */
    private boolean dansOnPause;
    private boolean dconnexion;
    private ImageView mImageViewPhoto, imagePopUp;
    /**
     * Request codes passed to startActivityForResult by appelPopPhoto and matched again in
     * onActivityResult.
     */
    private static final int INTENT_PRISE_PHOTO = 0;
    private static final int INTENT_PHOTO_BIBLIO = 1;
    /**
     * Holds the fragment itself so that the anonymous Volley listeners, where this means the
     * listener, can hand it to ContactSendListViewAdapter.
     */
    private Send sendThis;
    /**
     * Base64 form of the last decoded photo, sent as the content of a type 3 message.
     */
    private String imageB64;
    private Bitmap mImageCG;
    private AnimationSet animationPopUp;
    /**
     * onDestroy runs affichageFin only while this is false. In the code shown it is only ever set
     * to false.
     */
    private boolean isFragmentVide = false;
    /**
     * Set by onAttach when reading the auth token throws. onCreateView then skips the setup that
     * reads the user's timer, and onResume skips resetting the seek bar.
     */
    private boolean isActivityCrash = false;

    ViewPager pager;
    WizardPagerAdapter adapter;
    ImageView mImageViewSmiley, mImageViewSmiley270, mImageViewSmiley288;

    // If the request takes longer than 30 seconds then time out
    RetryPolicy retryPolicy = new DefaultRetryPolicy(30000,  // 30 sec timeout
            2, 		 // max 2 retry
            1.0f);

    /**
     * Enables the home button, sets the title, turns on the options menu, and sets the screen name
     * ("&cd") on the analytics tracker so that the app view sent in onStart is recorded under that
     * name.
     */
    @Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getActivity().getActionBar().setHomeButtonEnabled(true);
        getActivity().setTitle(getActivity().getResources().getString(R.string.titreEnvoi));
        setHasOptionsMenu(true);
        mSingletonData = SingletonData.getInstance();
        MyApp.getGaTracker().set("&cd","SEND-ANDROID");
	}

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.main, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

	/**
	 * Inflates the layout and binds its views, then installs the listeners for the pager, photo,
	 * seek bar, the three mode buttons, the text field and the switch. It resets the drafts to
	 * text mode with the send button off and, unless onAttach set isActivityCrash, seeds the seek
	 * bar from the user's timer and applies the entry mode through affichageDepart.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
        Log.d("FYEO", "On create view fragment SEND");
		View view = inflater.inflate(R.layout.fragment_send, container, false);

        Log.d("FYEO", "On create view fragment SEND TRY");
		// Authentification
        layoutPopUP = (RelativeLayout) view.findViewById(R.id.layoutPopUpLogin);
        imagePopUp = (ImageView) view.findViewById(R.id.imageViewErreurConnexion);
        titrePopup = (TextView) view.findViewById(R.id.textViewTitrePopUpConnexion);
        messagePopUp = (TextView) view.findViewById(R.id.textViewMessagePopUpConnexion);
        layoutWaiting = (RelativeLayout) view.findViewById(R.id.layoutWaitingLogin);
        layoutBoutonContact = (RelativeLayout) view.findViewById(R.id.layoutBoutonContact);
        // Captured here, before any listener or Volley callback that passes it to
        // ContactSendListViewAdapter can run.
        sendThis=this;
        // Vie du fragment
        mSeekBar = (SeekBar) view.findViewById(R.id.seekBarSend);
        mTextView = (TextView) view.findViewById(R.id.textViewSeekBar);
        mListView = (ListView) view.findViewById(R.id.listViewContactsSend);
        mImageViewPhoto = (ImageView) view.findViewById(R.id.imageViewImagePhoto);
        mLayoutPhotos = (RelativeLayout) view.findViewById(R.id.layoutPhoto);
        mLayoutPhotos.setVisibility(View.GONE);
        mCompteurTxt = (TextView) view.findViewById(R.id.textViewCompteurTxt);

        mLayoutTrans = (RelativeLayout) view.findViewById(R.id.layoutTrans);

        // Three pages of smiley layouts. The taps inside them reach clickSmiley, which reads the
        // smiley code from the tapped view's tag.
        pager = (ViewPager)view.findViewById(R.id.pager);
        adapter = new WizardPagerAdapter();
        pager.setAdapter(adapter);

        // Three labels that mark the current pager page. mBouleFact2 takes the view with id
        // bouleFact4, and the page 1 highlight uses mBouleFact2.
        mBouleFact1 = (TextView) view.findViewById(R.id.bouleFact1);
        mBouleFact2 = (TextView) view.findViewById(R.id.bouleFact4);
        mBouleFact3 = (TextView) view.findViewById(R.id.bouleFact3);
        isDemarrage=true;
        // Page change listener that highlights the page indicator of the selected page
        ViewPager.OnPageChangeListener mPageChangeListener = new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int arg0) {}

            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2)  {}

            // Colours the label of the selected page with vertListe and the other two with blanc,
            // so exactly one label is highlighted for positions 0 to 2.
            @Override public void onPageSelected(int pos) {
                Log.d("FYEO","Page debut : "+pos);
                // On the first selection after the view is created, the page is reset to 0 and pos
                // is forced to 0, so page 0 is highlighted whichever page was reported.
                if(isDemarrage){
                    Log.d("FYEO","demarrage : "+pos);
                    pos=0;
                    pager.setCurrentItem(0);
                    isDemarrage=false;
                    Log.d("FYEO","demmarage fin : "+pos);
                }

                    if (pos == 0) {
                        mBouleFact2.setTextColor(getResources().getColor(R.color.blanc));
                        mBouleFact1.setTextColor(getResources().getColor(R.color.vertListe));
                        mBouleFact3.setTextColor(getResources().getColor(R.color.blanc));
                    }
                    if (pos == 1) {
                        mBouleFact2.setTextColor(getResources().getColor(R.color.vertListe));
                        mBouleFact1.setTextColor(getResources().getColor(R.color.blanc));
                        mBouleFact3.setTextColor(getResources().getColor(R.color.blanc));
                    }
                    if (pos == 2) {
                        mBouleFact3.setTextColor(getResources().getColor(R.color.vertListe));
                        mBouleFact1.setTextColor(getResources().getColor(R.color.blanc));
                        mBouleFact2.setTextColor(getResources().getColor(R.color.blanc));
                    }

                }
            };

        pager.setOnPageChangeListener(mPageChangeListener);

        // Tapping the photo opens the camera or gallery chooser again, which is how a photo
        // already picked gets replaced.
        mImageViewPhoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                appelPopPhoto();
            }
        });

        mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Hides the keyboard while the timer is being dragged, since the text field and
                // the seek bar share the text mode.
                hideSoftKeyboard(getActivity(), seekBar);
                // progress / 5 is integer division, so the value snaps down to a multiple of five.
                // For example, 23 gives 4, then 20, and the label reads "25sec", because the shown
                // value and the sent delay are always progress plus 5.
                int progressArrondi = Math.round(progress / 5) * 5;
                // Setting the snapped value calls this listener again, and snapping a multiple of
                // five yields the same number, so the label ends up the same.
                seekBar.setProgress(progressArrondi);
                mTextView.setText(progressArrondi + 5 + "sec");
            }

        });

        textViewListeDesContacts=(TextView)view.findViewById(R.id.textViewListeDesNoms);
        layoutSeekBar=(RelativeLayout)view.findViewById(R.id.layoutSeekBarSend);
        layoutChoixContact=(RelativeLayout)view.findViewById(R.id.layoutListeContacts);
        switchAllContacts=(Switch)view.findViewById(R.id.switchAllContacts);
        mImageButtonEnvoi=(ImageButton)view.findViewById(R.id.imageButtonEnvoiSend);
        // Off until a contact is selected and the current mode has content. The listeners and
        // clickBoutonOKSelectionContactSend re-evaluate it.
        mImageButtonEnvoi.setEnabled(false);

        slideSwitchNotUtilisateur=false;

        mImageViewSmiley=(ImageView)view.findViewById(R.id.imageSmiley);
        mImageViewSmiley288=(ImageView)view.findViewById(R.id.imageSmiley280);
        mImageViewSmiley270=(ImageView)view.findViewById(R.id.imageSmiley270);
        // All three smiley views start hidden. affichageSmiley later shows exactly one of them,
        // chosen by the smiley code.
        mImageViewSmiley.setVisibility(View.INVISIBLE);
        mImageViewSmiley270.setVisibility(View.INVISIBLE);
        mImageViewSmiley288.setVisibility(View.INVISIBLE);
        layoutSmiley=(RelativeLayout)view.findViewById(R.id.layoutSmileyViewSend);
        layoutTexte=(RelativeLayout)view.findViewById(R.id.layoutTexteSend);
        layoutPopUpChoixSmiley=(RelativeLayout)view.findViewById(R.id.layoutPopUpSmileyChoix);
        layoutSmiley.setVisibility(View.INVISIBLE);
        layoutPopUpChoixSmiley.setVisibility(View.GONE);

        mLayoutTrans.setVisibility(View.INVISIBLE);

        boutonChoixTexte=(ImageButton)view.findViewById(R.id.buttonChoixTexteSend);
        boutonChoixSmiley=(ImageButton)view.findViewById(R.id.buttonChoixSmileySend);
        boutonChoixImage=(ImageButton)view.findViewById(R.id.buttonChoixImageSend);

        // Text is the default mode, so its button starts disabled as the already selected one.
        // Each mode button disables itself and enables the other two.
        boutonChoixTexte.setEnabled(false);

        // Switches to text mode: swaps the button backgrounds and icons, shows the text field and
        // the seek bar, and hides the smiley, photo, picker and overlay layouts.
        boutonChoixTexte.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                boutonChoixSmiley.setBackgroundResource(R.drawable.bouton_send_selected);
                boutonChoixImage.setBackgroundResource(R.drawable.bouton_send_selected);
                boutonChoixTexte.setBackgroundResource(R.drawable.bouton_send_unselected);

                boutonChoixTexte.setImageResource(R.drawable.btmsggris);
                boutonChoixImage.setImageResource(R.drawable.btphotoviolet);
                boutonChoixSmiley.setImageResource(R.drawable.btsmileyviolet);

                layoutSmiley.setVisibility(View.INVISIBLE);
                layoutTexte.setVisibility(View.VISIBLE);
                mLayoutPhotos.setVisibility(View.INVISIBLE);
                layoutPopUpChoixSmiley.setVisibility(View.INVISIBLE);

                boutonChoixTexte.setEnabled(false);
                boutonChoixSmiley.setEnabled(true);
                boutonChoixImage.setEnabled(true);

                layoutSeekBar.setVisibility(View.VISIBLE);

                mLayoutTrans.setVisibility(View.INVISIBLE);

                // An empty draft shows the hint, and otherwise the kept text is put back. Setting
                // the text also runs the TextWatcher, which sets type to 1 and re-evaluates the
                // send button.
                if(texteMsgRecup.equalsIgnoreCase(""))texteMessage.setHint(getActivity().getResources().getString(R.string.tapMessage));
                else{
                    texteMessage.setText(texteMsgRecup);
                }
                type=1;
                // Text mode can be sent only with a recipient and non-empty text in the field.
                if(contactExistant && !texteMessage.getText().toString().equalsIgnoreCase("")){
                    mImageButtonEnvoi.setEnabled(true);
                }
                else{
                    mImageButtonEnvoi.setEnabled(false);
                }
            }
        });
        // Switches to smiley mode. The text draft is saved first so that the text button can
        // restore it, and with no smiley chosen yet the picker and its overlay open, otherwise the
        // saved smiley is shown again.
        boutonChoixSmiley.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                Log.d("FYEO", "SMiley click");
                boutonChoixTexte.setEnabled(true);
                boutonChoixSmiley.setBackgroundResource(R.drawable.bouton_send_unselected);
                boutonChoixTexte.setBackgroundResource(R.drawable.bouton_send_selected);
                boutonChoixImage.setBackgroundResource(R.drawable.bouton_send_selected);

                boutonChoixTexte.setImageResource(R.drawable.btmsgviolet);
                boutonChoixImage.setImageResource(R.drawable.btphotoviolet);
                boutonChoixSmiley.setImageResource(R.drawable.btsmileygris);

                layoutSmiley.setVisibility(View.VISIBLE);
                layoutTexte.setVisibility(View.INVISIBLE);
                mLayoutPhotos.setVisibility(View.INVISIBLE);

                mLayoutTrans.setVisibility(View.VISIBLE);

                boutonChoixSmiley.setEnabled(false);
                boutonChoixTexte.setEnabled(true);
                boutonChoixImage.setEnabled(true);

                layoutSeekBar.setVisibility(View.INVISIBLE);

                // Saved before the text field is hidden, because the text button restores the
                // field from this value.
                texteMsgRecup=texteMessage.getText().toString();

                if(texteSmileyRecup.equalsIgnoreCase("")){
                    layoutPopUpChoixSmiley.setVisibility(View.VISIBLE);
                    mLayoutTrans.setVisibility(View.VISIBLE);

                }
                else{
                    layoutPopUpChoixSmiley.setVisibility(View.INVISIBLE);
                    mLayoutTrans.setVisibility(View.INVISIBLE);
                    // affichageSmiley enables the send button from contactExistant alone. The
                    // lines below then set it again for type 2 from the same conditions.
                    affichageSmiley(texteSmileyRecup);
                }

                hideSoftKeyboard(getActivity(), arg0);

                type=2;
                // Smiley mode can be sent only with a recipient and a chosen smiley code.
                if(contactExistant && !texteSmileyRecup.equalsIgnoreCase("")){
                    mImageButtonEnvoi.setEnabled(true);
                }
                else{
                    mImageButtonEnvoi.setEnabled(false);
                }
            }
        });
        // Switches to photo mode, saving the text draft. With no photo yet the camera or gallery
        // chooser opens at once, and once a photo is held it is kept until the photo view is
        // tapped.
        boutonChoixImage.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                Log.d("FYEO", "IMG click");
                boutonChoixImage.setBackgroundResource(R.drawable.bouton_send_unselected);
                boutonChoixTexte.setBackgroundResource(R.drawable.bouton_send_selected);
                boutonChoixSmiley.setBackgroundResource(R.drawable.bouton_send_selected);

                boutonChoixTexte.setImageResource(R.drawable.btmsgviolet);
                boutonChoixImage.setImageResource(R.drawable.btphotogris);
                boutonChoixSmiley.setImageResource(R.drawable.btsmileyviolet);

                layoutSmiley.setVisibility(View.INVISIBLE);
                layoutTexte.setVisibility(View.INVISIBLE);
                mLayoutPhotos.setVisibility(View.VISIBLE);
                mLayoutTrans.setVisibility(View.INVISIBLE);

                boutonChoixSmiley.setEnabled(true);
                boutonChoixTexte.setEnabled(true);
                boutonChoixImage.setEnabled(false);

                layoutSeekBar.setVisibility(View.INVISIBLE);

                layoutPopUpChoixSmiley.setVisibility(View.INVISIBLE);
                texteMsgRecup=texteMessage.getText().toString();

                hideSoftKeyboard(getActivity(), arg0);
                type=3;
                if(!onAUnePhoto)appelPopPhoto();

                // While the chooser is open onAUnePhoto is still false, so the button stays off
                // until onActivityResult enables it after a decode.
                if(contactExistant && onAUnePhoto){
                    mImageButtonEnvoi.setEnabled(true);
                }
                else{
                    mImageButtonEnvoi.setEnabled(false);
                }
            }
        });

        texteMessage=(EditText)view.findViewById(R.id.editTextMessageSend);

        // Tracks the text draft on every edit. Any non-empty text sets type to 1, and an empty
        // field turns the send button off.
        texteMessage.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {
            }
            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {
            }
            @Override
            public void afterTextChanged(Editable editable) {
                if (editable.length() > 0) {
                    // A non-empty text enables sending only when a recipient exists; without one
                    // the button is left as it was.
                    if (contactExistant) mImageButtonEnvoi.setEnabled(true);
                    Log.d("FYEO", "Dans edit text Taille :" + editable.length());
                    type=1;
                } else {
                    Log.d("FYEO", "dans edit text ZERO");
                    mImageButtonEnvoi.setEnabled(false);
                }
                // Kept on every edit, so the draft is current even if the mode changes before
                // sending.
                texteMsgRecup=editable.toString();

                        // Shows the length against 270. For example, 12 characters display as "12
                        // / 270".
                        mCompteurTxt.setText(editable.length() + " / 270");
                   }
        });


        // A change made by the user applies the switch state to every contact in the shared list
        // and refreshes the list view. A change made by code, marked by slideSwitchNotUtilisateur,
        // only resets the flag.
        switchAllContacts.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                Log.d("FYEO","Appel onCheckedChanged Tous les ocntacts : "+slideSwitchNotUtilisateur);
                if(!slideSwitchNotUtilisateur){ // Changement de la part de l'utilisateur
                    // With an empty contact list nothing is selected or refreshed, so
                    // mContactSendListViewAdapter isn't touched in that case.
                    if(mSingletonData.getListeContact().getContacts().size()>0) {
                        Log.d("FYEO", "C'est un slide utilisateur");
                        for (int i = 0; i < mSingletonData.getListeContact().getContacts().size(); i++) {
                            mSingletonData.getListeContact().getContacts().get(i).setSelectionne(isChecked);
                        }
                        mContactSendListViewAdapter.notifyDataSetChanged();
                    }
                }
                Log.d("FYEO","Appel onCheckedChanged fin, on bascule en false");
                slideSwitchNotUtilisateur=false;
            }
        });

        // Starts each new view in text mode with empty drafts, no recipient and the send button
        // off, before affichageDepart applies any entry mode.
        texteSmileyRecup="";
        texteMsgRecup="";
        contactExistant = false;
        mImageButtonEnvoi.setEnabled(false);
        type=1;
        // The contact button label shows the prompt string until clickBoutonOKSelectionContactSend
        // or changementTexteBTContact replaces it with names.
        textViewListeDesContacts.setText(getActivity().getResources().getString(R.string.sendmessageto));

        // Skipped when the auth token couldn't be read in onAttach, since this block reads the
        // user info from SingletonData.
        if(!isActivityCrash){
            // The seek bar stores the timer minus 5. A timer of 10 gives progress 5 and the label
            // "10sec", matching the progress + 5 read back when sending.
            mTextView.setText(mSingletonData.getUserInfo().getDisplayTimer()	 + "sec");
            mSeekBar.setProgress(mSingletonData.getUserInfo().getDisplayTimer() - 5);
            Log.d("FYEO","Seek bar bt texte : "+mSingletonData.getUserInfo().getDisplayTimer());
            // Tells the shared store that the send screen is showing.
            mSingletonData.setDansSend(true);
            isFragmentVide=false;
            Log.d("FYEO", "On create view fragment SEND Fin TRY");
            affichageDepart();
        }
		return view;
	}

    /**
     * Builds a dialog that can't be dismissed with back and offers three buttons. The camera
     * button asks for the shot to be written to a fixed file in external storage, the library
     * button opens the image picker, and cancel closes the dialog. The result comes back in
     * onActivityResult under the matching request code.
     */
    private void appelPopPhoto(){
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
        alertDialogBuilder.setTitle(getResources().getString(R.string.choixPhoto));
        alertDialogBuilder.setMessage(getResources().getString(R.string.votreChoix)).setCancelable(false).setPositiveButton(getResources().getString(R.string.camera), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {

                Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);  //Prise de photo
                // This path must stay the same as the one onActivityResult reads and then deletes
                // for INTENT_PRISE_PHOTO.
                File file = new File(Environment.getExternalStorageDirectory() + File.separator + "imageFYEO.jpg");
                Uri outputFileUri = Uri.fromFile(file);

                intent.putExtra(MediaStore.EXTRA_OUTPUT, outputFileUri);
                startActivityForResult(intent, INTENT_PRISE_PHOTO);

            }
        }).setNeutralButton(getResources().getString(R.string.library),new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                intent.setType("image/*");
                startActivityForResult(intent, INTENT_PHOTO_BIBLIO);


              }
          }).setNegativeButton(getResources().getString(R.string.annuler), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });
        AlertDialog alertDialog = alertDialogBuilder.create();

        alertDialog.show();
    }

    /**
     * Hides the soft keyboard through the window token of the given view. Callers pass the seek
     * bar, the tapped button or the text field.
     */
    private void hideSoftKeyboard(Activity activity, View view) {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * The tag of the tapped view holds the smiley code as a String. It is kept in
     * texteSmileyRecup, which envoiMessageVersDestinataire sends as the type 2 content, and it is
     * drawn with affichageSmiley before the picker and its overlay close.
     */
    public void clickSmiley(View v){
        Log.d("FYEO","TAG clické = "+v.getTag());

        String valeur=(String)v.getTag();

        texteSmileyRecup=valeur;
        affichageSmiley(valeur);

        layoutPopUpChoixSmiley.setVisibility(View.GONE);
        mLayoutTrans.setVisibility(View.INVISIBLE);

    }

    /**
     * Reopens the smiley picker with its overlay so that a different code can be chosen.
     */
    public void clickGrosSmiley(View v){

        layoutPopUpChoixSmiley.setVisibility(View.VISIBLE);
        mLayoutTrans.setVisibility(View.VISIBLE);
    }

    /**
     * Closes the contact picker, then rebuilds the label from every selected contact's display
     * name. The first name gets a leading comma that substring(1) strips, so selecting A and B
     * gives ",A,B" and then "A,B". With no selection the label falls back to the prompt and
     * contactExistant stays false.
     */
    public void clickBoutonOKSelectionContactSend(View v){
        layoutChoixContact.setVisibility(View.INVISIBLE);
        textViewListeDesContacts.setEnabled(true);
        menuContactAffiche = false;
        String contactsAAfficher="";
        contactExistant=false;
        int compteur=0;
        for(int i=0;i<mSingletonData.getListeContact().getContacts().size();i++){
            if(mSingletonData.getListeContact().getContacts().get(i).isSelectionne()){
                contactsAAfficher=contactsAAfficher+","+mSingletonData.getListeContact().getContacts().get(i).getDisplayName();
                contactExistant=true;
                compteur++;
            }
        }
        if(compteur>0)contactsAAfficher=contactsAAfficher.substring(1);
        if(!contactExistant)contactsAAfficher=getActivity().getResources().getString(R.string.sendmessageto);
        textViewListeDesContacts.setText(contactsAAfficher);


        // The send button needs at least one selected contact plus content of the current type:
        // non-empty text, a smiley code or a loaded photo.
        if(contactExistant && ((type==1 && !texteMsgRecup.equalsIgnoreCase("")) || (type==2 && !texteSmileyRecup.equalsIgnoreCase("")) || (type==3 && onAUnePhoto))){
            mImageButtonEnvoi.setEnabled(true);
        }
        else{mImageButtonEnvoi.setEnabled(false);   }

    }

    /**
     * Hides the keyboard, then shows the contact picker, fetching the list first when it hasn't
     * been shown yet.
     */
    public void clickChoixContactSend(View v){

        Log.d("FYEO", "clic bt choix contact");
        hideSoftKeyboard(getActivity(), texteMessage);
        creationAdapteur();

    }

    /**
     * Gathers the cid of each selected contact into a list used only for logging and into the JSON
     * array that becomes the recipients field. Nothing is sent when no contact is selected.
     */
    public void envoiMessage(View v){

        Log.d("FYEO", "Text dans edit : " + texteMsgRecup);
        hideSoftKeyboard(getActivity(), texteMessage);

        // Compter le nombre de contacts
        ArrayList<Integer> contactsList = new ArrayList<Integer>();
        JSONArray receiptJS = new JSONArray();
        for (int i = 0; i < mSingletonData.getListeContact().getContacts().size(); i++) {
            if (mSingletonData.getListeContact().getContacts().get(i).isSelectionne()) {
                contactsList.add(mSingletonData.getListeContact().getContacts().get(i).getCid());
                receiptJS.put(mSingletonData.getListeContact().getContacts().get(i).getCid());
            }
        }
        // Fin Compter le nombre de contacts

        Log.d("FYEO","Taille Contactlist : "+contactsList.size());
        if (contactsList.size() > 0) {
            // Envoi du message au destinatire
            Log.d("FYEO","On envoi la requete");
            envoiMessageVersDestinataire(contactsList,receiptJS);
        }
    }

    /**
     * With a network connection, turns the send button off so the same message isn't sent twice,
     * builds the JSON body for the current type and queues a POST. Without a network connection it
     * only logs, the button stays as it was, and no pop-up appears.
     */
    private void envoiMessageVersDestinataire(final ArrayList<Integer> contactList, final JSONArray contactListJS) {

        int status = NetworkUtil.getConnectivityStatus(getActivity());
        if (status == NetworkUtil.TYPE_CONNECTED) {
            Log.d("FYEO","On a le reseau");
            mImageButtonEnvoi.setEnabled(false);
            // Text sends the draft with the seek bar delay. For example, progress 15 sends delay
            // 20. Smiley and photo send their content with a fixed delay of 5.
            Integer typeMessage = type;
            Log.d("FYEO","Type message : "+typeMessage);
            Integer delay;
            String content;
            if(typeMessage.equals(1)){
                content=texteMsgRecup;
                delay=mSeekBar.getProgress() + 5;
            }
            else if(typeMessage.equals(2)){
                content=texteSmileyRecup;
                delay=5;
            }
            else{
                content=imageB64;
                delay=5;
            }

            // Construction du JSON envoyé à l'API
            HashMap<String,Object> params = new HashMap<String,Object>();
            // The JSON body is type, delay, content and the recipients array of cids.
            params.put("type", typeMessage);
            params.put("delay", delay);
            params.put("content", content);
            params.put("recipients", contactListJS);
            Log.d("FYEO"," Type:"+typeMessage+" delay:"+delay+" content:"+content+" Recipients:"+contactList);

            // Création de la requête
            JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST, Fichier_URLS._urlSendMessage, new JSONObject(params), new Response.Listener<JSONObject>() {
                // Empty on purpose: the outcome is decided from the status code in
                // parseNetworkResponse below.
                @Override
                public void onResponse(JSONObject jsonObject) {
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // Hides the waiting overlay shown when the request was queued, so that an
                    // error doesn't leave it covering the screen.
                    layoutWaiting.setVisibility(View.INVISIBLE);
                    // handle error
                    Log.d("FYEO","Error : "+error.getLocalizedMessage());
                    // A 401 from VolleyErrorHelper means the token is no longer accepted. A local
                    // Event_LOGOUT broadcast carrying the message "LOGOUT" is sent for whatever
                    // handles logging out.
                    if(VolleyErrorHelper.getMessage(error,getActivity()).equals("401")){
                        getActivity().runOnUiThread(new Runnable() {
                            public void run() {
                                Intent broadcast = new Intent("Event_LOGOUT");
                                broadcast.putExtra("message", "LOGOUT");
                                LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(broadcast);
                            }
                        });
                    }
                }
            }) {
                // Each request carries the JSON content type, the user's auth token, the app
                // version and the platform name.
                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    HashMap<String, String> headers = new HashMap<String, String>();
                    headers.put("Content-Type", "application/json");
                    headers.put("X-FYEO-API-Key", mSingletonData.getUserAuthToken().getAuthToken());
                    headers.put("X-FYEO-API-Version", mSingletonData.getAppVersion());
                    headers.put("X-FYEO-User-agent", "android");
                    return headers;
                }
                // Volley calls this on its network thread, so every view change below goes through
                // runOnUiThread. A status of 204 counts as success, and any other status shows the
                // error pop-up for the current type.
                @Override
                protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
                    // On success this shows the confirmation pop-up for the type, puts the buttons
                    // back in text mode, and calls affichageFin to clear the drafts and
                    // selections. It then marks the list for refetching and refreshes the list
                    // view so the cleared selections show.
                    if(response.statusCode == 204) { //Cas normal
                        getActivity().runOnUiThread(new Runnable() {
                            public void run() {
                                if (type == 1) {
                                    affichagePopUp(getActivity().getString(R.string.sendMessage), getActivity().getString(R.string.msgsend), R.drawable.enveloppeok);
                                } else if (type == 2) {
                                    affichagePopUp(getActivity().getString(R.string.sendMessage), getActivity().getString(R.string.smlsend), R.drawable.enveloppeok);
                                } else {
                                    affichagePopUp(getActivity().getString(R.string.sendMessage), getActivity().getString(R.string.imgsend), R.drawable.enveloppeok);
                                }

                                boutonChoixSmiley.setBackgroundResource(R.drawable.bouton_send_selected);
                                boutonChoixTexte.setBackgroundResource(R.drawable.bouton_send_unselected);
                                boutonChoixImage.setBackgroundResource(R.drawable.bouton_send_selected);

                                boutonChoixTexte.setImageResource(R.drawable.btmsggris);
                                boutonChoixImage.setImageResource(R.drawable.btphotoviolet);
                                boutonChoixSmiley.setImageResource(R.drawable.btsmileyviolet);

                                layoutSmiley.setVisibility(View.INVISIBLE);
                                layoutTexte.setVisibility(View.VISIBLE);

                                boutonChoixTexte.setEnabled(false);
                                boutonChoixSmiley.setEnabled(true);
                                boutonChoixImage.setEnabled(true);

                                layoutSeekBar.setVisibility(View.VISIBLE);
                                // The photo layout is hidden as well, since the reset returns to
                                // text mode whatever type was just sent.
                                mLayoutPhotos.setVisibility(View.INVISIBLE);

                                affichageFin();
                                listeContactDejaAffiche = false;
                                mContactSendListViewAdapter.notifyDataSetChanged();
                            }
                        });
                    }

                    else{
                        // Any status other than 204, including other 2xx codes, is reported as a
                        // failed send.
                        Log.d("FYEO","Erreur : "+response.statusCode+" Donnees :"+response.toString());
                        // The pop-up touches views, so it must run on the UI thread
                        getActivity().runOnUiThread(new Runnable() {
                            public void run() {
                                if (type == 1) {
                                    affichagePopUp(getActivity().getString(R.string.sendMessageerreur), getActivity().getString(R.string.msgsenderror), R.drawable.enveloppenok);
                                } else if (type == 2) {
                                    affichagePopUp(getActivity().getString(R.string.sendMessageerreur), getActivity().getString(R.string.smlsenderror), R.drawable.enveloppenok);
                                } else {
                                    affichagePopUp(getActivity().getString(R.string.sendMessageerreur), getActivity().getString(R.string.imgsenderror), R.drawable.enveloppenok);
                                }
                            }
                        });
                    }
                    // The response is still handed to JsonObjectRequest's own parsing, whose
                    // result then goes to the listeners above.
                    return super.parseNetworkResponse(response);
                }
            };
            // Ajout de la requête pour l'envoi
            RequestQueue volleyRequestQueue = VolleySingleton.getInstance(getActivity()).getRequestQueue();
            // The overlay is shown before the request is queued. affichagePopUp or the error
            // listener hides it again.
            layoutWaiting.setVisibility(View.VISIBLE);

            // Shared policy: 30 s timeout with up to 2 retries, so one send can take several
            // attempts.
            jsonObjectRequest.setRetryPolicy(retryPolicy);


            volleyRequestQueue.add(jsonObjectRequest);


        }else{
            Log.d("FYEO","Pas de réseau");
        }
    }

    /**
     * Shows the drawable named "sml" plus the code, chosen by getIdentifier.
     */
    public void affichageSmiley(String valeur){
        String imageLien="sml"+valeur;
        // The drawable is looked up by name as "sml" + code, so "01" resolves to sml01. Codes 01,
        // 20 and 34 use the 288 view, 03, 22, 23, 24, 37 and 39 the 270 view, and the rest use
        // the default view. Exactly one of the three views is visible afterwards.
        if(valeur.equalsIgnoreCase("01") || valeur.equalsIgnoreCase("20") || valeur.equalsIgnoreCase("34")) {    //x288
            mImageViewSmiley288.setVisibility(View.VISIBLE);
            mImageViewSmiley.setVisibility(View.INVISIBLE);
            mImageViewSmiley270.setVisibility(View.INVISIBLE);

            mImageViewSmiley288.setImageResource(getResources().getIdentifier(imageLien, "drawable", getActivity().getPackageName()));
        }
        else if(valeur.equalsIgnoreCase("03") || valeur.equalsIgnoreCase("22") || valeur.equalsIgnoreCase("23") || valeur.equalsIgnoreCase("24") || valeur.equalsIgnoreCase("39") || valeur.equalsIgnoreCase("37")) {    //x270
            mImageViewSmiley288.setVisibility(View.INVISIBLE);
            mImageViewSmiley.setVisibility(View.INVISIBLE);
            mImageViewSmiley270.setVisibility(View.VISIBLE);

            mImageViewSmiley270.setImageResource(getResources().getIdentifier(imageLien, "drawable", getActivity().getPackageName()));

        }
        else{
            mImageViewSmiley288.setVisibility(View.INVISIBLE);
            mImageViewSmiley.setVisibility(View.VISIBLE);
            mImageViewSmiley270.setVisibility(View.INVISIBLE);

            mImageViewSmiley.setImageResource(getResources().getIdentifier(imageLien, "drawable", getActivity().getPackageName()));

        }


        // A smiley counts as content here, so only the recipient decides the button. The smiley
        // button listener checks the saved code as well.
        if(contactExistant){
            mImageButtonEnvoi.setEnabled(true);
        }
        else{
            mImageButtonEnvoi.setEnabled(false);
        }
    }

    /**
     * Preselects the contact the screen was opened for. From the read screen, the contact list is
     * fetched asynchronously and the contact whose cid matches getNumeroContactDepuisRead is
     * selected when the response arrives. From the contacts screen, getNumeroContactDepuisContact
     * is used as an index into the list already held.
     */
    private void changementTexteBTContact(){
        int idContact=-1;// Gestion par rapport à un clique sur un contact
        if (mSingletonData.isDepuisRead()) {
            JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.GET, Fichier_URLS._urlListContact, null, new Response.Listener<JSONObject>() {
                public void onResponse(JSONObject jsonObject) {
                    if(jsonObject!=null){
                    mSingletonData.creationListeContact();
                    mSingletonData.setListeContact(new ListeContact(jsonObject));
                    Log.d("FYEO","Liste contact : "+mSingletonData.getListeContact().getContacts().size());
                    // The fetched list replaces the shared one, so a new adapter is built over it
                    // and attached before the matching contact is marked.
                    mContactSendListViewAdapter = new ContactSendListViewAdapter(getActivity(),mSingletonData.getListeContact(),sendThis);
                    mListView.setAdapter(mContactSendListViewAdapter);

                    listeContactDejaAffiche = true;
                    int idContact2 = -1;
                    for (int i = 0; i < mSingletonData.getListeContact().getContacts().size(); i++) {
                        // Compares cids and stops at the first match. If no contact has that cid,
                        // idContact2 stays -1 and nothing is selected.
                        if (mSingletonData.getListeContact().getContacts().get(i).getCid() == mSingletonData.getNumeroContactDepuisRead()) {
                            idContact2 = i;
                            break;
                        }
                    }

                    // Marks the contact, puts its name on the label and sets contactExistant, so
                    // that entering content can enable sending right away.
                    if (idContact2 >= 0) {
                        mSingletonData.getListeContact().getContacts().get(idContact2).setSelectionne(true);
                        textViewListeDesContacts.setText(mSingletonData.getListeContact().getContacts().get(idContact2).getDisplayName());
                        contactExistant = true;
                    }
                }
                else Log.i("FYEO", " json  VIDE");
                }

            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    Log.d("RUNRUNRUN","Erreur : "+error.getLocalizedMessage());
                    Log.d("RUNRUNRUN",VolleyErrorHelper.getMessage(error,getActivity()));
                    if(VolleyErrorHelper.getMessage(error,getActivity()).equals("401")){
                        getActivity().runOnUiThread(new Runnable() {
                            public void run() {
                                Intent broadcast = new Intent("Event_LOGOUT");
                                broadcast.putExtra("message", "LOGOUT");
                                LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(broadcast);
                            }
                        });
                    }
                }
            }) {
                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    HashMap<String, String> headers = new HashMap<String, String>();
                    headers.put("Content-Type", "application/json");
                    headers.put("X-FYEO-API-Key", mSingletonData.getUserAuthToken().getAuthToken());
                    headers.put("X-FYEO-API-Version", mSingletonData.getAppVersion());
                    headers.put("X-FYEO-User-agent", "android");
                    return headers;
                }
            };
            RequestQueue volleyRequestQueue = VolleySingleton.getInstance(getActivity()).getRequestQueue();

            jsonObjectRequest.setRetryPolicy(retryPolicy);


            volleyRequestQueue.add(jsonObjectRequest);
        }

        // Here the value is a position in the contact list, not a cid. affichageDepart only calls
        // this when that position is below the list size.
        if (mSingletonData.isDepuisContact()) {
            idContact = mSingletonData.getNumeroContactDepuisContact();
        }


        // Set before the GET from the read path returns. idContact stays -1 on that path, so the
        // block below only runs for the contacts-screen path.
        listeContactDejaAffiche = true;
        if (idContact >= 0) {
            mSingletonData.getListeContact().getContacts().get(idContact).setSelectionne(true);
            textViewListeDesContacts.setText(mSingletonData.getListeContact().getContacts().get(idContact).getDisplayName());

            contactExistant = true;
        }

    }

    /**
     * Opens the contact picker overlay. Until the list has been shown, this issues a GET, and the
     * picker appears only when a non-null JSON object arrives. Otherwise a new adapter is attached
     * over the list already in SingletonData and the picker shows immediately.
     */
    public void creationAdapteur(){

        Log.d("FYEO","Creation adpateur");
        if (!listeContactDejaAffiche) {
                JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.GET, Fichier_URLS._urlListContact, null, new Response.Listener<JSONObject>() {
                    public void onResponse(JSONObject jsonObject) {
                        if(jsonObject !=null){
                        mSingletonData.creationListeContact();
                        mSingletonData.setListeContact(new ListeContact(jsonObject));
                        Log.d("FYEO","Liste contact : "+mSingletonData.getListeContact().getContacts().size());
                        mContactSendListViewAdapter = new ContactSendListViewAdapter(getActivity(),mSingletonData.getListeContact(),sendThis);
                        mListView.setAdapter(mContactSendListViewAdapter);

                        // While the picker is open the label is disabled.
                        // clickBoutonOKSelectionContactSend re-enables it when the picker is
                        // closed with OK.
                        layoutChoixContact.setVisibility(View.VISIBLE);
                        textViewListeDesContacts.setEnabled(false);
                        listeContactDejaAffiche = true;
                    }
                    else Log.i("FYEO", " json  VIDE");
                    }

                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.d("RUNRUNRUN","Erreur : "+error.getLocalizedMessage());
                        // A failed fetch leaves the picker closed and the list not marked as
                        // shown, so the next tap tries again. Only a 401 does more, by
                        // broadcasting the logout event.
                        Log.d("RUNRUNRUN",VolleyErrorHelper.getMessage(error,getActivity()));
                        if(VolleyErrorHelper.getMessage(error,getActivity()).equals("401")){
                            getActivity().runOnUiThread(new Runnable() {
                                public void run() {
                                    Intent broadcast = new Intent("Event_LOGOUT");
                                    broadcast.putExtra("message", "LOGOUT");
                                    LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(broadcast);
                                }
                            });
                        }
                    }
                }) {
                    @Override
                    public Map<String, String> getHeaders() throws AuthFailureError {
                        HashMap<String, String> headers = new HashMap<String, String>();
                        headers.put("Content-Type", "application/json");
                        headers.put("X-FYEO-API-Key", mSingletonData.getUserAuthToken().getAuthToken());
                        headers.put("X-FYEO-API-Version", mSingletonData.getAppVersion());
                        headers.put("X-FYEO-User-agent", "android");
                        return headers;
                    }
                };
                RequestQueue volleyRequestQueue = VolleySingleton.getInstance(getActivity()).getRequestQueue();
            jsonObjectRequest.setRetryPolicy(retryPolicy);

                volleyRequestQueue.add(jsonObjectRequest);

                }else{
                    // The cached list keeps each contact's selectionne flag, so earlier selections
                    // show again in the new adapter.
                    mContactSendListViewAdapter = new ContactSendListViewAdapter(getActivity(),mSingletonData.getListeContact(),sendThis);
                    mListView.setAdapter(mContactSendListViewAdapter);


                layoutChoixContact.setVisibility(View.VISIBLE);
                textViewListeDesContacts.setEnabled(false);
            }

  }

    /**
     * Chooses the starting state from the SingletonData entry flags, checked in order. Coming from
     * the read screen starts in text mode with that contact preselected. Coming from the contacts
     * screen preselects the contact and opens smiley, text or photo mode as the message flags ask.
     * With neither flag, the draft, seek bar and switch are reset.
     */
    private void affichageDepart(){
        // Built before any branch, so the switch listener and the 204 handler have an adapter even
        // when the list view isn't showing it yet.
        mContactSendListViewAdapter = new ContactSendListViewAdapter(getActivity(),mSingletonData.getListeContact(),sendThis);

        if(mSingletonData.isDepuisRead()){
            Log.d("FYEO","deouisRead");
            type=1;
            changementTexteBTContact();
        }

        else if(mSingletonData.isDepuisContact()){
            listeContactDejaAffiche=true;
            Log.d("FYEO","deouis Contact");
            // Guards the index that changementTexteBTContact uses directly against the cached list
            // size, so an out-of-range index leaves no contact selected.
            if(mSingletonData.getNumeroContactDepuisContact()<mSingletonData.getListeContact().getContacts().size()){
                changementTexteBTContact();
                listeContactDejaAffiche=true;
            }
            // Smiley entry shows the smiley layout and opens the picker right away with type 2, so
            // the user picks a code first.
            if(mSingletonData.isMessageSmiley()) {

                boutonChoixTexte.setEnabled(true);
                boutonChoixSmiley.setBackgroundResource(R.drawable.bouton_send_unselected);
                boutonChoixTexte.setBackgroundResource(R.drawable.bouton_send_selected);
                boutonChoixImage.setBackgroundResource(R.drawable.bouton_send_selected);

                boutonChoixTexte.setImageResource(R.drawable.btmsgviolet);
                boutonChoixImage.setImageResource(R.drawable.btphotoviolet);
                boutonChoixSmiley.setImageResource(R.drawable.btsmileygris);

                layoutSmiley.setVisibility(View.VISIBLE);
                layoutTexte.setVisibility(View.INVISIBLE);

                boutonChoixSmiley.setEnabled(false);
                boutonChoixTexte.setEnabled(true);

                layoutSeekBar.setVisibility(View.INVISIBLE);

                layoutPopUpChoixSmiley.setVisibility(View.VISIBLE);
                mLayoutTrans.setVisibility(View.VISIBLE);
                type=2;
            }
            else if(mSingletonData.isMessageTxt()){
                boutonChoixSmiley.setBackgroundResource(R.drawable.bouton_send_selected);
                boutonChoixTexte.setBackgroundResource(R.drawable.bouton_send_unselected);
                boutonChoixImage.setBackgroundResource(R.drawable.bouton_send_selected);

                boutonChoixTexte.setImageResource(R.drawable.btmsggris);
                boutonChoixImage.setImageResource(R.drawable.btphotoviolet);
                boutonChoixSmiley.setImageResource(R.drawable.btsmileyviolet);

                layoutSmiley.setVisibility(View.INVISIBLE);
                layoutTexte.setVisibility(View.VISIBLE);

                boutonChoixTexte.setEnabled(false);
                boutonChoixSmiley.setEnabled(true);

                layoutSeekBar.setVisibility(View.VISIBLE);

                Log.d("FYEO","Change seek : "+mSingletonData.getUserInfo().getDisplayTimer());
                mSeekBar.setProgress(mSingletonData.getUserInfo().getDisplayTimer() - 5);
                type=1;
            }
            else{

                boutonChoixTexte.setEnabled(true);
                boutonChoixSmiley.setBackgroundResource(R.drawable.bouton_send_selected);
                boutonChoixTexte.setBackgroundResource(R.drawable.bouton_send_selected);
                boutonChoixImage.setBackgroundResource(R.drawable.bouton_send_unselected);

                boutonChoixTexte.setImageResource(R.drawable.btmsgviolet);
                boutonChoixImage.setImageResource(R.drawable.btphotogris);
                boutonChoixSmiley.setImageResource(R.drawable.btsmileyviolet);

                layoutSmiley.setVisibility(View.INVISIBLE);
                layoutTexte.setVisibility(View.INVISIBLE);
                mLayoutPhotos.setVisibility(View.VISIBLE);

                boutonChoixSmiley.setEnabled(true);
                boutonChoixTexte.setEnabled(true);
                boutonChoixImage.setEnabled(false);

                layoutSeekBar.setVisibility(View.INVISIBLE);

                layoutPopUpChoixSmiley.setVisibility(View.INVISIBLE);
                mLayoutTrans.setVisibility(View.INVISIBLE);
                type=3;
                appelPopPhoto();

                if(contactExistant && onAUnePhoto){
                    mImageButtonEnvoi.setEnabled(true);
                }
                else{
                    mImageButtonEnvoi.setEnabled(false);
                }

            }
        }

        else{

            // Plain entry has no list loaded yet for the picker, so the first tap on the contact
            // button fetches it.
            listeContactDejaAffiche=false;
            Log.d("FYEO","Depuis rien du tout");
            // Queued to run on the UI thread. It clears the text, which through the TextWatcher
            // also clears texteMsgRecup and turns the send button off.
            getActivity().runOnUiThread(new Runnable() {
                public void run() {
                    Log.d("FYEO","Change seek : "+mSingletonData.getUserInfo().getDisplayTimer());
                    mSeekBar.setProgress(mSingletonData.getUserInfo().getDisplayTimer() - 5);
                    texteMessage.setText("");

                    // The flag is false here, so if the switch was on, unchecking it runs the
                    // listener's user path, which deselects every contact in a non-empty list.
                    slideSwitchNotUtilisateur=false;
                    switchAllContacts.setChecked(false);
                }
            });

        }

    }

    /**
     * Returns the screen to its empty state after a successful send or on destroy. It clears the
     * label, text, drafts, photo and entry flags, then deselects every contact, so the next visit
     * starts plain.
     */
    private void affichageFin(){
        textViewListeDesContacts.setText(getActivity().getResources().getString(R.string.sendmessageto));
        texteMessage.setHint(getActivity().getResources().getString(R.string.tapMessage));
        Log.d("FYEO","Get text : "+texteMessage.getText().toString());
        // Clearing the field runs the TextWatcher, which turns the send button off and resets
        // texteMsgRecup.
        texteMessage.setText("");
        Log.d("FYEO","Get text apres : "+texteMessage.getText().toString());



        mImageButtonEnvoi.setEnabled(false);

        texteMsgRecup="";
        texteSmileyRecup="";

        // Marks the contact list for refetching the next time the picker opens.
        listeContactDejaAffiche = false;

        // Clearing these flags makes the next affichageDepart take the plain branch unless another
        // screen sets them again.
        mSingletonData.setDepuisRead(false);
        mSingletonData.setDepuisContact(false);

        onAUnePhoto=false;

        mSingletonData.setMessageTxt(false);
        mSingletonData.setMessagePhoto(false);
        mSingletonData.setMessageSmiley(false);

        // Puts the placeholder image back in the photo view. imageB64 keeps its old value, but
        // onAUnePhoto is false, so no photo can be sent until a new one is picked.
        mImageViewPhoto.setImageBitmap(BitmapFactory.decodeResource(getResources(),R.drawable.logofyeotrans));

        // Queued on the UI thread. The flag isn't set before this, so unchecking a checked switch
        // runs the listener's user path as well.
        getActivity().runOnUiThread(new Runnable() {
            public void run() {
                switchAllContacts.setChecked(false);
            }
        });

        // Any exception while reading the list is ignored, so the reset still completes.
        try{
            for (int i = 0; i < mSingletonData.getListeContact().getContacts().size(); i++) {

                mSingletonData.getListeContact().getContacts().get(i).setSelectionne(false);
            }}
        catch (Exception e){}
        Log.d("FYEO","Fin affichageFin");
    }

    /**
     * Syncs the switch with the contact selections: it ends up checked only when no contact is
     * unselected. An empty list leaves allContacts true, so the switch shows checked.
     */
    public void desactiverSwitch(){
        boolean allContacts=true;
        for(int i=0;i<mSingletonData.getListeContact().getContacts().size();i++){
            if(!mSingletonData.getListeContact().getContacts().get(i).isSelectionne()){
                allContacts=false;
                break;
            }
        }
        Log.d("FYEO","Switch tous les contacts "+allContacts);
        // Raised around setChecked so that the listener sees a change made by code and doesn't
        // push the switch state back onto every contact.
        slideSwitchNotUtilisateur=true;
        switchAllContacts.setChecked(allContacts);
        slideSwitchNotUtilisateur=false;
    }

    /**
     * Fills the pop-up's title, message and icon, then animates it. It moves up over 1 s, and a
     * second translation starting at 1.5 s moves it back down over 1 s, so the sequence lasts 2.5
     * s. Medium-density screens move it 90 pixels and all other densities 199. The waiting overlay
     * is hidden as the pop-up starts.
     */
    private void affichagePopUp(String titre,String message, int resource){
        DisplayMetrics metrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int density= metrics.densityDpi;
        Log.d("FYEO", "Densitu : " + density);
        if(density==DisplayMetrics.DENSITY_MEDIUM){
            titrePopup.setText(titre);
            messagePopUp.setText(message);
            imagePopUp.setImageResource(resource);
            animationPopUp=new AnimationSet(true);
            TranslateAnimation animation0 = new TranslateAnimation( 0,0,0,-90);

            animation0.setDuration(1000);
            animationPopUp.addAnimation(animation0);

            TranslateAnimation animation1 = new TranslateAnimation( 0,0,0,90);

            animation1.setDuration(1000);
            animation1.setStartOffset(1500);
            animationPopUp.addAnimation(animation1);

            layoutPopUP.setAnimation(animationPopUp);
            layoutWaiting.setVisibility(View.INVISIBLE);
        }
        else{
            titrePopup.setText(titre);
            messagePopUp.setText(message);
            imagePopUp.setImageResource(resource);
            animationPopUp=new AnimationSet(true);
            TranslateAnimation animation0 = new TranslateAnimation( 0,0,0,-199);

            animation0.setDuration(1000);
            animationPopUp.addAnimation(animation0);

            TranslateAnimation animation1 = new TranslateAnimation( 0,0,0,199);

            animation1.setDuration(1000);
            animation1.setStartOffset(1500);
            animationPopUp.addAnimation(animation1);

            layoutPopUP.setAnimation(animationPopUp);
            layoutWaiting.setVisibility(View.INVISIBLE);

        }

    }






    /**
     * Registers this fragment with MainActivity as fragmentSend, then probes the auth token. If
     * reading it throws, isActivityCrash is set so that onCreateView and onResume skip the setup
     * that reads the user's info.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        Log.d("FYEO","ON Attach SEND");
        ((MainActivity) activity).fragmentSend = this;

        Log.d("FYEO", "Attach Inbox : Activity" + activity);


        try{
            Log.d("FYEO","Try dans attach");
            // Only the exception matters here; the token value itself is discarded.
            mSingletonData.getUserAuthToken().getAuthToken();
            isActivityCrash=false;
        }catch (Exception ex){
            Log.d("FYEO","Catch dans attach : "+ex.getLocalizedMessage());
            isActivityCrash=true;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        Log.d("FYEO", "Detach fragment SEND");
    }

    /**
     * Clears the drafts, selections and entry flags through affichageFin while isFragmentVide is
     * false, before the superclass teardown. dansOnPause is reset so that a later resume starts
     * fresh.
     */
    @Override
    public void onDestroy() {

        Log.d("FYEO","Destroy Frangment SEND");
        if(!isFragmentVide)affichageFin();
        super.onDestroy();
        dansOnPause=false;
    }

    /**
     * The first resume after creation has dansOnPause false and so clears the text, reseeds the
     * seek bar unless isActivityCrash, and unchecks the switch. A resume after a pause keeps the
     * draft and only clears the flag.
     */
    @Override
    public void onResume() {

        if(!dansOnPause){
            texteMessage.setText("");

            if(!isActivityCrash) {
                mSeekBar.setProgress(mSingletonData.getUserInfo().getDisplayTimer() - 5);
            }
            slideSwitchNotUtilisateur=false;
            // The flag is false, so this uncheck may run the listener's user path and deselect
            // every contact, as in affichageDepart.
            switchAllContacts.setChecked(false);
        }
        else{
            dansOnPause=false;
        }
        super.onResume();
    }

    /**
     * Sends an app view hit, recorded under the screen name set on the tracker in onCreate.
     */
    @Override
    public void onStart() {
        super.onStart();
        Log.d("FYEO","ON Start Fragment SEND");
        MyApp.getGaTracker().send(MapBuilder.createAppView().build());
    }

    /**
     * Marks that the coming onResume follows a pause, so the draft survives returning from the
     * camera or gallery.
     */
    @Override
    public void onPause() {
        super.onPause();
        dansOnPause=true;
    }


    /**
     * Handles only RESULT_OK and decodes the picked image into mImageCG. The camera result is read
     * from the fixed file, decoded with the 640 and 400 bounds, turned upright and deleted. A
     * gallery result is copied through getBitmap for the listed providers and read from its DATA
     * path otherwise. The image is then encoded to base64 and shown.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data){
        super.onActivityResult(requestCode, resultCode, data);
        Log.d("FYEO", "Code retour : " + resultCode);
        if (resultCode == Activity.RESULT_OK) {
            File file;
                switch (requestCode) {
                    // Utilitaires.rotateBitmap takes the file path, so the file is deleted only
                    // after the bitmap is built. The delete result is only logged.
                    case INTENT_PRISE_PHOTO:
                        // Si modification de la photo via camera
                        file = new File(Environment.getExternalStorageDirectory() + File.separator + "imageFYEO.jpg");
                        // Redimmenssionnement de l'image prise depuis la camera.
                        mImageCG = Utilitaires.rotateBitmap(file.getAbsolutePath(),Utilitaires.decodeSampledBitmapFromFile(file.getAbsolutePath(), 640, 400));
                        boolean efface = file.delete();
                        Log.d("FYEO", "Fichier effacé : " + efface + "Taille image : " + mImageCG.getByteCount());
                        break;
                    case INTENT_PHOTO_BIBLIO:
                        // Si acces à la galerie
                            Uri selectedImageUri = data.getData();
                            // getPath is called here only for logging. It throws if the provider
                            // has no DATA column, and that exception is not caught in this method.
                            String selectedImagePath = getPath(selectedImageUri);
                            Log.d("FYEO","URI2 : "+selectedImagePath);

                        Uri selectedImage = data.getData();
                        String[] filePathColumn = { MediaStore.Images.Media.DATA, MediaStore.Images.Media.DISPLAY_NAME };

                        // Get the cursor
                        Cursor cursor = getActivity().getContentResolver().query(selectedImage,filePathColumn, null, null, null);
                        // Special case for the gallery provider
                        if (selectedImage.toString().startsWith("content://com.android.gallery3d.provider")) {
                            // The URI is rewritten after the cursor query, so the query uses the
                            // original authority, while the prefix checks below see the rewritten
                            // one.
                            selectedImage = Uri.parse(selectedImage.toString().replace("com.android.gallery3d", "com.google.android.gallery3d"));
                        }

                        // A null cursor skips decoding, leaving mImageCG as it was before.
                        if (cursor != null) {
                            cursor.moveToFirst();

                            int columnIndex = cursor.getColumnIndex(MediaStore.Images.Media.DATA);

                            // For these provider prefixes the DATA path isn't used. Instead the
                            // DISPLAY_NAME column is checked and the content is copied to a cache
                            // file by getBitmap. When that column is missing, mImageCG keeps its
                            // earlier value.
                            if(selectedImage.toString().startsWith("content://com.google.android.gallery3d") || selectedImage.toString().startsWith("content://com.sec.android.gallery3d") || selectedImage.toString().startsWith("content://com.google.android.apps.photos.content")) {
                                columnIndex = cursor.getColumnIndex(MediaStore.Images.Media.DISPLAY_NAME);

                                if (columnIndex != -1) {
                                    Log.d("FYEO","URI Galaxy S3/Picassa/G+Photo");
                                    // getBitmap turns it upright from its local copy
                                    mImageCG = getBitmap("fyeo_tmp.jpg", selectedImage);

                            }
                                cursor.close();
                            }
                            else {
                                // Other providers are read straight from the file path in the DATA
                                // column, which is resized with the 640 and 400 bounds and turned
                                // upright.
                                String filePath = cursor.getString(columnIndex);
                                // Don't forget to close the cursor
                                cursor.close();
                                file = new File(filePath);
                                Log.d("FYEO","Fichier : "+file.getPath());
                                mImageCG = Utilitaires.rotateBitmap(file.getPath(),Utilitaires.recupFichierEtRetailleDepuisFichier(file.getPath(), 640, 400));
                            }

                    }

                        break;
            }
            // The image is encoded as soon as it is picked, so envoiMessageVersDestinataire sends
            // the last picked photo as the type 3 content. A pick that gave no image changes nothing.
            if (mImageCG == null) return;
            // The base64 form is what a type 3 send posts, so it is refreshed every time a new
            // image is decoded.
            imageB64=Utilitaires.encodageImageBase64(mImageCG);
            Log.d("FYEO", "image B64 : " + imageB64);
            mImageViewPhoto.setImageBitmap(mImageCG);
            onAUnePhoto=true;
            // A recipient is still needed before a photo can be sent.
            if(contactExistant && onAUnePhoto){
                mImageButtonEnvoi.setEnabled(true);
            }
            else{
                mImageButtonEnvoi.setEnabled(false);
            }

        }

    }

    /**
     * Resolves a content URI to the file path in its DATA column. loadInBackground runs
     * synchronously on the calling thread. getColumnIndexOrThrow throws IllegalArgumentException
     * when that column is missing.
     */
    public String getPath(Uri uri) {
        String[] projection = { MediaStore.Images.Media.DATA };
        CursorLoader loader = new CursorLoader(getActivity(), uri, projection, null, null, null);
        Cursor cursor = loader.loadInBackground();
        int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
        cursor.moveToFirst();
        String chemin = cursor.getString(column_index);
        cursor.close();
        return chemin;
    }


    /**
     * Copies the content at url into a cache file named tag, decodes it resized to fit 640 x 400
     * and upright, then deletes the file. It returns null if any step throws or nothing decodes.
     */
    private Bitmap getBitmap(String tag, Uri url)
    {
        // Find the dir to save cached images
        File cacheDir = getActivity().getCacheDir();
        // The cache directory is created if needed, so the temporary copy can be written.
        if (!cacheDir.exists())
        {
            cacheDir.mkdirs();
        }

        File f = new File(cacheDir, tag);

        try
        {
            InputStream is = getSourceStream(url);
            OutputStream os = new FileOutputStream(f);
            // Copies the source in 1024-byte chunks until read returns 0 or -1.
            byte[] buf = new byte[1024];
            int len;
            while ((len = is.read(buf)) > 0)
            {
                os.write(buf, 0, len);
            }
            os.close();
            is.close();
            // Turned upright from the copy's EXIF before the copy is deleted
            Bitmap resultat = Utilitaires.rotateBitmap(f.getPath(), Utilitaires.recupFichierEtRetailleDepuisFichier(f.getPath(), 640, 400));
            f.delete();
            return resultat;
        }
        catch (Exception ex)
        {
            Log.d("FYEO", "Exception: " + ex.getMessage());
            ex.printStackTrace();
        }
        return null;
    }

    private FileInputStream getSourceStream(Uri u) throws FileNotFoundException {
        FileInputStream out;

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // From KitKat on, the content is opened as a read-only file descriptor and wrapped in
            // a stream that closes the descriptor with it.
            ParcelFileDescriptor parcelFileDescriptor = getActivity().getContentResolver().openFileDescriptor(u, "r");
            // Closing this stream also closes the parcel descriptor
            out = new ParcelFileDescriptor.AutoCloseInputStream(parcelFileDescriptor);
        } else {
            // Before KitKat, the resolver's stream is cast to FileInputStream. If it is of another
            // type the cast throws, and getBitmap's catch turns that into a null result.
            out = (FileInputStream) getActivity().getContentResolver().openInputStream(u);
        }
        return out;
    }

    /**
     * Adapter Classe interne
     */

    class WizardPagerAdapter extends PagerAdapter {



        /**
         * Serves the three fixed smiley pages for the pager. Positions 0, 1 and 2 map to
         * layoutsmiley01, 02 and 03, and a new view is inflated on every call and added to the
         * container at index position. The view itself is returned as the page key, which
         * isViewFromObject compares by identity.
         */
        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            int resId = 0;
            RelativeLayout layout;
            // Récupère l'inflater
            LayoutInflater inflater = (LayoutInflater) container.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            switch (position) {
                case 0:
                    resId = R.layout.layoutsmiley01;
                    Log.d("FYEO","Page0");
                    break;
                case 1:
                    resId = R.layout.layoutsmiley02;
                    Log.d("FYEO","Page1");
                    break;
                case 2:
                    resId = R.layout.layoutsmiley03;
                    Log.d("FYEO","Page3");

                    break;
            }
            // Grâce à l'inflater, on instancie le layout XML dans un View
            layout = (RelativeLayout) inflater.inflate(resId, null);


                // The layout was just inflated and isn't attached yet, and any exception from the
                // removal is only logged.
                try {
                    Log.d("FYEO","TRy remove View position : "+position);
                    container.removeView(layout);
                }catch (Exception ex){Log.d("FYEO","Exception remove view : "+ex.getLocalizedMessage());}

                Log.d("FYEO","Add View position : "+position);
                container.addView(layout,position);

            return layout;
        }

        /**
         * POSITION_NONE makes a data-set change rebuild every page, through destroyItem and
         * instantiateItem.
         */
        @Override
        public int getItemPosition(Object object) {
            return POSITION_NONE;
        }

        @Override
        public int getCount() {
            // Nombre de "pages"
            return 3;
        }

        @Override
        public boolean isViewFromObject(View view, Object o) {
            return view == o;
        }

        /**
         * Removes the page view that instantiateItem returned as the key for this position.
         */
        @Override
        public void destroyItem(ViewGroup container, int position, Object view) {
                container.removeView((View) view);

        }

        /**
         * No pager state is kept, so the pages are inflated again after a restore.
         */
        @Override
        public Parcelable saveState() {
            return null;
        }

    }
}
