/*
 * Keeps the app's shared session state in one process-wide object and loads the server lists into
 * it. initSingleton must run first: until then getInstance returns null. appelListeInvitation,
 * chargementListeContact and chargementRecupMessages each queue a Volley GET whose headers read
 * the auth token and app version set beforehand. On success each replaces its list and sends a
 * local broadcast so screens refresh, and a 401 broadcasts a logout instead. The token and a
 * salted password hash go to shared preferences together, and verifiePassword checks a typed
 * password against that hash after a restart.
 */
package com.zalnonor.fyeo;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Base64;
import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.zalnonor.fyeo.activity.MainActivity;
import com.zalnonor.fyeo.modeles.ListeContact;
import com.zalnonor.fyeo.modeles.ListeInvitation;
import com.zalnonor.fyeo.modeles.ListeMessage;
import com.zalnonor.fyeo.modeles.UserAuthToken;
import com.zalnonor.fyeo.modeles.UserInfo;
import com.zalnonor.fyeo.utilitaires.Fichier_URLS;
import com.zalnonor.fyeo.utilitaires.NetworkUtil;
import com.zalnonor.fyeo.utilitaires.VolleyErrorHelper;
import com.zalnonor.fyeo.utilitaires.VolleySingleton;

import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

import org.json.JSONObject;

/**
 * Contient les données essentiels de l'app
 */

public class SingletonData {
    /**
     * Null until the first initSingleton call, so getInstance returns null before it.
     */
    private static SingletonData instance = null;
    /**
     * Context from the first initSingleton call only; later calls keep it. It is used for
     * connectivity checks, broadcasts, the request queue and logOut's preference write.
     */
    private Context mContext;
    private ListeMessage mListeMessage;
    private ListeContact mListeContact;
    /**
     * Unlike the message and contact lists, this is not built in the constructor, so
     * getListeInvitation returns null until a creation, a set or a successful invitation load.
     */
    private ListeInvitation mListeInvitation;
    private UserInfo mUserInfo;
    /**
     * All three requests read this in getHeaders, so it must be set before any of them is queued,
     * or getHeaders dereferences null.
     */
    private UserAuthToken mUserAuthToken;
    /**
     * Plain password kept in memory: null after a restart until verifiePassword matches the stored
     * hash, and "" after logOut.
     */
    private String mPassword;
    // Empreinte salee du mot de passe stocke ("sel:hash"), relue au demarrage
    private String mEmpreintePassword;
    private String uid;
    private String mAppVersion;
    private String mDeviceToken;
    private int numeroContactDepuisRead;
    private boolean depuisRead;
    private boolean depuisContact;
    private int numeroContactDepuisContact;
    private boolean messageSmiley;
    private boolean messageTxt;
    private boolean messagePhoto;
    /**
     * Starts false and is set back to false by logOut; only the setter turns it on.
     */
    private boolean connexion = false;
    private boolean dansSend;
    private boolean onaUnEmail;
    private boolean envoiPremierMail;
    private int mcompteurEmailPop;
    private long compteurTempsRestant;


    /**
     * Shared by all three requests: a 30 s first timeout and 2 retries, so up to three attempts.
     * Volley grows the timeout by the multiplier on each retry, so with 1 it doubles: 30 s, then
     * 60 s, then 120 s.
     */
    RetryPolicy retryPolicy = new DefaultRetryPolicy(
            30000,
            2,
            1f);

    /**
     * Only the message and contact lists start empty; user info, token, password and invitations
     * stay null.
     */
    private SingletonData(Context context) {
        this.mContext = context;
        this.mListeMessage = new ListeMessage();
        this.mListeContact = new ListeContact();
    }

    // FYEO Implementation du Singleton Pattern
    public static SingletonData initSingleton(Context mContext) {
        // The first call builds the instance, and each later call returns it and ignores its own
        // context.
        if (instance == null)
            instance = new SingletonData(mContext);
        return instance;
    }

    public static SingletonData getInstance() {
        return instance;
    }

