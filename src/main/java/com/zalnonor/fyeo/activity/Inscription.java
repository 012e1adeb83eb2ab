/*
 * Runs the sign-up screen. Five text fields are checked as the user types, and a POST sends the
 * form to the sign-up URL through the shared Volley queue. The activity is itself the TextWatcher
 * and focus listener for the fields. afterTextChanged updates one boolean flag per field, then
 * checkEditTexts reads all five to enable or disable the OK button. A click on OK calls
 * envoiLogin, which shows a waiting layout and settles the outcome either in parseNetworkResponse
 * on a 204 status or in the response and error listeners. Success shows a welcome pop-up and
 * closes the screen two seconds later; failures and invalid fields show sliding pop-ups instead.
 */
package com.zalnonor.fyeo.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.zalnonor.fyeo.MyApp;
import com.zalnonor.fyeo.R;
import com.zalnonor.fyeo.SingletonData;
import com.zalnonor.fyeo.modeles.UserAuthToken;
import com.zalnonor.fyeo.modeles.UserInfo;
import com.zalnonor.fyeo.utilitaires.Fichier_URLS;
import com.zalnonor.fyeo.utilitaires.NetworkUtil;
import com.zalnonor.fyeo.utilitaires.VolleyErrorHelper;
import com.zalnonor.fyeo.utilitaires.VolleySingleton;
import com.google.analytics.tracking.android.MapBuilder;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 *
 * Ecran d'inscription
 */
public class Inscription extends Activity implements TextWatcher, View.OnFocusChangeListener{

