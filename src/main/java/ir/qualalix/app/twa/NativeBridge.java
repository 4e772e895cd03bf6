/*
 * Turns JSON envelopes posted by the web page into native actions and sends replies over the same
 * Custom Tabs session. MainActivity creates one bridge per ready channel and passes incoming text
 * to receive. receive checks size and protocol, then dispatches by type to push state, permission
 * and settings screens, chat presence and notification clearing. Replies reuse the request id,
 * while refresh and permissionFinished push status to whichever bridge is current. The presence
 * tracker is static, so shouldSuppressChat can consult it without a bridge instance.
 */
package ir.qualalix.app.twa;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import androidx.browser.customtabs.CustomTabsIntent;
import androidx.browser.customtabs.CustomTabsSession;
import androidx.browser.customtabs.TrustedWebUtils;

import java.lang.ref.WeakReference;
import java.util.Map;

import org.json.JSONObject;

/**
 * Native side of the postMessage protocol "qualalix-native-v1". Only the bridge held in current
 * may send or handle messages. Older instances go quiet once they are replaced or detached.
 */
final class NativeBridge {
    /**
     * Held weakly so it does not keep the activity alive. detach, or a newer constructor call,
     * makes every older instance skip send and receive.
     */
    private static WeakReference<NativeBridge> current = new WeakReference<>(null);
    /**
     * One tracker for the process; each new bridge clears it and sets its browser visibility.
     */
    private static final NativeChatPresence chatPresence = new NativeChatPresence();
    private final Activity activity;
    private final CustomTabsSession session;
    private final NativePushState state;
    /**
     * Request id of a permission prompt still waiting for its answer; empty means none is pending.
     */
    private String permissionRequest = "";

    NativeBridge(Activity activity, CustomTabsSession session, boolean browserVisible) {
        this.activity = activity;
        this.session = session;
        state = new NativePushState(activity);
        current = new WeakReference<>(this);
        chatPresence.clear();
        chatPresence.setBrowserVisible(browserVisible);
    }

    void detach() {
        if (current.get() == this) {
            current.clear();
            // Hiding also clears the presence record, so no chat notification is suppressed once
            // the current bridge is gone.
            chatPresence.setBrowserVisible(false);
        }
    }

    void setBrowserVisible(boolean value) {
        if (current.get() != this) {
            return;
        }
        chatPresence.setBrowserVisible(value);
        // When the tab shows again, the page is asked to report its presence afresh, because the
        // record was cleared when the tab was hidden.
        if (value) {
            send("chat.presence.request", "", new JSONObject());
        }
    }

    /**
     * Reads the stored binding and account from the given state and uses the elapsed-realtime
     * clock, the same clock that record uses for the lease.
     */
    static boolean shouldSuppressChat(NativePushState state, Map<String, String> data) {
        return chatPresence.shouldSuppress(
            state.get("binding_id"),
            state.get("account_id"),
            data,
            SystemClock.elapsedRealtime()
        );
    }

    static void refresh() {
        NativeBridge target = current.get();
        if (target != null) {
            // Status is sent on the main thread, and only if the same bridge is still current when
            // the task runs.
            new Handler(Looper.getMainLooper()).post(() -> {
                if (current.get() == target) {
                    target.sendStatus("");
                }
            });
        }
    }

    static void permissionFinished() {
        NativeBridge target = current.get();
        if (target != null) {
            // Answers the pending permission request with the current status, or sends a status
            // with an empty id when none was pending, then clears the pending id.
            target.sendStatus(target.permissionRequest);
            target.permissionRequest = "";
        }
    }

    void hello() {
        send("hello", "", new JSONObject());
    }

