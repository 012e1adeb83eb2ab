/*
 * Fragment that shows the user's inbox messages in a list and keeps MainActivity's inbox and
 * invitation counters up to date. onCreateView sends a Volley GET for the messages and stores the
 * parsed ListeMessage in the shared SingletonData. It then switches between the list and the "no
 * message" layout and rebuilds the adapter. Each successful message load chains a second GET for
 * invitations, whose count goes to MainActivity. A 401 from either request sends a local
 * "Event_LOGOUT" broadcast. onAttach registers the fragment with MainActivity and checks for a
 * token, and onDetach cancels every request tagged with this fragment.
 */
package com.zalnonor.fyeo.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;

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
import com.zalnonor.fyeo.activity.LectureMSG;
import com.zalnonor.fyeo.activity.MainActivity;
import com.zalnonor.fyeo.adapters.InboxListViewAdapter;
import com.zalnonor.fyeo.modeles.ListeInvitation;
import com.zalnonor.fyeo.modeles.ListeMessage;
import com.zalnonor.fyeo.modeles.Msgs;
import com.zalnonor.fyeo.modeles.UserInfo;
import com.zalnonor.fyeo.utilitaires.Fichier_URLS;
import com.zalnonor.fyeo.utilitaires.NetworkUtil;
import com.zalnonor.fyeo.utilitaires.VolleyErrorHelper;
import com.zalnonor.fyeo.utilitaires.VolleySingleton;
import com.google.analytics.tracking.android.MapBuilder;

