/*
 * Stand-in for the library's push back end, for the tests and the example (not part of the
 * library): the REST API over HTTPS on port 443 and an MQTT broker (Moquette) over TLS on port
 * 4443, both in memory and in the calling JVM. The JVM must run from the project folder with
 * -Djdk.net.hosts.file=stubs/hosts -Djavax.net.ssl.trustStore=stubs/truststore.p12
 * -Djavax.net.ssl.trustStorePassword=changeit, so the library's host names reach this machine and
 * the self-signed certificate in stubs/backend.p12 is trusted.
 */
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import io.moquette.broker.ISslContextCreator;
import io.moquette.broker.Server;
import io.moquette.broker.config.MemoryConfig;
import io.moquette.broker.security.IAuthenticator;
import io.moquette.interception.AbstractInterceptHandler;
import io.moquette.interception.messages.InterceptPublishMessage;
import io.netty.buffer.Unpooled;
import io.netty.handler.codec.mqtt.MqttMessageBuilders;
import io.netty.handler.codec.mqtt.MqttQoS;
import io.netty.handler.ssl.ClientAuth;
import io.netty.handler.ssl.JdkSslContext;
import io.netty.handler.ssl.SslContext;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Random;
import java.util.Set;
import java.util.UUID;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Starts and stops the stand-in back end and exposes the state it keeps, for tests to check.
 */
public final class BackEnd {

    /** Path of a placeholder PNG served without Authorization, e.g. https://dev.push.example/media/picture.png. */
    public static final String PICTURE_PATH = "/media/picture.png";

    private static final File FOLDER = new File("stubs");
    private static final char[] STORE_PASSWORD = "changeit".toCharArray();

    private static HttpsServer http;
    private static Server broker;
    private static volatile String appId;
    private static volatile String apiKey;
    private static String username;
    private static String password;

    private static final Map<String, JSONObject> installations = new HashMap<String, JSONObject>();
    private static final List<JSONObject> events = new ArrayList<JSONObject>();
    private static final Map<String, Set<String>> tags = new HashMap<String, Set<String>>();
    private static final Map<String, String> codes = new HashMap<String, String>();
    private static final Map<String, JSONObject> deepLinks = new HashMap<String, JSONObject>();
    private static final Random random = new Random();

    private BackEnd() {
    }