    void receive(String raw) {
        // Drops messages longer than 8192 characters and messages sent to a bridge that is no
        // longer current. Malformed JSON is swallowed by the catch below.
        if (current.get() != this || raw.length() > 8192) {
            return;
        }
        try {
            JSONObject envelope = new JSONObject(raw);
            if (!"qualalix-native-v1".equals(envelope.optString("protocol"))) {
                return;
            }
            String id = envelope.optString("id");
            String type = envelope.optString("type");
            JSONObject data = envelope.optJSONObject("data");
            if (data == null) {
                data = new JSONObject();
            }
            switch (type) {
                case "status":
                    sendStatus(id);
                    break;
                case "permission":
                    // A repeat request while one is pending, or any request while push is already
                    // enabled, is answered at once with status. Otherwise the id is kept, and the
                    // answer comes from permissionFinished when NativePermissionActivity ends.
                    if (!permissionRequest.isEmpty()) {
                        sendStatus(id);
                    } else if (state.enabled()) {
                        sendStatus(id);
                    } else {
                        permissionRequest = id;
                        activity.startActivity(new Intent(activity, NativePermissionActivity.class));
                    }
                    break;
                case "settings":
                    activity.startActivity(new Intent(
                        activity,
                        NotificationSettingsActivity.class
                    ));
                    sendStatus(id);
                    break;
                case "site.settings":
                    // Opens the browser's site data screen for the web origin. The reply reports
                    // accepted false when no activity handles that action.
                    Intent manage = new CustomTabsIntent.Builder(session).build().intent;
                    manage.setAction(TrustedWebUtils.ACTION_MANAGE_TRUSTED_WEB_ACTIVITY_DATA)
                        .setData(Uri.parse(BuildConfig.WEB_ORIGIN));
                    try {
                        activity.startActivity(manage);
                        send("result", id, new JSONObject().put("accepted", true));
                    } catch (ActivityNotFoundException exception) {
                        send("result", id, new JSONObject().put("accepted", false));
                    }
                    break;
                case "session.bind":
                    // A missing epoch is passed as -1. The accept or reject reply is followed by a
                    // status with an empty id.
                    boolean bound = state.bind(
                        data.optString("binding_id"),
                        data.optLong("epoch", -1),
                        data.optString("account_id")
                    );
                    send("result", id, new JSONObject().put("accepted", bound));
                    sendStatus("");
                    break;
                case "session.clear":
                    chatPresence.clear();
                    state.clear();
                    sendStatus(id);
                    break;
                case "chat.presence":
                    // Presence counts only for the binding and account currently stored.
                    // app_visible defaults to active, and a hidden report clears the record but
                    // still counts as accepted. Only an accepted active report clears shown
                    // notifications for the conversation.
                    boolean sameSession = state.bound()
                        && state.get("binding_id").equals(data.optString("binding_id"))
                        && state.get("account_id").equals(data.optString("account_id"));
                    boolean visible = data.optBoolean("active", false);
                    boolean appVisible = data.optBoolean("app_visible", visible);
                    String conversationKey = data.optString("conversation_key");
                    boolean accepted = sameSession && chatPresence.record(
                        state.get("binding_id"),
                        state.get("account_id"),
                        appVisible,
                        conversationKey,
                        SystemClock.elapsedRealtime()
                    );
                    if (accepted && visible) {
                        QualalixMessagingService.clearConversation(activity, conversationKey);
                    }
                    send("result", id, new JSONObject().put("accepted", accepted));
                    break;
                case "chat.clear":
                    QualalixMessagingService.clearConversation(
                        activity,
                        data.optString("conversation_key")
                    );
                    send("result", id, new JSONObject().put("accepted", true));
                    break;
                default:
                    break;
            }
        } catch (Exception ignored) {
            // Ignore invalid or stale bridge messages.
        }
    }

    private void sendStatus(String requestId) {
        try {
            // If building the status fails, the error is ignored and the request gets no reply.
            send("status", requestId, state.status());
        } catch (Exception ignored) {
        }
    }

    /**
     * Outgoing messages use the same envelope shape as incoming ones. A bridge that has been
     * replaced sends nothing, and posting errors are ignored.
     */
    private void send(String type, String id, JSONObject data) {
        if (current.get() != this) {
            return;
        }
        try {
            JSONObject envelope = new JSONObject()
                .put("protocol", "qualalix-native-v1")
                .put("type", type)
                .put("id", id)
                .put("data", data);
            session.postMessage(envelope.toString(), null);
        } catch (Exception ignored) {
        }
    }
}
