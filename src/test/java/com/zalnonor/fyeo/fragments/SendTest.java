/*
 * Tests composing and sending messages from the Send tab under Robolectric. setUp makes two
 * friends my contacts, logs me in, opens the tab and keeps its root view in send. chooseContacts
 * picks recipients through the contact panel, and sendAndWaitFor presses send and waits for the
 * confirmation popup. received then reads from the server the single message a friend got, so each
 * test checks content, type and delay end to end. Photos come from FakeMedia files returned
 * through a faked activity result.
 */
package com.zalnonor.fyeo.fragments;

import static com.zalnonor.fyeo.Host.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.Environment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Switch;

import com.zalnonor.fyeo.FakeMedia;
import com.zalnonor.fyeo.R;
import com.zalnonor.fyeo.activity.MainActivity;
import com.zalnonor.fyeo.utilitaires.Utilitaires;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.util.Arrays;


@RunWith(RobolectricTestRunner.class)
public class SendTest {
    private String me, friend1, friend2, token1, token2;
    private MainActivity main;
    /**
     * Root view of the Send fragment, cached once setUp has waited for it.
     */
    private View send;

    @Before
    public void setUp() throws Exception {
        reset();
        me = newLogin();
        friend1 = newLogin();
        friend2 = newLogin();
        String meToken = user(me);
        token1 = user(friend1);
        token2 = user(friend2);
        befriend(meToken, friend1, token1, me);
        befriend(meToken, friend2, token2, me);
        main = logIn(me, "pass1234");
        main.changeTabSend();
        waitFor(() -> main.fragmentSend != null && main.fragmentSend.getView() != null);
        send = main.fragmentSend.getView();
    }

    private void chooseContacts(boolean all) {
        send.findViewById(R.id.textViewListeDesNoms).performClick();
        // Tapping the recipients line opens the contact panel; the switches are set only after the
        // panel is visible.
        waitFor(() -> send.findViewById(R.id.layoutListeContacts).getVisibility() == View.VISIBLE);
        ListView list = (ListView) send.findViewById(R.id.listViewContactsSend);
        if (all) {
            ((Switch) send.findViewById(R.id.switchAllContacts)).setChecked(true);
        } else {
            // Each row is built from the adapter and its switch is turned on; once all are on, the
            // master switch must follow and show checked.
            for (int i = 0; i < list.getAdapter().getCount(); i++) {
                ((Switch) list.getAdapter().getView(i, null, list).findViewById(R.id.switchSelectContactSend)).setChecked(true);
            }
            assertTrue(((Switch) send.findViewById(R.id.switchAllContacts)).isChecked());
        }
        ViewGroup panel = (ViewGroup) send.findViewById(R.id.layoutListeContacts);
        for (int i = 0; i < panel.getChildCount(); i++) {
            // Switch is itself a Button subclass, so it is excluded; every other Button in the
            // panel is pressed to confirm the choice.
            if (panel.getChildAt(i) instanceof Button && !(panel.getChildAt(i) instanceof Switch)) {
                panel.getChildAt(i).performClick();
            }
        }
    }

    private void sendAndWaitFor(int popUp) {
        View button = send.findViewById(R.id.imageButtonEnvoiSend);
        // The send button must already be enabled. After sending, the recipients line shows the
        // sendmessageto prompt again and the button is disabled, so a second send needs a new
        // choice.
        assertTrue(button.isEnabled());
        button.performClick();
        String expected = main.getString(popUp);
        // The popup text is compared with the expected string resource, msgsend, smlsend or
        // imgsend, which depends on the kind of message.
        waitFor(() -> text(send, R.id.textViewMessagePopUpConnexion).equals(expected));
        assertEquals(main.getString(R.string.sendmessageto), text(send, R.id.textViewListeDesNoms));
        assertFalse(button.isEnabled());
    }

    private static JSONObject received(String token) throws Exception {
        JSONArray msgs = new JSONObject((String) call("GET", "message/list", token, null)[1]).getJSONArray("msgs");
        // Each recipient must have exactly one message, which is then fetched by its mid; the
        // returned object carries content, type and delay.
        assertEquals(1, msgs.length());
        return new JSONObject((String) call("GET", "message/read/" + msgs.getJSONObject(0).getInt("mid"), token, null)[1]);
    }

