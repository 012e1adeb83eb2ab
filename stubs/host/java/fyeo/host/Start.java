/*
 * main starts ApiServer on the port given as the first argument, or on a free one, and publishes
 * its address in the fyeo.api system property before running the FirstScreen test under JUnit. It
 * then stops the server and exits with 0 only if the test passed.
 */
package fyeo.host;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.zalnonor.fyeo.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import java.util.ArrayList;
import java.util.List;

/**
 * Starts the API replacement and the app under Robolectric, its host here, from the launcher
 * activity, then prints what the first screen shows. Run with: mvn test-compile exec:exec@start
 */
public class Start {

    public static void main(String[] args) throws Exception {
        ApiServer api = new ApiServer(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.setProperty("fyeo.api", api.baseUrl());
        System.out.println("API replacement: " + api.baseUrl());
        boolean ok = new JUnitCore().run(FirstScreen.class).wasSuccessful();
        api.stop();
        System.exit(ok ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    public static class FirstScreen {
        @Test
        public void show() {
            Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                    .setClassName("com.zalnonor.fyeo", MainActivity.class.getName());
            Activity main = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
            Intent next = Shadows.shadowOf(main).getNextStartedActivity();
            Activity shown = main;
            if (main.isFinishing() && next != null) {
                shown = Robolectric.buildActivity(activityClass(next), next).setup().get();
            }
            System.out.println("First screen: " + shown.getClass().getSimpleName() + " \"" + shown.getTitle() + "\"");
            List<String> lines = new ArrayList<>();
            texts(shown.getWindow().getDecorView(), lines);
            for (String line : lines) {
                System.out.println("  " + line);
            }
        }

        @SuppressWarnings("unchecked")
        private static Class<? extends Activity> activityClass(Intent intent) {
            try {
                return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }

        private static void texts(View v, List<String> out) {
            if (v.getVisibility() != View.VISIBLE) {
                return;
            }
            if (v instanceof EditText) {
                out.add("[field] " + ((EditText) v).getHint());
            } else if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
                out.add((v.isClickable() ? "[button] " : "") + ((TextView) v).getText());
            }
            if (v instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                    texts(((ViewGroup) v).getChildAt(i), out);
                }
            }
        }
    }
}