    /**
     * Each creation method swaps in a new empty list; the loaders call one just before storing the
     * parsed list, which then replaces it.
     */
    public void creationListeMessage() {
        Log.d("FYEO", "Creation de la listeMessage SG");
        this.mListeMessage = new ListeMessage();
    }

    public void creationListeContact() {
        Log.d("FYEO", "Creation de la listeContact SG");
        this.mListeContact = new ListeContact();
    }

    public void creationListeInvitation() {
        Log.d("FYEO", "Creation de la listeInvitation SG");
        this.mListeInvitation = new ListeInvitation();
    }

    /**
     * Order matters: the password is cleared before the token is saved, because
     * enregistrementTokenFYEOID also writes mPassword's hash, so both stored values end up empty.
     */
    public void logOut() {
        Log.d("FYEO", "Reinit SG");
        // Fresh empty objects, not nulls, so later getters still return objects, although a token
        // built this way carries no server key.
        setListeContact(new ListeContact());
        setListeInvitation(new ListeInvitation());
        setListeMessage(new ListeMessage());
        setUserInfo(new UserInfo());
        setUserAuthToken(new UserAuthToken());
        setPassword("");
        // Enregistre donc aussi un String vide comme token id
        enregistrementTokenFYEOID(mContext, "");

        // Cleared last, after the preference write.
        connexion = false;
    }

