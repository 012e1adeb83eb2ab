/*
 * Covers the sign-up and password-recovery screens reached from Connection_Activity. openSignUp
 * and fill produce a valid Inscription form, and its tests check account creation, a taken login,
 * and each field's colour and OK-button rules. recovery fills MDPOublie and submits it, and its
 * tests cover a matching e-mail, a mismatched one and an error status. Results are read from the
 * popup message, and screens that succeed are expected to close after a delay.
 */
package com.zalnonor.fyeo.activity;

import static com.zalnonor.fyeo.Host.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.os.Looper;
import android.widget.EditText;

import com.zalnonor.fyeo.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class SignUpAndRecoveryTest {

    @Before
    public void setUp() throws Exception {
        reset();
    }

    private Inscription openSignUp() {
        // Each screen is reached by following the started intents from a fresh launch, the same
        // path a user takes.
        Connection_Activity connection = next(launch(), Connection_Activity.class);
        connection.findViewById(R.id.buttonInscriptionLogin).performClick();
        return next(connection, Inscription.class);
    }

    /**
     * Fills a form that passes every field rule: a login, a matching password and confirmation, an
     * age of 25 and an e-mail built from the login. takenLoginShowsErrorLogin submits it without
     * choosing a gender.
     */
    private static void fill(Inscription a, String login) {
        type(a, R.id.editTextLoginInscription, login);
        type(a, R.id.editTextMotDePasseInscription, "secret1");
        type(a, R.id.editTextConfirmerInscription, "secret1");
        type(a, R.id.editTextAgeInscription, "25");
        type(a, R.id.editTextLoginEmail, login + "@mail.test");
    }

    /**
     * Reads the popup's message from anywhere in the window's decor view.
     */
    private static String popUp(android.app.Activity a) {
        return text(a.getWindow().getDecorView(), R.id.textViewMessagePopUpConnexion);
    }

    // a valid form creates the account, shows the welcome popup and closes the screen
    @Test
    public void signUpCreatesAccount() throws Exception {
        Inscription signUp = openSignUp();
        String login = newLogin();
        fill(signUp, login);
        signUp.findViewById(R.id.buttonChoixFemmeInscription).performClick();
        assertTrue(signUp.findViewById(R.id.buttonValiderInscription).isEnabled());
        signUp.findViewById(R.id.buttonValiderInscription).performClick();
        String welcome = signUp.getString(R.string.emailConfirmation);
        waitFor(() -> popUp(signUp).equals(welcome));
        // Advancing the main looper by 2 s lets the delayed close run before finishing is checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(signUp.isFinishing());
        // A non-null token for the new login with secret1 shows that the account exists on the
        // server.
        assertNotNull(token(login, "secret1"));
    }

    @Test
    public void takenLoginShowsErrorLogin() throws Exception {
        String login = newLogin();
        user(login);
        Inscription signUp = openSignUp();
        fill(signUp, login);
        signUp.findViewById(R.id.buttonValiderInscription).performClick();
        String expected = signUp.getString(R.string.errorLogin);
        waitFor(() -> popUp(signUp).equals(expected));
        // Three seconds is longer than the 2 s that let a successful sign-up close, so a screen
        // still open here is not just waiting for a delayed close.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertFalse(signUp.isFinishing());
    }

    @Test
    public void fieldRulesColourFieldsAndKeepOkOff() {
        Inscription signUp = openSignUp();
        fill(signUp, newLogin());
        // Two characters turn the login red and disable OK, and three are accepted again.
        type(signUp, R.id.editTextLoginInscription, "ab");
        assertEquals(Color.RED, ((EditText) signUp.findViewById(R.id.editTextLoginInscription)).getCurrentTextColor());
        assertFalse(signUp.findViewById(R.id.buttonValiderInscription).isEnabled());
        type(signUp, R.id.editTextLoginInscription, "abc");
        type(signUp, R.id.editTextConfirmerInscription, "secret2");
        assertEquals(Color.RED, ((EditText) signUp.findViewById(R.id.editTextConfirmerInscription)).getCurrentTextColor());
        assertFalse(signUp.findViewById(R.id.buttonValiderInscription).isEnabled());
        type(signUp, R.id.editTextConfirmerInscription, "secret1");
        type(signUp, R.id.editTextLoginEmail, "no-at-sign");
        assertFalse(signUp.findViewById(R.id.buttonValiderInscription).isEnabled());
        type(signUp, R.id.editTextLoginEmail, "a@b.fr");
        assertTrue(signUp.findViewById(R.id.buttonValiderInscription).isEnabled());
        // the password edited after its confirmation no longer matches it
        type(signUp, R.id.editTextMotDePasseInscription, "secret9");
        assertEquals(Color.RED, ((EditText) signUp.findViewById(R.id.editTextConfirmerInscription)).getCurrentTextColor());
        assertFalse(signUp.findViewById(R.id.buttonValiderInscription).isEnabled());
    }

    private MDPOublie recovery(String login, String email) {
        Connection_Activity connection = next(launch(), Connection_Activity.class);
        connection.findViewById(R.id.buttonPwdLost).performClick();
        MDPOublie lost = next(connection, MDPOublie.class);
        type(lost, R.id.editTextLoginPwdLost, login);
        type(lost, R.id.editTextLoginEmailPwdLost, email);
        // Asserting that OK is enabled here makes each recovery test fail at this point if the
        // form rules change.
        assertTrue(lost.findViewById(R.id.buttonValiderPwdLost).isEnabled());
        lost.findViewById(R.id.buttonValiderPwdLost).performClick();
        return lost;
    }

    // a login and e-mail that match show emailPwdEnvoye and close the screen
    @Test
    public void recoveryWithMatchingEmail() throws Exception {
        String login = newLogin();
        user(login);
        MDPOublie lost = recovery(login, login + "@mail.test");
        String expected = lost.getString(R.string.emailPwdEnvoye);
        waitFor(() -> popUp(lost).equals(expected));
        // Advancing 2500 ms lets the delayed close after success run before finishing is checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
        assertTrue(lost.isFinishing());
    }

    @Test
    public void recoveryWithoutMatchShowsEmailErrorAuth() throws Exception {
        String login = newLogin();
        user(login);
        MDPOublie lost = recovery(login, "other@mail.test");
        String expected = lost.getString(R.string.emailErrorAuth);
        waitFor(() -> popUp(lost).equals(expected));
        assertFalse(lost.isFinishing());
    }

    @Test
    public void recoveryRefusedWithErrorStatusShowsEmailErrorAuth() throws Exception {
        // A 404 from the server must show the same emailErrorAuth message as a login and e-mail
        // that don't match.
        failing("user/pwd-recovery", status(404));
        MDPOublie lost = recovery(newLogin(), "other@mail.test");
        String expected = lost.getString(R.string.emailErrorAuth);
        waitFor(() -> popUp(lost).equals(expected));
    }
}
