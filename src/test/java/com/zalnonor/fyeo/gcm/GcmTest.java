/*
 * Checks push handling. push broadcasts a GCM receive intent to the app, expects the receiver to
 * start GcmIntentService, and runs that service's onHandleIntent directly on the started intent.
 * The tests then read notification 1 from the NotificationManager shadow and wait for
 * MainActivity, logged in during setUp, to reload its badges.
 */
package com.zalnonor.fyeo.gcm;

import static com.zalnonor.fyeo.Host.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.zalnonor.fyeo.activity.MainActivity;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GcmTest {
    private String me, meToken, friendToken;
    private MainActivity main;
    private NotificationManager notifications;

    @Before
    public void setUp() throws Exception {
        reset();
        me = newLogin();
        String friend = newLogin();
        meToken = user(me);
        friendToken = user(friend);
        befriend(friendToken, me, meToken, friend);
        main = logIn(me, "pass1234");
        notifications = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /** Delivers a GCM intent to the receiver and runs the service it starts. */
    private void push(String type, String text) {
        Context app = RuntimeEnvironment.getApplication();
        // The action and a category set to the app's package address the app's receiver; the type
        // extra selects the kind of push, and the message extra becomes the notification text.
        Intent gcm = new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory(app.getPackageName())
                .putExtra("type", type).putExtra("message", text);
        app.sendBroadcast(gcm);
        // The broadcast is handled asynchronously, so the test waits until a started service is
        // recorded before taking it.
        waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService() != null);
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(GcmIntentService.class.getName(), started.getComponent().getClassName());
        // onHandleIntent is called directly on the built service, so its work finishes before push
        // returns.
        Robolectric.buildService(GcmIntentService.class, started).create().get().onHandleIntent(started);
    }

    // a pushed message posts notification 1 and the inbox badge follows; opening the app clears it
    @Test
    public void messagePushNotifiesAndReloadsMessages() throws Exception {
        // The message exists on the server before the push, so the reload the push triggers finds
        // one.
        sendMessage(friendToken, cidOf(friendToken, me), 1, "coucou");
        push("MESSAGE", "Nouveau message");
        Notification n = shadowOf(notifications).getNotification(1);
        assertEquals("Nouveau message", shadowOf(n).getContentText());
        waitFor(() -> badge(main, 0).equals("1"));
        Intent tap = shadowOf(n.contentIntent).getSavedIntent();
        // The notification's tap intent carries the push type under the message extra.
        assertEquals("MESSAGE", tap.getStringExtra("message"));
        Robolectric.buildActivity(MainActivity.class, tap).setup();
        // Opening MainActivity with that intent must cancel notification 1.
        assertNull(shadowOf(notifications).getNotification(1));
    }

    @Test
    public void invitationPushReloadsInvitations() throws Exception {
        // An invitation from a new account is created first, so the reload the push triggers finds
        // it.
        call("POST", "contact/add", user(newLogin()), new JSONObject().put("contactLogin", me).put("state", "0"));
        push("INVITATION", "Nouvelle invitation");
        assertEquals("Nouvelle invitation", shadowOf(shadowOf(notifications).getNotification(1)).getContentText());
        waitFor(() -> badge(main, 2).equals("1"));
    }
}
