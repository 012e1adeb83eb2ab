/*
 * Drives the login flow through Robolectric with the static Host helpers: each test resets,
 * launches MainActivity, follows it to Connection_Activity and checks what ends up on screen and
 * in SingletonData. The right password must reach the four-tab main screen with a stored token. A
 * wrong one must keep the login screen open with no token.
 */
package com.zalnonor.fyeo.activity;

import static com.zalnonor.fyeo.Host.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.zalnonor.fyeo.R;
import com.zalnonor.fyeo.SingletonData;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ConnectionTest {

    @Before
    public void setUp() throws Exception {
        reset();
    }

    // no stored session, the launcher leads to the login screen and MainActivity finishes
    @Test
    public void firstStartShowsLoginScreen() {
        MainActivity main = launch();
        assertTrue(main.isFinishing());
        Connection_Activity connection = next(main, Connection_Activity.class);
        assertTrue(connection.findViewById(R.id.buttonValiderLogin).isShown());
    }

    // the right password stores the token and opens the four tabs with the user's infos
    @Test
    public void logInOpensMainWithUserInfos() throws Exception {
        String login = newLogin();
        user(login);
        MainActivity main = logIn(login, "pass1234");
        assertEquals(login, SingletonData.getInstance().getUserInfo().getLogin());
        assertEquals(4, main.getActionBar().getTabCount());
        assertFalse(SingletonData.getInstance().recuperationTokenFYEOID(main).isEmpty());
    }

    @Test
    public void wrongPasswordShowsErrorLoginAndStays() throws Exception {
        String login = newLogin();
        user(login);
        Connection_Activity connection = next(launch(), Connection_Activity.class);
        type(connection, R.id.editTextLoginLogin, login);
        type(connection, R.id.editTextPasswordLogin, "wrong");
        connection.findViewById(R.id.buttonValiderLogin).performClick();
        String expected = connection.getString(R.string.errorLogin);
        // The error text arrives only after the server has answered, so the test polls with
        // waitFor instead of asserting right after the click. The popup message is looked up
        // across the whole decor view.
        waitFor(() -> text(connection.getWindow().getDecorView(), R.id.textViewMessagePopUpConnexion).equals(expected));
        assertFalse(connection.isFinishing());
        // An empty token from recuperationTokenFYEOID is how these tests read "no session";
        // MainActivityTest uses the same check after a logout.
        assertTrue(SingletonData.getInstance().recuperationTokenFYEOID(connection).isEmpty());
    }
}
