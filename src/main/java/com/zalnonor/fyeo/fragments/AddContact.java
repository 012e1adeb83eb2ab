/*
 * Lets the signed-in user ask the server to add another user by login, share an invitation text
 * through any app that accepts plain text, or open the Facebook contact screen. Typing in the
 * login field updates texteDansLogin, and checkTexteLoginPassword turns that flag into the OK
 * button's enabled state. The button calls envoiDemandeContact, which shows the waiting layout and
 * posts a JSON request through the shared Volley queue. The request's callbacks hide that layout
 * and call affichagePopUp to animate a result pop-up, or broadcast a logout when authentication
 * fails. onAttach registers the fragment with MainActivity and tests the singleton before
 * onCreateView runs, and onDetach cancels requests tagged with this fragment.
 */
package com.zalnonor.fyeo.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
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
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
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
import com.zalnonor.fyeo.activity.FacebookActivity;
import com.zalnonor.fyeo.activity.MainActivity;
import com.zalnonor.fyeo.utilitaires.Fichier_URLS;
import com.zalnonor.fyeo.utilitaires.NetworkUtil;
import com.zalnonor.fyeo.utilitaires.VolleyErrorHelper;
import com.zalnonor.fyeo.utilitaires.VolleySingleton;
import com.google.analytics.tracking.android.MapBuilder;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * - Demande d'ajout d'un contact par login
 * - Invitation par partage
 * - Appel Activity Contact FB
 */
public class AddContact extends Fragment {

    //Widget graphique
    private ImageView      imagePopUp;
    private TextView       titrePopup, messagePopUp;
    private RelativeLayout layoutPopUP, layoutWaiting;
    private Button mButtonOk, mButtonAjouterContact,mButtonFB;
    private EditText       mEditTextLoginAjout;
    
    //Autre variable de l'activité
    private boolean        isActivityCrash = false;
    /**
     * Rebuilt on every call to affichagePopUp and attached to layoutPopUP, so each new pop-up
     * replaces the previous animation.
     */
    private AnimationSet   animationPopUp;
    /**
     * True once the login field holds at least 3 characters; checkTexteLoginPassword reads it to
     * enable or grey out the OK button.
     */
    private boolean        texteDansLogin;
    
    //Variable de l'objet en cours
    RetryPolicy retryPolicy      = new DefaultRetryPolicy(30000, 2, 1.0f);
    
    //Appel au singleton
    private SingletonData       mSingletonData        = SingletonData.getInstance();

