/*
 * Lets a user ask for a password-recovery e-mail by entering a login and an e-mail address. Each
 * edit re-checks the field. The send button is enabled only while the login has at least three
 * characters and the e-mail matches the platform address pattern. Leaving an invalid field slides
 * a warning popup down from the top. The button posts both values as JSON through the shared
 * Volley queue, with a waiting overlay shown until a listener hides it. A 204 status shows a
 * confirmation popup and closes the screen once that popup's animation ends; other statuses and
 * most failures slide up an error popup instead.
 */
package com.zalnonor.fyeo.activity;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.Patterns;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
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
import com.zalnonor.fyeo.utilitaires.Fichier_URLS;
import com.zalnonor.fyeo.utilitaires.NetworkUtil;
import com.zalnonor.fyeo.utilitaires.VolleyErrorHelper;
import com.zalnonor.fyeo.utilitaires.VolleySingleton;
import com.google.analytics.tracking.android.MapBuilder;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Acts as its own TextWatcher and focus listener for both fields, so each callback must first work
 * out which field fired.
 */
public class MDPOublie extends Activity implements TextWatcher, View.OnFocusChangeListener
{

	/**
	 * Supplies the app version sent in the X-FYEO-API-Version header of every request.
	 */
	private SingletonData mSingletonData;
	private Context mContext;
	/**
	 * Rebuilt on each popup call; the H set belongs to the top warning popup, the other to the
	 * bottom result popup.
	 */
	private AnimationSet animationPopUp,animationPopUpH;
	private EditText mEditTextLogin,mEditTextEmail;


	private Button mButtonOK;
	private RelativeLayout layoutPopUPH,layoutPopUP,layoutWaiting;
	private ImageView imagePopUpH,imagePopUp;
	private TextView titrePopupH,messagePopUpH,titrePopup,messagePopUp ;

	/**
	 * Validity flags written only in afterTextChanged; both start false, and checkEditTexts
	 * enables the button only when both are true.
	 */
	private boolean texteDansLogin,texteDansEmail;


	/**
	 * Fetches the shared SingletonData when the activity object is constructed, before onCreate
	 * runs.
	 */
	public MDPOublie()
	{
		mSingletonData = SingletonData.getInstance();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_mdpoublie);
		getActionBar().setHomeButtonEnabled(true);
		getActionBar().setDisplayHomeAsUpEnabled(true);
		setTitle(getResources().getString(R.string.titrePwdLost));

		mContext = this;
		mEditTextLogin=(EditText)findViewById(R.id.editTextLoginPwdLost);
		mEditTextEmail=(EditText)findViewById(R.id.editTextLoginEmailPwdLost);

		mButtonOK = (Button)findViewById(R.id.buttonValiderPwdLost);


		// One listener serves both fields; afterTextChanged and onFocusChange tell them apart
		// themselves.
		mEditTextEmail.addTextChangedListener(this);
		mEditTextLogin.addTextChangedListener(this);
		mEditTextEmail.setOnFocusChangeListener(this);
		mEditTextLogin.setOnFocusChangeListener(this);

		layoutPopUPH = (RelativeLayout) findViewById(R.id.layoutPopUpLoginH);
		imagePopUpH = (ImageView) findViewById(R.id.imageViewErreurConnexionH);
		titrePopupH = (TextView) findViewById(R.id.textViewTitrePopUpConnexionH);
		messagePopUpH = (TextView) findViewById(R.id.textViewMessagePopUpConnexionH);

		layoutPopUP = (RelativeLayout) findViewById(R.id.layoutPopUpLogin);
		imagePopUp = (ImageView) findViewById(R.id.imageViewErreurConnexion);
		titrePopup = (TextView) findViewById(R.id.textViewTitrePopUpConnexion);
		messagePopUp = (TextView) findViewById(R.id.textViewMessagePopUpConnexion);

		layoutWaiting = (RelativeLayout) findViewById(R.id.layoutWaitingLogin);

