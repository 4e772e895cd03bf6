/*
 * Robolectric tests of the JSON message bridge between the page, played by Host's Chrome, and the
 * app. Each message is an envelope with protocol qualalix-native-v1, an id, a type and data.
 * Replies appended to pageMessages carry the id of the request they answer. The tests cover
 * session.bind and status, silence for oversized or other-protocol messages, and the notification
 * permission step. That step runs once for overlapping requests and opens settings once the prompt
 * was shown. Other test classes reuse page, message, BIND and BINDING.
 */
package ir.qualalix.app.twa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.Host;

@RunWith(RobolectricTestRunner.class)
public class NativeBridgeTest {
    /**
     * A UUID-shaped binding id. NativeRulesTest shows that a non-UUID string such as not-a-binding
     * is refused.
     */
    static final String BINDING = "6f1c2d3e-4a5b-4c6d-8e7f-90a1b2c3d4e5";
    static final String BIND = message("b", "session.bind",
        "{\"binding_id\":\"" + BINDING + "\",\"epoch\":0,\"account_id\":\"42\"}");

    /**
     * The envelope is built by concatenation: data must already be JSON text, and id and type go
     * in unescaped, so they must not contain quotes.
     */
    static String message(String id, String type, String data) {
        return "{\"protocol\":\"qualalix-native-v1\",\"id\":\"" + id + "\",\"type\":\"" + type + "\",\"data\":" + data + "}";
    }

    /** Launches the app with the Chrome stand-in; then the page posts each message. */
    static Host page(String... messages) throws Exception {
        // Chrome 120 is accepted by the launcher, whereas MainActivityTest shows 114 refused.
        Host host = new Host("120.0.6099.144");
        host.launch(new Intent(Intent.ACTION_MAIN));
        for (String message : messages) {
            host.chrome.post(message);
            // Settling after each post lets its reply arrive before the next message is sent, so
            // replies keep the messages' order.
            host.settle();
        }
        return host;
    }

    /**
     * back counts from the newest message: 0 is the last page message, and 2 is the third from
     * last.
     */
    static JSONObject last(Host host, int back) throws Exception {
        List<String> messages = host.chrome.pageMessages;
        return new JSONObject(messages.get(messages.size() - 1 - back));
    }

    @Test
    public void bindIsAcceptedAndStatusAnswersCarryTheRequestId() throws Exception {
        Host host = page(BIND, message("s", "status", "{}"));
        // The bind reply sits two back from the status reply, so one other page message falls
        // between them.
        JSONObject result = last(host, 2);
        assertEquals("b", result.getString("id"));
        assertTrue(result.getJSONObject("data").getBoolean("accepted"));
        JSONObject status = last(host, 0);
        assertEquals("s", status.getString("id"));
        assertTrue(status.getJSONObject("data").getBoolean("bound"));
        assertEquals(BINDING, status.getJSONObject("data").getString("binding_id"));
        assertEquals("42", status.getJSONObject("data").getString("account_id"));
    }

    @Test
    public void oversizedOrForeignMessagesGetNoReply() throws Exception {
        Host host = page();
        int before = host.chrome.pageMessages.size();
        // The 8192-character pad makes this message too large to get any answer.
        host.chrome.post(message("1", "status", "{\"pad\":\"" + "x".repeat(8192) + "\"}"));
        // This is the same message under another protocol name.
        host.chrome.post(message("2", "status", "{}").replace("qualalix-native-v1", "other-v1"));
        host.settle();
        assertEquals(before, host.chrome.pageMessages.size());
    }

    @Test
    public void permissionRunsTheStepOnceAndAnswersItsRequest() throws Exception {
        Host host = page();
        host.chrome.post(message("p1", "permission", "{}"));
        host.chrome.post(message("p2", "permission", "{}"));
        // Idling only the main looper gives p2 an immediate answer with the current permission,
        // default, while the step started for p1 is still pending. Settling then finishes that
        // step and answers p1 with granted.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("p2", last(host, 0).getString("id"));
        assertEquals("default", last(host, 0).getJSONObject("data").getString("permission"));
        host.settle();
        // The two requests launch the permission activity once.
        assertEquals(1, host.log.stream().filter(line -> line.contains("NativePermissionActivity")).count());
        assertTrue(host.log.stream().anyMatch(line -> line.contains("REQUEST_PERMISSIONS")));
        assertEquals("p1", last(host, 0).getString("id"));
        assertEquals("granted", last(host, 0).getJSONObject("data").getString("permission"));
    }

    @Test
    public void permissionStepOpensNotificationSettingsOnceThePromptWasShown() throws Exception {
        Host host = page();
        // Marking the prompt as already shown makes the step open notification settings instead of
        // prompting.
        new NativePushState(host.app).asked();
        // Clearing the log makes the indices below count from this request: entry 1 is the
        // settings activity and entry 2 the intent it starts.
        host.log.clear();
        host.chrome.post(message("p", "permission", "{}"));
        host.settle();
        assertTrue(host.log.get(1).contains("NotificationSettingsActivity"));
        // On this SDK the settings intent uses APP_NOTIFICATION_SETTINGS with the package extra,
        // not the app details URI.
        assertEquals("activity #Intent;action=android.settings.APP_NOTIFICATION_SETTINGS;"
            + "S.android.provider.extra.APP_PACKAGE=ir.qualalix.app.twa;end", host.log.get(2));
        assertEquals("p", last(host, 0).getString("id"));
        // The settings activity is already finishing once it is created.
        assertTrue(Robolectric.buildActivity(NotificationSettingsActivity.class).setup().get().isFinishing());
    }
}