    /**
     * Overrides properties of the Fragment :
     * 
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // onAttach has already run by this point, so getActivity() is available for setting the
        // action bar and the title.
        super.onCreate(savedInstanceState);

        // Activation du bouton home de la barre d'action
        getActivity().getActionBar().setHomeButtonEnabled(true);

        // Override Title for the Fragment
        getActivity().setTitle(getActivity().getResources().getString(R.string.titreAddContact));

        // Inform Android that the Fragment should participate in menu handling.
        setHasOptionsMenu(true);

        // GA :
        MyApp.getGaTracker().set("&cd", "ADD CONTACT-ANDROID");

    }

    /**
     * Gestion du menu
     *
     * @param menu     the menu
     * @param inflater the menu inflater
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // This callback is only invoked because onCreate called setHasOptionsMenu(true); the
        // shared main menu is added to the activity's menu.
        inflater.inflate(R.menu.main, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * Binds the widgets, wires the three buttons and the login watcher, and then resets the
     * singleton's sending flag unless onAttach found the singleton unusable.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Ajout de l'objet graphique Layout
        View view = inflater.inflate(R.layout.fragment_add_contact, container, false);

        // Champ login et boutons
        this.mEditTextLoginAjout = (EditText) view.findViewById(R.id.editTextLoginAjoutContact);
        this.mButtonOk = (Button) view.findViewById(R.id.buttonValiderAjoutContact);
        this.mButtonAjouterContact = (Button) view.findViewById(R.id.boutonAjouterContactDepuisRepertoire);
        
        this.mButtonFB = (Button) view.findViewById(R.id.buttonFB);
        
        //Ajout PopUp et layout attente
        layoutPopUP = (RelativeLayout) view.findViewById(R.id.layoutPopUpLogin);
        imagePopUp = (ImageView) view.findViewById(R.id.imageViewErreurConnexion);
        titrePopup = (TextView) view.findViewById(R.id.textViewTitrePopUpConnexion);
        messagePopUp = (TextView) view.findViewById(R.id.textViewMessagePopUpConnexion);
        layoutWaiting = (RelativeLayout) view.findViewById(R.id.layoutWaitingLogin);

        //Gestion du bouton d'export de contact
        this.mButtonAjouterContact.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent i = new Intent(Intent.ACTION_SEND);
                i.setType("text/plain");
                i.putExtra(Intent.EXTRA_SUBJECT, getActivity().getString(R.string.mailSubject));
                // The invitation is the invitation string, a space, the current user's login, a
                // newline and the link string, so the recipient learns which login to add.
                String messageInvitation = getActivity().getString(R.string.messageInvitation) + " " + mSingletonData.getUserInfo().getLogin() + "\n" + getActivity().getString(R.string.messageInvitationLien);
                i.putExtra(Intent.EXTRA_TEXT, messageInvitation);
                // Wrapping the intent in a chooser shows the app picker on every click instead of
                // reusing a remembered default.
                startActivity(Intent.createChooser(i, getActivity().getString(R.string.partage)));
            }
        });
        
        //gestion du bouton FB
        this.mButtonFB.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                Log.d("FYEO", "Click FB");
                
              //Appel Activity Contact depuis FB
                Intent intent = new Intent(getActivity().getApplicationContext(), FacebookActivity.class);
                startActivity(intent);
                // This call must come right after startActivity so that the slide animations apply
                // to that transition.
                getActivity().overridePendingTransition(R.anim.right_in, R.anim.left_out);
            }
        });

        // Gestion en entrée et en sortie des champs
        this.mEditTextLoginAjout.addTextChangedListener(new TextWatcher() {

            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
                // nothing
            }

            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {
                // nothing
            }

            // Modification de la couleur du texte a chaque entrée clavier
            // Seuil des 3 caractères pour appliquer le texte en rouge
            public void afterTextChanged(Editable editable) {
                // A login shorter than 3 characters disables the OK button, and so does an empty
                // field.
                if (AddContact.this.mEditTextLoginAjout.getText().length() < 3) {
                    // For example, "ab" (length 2) is shown in red and the flag is cleared, while
                    // "abc" (length 3) turns black and sets it.
                    AddContact.this.mEditTextLoginAjout.setTextColor(Color.RED);
                    AddContact.this.texteDansLogin = false;
                    // Both branches call the check, so the OK button's state follows every single
                    // edit, including the programmatic clear after a successful send.
                    AddContact.this.checkTexteLoginPassword();
                } else {
                    AddContact.this.mEditTextLoginAjout.setTextColor(Color.BLACK);
                    AddContact.this.texteDansLogin = true;
                    AddContact.this.checkTexteLoginPassword();
                }
            }
        });

        mButtonOk.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // No length check is made here; the button can only be clicked while
                // checkTexteLoginPassword keeps it enabled.
                envoiDemandeContact();
            }
        });

        // Si pas de crash,remettre la variable à false
        if (!this.isActivityCrash) {
            // isActivityCrash was set in onAttach, which runs earlier. When the token lookup threw
            // there, the sending flag is left untouched.
            mSingletonData.setDansSend(false);
        }

        return view;
    }

    /**
     * Vérifie si le texte du champ login est correct
     */
    private void checkTexteLoginPassword() {
        // Black text with the button enabled means the login is at least 3 characters long; grey
        // text (colour gris188) with the button disabled covers shorter or empty input.
        if (this.texteDansLogin) {
            this.mButtonOk.setEnabled(true);
            this.mButtonOk.setTextColor(getResources().getColor(R.color.noir));
        } else {
            this.mButtonOk.setEnabled(false);
            this.mButtonOk.setTextColor(getResources().getColor(R.color.gris188));
        }
    }

