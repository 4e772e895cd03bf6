/*
 * Robolectric tests of the launcher activity, driven through Host with a Chrome of a given
 * version. One test checks that a deep link opens with source=twa added, that the page's first
 * message is hello, that a later link is opened, and that the activity finishes when resumed. The
 * other tests check that with no Chrome, or with Chrome 114, a dialog shows and Host's log stays
 * empty.
 */
package ir.qualalix.app.twa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.Host;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private static final String ORIGIN = "https://app.webapp-host.example";

    @Test
    public void opensTheLinkAsTrustedWebActivityAndFinishesWhenComingBack() throws Exception {
        Host host = new Host("120.0.6099.144");
        host.launch(new Intent(Intent.ACTION_VIEW, Uri.parse(ORIGIN + "/orders?id=7")));
        // Because the query already holds ?id=7, the marker is appended with &.
        assertEquals(ORIGIN + "/orders?id=7&source=twa", host.chrome.openedUrl);
        assertEquals("hello", new JSONObject(host.chrome.pageMessages.get(0)).getString("type"));
        host.launcher.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(ORIGIN + "/chat?source=twa")));
        host.settle();
        // A link that already carries source=twa is opened unchanged, not given the marker twice.
        assertEquals(ORIGIN + "/chat?source=twa", host.chrome.openedUrl);
        // Resuming after the browser returns finishes the launcher.
        assertTrue(host.launcher.resume().get().isFinishing());
    }

    @Test
    public void withoutChromeADialogShowsAndNothingLaunches() throws Exception {
        assertRefused(null);
    }

    @Test
    public void withChrome114ADialogShowsAndNothingLaunches() throws Exception {
        assertRefused("114.0.5735.196");
    }

    private static void assertRefused(String chromeVersion) throws Exception {
        Host host = new Host(chromeVersion);
        host.launch(new Intent(Intent.ACTION_MAIN));
        assertNotNull(ShadowAlertDialog.getLatestAlertDialog());
        assertTrue(host.log.isEmpty());
    }
}