import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class Inbox extends Fragment {

	private View view;
	private RelativeLayout layoutWaiting;
	private RelativeLayout layoutPopUP;
	private ListView mListView;
	private RelativeLayout layoutPasDeMessage;
	private InboxListViewAdapter mInboxListViewAdapter = null;
	/**
	 * Shared store that every handler here reads and writes: the auth token and app version used
	 * for headers, the message list and the invitation list.
	 */
	private SingletonData mSingletonData = SingletonData.initSingleton(getActivity());
	/**
	 * Set in onAttach when reading the auth token throws; while true, onCreateView skips the
	 * initial message load.
	 */
	private boolean isActivityCrash = false;
	/**
	 * Shared by all three requests: a 30000 ms initial timeout with up to 2 retries. Volley's
	 * backoff multiplier of 1 doubles the timeout on each retry, so the attempts wait 30 s, 60 s
	 * and 120 s.
	 */
	RetryPolicy retryPolicy = new DefaultRetryPolicy(
	        30000,
	        2,
	        1);

	/**
	 * Two-stage slide built in onCreateView: it moves up 199 px over 1 s, then after a 1.5 s
	 * offset moves back down 199 px over 1 s.
	 */
	private AnimationSet animationPopUp;


	//Création de la vue
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// onCreate runs after onAttach, so getActivity() is available here; the host must have an
		// action bar.
		getActivity().getActionBar().setHomeButtonEnabled(true);
		getActivity().setTitle("INBOX");
		setHasOptionsMenu(true);
		// Sets the screen name field on the tracker, so the app-view hit sent in each onStart
		// carries "INBOX-ANDROID".
		MyApp.getGaTracker().set("&cd", "INBOX-ANDROID");


	}
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater){
		inflater.inflate(R.menu.main, menu);
		super.onCreateOptionsMenu(menu, inflater);  
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.fragment_inbox, container, false);
		layoutWaiting = (RelativeLayout) view.findViewById(R.id.layoutWaitingInbox);
		layoutPopUP = (RelativeLayout) view.findViewById(R.id.layoutPopUpInbox);
		layoutPasDeMessage = (RelativeLayout) view.findViewById(R.id.layoutPasDemessage);
		mListView = (ListView)view.findViewById(R.id.listViewMessagesInbox);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The adapter's items are Msgs; the message id and the row position are both
				// passed to LectureMSG.
				Msgs entry = (Msgs)parent.getAdapter().getItem(position);
				Intent intent = new Intent(getActivity(), LectureMSG.class);
				int message = entry.getMid();
				intent.putExtra(LectureMSG.ARG_ID_MSG, message);
				intent.putExtra(LectureMSG.ARG_ID_LISTVIEW, position);
				// The request code ARG_ACTIVITY is matched in onActivityResult. Calling
				// startActivityForResult on the fragment routes the result back to this fragment.
				startActivityForResult(intent, LectureMSG.ARG_ACTIVITY);
				// Applied right after starting the activity so the new screen slides in from the
				// right.
				getActivity().overridePendingTransition(R.anim.right_in, R.anim.left_out);
			}
		});

		animationPopUp = new AnimationSet(true);
		// Both translations use absolute pixels, so the distance does not scale with screen
		// density; the first runs from 0 to 1000 ms.
		TranslateAnimation animation0 = new TranslateAnimation(
				Animation.ABSOLUTE,0,
				Animation.ABSOLUTE,0,
				Animation.ABSOLUTE,0,
				Animation.ABSOLUTE,-199);
		animation0.setDuration(1000);
		animationPopUp.addAnimation(animation0);
		TranslateAnimation animation = new TranslateAnimation(
				Animation.ABSOLUTE, 0,
				Animation.ABSOLUTE, 0,
				Animation.ABSOLUTE, 0,
				Animation.ABSOLUTE, 199);

		animation.setDuration(1000);

		// The 1500 ms offset keeps the panel raised for 500 ms before the return slide, which ends
		// at 2500 ms.
		animation.setStartOffset(1500);

		animationPopUp.addAnimation(animation);


		// When no token could be read in onAttach, the view is built without any network call and
		// the list stays as inflated.
		if(isActivityCrash == false){
			Log.d("FYEO","Dans ONcreate INBOX, on a le token");
			// Clears the "send" flag in the shared store before the inbox starts loading.
			mSingletonData.setDansSend(false);
			appelChargementMessages();
		}
		
		Log.d("FYEO","ON Create fragment INBOX");
		return view;
	}
	//Mise à jour de l'affichage de la liste des messages
	public void modificationAffichage(boolean actif){
		Log.d("FYEO", "Dans modification Affichage messages");
		if(actif){
			// Only the empty-list branch posts its work through runOnUiThread; the non-empty
			// branch touches the views directly on the calling thread.
			if(mSingletonData.getListeMessage().getMsgs().size() == 0){
				getActivity().runOnUiThread(new Runnable() {
					public void run() {
						mListView.setVisibility(View.INVISIBLE);  
						layoutPasDeMessage.setVisibility(View.VISIBLE);
						reactualisationListe();
					}
				});
			}else{
				mListView.setVisibility(View.VISIBLE);
				layoutPasDeMessage.setVisibility(View.INVISIBLE);
				reactualisationListe();
			}

		}
	}
	//Appel API qui récupère la liste des messages
	public void appelChargementMessages(){
		Log.d("FYEO", "Chargement liste messages");
		// Success path: parse into the shared list, update views, then request invitations. The
		// error path hides the spinner and never requests invitations.
		JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.GET,Fichier_URLS._urlListMessage,null, new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject jsonObject) {
				Log.i("FYEO", " JSON recup messages INBOX");
				if(jsonObject != null){
					// The new list is created from the response before the count is read, so the
					// size logged and tested below is the fresh one.
					mSingletonData.creationListeMessage();
					mSingletonData.setListeMessage(new ListeMessage(jsonObject));
					Log.i("FYEO", " JSON recup messages json : "+mSingletonData.getListeMessage().getMsgs().size());
					// Visibility is set here and again in modificationAffichage; for example, 0
					// messages hides the list and shows the empty layout.
					if(mSingletonData.getListeMessage().getMsgs().size() == 0){
						mListView.setVisibility(View.INVISIBLE);
						layoutPasDeMessage.setVisibility(View.VISIBLE);
						modificationAffichage(true);
					}else{
						mListView.setVisibility(View.VISIBLE);
						layoutPasDeMessage.setVisibility(View.INVISIBLE);
						modificationAffichage(true);
					}
				}else{
					Log.i("FYEO", " json  VIDE");
				}
				// Runs even when the body was null, so the invitation counter is refreshed after
				// every successful message response.
				appelListeInvitation();
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError volleyError) {
				Log.d("RUNRUNRUN","Erreur messages inbox : "+volleyError.getLocalizedMessage());
				Log.d("RUNRUNRUN",VolleyErrorHelper.getMessage(volleyError, getActivity())); 
				// VolleyErrorHelper reduces the error to a string; only the exact text "401"
				// triggers the logout broadcast.
				if(VolleyErrorHelper.getMessage(volleyError, getActivity()).equals("401")){
					getActivity().runOnUiThread(new Runnable() {
						public void run() {

							Intent i = new Intent("Event_LOGOUT");
							i.putExtra("message",  "LOGOUT");
							LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(i);

						}
					});
				}

				// The spinner shown before the request was queued is hidden on every error.
				layoutWaiting.setVisibility(View.INVISIBLE);  
			}
		}){

			@Override
			public Map<String, String> getHeaders() throws AuthFailureError {
				HashMap<String, String> headers = new HashMap<String, String>();
				headers.put("Content-Type", "application/json");
				headers.put("X-FYEO-API-Key",mSingletonData.getUserAuthToken().getAuthToken());
				headers.put("X-FYEO-API-Version",mSingletonData.getAppVersion());
				headers.put("X-FYEO-User-agent", "android");
				return headers;
			}
			@Override
			protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
				// This override runs on a Volley worker thread, which is why each view change and
				// broadcast below is posted to the UI thread.
				if(response.statusCode == HttpURLConnection.HTTP_UNAUTHORIZED){
					getActivity().runOnUiThread(new Runnable() {
						public void run() {
							Intent i = new Intent("Event_LOGOUT");
							i.putExtra("message",  "LOGOUT");
							LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(i);
						}
					});
				}else if(response.statusCode == HttpURLConnection.HTTP_OK){
					
				}else{
					getActivity().runOnUiThread(new Runnable() {
						public void run() {
							mListView.setVisibility(View.INVISIBLE);  
							layoutPasDeMessage.setVisibility(View.VISIBLE);
						}
					});
				}
				Log.d("FYEO","Parse response inboxREcupMessage :"+response.statusCode);
					return super.parseNetworkResponse(response);
			}

		};
		RequestQueue volleyRequestQueue = VolleySingleton.getInstance(getActivity()).getRequestQueue();
		// Shown before the request is queued. It is hidden by the message error handler or by the
		// invitation response.
		layoutWaiting.setVisibility(View.VISIBLE);  
		// The fragment is the tag, so cancelAll(this) in onDetach drops this request if the
		// fragment goes away first.
		jsonObjectRequest.setTag(this);
		jsonObjectRequest.setRetryPolicy(retryPolicy);
		volleyRequestQueue.add(jsonObjectRequest);
	}
	// Appel à l'API qui ramène la liste des invitations pour mettre à jour le compteur des invitations et la liste
	private void appelListeInvitation(){
		// Without a connection no invitation request is sent and the invitation counter is left
		// unchanged.
		if(NetworkUtil.getConnectivityStatus(getActivity()) == NetworkUtil.TYPE_CONNECTED){
			JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.GET,Fichier_URLS._urlListInvitationContact,null, new Response.Listener<JSONObject>() {
				@Override
				public void onResponse(JSONObject jsonObject) {
					if(jsonObject != null){
						Log.d("FYEO", "Avant creation Listinvit : ");
						// Replaces the shared invitation list with the parsed one before the
						// counter reads its size.
						mSingletonData.creationListeInvitation();
						mSingletonData.setListeInvitation(new ListeInvitation(jsonObject));
						Log.d("FYEO", "Liste invitation : "+mSingletonData.getListeInvitation().getInvitations().size());
					}else{
						Log.i("FYEO", " json  VIDE");
					}
					// The spinner is hidden and the counter updated even when the body was null,
					// so the counter then reflects the previous list.
					layoutWaiting.setVisibility(View.INVISIBLE); 
					updateCompteurInvitation();
				}
			}, new Response.ErrorListener() {
				@Override
				public void onErrorResponse(VolleyError volleyError) {
					Log.d("FYEO","Erreur invit inbox : "+volleyError.getLocalizedMessage());
					Log.d("FYEO",VolleyErrorHelper.getMessage(volleyError,getActivity())); 
					if(VolleyErrorHelper.getMessage(volleyError, getActivity()).equals("401")){
						getActivity().runOnUiThread(new Runnable() {
							public void run() {

								Intent i = new Intent("Event_LOGOUT");
								i.putExtra("message",  "LOGOUT");
								LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(i);

							}
						});
					}

				}
			}){

				@Override
				public Map<String, String> getHeaders() throws AuthFailureError {
					HashMap<String, String> headers = new HashMap<String, String>();
					headers.put("Content-Type", "application/json");
					headers.put("X-FYEO-API-Key",mSingletonData.getUserAuthToken().getAuthToken());
					headers.put("X-FYEO-API-Version",mSingletonData.getAppVersion());
					headers.put("X-FYEO-User-agent", "android");
					return headers;
				}
				@Override
				protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
					if(response.statusCode == HttpURLConnection.HTTP_UNAUTHORIZED){
						getActivity().runOnUiThread(new Runnable() {
							public void run() {

								Intent i = new Intent("Event_LOGOUT");
								i.putExtra("message",  "LOGOUT");
								LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(i);

							}
						});
					}
					Log.d("FYEO","Parse response recup invit inbox :"+response.statusCode);
					// A 2-byte body, such as an empty JSON object, makes this worker-thread method
					// hide the spinner and refresh the counter itself, posting both to the UI
					// thread.
					if(response.data.length == 2){
						getActivity().runOnUiThread(new Runnable() {
							public void run() {
								layoutWaiting.setVisibility(View.INVISIBLE);
								updateCompteurInvitation();
							}
						});
					}
					return super.parseNetworkResponse(response);


				}

			};
			RequestQueue volleyRequestQueue = VolleySingleton.getInstance(getActivity()).getRequestQueue();
			layoutWaiting.setVisibility(View.VISIBLE);  
			jsonObjectRequest.setRetryPolicy(retryPolicy);
			jsonObjectRequest.setTag(this);
			volleyRequestQueue.add(jsonObjectRequest);
		} 
	}
	/**
	 * Reads the invitation count from the shared store and pushes it to MainActivity's contact
	 * badge.
	 */
	private void updateCompteurInvitation(){
		try{
			// The counter follows the list, so zero invitations hide it; a tab already left has no
			// badge to update. Any exception, such as a null list, resets it to 0.
			if(isAdded())
			((MainActivity)getActivity()).updateCompteurContact(mSingletonData.getListeInvitation().getInvitations().size());
		}catch(Exception e){
			((MainActivity)getActivity()).updateCompteurContact(0);
		}
	}

	//Re création de la liste des messages
	private void reactualisationListe(){
		Log.d("FYEO","dans Messages ReactualisationListe : ");
		// A new adapter is built on each refresh instead of updating the old one. The inbox badge
		// is set to the message count, for example 3 messages gives 3.
		mInboxListViewAdapter = new InboxListViewAdapter(getActivity(), mSingletonData.getListeMessage());
		mListView.setAdapter(mInboxListViewAdapter);
		((MainActivity)getActivity()).updateCompteurInbox(mSingletonData.getListeMessage().getMsgs().size());
		mInboxListViewAdapter.notifyDataSetChanged();
	}
	//Retour de LectureMSG
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.d("FYEO","ON activityResult Fragment REquestCode : "+requestCode + " ResultCode : "+resultCode);
		// LectureMSG.ARG_ACTIVITY is the request code used in onItemClick. RESULT_OK refreshes the
		// inbox badge and switches MainActivity to the send tab; result code 50 reloads the whole
		// list.
		switch (requestCode) {
		case LectureMSG.ARG_ACTIVITY:
			if(resultCode == Activity.RESULT_OK){
				Log.d("FYEO","Result OK");
				((MainActivity)getActivity()).updateCompteurInbox(mSingletonData.getListeMessage().getMsgs().size());
				((MainActivity)getActivity()).changeTabSend();
			}if(resultCode == 50 ){
				Log.d("FYEO","Creation adapteur OK");
				appelChargementMessages();
			}

			break;
		// Request code 0 is only logged; other codes fall through with no action.
		case 0 : 
			Log.d("FYEO","Autre retour");
			break;

		}
	}

	/**
	 * The casts require the host to be MainActivity. It gets a reference to this fragment and its
	 * "in inbox" flag is raised here and cleared in onDetach.
	 */
	public void onAttach( Activity activity ) {
		super.onAttach(activity);
		((MainActivity)activity).fragmentInBox = this;
		((MainActivity)activity).setDansInbox(true);
		Log.d("FYEO", "Attach Inbox : Activity"+activity);
		try{
			Log.d("FYEO", "Try dans attach");
			// Only a probe: any exception while reading the token, such as a missing token object,
			// marks the session as unusable for onCreateView.
			mSingletonData.getUserAuthToken().getAuthToken();
			isActivityCrash = false;
		}catch(Exception ex){
			Log.d("FYEO", "Catch dans attach : "+ex.getLocalizedMessage());
			isActivityCrash = true;}
	}
	@Override
	public void onDestroyView() {
		Log.d("FYEO", "ondestroy view Inbox");
		super.onDestroyView();
	}
	@Override
	public void onDestroy() {
		Log.d("FYEO", "ondestroy Inbox");
		super.onDestroy();
	}

	@Override 
	public void onDetach(){
		Log.d("FYEO", "Suppression requete Detach Inbox");
		// Drops every queued or running request tagged with this fragment, so their callbacks
		// cannot touch views after detach.
		VolleySingleton.getInstance(getActivity()).getRequestQueue().cancelAll(this);
		((MainActivity)getActivity()).setDansInbox(false);
		super.onDetach();
	}



	@Override
	public void onStart() {
		super.onStart();
		Log.d("FYEO","On Start Fragment INBOX");
		// Sends an app-view hit each time the fragment starts, using the screen name set in
		// onCreate.
		MyApp.getGaTracker().send(MapBuilder.createAppView().build());
	}
	@Override
	public void onResume() {
		Log.d("FYEO","On resume Fragment INBOX");
		super.onResume();
	}
	//Récupération des informations de l'utilisateur
	private void getUserInfo(){
		if(NetworkUtil.getConnectivityStatus(getActivity()) == NetworkUtil.TYPE_CONNECTED){
			JsonObjectRequest  jsonObjectRequest = new JsonObjectRequest(Request.Method.GET, Fichier_URLS._urlInfo ,null, new Response.Listener<JSONObject>() {
				@Override
				public void onResponse(JSONObject jsonObject) {
					if(jsonObject != null){
						mSingletonData.setUserInfo(new UserInfo(jsonObject));
						Log.d("FYEO", "Réponse INFO JSON : "+mSingletonData.getUserInfo().getDisplayName());
						mSingletonData.setConnexion(true);
						Log.d("FYEO", "Appel chargement depuis getinfo");
						appelChargementMessages();
					}else{
						Log.i("FYEO", " json  VIDE");
					}
					layoutWaiting.setVisibility(View.INVISIBLE);    
				}
			}, new Response.ErrorListener() {
				@Override
				public void onErrorResponse(VolleyError volleyError) {
					Log.d("FYEO","Erreur : "+volleyError.getLocalizedMessage());
					Log.d("FYEO","Reponse inbox: "+VolleyErrorHelper.getMessage(volleyError,getActivity()));
					if(VolleyErrorHelper.getMessage(volleyError, getActivity()).equals("401")){}
					// This runs for every error, whatever status VolleyErrorHelper reports.
					mSingletonData.enregistrementTokenFYEOID(getActivity(), "");
					layoutWaiting.setVisibility(View.INVISIBLE);    
				}
			}){

				@Override
				public Map<String, String> getHeaders() throws AuthFailureError {
					HashMap<String, String> headers = new HashMap<String, String>();
					headers.put("Content-Type", "application/json");
					headers.put("X-FYEO-API-Key",mSingletonData.getUserAuthToken().getAuthToken());
					headers.put("X-FYEO-API-Version",mSingletonData.getAppVersion());
					headers.put("X-FYEO-User-agent", "android");
					return headers;
				}

			};
			RequestQueue volleyRequestQueue = VolleySingleton.getInstance(getActivity()).getRequestQueue();

			// This request has no tag, so onDetach's cancelAll(this) does not cancel it, and no
			// spinner is shown before it is sent.
			jsonObjectRequest.setRetryPolicy(retryPolicy);
			volleyRequestQueue.add(jsonObjectRequest);
		} else{
			Log.d("FYEO","PAs de réseau");
		}
	}
}
