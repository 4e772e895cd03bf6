// Stand-in for the panel API server (not shipped in the app), listening on 127.0.0.1 only. Per
// installation it keeps the push token and the binding and account it last got, drops each
// binding it is told is revoked, and answers 400 to a body without installation_id or
// device_secret.
package standin;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONObject;

public final class PanelApi {
    private final HttpServer server;
    private final Map<String, JSONObject> installations = new TreeMap<>();

    public PanelApi() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/api/native-push/sync", exchange -> {
            int status;
            try {
                status = sync(new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
            } catch (Exception malformed) {
                status = 400;
            }
            byte[] answer = (status == 200 ? "{\"ok\":true}" : "{\"ok\":false}").getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(status, answer.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(answer);
            }
        });
        server.start();
    }

    /** The origin to give the app in place of BuildConfig.API_ORIGIN. */
    public String origin() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/api";
    }

    public void stop() {
        server.stop(0);
    }

    private synchronized int sync(JSONObject body) throws Exception {
        String id = body.optString("installation_id");
        if (id.isEmpty() || body.optString("device_secret").isEmpty()) return 400;
        JSONObject held = installations.computeIfAbsent(id, key -> new JSONObject());
        JSONArray revoked = held.has("revoked") ? held.getJSONArray("revoked") : new JSONArray();
        JSONArray revocations = body.optJSONArray("revocations");
        for (int index = 0; revocations != null && index < revocations.length(); index++) {
            revoked.put(revocations.getString(index));
        }
        String binding = body.optString("binding_id");
        boolean dropped = false;
        for (int index = 0; index < revoked.length(); index++) dropped |= binding.equals(revoked.getString(index));
        held.put("fcm_token", body.optString("fcm_token"))
            .put("binding_id", dropped ? "" : binding)
            .put("account_id", dropped ? "" : body.optString("account_id"))
            .put("revoked", revoked);
        return 200;
    }

    /** What the server holds, by installation id. */
    public synchronized JSONObject holds() {
        return new JSONObject(installations);
    }
}