    /**
     * Runs only when NetworkUtil reports a connection; offline the call does nothing and sends no
     * broadcast. The parsed invitations replace the current list, and screens listening for
     * EVENT_CONTACT get REFRESHINVIT.
     */
    public void appelListeInvitation(final boolean tempo) {
        if (NetworkUtil.getConnectivityStatus(mContext) == NetworkUtil.TYPE_CONNECTED) {
            JsonObjectRequest jsObjRequest = new JsonObjectRequest(
                    //Methode: GET
                    Request.Method.GET,

                    //URL
                    Fichier_URLS._urlListInvitationContact,

                    //Json body
                    null,

                    //Message de callback si success
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            if (response != null) {
                                Log.d("FYEO", "Avant creation Listinvit : ");
                                creationListeInvitation();
                                setListeInvitation(new ListeInvitation(response));
                                // The size log assumes ListeInvitation built from the response
                                // exposes a non-null list.
                                Log.d("FYEO", "Liste invitation : " + getListeInvitation().getInvitations().size());
                                Intent onInvitation = new Intent("EVENT_CONTACT");

                                onInvitation.putExtra("messageContact", "REFRESHINVIT");
                                LocalBroadcastManager.getInstance(mContext).sendBroadcast(onInvitation);

                            } else {
                                Log.i("FYEO", " json  VIDE");
                            }
                        }
                    },

                    //Message de callback si erreur
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            Log.d("FYEO", "Erreur : " + error.getLocalizedMessage());
                            Log.d("FYEO", VolleyErrorHelper.getMessage(error, mContext));
                            // A 401 reaches this listener as an error; VolleyErrorHelper turns it
                            // into the text "401", which triggers the same logout broadcast as the
                            // parse step.
                            if (VolleyErrorHelper.getMessage(error, mContext).equals("401")) {
                                Intent intent = new Intent("Event_LOGOUT");
                                intent.putExtra("message", "LOGOUT");
                                LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
                            }

                        }

                    }) {
                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    HashMap<String, String> headers = new HashMap<>();
                    headers.put("Content-Type", "application/json");
                    headers.put("X-FYEO-API-Key", getUserAuthToken().getAuthToken());
                    headers.put("X-FYEO-API-Version", getAppVersion());
                    headers.put("X-FYEO-User-agent", "android");
                    return headers;
                }

                @Override
                protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
                    // Volley runs this parse step on its network thread, before the success
                    // listener runs on the main thread.
                    if (response.statusCode == 401) {
                        Intent intent = new Intent("Event_LOGOUT");
                        intent.putExtra("message", "LOGOUT");
                        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
                    }
                    Log.d("FYEO", "Parse response listeinvit SG :" + response.statusCode);
                    // Corps "{}" : aucune invitation
                    if (response.data.length == 2) {
                        creationListeInvitation();
                    }

                    // The JSON parse is left to JsonObjectRequest; a body that is not a JSON
                    // object reaches the error listener instead of onResponse.
                    return super.parseNetworkResponse(response);
                }
            };

            // Get a RequestQueue
            RequestQueue queue = VolleySingleton.
                    getInstance(mContext).

                    getRequestQueue();

            // add the request object to the queue to be executed
            jsObjRequest.setRetryPolicy(retryPolicy);
            // Tagging all three request kinds with this object lets the queue's cancelAll(this)
            // drop them together.
            jsObjRequest.setTag(this);
            queue.add(jsObjRequest);
        }
    }

    /**
     * tempo true loads quietly: the list is still replaced, but no REFRESHCONTACT broadcast is
     * sent.
     */
    public void chargementListeContact(final boolean tempo) {
        Log.d("FYEO", "chargement liste contact");
        // Offline, nothing is queued and the current contact list is kept.
        if (NetworkUtil.getConnectivityStatus(mContext) == NetworkUtil.TYPE_CONNECTED) {
            JsonObjectRequest jsObjRequest = new JsonObjectRequest(
                    //Methode: GET
                    Request.Method.GET,

                    //URL
                    Fichier_URLS._urlListContact,

                    //Json body
                    null,

                    //Message de callback si success
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            if (response != null) {
                                creationListeContact();
                                setListeContact(new ListeContact(response));
                                // Every loaded contact starts unselected, so no selection from an
                                // earlier screen carries over into the new list.
                                for (int i = 0; i < getListeContact().getContacts().size(); i++) {
                                    getListeContact().getContacts().get(i).setSelectionne(false);
                                }
                                Log.d("FYEO", "Liste Contacts : " + getListeContact().getContacts().size());
                                // The guard keeps get(0) from throwing when the server returns no
                                // contacts.
                                if (!getListeContact().getContacts().isEmpty()) {
                                    Log.d("FYEO", "Liste Contacts True false :  " + getListeContact().getContacts().get(0).isSelectionne());
                                }
                                if (!tempo) {
                                    // Refresh l'affichage de la list contact
                                    Intent onContact = new Intent("EVENT_CONTACT");
                                    onContact.putExtra("messageContact", "REFRESHCONTACT");
                                    LocalBroadcastManager.getInstance(mContext).sendBroadcast(onContact);
                                }
                            } else {
                                Log.i("FYEO", " json  VIDE");
                            }
                        }
                    },
                    //Message de callback si erreur
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            Log.d("FYEO", "Erreur : " + error.getLocalizedMessage());
                            Log.d("FYEO", VolleyErrorHelper.getMessage(error, mContext));
                            if (VolleyErrorHelper.getMessage(error, mContext).equals("401")) {
                                Intent intent = new Intent("Event_LOGOUT");
                                intent.putExtra("message", "LOGOUT");
                                LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
                            }

                        }

                    }) {
                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    HashMap<String, String> headers = new HashMap<>();
                    headers.put("Content-Type", "application/json");
                    headers.put("X-FYEO-API-Key", getUserAuthToken().getAuthToken());
                    headers.put("X-FYEO-API-Version", getAppVersion());
                    headers.put("X-FYEO-User-agent", "android");
                    return headers;

                }

                @Override
                protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
                    Log.d("FYEO", "Response Contacts SG : " + response.statusCode);
                    if (response.statusCode == 401) {
                        Intent intent = new Intent("Event_LOGOUT");
                        intent.putExtra("message", "LOGOUT");
                        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
                    }

                    return super.parseNetworkResponse(response);
                }
            };

            // Get a RequestQueue
            RequestQueue queue = VolleySingleton.
                    getInstance(mContext).

                    getRequestQueue();

            // add the request object to the queue to be executed
            jsObjRequest.setRetryPolicy(retryPolicy);
            jsObjRequest.setTag(this);
            queue.add(jsObjRequest);
        }
    }

    /**
     * Unlike the two other loaders, this one has no connectivity check: offline the request is
     * still queued and ends in the error listener once its retries are used up.
     */
    public void chargementRecupMessages(final boolean tempo) {
        Log.d("FYEO", "R\u00e9cup message SG");
        JsonObjectRequest jsObjRequest = new JsonObjectRequest(
                //Methode: GET
                Request.Method.GET,

                //URL
                Fichier_URLS._urlListMessage,

                //Json body
                null,

                //Message de callback si success
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        Log.i("FYEO", " JSON recup messages");
                        if (response != null) {
                            creationListeMessage();
                            setListeMessage(new ListeMessage(response));

                            // tempo picks the broadcast: REFRESHMESSAGE for a full list redraw,
                            // REFRESHBADGEMESSAGE for a badge update only.
                            if (!tempo) {
                                // Refresh l'affichage de la list message
                                Intent onMessage = new Intent("EVENT_MESSAGES");
                                onMessage.putExtra("messages", "REFRESHMESSAGE");
                                LocalBroadcastManager.getInstance(mContext).sendBroadcast(onMessage);
                            } else {
                                Intent onMessage = new Intent("EVENT_MESSAGES");
                                onMessage.putExtra("messages", "REFRESHBADGEMESSAGE");
                                LocalBroadcastManager.getInstance(mContext).sendBroadcast(onMessage);
                            }
                        } else {
                            Log.i("FYEO", " json  VIDE");
                        }
                        // The invitation refresh follows every success callback, even a null
                        // response, so a message load always chains into a quiet invitation load.
                        appelListeInvitation(true);
                    }
                },

                //Message de callback si erreur
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Errors here are logged under a tag of their own, not under FYEO.
                        Log.d("RUNRUNRUN", "Erreur messages inbox : " + error.getLocalizedMessage());
                        Log.d("RUNRUNRUN", VolleyErrorHelper.getMessage(error, mContext));
                        if (VolleyErrorHelper.getMessage(error, mContext).equals("401")) {
                            Intent intent = new Intent("Event_LOGOUT");
                            intent.putExtra("message", "LOGOUT");
                            LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
                        }

                    }

                }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<>();
                headers.put("Content-Type", "application/json");
                headers.put("X-FYEO-API-Key", getUserAuthToken().getAuthToken());
                headers.put("X-FYEO-API-Version", getAppVersion());
                headers.put("X-FYEO-User-agent", "android");
                return headers;
            }

            @Override
            protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
                // A 401 broadcasts logout, while any other non-200 status still sends the refresh
                // for tempo. For example, a 204 makes the screen redraw with the list it already
                // holds, since onResponse never replaces it.
                if (response.statusCode == 401) {
                    Intent intent = new Intent("Event_LOGOUT");
                    intent.putExtra("message", "LOGOUT");
                    LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
                } else if (response.statusCode != 200) {
                    if (!tempo) {
                        // Refresh l'affichage de la list message
                        Intent onMessage = new Intent("EVENT_MESSAGES");
                        onMessage.putExtra("messages", "REFRESHMESSAGE");
                        LocalBroadcastManager.getInstance(mContext).sendBroadcast(onMessage);
                    } else {
                        Intent onMessage = new Intent("EVENT_MESSAGES");
                        onMessage.putExtra("messages", "REFRESHBADGEMESSAGE");
                        LocalBroadcastManager.getInstance(mContext).sendBroadcast(onMessage);
                    }
                }
                Log.d("FYEO", "Parse response inboxREcupMessage :" + response.statusCode);
                return super.parseNetworkResponse(response);
            }
        };

        // Get a RequestQueue
        RequestQueue queue = VolleySingleton.
                getInstance(mContext).

                getRequestQueue();

        // add the request object to the queue to be executed
        jsObjRequest.setTag(this);
        // Same shared retry policy as the contact and invitation requests.
        jsObjRequest.setRetryPolicy(retryPolicy);

        queue.add(jsObjRequest);
    }

    /**
     * Returns the stored token, or "" when none is stored. As a side effect, a non-empty stored
     * password hash replaces mEmpreintePassword.
     */
    public String recuperationTokenFYEOID(Context mContext) {
        // The preference file name comes from MainActivity's simple name and must match the one
        // used by enregistrementTokenFYEOID, which writes the same two keys.
        SharedPreferences sharedPreferences = mContext.getSharedPreferences(MainActivity.class.getSimpleName(), Context.MODE_PRIVATE);
        String recup = sharedPreferences.getString("fyeo_token_id", "");
        String pwd = sharedPreferences.getString("fyeo_pwd_id", "");
        // An empty stored hash leaves mEmpreintePassword unchanged, so a value read earlier stays
        // in use.
        if (!pwd.isEmpty()) {
            mEmpreintePassword = pwd;
        }
        if (recup.isEmpty()) {
            Log.d("FYEO", "Pas de Token Stock\u00e9 ");
            recup = "";
        }
        return recup;
    }

    // Enregistrement dans les préférences du token unique FYEOID
    public void enregistrementTokenFYEOID(Context mcontext, String code) {
        // Called by logOut with the context kept in this object, so it works the same with any
        // context.
        SharedPreferences sharedPreferences = mcontext.getSharedPreferences(MainActivity.class.getSimpleName(), Context.MODE_PRIVATE);
        Log.d("FYEO", "Enreg Token FYEO dans prefs");
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("fyeo_token_id", code);
        // Only a salted hash of the password is stored, never the password itself
        editor.putString("fyeo_pwd_id", empreintePassword(mPassword, null));
        // commit writes synchronously and blocks until the write ends, so the token and hash are
        // on disk before the method returns.
        editor.commit();
    }

    /**
     * True when pwd is the user's password: the one kept since login or, after a restart, the one
     * whose hash is stored. That match keeps pwd as mPassword, which the change request sends.
     */
    public boolean verifiePassword(String pwd) {
        // The hash path runs only when no password is in memory. The part before ":" is the stored
        // salt, and pwd is hashed again with it; the full strings match only if the hashes match.
        // For example, stored "S:H" and a correct pwd both give "S:H".
        if (mPassword == null && mEmpreintePassword != null
                && empreintePassword(pwd, mEmpreintePassword.split(":")[0]).equals(mEmpreintePassword)) {
            mPassword = pwd;
        }
        // pwd must not be null, since equals is called on it. When the hash did not match and
        // mPassword is still null, the result is false.
        return pwd.equals(mPassword);
    }

    // "sel:hash" en Base64 (PBKDF2), avec le sel donne ou un nouveau ; "" sans mot de passe
    private static String empreintePassword(String pwd, String sel) {
        // An empty or null password gives "", which is why logOut stores an empty hash.
        if (pwd == null || pwd.isEmpty()) {
            return "";
        }
        try {
            // A new salt is 16 random bytes; a given salt is decoded and used whatever its length.
            byte[] salt = new byte[16];
            if (sel == null) {
                new SecureRandom().nextBytes(salt);
            } else {
                salt = Base64.decode(sel, Base64.NO_WRAP);
            }
            // PBKDF2 with HMAC-SHA1, 10000 iterations and a 256-bit key gives a 32-byte hash.
            // Base64 makes the 16-byte salt 24 characters and the hash 44, so a new value is 24 +
            // 1 + 44 = 69 characters.
            byte[] hash = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1")
                    .generateSecret(new PBEKeySpec(pwd.toCharArray(), salt, 10000, 256)).getEncoded();
            return Base64.encodeToString(salt, Base64.NO_WRAP) + ":" + Base64.encodeToString(hash, Base64.NO_WRAP);
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            // A value stored in clear by an earlier version is no salt: it matches nothing
            return "";
        }
    }

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public ListeMessage getListeMessage() {
        return mListeMessage;
    }

    public void setListeMessage(ListeMessage liste) {
        mListeMessage = liste;
    }

    public ListeContact getListeContact() {
        return mListeContact;
    }

    public void setListeContact(ListeContact liste) {
        mListeContact = liste;
    }

    public ListeInvitation getListeInvitation() {
        return mListeInvitation;
    }

    /**
     * Also used by logOut and the invitation callback; passing null brings back the unset state
     * seen before the first load.
     */
    public void setListeInvitation(ListeInvitation mListeInvitation) {
        this.mListeInvitation = mListeInvitation;
    }

    public UserInfo getUserInfo() {
        return mUserInfo;
    }

    public void setUserInfo(UserInfo mUserInfo) {
        this.mUserInfo = mUserInfo;
    }

    /**
     * The key read from this object is sent as X-FYEO-API-Key on every request of this class.
     */
    public UserAuthToken getUserAuthToken() {
        return mUserAuthToken;
    }

    public void setUserAuthToken(UserAuthToken mUserAuthToken) {
        this.mUserAuthToken = mUserAuthToken;
    }

    public String getPassword() {
        return mPassword;
    }

    /**
     * The plain value stays only in memory; enregistrementTokenFYEOID stores just its salted hash,
     * and only when it is called.
     */
    public void setPassword(String mPassword) {
        this.mPassword = mPassword;
    }

    /**
     * Sent as X-FYEO-API-Version on each request; it stays null until set.
     */
    public String getAppVersion() {
        return mAppVersion;
    }

    public void setAppVersion(String mAppVersion) {
        this.mAppVersion = mAppVersion;
    }

    public String getDeviceToken() {
        return mDeviceToken;
    }

    /**
     * Only stored here; none of this class's requests send it.
     */
    public void setDeviceToken(String mDeviceToken) {
        this.mDeviceToken = mDeviceToken;
    }

    public int getNumeroContactDepuisRead() {
        return numeroContactDepuisRead;
    }

    public void setNumeroContactDepuisRead(int numeroContactDepuisRead) {
        this.numeroContactDepuisRead = numeroContactDepuisRead;
    }

    public boolean isDepuisRead() {
        return depuisRead;
    }

    public void setDepuisRead(boolean depuisRead) {
        this.depuisRead = depuisRead;
    }

    public boolean isDepuisContact() {
        return depuisContact;
    }

    public void setDepuisContact(boolean depuisContact) {
        this.depuisContact = depuisContact;
    }

    public int getNumeroContactDepuisContact() {
        return numeroContactDepuisContact;
    }

    public void setNumeroContactDepuisContact(int numeroContactDepuisContact) {
        this.numeroContactDepuisContact = numeroContactDepuisContact;
    }

    public boolean isMessageSmiley() {
        return messageSmiley;
    }

    public void setMessageSmiley(boolean messageSmiley) {
        this.messageSmiley = messageSmiley;
    }

    public boolean isMessageTxt() {
        return messageTxt;
    }

    public void setMessageTxt(boolean messageTxt) {
        this.messageTxt = messageTxt;
    }

    public boolean isMessagePhoto() {
        return messagePhoto;
    }

    public void setMessagePhoto(boolean messagePhoto) {
        this.messagePhoto = messagePhoto;
    }

    public boolean isConnexion() {
        return connexion;
    }

    /**
     * Only this setter sets it to true; logOut sets it back to false.
     */
    public void setConnexion(boolean connexion) {
        this.connexion = connexion;
    }

    public boolean isDansSend() {
        return dansSend;
    }

    public void setDansSend(boolean dansSend) {
        this.dansSend = dansSend;
    }

    public boolean isOnaUnEmail() {
        return onaUnEmail;
    }

    public void setOnaUnEmail(boolean onaUnEmail) {
        this.onaUnEmail = onaUnEmail;
    }

    public boolean isEnvoiPremierMail() {
        return envoiPremierMail;
    }

    public void setEnvoiPremierMail(boolean envoiPremierMail) {
        this.envoiPremierMail = envoiPremierMail;
    }

    /**
     * No bounds are checked, and the class itself never changes this counter; only callers of the
     * setter do.
     */
    public int getMcompteurEmailPop() {
        return mcompteurEmailPop;
    }

    public void setMcompteurEmailPop(int mcompteurEmailPop) {
        this.mcompteurEmailPop = mcompteurEmailPop;
    }
}
