/*
 * Runs the sync worker through Host against Host's panel. A bound token is delivered. Clearing the
 * session then sends an empty binding_id and the revoked id, and empties the local queue. With the
 * panel stopped, a further revocation leaves the work enqueued for retry after one attempt, with
 * the revocation still queued.
 */
package ir.qualalix.app.twa;

import static ir.qualalix.app.twa.NativeBridgeTest.BINDING;
import static org.junit.Assert.assertEquals;

import androidx.work.WorkInfo;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.Host;

@RunWith(RobolectricTestRunner.class)
public class NativePushSyncWorkerTest {
    @Test
    public void syncsBindingThenRevocationAndRetriesWhileTheApiIsDown() throws Exception {
        Host host = new Host(null);
        NativePushState state = new NativePushState(host.app);
        state.bind(BINDING, 0, "42");
        state.token("token-1");
        assertEquals(WorkInfo.State.SUCCEEDED, host.runWork().getState());
        JSONObject held = host.panel.holds().getJSONObject(state.get("installation_id"));
        assertEquals("token-1", held.getString("fcm_token"));
        assertEquals(BINDING, held.getString("binding_id"));

        state.clear();
        assertEquals(WorkInfo.State.SUCCEEDED, host.runWork().getState());
        held = host.panel.holds().getJSONObject(state.get("installation_id"));
        assertEquals("", held.getString("binding_id"));
        assertEquals(BINDING, held.getJSONArray("revoked").getString(0));
        assertEquals(0, state.revocations().length());

        host.panel.stop();
        // Replacing 6 with 7 gives a different binding id. Epoch 1 matches the value the earlier
        // clear raised the epoch to.
        state.bind(BINDING.replace('6', '7'), 1, "42");
        state.clear();
        WorkInfo retried = host.runWork();
        assertEquals(WorkInfo.State.ENQUEUED, retried.getState());
        assertEquals(1, retried.getRunAttemptCount());
        assertEquals(1, state.revocations().length());
    }
}
