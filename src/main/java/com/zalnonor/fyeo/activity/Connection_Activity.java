/*
 * Runs the login screen. onCreate binds the views, stores the app version in SingletonData and
 * starts a background GCM registration whose id becomes the apnsToken. A click on validate runs
 * envoiLogin, which checks the network and posts login, password and that id as JSON to the login
 * URL; on a token it saves the session and moves on to MainActivity. The other two buttons open
 * Inscription and MDPOublie, and refusals surface through affichagePopUp. SingletonData is the
 * state shared with the rest of the app.
 */
package com.zalnonor.fyeo.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.zalnonor.fyeo.MyApp;
import com.zalnonor.fyeo.R;
import com.zalnonor.fyeo.SingletonData;
import com.zalnonor.fyeo.modeles.UserAuthToken;
import com.zalnonor.fyeo.utilitaires.Fichier_URLS;
import com.zalnonor.fyeo.utilitaires.NetworkUtil;
import com.zalnonor.fyeo.utilitaires.VolleyErrorHelper;
import com.zalnonor.fyeo.utilitaires.VolleySingleton;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Ecran de connexion : login et mot de passe, acces a l'inscription et au mot de passe perdu.
 */
public class Connection_Activity extends Activity {

    // Expediteur GCM passe a register
    private static final String SENDER_ID = "fyeo";

