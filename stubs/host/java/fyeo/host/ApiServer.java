/*
 * An in-memory HTTP server on the loopback address that answers JSON calls. handle reads each
 * request, and route matches its method and path: first the calls that need no token, then the
 * rest, once the X-FYEO-API-Key header has been resolved to a user id through the tokens map.
 * Users, tokens, messages and uploaded pictures live only in this instance's maps and are lost
 * when it goes. One counter, nextId, numbers both users and messages. Every request runs under the
 * instance lock, so no two handlers change the maps at once.
 */
package fyeo.host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Replacement of the app's REST API, which cannot be had here: the JDK's HTTP server on 127.0.0.1,
 * serving the calls the app makes (see ../shared/PROJECT.md, "The API") with users, tokens,
 * contacts, invitations, messages and pictures kept in memory.
 */
public class ApiServer {

    static class User {
        int id;
        String login, password, email, displayName = "", picture, apnsToken;
        int age, gender, logoutTimer = 30, displayTimer = 10;
        boolean username, sendReadNotification = true, acceptReadNotification = true;
        // cid of each contact -> state of the last message sent to it (0 none, 1 sent, 2 read)
        final Map<Integer, Integer> contacts = new LinkedHashMap<>();
        // ids of the users whose invitation waits for an answer
        final Set<Integer> invitations = new LinkedHashSet<>();
    }

    static class Message {
        int mid, from, to, type, delay;
        String content;
        long timestamp;
    }

    private final Map<Integer, User> users = new LinkedHashMap<>();
    private final Map<String, Integer> tokens = new HashMap<>();
    private final Map<Integer, Message> messages = new LinkedHashMap<>();
    private final Map<String, byte[]> media = new HashMap<>();
    private int nextId = 1;
    private final HttpServer server;
    private final String base;

    public ApiServer(int port) throws IOException {
        // Port 0 lets the system pick a free port. base is built after start from the bound
        // address, so baseUrl reports the real port rather than 0.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    /** The base address the app's Fichier_URLS takes from the fyeo.api property. */
    public String baseUrl() {
        return base;
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange ex) throws IOException {
        int status;
        JSONObject answer = null;
        byte[] raw = null;
        try {
            synchronized (this) {
                String path = ex.getRequestURI().getPath().substring(1);
                String method = ex.getRequestMethod();
                if (method.equals("GET") && path.startsWith("upload/media/")) {
                    raw = media.get(path.substring("upload/media/".length()));
                    status = raw == null ? 404 : 200;
                } else {
                    JSONObject body = readBody(ex);
                    Object result = route(method, path, body, ex.getRequestHeaders().getFirst("X-FYEO-API-Key"));
                    if (result instanceof Integer) {
                        status = (Integer) result;
                    } else {
                        status = 200;
                        answer = (JSONObject) result;
                    }
                }
            }
        } catch (JSONException e) {
            status = 400;
        }
        if (status >= 400 && raw == null) {
            // an error carries a body, as HttpURLConnection clients expect one to read
            answer = error(status);
        }
        if (answer != null) {
            raw = answer.toString().getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        }
        if (status == 204 || raw == null) {
            ex.sendResponseHeaders(status, -1);
        } else {
            ex.sendResponseHeaders(status, raw.length);
            try (OutputStream os = ex.getResponseBody()) {
                os.write(raw);
            }
        }
        ex.close();
    }

    private static JSONObject readBody(HttpExchange ex) throws IOException, JSONException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (InputStream in = ex.getRequestBody()) {
            in.transferTo(bytes);
        }
        String text = bytes.toString(StandardCharsets.UTF_8).trim();
        return text.isEmpty() ? new JSONObject() : new JSONObject(text);
    }

