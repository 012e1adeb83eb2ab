/*
 * Drives the app end to end in Robolectric tests against one API replacement shared by the run.
 * reset starts that server and clears the app, Volley and LocalBroadcastManager singletons; call
 * and the user helpers create data straight through HTTP; launch, next and logIn walk the app's
 * screens. failing and holding swap Volley's queue so that chosen requests fail or wait. Tests
 * call reset first, because the HTTP helpers use the base address it sets, and waitFor pumps the
 * main looper while Volley's threads answer.
 */
package com.zalnonor.fyeo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.android.volley.Network;
import com.android.volley.NetworkResponse;
import com.android.volley.RequestQueue;
import com.android.volley.ServerError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.NoCache;
import com.zalnonor.fyeo.activity.Connection_Activity;
import com.zalnonor.fyeo.activity.MainActivity;
import com.zalnonor.fyeo.utilitaires.VolleySingleton;

import fyeo.host.ApiServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

/**
 * Test helper: one API replacement for the whole run, the app's singletons reset between tests,
 * users made through the API, and the app driven from its launcher activity.
 */
public final class Host {
    /**
     * Address of the API replacement, set by reset; call appends the given path to it unchanged.
     */
    private static String base;

    private Host() {
    }

    /** Starts the API replacement once and forgets the singletons (the app's, Volley's, broadcasts') of the previous test. */
    public static synchronized void reset() throws Exception {
        base = System.getProperty("fyeo.api");
        // The system property keeps one server for the whole JVM, so later resets reuse its
        // address instead of starting another.
        if (base == null) {
            base = new ApiServer(0).baseUrl();
            System.setProperty("fyeo.api", base);
        }
        for (Class<?> c : new Class<?>[] {SingletonData.class, VolleySingleton.class, LocalBroadcastManager.class}) {
            // LocalBroadcastManager keeps its singleton in mInstance; the other two classes use
            // instance.
            Field f = c.getDeclaredField(c == LocalBroadcastManager.class ? "mInstance" : "instance");
            f.setAccessible(true);
            // The old queue is cancelled and stopped before its reference is dropped, since once
            // the field is cleared nothing can reach it.
            if (c == VolleySingleton.class && f.get(null) != null) {
                // nothing of the previous test is delivered into this one
                ((VolleySingleton) f.get(null)).getRequestQueue().cancelAll(request -> true);
                ((VolleySingleton) f.get(null)).getRequestQueue().stop();
            }
            f.set(null, null);
        }
    }