    private SingletonData mSingletonData = SingletonData.initSingleton(this);
    private Context mContext;
    private EditText mEditTextLogin, mEditTextPassword;
    private RelativeLayout layoutWaiting, layoutPopUP;
    private ImageView imagePopUp;
    private TextView titrePopup, messagePopUp;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_connection);
        // Kept so the anonymous listeners and the AsyncTask can reach the activity.
        mContext = this;
        mEditTextLogin = (EditText) findViewById(R.id.editTextLoginLogin);
        mEditTextPassword = (EditText) findViewById(R.id.editTextPasswordLogin);
        layoutWaiting = (RelativeLayout) findViewById(R.id.layoutWaitingLogin);
        layoutPopUP = (RelativeLayout) findViewById(R.id.layoutPopUpLogin);
        imagePopUp = (ImageView) findViewById(R.id.imageViewErreurConnexion);
        titrePopup = (TextView) findViewById(R.id.textViewTitrePopUpConnexion);
        messagePopUp = (TextView) findViewById(R.id.textViewMessagePopUpConnexion);

        // La version est envoyee dans l'entete X-FYEO-API-Version de chaque requete
        try {
            // If the package lookup fails, the version is left as SingletonData already had it,
            // and the header carries that value.
            mSingletonData.setAppVersion(getPackageManager().getPackageInfo(getPackageName(), 0).versionName);
        } catch (PackageManager.NameNotFoundException e) {
            Log.d("FYEO", "Catch recup version Name");
        }

        ((Button) findViewById(R.id.buttonValiderLogin)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                envoiLogin();
            }
        });
        ((Button) findViewById(R.id.buttonInscriptionLogin)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(mContext, Inscription.class));
                overridePendingTransition(R.anim.right_in, R.anim.left_out);
            }
        });
        ((Button) findViewById(R.id.buttonPwdLost)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(mContext, MDPOublie.class));
                overridePendingTransition(R.anim.right_in, R.anim.left_out);
            }
        });

        // Identifiant push, envoye au login et a l'inscription (apnsToken)
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                try {
                    // Runs off the main thread because register blocks on the network; any failure
                    // is only logged, and the uid keeps its previous value.
                    mSingletonData.setUid(GoogleCloudMessaging.getInstance(mContext).register(SENDER_ID));
                } catch (Exception e) {
                    Log.d("FYEO", "Enregistrement GCM : " + e.getLocalizedMessage());
                }
                return null;
            }
        }.execute();

        // Set here, before onStart sends the app view, so that first hit is recorded under this
        // screen name.
        MyApp.getGaTracker().set("&cd", "LOGIN-ANDROID");
    }

    private void envoiLogin() {
        // Without an active connection the request is never queued, and the waiting layout stays
        // hidden.
        if (NetworkUtil.getConnectivityStatus(getApplicationContext()) != NetworkUtil.TYPE_CONNECTED) {
            affichagePopUp(getString(R.string.connexionErrorInternet), getString(R.string.nointernet));
            return;
        }
        // Read once at click time, so the password saved on success is the one that was sent, even
        // if the field changes during the wait.
        final String password = mEditTextPassword.getText().toString();
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("login", mEditTextLogin.getText().toString());
        params.put("password", password);
        // Takes whatever getUid holds at click time; the GCM registration started in onCreate runs
        // in the background and may not have finished.
        params.put("apnsToken", mSingletonData.getUid());

        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST, Fichier_URLS._urlLogIn, new JSONObject(params),
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject json) {
                        // Both listeners hide it first, since layoutWaiting was shown just before
                        // the request was queued.
                        layoutWaiting.setVisibility(View.INVISIBLE);
                        UserAuthToken userAuthToken = new UserAuthToken(json);
                        // Un token : session ouverte et enregistree, sinon erreur 1 = mauvais login ou mot de passe
                        if (userAuthToken.getAuthToken().length() > 0) {
                            mSingletonData.setUserAuthToken(userAuthToken);
                            mSingletonData.setPassword(password);
                            mSingletonData.enregistrementTokenFYEOID(getApplicationContext(), userAuthToken.getAuthToken());
                            startActivity(new Intent(mContext, MainActivity.class));
                            overridePendingTransition(R.anim.right_in, R.anim.left_out);
                            // finish removes the login screen from the back stack, so back from
                            // MainActivity does not return here.
                            finish();
                        } else if (userAuthToken.getError() == 1) {
                            // Any other answer, meaning an empty token with another error code,
                            // only hides the waiting layout.
                            affichagePopUp(getString(R.string.error), getString(R.string.errorLogin));
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError volleyError) {
                        // A failed request (no answer, timeout or error status) only logs the
                        // helper's message; the user just sees the waiting layout disappear.
                        Log.d("FYEO", "Erreur login : " + VolleyErrorHelper.getMessage(volleyError, getApplicationContext()));
                        layoutWaiting.setVisibility(View.INVISIBLE);
                    }
                }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                // Built anew each time Volley asks for the headers; the version comes from
                // SingletonData, where onCreate stored it.
                HashMap<String, String> headers = new HashMap<String, String>();
                headers.put("Content-Type", "application/json");
                headers.put("X-FYEO-API-Version", mSingletonData.getAppVersion());
                headers.put("X-FYEO-User-agent", "android");
                return headers;
            }
        };
        // Shown just before queueing; each of the two listeners hides it again.
        layoutWaiting.setVisibility(View.VISIBLE);
        VolleySingleton.getInstance(this).getRequestQueue().add(jsonObjectRequest);
    }

    // Pop up qui monte puis redescend, comme sur les autres ecrans
    private void affichagePopUp(String titre, String message) {
        titrePopup.setText(titre);
        messagePopUp.setText(message);
        // The image is always the error icon, so every popup from this screen reads as an error.
        imagePopUp.setImageResource(R.drawable.erreur);
        // true makes both moves share the set's interpolator.
        AnimationSet animationPopUp = new AnimationSet(true);
        // TranslateAnimation takes fromX, toX, fromY, toY in pixels: the popup rises 150 px over
        // 1000 ms, then the second move, starting at 1500 ms, brings it down 150 px by 2500 ms,
        // back where it began.
        TranslateAnimation monte = new TranslateAnimation(0, 0, 0, -150);
        monte.setDuration(1000);
        animationPopUp.addAnimation(monte);
        TranslateAnimation descend = new TranslateAnimation(0, 0, 0, 150);
        descend.setDuration(1000);
        descend.setStartOffset(1500);
        animationPopUp.addAnimation(descend);
        layoutPopUP.setAnimation(animationPopUp);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Sent on every onStart, so each return to this screen counts as a new view.
        MyApp.getGaTracker().send(MapBuilder.createAppView().build());
    }
}
