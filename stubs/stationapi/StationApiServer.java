// Replaces the station's API server, which is not available here: a small working replacement, run on this
// machine, of the WebSocket commands that org.util.rtapi.RTAPI sends and of the HTTP log-out at
// R.string.api_link3. Each command gets one reply. The station content comes from a JSON data file
// (stubs/station.json: content id -> content), read again on every DataContent read.
package stationapi;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;
import java.nio.channels.Selector;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.*;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;
import org.json.JSONArray;
import org.json.JSONObject;

public class StationApiServer extends WebSocketServer {
    public static class Listener {
        public final String id, token, firstName, fbUid;
        public volatile String fbToken;
        public volatile boolean signedOut;

        Listener(String id, String firstName, String fbUid) {
            this.id = id;
            this.token = UUID.randomUUID().toString();
            this.firstName = firstName;
            this.fbUid = fbUid;
        }
    }

    public static class Session {
        public final String id, listenerId, contentId;
        public volatile String state;

        Session(String id, String listenerId, String contentId, String state) {
            this.id = id;
            this.listenerId = listenerId;
            this.contentId = contentId;
            this.state = state;
        }

        JSONObject json() {
            return new JSONObject(Map.of("id", id, "listenerId", listenerId, "contentId", contentId, "state", state));
        }
    }

    public static class Message {
        public final String contentId, listenerId, message, authType;

        Message(JSONObject d) throws Exception {
            contentId = String.valueOf(d.opt("contentId"));
            listenerId = String.valueOf(d.opt("listenerId"));
            message = d.getString("message");
            authType = d.optString("authType");
        }
    }

    private final Object lock = new Object(); // not this: WebSocketServer.stop() holds this while it waits for onClose
    private final File dataFile;
    private HttpServer http;
    private int nextId = 1;
    private Session changed;
    private final List<Listener> listeners = new ArrayList<>();
    private final Map<String, Session> sessions = new LinkedHashMap<>();
    private final List<Message> messages = new ArrayList<>();
    private final Map<WebSocket, Listener> signedIn = new HashMap<>();
    private final Set<WebSocket> subscribed = new HashSet<>();
    private final Map<WebSocket, JSONObject> onDisconnect = new HashMap<>();

    private StationApiServer(InetSocketAddress address, File dataFile) {
        super(address);
        this.dataFile = dataFile;
    }

    public static StationApiServer start(String wsUrl, String logoutUrl, File dataFile) throws IOException, InterruptedException {
        URI ws = URI.create(wsUrl), logout = URI.create(logoutUrl);
        StationApiServer server = new StationApiServer(new InetSocketAddress("localhost", ws.getPort()), dataFile);
        server.http = HttpServer.create(new InetSocketAddress("localhost", logout.getPort()), 0);
        server.http.createContext(logout.getPath(), server::logout);
        server.http.start();
        server.start();
        for (int i = 0; ; i++) {
            try {
                new Socket("localhost", ws.getPort()).close();
                return server;
            } catch (IOException e) {
                if (i == 100) throw e;
                Thread.sleep(50);
            }
        }
    }

    @Override
    public void stop() throws IOException, InterruptedException {
        // 1.3.0's stop() closes the connections while holding their set, which its selector thread needs to
        // finish a close (a deadlock): close them first, outside the set's lock.
        List<WebSocket> open;
        synchronized (connections()) {
            open = new ArrayList<>(connections());
        }
        for (WebSocket c : open) c.close(1001);
        for (int i = 0; i < 100 && !connections().isEmpty(); i++) Thread.sleep(20);
        super.stop();
        http.stop(0);
        // 1.3.0 never closes its selector, which keeps the listening socket open: close it to free the port.
        try {
            Field selector = WebSocketServer.class.getDeclaredField("selector");
            selector.setAccessible(true);
            ((Selector) selector.get(this)).close();
        } catch (ReflectiveOperationException e) {
            throw new IOException(e);
        }
    }

    public List<Listener> listeners() {
        synchronized (lock) {
            return new ArrayList<>(listeners);
        }
    }

    public List<Session> sessions() {
        synchronized (lock) {
            return new ArrayList<>(sessions.values());
        }
    }

    public List<Message> messages() {
        synchronized (lock) {
            return new ArrayList<>(messages);
        }
    }

    @Override
    public void onOpen(WebSocket conn, ClientHandshake handshake) {
    }

    @Override
    public void onMessage(WebSocket conn, String text) {
        synchronized (lock) {
            changed = null;
            conn.send(run(conn, text));
            if (changed == null) return;
            for (WebSocket c : subscribed) {
                Listener l = signedIn.get(c);
                if (l != null && l.id.equals(changed.listenerId)) c.send("{\"data\":[" + changed.json() + "]}");
            }
        }
    }

    @Override
    public void onClose(WebSocket conn, int code, String reason, boolean remote) {
        synchronized (lock) {
            JSONObject post = onDisconnect.remove(conn);
            if (post != null) System.out.println("post-disconnect " + post + ": " + run(conn, post.toString()));
            signedIn.remove(conn);
            subscribed.remove(conn);
        }
    }

    @Override
    public void onError(WebSocket conn, Exception ex) {
        ex.printStackTrace();
    }

