/*
 * Tests the add-contact tab, the fourth tab of MainActivity, with a freshly logged-in user.
 * Inviting an existing login shows invitsend, clears the field and puts the invitation in the
 * friend's contact/invitations list. An unknown login shows errorsendinvit with a message ending
 * in contactnotfound. Other tests hold contact/add back until the tab has been left, check the
 * three-character rule, and check the two share intents, one from this tab and one from
 * FacebookActivity.
 */
package com.zalnonor.fyeo.fragments;

import static com.zalnonor.fyeo.Host.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.zalnonor.fyeo.R;
import com.zalnonor.fyeo.SingletonData;
import com.zalnonor.fyeo.activity.FacebookActivity;
import com.zalnonor.fyeo.activity.MainActivity;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class AddContactTest {
    private String me;
    private MainActivity main;
    /**
     * The root view of fragmentAddContact, used to find its buttons and popup. The text field is
     * typed into through main.
     */
    private View add;

    @Before
    public void setUp() throws Exception {
        reset();
        me = newLogin();
        user(me);
        main = logIn(me, "pass1234");
        main.getActionBar().selectTab(main.getActionBar().getTabAt(3));
        // The fragment and its view may not exist right after selectTab, so setUp waits until both
        // are there before it keeps the view.
        waitFor(() -> main.fragmentAddContact != null && main.fragmentAddContact.getView() != null);
        add = main.fragmentAddContact.getView();
    }

    private static Intent shared(Intent chooser, String title) {
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(title, chooser.getStringExtra(Intent.EXTRA_TITLE));
        // Unwraps a chooser: it checks the action and the title, then returns the inner intent
        // that carries the shared text.
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    // an existing login gets an invitation, the popup shows and the field clears
    @Test
    public void existingLoginGetsAnInvitation() throws Exception {
        String friend = newLogin();
        String friendToken = user(friend);
        type(main, R.id.editTextLoginAjoutContact, friend);
        add.findViewById(R.id.buttonValiderAjoutContact).performClick();
        String expected = main.getString(R.string.invitsend);
        waitFor(() -> text(add, R.id.textViewTitrePopUpConnexion).equals(expected));
        assertEquals("", text(add, R.id.editTextLoginAjoutContact));
        JSONObject invitations = new JSONObject((String) call("GET", "contact/invitations", friendToken, null)[1]);
        assertEquals(me, invitations.getJSONArray("invitations").getJSONObject(0).getString("contactLogin"));
    }

    @Test
    public void unknownLoginShowsContactNotFound() {
        type(main, R.id.editTextLoginAjoutContact, "nobody" + newLogin());
        add.findViewById(R.id.buttonValiderAjoutContact).performClick();
        String expected = main.getString(R.string.contactnotfound);
        // Only the end of the message is compared, so any text before contactnotfound is allowed.
        waitFor(() -> text(add, R.id.textViewMessagePopUpConnexion).endsWith(expected));
        assertEquals(main.getString(R.string.errorsendinvit), text(add, R.id.textViewTitrePopUpConnexion));
    }

    // a refusal that reaches the tab after it was left is dropped
    @Test
    public void answerAfterLeavingIsDropped() throws Exception {
        CountDownLatch release = new CountDownLatch(1);
        // holding keeps the contact/add answer back until release counts down, and its counter
        // tells when that answer has been delivered.
        AtomicInteger added = holding("contact/add", release);
        type(main, R.id.editTextLoginAjoutContact, newLogin());
        add.findViewById(R.id.buttonValiderAjoutContact).performClick();
        main.changeTabInbox();
        shadowOf(Looper.getMainLooper()).idle();
        // Logging the token out while the request is held turns its answer into a refusal that
        // arrives after the tab was left. The test passes once the counter reaches 1 without that
        // late answer failing anything.
        call("POST", "user/logout", SingletonData.getInstance().getUserAuthToken().getAuthToken(), null);
        release.countDown();
        waitFor(() -> added.get() == 1);
    }

    @Test
    public void okNeedsThreeCharacters() {
        type(main, R.id.editTextLoginAjoutContact, "ab");
        assertFalse(add.findViewById(R.id.buttonValiderAjoutContact).isEnabled());
        type(main, R.id.editTextLoginAjoutContact, "abc");
        assertTrue(add.findViewById(R.id.buttonValiderAjoutContact).isEnabled());
    }

    @Test
    public void shareSendsInvitationWithLogin() {
        add.findViewById(R.id.boutonAjouterContactDepuisRepertoire).performClick();
        Intent text = shared(shadowOf(main).getNextStartedActivity(), main.getString(R.string.partage));
        assertTrue(text.getStringExtra(Intent.EXTRA_TEXT).contains(me));
    }

    // the FB button opens FacebookActivity, whose button shares the Facebook invitation
    @Test
    public void facebookActivitySharesInvitation() {
        add.findViewById(R.id.buttonFB).performClick();
        FacebookActivity facebook = next(main, FacebookActivity.class);
        facebook.findViewById(R.id.sendRequestButton).performClick();
        Intent text = shared(shadowOf(facebook).getNextStartedActivity(), facebook.getString(R.string.titreFB));
        assertTrue(text.getStringExtra(Intent.EXTRA_TEXT).startsWith(facebook.getString(R.string.envoiNotifFB) + " " + me));
        facebook.onBackPressed();
        assertTrue(facebook.isFinishing());
    }
}