    /** Answers a status code (Integer) or a 200 JSON body (JSONObject). */
    private Object route(String method, String path, JSONObject body, String token) throws JSONException {
        switch (method + " " + path) {
            case "POST user/signin":
                return signIn(body);
            case "POST user/login":
                return logIn(body);
            case "POST user/pwd-recovery": {
                User u = byLogin(body.optString("login"));
                return u != null && u.email.equalsIgnoreCase(body.optString("email")) ? 204 : error(1);
            }
            case "POST user/logout":
                tokens.remove(token);
                return 204;
        }
        Integer uid = token == null ? null : tokens.get(token);
        if (uid == null) {
            return 401;
        }
        User me = users.get(uid);
        if (path.startsWith("contact/delete/") && method.equals("POST")) {
            me.contacts.remove(Integer.parseInt(path.substring("contact/delete/".length())));
            return 204;
        }
        if (path.startsWith("message/read/") && method.equals("GET")) {
            return read(me, Integer.parseInt(path.substring("message/read/".length())));
        }
        switch (method + " " + path) {
            case "GET user/infos":
                return infos(me);
            case "PUT user/picture": {
                String name = me.id + "-" + UUID.randomUUID() + ".jpg";
                media.put(name, Base64.getMimeDecoder().decode(body.getString("picture")));
                me.picture = name;
                return 204;
            }
            case "PUT user/settings":
                me.logoutTimer = body.optInt("logoutTimer", me.logoutTimer);
                me.displayTimer = body.optInt("displayTimer", me.displayTimer);
                me.username = flag(body, "username", me.username);
                me.displayName = body.optString("displayName", me.displayName);
                me.sendReadNotification = flag(body, "sendReadNotification", me.sendReadNotification);
                me.acceptReadNotification = flag(body, "acceptReadNotification", me.acceptReadNotification);
                me.email = body.optString("email", me.email);
                return 204;
            case "PUT user/password":
                if (!me.password.equals(body.optString("lastPwd")) || body.optString("newPwd").isEmpty()
                        || !body.optString("newPwd").equals(body.optString("newPwd2"))) {
                    return 422;
                }
                me.password = body.getString("newPwd");
                return 204;
            case "POST contact/add":
                return addContact(me, body);
            case "GET contact/list":
                return contactList(me);
            case "GET contact/invitations": {
                JSONArray list = new JSONArray();
                for (int from : me.invitations) {
                    User u = users.get(from);
                    list.put(new JSONObject().put("displayName", shownName(u)).put("contactLogin", u.login));
                }
                // No invitation: an empty object
                return list.length() == 0 ? new JSONObject() : new JSONObject().put("invitations", list);
            }
            case "POST message/post":
                return post(me, body);
            case "GET message/list":
                return messageList(me);
            default:
                return 404;
        }
    }

    private Object signIn(JSONObject body) {
        String login = body.optString("login");
        if (login.isEmpty() || byLogin(login) != null) {
            return error(1);
        }
        User u = new User();
        u.id = nextId++;
        u.login = login;
        u.password = body.optString("password");
        u.age = body.optInt("age");
        u.gender = body.optInt("gender");
        u.email = body.optString("email");
        u.apnsToken = body.optString("apnsToken");
        users.put(u.id, u);
        return 204;
    }

    private Object logIn(JSONObject body) throws JSONException {
        User u = byLogin(body.optString("login"));
        if (u == null || !u.password.equals(body.optString("password"))) {
            return error(1);
        }
        if (body.has("apnsToken")) {
            u.apnsToken = body.optString("apnsToken");
        }
        String token = UUID.randomUUID().toString();
        tokens.put(token, u.id);
        return new JSONObject().put("authToken", token).put("error", 0);
    }

    private JSONObject infos(User me) throws JSONException {
        return new JSONObject()
                .put("login", me.login)
                .put("displayName", me.displayName)
                .put("email", me.email)
                .put("picture", pictureUrl(me))
                .put("logoutTimer", me.logoutTimer)
                .put("displayTimer", me.displayTimer)
                .put("username", me.username)
                .put("sendReadNotification", me.sendReadNotification)
                .put("acceptReadNotification", me.acceptReadNotification);
    }

