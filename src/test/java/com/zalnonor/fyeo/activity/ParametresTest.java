/*
 * Exercises the Parametres screen opened from MainActivity's menu. The timers, display name, read
 * receipts and e-mail are saved, then read back both from the server's user/infos and from a
 * reopened screen. Other tests pick a gallery picture through a controller that is stopped and
 * restarted, check EXIF rotation and a failed save, and cover the password dialog's rules. The
 * last ones check that the stored hashed password survives a restart and that the no-e-mail popup
 * appears only once. settingsScreen logs in lazily through the shared main field.
 */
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
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Switch;

import com.zalnonor.fyeo.FakeMedia;
import com.zalnonor.fyeo.R;
import com.zalnonor.fyeo.SingletonData;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class ParametresTest {
    /**
     * The login and token of the user created in setUp; meToken lets infos() read the profile
     * straight from the server.
     */
    private String me, meToken;
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        reset();
        me = newLogin();
        meToken = user(me);
    }

    /** The settings from the menu, logged in first if need be, once the profile shows. */
    private ActivityController<Parametres> settingsScreen() {
        // Logging in only while main is null lets storedPasswordIsHashedAndStillChecked put its
        // own relaunched MainActivity in place before it opens the settings.
        if (main == null) {
            main = logIn(me, "pass1234");
        }
        shadowOf(main).clickMenuItem(R.id.menu_param);
        // Clicking the menu only records the started intent in the shadow. The screen is then
        // built from that intent with setup(), so the returned controller can drive its lifecycle
        // later.
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(Parametres.class.getName(), intent.getComponent().getClassName());
        ActivityController<Parametres> controller = Robolectric.buildActivity(Parametres.class, intent).setup();
        // The login field gets its text once the profile has loaded, so waiting for non-empty text
        // ensures the widgets hold server values before a test reads or changes them.
        waitFor(() -> text(controller.get().getWindow().getDecorView(), R.id.editTextLoginLogin).length() > 0);
        return controller;
    }

    private Parametres openFromMenu() {
        return settingsScreen().get();
    }

    private static void pick(Parametres settings, int button, int row) {
        settings.findViewById(button).performClick();
        // Clicks a row of the latest AlertDialog. For example, row 3 of the logout list saves
        // logoutTimer 0 and shows the infini text, while row 4 of the display list saves
        // displayTimer 25.
        shadowOf((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(row);
    }

    private JSONObject infos() throws Exception {
        // Element 1 of what call returns is the response body as a string, and element 0 is the
        // status, which is compared with 200 elsewhere.
        return new JSONObject((String) call("GET", "user/infos", meToken, null)[1]);
    }

    // the widgets load the profile; OK saves timers, name, receipts and e-mail, which come back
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
        // Waiting for the screen to finish means the save reply has been handled before the server
        // values are read.
        waitFor(settings::isFinishing);
        JSONObject infos = infos();
        assertEquals(0, infos.getInt("logoutTimer"));
        assertEquals(25, infos.getInt("displayTimer"));
        assertFalse(infos.getBoolean("sendReadNotification"));

        // A second opening reuses main and builds a new Parametres, so the values must come back
        // from a fresh profile load and not from the first screen's widgets.
        Parametres again = openFromMenu();
        assertEquals(settings.getString(R.string.infini), text(again.getWindow().getDecorView(), R.id.buttonChoixDeconnexionParam));
        assertEquals("25 sec.", text(again.getWindow().getDecorView(), R.id.buttonChoixDelaiAffichage));
        assertTrue(((Switch) again.findViewById(R.id.switchAfficherNomParam)).isChecked());
        assertEquals("Zorro", text(again.getWindow().getDecorView(), R.id.editTextNomAffichageParam));
        assertFalse(((Switch) again.findViewById(R.id.switchEnvoiAccuseLectureParam)).isChecked());
        assertEquals("new@mail.test", text(again.getWindow().getDecorView(), R.id.editTextLoginLogin));
    }

    /** Picks uri in the gallery, which stops and restarts the screen as a device does. */
    private static void pickPicture(ActivityController<Parametres> controller, Uri uri) {
        Parametres settings = controller.get();
        settings.findViewById(R.id.buttonAjoutPhoto).performClick();
        Intent request = shadowOf(settings).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, request.getAction());
        // The screen is paused, stopped and restarted before the result is delivered, as a device
        // does while the picker is in front. Choices made before the pick, such as the timer, must
        // survive that cycle.
        controller.pause().stop().restart();
        shadowOf(settings).receiveResult(request, Activity.RESULT_OK, new Intent().setData(uri));
        controller.resume();
    }

    // the picture is uploaded with the timer chosen before it
    @Test
    public void pictureFromGalleryIsUploaded() throws Exception {
        ActivityController<Parametres> controller = settingsScreen();
        Parametres settings = controller.get();
        pick(settings, R.id.buttonChoixDeconnexionParam, 3);
        // The logout timer is chosen before the picture. A saved logoutTimer of 0 shows that
        // neither the pick nor the restart lost that choice.
        pickPicture(controller, FakeMedia.picture(new File(settings.getCacheDir(), "me.jpg"), "jpg"));
        settings.findViewById(R.id.buttonOkParam).performClick();
        waitFor(settings::isFinishing);
        assertEquals(0, infos().getInt("logoutTimer"));
        String url = infos().getString("picture");
        assertTrue(url.contains("upload/media/"));
        // The url is cut from its upload/ part so that call can fetch it as a relative path, and a
        // 200 shows the file reached the server.
        assertEquals(200, call("GET", url.substring(url.indexOf("upload/")), null, null)[0]);
        openFromMenu();
        assertEquals(url, SingletonData.getInstance().getUserInfo().getPicture());
    }

    @Test
    public void picksWithoutAnImageChangeNothing() throws Exception {
        ActivityController<Parametres> controller = settingsScreen();
        // The first uri is one that no provider answers, and the second is a FakeMedia uri with no
        // file behind it. Neither may leave a picture to upload, so after OK the profile picture
        // stays null.
        pickPicture(controller, Uri.parse("content://nobody/images/1"));
        pickPicture(controller, FakeMedia.noFile());
        controller.get().findViewById(R.id.buttonOkParam).performClick();
        waitFor(controller.get()::isFinishing);
        assertTrue(infos().isNull("picture"));
    }

    // a photo from a photos app is turned upright from the EXIF of its local copy
    @Test
    public void remotePictureIsTurnedUpright() throws Exception {
        ActivityController<Parametres> controller = settingsScreen();
        File file = new File(controller.get().getCacheDir(), "sideways.jpg");
        FakeMedia.picture(file, "jpg");
        ExifInterface exif = new ExifInterface(file.getPath());
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, Integer.toString(ExifInterface.ORIENTATION_ROTATE_90));
        exif.saveAttributes();
        // Registering FakeMedia under the photos-app authority lets the picked uri be resolved
        // through a content provider rather than as a plain file.
        Robolectric.setupContentProvider(FakeMedia.class, "com.google.android.apps.photos.content");
        pickPicture(controller, Uri.parse("content://com.google.android.apps.photos.content/1"));
        Bitmap shown = ((BitmapDrawable) ((ImageView) controller.get().findViewById(R.id.imageutilisateurParam)).getDrawable()).getBitmap();
        // The file carries ORIENTATION_ROTATE_90, and the test takes a shown bitmap that is taller
        // than wide as the sign that this tag was applied.
        assertTrue(shown.getHeight() > shown.getWidth());
    }

    @Test
    public void failedSaveHidesWaitingAndTells() throws Exception {
        Parametres settings = openFromMenu();
        // The counter from failing lets the test wait until the 500 has actually been answered
        // before it checks the screen.
        AtomicInteger failed = failing("user/settings", status(500));
        settings.findViewById(R.id.buttonOkParam).performClick();
        waitFor(() -> failed.get() == 1);
        assertEquals(View.INVISIBLE, settings.findViewById(R.id.layoutWaitingLogin).getVisibility());
        assertEquals(settings.getString(R.string.connexionError), text(settings.getWindow().getDecorView(), R.id.textViewTitrePopUpConnexion));
        assertFalse(settings.isFinishing());
    }

    /**
     * Opens the change-password dialog, fills in the old password and enters the same new one in
     * both the new and the confirm fields.
     */
    private static AlertDialog passwordDialog(Parametres settings, String old, String fresh) {
        settings.findViewById(R.id.buttonChangePasswordParam).performClick();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.editTextpwdPWD)).setText(old);
        ((EditText) dialog.findViewById(R.id.editTextNewPwdPWD)).setText(fresh);
        ((EditText) dialog.findViewById(R.id.editTextConfirmPWD)).setText(fresh);
        return dialog;
    }

    @Test
    public void passwordChangeNeedsOldPasswordAndConfirmation() throws Exception {
        Parametres settings = openFromMenu();
        AlertDialog dialog = passwordDialog(settings, "wrong", "abcd");
        EditText old = (EditText) dialog.findViewById(R.id.editTextpwdPWD);
        EditText fresh = (EditText) dialog.findViewById(R.id.editTextNewPwdPWD);
        EditText confirm = (EditText) dialog.findViewById(R.id.editTextConfirmPWD);
        // OK starts disabled while the old password is wrong. Once the old one is right, "abc"
        // keeps OK off and "abcd" turns it on, so three characters are too few and four are
        // enough.
        assertFalse(dialog.findViewById(R.id.buttonOKPWD).isEnabled());
        // Done on the confirmation sends nothing while OK is off
        confirm.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertTrue(dialog.isShowing());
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
        // After the change the server accepts abcd and answers pass1234 with error 1, which shows
        // the password really changed on the server.
        assertEquals(1, new JSONObject((String) call("POST", "user/login", null, new JSONObject().put("login", me).put("password", "pass1234"))[1]).getInt("error"));
    }

    // the password is not stored in clear, and after a restart the old one is still checked
    @Test
    public void storedPasswordIsHashedAndStillChecked() throws Exception {
        main = logIn(me, "pass1234");
        // Reads the stored password under the key fyeo_pwd_id in the preferences named after
        // MainActivity. It must be present and must not contain the password in clear.
        String stored = main.getSharedPreferences(MainActivity.class.getSimpleName(), 0).getString("fyeo_pwd_id", "");
        assertFalse(stored.isEmpty() || stored.contains("pass1234"));
        reset();
        main = launch();
        // Four navigation items after the relaunch show that the stored session logged the user in
        // again without the login screen.
        waitFor(() -> main.getActionBar().getNavigationItemCount() == 4);
        Parametres settings = openFromMenu();
        AlertDialog dialog = passwordDialog(settings, "pass1234", "abcd");
        // OK being enabled for pass1234 after the restart shows that the old password is still
        // checked against the stored hashed value.
        assertTrue(dialog.findViewById(R.id.buttonOKPWD).isEnabled());
        dialog.findViewById(R.id.buttonOKPWD).performClick();
        String expected = settings.getString(R.string.passwordChange);
        waitFor(() -> text(settings.getWindow().getDecorView(), R.id.textViewMessagePopUpConnexion).equals(expected));
        assertNotEquals(null, token(me, "abcd"));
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
        // Clearing the shadow's record of dialogs lets the final null check show that no new popup
        // appeared after the reload.
        ShadowAlertDialog.reset();
        home.onPause();
        home.onResume();
        // the next profile load takes the no-popup branch
        waitFor(() -> SingletonData.getInstance().isOnaUnEmail());
        assertEquals(null, ShadowAlertDialog.getLatestAlertDialog());
    }
}
