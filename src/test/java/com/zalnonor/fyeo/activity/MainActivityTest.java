/*
 * Checks how MainActivity keeps or ends a session once setUp has logged in a fresh user. A logout
 * from the menu, a logout from a local broadcast and a token the server no longer knows must each
 * finish the activity, lead to Connection_Activity and leave an empty stored token, while a
 * profile load that times out keeps the session. It also covers rebuilding the tabs after
 * recreate, the Information screen behind the home button and the two-press back exit.
 */
package com.zalnonor.fyeo.activity;

import static com.zalnonor.fyeo.Host.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.zalnonor.fyeo.R;
import com.zalnonor.fyeo.SingletonData;

import com.android.volley.TimeoutError;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * A logged-in activity, built anew in setUp for every test.
     */
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        reset();
        String me = newLogin();
        user(me);
        main = logIn(me, "pass1234");
    }

    // the menu's logout, confirmed, clears the stored session and shows the login screen
    @Test
    public void menuLogoutClearsSession() {
        shadowOf(main).clickMenuItem(R.id.menu_logout);
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).findViewById(R.id.buttonOKDeco).performClick();
        assertTrue(main.isFinishing());
        next(main, Connection_Activity.class);
        assertEquals("", SingletonData.getInstance().recuperationTokenFYEOID(main));
    }

    @Test
    public void logoutEventEndsSessionWhenServerFails() throws Exception {
        // The logout request is made to fail with status 500, yet the activity must still finish
        // and the token must still be cleared, so ending the session locally cannot wait on the
        // server's answer.
        failing("user/logout", status(500));
        LocalBroadcastManager.getInstance(main).sendBroadcast(new Intent("Event_LOGOUT").putExtra("message", "LOGOUT"));
        waitFor(main::isFinishing);
        next(main, Connection_Activity.class);
        assertEquals("", SingletonData.getInstance().recuperationTokenFYEOID(main));
    }

    // only a refused token ends the session: a profile load that times out keeps it
    @Test
    public void profileTimeoutKeepsSession() throws Exception {
        String token = SingletonData.getInstance().recuperationTokenFYEOID(main);
        AtomicInteger failed = failing("user/infos", new TimeoutError());
        // Pausing and resuming starts a new user/infos load, which the failing hook answers with a
        // TimeoutError. Waiting on its counter makes sure that failure was delivered before the
        // session is checked.
        main.onPause();
        main.onResume();
        waitFor(() -> failed.get() == 1);
        assertFalse(main.isFinishing());
        assertEquals(token, SingletonData.getInstance().recuperationTokenFYEOID(main));
    }

    // a state saved before the tabs existed still lets them be built
    @Test
    public void recreatedBeforeTabsStillBuildsThem() {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(main, MainActivity.class.getName());
        // recreate() saves and restores the state right after setup, before the profile load has
        // produced any tabs, so the restored activity must build all four tabs itself and select
        // the first.
        MainActivity again = Robolectric.buildActivity(MainActivity.class, launcher).setup().recreate().get();
        waitFor(() -> again.getActionBar().getNavigationItemCount() == 4);
        assertEquals(0, again.getActionBar().getSelectedNavigationIndex());
    }

    @Test
    public void unknownTokenLogsOut() throws Exception {
        // Logging the token out directly on the server makes it unknown, so the request sent on
        // the next tab change is refused, and that refusal must end the session.
        call("POST", "user/logout", SingletonData.getInstance().getUserAuthToken().getAuthToken(), null);
        main.changeTabContact();
        waitFor(main::isFinishing);
        next(main, Connection_Activity.class);
        assertEquals("", SingletonData.getInstance().recuperationTokenFYEOID(main));
    }

    // the action bar's home opens Information, which closes again
    @Test
    public void homeOpensInformation() {
        shadowOf(main).clickMenuItem(android.R.id.home);
        Information info = next(main, Information.class);
        assertEquals(info.getString(R.string.texte_info1), text(info.getWindow().getDecorView(), R.id.textViewInformation));
        shadowOf(info).clickMenuItem(android.R.id.home);
        assertTrue(info.isFinishing());
    }

    // back once shows the exit toast, a second press within 2 s leaves
    @Test
    public void backTwiceWithinTwoSecondsLeaves() {
        main.onBackPressed();
        assertEquals(main.getString(R.string.exit), ShadowToast.getTextOfLatestToast());
        assertFalse(main.isFinishing());
        // Advancing 2100 ms moves the clock past the two-second window, so the next press counts
        // as a first press again and does not finish the activity.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        main.onBackPressed();
        assertFalse(main.isFinishing());
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }
}