    private String run(WebSocket conn, String text) {
        try {
            JSONObject req = new JSONObject(text);
            JSONObject data = req.optJSONObject("data");
            return handle(conn, req.getString("command") + "." + req.getString("method"), data == null ? new JSONObject() : data);
        } catch (Exception e) {
            return error(String.valueOf(e.getMessage()));
        }
    }

    private String handle(WebSocket conn, String command, JSONObject d) throws Exception {
        switch (command) {
            case "DataContent.read": {
                JSONObject all = new JSONObject(new String(Files.readAllBytes(dataFile.toPath()), StandardCharsets.UTF_8));
                JSONObject content = all.optJSONObject(String.valueOf(d.opt("id")));
                return content == null ? error("no content with id " + d.opt("id")) : ok(content);
            }
            case "Login.create": {
                if (!"listener".equals(d.optString("handler"))) return error("handler must be listener");
                Listener l = d.has("listenerToken") ? byToken(d.optString("listenerToken")) : newListener(null, null);
                if (l == null || l.signedOut) return error("unknown or signed-out listenerToken");
                return signIn(conn, l);
            }
            case "Listener.create": {
                JSONObject survey = d.optJSONObject("survey"), fb = d.optJSONObject("facebook");
                if (survey != null && !survey.optString("firstName").isEmpty()) return signIn(conn, newListener(survey.optString("firstName"), null));
                if (fb == null || fb.optString("fbUid").isEmpty()) return error("survey.firstName or facebook.fbUid needed");
                Listener l = null;
                for (Listener x : listeners) if (fb.optString("fbUid").equals(x.fbUid)) l = x;
                if (l == null) l = newListener(null, fb.optString("fbUid"));
                l.fbToken = fb.optString("fbToken");
                l.signedOut = false;
                return signIn(conn, l);
            }
            case "ListenerSession.create": {
                Listener l = d.has("listenerToken") ? byToken(d.optString("listenerToken")) : signedIn.get(conn);
                if (l == null) return error("unknown listener");
                Session s = new Session(String.valueOf(nextId++), l.id, String.valueOf(d.opt("contentId")), d.optString("state", "listen"));
                sessions.put(s.id, s);
                return ok(s.json());
            }
            case "ListenerSession.update": {
                Session s = sessions.get(String.valueOf(d.opt("id")));
                if (s == null) return error("no session with id " + d.opt("id"));
                if (d.has("state")) {
                    s.state = d.getString("state");
                    changed = s;
                }
                return ok(s.json());
            }
            case "ListenerSession.list": {
                Listener l = signedIn.get(conn);
                if (l == null) return error("not signed in");
                JSONArray list = new JSONArray();
                for (Session s : sessions.values())
                    if (s.listenerId.equals(l.id) && s.contentId.equals(String.valueOf(d.opt("contentId")))) list.put(s.json());
                return ok(list);
            }
            case "ListenerSession.delete": {
                Session s = sessions.remove(String.valueOf(d.opt("id")));
                return s == null ? error("no session with id " + d.opt("id")) : ok(s.json());
            }
            case "EventSubscription.create":
                if (!"ListenerSession".equals(d.optString("command"))) return error("only ListenerSession events");
                if (signedIn.get(conn) == null) return error("not signed in");
                subscribed.add(conn);
                return ok(d);
            case "PrivateChatMessage.create":
                messages.add(new Message(d));
                return ok(d);
            case "WebSocketPostDisconnect.create":
                if (!d.has("command") || !d.has("method")) return error("command and method needed");
                onDisconnect.put(conn, d);
                return ok(d);
            default:
                return error("unknown command " + command);
        }
    }

    private Listener newListener(String firstName, String fbUid) {
        Listener l = new Listener(String.valueOf(nextId++), firstName, fbUid);
        listeners.add(l);
        return l;
    }

    private Listener byToken(String token) {
        for (Listener l : listeners) if (l.token.equals(token)) return l;
        return null;
    }

    // A listener is signed in on one connection at a time: the newest.
    private String signIn(WebSocket conn, Listener l) {
        signedIn.values().removeIf(l::equals);
        signedIn.put(conn, l);
        return ok(new JSONObject(Map.of("listenerToken", l.token)));
    }

    private void signOut(String token) {
        synchronized (lock) {
            for (Listener l : listeners) if (l.fbUid != null && (token.isEmpty() || l.token.equals(token))) l.signedOut = true;
        }
    }

    // POST {"facebook":{"logout":1},"persistenceCookie":"<listenerToken>|"}; with no cookie every Facebook listener is signed out.
    private void logout(HttpExchange ex) throws IOException {
        int code = 200;
        String reply = "{\"success\":true}";
        try {
            JSONObject body = new JSONObject(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            JSONObject fb = body.optJSONObject("facebook");
            if (!"POST".equals(ex.getRequestMethod()) || fb == null || fb.optInt("logout") != 1) throw new IllegalArgumentException("expected POST {\"facebook\":{\"logout\":1}}");
            signOut(body.optString("persistenceCookie").split("\\|")[0]);
        } catch (Exception e) {
            code = 400;
            reply = error(String.valueOf(e.getMessage()));
        }
        byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static String ok(Object data) {
        return "{\"data\":" + data + "}";
    }

    private static String error(String message) {
        return new JSONObject(Map.of("error", message)).toString();
    }
}
