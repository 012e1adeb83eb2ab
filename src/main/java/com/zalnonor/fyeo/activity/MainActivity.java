/*
 * Runs the app's main screen, an action bar with four custom tabs (inbox, send, contact, add
 * contact) whose badges show message and invitation counts. onCreate only builds the tab views.
 * onResume registers the broadcast receivers, recovers the auth token from storage when the
 * singleton has none, and requests the user profile. The first successful profile answer tags the
 * tabs, creates their fragments, adds them and reselects the tab recorded in tabRecup. Logout goes
 * through deconnexion, which may first post to the server, then through logOut back to the
 * connection screen; onPause unregisters the receivers and records the selected tab.
 */
package com.zalnonor.fyeo.activity;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.zalnonor.fyeo.R;
import com.zalnonor.fyeo.SingletonData;
import com.zalnonor.fyeo.fragments.AddContact;
import com.zalnonor.fyeo.fragments.Contact;
import com.zalnonor.fyeo.fragments.Inbox;
import com.zalnonor.fyeo.fragments.Send;
import com.zalnonor.fyeo.gcm.GcmIntentService;
import com.zalnonor.fyeo.listener.TabListener;
import com.zalnonor.fyeo.modeles.UserAuthToken;
import com.zalnonor.fyeo.modeles.UserInfo;
import com.zalnonor.fyeo.utilitaires.Fichier_URLS;
import com.zalnonor.fyeo.utilitaires.NetworkUtil;
import com.zalnonor.fyeo.utilitaires.VolleyErrorHelper;
import com.zalnonor.fyeo.utilitaires.VolleySingleton;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class MainActivity extends Activity {


    //fragment
    public Inbox fragmentInBox;
    /**
     * These fragment fields, with fragmentInBox above, stay null until the first successful
     * profile answer in getUserInfo creates them, and the forwarding methods, receivers and action
     * mode callback below dereference them.
     */
    public Send fragmentSend;
    public Contact fragmentContact;
    public AddContact fragmentAddContact;
    //
    ActionBar.Tab mTabInBox;
    /**
     * Each tab object is created in onCreate but gets its tag and listener, and is added to the
     * action bar, only in getUserInfo.
     */
    ActionBar.Tab mTabSend;
    ActionBar.Tab mTabContact;
    ActionBar.Tab mTabAddContact;
    /**
     * Badge views inside the inbox and contact tabs; they stay invisible while their count is
     * zero.
     */
    private TextView mTabTextInboxNumber;
    private TextView mTabTextContactNumber;
    private ActionBar actionBar;
    /**
     * Set by a first back press and cleared 2000 ms later by a posted Runnable; a second press
     * while it is true finishes the activity.
     */
    private boolean mDoubleTap = false;
    /**
     * Runs at construction, before onCreate, with this activity as its argument; the same object
     * carries the token, app version, profile, messages and invitations used below.
     */
    private SingletonData mSingletonData = SingletonData.initSingleton(this);



    /**
     * Changed only through setDansContactFragment; appelRefreshContact refreshes the contact
     * fragment only while it is true.
     */
    private boolean dansContactFragment = false;

    /**
     * Tag of the tab to reselect once tabs are added ("INBOX", "SEND", "CONTACT" or "ADDCONTACT");
     * an empty or unknown value matches none of them, so the first added tab stays selected.
     */
    private String tabRecup = "";
    /**
     * While true, a REFRESHBADGEMESSAGE broadcast refreshes the inbox list as well as its badge.
     */
    private boolean isDansInbox;
    private Context mContext;
    /**
     * Shared by the logout and profile requests: 30000 ms timeout, 2 retries, multiplier 1.0, so
     * Volley grows the timeout by its own value each retry (30 s, then 60 s, then 120 s) over at
     * most three attempts.
     */
    RetryPolicy retryPolicy = new DefaultRetryPolicy(30000,
            2,
            1.0F);


    /**
     * Reset to null when the contextual action mode ends, in onDestroyActionMode.
     */
    protected Object mActionMode;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Only the tab views are built here; adding the tabs waits for a successful profile
        // answer, so the action bar shows no tabs until then.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);


        //Traitement de l'actionBar


        getActionBar().setHomeButtonEnabled(true);
        setTitle("INBOX");

        getActionBar().setLogo(R.drawable.btinfo);


//On définit le nb de messages non lus / cachés jusqu'à ce que l'on reçoit les infos
        View tabView = getLayoutInflater().inflate(R.layout.tabbar_inbox, null);
        mTabTextInboxNumber = (TextView) tabView.findViewById(R.id.texteBadge);
        mTabTextInboxNumber.setVisibility(View.INVISIBLE);
        ImageView im = (ImageView) tabView.findViewById(R.id.imageTab);
        im.setImageDrawable(getResources().getDrawable(R.drawable.tabmbox));//Texte
        // Tabs navigation mode is set before newTab is called for the tabs created below.
        actionBar = getActionBar();
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
        // The tab carries only its custom view for now; tag and TabListener are set in getUserInfo
        // before addTab.
        mTabInBox = actionBar.newTab().setCustomView(tabView);


        //Onglet 2
        View tabView2 = getLayoutInflater().inflate(R.layout.tabbar, null);
        // The send tab reuses the plain tabbar layout, which has no badge text.
        im = (ImageView) tabView2.findViewById(R.id.imageTab);//Texte
        im.setImageDrawable(getResources().getDrawable(R.drawable.tabsend));
        mTabSend = actionBar.newTab().setCustomView(tabView2);

        //Onglet 3
        View tabView3 = getLayoutInflater().inflate(R.layout.tabbar_contact, null);
        // Same badge handling as the inbox tab, driven by updateCompteurContact.
        mTabTextContactNumber = (TextView) tabView3.findViewById(R.id.texteBadge);
        mTabTextContactNumber.setVisibility(View.INVISIBLE);
        im = (ImageView) tabView3.findViewById(R.id.imageTab);
        im.setImageDrawable(getResources().getDrawable(R.drawable.tabcontact));
        mTabContact = actionBar.newTab().setCustomView(tabView3);


        //Onglet 4
        View tabView4 = getLayoutInflater().inflate(R.layout.tabbar, null);
        // Like the send tab, the add-contact tab has no badge.
        im = (ImageView)tabView4.findViewById(R.id.imageTab);
        im.setImageDrawable(getResources().getDrawable(R.drawable.tabaddcontact));
        mTabAddContact = actionBar.newTab().setCustomView(tabView4);


        // The tag saved by onSaveInstanceState is kept in tabRecup; onResume then calls
        // getUserInfo, whose answer reselects that tab.
        if (savedInstanceState != null
                && savedInstanceState.containsKey("tab")) {
            // Restore the tab state manually
            Log.d("FYEO","INstance recup : Tab : "+savedInstanceState.getString("tab"));
            tabRecup = savedInstanceState.getString("tab");
        } else {
            Log.d("FYEO","VIDE");
        }

    }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
      // Returning false means no options menu is displayed; the action bar home button (the logo)
      // still reaches onOptionsItemSelected.
      return false;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
      // Handle presses on the action bar items
      switch (item.getItemId()) {
          case R.id.menu_param:
              Intent intent = new Intent(this, Parametres.class);
              startActivity(intent);
              MainActivity.this.overridePendingTransition(R.anim.up_in,	R.anim.up_out);
              return true;

          // The home button, shown as the logo, opens the information screen with the same
          // slide-up animation as settings.
          case android.R.id.home:
              Intent intentInformation = new Intent(this, Information.class);
              startActivity(intentInformation);
              MainActivity.this
                      .overridePendingTransition(R.anim.up_in, R.anim.up_out);
              return true;
          case R.id.menu_logout:

              View dialogview = LayoutInflater.from(MainActivity.this)
                      .inflate(R.layout.layout_deconnexion, null);

              final AlertDialog alertDialog = new AlertDialog.Builder(
                      MainActivity.this).create();
              alertDialog.setView(dialogview);
              alertDialog.show();

              // The buttons are looked up after show because the dialog installs its content view
              // when it is first shown.
              Button buttonOK = (Button) alertDialog
                      .findViewById(R.id.buttonOKDeco);
              Button buttonAnnuler = (Button) alertDialog
                      .findViewById(R.id.buttonCancelDeco);

              buttonOK.setOnClickListener(new View.OnClickListener() {
                  public void onClick(View v) {

                      // With false, deconnexion never queues the server request: online or not, it
                      // only posts a local logOut.
                      deconnexion(false);


                      alertDialog.dismiss();

                  }
              });

              buttonAnnuler.setOnClickListener(new View.OnClickListener() {
                  public void onClick(View v) {
                      alertDialog.dismiss();
                  }
              });

              return true;

          default:
              return false;
      }
  }


    /**
     * Double appui sur retour pour quitter l'application
     */

    @Override
    public void onBackPressed() {

        // A second press within the 2000 ms window finishes the activity; otherwise the toast is
        // shown and the window opens.
        if (mDoubleTap == true) {
            this.finish();
            return;
        } else {
            mDoubleTap = true;
            Toast
                    .makeText(
                            this,
                            getResources().getString(R.string.exit),
                            Toast.LENGTH_SHORT).show();
            // The Handler is created on the main thread, so the reset runs there 2000 ms later.
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {

                @Override
                public void run() {
                    mDoubleTap = false;
                }
            }, 2000);

        }


    }


    // fonction qui ajout le nb t dans le texte de la toast inbox

    public void updateCompteurInbox(final int compteur) {

        Log.d("FYEO", "Update badge nb messages  : " + compteur);
        // A zero count hides the badge; for example 3 shows "3". Any non-zero value, including a
        // negative one, is shown as its decimal text.
        if (compteur == 0) {
            mTabTextInboxNumber.setVisibility(View.INVISIBLE);
        } else {
            mTabTextInboxNumber.setVisibility(View.VISIBLE);
            mTabTextInboxNumber.setText(Integer.toString(compteur));

        }

    }


    // fonction qui ajout le nb t dans le texte de la toast contact

    public void updateCompteurContact(final int compteur) {

        if (compteur == 0) {
            mTabTextContactNumber.setVisibility(View.INVISIBLE);
        } else {
            mTabTextContactNumber.setVisibility(View.VISIBLE);
            mTabTextContactNumber.setText(Integer.toString(compteur));

        }
    }

    // fonction qui me permet de naviguer sur l'onglet send depuis une autre page - Traitement dans les autres fragments
    public void changeTabSend() {

        // Selecting a tab goes through its TabListener, so these three methods only work once
        // getUserInfo has added the tabs.
        actionBar.selectTab(mTabSend);


    }

    public void changeTabContact() {

        actionBar.selectTab(mTabContact);


    }

    public void changeTabInbox() {

        actionBar.selectTab(mTabInBox);


    }


    /**
     * Calls the singleton's logOut, opens the connection screen and finishes this activity; it
     * starts an activity, so callers on other threads post it to the UI thread.
     */
    private void logOut(boolean appelServeur) {
        mSingletonData.logOut();
        Intent intent = new Intent(MainActivity.this,
                Connection_Activity.class);
        MainActivity.this.startActivity(intent);
        MainActivity.this.overridePendingTransition(R.anim.left_in,
                R.anim.right_out);
        MainActivity.this.finish();


        return;
    }

    // Fonction de deconnexion
    private void deconnexion(final boolean appelServeur) {

        // Without a connection the server is skipped and only the local logout runs.
        if (NetworkUtil.getConnectivityStatus(getApplicationContext()) == NetworkUtil.TYPE_CONNECTED) {

            // POST to the logout URL with no body; the success listener stays empty because
            // parseNetworkResponse already schedules logOut.
            JsonObjectRequest jsonobjectrequete = new JsonObjectRequest(Request.Method.POST, Fichier_URLS._urlLogOut, null, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject jsonObject) {
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError volleyError) {
                    Log.d("FYEO", "Erreur : " + volleyError.getLocalizedMessage());
                    Log.d("FYEO", VolleyErrorHelper.getMessage(volleyError, getApplicationContext()));
                    // The local session ends even when the server's logout fails. A 204 reaches
                    // here too, as a ParseError of its empty body, once the parser logged out.
                    if (!(volleyError instanceof ParseError)) {
                        logOut(appelServeur);
                    }
                }
            }) {
                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    // Built when Volley sends the request, so the singleton must still hold a
                    // token object at that time.
                    HashMap<String, String> headers = new HashMap<String, String>();
                    headers.put("Content-Type", "application/json");
                    headers.put("X-FYEO-API-Key", mSingletonData.getUserAuthToken().getAuthToken());
                    headers.put("X-FYEO-API-Version", mSingletonData.getAppVersion());
                    headers.put("X-FYEO-User-agent", "android");
                    return headers;
                }

                // Volley calls this on its worker thread, so logOut is posted to the UI thread
                // because it starts an activity and finishes this one. The error listener above
                // logs out as well.
                @Override
                protected Response<JSONObject> parseNetworkResponse(
                        NetworkResponse response) {
                    Log.d("FYEO", "Parse response :" + response.statusCode);
                    Log.d("FYEO", "Parse response :" + response.toString());
                    // Volley calls this method only for responses its network layer accepted;
                    // rejected statuses go to the error listener instead, so each outcome
                    // schedules logOut once.
                    MainActivity.this.runOnUiThread(new Runnable() {
                        public void run() {
                            logOut(appelServeur);
                        }
                    });


                    return super.parseNetworkResponse(response);
                }
            };

            // The request is built in both cases but is queued, with the shared retry policy, only
            // when appelServeur is true.
            if (appelServeur) {
                RequestQueue volleyRequestQueue = VolleySingleton.getInstance(this).getRequestQueue();
                jsonobjectrequete.setRetryPolicy(retryPolicy);
                volleyRequestQueue.add(jsonobjectrequete);
            } else {
                // deconnexion is called on the UI thread here, so runOnUiThread runs logOut at
                // once.
                MainActivity.this.runOnUiThread(new Runnable() {
                    public void run() {
                        logOut(appelServeur);
                    }
                });
            }
        } else {
            MainActivity.this.runOnUiThread(new Runnable() {
                public void run() {
                    logOut(appelServeur);
                }
            });
            Log.d("FYEO", "PAs de réseau");
        }
    }


    // récupération du click sur les smileys
    public void clickSmileySend(View v) {

        // These public View handlers forward to the Send fragment, which must already have been
        // created by getUserInfo.
        fragmentSend.clickSmiley(v);

    }


    public void clickGrosSmileySend(View v) {

        fragmentSend.clickGrosSmiley(v);
    }

    // Utilisé pour le OK de l'affichage des contacts
    public void okBoutonSelectionContactSend(View v) {
        fragmentSend.clickBoutonOKSelectionContactSend(v);

    }

    public void clickAfficherContactSend(View v) {
        Log.d("FYEO", "Click afficher contact");
        fragmentSend.clickChoixContactSend(v);
    }

    public void clickEnvoiMessage(View v) {
        fragmentSend.envoiMessage(v);

    }

    public void appelRefreshContact() {
        Log.d("FYEO", "Appel refresh contact depuis mainAct");
        // The refresh reaches the contact fragment only while that fragment has flagged itself as
        // shown.
        if (this.dansContactFragment == true) {
            fragmentContact.modificationAffichage();
        }
    }

    public void appelRefreshMessages(boolean envoi) {
        Log.d("FYEO", "Appel refresh contact depuis mainAct");
        // The envoi flag is passed unchanged to the inbox fragment.
        fragmentInBox.modificationAffichage(envoi);
    }

    @Override
    public void onResume() {

        // The three local receivers and the push receiver are registered here and unregistered in
        // onPause, so broadcasts are handled only while the activity is in the foreground.
        super.onResume();
        Log.d("FYEO", "ON Resume activity");

        // Each local receiver reads a different string extra: "message" for logout,
        // "messageContact" for contacts, "messages" for messages.
        LocalBroadcastManager.getInstance(this).registerReceiver(mLogOutReceiver,
                new IntentFilter("Event_LOGOUT"));

        LocalBroadcastManager.getInstance(this).registerReceiver(mInvitationReceiver,
                new IntentFilter("EVENT_CONTACT"));

        LocalBroadcastManager.getInstance(this).registerReceiver(mMessagesReceiver,
                new IntentFilter("EVENT_MESSAGES"));


        // A system-wide receiver for the push service, filtered on the action "com.zalnonor.fyeo".
        // It is unregistered in onPause.
        registerReceiver(mReceiverNouveauRunPush,
                new IntentFilter(GcmIntentService.NOTIFICATION_PUSH));

        try {
            // Only logs the current intent, which onNewIntent may have replaced; any exception is
            // logged and ignored.
            Intent i = getIntent();
            i.getExtras();
            int flags = i.getFlags();
            Log.d("FYEO", "Flags : " + flags);
            Log.d("FYEO", "INTENT : " + i.getStringExtra("message"));
        } catch (Exception e) {
            Log.d("FYEO", "Catch resume : " + e.getLocalizedMessage());

        }


        mContext = this;
        // restart stays true when reading the token throws, for example when the singleton holds
        // no token object, as after the process was restarted.
        boolean restart = true;
        try {
            mSingletonData.getUserAuthToken().getAuthToken();
            restart = false;
        } catch (Exception e) {
        }
        if (restart) {
            // The token is rebuilt from the value stored by enregistrementTokenFYEOID; an empty
            // stored value means the user has to sign in again.
            UserAuthToken uat = new UserAuthToken();

            uat.setAuthToken(mSingletonData.recuperationTokenFYEOID(MainActivity.this));


            if (uat.getAuthToken().isEmpty() == false) {
                mSingletonData.setUserAuthToken(uat);
                Log.d("FYEO", "On a le token");

                try {
                    // The version name becomes the X-FYEO-API-Version header of the logout and
                    // profile requests.
                    PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
                    String version = pInfo.versionName;
                    mSingletonData.setAppVersion(version);
                } catch (PackageManager.NameNotFoundException e) {
                    Log.d("FYEO", "Catch recup version Name");
                }
                // Faire get informations du user !


                getUserInfo(true);

            } else {
                // No stored token: the connection screen replaces this activity and no profile
                // request is made.
                Intent intent = new Intent(this, Connection_Activity.class);
                this.startActivity(intent);
                MainActivity.this.overridePendingTransition(R.anim.left_in,
                        R.anim.right_out);
                MainActivity.this.finish();



            }

        } else {
            Log.d("FYEOM", "Dans le esle on est pas en restart");
            // Both paths fetch the profile on every resume; getUserInfo skips rebuilding the tabs
            // when all four are already present.
            getUserInfo(true);
        }
        NotificationManager notificationManager = (NotificationManager)
                getSystemService(NOTIFICATION_SERVICE);
        // Removes the push notification posted under GcmIntentService.NOTIFICATION_ID, since the
        // user is now in the app.
        notificationManager.cancel(GcmIntentService.NOTIFICATION_ID);

    } // Fin OnResume()

    /**
     * The popup cannot be cancelled by back or by touching outside; its OK button is the only way
     * out, and it opens the settings screen.
     */
    private void affichagePopEmail() {
        View dialogview = LayoutInflater.from(MainActivity.this)
                .inflate(R.layout.layout_email_pop, null);
        final AlertDialog alertDialogPop = new AlertDialog.Builder(MainActivity.this).create();
        alertDialogPop.setView(dialogview);
        alertDialogPop.setCanceledOnTouchOutside(false);
        alertDialogPop.setCancelable(false);
        alertDialogPop.show();

        Button buttonOK = (Button) alertDialogPop.findViewById(R.id.buttonOKemailPop);

        buttonOK.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(getApplicationContext(), Parametres.class);
                startActivity(intent);
                MainActivity.this.overridePendingTransition(R.anim.up_in, R.anim.up_out);


                alertDialogPop.dismiss();

            }
        });

    }

    private BroadcastReceiver mReceiverNouveauRunPush = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            Log.d("FYEO", "On a recu des infos du service Push");
            // equals is called on the extra, so the push intent is expected to carry a "message"
            // string; values other than MESSAGE and INVITATION are ignored.
            String recup = intent.getStringExtra("message");

            if (recup.equals("MESSAGE")) {
                mSingletonData.chargementRecupMessages(true);
            }

            if (recup.equals("INVITATION")) {
                mSingletonData.appelListeInvitation(true);
            }


        }
    };
    /**
     * A LOGOUT local broadcast ends the session with a server logout when online, unlike the
     * dialog, which passes false.
     */
    private BroadcastReceiver mLogOutReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String message = intent.getStringExtra("message");
            Log.d("FYEO", "Got message: " + message);
            if (message.equals("LOGOUT")) {
                deconnexion(true);
            }
        }
    };

    private BroadcastReceiver mInvitationReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // REFRESHCONTACT refreshes the contact list if that fragment is shown; REFRESHINVIT
            // sets the contact badge to the invitation count.
            final String message = intent.getStringExtra("messageContact");
            Log.d("FYEO", "Got message MESSAGE CONTACT: " + message);
            if (message.equals("REFRESHCONTACT")) {
                appelRefreshContact();
            }
            if (message.equals("REFRESHINVIT")) {
                MainActivity.this.runOnUiThread(new Runnable() {
                    public void run() {
                        updateCompteurContact(mSingletonData.getListeInvitation().getInvitations().size());
                    }
                });

            }

        }
    };

    private BroadcastReceiver mMessagesReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String message = intent.getStringExtra("messages");
            Log.d("FYEO", "Got message MESSAGE CONTACT: " + message);
            if (message.equals("REFRESHMESSAGE")) {
                appelRefreshMessages(true);
            }

            if (message.equals("REFRESHBADGEMESSAGE")) {

                // The badge shows the size of the singleton's message list; for example 5 messages
                // show "5" and an empty list hides it.
                updateCompteurInbox(mSingletonData.getListeMessage().getMsgs().size());
                if (isDansInbox) {
                    appelRefreshMessages(true);
                }
            }

        }
    };

    @Override
    protected void onPause() {

        Log.d("FYEO", "ON pause activity");

        // The three local receivers are unregistered outside the try, so they are always released;
        // an exception while unregistering the push receiver skips the tab capture.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mLogOutReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mInvitationReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessagesReceiver);
        try {
            unregisterReceiver(mReceiverNouveauRunPush);
            // Before the tabs exist no tab is selected, so this throws, the exception is caught
            // and tabRecup keeps its previous value.
            tabRecup = actionBar.getSelectedTab().getTag().toString();

        } catch (Exception e) {
            Log.d("FYEO", "Catch unregister Activity");
        }
        super.onPause();

    }

    @Override

    protected void onSaveInstanceState(Bundle savedInstanceState) {
        // super is called only for a non-null bundle; when no tab is selected yet the tag lookup
        // throws after super ran, and the bundle simply gets no "tab" entry.
        try {
            if (savedInstanceState != null) {
                super.onSaveInstanceState(savedInstanceState);
                Log.d("FYEO", "Save instance");
                savedInstanceState.putString("tab", actionBar.getSelectedTab().getTag().toString());
            } else {
                Log.d("FYEO", "Save state null Activity");
            }
        } catch (Exception e) {
            Log.d("FYEO", "Catch on save State MainActivity");
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // Always call the superclass so it can restore the view hierarchy
        super.onRestoreInstanceState(savedInstanceState);
        Log.d("FYEO", "Inside of onRestoreInstanceState : Tab : " + savedInstanceState.getString("tab"));
        // A state saved before the tabs existed has no "tab" entry
        tabRecup = savedInstanceState.getString("tab", "");

    }

    @Override
    protected void onDestroy() {
        // A profile answer reaching a destroyed instance, say one recreated before its tabs
        // existed, would add fragments after its state was saved
        VolleySingleton.getInstance(this).getRequestQueue().cancelAll(this);
        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);  //important - this sets the activity's 'current' intent to the one passed in to onNewIntent().
    }

    /**
     * Read from outside; set by whoever calls setDansContactFragment, with appelRefreshContact as
     * the consumer.
     */
    public boolean isDansContactFragment() {
        return dansContactFragment;
    }

    public void setDansContactFragment(boolean dansContactFragment) {
        this.dansContactFragment = dansContactFragment;

    }


    /**
     * CallBAck pour l'action mode (quand il y a plusieurs selection de faites)
     */
    public ActionMode.Callback mActionModeCallback = new ActionMode.Callback() {

        // Inflates the rowselection menu and returns true so the contextual action mode starts.
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {

            MenuInflater inflater = mode.getMenuInflater();
            inflater.inflate(R.menu.rowselection, menu);
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {

// Here you can perform updates to the CAB due to
// an invalidate() request
            return false; // Return false if nothing is done
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {

            boolean result = true;
            // Only menuitem1_show is handled: it deletes the selection through the contact
            // fragment and closes the mode; any other item returns false, leaving it unhandled.
            switch (item.getItemId()) {
                case R.id.menuitem1_show:
                    Log.d("FYEO", "Suppression");
                    fragmentContact.suppressionItem();

                    mode.finish(); // Action picked, so close the action mode
                    result = true;


                    break;

                default:
                    result = false;
                    break;
            }
            return result;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {

            // Clearing the field lets a later selection start a new action mode.
            mActionMode = null;
        }

    };

    /**
     * récupére les info user depuis l'api
     *
     * @param restart
     */
    private void getUserInfo(final boolean restart) {
        // Offline, nothing is requested and only a log line is written, so the tabs stay absent
        // until a later resume finds a connection.
        if (NetworkUtil.getConnectivityStatus(getApplicationContext()) == NetworkUtil.TYPE_CONNECTED) {


            // Fetches the user profile and, on the first successful answer, builds the four tabs.
            // A 401 clears the stored token and sends the user back to the connection screen.
            JsonObjectRequest jsonObjectRequestInfo = new JsonObjectRequest(Request.Method.GET, Fichier_URLS._urlInfo, null, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject jsonObject) {
                    if (jsonObject != null) {
                        mSingletonData.setUserInfo(new UserInfo(jsonObject));
                        Log.d("FYEO", "Réponse INFO JSON : " + mSingletonData.getUserInfo().getDisplayName());
                        mSingletonData.setConnexion(true);
                        //On lance les restart si tout est ok


                        if (restart) {
                            // Every resume calls this with restart true, so the count check keeps
                            // the tabs from being added twice.
                            if (actionBar.getNavigationItemCount() == 4) {
                                Log.d("FYEO", "On a 4 tabbar");
                            } else {

                                // The tags are what onPause and onSaveInstanceState record and
                                // what tabRecup is compared with below.
                                mTabSend.setTag("SEND");
                                mTabAddContact.setTag("ADDCONTACT");
                                mTabContact.setTag("CONTACT");
                                mTabInBox.setTag("INBOX");


                                fragmentInBox = new Inbox();
                                fragmentSend = new Send();
                                fragmentContact = new Contact();
                                fragmentAddContact = new AddContact();

                                // Set up the tab navigation listener.

                                mTabInBox.setTabListener(new TabListener(fragmentInBox));
                                mTabSend.setTabListener(new TabListener(fragmentSend));

                                mTabContact.setTabListener(new TabListener(fragmentContact));

                                mTabAddContact.setTabListener(new TabListener(fragmentAddContact));

                                // The first added tab, the inbox, becomes selected automatically;
                                // the checks below then switch to the recorded tab, for example
                                // "CONTACT" selects mTabContact, while an empty tabRecup leaves
                                // the inbox.
                                actionBar.addTab(mTabInBox);
                                actionBar.addTab(mTabSend);

                                actionBar.addTab(mTabContact);
                                actionBar.addTab(mTabAddContact);

                                if (tabRecup.equals("SEND")) {
                                    actionBar.selectTab(mTabSend);
                                }
                                if (tabRecup.equals("INBOX")) {
                                    actionBar.selectTab(mTabInBox);
                                }
                                if (tabRecup.equals("ADDCONTACT")) {
                                    actionBar.selectTab(mTabAddContact);
                                }
                                if (tabRecup.equals("CONTACT")) {
                                    actionBar.selectTab(mTabContact);
                                }

                            }
                        }


                    } else {
                        Log.i("FYEO", " json  VIDE");

                    }
                    Log.d("FYEOM", "Email : " + mSingletonData.getUserInfo().getEmail());
                    // The email popup appears only when the profile has an empty email and the
                    // counter is still 0; setting it to 1 keeps later resumes from showing it
                    // again while the singleton keeps that value.
                    if (mSingletonData.getUserInfo().getEmail().isEmpty() && mSingletonData.getMcompteurEmailPop() == 0) {
                        mSingletonData.setOnaUnEmail(false);
                        mSingletonData.setEnvoiPremierMail(true);
                        //Lancé popup pour envoi email
                        affichagePopEmail();

                        mSingletonData.setMcompteurEmailPop(1);
                    } else {
                        // With an email on file, both email flags are set the other way and no
                        // popup is shown.
                        mSingletonData.setOnaUnEmail(true);
                        mSingletonData.setEnvoiPremierMail(false);
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError volleyError) {
                    Log.d("FYEO", "Erreur : " + volleyError.getLocalizedMessage());


                    Log.d("FYEO", "Reponse : "+VolleyErrorHelper.getMessage(volleyError, getApplicationContext()));

                    // Only a refused token ends the session; other errors leave it for the next resume
                    if (VolleyErrorHelper.getMessage(volleyError, getApplicationContext()).equals("401")) {

                        // The stored token is emptied so the next onResume takes the restart path,
                        // finds an empty token and opens the connection screen.
                        mSingletonData.enregistrementTokenFYEOID(getApplicationContext(), "");

                        logOut(true);
                    }


                }
            }) {
                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    // Same headers as the logout request: JSON content type, the token, the app
                    // version and the android user agent.
                    HashMap<String, String> headers = new HashMap<String, String>();
                    headers.put("Content-Type", "application/json");
                    headers.put("X-FYEO-API-Key", mSingletonData.getUserAuthToken().getAuthToken());
                    Log.d("FYEO", "Token dnas getinfos mainactivity");
                    headers.put("X-FYEO-API-Version", mSingletonData.getAppVersion());
                    headers.put("X-FYEO-User-agent", "android");
                    return headers;
                }

            };

            RequestQueue volleyRequestQueue = VolleySingleton.getInstance(this).getRequestQueue();
            // The tag lets onDestroy cancel it: its answer builds this instance's tabs only
            jsonObjectRequestInfo.setTag(this);
            // Uses the same retry policy as the logout request, up to three attempts.
            jsonObjectRequestInfo.setRetryPolicy(retryPolicy);
            volleyRequestQueue.add(jsonObjectRequestInfo);

        } else {
            Log.d("FYEO", "PAs de réseau");
        }
    }

    /**
     * Read from outside; the messages receiver uses the flag to decide whether to refresh the
     * inbox list.
     */
    public boolean isDansInbox() {
        return isDansInbox;
    }

    public void setDansInbox(boolean dansInbox) {
        isDansInbox = dansInbox;
    }
}
