/*
 * Exercises the Inbox tab and the LectureMSG reader under Robolectric. setUp creates me and a
 * friend who are contacts and keeps myCid, the id the friend sends to me under. Tests post
 * messages from the friend through the Host helpers, log me in and wait until the inbox list holds
 * the expected count, then open a row, which starts LectureMSG for a result. open builds that
 * activity from the captured intent, and returnResult hands its result code back to MainActivity,
 * whose reload is then checked in the list, the badges or the server's message list. The message
 * types used are 1 for text, 2 for a smiley code and 3 for a Base64 photo.
 */
package com.zalnonor.fyeo.fragments;

import static com.zalnonor.fyeo.Host.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.zalnonor.fyeo.R;
import com.zalnonor.fyeo.SingletonData;
import com.zalnonor.fyeo.activity.LectureMSG;
import com.zalnonor.fyeo.activity.MainActivity;
import com.zalnonor.fyeo.utilitaires.Utilitaires;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import com.android.volley.TimeoutError;

import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class InboxTest {
    private String me, meToken, friend, friendToken;
    private int myCid;

    @Before
    public void setUp() throws Exception {
        reset();
        me = newLogin();
        friend = newLogin();
        meToken = user(me);
        friendToken = user(friend);
        befriend(friendToken, me, meToken, friend);
        // cidOf is asked from the friend's side, so myCid is the id the friend sends to; every
        // sendMessage here goes from the friend to me.
        myCid = cidOf(friendToken, me);
    }

    private static ListView list(MainActivity main) {
        return (ListView) main.fragmentInBox.getView().findViewById(R.id.listViewMessagesInbox);
    }

    /** Logs in and answers the MainActivity once its inbox lists count messages. */
    private MainActivity inboxWith(int count) {
        MainActivity main = logIn(me, "pass1234");
        // The adapter null check guards the first polls, which can run before the inbox has
        // loaded.
        waitFor(() -> list(main).getAdapter() != null && list(main).getAdapter().getCount() == count);
        return main;
    }

    private static int imageOf(View root, int id) {
        // Returns the drawable resource id the image view was filled from, which identifies icons
        // without comparing bitmaps.
        return shadowOf(((ImageView) root.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    /** Taps row position and answers the LectureMSG it opens, with its request. */
    private static Object[] open(MainActivity main, int position) {
        ListView list = list(main);
        // The row is built from the adapter and passed to performItemClick with its position as
        // both position and id.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        // The click only records the started intent. LectureMSG is then built and run through
        // setup from that same intent, and the activity and its request are returned together as
        // an Object array.
        ShadowActivity.IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
        LectureMSG read = org.robolectric.Robolectric.buildActivity(LectureMSG.class, request.intent).setup().get();
        return new Object[] {read, request};
    }

    private static void returnResult(MainActivity main, Object[] opened) {
        LectureMSG read = (LectureMSG) opened[0];
        // The reader must have finished itself before its result code is delivered back to main
        // against the original request, with no data intent.
        assertTrue(read.isFinishing());
        shadowOf(main).receiveResult(((ShadowActivity.IntentForResult) opened[1]).intent, shadowOf(read).getResultCode(), null);
    }

    // received messages are listed with sender, type icon and read colour; badges count them
    @Test
    public void inboxListsMessagesAndCountsBadges() throws Exception {
        String other = newLogin();
        // A pending invitation from another account gives the Contacts badge, index 2, a count of
        // 1, next to the two messages counted on badge 0.
        call("POST", "contact/add", user(other), new JSONObject().put("contactLogin", me).put("state", "0"));
        sendMessage(friendToken, myCid, 1, "bonjour");
        sendMessage(friendToken, myCid, 2, "05");
        MainActivity main = inboxWith(2);
        waitFor(() -> badge(main, 2).equals("1"));
        assertEquals("2", badge(main, 0));
        // Row 1 is the smiley message "05" from the second send. It shows the small smiley icon,
        // the noir colour while unread and the silhouette, since the friend has no picture.
        View row = list(main).getAdapter().getView(1, null, list(main));
        assertEquals(friend, text(row, R.id.pseudoInbox));
        assertEquals(R.drawable.btlittlesmiley, imageOf(row, R.id.imageViewSmileyMessageInbox));
        assertEquals(main.getResources().getColor(R.color.noir), ((TextView) row.findViewById(R.id.pseudoInbox)).getCurrentTextColor());
        assertEquals(R.drawable.silhouettehomme, imageOf(row, R.id.logoutilisateurInbox));
    }

    @Test
    public void contactsBadgeClearsWhenNoInvitationIsLeft() throws Exception {
        String other = newLogin();
        call("POST", "contact/add", user(other), new JSONObject().put("contactLogin", me).put("state", "0"));
        MainActivity main = logIn(me, "pass1234");
        waitFor(() -> badge(main, 2).equals("1"));
        // State 1, sent as a number, has me accept the invitation directly on the server.
        // Switching to Send and back to Inbox makes the app reload so the badge can empty.
        call("POST", "contact/add", meToken, new JSONObject().put("contactLogin", other).put("state", 1));
        main.changeTabSend();
        main.changeTabInbox();
        waitFor(() -> badge(main, 2).isEmpty());
    }

    @Test
    public void emptyInboxShowsPasDeMessage() {
        MainActivity main = logIn(me, "pass1234");
        View noMessage = main.fragmentInBox.getView().findViewById(R.id.layoutPasDemessage);
        waitFor(() -> noMessage.getVisibility() == View.VISIBLE);
        // With no messages, the message badge is the empty string, not "0".
        assertEquals("", badge(main, 0));
    }

    // a text is shown with its countdown; closing consumes it and the inbox reloads
    @Test
    public void readTextThenCloseConsumesIt() throws Exception {
        sendMessage(friendToken, myCid, 1, "bonjour");
        sendMessage(friendToken, myCid, 1, "encore");
        MainActivity main = inboxWith(2);
        // Position 0 holds the first text sent, bonjour.
        Object[] opened = open(main, 0);
        LectureMSG read = (LectureMSG) opened[0];
        waitFor(() -> text(read.getWindow().getDecorView(), R.id.texteMessageRead).equals("bonjour"));
        assertEquals(View.VISIBLE, read.findViewById(R.id.layoutTexteRead).getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // After one second of looper time, both 00:03 and 00:04 are accepted, so the check does
        // not depend on where the countdown tick falls.
        assertTrue(text(read.getWindow().getDecorView(), R.id.texteCompteur).matches("00:0[34]"));
        read.findViewById(R.id.buttonCloseReadMessage).performClick();
        returnResult(main, opened);
        waitFor(() -> list(main).getAdapter().getCount() == 1 && badge(main, 0).equals("1"));
        // The server now lists only one message for me, so reading and closing removed the first.
        assertEquals(1, new JSONObject((String) call("GET", "message/list", meToken, null)[1]).getJSONArray("msgs").length());
    }

    // a message that arrives after back was pressed starts no countdown that would drop another
    @Test
    public void messageArrivingAfterBackStartsNoCountdown() throws Exception {
        sendMessage(friendToken, myCid, 1, "bonjour");
        sendMessage(friendToken, myCid, 1, "encore");
        MainActivity main = inboxWith(2);
        CountDownLatch release = new CountDownLatch(1);
        // holding keeps the message/read answer back until release is counted down, and its
        // counter shows when that answer was delivered.
        AtomicInteger read = holding("message/read", release);
        Object[] opened = open(main, 0);
        ((LectureMSG) opened[0]).onBackPressed();
        returnResult(main, opened);
        // The inbox still lists both messages after back, because the read answer has not arrived
        // yet.
        waitFor(() -> list(main).getAdapter().getCount() == 2);
        release.countDown();
        waitFor(() -> read.get() == 1);
        // Six seconds of looper time let any countdown started by the late answer run out; both
        // messages must still be in the shared list.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertEquals(2, SingletonData.getInstance().getListeMessage().getMsgs().size());
    }

    @Test
    public void smileyShownByItsCodeAndBackConsumesIt() throws Exception {
        sendMessage(friendToken, myCid, 2, "05");
        MainActivity main = inboxWith(1);
        Object[] opened = open(main, 0);
        LectureMSG read = (LectureMSG) opened[0];
        waitFor(() -> read.findViewById(R.id.layoutSmileyRead).getVisibility() == View.VISIBLE);
        // Smiley code 05 maps to the sml05 drawable.
        assertEquals(R.drawable.sml05, imageOf(read.getWindow().getDecorView(), R.id.imageView180));
        read.onBackPressed();
        returnResult(main, opened);
        View noMessage = main.fragmentInBox.getView().findViewById(R.id.layoutPasDemessage);
        waitFor(() -> noMessage.getVisibility() == View.VISIBLE);
    }

    @Test
    public void photoShownUntilItsDelayEnds() throws Exception {
        // A blank 64 by 40 bitmap, encoded with the app's own helper, is sent as a type 3 photo.
        String photo = Utilitaires.encodageImageBase64(Bitmap.createBitmap(64, 40, Bitmap.Config.ARGB_8888));
        sendMessage(friendToken, myCid, 3, photo);
        MainActivity main = inboxWith(1);
        Object[] opened = open(main, 0);
        LectureMSG read = (LectureMSG) opened[0];
        waitFor(() -> read.findViewById(R.id.layoutPhotoRead).getVisibility() == View.VISIBLE);
        assertNotNull(((ImageView) read.findViewById(R.id.imageViewPhotoRead)).getDrawable());
        // No button is pressed: six seconds of looper time let the photo's delay end, after which
        // the reader must finish by itself, as returnResult asserts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        returnResult(main, opened);
        waitFor(() -> main.fragmentInBox.getView().findViewById(R.id.layoutPasDemessage).getVisibility() == View.VISIBLE);
    }

    // Reply opens the Send tab with the sender chosen
    @Test
    public void replyOpensSendWithSenderChosen() throws Exception {
        sendMessage(friendToken, myCid, 1, "bonjour");
        MainActivity main = inboxWith(1);
        Object[] opened = open(main, 0);
        LectureMSG read = (LectureMSG) opened[0];
        waitFor(() -> text(read.getWindow().getDecorView(), R.id.texteMessageRead).equals("bonjour"));
        read.findViewById(R.id.imageButtonRepondre).performClick();
        returnResult(main, opened);
        assertEquals(1, main.getActionBar().getSelectedNavigationIndex());
        waitFor(() -> main.fragmentSend.getView() != null
                && text(main.fragmentSend.getView(), R.id.textViewListeDesNoms).equals(friend));
        // The sender, the only contact, is the first entry of the shared contact list and must be
        // marked selected.
        assertTrue(SingletonData.getInstance().getListeContact().getContacts().get(0).isSelectionne());
        // showing the chosen sender's row is no switch change by the user
        main.fragmentSend.getView().findViewById(R.id.textViewListeDesNoms).performClick();
        ListView contacts = (ListView) main.fragmentSend.getView().findViewById(R.id.listViewContactsSend);
        contacts.getAdapter().getView(0, null, contacts);
        assertTrue(SingletonData.getInstance().isDepuisRead());
    }

    @Test
    public void replyWithoutTheMessageOpensSend() throws Exception {
        sendMessage(friendToken, myCid, 1, "bonjour");
        MainActivity main = inboxWith(1);
        // Every message/read request fails with a Volley TimeoutError, so the reader never gets
        // its content.
        AtomicInteger read = failing("message/read", new TimeoutError());
        Object[] opened = open(main, 0);
        waitFor(() -> read.get() == 1);
        ((LectureMSG) opened[0]).findViewById(R.id.imageButtonRepondre).performClick();
        returnResult(main, opened);
        // Reply still switches to the Send tab even though the message was never loaded.
        assertEquals(1, main.getActionBar().getSelectedNavigationIndex());
    }
}
