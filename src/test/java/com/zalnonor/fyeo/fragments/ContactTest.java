/*
 * Drives the Contacts tab of MainActivity under Robolectric against the server reached through the
 * Host helpers. setUp creates four accounts, makes anna and bob my contacts, gives anna a picture,
 * has inviter send me an invitation and has bob read a text from me, then logs me in and opens the
 * tab. Each test then acts on the rendered rows, the search menu or the action mode, and checks
 * either the list adapters or the server's contact lists fetched with call. Counters from failing
 * and holding let tests force a server error or delay a server answer.
 */
package com.zalnonor.fyeo.fragments;

import static com.zalnonor.fyeo.Host.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.ActionMode;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import com.zalnonor.fyeo.R;
import com.zalnonor.fyeo.SingletonData;
import com.zalnonor.fyeo.activity.MainActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;

import java.lang.reflect.Field;
import java.util.Base64;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class ContactTest {
    private String me, meToken, anna, annaToken, bob, bobToken, inviter, inviterToken;
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        reset();
        me = newLogin();
        meToken = user(me);
        // anna and bob carry name prefixes so that the search query and the prefix matching in row
        // can tell them apart from the other logins.
        anna = "anna" + newLogin();
        annaToken = user(anna);
        bob = "bob" + newLogin();
        bobToken = user(bob);
        inviter = newLogin();
        inviterToken = user(inviter);
        befriend(meToken, anna, annaToken, me);
        befriend(meToken, bob, bobToken, me);
        // Only anna gets a picture, a three-byte payload, so her row shows the picture view while
        // bob's falls back to the silhouette.
        call("PUT", "user/picture", annaToken, new JSONObject().put("picture", Base64.getEncoder().encodeToString(new byte[] {1, 2, 3})));
        // State "0" sends an invitation from inviter to me rather than adding a contact, which
        // fills the invitation list and the Contacts badge.
        call("POST", "contact/add", inviterToken, new JSONObject().put("contactLogin", me).put("state", "0"));
        // bob reads my text, marking it read on the server; the first test expects his row in the
        // vertListe colour because of it.
        sendMessage(meToken, cidOf(meToken, bob), 1, "lu");
        JSONArray bobInbox = new JSONObject((String) call("GET", "message/list", bobToken, null)[1]).getJSONArray("msgs");
        call("GET", "message/read/" + bobInbox.getJSONObject(0).getInt("mid"), bobToken, null);
        main = logIn(me, "pass1234");
        // the inbox loads the invitations that the Contacts tab shows
        waitFor(() -> !badge(main, 2).isEmpty());
        main.changeTabContact();
        // Two contacts and a visible invitation panel mean both lists have loaded before any test
        // starts.
        waitFor(() -> contacts().getAdapter() != null && contacts().getAdapter().getCount() == 2
                && main.fragmentContact.getView().findViewById(R.id.layoutAjoutContact).getVisibility() == View.VISIBLE);
    }

    private ListView contacts() {
        // Returns a detached empty ListView while the fragment or its view is absent, so a waitFor
        // condition sees a null adapter and keeps polling instead of throwing.
        return main.fragmentContact == null || main.fragmentContact.getView() == null ? new ListView(main)
                : (ListView) main.fragmentContact.getView().findViewById(R.id.listViewContact);
    }

    private ListView invitations() {
        return (ListView) main.fragmentContact.getView().findViewById(R.id.listViewAjoutContact);
    }

    private View row(ListView list, String name) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Rows are built fresh from the adapter with no recycled view, so each check sees the
            // adapter's current data.
            View row = list.getAdapter().getView(i, null, list);
            // The name view id depends on the list: contact rows use pseudoContact and invitation
            // rows use pseudoContactInvit. The match is by prefix, and the first match wins.
            if (((TextView) row.findViewById(list == contacts() ? R.id.pseudoContact : R.id.pseudoContactInvit)).getText().toString().startsWith(name)) {
                return row;
            }
        }
        throw new AssertionError("no row " + name);
    }

    private JSONArray serverContacts(String token) throws Exception {
        // The String at index 1 of the call result is parsed as a JSON object holding the contacts
        // array.
        return new JSONObject((String) call("GET", "contact/list", token, null)[1]).getJSONArray("contacts");
    }

    // contacts with picture or silhouette and read colours, invitations above, row buttons open Send
    @Test
    public void contactsListedAndRowButtonOpensSend() {
        View annaRow = row(contacts(), anna);
        assertEquals(View.VISIBLE, annaRow.findViewById(R.id.imageutilisateurContact).getVisibility());
        View bobRow = row(contacts(), bob);
        assertEquals(View.VISIBLE, bobRow.findViewById(R.id.logoutilisateurContact).getVisibility());
        assertEquals(R.drawable.silhouettehomme, shadowOf(((ImageView) bobRow.findViewById(R.id.logoutilisateurContact)).getDrawable()).getCreatedFromResId());
        assertEquals(main.getResources().getColor(R.color.vertListe), ((TextView) bobRow.findViewById(R.id.pseudoContact)).getCurrentTextColor());
        // Exactly one invitation, from inviter, sits in the list above the contacts.
        assertEquals(1, invitations().getAdapter().getCount());
        bobRow.findViewById(R.id.imageButtonEcrireSmiley).performClick();
        // Navigation index 1 is the Send tab, which must show bob as recipient with the smiley
        // picker already open.
        assertEquals(1, main.getActionBar().getSelectedNavigationIndex());
        waitFor(() -> main.fragmentSend.getView() != null);
        assertEquals(bob, text(main.fragmentSend.getView(), R.id.textViewListeDesNoms));
        assertEquals(View.VISIBLE, main.fragmentSend.getView().findViewById(R.id.layoutPopUpSmileyChoix).getVisibility());
    }

    @Test
    public void acceptMakesInviterAContactOnBothSides() throws Exception {
        row(invitations(), inviter).findViewById(R.id.imageButtonAccepterInvit).performClick();
        waitFor(() -> contacts().getAdapter().getCount() == 3);
        // Accepting is also checked from the inviter's side: its server list now holds me as its
        // only contact.
        assertEquals(1, serverContacts(inviterToken).length());
        assertEquals(me, serverContacts(inviterToken).getJSONObject(0).getString("displayName"));
    }

    @Test
    public void refuseDropsTheInvitation() throws Exception {
        row(invitations(), inviter).findViewById(R.id.imageButtonRefuserInvit).performClick();
        // Polls the server until my invitations answer is the literal body {}, which means the
        // refusal reached it; my two contacts must be untouched.
        waitFor(() -> "{}".equals(uncheckedCall("contact/invitations")));
        assertEquals(2, serverContacts(meToken).length());
    }

    private String uncheckedCall(String path) {
        try {
            // Wraps any failure of call in an unchecked exception so the call can be used inside
            // the waitFor condition.
            return (String) call("GET", path, meToken, null)[1];
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    @Test
    public void searchFiltersByName() {
        RoboMenu menu = new RoboMenu(main);
        // The options menu is inflated into a RoboMenu by hand so its search item can be expanded
        // and queried.
        main.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
        MenuItem search = menu.findItem(R.id.menu_search);
        // The query is upper case while the login starts with lower-case anna, so a single
        // remaining row shows that the filter ignores case.
        search.expandActionView();
        ((SearchView) search.getActionView()).setQuery("ANNA", false);
        waitFor(() -> contacts().getAdapter().getCount() == 1);
        assertTrue(text(contacts().getAdapter().getView(0, null, contacts()), R.id.pseudoContact).startsWith("anna"));
        // Collapsing the search view must restore the full list of two.
        search.collapseActionView();
        waitFor(() -> contacts().getAdapter().getCount() == 2);
    }

    private void delete(String name) throws Exception {
        // The long press must be consumed, which starts the contact action mode.
        assertTrue(row(contacts(), name).performLongClick());
        // The action mode the fragment started is read by reflection from its mActionMode field.
        // It is then passed to the activity's callback with the menuitem1_show item, which these
        // tests use as the delete action.
        Field mode = Contact.class.getDeclaredField("mActionMode");
        mode.setAccessible(true);
        assertTrue(main.mActionModeCallback.onActionItemClicked((ActionMode) mode.get(main.fragmentContact), new RoboMenuItem(R.id.menuitem1_show)));
    }

    @Test
    public void longPressThenDeleteRemovesTheContact() throws Exception {
        delete(bob);
        waitFor(() -> contacts().getAdapter().getCount() == 1);
        JSONArray left = serverContacts(meToken);
        assertEquals(1, left.length());
        assertFalse(left.getJSONObject(0).getString("displayName").startsWith("bob"));
    }

    @Test
    public void failedDeleteOrAcceptHidesWaiting() throws Exception {
        // layoutWaitingLogin is the waiting overlay; after each forced 500 answer it must be back
        // to INVISIBLE.
        View waiting = main.fragmentContact.getView().findViewById(R.id.layoutWaitingLogin);
        AtomicInteger deleted = failing("contact/delete", status(500));
        delete(bob);
        // Waits for the failing counter to reach 1 so the visibility is checked only after the
        // failed answer was handled.
        waitFor(() -> deleted.get() == 1);
        assertEquals(View.INVISIBLE, waiting.getVisibility());
        AtomicInteger accepted = failing("contact/add", status(500));
        row(invitations(), inviter).findViewById(R.id.imageButtonAccepterInvit).performClick();
        waitFor(() -> accepted.get() == 1);
        assertEquals(View.INVISIBLE, waiting.getVisibility());
    }

    // a refusal that reaches the tab after it was left is dropped
    @Test
    public void deleteAnsweredAfterLeavingIsDropped() throws Exception {
        CountDownLatch release = new CountDownLatch(1);
        AtomicInteger deleted = holding("contact/delete", release);
        delete(bob);
        // Idling the main looper runs the change to the inbox to completion before the held delete
        // answer is released.
        main.changeTabInbox();
        shadowOf(Looper.getMainLooper()).idle();
        // The app's current token is logged out on the server before the held answer is let
        // through; the test passes if handling that late answer throws nothing.
        call("POST", "user/logout", SingletonData.getInstance().getUserAuthToken().getAuthToken(), null);
        release.countDown();
        waitFor(() -> deleted.get() == 1);
    }
}
