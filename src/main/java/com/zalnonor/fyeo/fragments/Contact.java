package com.zalnonor.fyeo.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationSet;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SearchView;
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
import com.zalnonor.fyeo.adapters.ContactListAdapter;
import com.zalnonor.fyeo.adapters.ContactListInvitationAdapter;
import com.zalnonor.fyeo.utilitaires.Fichier_URLS;
import com.zalnonor.fyeo.utilitaires.NetworkUtil;
import com.zalnonor.fyeo.utilitaires.VolleyErrorHelper;
import com.zalnonor.fyeo.utilitaires.VolleySingleton;
import com.google.analytics.tracking.android.MapBuilder;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Fragment listing the user's contacts, with pending invitations above them. It registers itself
 * with MainActivity on attach and talks to the contact service through Volley.
 */
public class Contact extends Fragment {

	// Instance de singleton Data
	private SingletonData mSingletonData = SingletonData.getInstance();

	// VIEW
	private RelativeLayout layoutPopUP;
	private ImageView imagePopUp;
	private TextView titrePopup;
	private TextView messagePopUp;
	private RelativeLayout layoutWaiting;
	private LinearLayout layoutAjoutContact;
	private ListView listViewContact;
	private ListView listViewAjoutContact;
	private AnimationSet animationPopUp;
	private SearchView mSearchView;
	
	/**
	 * True only while the search action view is expanded.
	 */
	public boolean dansLaRecherche;

	// Adapter
	private ContactListAdapter mContactListAdapter;
	private ContactListInvitationAdapter mContactListInvitationAdapter;

	// ACTIONMODE
	private ActionMode mActionMode;
	private int currentPosition;
	/**
	 * Set in onAttach when the auth token cannot be read. While true, onCreateView inflates the
	 * layout but loads no contacts or adapters.
	 */
	private boolean isActivityCrash = false;
	private Contact contactThis;

	// policy
	RetryPolicy retryPolicy = new DefaultRetryPolicy(30000, 2, 1f);

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Set up ActionBar
		getActivity().getActionBar().setHomeButtonEnabled(true);
		getActivity().setTitle("CONTACTS");

		// SearchView
		setHasOptionsMenu(true);