    /** Runs the main looper until cond holds, while Volley works on its own threads. */
    public static void waitFor(BooleanSupplier cond) {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            // idle runs what was posted to the main looper, which is where Volley delivers
            // responses, so the app's listeners run here.
            shadowOf(Looper.getMainLooper()).idle();
            if (cond.getAsBoolean()) {
                return;
            }
            // Fails the test after 15 seconds; the condition is checked after each idle, then the
            // thread sleeps 10 ms so the network threads can progress.
            assertTrue("timed out", System.currentTimeMillis() < end);
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /**
     * From now on the requests whose address holds path fail with error, as the network fails
     * them, and the others reach the API. Answers how many of them have been handed to the app.
     */
    public static AtomicInteger failing(String path, VolleyError error) throws Exception {
        return install(path, request -> {
            // performRequest may throw a VolleyError, so the queue treats the request as failed by
            // the network and passes error to the request's error listener.
            throw error;
        });
    }

    /** As failing, but the requests whose address holds path wait for release, then reach the API. */
    public static AtomicInteger holding(String path, CountDownLatch release) throws Exception {
        Network api = new BasicNetwork(new HurlStack());
        return install(path, request -> {
            try {
                // Each held request blocks one network dispatcher thread; the default queue has
                // four, so a fifth held request also delays all the others.
                release.await();
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
            return api.performRequest(request);
        });
    }

    private static AtomicInteger install(String path, Network network) throws Exception {
        Network api = new BasicNetwork(new HurlStack());
        // NoCache makes every request reach a network; any URL containing path anywhere goes to
        // network, so a path of "login" also matches "user/login".
        RequestQueue queue = new RequestQueue(new NoCache(),
                request -> (request.getUrl().contains(path) ? network : api).performRequest(request));
        AtomicInteger handed = new AtomicInteger();
        // Counts only requests with a matching URL, when they finish, whether they failed or
        // succeeded.
        queue.addRequestEventListener((request, event) -> {
            if (event == RequestQueue.RequestEvent.REQUEST_FINISHED && request.getUrl().contains(path)) {
                handed.incrementAndGet();
            }
        });
        // Started here because a RequestQueue dispatches nothing until start is called.
        queue.start();
        Field f = VolleySingleton.class.getDeclaredField("mRequestQueue");
        f.setAccessible(true);
        // Replaces the queue inside the app's singleton, creating the singleton first if reset
        // left none; the image loader keeps the queue it was built with.
        f.set(VolleySingleton.getInstance(RuntimeEnvironment.getApplication()), queue);
        return handed;
    }

    /** A server's answer with an error status, as Volley reports it. */
    public static ServerError status(int code) {
        // Empty body, notModified false, zero network time and no headers, so only the status code
        // tells the cases apart.
        return new ServerError(new NetworkResponse(code, new byte[0], false, 0, Collections.emptyList()));
    }

    public static String newLogin() {
        // The first 8 characters of a UUID are hex digits, so logins look like u3f9a0c1b: 9
        // characters long and different on each call.
        return "u" + UUID.randomUUID().toString().substring(0, 8);
    }

    /** Raw call to the API replacement: {status, body}. */
    public static Object[] call(String method, String path, String token, JSONObject body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(base + path).openConnection();
        c.setRequestMethod(method);
        if (token != null) {
            // The token goes in X-FYEO-API-Key; calls without a token, such as signin and login,
            // send no key.
            c.setRequestProperty("X-FYEO-API-Key", token);
        }
        if (body != null) {
            c.setDoOutput(true);
            try (OutputStream os = c.getOutputStream()) {
                os.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
        }
        int status = c.getResponseCode();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Statuses of 400 and above are read from the error stream, which can be null, leaving the
        // body "".
        InputStream in = status < 400 ? c.getInputStream() : c.getErrorStream();
        if (in != null) {
            in.transferTo(out);
        }
        // The status is boxed as an Integer, so assertEquals(204, call(...)[0]) compares two
        // Integers.
        return new Object[] {status, out.toString(StandardCharsets.UTF_8)};
    }

    public static void signIn(String login, String password, String email) throws Exception {
        JSONObject body = new JSONObject().put("login", login).put("password", password).put("age", "30")
                .put("gender", "0").put("email", email);
        assertEquals(204, call("POST", "user/signin", null, body)[0]);
    }

    public static String token(String login, String password) throws Exception {
        Object[] r = call("POST", "user/login", null, new JSONObject().put("login", login).put("password", password));
        // getString throws JSONException when the body has no authToken.
        return new JSONObject((String) r[1]).getString("authToken");
    }

    /** A new user with an e-mail; answers its token. */
    public static String user(String login) throws Exception {
        signIn(login, "pass1234", login + "@mail.test");
        return token(login, "pass1234");
    }

    /** Makes a and b contacts through an invitation and its acceptance. */
    public static void befriend(String aToken, String bLogin, String bToken, String aLogin) throws Exception {
        // a invites b with state "0", and b's call with state 1 accepts, so the acceptance has to
        // come second.
        call("POST", "contact/add", aToken, new JSONObject().put("contactLogin", bLogin).put("state", "0"));
        call("POST", "contact/add", bToken, new JSONObject().put("contactLogin", aLogin).put("state", 1));
    }

    public static int cidOf(String token, String shownName) throws Exception {
        // Answers the first contact whose displayName matches exactly, and fails the test if none
        // does.
        JSONArray contacts = new JSONObject((String) call("GET", "contact/list", token, null)[1]).getJSONArray("contacts");
        for (int i = 0; i < contacts.length(); i++) {
            if (contacts.getJSONObject(i).getString("displayName").equals(shownName)) {
                return contacts.getJSONObject(i).getInt("cid");
            }
        }
        throw new AssertionError("no contact " + shownName);
    }

    public static void sendMessage(String token, int cid, int type, String content) throws Exception {
        JSONObject body = new JSONObject().put("type", type).put("delay", 5).put("content", content)
                .put("recipients", new JSONArray().put(cid));
        assertEquals(204, call("POST", "message/post", token, body)[0]);
    }

    /** Builds and shows the activity that the given one asked to start. */
    public static <T extends Activity> T next(Activity from, Class<T> expected) {
        // getNextStartedActivity also removes the intent, so each started activity can be taken
        // only once.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull("no activity started", intent);
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        // Built from the same intent so its extras arrive; setup runs create, start and resume and
        // makes the activity visible.
        return Robolectric.buildActivity(expected, intent).setup().get();
    }

    /** The app from its launcher activity, as Android starts it. */
    public static MainActivity launch() {
        // ACTION_MAIN with CATEGORY_LAUNCHER is the intent the home screen sends, so the app takes
        // its normal start path.
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(RuntimeEnvironment.getApplication(), MainActivity.class.getName());
        return Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
    }

    public static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    /** The badge of a tab as the user sees it: its count, or "" while hidden. */
    public static String badge(MainActivity main, int tab) {
        TextView badge = (TextView) main.getActionBar().getTabAt(tab).getCustomView().findViewById(R.id.texteBadge);
        return badge.getVisibility() == View.VISIBLE ? badge.getText().toString() : "";
    }

    public static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** Logs in from the launcher's login screen and answers the MainActivity with its four tabs. */
    public static MainActivity logIn(String login, String password) {
        // The launched MainActivity has to send the user on to Connection_Activity, otherwise next
        // fails.
        Connection_Activity connection = next(launch(), Connection_Activity.class);
        type(connection, R.id.editTextLoginLogin, login);
        type(connection, R.id.editTextPasswordLogin, password);
        connection.findViewById(R.id.buttonValiderLogin).performClick();
        // Connection_Activity calls finish only after a response with a token, so a refused login
        // leaves isFinishing false until waitFor times out.
        waitFor(connection::isFinishing);
        MainActivity main = next(connection, MainActivity.class);
        // Waits for all four tabs and for fragmentInBox to have its view, so tests can read the
        // inbox at once.
        waitFor(() -> main.getActionBar().getNavigationItemCount() == 4 && main.fragmentInBox != null
                && main.fragmentInBox.getView() != null);
        return main;
    }
}
