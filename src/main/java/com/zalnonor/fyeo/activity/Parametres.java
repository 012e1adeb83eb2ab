/*
 * Settings screen for the signed-in user: each resume reloads the profile from the server into the
 * shared singleton and copies it into the switches, text fields, timer buttons and picture.
 * Pressing OK while connected runs a chain of PUT requests on the shared Volley queue: a picked
 * picture is uploaded first, its 204 triggers the settings upload, and the settings' 204 closes
 * the screen. State shared between the steps lives in fields: imageB64 holds the pending picture
 * or the literal "null", the two change flags choose which timer values are sent, and isDansPhoto
 * skips one reload after a picture is picked. A separate dialog changes the password, enabling its
 * OK button only while the old password verifies and the new one is confirmed with at least four
 * characters. A 401 from any request signs the user out and returns to the connection screen.
 */
package com.zalnonor.fyeo.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.CursorLoader;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.JsonObjectRequest;
import com.zalnonor.fyeo.MyApp;
import com.zalnonor.fyeo.R;
import com.zalnonor.fyeo.SingletonData;
import com.zalnonor.fyeo.modeles.UserInfo;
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

import org.json.JSONObject;

public class Parametres extends Activity
{

    /**
     * Row holding the display-name field, shown or hidden to follow the display-name switch.
     */
    private LinearLayout linearLayoutDisplayName;
    private Context mContext;
    /**
     * Set by onActivityResult after an accepted pick. The next onResume then skips the profile
     * reload, so the new thumbnail and pending imageB64 are not overwritten by server data. That
     * onResume clears it again.
     */
    private boolean isDansPhoto;
    /**
     * Shared session store: the user info shown here, the auth token and app version used in every
     * request header, and the stored password. getUserInfo replaces its user info, and the save
     * and password paths write back into it.
     */
    private SingletonData mSingletonData = SingletonData.getInstance();
    private Button mButtonChoixDeconnexion;
    private Button mButtonChoixDelaiAffichage;
    private Button mButtonMotDePasse;
    private Button mButtonAjoutPhoto;
    private Button mButtonOK;
    private Switch mSwitchAfficherNom;
    private Switch mSwitchEnvoyerAR;
    private Switch mSwitchRecevoirAR;
    private EditText mEditTextNom;
    private EditText mEditTextEmail;
    private RelativeLayout layoutWaiting;

    //Id Resultat image
    private static final int INTENT_PHOTO_BIBLIO = 1;

    /**
     * Shows the server picture, the default drawable, or the bitmap just picked and decoded in
     * onActivityResult.
     */
    private ImageView mImageUtilisateur;

    // recuper le imageLoader
    private ImageLoader mImageLoader;

    /**
     * Log-out timer in minutes as picked in the dialog (30, 60, 120, or 0 for the last entry). It
     * is only sent when changementLogOutTimer is true; otherwise the stored value is used.
     */
    private int intLogOutTimer = 30;
    /**
     * Display timer in seconds as picked in the dialog, one of 5 to 30 in steps of 5. It is only
     * sent when changementDisplayTimer is true.
     */
    private int intDisplayTimer = 10;

    /**
     * Base64 text of the picked picture, or the literal string "null" when nothing is waiting to
     * be uploaded. envoiImage tests for that literal, and the picture upload sets it back after a
     * 204.
     */
    private String imageB64;

    /**
     * Tell envoiSettings whether to send the value picked in the dialog or the value already
     * stored in the user info. The profile reload in onResume clears both.
     */
    private boolean changementLogOutTimer = false;
    private boolean changementDisplayTimer = false;
    /**
     * Rebuilt on every popup call and kept in a field so the runnable in affichagePopUp can attach
     * it to the view.
     */
    private AnimationSet animationPopUp;
    private TextView messagePopUp;
    private TextView titrePopup;
    private ImageView imagePopUp;
    private RelativeLayout layoutPopUP;
    private View dialogview;
    /**
     * Labels for the log-out dialog. The dialog index "which" reads this list and texteLogOutTimer
     * reads it back by position, so its order must match both switches.
     */
    ArrayList<String> listeDuree = new ArrayList<String>();
    /**
     * Labels for the display-timer dialog, indexed the same way by the dialog and by
     * texteDelaiAffichage; six entries for six switch cases.
     */
    ArrayList<String> listeDelai = new ArrayList<String>();
    private static final int DIALOG_PASSWORD = 1;

    /**
     * Written by the old-password watcher and read by the confirmation watcher to decide whether
     * OK may be enabled.
     */
    private boolean ancienPasswordMatch = false;