    /**
     * Starts both servers, or when they already run, takes the new credentials. Either way the
     * kept state is cleared.
     */
    public static synchronized void start(String appId, String apiKey, String username, String password) throws Exception {
        BackEnd.appId = appId;
        BackEnd.apiKey = apiKey;
        BackEnd.username = username;
        BackEnd.password = password;
        reset();
        if (http != null) return;
        try {
            KeyStore keyStore = KeyStore.getInstance("PKCS12");
            InputStream in = new FileInputStream(new File(FOLDER, "backend.p12"));
            try {
                keyStore.load(in, STORE_PASSWORD);
            } finally {
                in.close();
            }
            KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            keys.init(keyStore, STORE_PASSWORD);
            // The default provider: under Robolectric that is Conscrypt, and SunJSSE fails there.
            final SSLContext tls = SSLContext.getInstance("TLS");
            tls.init(keys.getKeyManagers(), null, null);

            http = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 0);
            http.setHttpsConfigurator(new HttpsConfigurator(tls));
            http.createContext("/", new HttpHandler() {
                @Override
                public void handle(HttpExchange exchange) throws IOException {
                    serve(exchange);
                }
            });
            http.start();

            Properties config = new Properties();
            config.setProperty("host", InetAddress.getLoopbackAddress().getHostAddress());
            config.setProperty("port", "disabled");
            config.setProperty("websocket_port", "disabled");
            config.setProperty("ssl_port", "4443");
            config.setProperty("allow_anonymous", "false");
            config.setProperty("persistence_enabled", "false");
            config.setProperty("telemetry_enabled", "false");
            broker = new Server();
            broker.startServer(new MemoryConfig(config), Collections.singletonList(new Router(broker)),
                    new ISslContextCreator() {
                        @Override
                        @SuppressWarnings("deprecation")
                        public SslContext initSSLContext() {
                            return new JdkSslContext(tls, false, ClientAuth.NONE);
                        }
                    },
                    new IAuthenticator() {
                        @Override
                        public boolean checkValid(String clientId, String user, byte[] secret) {
                            synchronized (BackEnd.class) {
                                return BackEnd.username.equals(user) && secret != null
                                        && Arrays.equals(BackEnd.password.getBytes(StandardCharsets.UTF_8), secret);
                            }
                        }
                    }, null);
        } catch (Exception e) {
            stop();
            throw e;
        }
    }

    /** Stops both servers, freeing ports 443 and 4443. */
    public static synchronized void stop() {
        if (http != null) http.stop(0);
        if (broker != null) broker.stopServer();
        http = null;
        broker = null;
    }

    /** Forgets installations, events, tags, codes and deep links. */
    public static synchronized void reset() {
        installations.clear();
        events.clear();
        tags.clear();
        codes.clear();
        deepLinks.clear();
    }

    /** A copy of the installation with this id, or null. */
    public static synchronized JSONObject installation(String id) {
        JSONObject installation = installations.get(id);
        return installation == null ? null : copy(installation);
    }

    public static synchronized Set<String> installationIds() {
        return new HashSet<String>(installations.keySet());
    }

    /** Events kept from REST "events" requests and from MQTT track and clientEvent messages, oldest first. */
    public static synchronized List<JSONObject> events() {
        List<JSONObject> kept = new ArrayList<JSONObject>();
        for (JSONObject event : events) kept.add(copy(event));
        return kept;
    }

    public static synchronized Set<String> tags(String userId) {
        Set<String> userTags = tags.get(userId);
        return userTags == null ? new HashSet<String>() : new HashSet<String>(userTags);
    }

    /** The code the last requestCode made for this user id, or null once verified or never requested. */
    public static synchronized String verificationCode(String userId) {
        return codes.get(userId);
    }

    /** Makes deferredDeepLink answer this link and label for the installation. */
    public static synchronized void attributeDeepLink(String installationId, String deepLink, String label) {
        try {
            deepLinks.put(installationId, new JSONObject().put("deepLink", deepLink).put("label", label));
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    private static void serve(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String type = "application/json";
        int status = 200;
        byte[] answer;
        try {
            if (path.equals(PICTURE_PATH)) {
                answer = Files.readAllBytes(new File(FOLDER, "picture.png").toPath());
                type = "image/png";
            } else if (!apiKey.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
                throw new Failure(401, "wrong Authorization");
            } else {
                String body = read(exchange.getRequestBody());
                JSONObject request = body.trim().isEmpty() ? new JSONObject() : new JSONObject(body);
                answer = answer(exchange.getRequestMethod(), path, request).toString().getBytes(StandardCharsets.UTF_8);
            }
        } catch (Failure e) {
            status = e.status;
            answer = error(status, e.getMessage());
        } catch (JSONException e) {
            status = 400;
            answer = error(status, e.getMessage());
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, answer.length);
        OutputStream out = exchange.getResponseBody();
        out.write(answer);
        out.close();
    }

    /**
     * Routes like the library's remoting layer: create = POST /api/installations, save = PUT and
     * remove = DELETE on /api/installations/{id}, any other method = POST /api/{root}/{method}.
     */
    private static synchronized JSONObject answer(String method, String path, JSONObject body) throws JSONException {
        String[] parts = path.split("/");
        if (parts.length < 3 || parts.length > 4 || !parts[1].equals("api")) throw new Failure(404, "no route " + path);
        String id = parts.length == 4 ? parts[3] : null;
        String route = method + " " + parts[2] + (id == null ? "" : method.equals("POST") ? "/" + id : "/{id}");
        switch (route) {
            case "POST installations": {
                String newId = UUID.randomUUID().toString();
                body.put("id", newId);
                installations.put(newId, body);
                return body;
            }
            case "PUT installations/{id}":
                return merge(installationOf(id), body).put("id", id);
            case "DELETE installations/{id}":
                installationOf(id);
                return installations.remove(id);
            case "POST installations/updateDeviceToken":
                return installationOf(body.optString("installationId"))
                        .put("deviceToken", body.getString("deviceToken"))
                        .put("tokenStatus", body.opt("tokenStatus"))
                        .put("tokenErr", body.opt("tokenError"));
            case "POST installations/addTags":
            case "POST installations/removeTags": {
                String userId = body.getString("userId");
                Set<String> userTags = tags.get(userId);
                if (userTags == null) tags.put(userId, userTags = new HashSet<String>());
                JSONArray sent = body.getJSONArray("tags");
                for (int i = 0; i < sent.length(); i++) {
                    if (id.equals("addTags")) userTags.add(sent.getString(i));
                    else userTags.remove(sent.getString(i));
                }
                return new JSONObject().put("userId", userId).put("tags", new JSONArray(userTags));
            }
            case "POST installations/userInfo": {
                JSONObject userInfo = userInfoOf(body.optString("installationId"));
                JSONObject data = body.optJSONObject("data");
                if (data != null) merge(userInfo, data);
                JSONObject meta = body.optJSONObject("__meta");
                if (meta != null && meta.optJSONObject("keys") != null) applyOperations(userInfo, meta.getJSONObject("keys"));
                return new JSONObject().put("userInfo", userInfo);
            }
            case "POST installations/incrementAttribute": {
                JSONObject userInfo = userInfoOf(body.optString("installationId"));
                JSONArray attributes = body.getJSONArray("attributes");
                for (int i = 0; i < attributes.length(); i++) {
                    String name = attributes.getJSONObject(i).getString("attribute");
                    userInfo.put(name, userInfo.optDouble(name, 0) + attributes.getJSONObject(i).getDouble("value"));
                }
                return new JSONObject().put("userInfo", userInfo);
            }
            case "POST installations/events":
                return new JSONObject().put("count", keepEvents(body.has("eventData") ? body.getJSONArray("eventData") : new JSONArray().put(body)));
            case "POST installations/deferredDeepLink": {
                JSONObject link = deepLinks.get(body.optString("id"));
                return link == null ? new JSONObject() : copy(link);
            }
            case "POST verifications/requestCode": {
                String userId = body.getString("userId");
                codes.put(userId, String.format("%06d", random.nextInt(1000000)));
                return new JSONObject().put("userId", userId);
            }
            case "POST verifications/verifyCode": {
                String userId = body.getString("userId");
                String code = codes.get(userId);
                if (code == null || !code.equals(body.optString("code"))) throw new Failure(400, "wrong code for " + userId);
                codes.remove(userId);
                return new JSONObject().put("userId", userId).put("verified", true);
            }
            default:
                throw new Failure(404, "no route " + method + " " + path);
        }
    }

    private static JSONObject installationOf(String id) {
        JSONObject installation = installations.get(id);
        if (installation == null) throw new Failure(404, "unknown installation " + id);
        return installation;
    }

    private static JSONObject userInfoOf(String installationId) throws JSONException {
        JSONObject installation = installationOf(installationId);
        if (installation.optJSONObject("userInfo") == null) installation.put("userInfo", new JSONObject());
        return installation.getJSONObject("userInfo");
    }

    /** The "__meta" operations on user attributes: unset, addToArray (values not yet there), removeFromArray. */
    private static void applyOperations(JSONObject userInfo, JSONObject operations) throws JSONException {
        for (Iterator<String> it = operations.keys(); it.hasNext(); ) {
            String key = it.next();
            JSONObject operation = operations.getJSONObject(key);
            String name = operation.optString("operation");
            JSONArray values = operation.optJSONArray("value");
            if (name.equals("unset")) {
                userInfo.remove(key);
            } else if (values != null && (name.equals("addToArray") || name.equals("removeFromArray"))) {
                JSONArray old = userInfo.optJSONArray(key);
                List<Object> list = new ArrayList<Object>();
                for (int i = 0; old != null && i < old.length(); i++) list.add(old.get(i));
                for (int i = 0; i < values.length(); i++) {
                    boolean present = list.contains(values.get(i));
                    if (name.equals("addToArray") && !present) list.add(values.get(i));
                    if (name.equals("removeFromArray")) list.remove(values.get(i));
                }
                userInfo.put(key, new JSONArray(list));
            }
        }
    }

    private static synchronized int keepEvents(JSONArray sent) throws JSONException {
        for (int i = 0; sent != null && i < sent.length(); i++) events.add(sent.getJSONObject(i));
        return sent == null ? 0 : sent.length();
    }

    private static JSONObject merge(JSONObject target, JSONObject source) throws JSONException {
        for (Iterator<String> it = source.keys(); it.hasNext(); ) {
            String key = it.next();
            target.put(key, source.get(key));
        }
        return target;
    }

    private static JSONObject copy(JSONObject object) {
        try {
            return new JSONObject(object.toString());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) bytes.write(buffer, 0, n);
        return new String(bytes.toByteArray(), StandardCharsets.UTF_8);
    }

    private static byte[] error(int status, String message) {
        try {
            return new JSONObject().put("error", new JSONObject().put("statusCode", status).put("message", message))
                    .toString().getBytes(StandardCharsets.UTF_8);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A request the back end refuses with this HTTP status. */
    @SuppressWarnings("serial")
    private static final class Failure extends RuntimeException {
        final int status;

        Failure(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    /**
     * The back end's side of the MQTT topics: app/{appId}/publish/{user or public}/{channel} goes
     * on to app/{appId}/user/{user or public}/{channel} with a receipt on
     * app/{appId}/delivery/{sender}/{messageId}; track messages and the events in clientEvent
     * messages are kept. Everything else is plain broker delivery.
     */
    private static final class Router extends AbstractInterceptHandler {
        private final Server server;

        Router(Server server) {
            this.server = server;
        }

        @Override
        public String getID() {
            return "backend";
        }

        @Override
        public void onSessionLoopError(Throwable error) {
            error.printStackTrace();
        }

        @Override
        public void onPublish(InterceptPublishMessage message) {
            String[] topic = message.getTopicName().split("/", 5);
            if (topic.length < 5 || !topic[0].equals("app") || !topic[1].equals(appId)) return;
            try {
                JSONObject payload = new JSONObject(message.getPayload().toString(StandardCharsets.UTF_8));
                if (topic[2].equals("publish")) {
                    if (payload.isNull("id")) payload.put("id", UUID.randomUUID().toString());
                    publish("user/" + topic[3] + "/" + topic[4], payload, message.getQos());
                    // The client id is {appId}/{userId}/{installationId}; the sender is its user.
                    String[] client = message.getClientID().split("/");
                    if (client.length == 3) {
                        publish("delivery/" + client[1] + "/" + payload.getString("id"), new JSONObject()
                                .put("id", UUID.randomUUID().toString())
                                .put("messageId", payload.getString("id"))
                                .put("deliveredAt", System.currentTimeMillis()), MqttQoS.AT_LEAST_ONCE);
                    }
                } else if (topic[2].equals("track")) {
                    // Kept in the form the library sends a track event by REST (type 2).
                    keepEvents(new JSONArray().put(new JSONObject().put("type", 2).put("data", payload.put("eventName", topic[3]))));
                } else if (topic[2].equals("event") && topic[3].equals("clientEvent")) {
                    keepEvents(payload.optJSONArray("eventData"));
                }
            } catch (JSONException e) {
                // Not JSON: nothing to route or keep.
                e.printStackTrace();
            }
        }

        private void publish(String subTopic, JSONObject payload, MqttQoS qos) {
            server.internalPublish(MqttMessageBuilders.publish()
                    .topicName("app/" + appId + "/" + subTopic)
                    .qos(qos)
                    .retained(false)
                    .payload(Unpooled.copiedBuffer(payload.toString(), StandardCharsets.UTF_8))
                    .build(), "backend");
        }
    }
}
