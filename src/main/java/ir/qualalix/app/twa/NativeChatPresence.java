/*
 * Holds a short lease saying the web app is on screen for one binding and account, and uses it to
 * decide whether to hide an incoming chat notification. record renews or clears the lease and
 * shouldSuppress reads it. Every method is synchronized, so the bridge and notification handling
 * share one consistent state.
 */
package ir.qualalix.app.twa;

import java.util.Map;

final class NativeChatPresence {
    /**
     * For example, a report at now 10000 keeps suppression possible until now reaches 70000.
     */
    static final long LEASE_MILLIS = 60_000L;
    private String binding = "";
    private String account = "";
    private boolean browserVisible;
    private boolean appVisible;
    private long expiresAt;

    synchronized void setBrowserVisible(boolean value) {
        browserVisible = value;
        if (!value) {
            clear();
        }
    }

    synchronized void clear() {
        appVisible = false;
        binding = "";
        account = "";
        expiresAt = 0;
    }

    synchronized boolean record(
        String bindingId,
        String accountId,
        boolean visible,
        String conversationKey,
        long now
    ) {
        if (!visible) {
            clear();
            return true;
        }
        // Account ids must be 1 to 15 digits with no leading zero, so 0 or a 16-digit id is
        // rejected. The conversation key may be empty, or up to 160 letters, digits, colons,
        // underscores or hyphens. Any rejection also clears the current lease.
        if (!browserVisible || bindingId == null || bindingId.isEmpty()
            || accountId == null || !accountId.matches("[1-9][0-9]{0,14}")
            || conversationKey == null
            || !(conversationKey.isEmpty() || conversationKey.matches("[a-zA-Z0-9:_-]{1,160}"))) {
            clear();
            return false;
        }
        appVisible = true;
        binding = bindingId;
        account = accountId;
        expiresAt = now + LEASE_MILLIS;
        return true;
    }

    synchronized boolean shouldSuppress(
        String bindingId,
        String accountId,
        Map<String, String> data,
        long now
    ) {
        if (!browserVisible || !appVisible || now >= expiresAt
            || !binding.equals(bindingId) || !account.equals(accountId)) {
            return false;
        }
        // Only chat messages are hidden. A support conversation is hidden only when an
        // is_announcement key is present, and a flag of true or 1 is always shown. For example,
        // kind chat with key support:7 and no flag is shown, but adding is_announcement false
        // hides it.
        String key = data.getOrDefault("conversation_key", "");
        if (!"chat".equals(data.get("kind"))) {
            return false;
        }
        if (key.startsWith("support:") && !data.containsKey("is_announcement")) {
            return false;
        }
        return !"true".equals(data.get("is_announcement"))
            && !"1".equals(data.get("is_announcement"));
    }
}
