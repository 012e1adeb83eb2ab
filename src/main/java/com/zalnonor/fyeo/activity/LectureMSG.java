/*
 * Shows one received message fetched from the server by id and keeps it on screen for that
 * message's delay in seconds. onCreate reads the message id and list position from the intent
 * extras, then starts the request. The response builds mReadMessage, traitementMessage shows it as
 * text, smiley image or decoded photo, and afficherLeCompteur starts MonCompteur. The close
 * button, back key and countdown end each remove the list entry through suppressionMessage and
 * finish with code 50. The reply button removes it too, but finishes with RESULT_OK and leaves
 * reply data in the shared SingletonData.
 */
package com.zalnonor.fyeo.activity;

import android.app.Activity;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.zalnonor.fyeo.MyApp;
import com.zalnonor.fyeo.R;
import com.zalnonor.fyeo.SingletonData;
import com.zalnonor.fyeo.modeles.ReadMessage;
import com.zalnonor.fyeo.utilitaires.Fichier_URLS;
import com.zalnonor.fyeo.utilitaires.NetworkUtil;
import com.zalnonor.fyeo.utilitaires.Utilitaires;
import com.zalnonor.fyeo.utilitaires.VolleySingleton;
import com.google.analytics.tracking.android.MapBuilder;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class LectureMSG extends Activity {

    public static final int ARG_ACTIVITY = 100;
    /**
     * Intent extra key for the server id of the message, which chargementMessage appends to the
     * read URL.
     */
    public static final String ARG_ID_MSG = "id_message";
    /**
     * Intent extra key for the message's position in the shared message list, which
     * suppressionMessage removes.
     */
    public static final String ARG_ID_LISTVIEW = "ID_LISTVIEW";

    private int numeroMessage;
    private int numeroIDListView;

    /**
     * Initialised as a field, before onCreate runs; the message list and reply flags in it are
     * shared with other screens.
     */
    SingletonData mSingletonData = SingletonData.initSingleton(this);

    private TextView compteur;
    private TextView textViewText;
    private TextView textViewTitreType;

    private RelativeLayout layoutTexte;
    private RelativeLayout layoutSmiley;
    private RelativeLayout layoutPhoto;

    private ImageView imgSmiley180;
    private ImageView imgSmiley270;
    private ImageView imgSmiley280;
    private ImageView imgPhoto;

    private Button boutonFermer;
    private ImageButton boutonRepondre;

    private ReadMessage mReadMessage;

    /**
     * Stays null until a response has been laid out, so every use either checks for null or
     * catches the exception.
     */
    private MonCompteur counter;

    ////////// CREATION DE L'ACTIVITE ///////////

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lecture_msg);

        getActionBar().setDisplayHomeAsUpEnabled(true);

        compteur = (TextView) findViewById(R.id.texteCompteur);

        layoutTexte = (RelativeLayout) findViewById(R.id.layoutTexteRead);
        layoutSmiley = (RelativeLayout) findViewById(R.id.layoutSmileyRead);
        layoutPhoto = (RelativeLayout) findViewById(R.id.layoutPhotoRead);

        textViewText = (TextView) findViewById(R.id.texteMessageRead);

        imgSmiley180 = (ImageView) findViewById(R.id.imageView180);
        imgSmiley270 = (ImageView) findViewById(R.id.imageView270);
        imgSmiley280 = (ImageView) findViewById(R.id.imageView280);
        imgPhoto = (ImageView) findViewById(R.id.imageViewPhotoRead);

        textViewTitreType = (TextView) findViewById(R.id.textTitreType);

        boutonFermer = (Button) findViewById(R.id.buttonCloseReadMessage);
        boutonRepondre = (ImageButton) findViewById(R.id.imageButtonRepondre);

        LayoutInflater layoutInflater = LayoutInflater.from(LectureMSG.this);
        RelativeLayout popupView = (RelativeLayout) layoutInflater.inflate(R.layout.popup_error, null, false);
        final RelativeLayout layout_principal = (RelativeLayout) findViewById(R.id.layoutReadMessage);

        // Both extras are read from getExtras(), so the starting intent must carry a bundle; a
        // missing key reads as 0.
        numeroMessage = getIntent().getExtras().getInt(ARG_ID_MSG);
        numeroIDListView = getIntent().getExtras().getInt(ARG_ID_LISTVIEW);
        Log.d("FYEO","Numero passé : "+numeroMessage);
        // The request is asynchronous, so the views above must already be found before the
        // callback fills them in.
        chargementMessage();

        boutonFermer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The entry is removed before finish so the caller sees the updated list; result
                // 50 tells it the message was only closed.
                suppressionMessage();
                setResult(50);
                finish();
                overridePendingTransition(R.anim.left_in, R.anim.right_out);
            }
        });


        /////////// ONCLICK BOUTON REPONDRE //////////////

        boutonRepondre.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The entry is removed whether or not the message ever arrived.
                suppressionMessage();
                // The reply flag and the sender id are handed to the caller through the shared
                // singleton, not through the result intent. mReadMessage is only set once the
                // response has arrived; before that Send opens with no sender chosen.
                if (mReadMessage != null) {
                    mSingletonData.setDepuisRead(true);
                    mSingletonData.setNumeroContactDepuisRead(mReadMessage.getSid());
                }

                // RESULT_OK marks a reply, as opposed to 50 for every other exit.
                setResult(Activity.RESULT_OK);
                finish();
                overridePendingTransition(R.anim.left_in, R.anim.right_out);

            }
        });
        // Sets the screen name on the tracker; the app view hit sent in onStart carries it.
        MyApp.getGaTracker().set("&cd", "READ MESSAGE-ANDROID");
    }

    ///////////// CHARGEMENT DU MESSAGE ///////////////////

    private void chargementMessage() {

        JsonObjectRequest jsObjRequest;


        // Without a connection no request is sent, nothing is shown and no countdown starts.
        if (NetworkUtil.getConnectivityStatus(getApplicationContext()) == NetworkUtil.TYPE_CONNECTED) {

            // The id is appended as text, so id 42 requests _urlReadMessage followed by "42".
            jsObjRequest = new JsonObjectRequest(Request.Method.GET, Fichier_URLS._urlReadMessage + numeroMessage, new JSONObject(), new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    // A message that arrives after the screen was left starts no countdown
                    if (response != null && !isFinishing()) {
                        mReadMessage = new ReadMessage(response);
                        Log.d("FYEO","Réponse JSON : "+mReadMessage.getContent());
                        traitementMessage();
                    } else {
                        Log.i("FYEO", " json  VIDE");
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // Failures are only logged, so the screen stays empty with no countdown until
                    // the user leaves it.
                    Log.d("FYEO","Affichage POPUP");
                }
            }) {
                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {

                    HashMap<String, String> headers = new HashMap<String, String>();
                    headers.put("Content-Type", "application/json");
                    // Each request carries the stored auth token, the app version and a fixed user
                    // agent value.
                    headers.put("X-FYEO-API-Key", mSingletonData.getUserAuthToken().getAuthToken());
                    headers.put("X-FYEO-API-Version", mSingletonData.getAppVersion());
                    headers.put("X-FYEO-User-agent", "android");
                    return headers;

                }

                @Override
                protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
                    Log.d("FYEO","Parse response :"+response.statusCode);

                    // Only logs the HTTP status code; parsing is left to JsonObjectRequest.
                    return super.parseNetworkResponse(response);

                }
            };
            RequestQueue mQueue = VolleySingleton.getInstance(this).getRequestQueue();
            mQueue.add(jsObjRequest);
        }

    }


    ///////////// CHANGEMENT DU LAYOUT EN FONCTION DU TYPE DE MESSAGE ///////////////

    private void traitementMessage() {
        // Type 1 is plain text, type 2 a smiley code, and any other type is treated as a base64
        // photo.
        if (mReadMessage.getType() == 1) { // message texte
            layoutSmiley.setVisibility(View.INVISIBLE);
            layoutTexte.setVisibility(View.VISIBLE);
            layoutPhoto.setVisibility(View.INVISIBLE);
            textViewText.setText(mReadMessage.getContent());
            textViewTitreType.setText(getString(R.string.texteMessage));



        } else if (mReadMessage.getType() == 2) { // message smiley
            layoutSmiley.setVisibility(View.VISIBLE);
            layoutTexte.setVisibility(View.INVISIBLE);
            layoutPhoto.setVisibility(View.INVISIBLE);
            textViewTitreType.setText(getString(R.string.smileyMessage));


            // The smiley code picks which of three ImageViews shows the image, and the drawable
            // name is "sml" plus the code, so content "03" loads drawable/sml03 into imgSmiley280.
            if (mReadMessage.getContent().equalsIgnoreCase("01") || mReadMessage.getContent().equalsIgnoreCase("20") || mReadMessage.getContent().equalsIgnoreCase("34")) {
                imgSmiley180.setVisibility(View.INVISIBLE);
                imgSmiley270.setVisibility(View.VISIBLE);
                imgSmiley280.setVisibility(View.INVISIBLE);
                String imgNameByStr = "drawable/" + "sml" + mReadMessage.getContent();
                int drawableResId = getResources().getIdentifier(imgNameByStr, null, getPackageName());
                imgSmiley270.setImageResource(drawableResId);
            } else if (mReadMessage.getContent().equalsIgnoreCase("03") || mReadMessage.getContent().equalsIgnoreCase("22") || mReadMessage.getContent().equalsIgnoreCase("23") || mReadMessage.getContent().equalsIgnoreCase("24") || mReadMessage.getContent().equalsIgnoreCase("37") || mReadMessage.getContent().equalsIgnoreCase("39")) {
                imgSmiley180.setVisibility(View.INVISIBLE);
                imgSmiley270.setVisibility(View.INVISIBLE);
                imgSmiley280.setVisibility(View.VISIBLE);
                String imgNameByStr = "drawable/" + "sml" + mReadMessage.getContent();
                int drawableResId = getResources().getIdentifier(imgNameByStr, null, getPackageName());
                imgSmiley280.setImageResource(drawableResId);
            } else {
                // Any code not listed above falls through to imgSmiley180.
                imgSmiley180.setVisibility(View.VISIBLE);
                imgSmiley270.setVisibility(View.INVISIBLE);
                imgSmiley280.setVisibility(View.INVISIBLE);
                String imgNameByStr = "drawable/" + "sml" + mReadMessage.getContent();
                int drawableResId = getResources().getIdentifier(imgNameByStr, null, getPackageName());
                imgSmiley180.setImageResource(drawableResId);
            }




        } else { // photo
            textViewTitreType.setText(getString(R.string.photo));
            layoutSmiley.setVisibility(View.INVISIBLE);
            layoutTexte.setVisibility(View.INVISIBLE);
            layoutPhoto.setVisibility(View.VISIBLE);

            // The content field holds the image as base64, decoded into a bitmap here.
            imgPhoto.setImageBitmap(Utilitaires.decodeBase64(mReadMessage.getContent()));

        }

        // The countdown starts only after the layout is filled, so it measures the time the
        // message is visible.
        afficherLeCompteur();
    }

    //////////// LANCEMENT DU COMPTEUR ////////////////////

    private void afficherLeCompteur() {

        try {
            // Cancels a timer from an earlier response; on the first call counter is null and the
            // exception is swallowed.
            counter.cancel();
        } catch (Exception e) {

        }

        // The delay is in seconds with one tick per second, so a delay of 15 runs for 15000 ms.
        counter = new MonCompteur(mReadMessage.getDelay() * 1000, 1000);
        counter.start();

    }

    //////////////// SUPPRESSION DU MESSAGE //////////////

    private void suppressionMessage() {
        // Removes by position, so later messages shift down one place and a second call would
        // remove the next message.
        mSingletonData.getListeMessage().getMsgs().remove(numeroIDListView);
    }

    ///////// DEMARRE ET DETECTE LA FIN DU COMPTEUR ////////////////

    public class MonCompteur extends CountDownTimer {


        public MonCompteur(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onFinish() {
            // Shows zero because the last onTick usually fires while about one second still
            // remains.
            compteur.setText("00:00");
            // Same exit as the close button: remove the entry, return 50, slide out.
            suppressionMessage();
            setResult(50);
            finish();
            overridePendingTransition(R.anim.left_in, R.anim.right_out);

        }

        @Override
        public void onTick(long millisUntilFinished) {
            // Remaining time is truncated to whole seconds and padded below 10: 7500 ms shows
            // 00:07, 25000 ms shows 00:25. Seconds are never split into minutes, so 75000 ms shows
            // 00:75.
            long val = millisUntilFinished/1000;
            if (val < 10) {
                compteur.setText("00:0"+val);
            } else {
                compteur.setText("00:"+val);
            }
        }
    }

    /////////////// ONCLICK DU BOUTON RETOUR //////////////

    @Override
    public void onBackPressed() {

        // the counter only exists once the message has been loaded
        if (counter != null) {
            // Without the cancel the timer keeps running after finish, and its onFinish would call
            // suppressionMessage a second time.
            counter.cancel();
        }

        suppressionMessage();
        setResult(50);
        finish();
        overridePendingTransition(R.anim.left_in, R.anim.right_out);
    }

    @Override
    protected void onDestroy() {

        super.onDestroy();
        Log.d("FYEO","destroy act");

        try {
            // Stops the timer when the activity is destroyed by any route; counter may still be
            // null here, and that exception is swallowed.
            counter.cancel();
        } catch (Exception e) {

        }

    }

    ///////////// GOOGLE ANALYTICS

    @Override
    public void onStart() {
        super.onStart();
        // Sends an app view hit with the screen name set in onCreate.
        MyApp.getGaTracker().send(MapBuilder.createAppView().build());


    }
}
