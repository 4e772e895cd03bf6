/*
 * Tests the app's rule classes one by one: the URL policy, unread count parsing, the chat presence
 * lease that hides notifications for an open conversation, and NativePushState's checks on binding
 * and its event de-duplication.
 */
package ir.qualalix.app.twa;

import static ir.qualalix.app.twa.NativeBridgeTest.BINDING;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.Host;

@RunWith(RobolectricTestRunner.class)
public class NativeRulesTest {
    private static final String HOME = "https://app.webapp-host.example/";

    @Test
    public void urlPolicyKeepsTheOriginAndFallsBackToItsHome() {
        // Same-origin absolute URLs and root-relative paths pass, the latter resolved on the home
        // origin.
        assertEquals(HOME + "orders?id=7", NativeUrlPolicy.safe(HOME + "orders?id=7"));
        assertEquals(HOME + "orders", NativeUrlPolicy.safe("/orders"));
        // A foreign host, a scheme-relative URL, userinfo, an explicit port, plain http, a URL
        // longer than 2048 characters and null each fall back to HOME.
        for (String unsafe : new String[] {"https://other.example/", "//other.example/x",
                "https://user@app.webapp-host.example/", "https://app.webapp-host.example:8443/",
                "http://app.webapp-host.example/", HOME + "x".repeat(2048), null}) {
            assertEquals(HOME, NativeUrlPolicy.safe(unsafe));
        }
    }

    @Test
    public void unreadCountIsParsedAndCapped() {
        assertEquals(-1, NativeUnreadCount.parse(null));
        // Negative or non-numeric counts give -1, and large values are capped, so 120000 becomes
        // 9999.
        assertEquals(-1, NativeUnreadCount.parse("-3"));
        assertEquals(-1, NativeUnreadCount.parse("many"));
        assertEquals(12, NativeUnreadCount.parse("12"));
        assertEquals(9999, NativeUnreadCount.parse("120000"));
    }

    @Test
    public void chatPresenceSuppressesOnlyWithinTheLease() {
        NativeChatPresence presence = new NativeChatPresence();
        Map<String, String> chat = Map.of("kind", "chat", "conversation_key", "c1");
        // A record made while the browser is not visible is refused.
        assertFalse(presence.record("b", "42", true, "c1", 0));
        presence.setBrowserVisible(true);
        assertTrue(presence.record("b", "42", true, "c1", 1_000));
        // The lease recorded at 1000 still suppresses at 60999 but not at 61000, so it lasts 60000
        // ms.
        assertTrue(presence.shouldSuppress("b", "42", chat, 60_999));
        assertFalse(presence.shouldSuppress("b", "42", chat, 61_000));
        // Suppression needs the same binding and account, kind chat, and the recorded conversation
        // key.
        assertFalse(presence.shouldSuppress("b", "7", chat, 2_000));
        assertFalse(presence.shouldSuppress("b", "42", Map.of("kind", "news"), 2_000));
        assertFalse(presence.shouldSuppress("b", "42", Map.of("kind", "chat", "is_announcement", "1"), 2_000));
        // A support: key without is_announcement is not suppressed, yet with is_announcement 0 it
        // is, while c1 is suppressed without the field.
        assertFalse(presence.shouldSuppress("b", "42", Map.of("kind", "chat", "conversation_key", "support:1"), 2_000));
        assertTrue(presence.shouldSuppress("b", "42",
            Map.of("kind", "chat", "conversation_key", "support:1", "is_announcement", "0"), 2_000));
        // A refused record, here with account 042 and below with a key containing a space, still
        // ends the current lease.
        assertFalse(presence.record("b", "042", true, "c1", 2_000));
        assertFalse(presence.shouldSuppress("b", "42", chat, 2_000));
        assertTrue(presence.record("b", "42", true, "c1", 2_000));
        assertFalse(presence.record("b", "42", true, "bad key", 2_000));
        assertFalse(presence.shouldSuppress("b", "42", chat, 2_000));
        assertTrue(presence.record("b", "42", true, "c1", 2_000));
        // Hiding the browser stops suppression at once, even within the lease.
        presence.setBrowserVisible(false);
        assertFalse(presence.shouldSuppress("b", "42", chat, 2_000));
    }

    @Test
    public void pushStateBindsOnlyCurrentValidSessionsAndQueuesRevocations() throws Exception {
        NativePushState state = new NativePushState(new Host(null).app);
        // Binding needs the current epoch (0 at first), a UUID-shaped id and an account id without
        // leading zeros.
        assertFalse(state.bind(BINDING, 1, "42"));
        assertFalse(state.bind("not-a-binding", 0, "42"));
        assertFalse(state.bind(BINDING, 0, "0042"));
        assertTrue(state.bind(BINDING, 0, "42"));
        // clear raises the epoch to 1, unbinds and queues the old id for revocation, so binding
        // again at epoch 0 is refused.
        state.clear();
        assertEquals(1, state.epoch());
        assertFalse(state.bound());
        assertEquals(BINDING, state.revocations().getString(0));
        assertFalse(state.bind(BINDING, 0, "42"));
    }

    @Test
    public void pushStateAcceptsEachEventOnceAndKeepsTheNewest100() throws Exception {
        NativePushState state = new NativePushState(new Host(null).app);
        // Events are refused while unbound and for a binding other than the bound one.
        assertFalse(state.acceptEvent(BINDING, "e0"));
        state.bind(BINDING, 0, "42");
        assertFalse(state.acceptEvent("00000000-0000-0000-0000-000000000000", "e0"));
        // 101 ids, e0 to e100, are accepted. e100 and e1 are then refused as duplicates. e0, the
        // oldest, fell out of the newest 100, so it is accepted again.
        for (int event = 0; event <= 100; event++) assertTrue(state.acceptEvent(BINDING, "e" + event));
        assertFalse(state.acceptEvent(BINDING, "e100"));
        assertFalse(state.acceptEvent(BINDING, "e1"));
        assertTrue(state.acceptEvent(BINDING, "e0"));
    }
}