		// GA
		MyApp.getGaTracker().set("&cd", "CONTACT-ANDROID");
		// /GA

	}

	// SearchView
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.menu_contact, menu);
		Log.d("FYEO", "ONCREATE MENU contact");

		// Recuperation du search view
		MenuItem itemSearch = menu.findItem(R.id.menu_search);
		mSearchView = (SearchView) itemSearch.getActionView();
		mSearchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

			@Override
			public boolean onQueryTextSubmit(String query) {
				Log.d("FYEO", "Requete : " + query);
				// The filter runs both on submit and on every keystroke.
				mContactListAdapter.getFilter().filter(query);

				return true;
			}

			@Override
			public boolean onQueryTextChange(String newText) {
				Log.d("FYEO", "texte recherche : " + newText);
				mContactListAdapter.getFilter().filter(newText);

				return true;
			}
		});

		itemSearch.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
			@Override
			public boolean onMenuItemActionExpand(MenuItem menuItem) {

				Log.d("FYEO", "Menu search expand");
				dansLaRecherche = true;
				return true;
			}

			@Override
			public boolean onMenuItemActionCollapse(MenuItem menuItem) {

				Log.d("FYEO", "Menu search colapse :" );
				dansLaRecherche = false;
				// A fresh adapter over the full singleton list drops any filter applied while
				// searching.
				mContactListAdapter = new ContactListAdapter(getActivity(), mSingletonData.getListeContact(), contactThis);
				listViewContact.setAdapter(mContactListAdapter);
				mContactListAdapter.notifyDataSetChanged();
				return true;
			}
		});

		super.onCreateOptionsMenu(menu, inflater);
	}

	// Gestion des clicks sur les items du menu
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		boolean result = true;

		// Only the search item is consumed here. Returning false lets other handlers process the
		// rest.
		switch (item.getItemId()) {
		case R.id.menu_search:

			break;

		default:
			result = false;
			break;
		}

		return result;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Charge le layout a afficher quand on click sur l'item du menu
		View view = inflater.inflate(R.layout.fragment_contact, container, false);

		// Recuperation des ele,ts dans le layout
		layoutPopUP = (RelativeLayout) view.findViewById(R.id.layoutPopUpLogin);
		imagePopUp = (ImageView) view.findViewById(R.id.imageViewErreurConnexion);
		titrePopup = (TextView) view.findViewById(R.id.textViewTitrePopUpConnexion);
		messagePopUp = (TextView) view.findViewById(R.id.textViewMessagePopUpConnexion);
		layoutWaiting = (RelativeLayout) view.findViewById(R.id.layoutWaitingLogin);
		layoutAjoutContact = (LinearLayout) view.findViewById(R.id.layoutAjoutContact);
		listViewAjoutContact = (ListView) view.findViewById(R.id.listViewAjoutContact);
		listViewContact = (ListView) view.findViewById(R.id.listViewContact);
		// initialisation reference this

		contactThis = this;
		
		dansLaRecherche = false;

		// Lists are only loaded when onAttach could read the auth token.
		if (!isActivityCrash) {

			// Recuperation des contact de la liste contact de singleton
			Log.d("FYEO", "Appel Chargement SG");
			mSingletonData.chargementListeContact(false);
			mContactListAdapter = new ContactListAdapter(getActivity(), mSingletonData.getListeContact(), contactThis);
			listViewContact.setAdapter(mContactListAdapter);
			

			// appel verification nombre invitation
			modificationAffichage();
			// Leaving this screen state clears the send flag in the singleton.
			mSingletonData.setDansSend(false);

		}

		return view;
	}

	/**
	 * Rebuilds both list adapters from the singleton, hides the waiting overlay and updates the
	 * invitation counter in MainActivity. It is called from onCreateView and again after an
	 * invitation is accepted.
	 */
	public void modificationAffichage() {
		// laisser le else avant le catch le catch est la pour dans le cas ou
		// on est dans la reception de la liste contact et que l'on fait
		// plusieurs appels et donc le service on besoin de cette partie de
		// code dans 2 reponses différente

		try {
			// Any exception while reading the invitation list lands in the catch below, which
			// shows the same screen as "no invitations".
			if (mSingletonData.getListeInvitation().getInvitations().size() > 0) {
				Log.d("FYEO", "On a une invitation");
				layoutWaiting.setVisibility(View.INVISIBLE);

				// permet d'avoir une liste défant avec les invitations avant
				// celle des contact en attente
				mContactListInvitationAdapter = new ContactListInvitationAdapter(getActivity(), mSingletonData.getListeInvitation(), Contact.this);
				listViewAjoutContact.setAdapter(mContactListInvitationAdapter);

				// création de l'adapter du contact
				mContactListAdapter = new ContactListAdapter(getActivity(), mSingletonData.getListeContact(), Contact.this);
				listViewContact.setAdapter(mContactListAdapter);

				layoutAjoutContact.setVisibility(View.VISIBLE);
				// Changement nombre invitation
				((MainActivity) getActivity()).updateCompteurContact(mSingletonData.getListeInvitation().getInvitations().size());

			} else {

				Log.d("FYEO", "Else pas  invit");
				layoutWaiting.setVisibility(View.INVISIBLE);

				// création de l'adapter du contact permet d'avoir une liste
				// défant avec les invitations avant celle des contact en
				// attente
				mContactListAdapter = new ContactListAdapter(getActivity(), mSingletonData.getListeContact(), contactThis);
				listViewContact.setAdapter(mContactListAdapter);

				layoutAjoutContact.setVisibility(View.GONE);
				// changement nombre invitation
				((MainActivity) getActivity()).updateCompteurContact(0);
			}
		} catch (Exception e) {
			Log.d("FYEO", "Catch size invit");
			layoutWaiting.setVisibility(View.INVISIBLE);

			// création de l'adapter du contact permet d'avoir une liste défaut
			// avec les invitations avant celle des contact en attente
			mContactListAdapter = new ContactListAdapter(getActivity(), mSingletonData.getListeContact(), contactThis);
			listViewContact.setAdapter(mContactListAdapter);

			layoutAjoutContact.setVisibility(View.GONE);
			// Changement nombre invitation
			((MainActivity) getActivity()).updateCompteurContact(0);
		}

	}

	/**
	 * The position stored here is the one suppressionItem deletes.
	 */
	public void appelLongClick(int position) {
		currentPosition = position;
		Log.d("FYEO", "Avant appel activity longclick");
		// The returned ActionMode is kept so onDetach can finish it.
		mActionMode = getActivity().startActionMode(((MainActivity) getActivity()).mActionModeCallback);
	}

	public void appelClickAdapter(int position) {
		// Tapping a contact collapses an open search view.
		if (!mSearchView.isIconified()) {
			mSearchView.setIconified(true);
		}
	}

	public void suppressionItem() {
		// currentPosition starts at 0, so this only rejects negative positions.
		if (currentPosition >= 0) {
			Log.d("FYEO", "Suppression position" + currentPosition);

			int status = NetworkUtil.getConnectivityStatus(getActivity());

			/** MODE ONLINE on a le réseau */
			if (status == NetworkUtil.TYPE_CONNECTED) {
				Log.d("FYEO", "On a le reseau");

				// Url
				String str = Fichier_URLS._urlDeleteContact;

				// On recupere le cid du contact qui est dans la ligne
				str += mSingletonData.getListeContact().getContacts().get(currentPosition).getCid();

				// Appel volley pour suppression contact
				JsonObjectRequest jsObjectRequest = new JsonObjectRequest(Request.Method.POST, str, null, new Response.Listener<JSONObject>() {

					@Override
					public void onResponse(JSONObject response) {

					}
				}, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {
						Log.d("FYEO", "Error : " + error.getLocalizedMessage());
						layoutWaiting.setVisibility(View.INVISIBLE);

						// A 401 from the service sends a local logout broadcast. It is posted to
						// the UI thread because Volley error callbacks may come from elsewhere.
						if (VolleyErrorHelper.getMessage(error, getActivity()).equals("401")) {
							getActivity().runOnUiThread(new Runnable() {
								@Override
								public void run() {
									Intent intent = new Intent("Event_LOGOUT");
									// You can also include some extra data.
									intent.putExtra("message", "LOGOUT");
									LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
								}
							});
						}
					}

				}) {
					@Override
					public Map<String, String> getHeaders() throws AuthFailureError {
						Map<String, String> headers = new HashMap<String, String>();
						headers.put("Content-Type", "application/json");
						// Headers are built when the request is sent, so the token in the
						// singleton at that moment is used.
						headers.put("X-FYEO-API-Key", mSingletonData.getUserAuthToken().getAuthToken());
						headers.put("X-FYEO-API-Version", mSingletonData.getAppVersion());
						headers.put("X-FYEO-User-agent", "android");
						return headers;
					}

					@Override
					protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {

						// Volley calls parseNetworkResponse on a worker thread, so the list and
						// the UI are only changed through runOnUiThread. currentPosition is read
						// again at this point, so it must still index the same contact when the
						// response arrives.
						if (response.statusCode == 204) {
							Log.d("FYEO", "Contact supprimé : " + mSingletonData.getListeContact().getContacts().get(currentPosition).getCid());

							// recharger l'adapter
							getActivity().runOnUiThread(new Runnable() {

								@Override
								public void run() {
									// supprimer de la liste
									mSingletonData.getListeContact().getContacts().remove(currentPosition);
									// recharger l'adapter
									mContactListAdapter.notifyDataSetChanged();
									layoutWaiting.setVisibility(View.INVISIBLE);
								}
							});

						} else {

							Log.d("FYEO", "Erreur : " + response.statusCode + " Donnees :" + response.toString());

							getActivity().runOnUiThread(new Runnable() {
								@Override
								public void run() {
									layoutWaiting.setVisibility(View.INVISIBLE);
								}
							});

						}

						return super.parseNetworkResponse(response);
					}
				};

				// recuperation de l'instance de volley
				RequestQueue requestQueue = VolleySingleton.getInstance(getActivity()).getRequestQueue();
				// The overlay is shown before the request is queued. parseNetworkResponse hides it
				// for both success and other status codes, the error listener on a failure.
				layoutWaiting.setVisibility(View.VISIBLE);

				// est ajouter a la queue ; onDetach annule les requetes de ce tag
				jsObjectRequest.setTag(this);
				jsObjectRequest.setRetryPolicy(retryPolicy);
				requestQueue.add(jsObjectRequest);

			} else { // Si pas de reseau

				Log.d("FYEO", "Pas de réseau");

			}
		}
	}

	public void envoiMessageDepuisContact(int idContact) {
		int positionReelle = -1;
		mSingletonData.setDepuisContact(true);

		// Linear search by cid. If no contact matches, -1 is passed on as the position.
		for (int i = 0; i < mSingletonData.getListeContact().getContacts().size(); i++) {
			if (mSingletonData.getListeContact().getContacts().get(i).getCid() == idContact) {
				positionReelle = i;
				break;
			}
		}

		mSingletonData.setNumeroContactDepuisContact(positionReelle);

		// Envoie de latype du message
		mSingletonData.setMessageTxt(true);
		mSingletonData.setMessageSmiley(false);
		mSingletonData.setMessagePhoto(false);

		// Appel auprès du provider pour changer l'onglet
		((MainActivity) getActivity()).changeTabSend();

	}

	/**
	 * Same as envoiMessageDepuisContact, but selects the smiley message type.
	 */
	public void envoiSmileyDepuisContact(int idContact) {
		int positionReelle = -1;
		mSingletonData.setDepuisContact(true);

		for (int i = 0; i < mSingletonData.getListeContact().getContacts().size(); i++) {
			if (mSingletonData.getListeContact().getContacts().get(i).getCid() == idContact) {
				positionReelle = i;
				break;
			}
		}

		mSingletonData.setNumeroContactDepuisContact(positionReelle);

		// Envoie de latype du message
		mSingletonData.setMessageSmiley(true);
		mSingletonData.setMessagePhoto(false);
		mSingletonData.setMessageTxt(false);

		// Appel auprès du provider pour changer l'onglet
		((MainActivity) getActivity()).changeTabSend();

	}

	/**
	 * Same as envoiMessageDepuisContact, but selects the photo message type.
	 */
	public void envoiPhotoDepuisContact(int idContact) {
		int positionReelle = -1;
		mSingletonData.setDepuisContact(true);

		for (int i = 0; i < mSingletonData.getListeContact().getContacts().size(); i++) {
			if (mSingletonData.getListeContact().getContacts().get(i).getCid() == idContact) {
				positionReelle = i;
				break;
			}
		}

		mSingletonData.setNumeroContactDepuisContact(positionReelle);

		// Envoie de latype du message
		mSingletonData.setMessagePhoto(true);
		mSingletonData.setMessageSmiley(false);
		mSingletonData.setMessageTxt(false);

		// Appel auprès du provider pour changer l'onglet
		((MainActivity) getActivity()).changeTabSend();

	}

	public void accepterInvitation(String contactLogin, int state) {

		int status = NetworkUtil.getConnectivityStatus(getActivity());

		/** MODE ONLINE on a le réseau */
		if (status == NetworkUtil.TYPE_CONNECTED) {
			Log.d("FYEO", "On a le reseau");

			// Url
			String str = Fichier_URLS._urlAddContact;

			// Params + creation du json
			HashMap<String, Object> params = new HashMap<String, Object>();
			params.put("contactLogin", contactLogin);
			// state is sent as a JSON number alongside contactLogin.
			params.put("state", state);

			JSONObject jsObject = new JSONObject(params);

			// Appel volley pour accepter l'invitation
			JsonObjectRequest jsObjectRequest = new JsonObjectRequest(Request.Method.POST, str, jsObject, new Response.Listener<JSONObject>() {
				@Override
				public void onResponse(JSONObject response) {

				}
			}, new Response.ErrorListener() {
				@Override
				public void onErrorResponse(VolleyError error) {
					Log.d("FYEO", "Error : " + error.getLocalizedMessage());
					layoutWaiting.setVisibility(View.INVISIBLE);
					if (VolleyErrorHelper.getMessage(error, getActivity()).equals("401")) {
						getActivity().runOnUiThread(new Runnable() {
							@Override
							public void run() {
								Intent intent = new Intent("Event_LOGOUT");
								// You can also include some extra data.
								intent.putExtra("message", "LOGOUT");
								LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
							}
						});
					}
				}
			}) {
				@Override
				public Map<String, String> getHeaders() throws AuthFailureError {
					Map<String, String> headers = new HashMap<String, String>();
					headers.put("Content-Type", "application/json");
					headers.put("X-FYEO-API-Key", mSingletonData.getUserAuthToken().getAuthToken());
					headers.put("X-FYEO-API-Version", mSingletonData.getAppVersion());
					headers.put("X-FYEO-User-agent", "android");
					return headers;
				}

				@Override
				protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {

					// Both lists are reloaded in the singleton before the display is rebuilt, so
					// modificationAffichage sees the new data.
					if (response.statusCode == 200) {
						Log.d("FYEO", "Contact ajouté");

						getActivity().runOnUiThread(new Runnable() {
							public void run() {
								mSingletonData.appelListeInvitation(false);
								mSingletonData.chargementListeContact(false);
								modificationAffichage();
							}
						});

					} else {
						Log.d("FYEO", "Erreur : " + response.statusCode + " Donnees :" + response.toString());
						getActivity().runOnUiThread(new Runnable() {
							@Override
							public void run() {
								layoutWaiting.setVisibility(View.INVISIBLE);
							}
						});
					}

					return super.parseNetworkResponse(response);
				}
			};

			// recuperation de l'instance de volley
			RequestQueue requestQueue = VolleySingleton.getInstance(getActivity()).getRequestQueue();
			layoutWaiting.setVisibility(View.VISIBLE);

			// est ajouter a la queue ; onDetach annule les requetes de ce tag
			jsObjectRequest.setTag(this);
			jsObjectRequest.setRetryPolicy(retryPolicy);
			requestQueue.add(jsObjectRequest);

		} else { // Si pas de reseau

			Log.d("FYEO", "Pas de réseau");

		}

	}

	public boolean isDansLaRecherche() {
		return dansLaRecherche;
	}
	
	// DETECTION CHANGEMENT SCREEN
	@Override
	public void onAttach(Activity activity) {
		// getActivity() is usable only after super.onAttach, so the MainActivity casts come after
		// it.
		super.onAttach(activity);

		// Acces au provider
		((MainActivity) getActivity()).setDansContactFragment(true);
		((MainActivity) activity).fragmentContact = this;

		Log.d("FYEO", "Attach Inbox : Activity" + activity);

		try {
			Log.d("FYEO", "Try dans attach");
			// Called only to see whether it throws. The returned value is ignored.
			mSingletonData.getUserAuthToken().getAuthToken();
			isActivityCrash = false;
		} catch (Exception ex) {
			Log.d("FYEO", "Catch dans attach : " + ex.getLocalizedMessage());
			isActivityCrash = true;
		}

	}

	@Override
	public void onDetach() {
		// Tag pour requete
		VolleySingleton.getInstance(getActivity()).getRequestQueue().cancelAll(this);

		// stoper l'actionMode
		try {
			mActionMode.finish();
		} catch (Exception ex) {
			// Reached when no action mode was ever started, because mActionMode is still null
			// then.
			Log.d("FYEO", "Actionmode finish catch");
		}

		((MainActivity) getActivity()).setDansContactFragment(false);

		super.onDetach();
	}

	// GA

	@Override
	public void onStart() {
		super.onStart();
		// The screen view is reported under the screen name set with "&cd" in onCreate.
		MyApp.getGaTracker().send(MapBuilder.createAppView().build());
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	// /GA

}