		mButtonOK.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				envoiLogin();
			}
		});

		// Sets the screen name here so the app-view hit sent from onStart, which always follows
		// onCreate, carries it.
		MyApp.getGaTracker().set("&cd", "PWDLOST-ANDROID");

	}

	/**
	 * Queues the request only when NetworkUtil reports a connection; otherwise the no-internet
	 * popup is shown at once and nothing is sent.
	 */
	private void envoiLogin()
	{
		int status = NetworkUtil.getConnectivityStatus(getApplicationContext());
		if (status == NetworkUtil.TYPE_CONNECTED)
		{
			Map<String, String> params = new HashMap<String, String>();
			// Values go out as typed, with no trimming; the only check is that the button was
			// enabled.
			params.put("login", mEditTextLogin.getText().toString());
			params.put("email", mEditTextEmail.getText().toString());
			Log.d("FYEO", "URL : " + Fichier_URLS._urlPwdRecovery + " params : " + params.toString());

			final JsonObjectRequest jsonObjReq = new JsonObjectRequest(Request.Method.POST, Fichier_URLS._urlPwdRecovery, new JSONObject(params),
					new Response.Listener<JSONObject>() {
						@Override
						public void onResponse(JSONObject response)
						{

							// Both branches just hide the overlay, because the popup was already
							// chosen from the status code in parseNetworkResponse.
							if (response != null)
							{
								layoutWaiting.setVisibility(View.INVISIBLE);
								Log.d("FYEO", "R\u00e9ponse JSON : "+response.toString());
							}
							else
							{
								layoutWaiting.setVisibility(View.INVISIBLE);
								Log.i("FYEO", " json  VIDE");
							}
						}
					}, new Response.ErrorListener()
			{
						@Override
						public void onErrorResponse(VolleyError error)
						{
							Log.d("FYEO", "Erreur 0: " + error.getLocalizedMessage());
							Log.d("FYEO", "Erreur Volley" + VolleyErrorHelper.getMessage(error, getApplicationContext()));
							layoutWaiting.setVisibility(View.INVISIBLE);
							// A refusal (4xx) is the same no-match; a server failure or no answer is a
							// connection problem. A 204 reaches here too, as a ParseError once handled.
							if (error.networkResponse != null && error.networkResponse.statusCode < 500)
							{
								afficherErreurEmail();
							}
							else if (!(error instanceof ParseError))
							{
								affichagePopUp(mContext.getString(R.string.connexionErrorInternet), mContext.getString(R.string.nointernet), R.drawable.erreur);
							}
						}
					})
			{
						@Override
						public Map<String, String> getHeaders() throws AuthFailureError
						{
							// Built fresh on each call, so the version header reflects
							// SingletonData at send time.
							HashMap<String, String> headers = new HashMap<String, String>();
							headers.put("Content-Type", "application/json");
							headers.put("X-FYEO-API-Version", mSingletonData.getAppVersion());
							headers.put("X-FYEO-User-agent", "android");
							return headers;
						}

						// Volley calls this on its network thread, so the popups go through
						// runOnUiThread. The outcome popup depends only on the status code here;
						// the success listener only hides the overlay and logs the body.
						@Override
						protected Response<JSONObject> parseNetworkResponse(NetworkResponse response)
						{
							// 204 means the recovery e-mail was sent; anything else is treated as a wrong login/e-mail
							if (response.statusCode == 204)
							{
								Log.d("FYEO", "Retour 204 OK : " + response.statusCode + " Donnees :" + response.toString());

								runOnUiThread(new Runnable()
								{
									@Override
									public void run()
									{
										afficherWelcome();
									}
								});
							}
							else
							{
								Log.d("FYEO", "Erreur INscription : " + response.statusCode + " Donnees :" + response.toString());
								runOnUiThread(new Runnable()
								{
									@Override
									public void run()
									{
										afficherErreurEmail();

									}
								});
							}
							// Still delegates to the JSON parse so a listener runs afterwards. For
							// an empty 204 body that parse fails, and the error listener skips
							// ParseError, so no second popup follows the confirmation.
							return super.parseNetworkResponse(response);
						}

					};
			RequestQueue volleyRequestQueue = VolleySingleton.getInstance(this).getRequestQueue();
			// Adding JsonObject request to request queue
			layoutWaiting.setVisibility(View.VISIBLE);
			volleyRequestQueue.add(jsonObjReq);

		}
		else
		{
			Log.d("FYEO", "Affichage pop");
			// Reached from the button click, so the popup is posted to the UI thread like the
			// network-thread callbacks.
			runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					affichagePopUp(mContext.getString(R.string.connexionErrorInternet), mContext.getString(R.string.nointernet), R.drawable.erreur);
				}
			});

		}
	}


	/**
	 * Shows the confirmation popup, then finishes after 2500 ms. That delay matches the popup
	 * animation: 1000 ms up, a hold until the 1500 ms offset, then 1000 ms back, ending at 2500
	 * ms.
	 */
	private void afficherWelcome()
	{
		affichagePopUp(mContext.getString(R.string.emailPwdTitre), mContext.getString(R.string.emailPwdEnvoye), R.drawable.validervert);
		// Created inside the runOnUiThread callback, so the delayed finish runs on the UI thread's
		// looper.
		Handler handler = new Handler();
		int millisDelay = 2500;
		handler.postDelayed(new Runnable()
		{
			@Override
			public void run()
			{
				// Slides forward (right_in, left_out), the opposite direction to the back and home
				// exits.
				overridePendingTransition(R.anim.right_in, R.anim.left_out);
				finish();
			}
		}, millisDelay);
	}

	private void afficherErreurEmail()
	{
		affichagePopUp(mContext.getString(R.string.errorAuth), mContext.getString(R.string.emailErrorAuth), R.drawable.erreur);
	}


	/**
	 * Returns true only for the action-bar home item, which closes the screen with the same
	 * reverse slide as the back key.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean retour = false;
		switch (item.getItemId())
		{
			case android.R.id.home:
				retour = true;
				finish();
				overridePendingTransition(R.anim.left_in, R.anim.right_out);
				break;

			default:
				retour = false;
				break;
		}
		return retour;
	}

	@Override
	public void onBackPressed()
	{
		// Finishes without calling super, so the back key and the home item leave the screen the
		// same way.
		finish();
		overridePendingTransition(R.anim.left_in, R.anim.right_out);
	}


	/**
	 * Slides the bottom popup up and back with a view animation, so only its drawing moves.
	 * AnimationSet(true) shares one interpolator and adds the two translations. On mdpi the popup
	 * rises 90 px in the first second and holds until 1500 ms. The second translation then adds
	 * +90 over the next second, back to 0 at 2500 ms.
	 */
	private void affichagePopUp(String titre, String message, int image)
	{
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		int densityDpi = metrics.densityDpi;
		Log.d("FYEO", "Densitu : " + densityDpi);
		// mdpi screens use a smaller slide distance
		if (densityDpi == DisplayMetrics.DENSITY_MEDIUM)
		{
			titrePopup.setText(titre);
			messagePopUp.setText(message);
			imagePopUp.setImageResource(image);
			animationPopUp = new AnimationSet(true);

			// TranslateAnimation distances are pixels, and a negative Y delta moves the view up.
			TranslateAnimation animationBas1 = new TranslateAnimation(0, 0, 0, -90);
			animationBas1.setDuration(1000);
			animationPopUp.addAnimation(animationBas1);

			TranslateAnimation animationBas2 = new TranslateAnimation(0, 0, 0, 90);
			animationBas2.setDuration(1000);
			animationBas2.setStartOffset(1500);
			animationPopUp.addAnimation(animationBas2);

			layoutPopUP.setAnimation(animationPopUp);
		}
		else
		{
			titrePopup.setText(titre);
			messagePopUp.setText(message);
			imagePopUp.setImageResource(image);
			animationPopUp = new AnimationSet(true);

			TranslateAnimation animationBas1 = new TranslateAnimation(0, 0, 0, -150);
			animationBas1.setDuration(1000);
			animationPopUp.addAnimation(animationBas1);

			TranslateAnimation animationBas2 = new TranslateAnimation(0, 0, 0, 150);
			animationBas2.setDuration(1000);
			animationBas2.setStartOffset(1500);
			animationPopUp.addAnimation(animationBas2);

			layoutPopUP.setAnimation(animationPopUp);

		}
	}

	/**
	 * Same two-step slide for the top warning popup, but it moves down first (42 px on mdpi, 65 px
	 * elsewhere) and then back up; only onFocusChange calls it.
	 */
	private void affichagePopUpH(String titre, String message, int image)
	{
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		int densityDpi = metrics.densityDpi;
		Log.d("FYEO", "Densitu : " + densityDpi);
		if (densityDpi == DisplayMetrics.DENSITY_MEDIUM)
		{
			titrePopupH.setText(titre);
			messagePopUpH.setText(message);
			imagePopUpH.setImageResource(image);
			animationPopUpH = new AnimationSet(true);

			TranslateAnimation animationBas1 = new TranslateAnimation(0, 0, 0, 42);
			animationBas1.setDuration(1000);
			animationPopUpH.addAnimation(animationBas1);

			TranslateAnimation animationBas2 = new TranslateAnimation(0, 0, 0, -42);
			animationBas2.setDuration(1000);
			animationBas2.setStartOffset(1500);
			animationPopUpH.addAnimation(animationBas2);

			layoutPopUPH.setAnimation(animationPopUpH);
		}
		else
		{
			titrePopupH.setText(titre);
			messagePopUpH.setText(message);
			imagePopUpH.setImageResource(image);
			animationPopUpH = new AnimationSet(true);

			TranslateAnimation animationBas1 = new TranslateAnimation(0, 0, 0, 65);
			animationBas1.setDuration(1000);
			animationPopUpH.addAnimation(animationBas1);

			TranslateAnimation animationBas2 = new TranslateAnimation(0, 0, 0, -65);
			animationBas2.setDuration(1000);
			animationBas2.setStartOffset(1500);
			animationPopUpH.addAnimation(animationBas2);

			layoutPopUPH.setAnimation(animationPopUpH);

		}
	}


	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after)
	{

	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count)
	{

	}

	/**
	 * Finds the changed field by comparing the hash code of each field's Editable with that of s,
	 * recolors that field and sets its flag, then refreshes the button whichever field changed.
	 */
	@Override
	public void afterTextChanged(Editable s)
	{


		if (mEditTextEmail.getText().hashCode() == s.hashCode())
		{
			// Empty text fails the pattern, so clearing the e-mail turns its flag false and
			// disables the button.
			boolean emailValide = Patterns.EMAIL_ADDRESS.matcher(mEditTextEmail.getText()).matches();

			if (emailValide)
			{
				mEditTextEmail.setTextColor(Color.BLACK);
				texteDansEmail = true;
			}
			else
			{
				mEditTextEmail.setTextColor(Color.RED);
				texteDansEmail = false;
			}
		}

		if (mEditTextLogin.getText().hashCode() == s.hashCode())
		{
			// Example: "ab" has length 2, so the text turns red and the flag is false; "abc" turns
			// black and passes.
			if (mEditTextLogin.getText().length() < 3)
			{
				texteDansLogin = false;
				mEditTextLogin.setTextColor(Color.RED);
			}
			else
			{
				mEditTextLogin.setTextColor(Color.BLACK);
				texteDansLogin = true;
			}
		}

		checkEditTexts();


	}

	/**
	 * Greys out and disables the button unless both flags hold; runs after every text change, so
	 * the button follows the latest edit.
	 */
	private void checkEditTexts()
	{
		if (texteDansLogin && texteDansEmail)
		{
			mButtonOK.setEnabled(true);
			mButtonOK.setTextColor(getResources().getColor(R.color.noir));
		}
		else
		{
			mButtonOK.setEnabled(false);
			mButtonOK.setTextColor(getResources().getColor(R.color.gris188));
		}
	}

	/**
	 * Acts only when a field loses focus, so warnings appear as the user leaves an invalid field,
	 * not while typing. A field left untouched still warns, because its flag starts false.
	 */
	@Override
	public void onFocusChange(View v, boolean hasFocus)
	{
		if (v == mEditTextEmail && !hasFocus)
		{
			if (!texteDansEmail) affichagePopUpH(mContext.getString(R.string.error), mContext.getString(R.string.emailError), R.drawable.erreur);
		}

		if (v == mEditTextLogin && !hasFocus)
		{
			if (!texteDansLogin) affichagePopUpH(mContext.getString(R.string.error), mContext.getString(R.string.loginLength), R.drawable.erreur);
			Log.d("FYEO", "Plus de focus pour le login");
		}
	}

	@Override
	public void onStart()
	{
		super.onStart();
		// Sends the app-view hit on every start, including a return from the background, using the
		// screen name set in onCreate.
		MyApp.getGaTracker().send(MapBuilder.createAppView().build());
	}
}