    private Object addContact(User me, JSONObject body) throws JSONException {
        User other = byLogin(body.optString("contactLogin"));
        int state = body.optInt("state");
        if (state == 0) {
            if (other == null || other == me) {
                return 204;
            }
            if (!me.contacts.containsKey(other.id)) {
                other.invitations.add(me.id);
            }
            return new JSONObject();
        }
        // Any nonzero state consumes a pending invitation, but only state 1 links the two users,
        // each with notification state 0. State 2, for example, just drops the invitation, and a
        // state with no invitation pending changes nothing.
        if (other != null && me.invitations.remove(other.id) && state == 1) {
            me.contacts.put(other.id, 0);
            other.contacts.put(me.id, 0);
        }
        return new JSONObject();
    }

    private JSONObject contactList(User me) throws JSONException {
        JSONArray list = new JSONArray();
        for (Map.Entry<Integer, Integer> c : me.contacts.entrySet()) {
            User u = users.get(c.getKey());
            list.put(new JSONObject().put("cid", u.id).put("displayName", shownName(u))
                    .put("picture", pictureUrl(u)).put("gender", u.gender).put("notificationState", c.getValue()));
        }
        return new JSONObject().put("contacts", list);
    }

    private Object post(User me, JSONObject body) throws JSONException {
        JSONArray recipients = body.getJSONArray("recipients");
        List<Integer> to = new ArrayList<>();
        for (int i = 0; i < recipients.length(); i++) {
            if (!me.contacts.containsKey(recipients.getInt(i))) {
                return 422;
            }
            to.add(recipients.getInt(i));
        }
        if (to.isEmpty() || body.optString("content").isEmpty()) {
            return 422;
        }
        for (int cid : to) {
            Message m = new Message();
            m.mid = nextId++;
            m.from = me.id;
            m.to = cid;
            m.type = body.getInt("type");
            m.delay = body.getInt("delay");
            m.content = body.getString("content");
            m.timestamp = System.currentTimeMillis() / 1000;
            messages.put(m.mid, m);
            me.contacts.put(cid, 1);
        }
        return 204;
    }

    private JSONObject messageList(User me) throws JSONException {
        JSONObject answer = new JSONObject().put("msgs", new JSONArray());
        for (Message m : messages.values()) {
            if (m.to == me.id) {
                User from = users.get(m.from);
                answer.getJSONArray("msgs").put(new JSONObject().put("mid", m.mid).put("displayName", shownName(from))
                        .put("timestamp", m.timestamp).put("type", m.type).put("picture", pictureUrl(from))
                        .put("gender", from.gender).put("notificationState", 1));
            }
        }
        return answer;
    }

    /** A message is read once: it leaves the server, and the sender sees "read" if the reader sends receipts. */
    private Object read(User me, int mid) throws JSONException {
        Message m = messages.get(mid);
        if (m == null || m.to != me.id) {
            return 404;
        }
        messages.remove(mid);
        User from = users.get(m.from);
        if (me.sendReadNotification && from.contacts.containsKey(me.id)) {
            from.contacts.put(me.id, 2);
        }
        return new JSONObject().put("content", m.content).put("type", m.type).put("delay", m.delay).put("sid", m.from);
    }

    private User byLogin(String login) {
        for (User u : users.values()) {
            if (u.login.equals(login)) {
                return u;
            }
        }
        return null;
    }

    private static String shownName(User u) {
        return u.username && !u.displayName.isEmpty() ? u.displayName : u.login;
    }

    private Object pictureUrl(User u) {
        return u.picture == null ? JSONObject.NULL : base + "upload/media/" + u.picture;
    }

    private static boolean flag(JSONObject body, String key, boolean current) {
        // A key that is present counts as true only for "1" or "true", so any other value, such as
        // "yes" or "0", turns the setting off. Only an absent key keeps the current value.
        return body.has(key) ? body.optString(key).equals("1") || body.optString(key).equals("true") : current;
    }

    private static JSONObject error(int code) {
        try {
            return new JSONObject().put("error", code);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
