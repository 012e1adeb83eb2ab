package com.zalnonor.fyeo.activity;

import static com.zalnonor.fyeo.Host.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.Switch;

import com.zalnonor.fyeo.FakeMedia;
import com.zalnonor.fyeo.R;
import com.zalnonor.fyeo.SingletonData;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class ParametresTest {
    private String me, meToken;
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        reset();
        me = newLogin();
        meToken = user(me);
    }

    private Parametres openFromMenu() {
        if (main == null) {
            main = logIn(me, "pass1234");
        }
        shadowOf(main).clickMenuItem(R.id.menu_param);
        Parametres settings = next(main, Parametres.class);
        waitFor(() -> text(settings.getWindow().getDecorView(), R.id.editTextLoginLogin).length() > 0);
        return settings;
    }

    private static void pick(Parametres settings, int button, int row) {
        settings.findViewById(button).performClick();
        shadowOf((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(row);
    }

    private JSONObject infos() throws Exception {
        return new JSONObject((String) call("GET", "user/infos", meToken, null)[1]);
    }

    // J11: the widgets load the profile; OK saves timers, name, receipts and e-mail, which come back
    @Test
    public void settingsAreSavedAndComeBack() throws Exception {
        Parametres settings = openFromMenu();
        assertEquals("30 mins", text(settings.getWindow().getDecorView(), R.id.buttonChoixDeconnexionParam));
        assertEquals("10 sec.", text(settings.getWindow().getDecorView(), R.id.buttonChoixDelaiAffichage));
        assertTrue(((Switch) settings.findViewById(R.id.switchAccuseLectureParam)).isChecked());
        pick(settings, R.id.buttonChoixDeconnexionParam, 3);
        pick(settings, R.id.buttonChoixDelaiAffichage, 4);
        ((Switch) settings.findViewById(R.id.switchAfficherNomParam)).setChecked(true);
        type(settings, R.id.editTextNomAffichageParam, "Zorro");
        ((Switch) settings.findViewById(R.id.switchEnvoiAccuseLectureParam)).setChecked(false);
        type(settings, R.id.editTextLoginLogin, "new@mail.test");
        settings.findViewById(R.id.buttonOkParam).performClick();
        waitFor(settings::isFinishing);
        JSONObject infos = infos();
        assertEquals(0, infos.getInt("logoutTimer"));
        assertEquals(25, infos.getInt("displayTimer"));
        assertFalse(infos.getBoolean("sendReadNotification"));

        Parametres again = openFromMenu();
        assertEquals(settings.getString(R.string.infini), text(again.getWindow().getDecorView(), R.id.buttonChoixDeconnexionParam));
        assertEquals("25 sec.", text(again.getWindow().getDecorView(), R.id.buttonChoixDelaiAffichage));
        assertTrue(((Switch) again.findViewById(R.id.switchAfficherNomParam)).isChecked());
        assertEquals("Zorro", text(again.getWindow().getDecorView(), R.id.editTextNomAffichageParam));
        assertFalse(((Switch) again.findViewById(R.id.switchEnvoiAccuseLectureParam)).isChecked());
        assertEquals("new@mail.test", text(again.getWindow().getDecorView(), R.id.editTextLoginLogin));
    }

    @Test
    public void pictureFromGalleryIsUploaded() throws Exception {
        Parametres settings = openFromMenu();
        android.net.Uri uri = FakeMedia.picture(new File(settings.getCacheDir(), "me.jpg"), "jpg");
        settings.findViewById(R.id.buttonAjoutPhoto).performClick();
        Intent request = shadowOf(settings).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, request.getAction());
        shadowOf(settings).receiveResult(request, Activity.RESULT_OK, new Intent().setData(uri));
        settings.findViewById(R.id.buttonOkParam).performClick();
        waitFor(settings::isFinishing);
        String url = infos().getString("picture");
        assertTrue(url.contains("upload/media/"));
        assertEquals(200, call("GET", url.substring(url.indexOf("upload/")), null, null)[0]);
        openFromMenu();
        assertEquals(url, SingletonData.getInstance().getUserInfo().getPicture());
    }

    @Test
    public void passwordChangeNeedsOldPasswordAndConfirmation() throws Exception {
        Parametres settings = openFromMenu();
        settings.findViewById(R.id.buttonChangePasswordParam).performClick();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        EditText old = (EditText) dialog.findViewById(R.id.editTextpwdPWD);
        EditText fresh = (EditText) dialog.findViewById(R.id.editTextNewPwdPWD);
        EditText confirm = (EditText) dialog.findViewById(R.id.editTextConfirmPWD);
        old.setText("wrong");
        fresh.setText("abcd");
        confirm.setText("abcd");
        assertFalse(dialog.findViewById(R.id.buttonOKPWD).isEnabled());
        old.setText("pass1234");
        fresh.setText("abc");
        confirm.setText("abc");
        assertFalse(dialog.findViewById(R.id.buttonOKPWD).isEnabled());
        fresh.setText("abcd");
        confirm.setText("abcd");
        assertTrue(dialog.findViewById(R.id.buttonOKPWD).isEnabled());
        dialog.findViewById(R.id.buttonOKPWD).performClick();
        String expected = settings.getString(R.string.passwordChange);
        waitFor(() -> text(settings.getWindow().getDecorView(), R.id.textViewMessagePopUpConnexion).equals(expected));
        assertNotEquals(null, token(me, "abcd"));
        assertEquals(1, new JSONObject((String) call("POST", "user/login", null, new JSONObject().put("login", me).put("password", "pass1234"))[1]).getInt("error"));
    }

    // A user without e-mail gets the e-mail popup once; its OK opens the settings
    @Test
    public void noEmailPopupOpensSettingsOnce() throws Exception {
        String bare = newLogin();
        signIn(bare, "pass1234", "");
        MainActivity home = logIn(bare, "pass1234");
        AlertDialog popUp = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(popUp.isShowing());
        popUp.findViewById(R.id.buttonOKemailPop).performClick();
        next(home, Parametres.class);
        ShadowAlertDialog.reset();
        home.onPause();
        home.onResume();
        // the next profile load takes the no-popup branch
        waitFor(() -> SingletonData.getInstance().isOnaUnEmail());
        assertEquals(null, ShadowAlertDialog.getLatestAlertDialog());
    }
}