	// Déclaration des variables
	private Button mButtonOK,mButtonMale,mButtonFemale;
	private EditText mEditTextLogin,mEditTextPassword,mEditTextConfirmPassword,mEditTextAge,mEditTextEmail;
	/**
	 * Holds this activity so the anonymous listeners below can read string resources through a
	 * Context.
	 */
	private Context mContext;
	/**
	 * Sent as the gender parameter: 0 after a click on the male button, 1 after the female one. It
	 * starts at 0, so a form sent without any click sends 0.
	 */
	private Integer genderSelection = 0;
	private SingletonData mSingletonData = SingletonData.getInstance();
	/**
	 * layoutWaiting is shown while the sign-up request runs; layoutPopUP shows the request result
	 * and layoutPopUPH shows field input errors.
	 */
	private RelativeLayout layoutWaiting, layoutPopUP, layoutPopUPH;
	/**
	 * One flag per field, set by afterTextChanged when that field's text passes its rule. All five
	 * must be true for checkEditTexts to enable OK. They start false and change only on text
	 * changes.
	 */
	private boolean texteDansLogin;
	private boolean texteDansPassword;
	private boolean texteDansConfirmPassword;
	private boolean texteDansAge;
	private boolean texteDansEmail;
	private ImageView imagePopUp;
	private ImageView imagePopUpH;
	private TextView titrePopup;
	private TextView messagePopUp;
	private TextView titrePopupH, messagePopUpH;
	private AnimationSet animationPopUp, animationPopUpH;
	/**
	 * Set on the Volley worker thread when the server answers 204; the response listener reads it
	 * so the login error pop-up is not shown after a successful sign-up.
	 */
	private boolean inscriptionOK = false;

	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_inscription);
        // The home arrow enabled here is handled by onOptionsItemSelected.
        getActionBar().setHomeButtonEnabled(true);
		getActionBar().setDisplayHomeAsUpEnabled(true);
		this.setTitle(getResources().getString(R.string.titreSignIn));
		mContext = this;
		mEditTextLogin = (EditText) findViewById(R.id.editTextLoginInscription);
		mEditTextPassword = (EditText) findViewById(R.id.editTextMotDePasseInscription);
		mEditTextConfirmPassword = (EditText) findViewById(R.id.editTextConfirmerInscription);
		mEditTextAge = (EditText) findViewById(R.id.editTextAgeInscription);
		mButtonOK = (Button) findViewById(R.id.buttonValiderInscription);
		mButtonMale = (Button) findViewById(R.id.buttonChoixHommeInscription);
		mButtonFemale = (Button) findViewById(R.id.buttonChoixFemmeInscription);
		mEditTextEmail = (EditText) findViewById(R.id.editTextLoginEmail);

		// POPUP H (erreurs de saisie des champs)
		layoutPopUPH = (RelativeLayout) findViewById(R.id.layoutPopUpLoginH);
		imagePopUpH = (ImageView) findViewById(R.id.imageViewErreurConnexionH);
		titrePopupH =(TextView) findViewById(R.id.textViewTitrePopUpConnexionH);
		messagePopUpH = (TextView) findViewById(R.id.textViewMessagePopUpConnexionH);

		// Attente et POPUP de resultat de l'inscription
		layoutWaiting = (RelativeLayout) findViewById(R.id.layoutWaitingLogin);
		layoutPopUP = (RelativeLayout) findViewById(R.id.layoutPopUpLogin);
		imagePopUp = (ImageView) findViewById(R.id.imageViewErreurConnexion);
		titrePopup =(TextView) findViewById(R.id.textViewTitrePopUpConnexion);
		messagePopUp = (TextView) findViewById(R.id.textViewMessagePopUpConnexion);

		// All five fields share this activity as TextWatcher, so afterTextChanged has to work out
		// which field changed.
		mEditTextLogin.addTextChangedListener(this);
		mEditTextAge.addTextChangedListener(this);
		mEditTextPassword.addTextChangedListener(this);
		mEditTextConfirmPassword.addTextChangedListener(this);
		mEditTextEmail.addTextChangedListener(this);

		// Pour la detection de la validation des champs
		mEditTextEmail.setOnFocusChangeListener(this);
		mEditTextLogin.setOnFocusChangeListener(this);
		mEditTextPassword.setOnFocusChangeListener(this);
		mEditTextConfirmPassword.setOnFocusChangeListener(this);

		// Only logs when the keyboard's Done action fires. Returning false leaves the event
		// unconsumed, so the default handling of the action still runs.
		mEditTextAge.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
				if (actionId == EditorInfo.IME_ACTION_DONE) {
                    Log.d("FYEO", "OK pour AGE");
				}
				return false;
			}
		});

		// Listener pour le choix du sexe
		mButtonMale.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The chosen button is disabled and given the bouton_send_unselected background
				// with white text. The other is re-enabled with the selected background and black
				// text, so only the other choice stays clickable.
				Log.d("FYEO", "Male click");
				mButtonFemale.setBackgroundResource(R.drawable.bouton_send_selected);
				mButtonMale.setBackgroundResource(R.drawable.bouton_send_unselected);
				mButtonMale.setTextColor(getResources().getColor(R.color.blanc));
				mButtonFemale.setTextColor(getResources().getColor(R.color.noir));
				mButtonMale.setEnabled(false);
				mButtonFemale.setEnabled(true);
				genderSelection = 0;
				hideSoftKeyboard(view);
			}
		});
		mButtonFemale.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Mirror of the male handler, setting genderSelection to 1.
				Log.d("FYEO", "Female click");
				mButtonMale.setEnabled(true);
				mButtonFemale.setBackgroundResource(R.drawable.bouton_send_unselected);
				mButtonMale.setBackgroundResource(R.drawable.bouton_send_selected);
				mButtonFemale.setTextColor(getResources().getColor(R.color.blanc));
				mButtonMale.setTextColor(getResources().getColor(R.color.noir));
				mButtonFemale.setEnabled(false);
				mButtonMale.setEnabled(true);
				genderSelection = 1;
				hideSoftKeyboard(view);
			}
		});

		// Si on clique sur le bouton confirmer
		mButtonOK.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// checkEditTexts disables this button while any field fails its rule, so sending
				// normally starts from fully checked input.
				envoiLogin();
			}
		});

        // Nom de l'ecran pour le suivi Analytics
        MyApp.getGaTracker().set("&cd", "SIGNIN-ANDROID");

    }
	/////////////////////////////////////////////////////////////////////////////////////////////////
	//
	// Gestion du login
	//
	/////////////////////////////////////////////////////////////////////////////////////////////////
	// Premier envoi de login et mot de passe
	private void envoiLogin(){

		/*
		 * Creation de la requete de type POST valide si vide = OK
		 * Tester si reseau connexion reseau disponible
		 */
		int status = NetworkUtil.getConnectivityStatus(this.getApplicationContext());
		// Without a connection nothing is sent and no message is shown; the waiting layout stays
		// hidden.
		if(status == NetworkUtil.TYPE_CONNECTED){

			// Envoi du login et du MDP
			String url = Fichier_URLS._urlSignIn;

			// Each value is the field's raw text, with gender as "0" or "1". The JSONObject built
			// from this map becomes the POST body.
			HashMap<String,String> params = new HashMap<String, String>();
			params.put("login", mEditTextLogin.getText().toString());
			params.put("password", mEditTextPassword.getText().toString());
			params.put("age", mEditTextAge.getText().toString());
			params.put("gender", Integer.toString(genderSelection));
			params.put("apnsToken", mSingletonData.getUid());
			params.put("email",mEditTextEmail.getText().toString());

			// Only the key names are logged, not the entered values.
			Log.d("FYEO", "URL : "+url+" params : "+params.keySet());

			// The password is stored in the shared singleton before the request is sent, whatever
			// the request's outcome.
			mSingletonData.setPassword(mEditTextPassword.getText().toString());

			// The listeners run on the main thread. parseNetworkResponse below runs earlier, on a
			// Volley worker thread.
			JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST, url, new JSONObject(params),
					new Response.Listener<JSONObject>() {
						@Override
						public void onResponse(JSONObject json) {
							// Recuperation du Token
							if (json != null) {
								// The token comes from the JSON reply. A token longer than one
								// character counts as a successful sign-up; otherwise the error
								// code decides.
								mSingletonData.setUserAuthToken(new UserAuthToken(json));
								Log.d("FYEO", "Réponse JSON, Error : " + mSingletonData.getUserAuthToken().getError());
								if (mSingletonData.getUserAuthToken().getAuthToken().length() > 1) {

									Log.d("FYEO", "Auth not null");
									mSingletonData.setUserAuthToken(new UserAuthToken(json));
									// The token is saved through the singleton with the
									// application context, then the welcome pop-up closes the
									// screen.
									mSingletonData.enregistrementTokenFYEOID(getApplicationContext(), mSingletonData.getUserAuthToken().getAuthToken());
									afficherWelcome ();
								} else {

									// Error 1 shows the login error unless a 204 has already set
									// inscriptionOK; any other code shows the welcome pop-up.
									// Example: a reply with an empty token and error 1 hides the
									// waiting layout and shows the errorLogin pop-up.
									if (mSingletonData.getUserAuthToken().getError() == 1) {
										layoutWaiting.setVisibility(View.INVISIBLE);
										Log.d("FYEO", "Affichage POPUP error 1");
									    if(!inscriptionOK) {
											affichagePopUp(mContext.getString(R.string.error), mContext.getString(R.string.errorLogin), R.drawable.erreur);
										}
									} else {
										afficherWelcome ();
									}
								}
							} else {
								// A null reply only hides the waiting layout, leaving the user on
								// the form with no message.
								layoutWaiting.setVisibility(View.INVISIBLE);
								Log.i("FYEO", " json  VIDE");
							}

						}
					},
					new Response.ErrorListener() {
						@Override
						public void onErrorResponse(VolleyError volleyError) {
							// Every failure hides the waiting layout. Only failures that are not
							// parse errors show a pop-up, using the message text from
							// VolleyErrorHelper.
							Log.d("FYEO", "Erreur 0: " + volleyError.getLocalizedMessage());
							Log.d("FYEO", "Erreur Volley" + VolleyErrorHelper.getMessage(volleyError, getApplicationContext()));
							layoutWaiting.setVisibility(View.INVISIBLE);
							// A 204 reaches here too, as a ParseError of its empty body, once handled
							if (!(volleyError instanceof ParseError)) {
								affichagePopUp(mContext.getString(R.string.connexionError), VolleyErrorHelper.getMessage(volleyError, mContext), R.drawable.erreur);
							}
						}
					}
			) {
				@Override
				public Map<String, String> getHeaders() throws AuthFailureError {
					// Sent with the sign-up request. Unlike getUserInfo, no X-FYEO-API-Key header
					// is added here.
					HashMap<String, String> headers = new HashMap<String, String>();
					headers.put("Content-Type", "application/json");
					headers.put("X-FYEO-API-Version", mSingletonData.getAppVersion());
					headers.put("X-FYEO-User-agent", "android");
					return headers;
				}

				@Override
				protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
					// Runs on the Volley worker thread, hence the runOnUiThread for the pop-up and
					// its Handler. The 204 status alone marks the sign-up as done, before any body
					// is parsed.
					int statusCode = response.statusCode;
					// Si code Retour 204 alors =  OK
					if (statusCode == 204) {
						Log.d("FYEO", "Retour 204 OK : " + statusCode + " Donnees :" + response.toString());
						inscriptionOK = true;
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								afficherWelcome();
 							}
						});
					} else {
						Log.d("FYEO", "Erreur INscription : " + statusCode + " Donnees :" + response.toString());
					}
					// Every status, 204 included, still goes through the standard JSON parse,
					// which decides whether the response listener or the error listener runs next.
					return super.parseNetworkResponse(response);
				}
			};
			// Instanciation de la file d'attente de requetes Volley
			RequestQueue volleyRequestQueue = VolleySingleton.getInstance(this).getRequestQueue();
			layoutWaiting.setVisibility(View.VISIBLE);
			volleyRequestQueue.add(jsonObjectRequest);
		}
	}

	/////////////////////////////////////////////////////////////////////////////////////////////////
	//
	// Pop Up quand l'inscription est faite
	//
	/////////////////////////////////////////////////////////////////////////////////////////////////
	private void afficherWelcome (){
		// Shows the account-created pop-up, then finishes the activity 2000 ms later with the same
		// slide as the back button. The Handler binds to the calling thread's looper, and each
		// caller runs on the main thread.
		affichagePopUp(mContext.getString(R.string.welcomeTitle), mContext.getString(R.string.emailConfirmation), R.drawable.imageaccountcreated);
		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				Inscription.this.finish();
				Inscription.this.overridePendingTransition(R.anim.left_in, R.anim.right_out);
			}
		}, 2000L);

	}


	/////////////////////////////////////////////////////////////////////////////////////////////////
	//
	// Récuperation des infos de l'utilisateur pour créer l'objet user
	//
	/////////////////////////////////////////////////////////////////////////////////////////////////
	private void getUserInfo (){

        // Needs an auth token already stored in the singleton, because getHeaders reads it for the
        // X-FYEO-API-Key header. With no connection it only logs.
        int status = NetworkUtil.getConnectivityStatus(this.getApplicationContext());
		if(status == NetworkUtil.TYPE_CONNECTED){
			String url = Fichier_URLS._urlInfo;

            JsonObjectRequest jsonObjectRequestInfo = new JsonObjectRequest(Request.Method.GET, url, null,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject json) {
                            if (json != null) {
                                // On a reply it stores the user info, marks the session as
                                // connected, starts MainActivity and closes this screen.
                                mSingletonData.setUserInfo(new UserInfo(json));
                                Log.d("FYEO","Réponse INFO JSON : "+ mSingletonData.getUserInfo().getDisplayName());
								mSingletonData.setConnexion(true);
								Intent intent = new Intent(mContext, MainActivity.class);
								startActivity(intent);
								overridePendingTransition(R.anim.right_in, R.anim.left_out);
								Inscription.this.finish();
                            } else {
                                Log.i("FYEO" , " json  VIDE");
                            }
							// The waiting layout is hidden after every reply, a null one included,
							// and in the error listener too.
							layoutWaiting.setVisibility(View.INVISIBLE);
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError volleyError) {
                            Log.d("FYEO" , "Erreur : " + volleyError.getLocalizedMessage());
                            Log.d("FYEO" , VolleyErrorHelper.getMessage(volleyError, getApplicationContext()));
							layoutWaiting.setVisibility(View.INVISIBLE);
                        }
                    }
            ) {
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

			RequestQueue volleyRequestQueue = VolleySingleton.getInstance(this).getRequestQueue();
			volleyRequestQueue.add(jsonObjectRequestInfo);

        } else {
            Log.d("FYEO","PAs de réseau");
        }

    }
	/////////////////////////////////////////////////////////////////////////////////////////////////
	//
	// Cacher le clavier si besoin
	//
	/////////////////////////////////////////////////////////////////////////////////////////////////
	private void hideSoftKeyboard (View v){
		// Hides the keyboard for the window that holds v; flag 0 adds no extra conditions.
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
	}

	/////////////////////////////////////////////////////////////////////////////////////////////////
	//
	// Animation du POP UP H d'information (erreurs de saisie)
	//
	/////////////////////////////////////////////////////////////////////////////////////////////////
	private void affichagePopUpH(String titre, String message, int idImage) {
		// Fills the field error pop-up and attaches two Y translations, in pixels. The first runs
		// for 1000 ms; the second starts at 1500 ms and runs 1000 ms in the opposite direction, so
		// the set lasts 2500 ms.
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);

		int density = metrics.densityDpi;
		Log.d("FYEO", "Densitu : "+density);
		// Only exactly 160 dpi (medium density) gets the 42-pixel move; every other density, lower
		// or higher, uses 65.
		if (density == DisplayMetrics.DENSITY_MEDIUM) {

			titrePopupH.setText(titre);
			messagePopUpH.setText(message);
			imagePopUpH.setImageResource(idImage);
			animationPopUpH = new AnimationSet(true);
			TranslateAnimation translateAnimation0 = new TranslateAnimation(0, 0, 0, 42);
			translateAnimation0.setDuration(1000);
			animationPopUpH.addAnimation(translateAnimation0);
			TranslateAnimation translateAnimation1 = new TranslateAnimation(0, 0, 0, -42);
			translateAnimation1.setDuration(1000);
			translateAnimation1.setStartOffset(1500);
			animationPopUpH.addAnimation(translateAnimation1);
			layoutPopUPH.setAnimation(animationPopUpH);
		} else {


			titrePopupH.setText(titre);
			messagePopUpH.setText(message);
			imagePopUpH.setImageResource(idImage);
			animationPopUpH = new AnimationSet(true);
			TranslateAnimation translateAnimation0 = new TranslateAnimation(0, 0, 0, 65);
			translateAnimation0.setDuration(1000);
			animationPopUpH.addAnimation(translateAnimation0);
			TranslateAnimation translateAnimation1 = new TranslateAnimation(0, 0, 0, -65);
			translateAnimation1.setDuration(1000);
			translateAnimation1.setStartOffset(1500);
			animationPopUpH.addAnimation(translateAnimation1);
			layoutPopUPH.setAnimation(animationPopUpH);
		}
	}
	/////////////////////////////////////////////////////////////////////////////////////////////////
	//
	// Animation du POP UP d'information (resultat de l'inscription)
	//
	/////////////////////////////////////////////////////////////////////////////////////////////////
	private void affichagePopUp (String titre, String message, int idImage){

		// Same scheme as affichagePopUpH, but for the result pop-up. It moves toward negative Y
		// first, then back the other way.
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		int density= metrics.densityDpi;
		Log.d("FYEO", "Densitu : "+density);
		// Medium density moves 90 pixels; every other density moves 150.
		if (density == DisplayMetrics.DENSITY_MEDIUM) {

			titrePopup.setText(titre);
			messagePopUp.setText(message);
			imagePopUp.setImageResource(idImage);
			animationPopUp = new AnimationSet(true);
			TranslateAnimation translateAnimation0 = new TranslateAnimation(0, 0, 0, -90);
			translateAnimation0.setDuration(1000);
			animationPopUp.addAnimation(translateAnimation0);
			TranslateAnimation translateAnimation1 = new TranslateAnimation(0, 0, 0, 90);
			translateAnimation1.setDuration(1000);
			translateAnimation1.setStartOffset(1500);
			animationPopUp.addAnimation(translateAnimation1);
			layoutPopUP.setAnimation(animationPopUp);
		} else {


			titrePopup.setText(titre);
			messagePopUp.setText(message);
			imagePopUp.setImageResource(idImage);
			animationPopUp = new AnimationSet(true);
			TranslateAnimation translateAnimation0 = new TranslateAnimation(0, 0, 0, -150);
			translateAnimation0.setDuration(1000);
			animationPopUp.addAnimation(translateAnimation0);
			TranslateAnimation translateAnimation1 = new TranslateAnimation(0, 0, 0, 150);
			translateAnimation1.setDuration(1000);
			translateAnimation1.setStartOffset(1500);
			animationPopUp.addAnimation(translateAnimation1);
			layoutPopUP.setAnimation(animationPopUp);
		}
	}
	/////////////////////////////////////////////////////////////////////////////////////////////////
	//
	// Methode pour valider ou pas le bouton
	//
	/////////////////////////////////////////////////////////////////////////////////////////////////
	private void checkEditTexts(){

		// Example: with login, password, confirmation and email valid but age "7", texteDansAge is
		// false, so OK is disabled and shown with gris188 text.
		if(texteDansLogin && texteDansPassword && texteDansConfirmPassword && texteDansAge && texteDansEmail){
			mButtonOK.setEnabled(true);
			mButtonOK.setTextColor(getResources().getColor(R.color.noir));
		} else {
			mButtonOK.setEnabled(false);
			mButtonOK.setTextColor(getResources().getColor(R.color.gris188));
		}
	}

	/////////////////////////////////////////////////////////////////////////////////////////////////
	//
	// Pour gerer la fleche retour
	//
	/////////////////////////////////////////////////////////////////////////////////////////////////
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = false;
		// Only the home arrow is handled; any other item returns false.
		switch (item.getItemId()) {
			case android.R.id.home:
				finish();
				overridePendingTransition(R.anim.left_in, R.anim.right_out);
				result = true;
				break;
		}
		return result;
	}

	@Override
	public void onBackPressed() {
		// Finishes without calling super, so the slide transition matches the one used by the home
		// arrow.
		finish();
		overridePendingTransition(R.anim.left_in, R.anim.right_out);
	}

	/////////////////////////////////////////////////////////////////////////////////////////////////
	//
	// Gestion champs de texte
	//
	/////////////////////////////////////////////////////////////////////////////////////////////////
	@Override
	public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

	}

	/**
	 * Like beforeTextChanged, this is left empty; all checks run in afterTextChanged once the text
	 * is final.
	 */
	@Override
	public void onTextChanged(CharSequence charSequence, int start, int before, int count) {

	}

	@Override
	public void afterTextChanged(Editable editable) {

		// Each block compares the hash of one field's text with the changed Editable to tell which
		// field fired. A match runs that field's rule and sets its flag and text color.
		if (mEditTextEmail.getText().hashCode() == editable.hashCode()) {
			if (Patterns.EMAIL_ADDRESS.matcher(mEditTextEmail.getText()).matches()){
				mEditTextEmail.setTextColor(Color.BLACK);
				texteDansEmail = true;
			} else {
				mEditTextEmail.setTextColor(Color.RED);
				texteDansEmail = false;
			}
		}

		// Login needs at least 3 characters: "ab" turns red and clears texteDansLogin, while "abc"
		// turns black and sets it.
		if (mEditTextLogin.getText().hashCode() == editable.hashCode()) {
			if(mEditTextLogin.getText().length() < 3){
				texteDansLogin = false;
				mEditTextLogin.setTextColor(Color.RED);
            } else {
				mEditTextLogin.setTextColor(Color.BLACK);
				texteDansLogin = true;
			}
        }

		// Password needs at least 4 characters: "abc" is rejected and "abcd" accepted.
		if (mEditTextPassword.getText().hashCode() == editable.hashCode()) {
			if(mEditTextPassword.getText().length() < 4){
				texteDansPassword = false;
				mEditTextPassword.setTextColor(Color.RED);
            } else {
				mEditTextPassword.setTextColor(Color.BLACK);
				texteDansPassword = true;
			}
        }

		if (mEditTextConfirmPassword.getText().hashCode() == editable.hashCode() || mEditTextPassword.getText().hashCode() == editable.hashCode()) {
			// The confirmation must equal the password and be longer than 3 characters, the same
			// minimum as the password. It is re-evaluated when either field changes.
			if(mEditTextConfirmPassword.getText().toString().equals(mEditTextPassword.getText().toString()) && mEditTextConfirmPassword.length() > 3 ){
				mEditTextConfirmPassword.setTextColor(Color.BLACK);
				texteDansConfirmPassword = true;
            } else {
				texteDansConfirmPassword = false;
				mEditTextConfirmPassword.setTextColor(Color.RED);
			}
        }

		// Age needs at least 2 characters; this code counts characters only and does not parse a
		// number.
		if (mEditTextAge.getText().hashCode() == editable.hashCode()) {
			if(mEditTextAge.getText().length() < 2){
				texteDansAge = false;
				mEditTextAge.setTextColor(Color.RED);
            } else {
				mEditTextAge.setTextColor(Color.BLACK);
				texteDansAge = true;
			}
        }

		// Runs after every change in any of the five fields, so the OK button follows the current
		// flags.
		checkEditTexts();

	}

	@Override
	public void onFocusChange(View view, boolean hasFocus) {

		// On losing focus, each field whose flag is false shows the H pop-up with its own message.
		// Flags start false, so leaving an untouched email field already shows the email error.
		if(view == mEditTextEmail && hasFocus==false && !texteDansEmail){
			affichagePopUpH(mContext.getString(R.string.error), mContext.getString(R.string.emailError), R.drawable.erreur);
		}

		if(view == mEditTextLogin && hasFocus==false) {
			if(!texteDansLogin) {
				affichagePopUpH(mContext.getString(R.string.error), mContext.getString(R.string.loginLength), R.drawable.erreur);
			}
			Log.d("FYEO", "Plus de focus pour le login");
		}

		if(view == mEditTextPassword && hasFocus==false) {
			if(!texteDansPassword) {
				affichagePopUpH(mContext.getString(R.string.error), mContext.getString(R.string.passwordLength), R.drawable.erreur);
			}
			Log.d("FYEO", "Plus de focus pour le password");
		}

		// The confirmation flag is also recomputed whenever the password changes, so this check
		// uses the latest pair of values.
		if(view == mEditTextConfirmPassword && hasFocus==false) {
			if(!texteDansConfirmPassword) {
				affichagePopUpH(mContext.getString(R.string.error), mContext.getString(R.string.passwordConfirmNotMatch), R.drawable.erreur);
			}
			Log.d("FYEO", "Plus de focus pour le confirmpwd : "+texteDansConfirmPassword);
		}

	}

    @Override
    public void onStart() {
        super.onStart();
        // Sends an app view hit on each start, tagged with the screen name set in onCreate.
        MyApp.getGaTracker().send(MapBuilder.createAppView().build());
    }

}
