package ir.qualalix.app.twa;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import androidx.core.app.NotificationManagerCompat;

import java.security.SecureRandom;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Push registration state kept in private preferences; every read-modify-write of it runs under
 * the class lock so separate instances in the service, worker and bridge do not interleave.
 */
final class NativePushState {
    private final Context context;
    private final SharedPreferences prefs;

    NativePushState(Context context) {
        this.context = context.getApplicationContext();
        prefs = this.context.getSharedPreferences("native_push_v2", Context.MODE_PRIVATE);
        // The class lock keeps two first launches from each writing a different installation id
        // and secret.
        synchronized (NativePushState.class) {
            if (!prefs.contains("installation_id")) {
                byte[] bytes = new byte[32];
                new SecureRandom().nextBytes(bytes);
                StringBuilder secret = new StringBuilder();
                // Masking with 255 keeps negative bytes to two hex digits, so the secret is always
                // 64 characters.
                for (byte value : bytes) secret.append(String.format("%02x", value & 255));
                // commit rather than apply so the id and secret are on disk before any caller
                // reads them.
                prefs.edit().putString("installation_id", UUID.randomUUID().toString()).putString("device_secret", secret.toString()).commit();
            }
        }
    }

    String get(String key) { return prefs.getString(key, ""); }
    long epoch() { return prefs.getLong("epoch", 0); }
    boolean enabled() { return NotificationManagerCompat.from(context).areNotificationsEnabled(); }
    boolean bound() { return !get("binding_id").isEmpty(); }
    boolean nativeSelected() { return prefs.getBoolean("native_selected", false); }
    /**
     * Reports "default" only on Android 13 and later before the prompt was ever shown, since
     * earlier versions grant without asking.
     */
    String permission() { return enabled() ? "granted" : (!prefs.getBoolean("permission_asked", false) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU ? "default" : "denied"); }

    void asked() { prefs.edit().putBoolean("permission_asked", true).apply(); }
    /**
     * The token is committed before the sync worker is queued so the worker reads the new value.
     */
    void token(String token) {
        prefs.edit().putString("fcm_token", token).commit();
        NativePushSyncWorker.enqueue(context);
        NativeBridge.refresh();
    }

    JSONObject status() throws Exception {
        return new JSONObject()
                .put("configured", true)
                .put("chat_presence_supported", true)
                .put("app_package", BuildConfig.APPLICATION_ID)
                .put("app_version", BuildConfig.VERSION_NAME)
                .put("app_version_code", BuildConfig.VERSION_CODE)
                .put("capabilities", new JSONArray(new String[]{
                        "status", "permission", "settings", "site.settings", "session.bind",
                        "session.clear", "chat.clear", "chat.presence", "app.visible", "app.version",
                }))
                .put("permission", permission())
                .put("installation_id", get("installation_id"))
                .put("device_secret", get("device_secret"))
                .put("fcm_token", get("fcm_token"))
                .put("epoch", epoch())
                .put("bound", bound())
                .put("binding_id", get("binding_id"))
                .put("account_id", get("account_id"));
    }

    boolean bind(String bindingId, long epoch, String accountId) {
        synchronized (NativePushState.class) {
            // A bind is refused when its epoch is stale, so a bind begun before a clear cannot
            // restore the old binding; ids must be 36 hex-or-dash characters and accounts 1 to 15
            // digits with no leading zero.
            if (epoch != epoch() || !bindingId.matches("[a-fA-F0-9-]{36}") || !accountId.matches("[1-9][0-9]{0,14}")) return false;
            prefs.edit().putString("binding_id", bindingId).putString("account_id", accountId).putBoolean("native_selected", true).commit();
            return true;
        }
    }

    void clear() {
        synchronized (NativePushState.class) {
        try {
            JSONArray revoked = revocations();
            if (bound()) revoked.put(get("binding_id"));
            // Bumping the epoch here invalidates any bind still in flight; the old binding id is
            // queued as a revocation before it is removed.
            prefs.edit().putString("revocations", revoked.toString()).remove("binding_id").remove("account_id").putLong("epoch", epoch() + 1).commit();
        } catch (Exception exception) {
            throw new IllegalStateException("Cannot clear native binding");
        }
        NotificationManagerCompat.from(context).cancelAll();
        }
        // Sync and refresh run outside the lock so they do not hold it while other threads read
        // state.
        NativePushSyncWorker.enqueue(context);
        NativeBridge.refresh();
    }

    JSONArray revocations() throws Exception {
        return new JSONArray(get("revocations").isEmpty() ? "[]" : get("revocations"));
    }

    /**
     * Removes every copy of the given binding id from the revocation list; other entries keep
     * their order.
     */
    void revoked(String bindingId) throws Exception {
        synchronized (NativePushState.class) {
        JSONArray next = new JSONArray();
        JSONArray current = revocations();
        for (int index = 0; index < current.length(); index++) if (!current.getString(index).equals(bindingId)) next.put(current.getString(index));
        prefs.edit().putString("revocations", next.toString()).commit();
        }
    }

    /**
     * Accepts an event only for the current binding and only once; the seen list keeps the newest
     * 100 ids, e.g. with 100 stored it keeps the last 99 and appends the new one.
     */
    boolean acceptEvent(String bindingId, String eventId) {
        synchronized (NativePushState.class) {
        if (!bound() || !get("binding_id").equals(bindingId) || eventId == null || eventId.length() > 200) return false;
        try {
            JSONArray seen = new JSONArray(get("seen").isEmpty() ? "[]" : get("seen"));
            for (int index = 0; index < seen.length(); index++) if (eventId.equals(seen.getString(index))) return false;
            JSONArray next = new JSONArray();
            for (int index = Math.max(0, seen.length() - 99); index < seen.length(); index++) next.put(seen.getString(index));
            next.put(eventId);
            prefs.edit().putString("seen", next.toString()).commit();
            return true;
        } catch (Exception exception) {
            // Unreadable stored state rejects the event rather than risking a duplicate.
            return false;
        }
        }
    }
}