    /**
     * Gestion du PopUp d'erreur
     *
     * @param titre   String : titre du PopUp
     * @param message String : message Popup
     * @param image   int : ressource de l'image du PopUp
     */
    private void affichagePopUp(String titre, String message, int image) {
        // Amplitude de l'animation selon la densité de l'écran
        DisplayMetrics metrics = new DisplayMetrics();
        // densityDpi is the screen density in dots per inch, and it selects the slide distance
        // below.
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int densite = metrics.densityDpi;
        Log.d("FYEO","Densitu : "+densite);

        // Only medium density (160 dpi) uses a 90-pixel slide; every other density uses 150
        // pixels. The text and image are set the same way in both branches.
        if(densite == DisplayMetrics.DENSITY_MEDIUM){
            titrePopup.setText(titre);
            messagePopUp.setText(message);
            imagePopUp.setImageResource(image);

            animationPopUp = new AnimationSet(true);
            // The first translation moves the pop-up up by the given pixels over 1000 ms. The
            // second starts 1500 ms after the set begins and moves it down by the same amount over
            // another 1000 ms, so the whole set lasts 2500 ms.
            TranslateAnimation animationPopUp0 = new TranslateAnimation(0, 0, 0, -90);
            animationPopUp0.setDuration(1000);
            animationPopUp.addAnimation(animationPopUp0);

            TranslateAnimation animation = new TranslateAnimation(0, 0, 0, 90);
            animation.setDuration(1000);
            animation.setStartOffset(1500);
            animationPopUp.addAnimation(animation);

            layoutPopUP.setAnimation(animationPopUp);
        }else {
            titrePopup.setText(titre);
            messagePopUp.setText(message);
            imagePopUp.setImageResource(image);

            animationPopUp = new AnimationSet(true);
            TranslateAnimation animationPopUp0 = new TranslateAnimation(0, 0, 0, -150);
            animationPopUp0.setDuration(1000);
            animationPopUp.addAnimation(animationPopUp0);

            TranslateAnimation animation = new TranslateAnimation(0, 0, 0, 150);
            animation.setDuration(1000);
            animation.setStartOffset(1500);
            animationPopUp.addAnimation(animation);

            layoutPopUP.setAnimation(animationPopUp);
        }


    }

    /**
     * Envoi de la demande d'ajout de contact
     */
    private void envoiDemandeContact() {

        //CHECK DU RESEAU
        int status = NetworkUtil.getConnectivityStatus(getActivity());

        // SI connecté
        if (status == NetworkUtil.TYPE_CONNECTED) {

            //Hasmap pour stocker les variables
            Map<String, String> params = new HashMap<String,String>();
            // The body becomes {"contactLogin": <field text>, "state": "0"}. The state is sent as
            // a string, not a number.
            params.put("contactLogin",mEditTextLoginAjout.getText().toString());
            params.put("state","0");

            JsonObjectRequest jsonRequest = new JsonObjectRequest(Request.Method.POST, Fichier_URLS._urlAddContact,
                    new JSONObject(params), new Response.Listener<JSONObject>() {

                @Override
                public void onResponse(JSONObject response) {

                    // A null response only hides the waiting layout; no pop-up is shown.
                    if (response != null) {


                        try {

                            // If the body has no integer "error" field, getInt throws and the
                            // catch below only logs it.
                            int erreur = response.getInt("error");

                            // Error code 2 is the only value handled here, shown as an
                            // authentication error. Other codes rely on the status-code handling
                            // in parseNetworkResponse for feedback.
                            if (erreur == 2) {
                                layoutWaiting.setVisibility(View.INVISIBLE);
                                Log.d("FYEO", "Affichage POPUP");
                                affichagePopUp(getActivity().getString(R.string.connexionError), getActivity().getString(R.string.errorAuth), R.drawable.erreur);
                            }

                            Log.d("FYEO", "Try");
                        } catch (JSONException e) {
                            Log.d("FYEO", "Réponse JSON : ");

                        }

                    } else {
                        layoutWaiting.setVisibility(View.INVISIBLE);
                        Log.i("FYEO", " json  VIDE");
                    }
                }
            }, new Response.ErrorListener() {

                @Override
                public void onErrorResponse(VolleyError error) {

                    Log.d("FYEO", "Erreur : " + error.getLocalizedMessage());

                    Log.d("FYEO", VolleyErrorHelper.getMessage(error, getActivity()));

                    // getMessage is called twice with the same arguments. When it returns "401", a
                    // local "Event_LOGOUT" broadcast carrying message "LOGOUT" is sent to the
                    // in-process receivers registered for that action.
                    if (VolleyErrorHelper.getMessage(error, getActivity()).equals("401")) {

                        getActivity().runOnUiThread(new Runnable() {
                            public void run() {
                                Intent intent = new Intent("Event_LOGOUT");
                                intent.putExtra("message", "LOGOUT");
                                LocalBroadcastManager mgr = LocalBroadcastManager.getInstance(getActivity());
                                mgr.sendBroadcast(intent);
                            }
                        });

                    }

                    // The waiting layout is hidden for every error, whether or not a logout was
                    // broadcast.
                    layoutWaiting.setVisibility(View.INVISIBLE);

                }
            }) {

                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    Map<String, String> params = new HashMap<String, String>();
                    params.put("Content-Type", "application/json");
                    // The token comes from the singleton. This is the same call that onAttach
                    // probes to detect an unusable singleton.
                    params.put("X-FYEO-API-Key", mSingletonData.getUserAuthToken().getAuthToken());
                    params.put("X-FYEO-API-Version", mSingletonData.getAppVersion());
                    params.put("X-FYEO-User-agent", "android");

                    return params;

                }

                //OVERRIDE DE LA CLASSE VOLLEY PARSENETWORKRESPONSE
                @Override
                protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
                    Log.d("FYEO", "Parse response :" + response.statusCode);
                    Log.d("FYEO", "Parse response :" + response.toString());
                    if (response.statusCode == 204) {
                        getActivity().runOnUiThread(new Runnable() {
                            public void run() {
                                Log.d("FYEO", "ICI dans appel liste invit vide, runonuithread");
                                layoutWaiting.setVisibility(View.INVISIBLE);
                                // The message reads "Contact", the typed login, and then the
                                // not-found text, each separated by a space.
                                affichagePopUp(getResources().getString(R.string.errorsendinvit), "Contact " + mEditTextLoginAjout.getText().toString() + " " + getResources().getString(R.string.contactnotfound), R.drawable.erreur);
                            }
                        });

                    }

                    if (response.statusCode == 200) {
                        getActivity().runOnUiThread(new Runnable() {
                            public void run() {
                                layoutWaiting.setVisibility(View.INVISIBLE);
                                affichagePopUp(getResources().getString(R.string.invitsend), "", R.drawable.imageaccountcreated);
                                // Clearing the field fires afterTextChanged with length 0, which
                                // turns the text red and disables the OK button until a new login
                                // is typed.
                                mEditTextLoginAjout.setText("");
                            }
                        });
                    }

                    //classe mere NetworkResponse
                    return super.parseNetworkResponse(response);

                }

            };


