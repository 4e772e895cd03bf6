/*
 * Tests the push messaging service through Host.push, after the page has bound a session and run
 * the permission step. Each event is shown once and only for the bound binding, with a
 * root-relative url resolved on the app origin. A chat the page reports as open is not shown.
 * chat.clear removes a conversation but keeps announcements, including for keys longer than 80
 * characters. An unread count of zero clears every chat notification. A new token is stored and a
 * sync is queued.
 */
package ir.qualalix.app.twa;

import static ir.qualalix.app.twa.NativeBridgeTest.BIND;
import static ir.qualalix.app.twa.NativeBridgeTest.BINDING;
import static ir.qualalix.app.twa.NativeBridgeTest.message;
import static ir.qualalix.app.twa.NativeBridgeTest.page;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;

import androidx.work.WorkManager;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.Host;

@RunWith(RobolectricTestRunner.class)
public class QualalixMessagingServiceTest {
    /**
     * The permission step must run before pushes. Host's Chrome answers granted, as
     * NativeBridgeTest shows.
     */
    private static final String PERMISSION = message("p", "permission", "{}");

    /**
     * Every push carries BINDING and the given event id. pairs alternate key and value and may
     * override these, as binding_id does for e2.
     */
    private static Map<String, String> data(String eventId, String... pairs) {
        Map<String, String> data = new HashMap<>(Map.of("binding_id", BINDING, "event_id", eventId));
        for (int index = 0; index < pairs.length; index += 2) data.put(pairs[index], pairs[index + 1]);
        return data;
    }

    private static List<Notification> shown(Host host) {
        return shadowOf(host.app.getSystemService(NotificationManager.class)).getAllNotifications();
    }

    @Test
    public void showsEachEventOnceForTheBoundBinding() throws Exception {
        Host host = page(BIND, PERMISSION);
        host.push(data("e1", "title", "Order", "body", "Ready", "url", "/orders/7"));
        // The repeated e1 is dropped as a duplicate, and e2 names another binding, so only the
        // first push is shown.
        host.push(data("e1", "title", "Again"));
        host.push(data("e2", "binding_id", "00000000-0000-0000-0000-000000000000"));
        assertEquals(1, shown(host).size());
        Notification notification = shown(host).get(0);
        assertEquals("Order", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Ready", notification.extras.getString(Notification.EXTRA_TEXT));
        // The root-relative url /orders/7 becomes the content intent's link on the app origin.
        assertEquals("https://app.webapp-host.example/orders/7",
            shadowOf(notification.contentIntent).getSavedIntent().getDataString());
    }

    @Test
    public void chatOpenInThePageIsNotShown() throws Exception {
        Host host = page(BIND, PERMISSION, message("c", "chat.presence",
            "{\"binding_id\":\"" + BINDING + "\",\"account_id\":\"42\",\"active\":true,\"conversation_key\":\"c1\"}"));
        host.push(data("e1", "kind", "chat", "conversation_key", "c1", "tag", "c1"));
        assertEquals(0, shown(host).size());
    }

    @Test
    public void chatClearKeepsAnnouncementsAndUnreadZeroClearsAllChat() throws Exception {
        Host host = page(BIND, PERMISSION);
        host.push(data("e1", "kind", "chat", "conversation_key", "c1", "tag", "c1", "unread_count", "2"));
        host.push(data("e2", "kind", "chat", "conversation_key", "c2", "tag", "c2", "is_announcement", "true"));
        // Two chat pushes leave three notifications.
        assertEquals(3, shown(host).size());
        host.chrome.post(message("x", "chat.clear", "{\"conversation_key\":\"c1\"}"));
        host.chrome.post(message("y", "chat.clear", "{\"conversation_key\":\"c2\"}"));
        host.settle();
        // Clearing c1 removes one notification, and c2 is kept as an announcement, so two remain.
        assertEquals(2, shown(host).size());
        host.push(data("e3", "kind", "badge", "unread_count", "0"));
        // A badge push with unread_count 0 clears all chat notifications, the announcement
        // included.
        assertEquals(0, shown(host).size());
    }

    @Test
    public void chatClearRemovesAConversationWithAKeyOver80Characters() throws Exception {
        Host host = page(BIND, PERMISSION);
        // A 100-character key is still matched by chat.clear.
        String key = "c".repeat(100);
        host.push(data("e1", "kind", "chat", "conversation_key", key, "tag", key));
        host.chrome.post(message("x", "chat.clear", "{\"conversation_key\":\"" + key + "\"}"));
        host.settle();
        assertEquals(0, shown(host).size());
    }

    @Test
    public void newTokenIsStoredAndTheSyncQueued() throws Exception {
        Host host = new Host(null);
        // onNewToken is called directly on the service, with no push delivery involved.
        Robolectric.setupService(QualalixMessagingService.class).onNewToken("token-2");
        assertEquals("token-2", new NativePushState(host.app).get("fcm_token"));
        // Exactly one unique sync work exists under WORK_NAME.
        assertEquals(1, WorkManager.getInstance(host.app).getWorkInfosForUniqueWork(NativePushSyncWorker.WORK_NAME).get().size());
    }
}