    /**
     * Binds the views, fills the label lists and wires every button. It does not load the profile,
     * which onResume does right after through getUserInfo.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_parametres);
        mContext = this;
        // Recuperation des données en donnée membre
        mButtonChoixDeconnexion = (Button) findViewById(R.id.buttonChoixDeconnexionParam);
        mButtonChoixDelaiAffichage = (Button) findViewById(R.id.buttonChoixDelaiAffichage);
        mButtonMotDePasse = (Button) findViewById(R.id.buttonChangePasswordParam);
        mSwitchAfficherNom = (Switch) findViewById(R.id.switchAfficherNomParam);
        mSwitchEnvoyerAR = (Switch) findViewById(R.id.switchEnvoiAccuseLectureParam);
        mSwitchRecevoirAR = (Switch) findViewById(R.id.switchAccuseLectureParam);
        mEditTextNom = (EditText) findViewById(R.id.editTextNomAffichageParam);
        mImageUtilisateur = (ImageView) findViewById(R.id.imageutilisateurParam);
        linearLayoutDisplayName = (LinearLayout) findViewById(R.id.linearLayoutAffichageNomParametres);
        mButtonAjoutPhoto = (Button) findViewById(R.id.buttonAjoutPhoto);
        mButtonOK = (Button) findViewById(R.id.buttonOkParam);
        layoutWaiting = (RelativeLayout) findViewById(R.id.layoutWaitingLogin);
        mEditTextEmail = (EditText) findViewById(R.id.editTextLoginLogin);

        // Title comes from resources; the two label lists below mix fixed text with one resource
        // string.
        setTitle(getResources().getString(R.string.titreParametres));

        layoutPopUP = (RelativeLayout) findViewById(R.id.layoutPopUpLogin);
        imagePopUp = (ImageView) findViewById(R.id.imageViewErreurConnexion);
        titrePopup = (TextView) findViewById(R.id.textViewTitrePopUpConnexion);
        messagePopUp = (TextView) findViewById(R.id.textViewMessagePopUpConnexion);

        // Start with nothing to upload, so OK goes straight to the settings unless a picture is
        // picked first.
        imageB64 = "null";


        // Arraylist duree
        listeDuree.add("30 mins");
        listeDuree.add("60 mins");
        listeDuree.add("120 mins");
        // Fourth log-out label, index 3, which the dialog maps to 0 minutes and texteLogOutTimer
        // maps back from 0.
        listeDuree.add(getResources().getString(R.string.infini));
        // Arraylist affichage timer
        listeDelai.add("5 sec.");
        listeDelai.add("10 sec.");
        listeDelai.add("15 sec.");
        listeDelai.add("20 sec.");
        listeDelai.add("25 sec.");
        listeDelai.add("30 sec.");


        // Creation des adapters des dialogs
        final ArrayAdapter<String> arrayAdapterDuree = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_dropdown_item, listeDuree);
        final ArrayAdapter<String> arrayAdapterDelai = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_dropdown_item, listeDelai);

        mButtonChoixDeconnexion.setOnClickListener(new View.OnClickListener()
        {
            @Override public void onClick(View view)
            {
                AlertDialog.Builder adb = new AlertDialog.Builder(mContext).setTitle(getResources().getString(R.string.logOutTimer));
                // Maps the clicked position to minutes (0→30, 1→60, 2→120, 3→0) and puts that
                // label on the button. For example, which=2 shows "120 mins" and stores 120.
                // Setting the flag makes envoiSettings send this choice instead of the stored
                // value.
                adb.setAdapter(arrayAdapterDuree, new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        // On s'occupe des clicks sur les elements
                        switch (which)
                        {
                            case 0:
                                intLogOutTimer = 30;
                                break;
                            case 1:
                                intLogOutTimer = 60;
                                break;
                            case 2:
                                intLogOutTimer = 120;
                                break;
                            case 3:
                                intLogOutTimer = 0;
                                break;
                            default:
                                break;
                        }
                        mButtonChoixDeconnexion.setText(listeDuree.get(which));
                        Log.d("FYEO", "Log OUT : " + intLogOutTimer);
                        // Without this flag the choice is shown on the button but the stored
                        // log-out timer is sent.
                        changementLogOutTimer = true;
                        dialog.dismiss();
                    }
                }).create().show();
            }
        });
        mButtonChoixDelaiAffichage.setOnClickListener(new View.OnClickListener()
        {
            @Override public void onClick(View view)
            {
                AlertDialog.Builder adb = new AlertDialog.Builder(mContext).setTitle(getResources().getString(R.string.displayTimer));
                // Maps the clicked position to seconds as 5 × (which + 1). For example, which=3
                // gives 20 and the button reads "20 sec.". The flag then lets envoiSettings send
                // it.
                adb.setAdapter(arrayAdapterDelai, new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        // On s'occupe des clicks sur les elements
                        switch (which)
                        {
                            case 0:
                                intDisplayTimer = 5;
                                break;
                            case 1:
                                intDisplayTimer = 10;
                                break;
                            case 2:
                                intDisplayTimer = 15;
                                break;
                            case 3:
                                intDisplayTimer = 20;
                                break;
                            case 4:
                                intDisplayTimer = 25;
                                break;
                            case 5:
                                intDisplayTimer = 30;
                                break;
                            default:
                                break;
                        }
                        mButtonChoixDelaiAffichage.setText(listeDelai.get(which));
                        Log.d("FYEO", "delai affichage : " + intDisplayTimer);
                        // Without this flag the chosen delay is displayed but the stored display
                        // timer is sent.
                        changementDisplayTimer = true;
                        dialog.dismiss();
                    }
                }).create().show();
            }
        });

        mButtonAjoutPhoto.setOnClickListener(new View.OnClickListener()
        {
            @Override public void onClick(View v)
            {
                // Opens an image picker on external media. The result arrives in onActivityResult
                // under INTENT_PHOTO_BIBLIO, which filters on that code.
                Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                intent.setType("image/*");
                startActivityForResult(intent, INTENT_PHOTO_BIBLIO);
            }
        });

        mButtonOK.setOnClickListener(new View.OnClickListener()
        {
            @Override public void onClick(View v)
            {
                // The save chain starts only with a connection; without one OK only writes a log
                // line and the screen stays open.
                int status = NetworkUtil.getConnectivityStatus(mContext);

                if (status == NetworkUtil.TYPE_CONNECTED)
                {
                    // envoiImage uploads a pending picture and chains to envoiSettings on its 204,
                    // or calls envoiSettings directly when imageB64 is "null".
                    envoiImage();
                }
                else {
                    Log.d("FYEO","Pas d'internet ");
                }

            }
        });

        mButtonMotDePasse.setOnClickListener(new View.OnClickListener()
        {
            @Override public void onClick(View v)
            {
                // Opens the password dialog; the change itself is sent by envoiChangementPassword
                // from that dialog's OK or Done action.
                affichagePopUpPassword();
            }
        });
        // The home arrow is handled in onOptionsItemSelected, which closes the screen like the
        // back key.
        getActionBar().setHomeButtonEnabled(true);
        getActionBar().setDisplayHomeAsUpEnabled(true);
        // Analytics screen name
        MyApp.getGaTracker().set("&cd", "SETTINGS-ANDROID");

    }
    /**
     * Copies the singleton's user info into the views. It is called from getUserInfo's success
     * after the singleton's user info was replaced, so it shows the freshly loaded server values.
     */
    private void majInformations()
    {

        // Si l'url est nulle
        if (mSingletonData.getUserInfo().getPicture().equalsIgnoreCase("null"))
        {
            // mise en place picture par defaut
            mImageUtilisateur.setImageResource(R.drawable.imageimage);

        }
        else
        {
            // The shared image loader fetches the URL asynchronously; the listener shows the
            // default drawable while loading and again if the load fails.
            mImageLoader = VolleySingleton.getInstance(this).getImageLoader();
            //ATTENTION mImageUtilisateur est configurée avec le setdefaultimage et seterror image
            mImageLoader.get(mSingletonData.getUserInfo().getPicture(), ImageLoader.getImageListener(mImageUtilisateur, R.drawable.imageimage, R.drawable.imageimage));
            Log.d("FYEO","URL Image : "+ mSingletonData.getUserInfo().getPicture());
        }
        mSwitchRecevoirAR.setChecked(mSingletonData.getUserInfo().getAcceptReadNotification());
        mSwitchEnvoyerAR.setChecked(mSingletonData.getUserInfo().getSendReadNotification());
        // The display-name switch follows the user info's getUsername flag; the row is made
        // visible here when it is on, and left as it was otherwise.
        mSwitchAfficherNom.setChecked(mSingletonData.getUserInfo().getUsername());
        if (mSwitchAfficherNom.isChecked())
        {
            linearLayoutDisplayName.setVisibility(View.VISIBLE);
        }
        // Attached after setChecked, so restoring the stored state above does not run it. Each
        // reload replaces the previous listener.
        mSwitchAfficherNom.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            @Override public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked)
            {
                if (isChecked)
                {
                    linearLayoutDisplayName.setVisibility(View.VISIBLE);
                }
                else {
                    linearLayoutDisplayName.setVisibility(View.GONE);
                }
            }
        });
        // The name field keeps what the server sent; envoiSettings reads it back as displayName,
        // even when the switch is off.
        mEditTextNom.setText(mSingletonData.getUserInfo().getDisplayName());
        // A stored value outside 30, 60, 120 and 0 (or 5 to 30 by fives for the second button)
        // gives an empty label.
        mButtonChoixDeconnexion.setText(texteLogOutTimer(mSingletonData.getUserInfo().getLogoutTimer()));
        mButtonChoixDelaiAffichage.setText(texteDelaiAffichage(mSingletonData.getUserInfo().getDisplayTimer()));
        mEditTextEmail.setText(mSingletonData.getUserInfo().getEmail());
    }

    /**
     * First step of the save chain. With a picture pending it shows the waiting overlay and PUTs
     * it; the settings request follows only after the server answers 204. With nothing pending it
     * goes to envoiSettings at once.
     */
    private void envoiImage()
    {
        if (!imageB64.equals("null"))
        {
            // Creation d'un hashMap pour envoyer sur internet
            final HashMap<String, String> params = new HashMap<String, String>();
            // Body sent is {"picture": <Base64 text>}.
            params.put("picture", imageB64);
            final JsonObjectRequest jsonObjectRequestUserInfo = new JsonObjectRequest(Request.Method.PUT, Fichier_URLS._urlPicture, new JSONObject(params), new Response.Listener<JSONObject>()
            {
                // Success is handled in parseNetworkResponse below, so this listener has nothing
                // to do.
                @Override public void onResponse(JSONObject response)
                {

                }
            }, new Response.ErrorListener()
            {
                @Override public void onErrorResponse(VolleyError error)
                {
                    Log.d("FYEO", "Erreur : " + error.getLocalizedMessage());
                    Log.d("FYEO", VolleyErrorHelper.getMessage(error, mContext));
                    // The helper's message text "401" is the sign-out case; it runs on the UI
                    // thread because logOut starts an activity.
                    if (VolleyErrorHelper.getMessage(error, mContext).equals("401"))
                    {
                        runOnUiThread(new Runnable()
                        {
                            @Override public void run()
                            {
                                logOut();
                            }
                        });
                    }
                    else
                    {
                        // Any other failure goes to the shared error popup, which ignores
                        // ParseError.
                        affichageErreurRequete(error);
                    }
                }
            })
            {
                /**
                 * Passing some request headers
                 */
                @Override
                public Map<String, String> getHeaders() throws AuthFailureError
                {
                    // Same four headers on every request here: JSON content type, the session
                    // token from the singleton, the app version and the client kind.
                    HashMap<String, String> headers = new HashMap<String, String>();
                    headers.put("Content-Type","application/json");
                    headers.put("X-FYEO-API-Key", mSingletonData.getUserAuthToken().getAuthToken());
                    headers.put("X-FYEO-API-Version", mSingletonData.getAppVersion());
                    headers.put("X-FYEO-User-agent", "android");
                    return headers;
                }

                @Override protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
                    Log.d("FYEO", "Parse response :" + response.statusCode);
                    Log.d("FYEO", "Parse response :" + response.toString());
                    // parseNetworkResponse runs on a Volley worker thread before delivery. A 204
                    // clears the pending picture so a second OK does not send it again, then
                    // starts the settings request. The empty 204 body then fails JSON parsing in
                    // super and arrives as a ParseError.
                    if (response.statusCode == 204) {
                        Log.d("FYEO", "ICI, runonuithread - Picture envoyée");
                        imageB64 = "null";
                        envoiSettings();
                    }
                    return super.parseNetworkResponse(response);
                }
            };

            // The waiting overlay stays up across both requests and is hidden by the settings 204
            // or by a non-parse error popup.
            RequestQueue volleyRequestQueue = VolleySingleton.getInstance(mContext).getRequestQueue();
            // The waiting overlay is shown before queuing. envoiSettings hides it when the
            // settings succeed, an error popup when a request fails.
            layoutWaiting.setVisibility(View.VISIBLE);
            volleyRequestQueue.add(jsonObjectRequestUserInfo);
        }
        else {
            Log.d("FYEO", "imageNULL, envoi settings");
            envoiSettings();
        }
    }

    /**
     * Second step of the save chain, also reachable directly from envoiImage. It builds the whole
     * settings body, sending timers from the dialogs or from the stored user info according to the
     * change flags. Switches are sent as "1" or "0". The screen finishes only when the server
     * answers 204.
     */
    private void envoiSettings()

    {

        // Creation d'un hashMap pour envoyer sur internet
        final HashMap<String, String> params = new HashMap<String, String>();
        if (changementLogOutTimer)
        {
            params.put("logoutTimer", Integer.toString(intLogOutTimer));
        }
        else {
            params.put("logoutTimer", Integer.toString(mSingletonData.getUserInfo().getLogoutTimer()));
        }

        if (changementDisplayTimer)
        {
            params.put("displayTimer", Integer.toString(intDisplayTimer));
        }
        else {
            params.put("displayTimer", Integer.toString(mSingletonData.getUserInfo().getDisplayTimer()));
        }

        // boolToInt turns each switch into 1 or 0, sent as text, so a checked switch becomes "1".
        params.put("username", Integer.toString(boolToInt(mSwitchAfficherNom.isChecked())));
        params.put("displayName", mEditTextNom.getText().toString());
        params.put("sendReadNotification", Integer.toString(boolToInt(mSwitchEnvoyerAR.isChecked())));
        params.put("acceptReadNotification", Integer.toString(boolToInt(mSwitchRecevoirAR.isChecked())));
        // The email field's text is sent as it is at the time of the click.
        params.put("email", mEditTextEmail.getText().toString());
        // Mise a jour locale uniquement des valeurs modifiees
        if (changementLogOutTimer)
        {
            // The singleton's timers are updated before the request is queued, so they hold the
            // new values whatever the server answers.
            mSingletonData.getUserInfo().setLogoutTimer(intLogOutTimer);
        }
        if (changementDisplayTimer)
        {
            mSingletonData.getUserInfo().setDisplayTimer(intDisplayTimer);
        }

        // PUT of the settings map as one JSON object to the settings URL.
        final JsonObjectRequest jsonObjectRequestUserInfo = new JsonObjectRequest(Request.Method.PUT, Fichier_URLS._urlSettings, new JSONObject(params), new Response.Listener<JSONObject>()
        {
            // Success and closing are handled in parseNetworkResponse, so this stays empty.
            @Override public void onResponse(JSONObject response)
            {

            }
        }, new Response.ErrorListener()
        {
            @Override public void onErrorResponse(VolleyError error)
            {
                Log.d("FYEO", "Erreur : " + error.getLocalizedMessage());
                Log.d("FYEO", VolleyErrorHelper.getMessage(error, mContext));
                // Same error split as the picture upload: "401" signs out, anything else goes to
                // the popup unless it is a ParseError.
                if (VolleyErrorHelper.getMessage(error, mContext).equals("401"))
                {
                    runOnUiThread(new Runnable()
                    {
                        @Override public void run()
                        {
                            logOut();
                        }
                    });
                }
                else
                {
                    affichageErreurRequete(error);
                }
            }
        })
        {
            /**
             * Passing some request headers
             */
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError
            {
                // Header set identical to the picture and profile requests.
                HashMap<String, String> headers = new HashMap<String, String>();
                headers.put("Content-Type","application/json");
                headers.put("X-FYEO-API-Key", mSingletonData.getUserAuthToken().getAuthToken());
                headers.put("X-FYEO-API-Version", mSingletonData.getAppVersion());
                headers.put("X-FYEO-User-agent", "android");
                return headers;
            }

            @Override protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
                Log.d("FYEO", "Parse response :" + response.statusCode);
                Log.d("FYEO", "Parse response :" + response.toString());
                // On a 204 the overlay is hidden and the screen finishes on the UI thread, since
                // this runs on a Volley worker. Any other status leaves the screen open, and the
                // following ParseError of the empty body shows nothing.
                if (response.statusCode == 204) {
                    runOnUiThread(new Runnable()
                    {
                        @Override public void run()
                        {
                            Log.d("FYEO", "ICI, runonuithread - Settings envoyés");
                            layoutWaiting.setVisibility(View.INVISIBLE);
                            Parametres.this.finish();
                            overridePendingTransition(R.anim.down_in, R.anim.down_out);
                        }
                    });
                }
                return super.parseNetworkResponse(response);
            }
        };

        // Overlay shown again even when envoiImage already showed it; hiding it is left to the 204
        // above or the error popup.
        RequestQueue volleyRequestQueue = VolleySingleton.getInstance(mContext).getRequestQueue();
        layoutWaiting.setVisibility(View.VISIBLE);
        volleyRequestQueue.add(jsonObjectRequestUserInfo);
    }

    /**
     * Loads the profile when connected. The waiting overlay covers the screen until the response,
     * and a success replaces the singleton's user info and refreshes the views through
     * majInformations. With no connection it only logs, and the views keep what they had.
     */
    private void getUserInfo()
    {
        // Test s'il y a du reseau
        int status = NetworkUtil.getConnectivityStatus(getApplicationContext());
        if (status == NetworkUtil.TYPE_CONNECTED)
        {
            // Creation de la jsonobjectRequest pour envoyer le token et recuperer les infos
            final JsonObjectRequest jsonObjectRequestUserInfo = new JsonObjectRequest(Request.Method.GET, Fichier_URLS._urlInfo, null, new Response.Listener<JSONObject>()
            {
                @Override public void onResponse(JSONObject response)
                {

                    // A null response leaves the views unchanged; the overlay is hidden in both
                    // branches.
                    if (response != null)
                    {
                        // En cas de réponse Success:
                        mSingletonData.setUserInfo(new UserInfo(response));
                        //Petit teste pour voir le resultat
                        Log.d("FYEO", "Réponse INFO JSON : " + mSingletonData.getUserInfo().getDisplayName());
                        majInformations();
                    }
                    else
                    {
                        // cas ou le json n'a rien
                        Log.i("FYEO", " json  VIDE");
                    }
                    layoutWaiting.setVisibility(View.INVISIBLE);
                }
            }, new Response.ErrorListener()
            {
                @Override public void onErrorResponse(VolleyError error)
                {
                    Log.d("FYEO", "Erreur : " + error.getLocalizedMessage());
                    Log.d("FYEO", VolleyErrorHelper.getMessage(error, getApplicationContext()));

                    // The overlay is hidden before the 401 check. Errors other than "401" show no
                    // popup on this screen.
                    layoutWaiting.setVisibility(View.INVISIBLE);
                    // Same "401" text test as the save requests, leading to logOut on the UI
                    // thread.
                    if (VolleyErrorHelper.getMessage(error, mContext).equals("401"))
                    {
                        runOnUiThread(new Runnable()
                        {
                            @Override public void run()
                            {
                                logOut();
                            }
                        });
                    }
                }
            })
            {
                /**
                 * Passing some request headers
                 */
                @Override
                public Map<String, String> getHeaders() throws AuthFailureError
                {
                    HashMap<String, String> headers = new HashMap<String, String>();
                    headers.put("Content-Type","application/json");
                    headers.put("X-FYEO-API-Key", mSingletonData.getUserAuthToken().getAuthToken());
                    headers.put("X-FYEO-API-Version", mSingletonData.getAppVersion());
                    headers.put("X-FYEO-User-agent", "android");
                    return headers;
                }

                @Override protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
                    Log.d("FYEO", "Parse response :" + response.statusCode);
                    Log.d("FYEO", "Parse response :" + response.toString());
                    // A 401 seen at parse time also hides the overlay and signs out on the UI
                    // thread.
                    if (response.statusCode == 401) {
                        runOnUiThread(new Runnable()
                        {
                            @Override public void run()
                            {
                                layoutWaiting.setVisibility(View.INVISIBLE);
                                logOut();
                            }
                        });
                    }
                    return super.parseNetworkResponse(response);
                }
            };

            // Overlay shown just before queuing and hidden by either listener.
            RequestQueue volleyRequestQueue = VolleySingleton.getInstance(this).getRequestQueue();
            layoutWaiting.setVisibility(View.VISIBLE);
            volleyRequestQueue.add(jsonObjectRequestUserInfo);
        }

        else
        {
            Log.d("FYEO", "PAs de réseau");
        }
    }

    /**
     * Converts a switch state to the numeric flag the server fields use: true → 1, false → 0.
     */
    private int boolToInt(boolean choix)
    {
        int intRetour;
        if (choix==true)
        {
            intRetour = 1;
        }
        else {
            intRetour = 0;
        }
        return intRetour;
    }

    /**
     * Inverse of the log-out dialog mapping, minutes to label: 30 → index 0, 60 → 1, 120 → 2, 0 →
     * 3 (the resource label). Any other value returns "", which blanks the button.
     */
    private String texteLogOutTimer(int duree)
    {
        String texteRetour = "";
        switch (duree)
        {
            case 30:
                texteRetour = listeDuree.get(0);
                break;
            case 60:
                texteRetour = listeDuree.get(1);
                break;
            case 120:
                texteRetour = listeDuree.get(2);
                break;
            case 0:
                texteRetour = listeDuree.get(3);
                break;
            default:
                break;
        }
        return texteRetour;
    }

    /**
     * Inverse of the display dialog mapping, seconds to label: for 5 to 30 by fives the index is
     * delai / 5 − 1, e.g. 25 → index 4, "25 sec.". Any other value returns "".
     */
    private String texteDelaiAffichage(int delai)
    {
        String texteRetour = "";
        switch (delai)
        {

            case 5:
                texteRetour = listeDelai.get(0);
                break;
            case 10:
                texteRetour = listeDelai.get(1);
                break;
            case 15:
                texteRetour = listeDelai.get(2);
                break;
            case 20:
                texteRetour = listeDelai.get(3);
                break;
            case 25:
                texteRetour = listeDelai.get(4);
                break;
            case 30:
                texteRetour = listeDelai.get(5);
                break;
            default:
                break;
        }
        return texteRetour;
    }

    /**
     * Shows the display-name row when the given switch is checked and hides it otherwise, the same
     * rule as the listener set in majInformations. The cast needs v to be a Switch.
     */
    public void afficherNom(View v)
    {
        final Switch theSwitch = (Switch) v;
        runOnUiThread(new Runnable()
        {
            @Override public void run()
            {
                if (theSwitch.isChecked())
                {
                    linearLayoutDisplayName.setVisibility(View.VISIBLE);
                }
                else
                {
                    linearLayoutDisplayName.setVisibility(View.GONE);
                }
            }
        });
    }

    /**
     * Clears the session in the singleton, opens the connection screen with a sideways transition
     * and finishes this one. The request paths call it on the UI thread after a 401.
     */
    private void logOut()
    {
        // Deconnexion dans le singleton
        mSingletonData.logOut();

        // Creation de l'intent de retour a l'ecran de connexion
        Intent connectionIntent = new Intent(this, Connection_Activity.class);
        startActivity(connectionIntent);
        overridePendingTransition(R.anim.left_in, R.anim.right_out);
        finish();

    }


    /**
     * Handles only accepted results from the picker. URIs from the remote gallery and photo
     * providers are copied to a file and decoded at 640 by 400. Other URIs are decoded from their
     * DATA path at 320 by 200. Both paths rotate the bitmap, show it and store its Base64 in
     * imageB64; a failed step leaves imageB64 as it was.
     */
    @Override public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK && requestCode == INTENT_PHOTO_BIBLIO)
        {
            Log.d("FYEO", "Activity requestCode : " + resultCode);
            // Recuperation du chemin du fichier
            Uri selectedImageUri = data.getData();
            Log.d("FYEO", "URI : " + selectedImageUri.toString());
            // The path from getPath is only logged; the branch below queries the provider again
            // with both DATA and DISPLAY_NAME.
            String selectedImagePath = getPath(selectedImageUri);
            Log.d("FYEO", "URI2 : " + selectedImagePath);

            Uri selectedImage = data.getData();
            String[] filePathColumn = {MediaStore.Images.Media.DATA, MediaStore.Images.Media.DISPLAY_NAME};
            // The query uses the URI as returned, before the authority rewrite below.
            Cursor cursor = mContext.getContentResolver().query(selectedImage, filePathColumn, null, null, null);
            // Rewriting this authority makes the URI match the first prefix tested below, so such
            // picks take the copy path through getBitmap.
            if (selectedImage.toString().startsWith("content://com.android.gallery3d.provider"))
            {
                // Use the com.google.android.Gallery3d
                selectedImage = Uri.parse(selectedImage.toString().replace("com.android.gallery3d","com.google.android.gallery3d"));
            }
            // Without a cursor nothing is decoded, yet isDansPhoto is still set below, so the next
            // resume skips the reload.
            if (cursor != null)
            {
                cursor.moveToFirst();
                int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
                if (selectedImage.toString().startsWith("content://com.google.android.gallery3d")
                    || selectedImage.toString().startsWith("content://com.sec.android.gallery3d")
                    || selectedImage.toString().startsWith("content://com.google.android.apps.photos.content"))
                {
                    // Image distante : copie locale avant traitement
                    if (cursor.getColumnIndex(MediaStore.Images.Media.DISPLAY_NAME) != -1)
                    {
                        Log.d("FYEO", "URI Galaxy S3/Picassa/G+Photo");
                        // Téléchargement de l'image sur le device et retournemement/redimenssionnement
                        // Copied to a fixed temp file, scaled to 640x400 and turned upright from the
                        // copy's EXIF. getBitmap returns null if the copy or the decoding fails.
                        Bitmap bitmapRotate = getBitmap("fyeo_tmp.jpg", selectedImage);
                        // A failed copy or decode leaves the pick unused
                        if (bitmapRotate != null)
                        {
                            // Base64
                            imageB64 = Utilitaires.encodageImageBase64(bitmapRotate);
                            // setImage Bitmap
                            mImageUtilisateur.setImageBitmap(bitmapRotate);
                        }
                    }
                    cursor.close();
                }
                else
                {
                    // A missing DATA column gives a null path, which skips decoding below.
                    String filePath = columnIndex == -1 ? null : cursor.getString(columnIndex);
                    cursor.close();
                    File imageFile;

                    // Lecture du fichier en objet Bitmap et redimessionnement ; without a file path
                    // or a decodable file the pick is left unused
                    Bitmap bitmapReduit = filePath == null ? null : Utilitaires.recupFichierEtRetailleDepuisFichier(filePath, 320, 200);
                    if (bitmapReduit != null)
                    {
                        imageFile = new File(filePath);
                        Log.d("FYEO", "Fichier : " + imageFile.getPath());
                        // Rotation
                        Bitmap bitmapRotate = Utilitaires.rotateBitmap(imageFile.getPath(), bitmapReduit);
                        // Encodage Base64
                        Log.d("FYEO", "Taille Bitmap Avant : " + bitmapRotate.getByteCount());
                        imageB64 = Utilitaires.encodageImageBase64(bitmapRotate);
                        Log.d("FYEO", "Taille String B64 : " + imageB64.length());
                        // Set la miniature
                        mImageUtilisateur.setImageBitmap(bitmapRotate);
                    }
                }
            }
            // Set for every accepted pick, successful or not, so onResume skips exactly one
            // profile reload.
            isDansPhoto = true;
        }
    }

    /**
     * Returns the DATA column of the first row for the given URI, or null without one.
     */
    public String getPath(Uri uri)
    {
        String[] projection = {MediaStore.Images.Media.DATA};
        // loadInBackground is called directly, so the query runs synchronously on the calling
        // thread.
        CursorLoader cursorLoader = new CursorLoader(this, uri, projection, null, null, null);
        Cursor cursor = cursorLoader.loadInBackground();
        // No cursor or no DATA column gives null
        if (cursor == null)
        {
            return null;
        }
        int column_index = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
        String chemin = null;
        if (column_index != -1)
        {
            // Only the first row is read; further rows are ignored.
            cursor.moveToFirst();
            chemin = cursor.getString(column_index);
        }
        cursor.close();
        return chemin;
    }
    /**
     * Copies the content at url into imageName and returns it scaled to 640x400 and upright.
     * Returns null on any exception or when nothing decodes.
     */
    private Bitmap getBitmap(String imageName, Uri url)
    {
        // Destination folder: a dot-prefixed folder on external storage when it is mounted,
        // otherwise the app cache directory.
        File dest;
        // On cree d'abord un dossier
        // Si on a reussi a monter un disque
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
        {
            // On créé un repertoire SD
            dest = new File(Environment.getExternalStorageDirectory(), ".FYEO");
        }
        else
            // Sinon on prend le cache
        {
            dest = getCacheDir();
        }
        // On créé le dossier s'il existe pas
        if (!dest.exists())
        {
            // The mkdirs result is not checked; if the folder is missing, opening the output file
            // throws and the catch below returns null.
            dest.mkdirs();
        }

        // Fixed file name, so each copy overwrites the previous one.
        File f = new File(dest, imageName);
        try
        {
            InputStream is = getSourceStream(url);
            OutputStream os = new FileOutputStream(f);
            byte[] buf = new byte[1024];
            int len;
            // Copies in 1 KB chunks until read returns 0 or -1 at end of stream.
            while ((len = is.read(buf)) > 0)
            {
                os.write(buf, 0, len);
            }
            os.close();
            is.close();

            //Redimenssionnement de l'image, rotation selon l'EXIF de la copie et retour
            return Utilitaires.rotateBitmap(f.getPath(), Utilitaires.recupFichierEtRetailleDepuisFichier(f.getPath(), 640, 400));
        }
        catch (Exception ex)
        {
            Log.d("FYEO", "Exception: " + ex.getMessage());
            ex.printStackTrace();
        }
        return null;
    }

    /**
     * From KitKat onward the URI is opened as a read-only file descriptor and wrapped. Earlier
     * versions cast the resolver's stream to FileInputStream; any other stream type raises
     * ClassCastException, which getBitmap's catch turns into null.
     */
    private FileInputStream getSourceStream(Uri u) throws FileNotFoundException
    {
        FileInputStream out = null;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
        {
            ParcelFileDescriptor parcelFileDescriptor = mContext.getContentResolver().openFileDescriptor(u, "r");
            // Closing this stream also closes the parcel descriptor
            out = new ParcelFileDescriptor.AutoCloseInputStream(parcelFileDescriptor);
        }
        else
        {
            out = (FileInputStream) mContext.getContentResolver().openInputStream(u);
        }

        return out;
    }

    /**
     * Builds and shows the password dialog. Three watchers keep the OK button disabled until the
     * old password verifies and the new password and its confirmation match with at least four
     * characters. OK and Done both send the new values and close the dialog.
     */
    private void affichagePopUpPassword()
    {
        // Creation de la boite de dialog de changement de mot de passe
        dialogview = LayoutInflater.from(this).inflate(R.layout.layoutpasswordchange, null);
        final AlertDialog alertDialog = new AlertDialog.Builder(this).create();
        alertDialog.setView(dialogview);
        // The dialog is shown before the lookups below because its views are only reachable
        // through it once shown.
        alertDialog.show();
        final Button buttonOK = (Button) alertDialog.findViewById(R.id.buttonOKPWD);
        final Button buttonAnnuler = (Button) alertDialog.findViewById(R.id.buttonCancelPWD);

        final EditText pwd = (EditText) alertDialog.findViewById(R.id.editTextpwdPWD);
        final EditText pwdNew = (EditText) alertDialog.findViewById(R.id.editTextNewPwdPWD);
        final EditText pwdNewConfirm = (EditText) alertDialog.findViewById(R.id.editTextConfirmPWD);

        // Rechecks the old password against the singleton on every edit, colouring it red or black
        // and recording the result for the confirmation watcher.
        pwd.addTextChangedListener(new TextWatcher()
        {
            @Override public void onTextChanged(CharSequence s, int start, int before, int count)
            {
            }

            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {
            }

            @Override public void afterTextChanged(Editable s)
            {
                String strPass1 = pwd.getText().toString();
                if (mSingletonData.verifiePassword(strPass1))
                {
                    Log.d("FYEO", "Pasword Match avec ancien");
                    ancienPasswordMatch = true;
                    pwd.setTextColor(Color.BLACK);
                }
                else {
                    Log.d("FYEO", "Pasword Match PAS avec ancien");
                    ancienPasswordMatch = false;
                    pwd.setTextColor(Color.RED);
                }
            }
        });
        pwdNew.addTextChangedListener(new TextWatcher()
        {
            @Override public void onTextChanged(CharSequence s, int start, int before, int count)
            {
            }

            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {
            }

            @Override public void afterTextChanged(Editable s)
            {
                // Longueur minimale de 4 caracteres
                if (s.length() < 4)
                {
                    Log.d("FYEO", "Pasword <4");
                    pwdNew.setTextColor(Color.RED);
                }
                else {
                    Log.d("FYEO", "Pasword new OK");
                    pwdNew.setTextColor(Color.BLACK);
                }
                buttonOK.setEnabled(false);
                buttonOK.setTextColor(getResources().getColor(R.color.blanc));
            }
        });
        pwdNewConfirm.addTextChangedListener(new TextWatcher()
        {
            @Override public void onTextChanged(CharSequence s, int start, int before, int count)
            {
            }

            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {
            }

            @Override public void afterTextChanged(Editable s)
            {
                String strPass1 = pwdNew.getText().toString();
                String strPass2 = pwdNewConfirm.getText().toString();
                // Needs equal texts of at least four characters: "abc"/"abc" fails, "abcd"/"abcd"
                // passes. OK is then enabled only if the old password matched.
                if (strPass1.equals(strPass2) && strPass2.length() > 3)
                {
                    if (ancienPasswordMatch)
                    {
                        buttonOK.setEnabled(true);
                        buttonOK.setTextColor(getResources().getColor(R.color.noir));
                        pwdNewConfirm.setTextColor(Color.BLACK);
                    }
                    else
                    {
                        buttonOK.setEnabled(false);
                        buttonOK.setTextColor(getResources().getColor(R.color.blanc));
                    }

                    Log.d("FYEO", "Pasword Match avec nouveau");
                }
                else {
                    Log.d("FYEO", "Pasword Match PAS avec nouveau");
                    buttonOK.setEnabled(false);
                    buttonOK.setTextColor(getResources().getColor(R.color.blanc));
                    pwdNewConfirm.setTextColor(Color.RED);
                }

            }
        });

        // On lance l'action envoi si on fini sur le EditText de confirmation
        pwdNewConfirm.setOnEditorActionListener(new TextView.OnEditorActionListener()
        {
            @Override public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
            {
                // Done on the confirmation field sends the same values as the OK button and closes
                // the dialog, and only while OK is enabled.
                if (actionId == EditorInfo.IME_ACTION_DONE && buttonOK.isEnabled())
                {
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                    envoiChangementPassword(pwdNew.getText().toString(), pwdNewConfirm.getText().toString());
                    alertDialog.dismiss();
                }
                // Returning true consumes every editor action on this field, not only Done.
                return true;
            }
        });

        // OK starts disabled with white text until the confirmation watcher allows it.
        buttonOK.setEnabled(false);
        buttonOK.setTextColor(getResources().getColor(R.color.blanc));
        buttonOK.setOnClickListener(new View.OnClickListener()
        {
            @Override public void onClick(View v)
            {
                // Sends the request and closes the dialog at once; the outcome appears later as a
                // popup on the screen or a sign-out.
                envoiChangementPassword(pwdNew.getText().toString(), pwdNewConfirm.getText().toString());
                Log.d("FYEO", "Envoi pwd OK");
                // On ferme la popup
                alertDialog.dismiss();

            }
        });

        buttonAnnuler.setOnClickListener(new View.OnClickListener()
        {
            @Override public void onClick(View v)
            {
                Log.d("FYEO", "Envoi pwd Annuler");
                alertDialog.dismiss();
            }
        });
    }

    /**
     * Sends a password change when connected, showing the waiting overlay until the server
     * answers. A 204 stores the new password in the singleton and shows a success popup. A 401
     * signs out, and other failures go to the error popup. Without a connection it only logs.
     */
    private void envoiChangementPassword(final String nouveauPassword, final String confirmPassword)
    {
        // Test s'il y a du reseau
        int status = NetworkUtil.getConnectivityStatus(mContext);
        if (status == NetworkUtil.TYPE_CONNECTED)
        {
            // Creation d'un hashMap pour envoyer sur internet
            final HashMap<String, String> params = new HashMap<String, String>();
            // lastPwd is the password held by the singleton; the typed old password only gates the
            // OK button.
            params.put("lastPwd", mSingletonData.getPassword());
            params.put("newPwd", nouveauPassword);
            params.put("newPwd2", confirmPassword);
            // PUT of the three password fields as one JSON object to the password URL.
            final JsonObjectRequest jsonObjectRequestUserInfo = new JsonObjectRequest(Request.Method.PUT, Fichier_URLS._urlPassword, new JSONObject(params), new Response.Listener<JSONObject>()
            {
                @Override public void onResponse(JSONObject response)
                {

                }
            }, new Response.ErrorListener()
            {
                @Override public void onErrorResponse(VolleyError error)
                {
                    Log.d("FYEO", "Erreur : " + error.getLocalizedMessage());
                    Log.d("FYEO", VolleyErrorHelper.getMessage(error, mContext));
                    // Same error split as the other saves: "401" signs out, others go to the popup
                    // unless they are a ParseError.
                    if (VolleyErrorHelper.getMessage(error, mContext).equals("401"))
                    {
                        runOnUiThread(new Runnable()
                        {
                            @Override public void run()
                            {
                                logOut();
                            }
                        });
                    }
                    else
                    {
                        affichageErreurRequete(error);
                    }
                }
            })
            {
                /**
                 * Passing some request headers
                 */
                @Override
                public Map<String, String> getHeaders() throws AuthFailureError
                {
                    HashMap<String, String> headers = new HashMap<String, String>();
                    headers.put("Content-Type","application/json");
                    headers.put("X-FYEO-API-Key", mSingletonData.getUserAuthToken().getAuthToken());
                    headers.put("X-FYEO-API-Version", mSingletonData.getAppVersion());
                    headers.put("X-FYEO-User-agent", "android");
                    return headers;
                }

                @Override protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
                    Log.d("FYEO", "Parse response :" + response.statusCode);
                    Log.d("FYEO", "Parse response :" + response.toString());
                    if (response.statusCode == 204) {
                        Log.d("FYEO", "ICI, runonuithread - Picture envoyée");
                        // The new password is stored locally only after the server's 204, then the
                        // singleton's token save runs with the current token.
                        mSingletonData.setPassword(nouveauPassword);
                        mSingletonData.enregistrementTokenFYEOID(getApplicationContext(), mSingletonData.getUserAuthToken().getAuthToken());
                        runOnUiThread(new Runnable()
                        {
                            @Override public void run()
                            {
                                layoutWaiting.setVisibility(View.INVISIBLE);
                                // Success popup with the green icon, on the UI thread because this
                                // runs on a Volley worker.
                                affichagePopUp(mContext.getString(R.string.passwordChangeTitre),
                                               mContext.getString(R.string.passwordChange),
                                               R.drawable.validervert);
                            }
                        });
                    }
                    // A 401 seen at parse time hides the overlay and signs out on the UI thread.
                    if (response.statusCode == 401)
                    {
                        runOnUiThread(new Runnable()
                        {
                            @Override public void run()
                            {
                                layoutWaiting.setVisibility(View.INVISIBLE);
                                logOut();
                            }
                        });
                    }
                    return super.parseNetworkResponse(response);
                }
            };

            RequestQueue volleyRequestQueue = VolleySingleton.getInstance(mContext).getRequestQueue();
            // Overlay shown before queuing; the 204 branch or the error popup hides it.
            layoutWaiting.setVisibility(View.VISIBLE);
            volleyRequestQueue.add(jsonObjectRequestUserInfo);
        }
        else {
            Log.d("FYEO","Pas d'internet ");
        }

    }

    /**
     * The home arrow finishes the screen with the downward transition, without sending anything;
     * other items return false to the framework.
     */
    @Override public boolean onOptionsItemSelected(final MenuItem item)
    {
        boolean returnVal;
        switch (item.getItemId())
        {
            case android.R.id.home:
                finish();
                // Quand on clique sur la flèche on active ce qui suit , le retour en arriere
                overridePendingTransition(R.anim.down_in, R.anim.down_out);
                returnVal = true;
                break;
            default:
                returnVal = false;
                break;
        }
        return returnVal;
    }

    /**
     * Back closes the screen with the downward transition and without sending; super is not
     * called, so finishing is done here.
     */
    @Override public void onBackPressed()
    {
        Parametres.this.finish();
        overridePendingTransition(R.anim.down_in, R.anim.down_out);
    }

    @Override public void onStart()
    {

        super.onStart();

        // Sends the app-view hit that carries the screen name set in onCreate.
        MyApp.getGaTracker().send(MapBuilder.createAppView().build());

        // Shows the keyboard when the singleton has no email and the first-mail flag is set;
        // clearing the flag limits this to one screen start.
        if (!mSingletonData.isOnaUnEmail() && mSingletonData.isEnvoiPremierMail())
        {
            // Affichage du clavier
            this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
            mSingletonData.setEnvoiPremierMail(false);
        }
    }

    @Override public void onResume()
    {
        super.onResume();
        // Every resume reloads the profile except the one right after an accepted picture pick.
        if (!isDansPhoto)
        {
            try
            {
                Log.d("FYEO", "Try dans resume");
                // Leve une exception si aucun token n'est disponible
                mSingletonData.getUserAuthToken().getAuthToken();
                // The profile reload shows the stored timers again, so only timer choices made
                // since then are sent. Untouched timers keep their stored values.
                changementDisplayTimer = false;
                changementLogOutTimer = false;
                // The reload also refreshes the views, discarding unsaved edits made before the
                // screen was left.
                getUserInfo();

            }
            catch (Exception ex)
            {
                // Pas de token : retour
                Log.d("FYEO", "Catch dans resume : " + ex.getLocalizedMessage());
                // Without a token the screen closes instead of loading.
                finish();
                overridePendingTransition(R.anim.down_in, R.anim.down_out);

            }
        }
        else
        {
            // Cleared so the following resume reloads the profile again.
            isDansPhoto = false;
        }
    }

    /**
     * A failed save: the waiting overlay goes and the helper's message is shown. A 204 reaches the
     * error listeners too, as a ParseError of its empty body, once parseNetworkResponse handled it.
     */
    private void affichageErreurRequete(VolleyError error)
    {
        // A ParseError is skipped because a 204 with an empty body also arrives as one after its
        // success branch already ran.
        if (!(error instanceof ParseError))
        {
            layoutWaiting.setVisibility(View.INVISIBLE);
            affichagePopUp(mContext.getString(R.string.connexionError), VolleyErrorHelper.getMessage(error, mContext), R.drawable.erreur);
        }
    }

    /**
     * Fills the popup's title, message and icon, closes the keyboard, and attaches a two-step
     * slide. The first step moves the popup by −90 pixels on medium-density screens or −150 on
     * others over 1000 ms. The second moves it by the same amount the other way, starting 1500 ms
     * after the start.
     */
    private void affichagePopUp(String titre, String message, int image)
    {
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // Only the medium bucket (160 dpi) gets the 90-pixel distance; every other density takes
        // the 150-pixel branch.
        int density = metrics.densityDpi;
        Log.d("FYEO", "Densitu : " + density);

        // Stop l'animation precedente
        layoutPopUP.clearAnimation();
        // On ferme le clavier
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        // Cas medium ecran
        if (density == DisplayMetrics.DENSITY_MEDIUM)
        {
            titrePopup.setText(titre);
            messagePopUp.setText(message);
            imagePopUp.setImageResource(image);
            // Creation Animation
            animationPopUp = new AnimationSet(true);
            // Premier elem de l'animation
            TranslateAnimation translationCG = new TranslateAnimation( Animation.ABSOLUTE,
                                                                       0.0f,
                                                                       Animation.ABSOLUTE,
                                                                       0.0f,
                                                                       Animation.ABSOLUTE,
                                                                       0.0f,
                                                                       Animation.ABSOLUTE,
                                                                       -90.0f );
            translationCG.setDuration(1000);
            animationPopUp.addAnimation(translationCG);

            TranslateAnimation translationCR = new TranslateAnimation( Animation.ABSOLUTE,
                                                                       0.0f,
                                                                       Animation.ABSOLUTE,
                                                                       0.0f,
                                                                       Animation.ABSOLUTE,
                                                                       0.0f,
                                                                       Animation.ABSOLUTE,
                                                                       90.0f );
            translationCR.setDuration(1000);
            // Starts 500 ms after the first slide ends, so the popup holds for that gap before the
            // reverse slide.
            translationCR.setStartOffset(1500);
            animationPopUp.addAnimation(translationCR);
            // Attached on the UI thread because the error listeners that reach here can be called
            // from request callbacks.
            runOnUiThread(new Runnable()
            {
                @Override public void run()
                {
                    layoutPopUP.setAnimation(animationPopUp);
                }
            });

        }

        //Autres densites
        else
        {
            // Same popup fill as the medium branch; only the slide distance differs.
            titrePopup.setText(titre);
            messagePopUp.setText(message);
            imagePopUp.setImageResource(image);
            // Creation Animation
            animationPopUp = new AnimationSet(true);
            // Premier elem de l'animation
            TranslateAnimation translationCG = new TranslateAnimation( Animation.ABSOLUTE,
                                                                       0.0f,
                                                                       Animation.ABSOLUTE,
                                                                       0.0f,
                                                                       Animation.ABSOLUTE,
                                                                       0.0f,
                                                                       Animation.ABSOLUTE,
                                                                       -150.0f );
            translationCG.setDuration(1000);
            animationPopUp.addAnimation(translationCG);

            TranslateAnimation translationCR = new TranslateAnimation( Animation.ABSOLUTE,
                                                                       0.0f,
                                                                       Animation.ABSOLUTE,
                                                                       0.0f,
                                                                       Animation.ABSOLUTE,
                                                                       0.0f,
                                                                       Animation.ABSOLUTE,
                                                                       150.0f );
            // The reverse slide again starts 1500 ms in and lasts 1000 ms, so the whole set runs
            // 2500 ms.
            translationCR.setDuration(1000);
            translationCR.setStartOffset(1500);
            animationPopUp.addAnimation(translationCR);
            // Attaches the set to the popup on the UI thread, as in the medium branch.
            runOnUiThread(new Runnable()
            {
                @Override public void run()
                {
                    layoutPopUP.setAnimation(animationPopUp);
                }
            });

        }
    }


}