            RequestQueue requestQueue = VolleySingleton.getInstance(getActivity()).getRequestQueue();
            // The waiting layout is shown just before queuing, and each callback path above hides
            // it again.
            layoutWaiting.setVisibility(View.VISIBLE);
            // The tag lets onDetach cancel the request, so no answer reaches a detached screen
            jsonRequest.setTag(this);
            // Per attempt, the timeout starts at 30000 ms and grows by itself times the 1.0
            // multiplier, giving 30 s, 60 s and then 120 s over at most three attempts (two
            // retries).
            jsonRequest.setRetryPolicy(retryPolicy);
            requestQueue.add(jsonRequest);


        }

    }


    /**
     * Called when a fragment is first attached to its activity.
     * onCreate(Bundle) will be called after this.
     *
     * @param activity Activity
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        ((MainActivity) activity).fragmentAddContact = this;
        Log.d("FYEO","Attach Inbox : Activity"+activity);

        //Test si le singleton répond ou pas
        try {
            Log.d("FYEO", "Try dans attach");
            // The returned token is ignored. Only whether the call throws matters, and the outcome
            // sets isActivityCrash for onCreateView.
            mSingletonData.getUserAuthToken().getAuthToken();
            this.isActivityCrash = false;
        } catch (Exception e) {
            Log.d("FYEO", "Catch dans attach : "+e.getLocalizedMessage());
            this.isActivityCrash = true;
        }


    }

    /**
     * Called when the fragment is no longer attached to its activity.  This
     * is called after onDestroy().
     */
    @Override
    public void onDetach() {
        // This removes every pending request in the shared queue whose tag is this fragment
        // instance. It runs before super.onDetach.
        VolleySingleton.getInstance(getActivity()).getRequestQueue().cancelAll(this);
        super.onDetach();
    }

    /**
     * Called when the fragment is visible to the user.
     */
    @Override
    public void onStart() {
        super.onStart();

        // GA
        MyApp.getGaTracker().send(MapBuilder.createAppView().build());
    }

    /**
     * Called when the fragment is visible to the user and actively running.
     */
    @Override
    public void onResume() {
        // Nothing is added beyond the framework's default resume handling.
        super.onResume();
    }
}