    // a text to contacts picked one by one reaches both with the delay of the seek bar
    @Test
    public void textReachesChosenContactsWithItsDelay() throws Exception {
        chooseContacts(false);
        String names = text(send, R.id.textViewListeDesNoms);
        // The recipients line is a comma-separated list of the chosen logins, in any order.
        assertTrue(Arrays.asList(names.split(",")).containsAll(Arrays.asList(friend1, friend2)));
        type(main, R.id.editTextMessageSend, "salut");
        // The counter shows the characters typed against the 270 limit: salut gives 5 / 270.
        assertEquals("5 / 270", text(send, R.id.textViewCompteurTxt));
        ((SeekBar) send.findViewById(R.id.seekBarSend)).setProgress(10);
        // Seek bar progress 10 is shown as 15sec and sent as a delay of 15.
        assertEquals("15sec", text(send, R.id.textViewSeekBar));
        sendAndWaitFor(R.string.msgsend);
        for (String token : new String[] {token1, token2}) {
            JSONObject m = received(token);
            assertEquals("salut", m.getString("content"));
            assertEquals(1, m.getInt("type"));
            assertEquals(15, m.getInt("delay"));
        }
    }

    @Test
    public void sendStaysOffWithoutRecipientOrContent() {
        View button = send.findViewById(R.id.imageButtonEnvoiSend);
        type(main, R.id.editTextMessageSend, "salut");
        // Text alone does not enable sending while no recipient is chosen.
        assertFalse(button.isEnabled());
        chooseContacts(true);
        assertTrue(button.isEnabled());
        type(main, R.id.editTextMessageSend, "");
        assertFalse(button.isEnabled());
        // text typed, then smiley mode with no smiley chosen: confirming the contacts keeps it off
        type(main, R.id.editTextMessageSend, "salut");
        send.findViewById(R.id.buttonChoixSmileySend).performClick();
        chooseContacts(true);
        assertFalse(button.isEnabled());
    }

    @Test
    public void smileyIsSentAsItsCode() throws Exception {
        chooseContacts(true);
        send.findViewById(R.id.buttonChoixSmileySend).performClick();
        assertEquals(View.VISIBLE, send.findViewById(R.id.layoutPopUpSmileyChoix).getVisibility());
        ViewPager pager = (ViewPager) send.findViewById(R.id.pager);
        // Smiley views are found by their code as tag; the pager fills them asynchronously, hence
        // the wait.
        waitFor(() -> pager.findViewWithTag("07") != null);
        pager.findViewWithTag("07").performClick();
        // Choosing a smiley closes the picker, and the message is then sent as that code with type
        // 2.
        assertEquals(View.GONE, send.findViewById(R.id.layoutPopUpSmileyChoix).getVisibility());
        sendAndWaitFor(R.string.smlsend);
        JSONObject m = received(token1);
        assertEquals("07", m.getString("content"));
        assertEquals(2, m.getInt("type"));
    }

    private void pickPhoto(int button, Intent result) {
        send.findViewById(R.id.buttonChoixImageSend).performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(button).performClick();
        // Idling lets the dialog button's action start the picker activity, whose request is then
        // answered with RESULT_OK and the given data.
        shadowOf(Looper.getMainLooper()).idle();
        Intent request = shadowOf(main).getNextStartedActivityForResult().intent;
        shadowOf(main).receiveResult(request, Activity.RESULT_OK, result);
    }

    @Test
    public void galleryPhotoIsSentAsBase64() throws Exception {
        Uri uri = FakeMedia.picture(new File(main.getCacheDir(), "gallery.png"), "png");
        chooseContacts(true);
        // The neutral button is the gallery path, answered with the file's Uri as data.
        pickPhoto(AlertDialog.BUTTON_NEUTRAL, new Intent().setData(uri));
        sendAndWaitFor(R.string.imgsend);
        JSONObject m = received(token2);
        assertEquals(3, m.getInt("type"));
        assertNotNull(Utilitaires.decodeBase64(m.getString("content")));
    }

    @Test
    public void cameraPhotoIsSentAsBase64() throws Exception {
        chooseContacts(true);
        // The camera path reads a fixed imageFYEO.jpg in external storage, so the file is created
        // before the positive button is pressed and the result carries no data. The app must
        // delete the file after reading it.
        FakeMedia.picture(new File(Environment.getExternalStorageDirectory(), "imageFYEO.jpg"), "jpg");
        pickPhoto(AlertDialog.BUTTON_POSITIVE, null);
        assertFalse(new File(Environment.getExternalStorageDirectory(), "imageFYEO.jpg").exists());
        sendAndWaitFor(R.string.imgsend);
        JSONObject m = received(token1);
        assertEquals(3, m.getInt("type"));
        assertNotNull(Utilitaires.decodeBase64(m.getString("content")));
    }
}
