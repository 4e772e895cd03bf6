// Stand-in for Chrome (not shipped in the app): installed as com.android.chrome in Robolectric's
// package manager, with a Custom Tabs service that runs in-process. It verifies the origin that
// the app's asset_statements names, opens a Trusted Web Activity's URL as its page, keeps what
// the app posts to the page, and lets the page post to the app.
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.net.Uri;
import android.os.Bundle;

import androidx.browser.customtabs.CustomTabsCallback;
import androidx.browser.customtabs.CustomTabsService;
import androidx.browser.customtabs.CustomTabsSessionToken;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.robolectric.Robolectric;

/**
 * Imitates the browser's Custom Tabs service in-process: install registers it in the package
 * manager and binds it, open plays a page load's navigation events, and post and postMessage carry
 * messages each way over the last channel requested.
 */
public final class Chrome extends CustomTabsService {
    public static final String PACKAGE = "com.android.chrome";
    public static final int UID = 10_100;
    public final List<String> pageMessages = new ArrayList<>();
    public String openedUrl;
    private CustomTabsSessionToken channel;

    public static Chrome install(Application app, String versionName) {
        PackageInfo info = new PackageInfo();
        info.packageName = PACKAGE;
        info.versionName = versionName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = PACKAGE;
        info.applicationInfo.uid = UID;
        info.signingInfo = new SigningInfo();
        shadowOf(info.signingInfo).setSignatures(new Signature[] {new Signature("c40e")});
        ComponentName name = new ComponentName(PACKAGE, Chrome.class.getName());
        shadowOf(app.getPackageManager()).installPackage(info);
        shadowOf(app.getPackageManager()).setPackagesForUid(UID, PACKAGE);
        shadowOf(app.getPackageManager()).addServiceIfNotPresent(name);
        shadowOf(app.getPackageManager()).addIntentFilterForService(name, new IntentFilter(ACTION_CUSTOM_TABS_CONNECTION));
        Chrome chrome = Robolectric.setupService(Chrome.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
            new Intent(ACTION_CUSTOM_TABS_CONNECTION).setPackage(PACKAGE), name, chrome.onBind(null));
        return chrome;
    }

    /** Takes the app's Trusted Web Activity intent and loads its URL as the page. */
    public void open(Intent intent) {
        openedUrl = intent.getDataString();
        CustomTabsCallback callback = CustomTabsSessionToken.getSessionTokenFromIntent(intent).getCallback();
        callback.onNavigationEvent(CustomTabsCallback.NAVIGATION_STARTED, null);
        callback.onNavigationEvent(CustomTabsCallback.NAVIGATION_FINISHED, null);
        callback.onNavigationEvent(CustomTabsCallback.TAB_SHOWN, null);
    }

    /** The page posts a message to the app over the channel. */
    public void post(String message) {
        channel.getCallback().onPostMessage(message, null);
    }

    @Override
    protected boolean validateRelationship(CustomTabsSessionToken session, int relation, Uri origin, Bundle extras) {
        boolean verified = false;
        try {
            ApplicationInfo app = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
            // Checks the origin against the app's own asset_statements resource, comparing only
            // each target's site, where the real browser fetches the Digital Asset Links file from
            // the site itself; any read error counts as unverified.
            JSONArray statements = new JSONArray(getResources().getString(app.metaData.getInt("asset_statements")));
            for (int index = 0; index < statements.length(); index++) {
                verified |= origin.toString().equals(statements.getJSONObject(index).getJSONObject("target").optString("site"));
            }
        } catch (Exception unreadable) {
            verified = false;
        }
        session.getCallback().onRelationshipValidationResult(relation, origin, verified, null);
        return true;
    }

    @Override
    protected boolean requestPostMessageChannel(CustomTabsSessionToken session, Uri origin) {
        channel = session;
        session.getCallback().onMessageChannelReady(null);
        return true;
    }

    @Override
    protected int postMessage(CustomTabsSessionToken session, String message, Bundle extras) {
        pageMessages.add(message);
        return RESULT_SUCCESS;
    }

    @Override
    protected boolean warmup(long flags) {
        return true;
    }

    @Override
    protected boolean newSession(CustomTabsSessionToken session) {
        return true;
    }

    @Override
    protected boolean mayLaunchUrl(CustomTabsSessionToken session, Uri url, Bundle extras, List<Bundle> others) {
        return false;
    }

    @Override
    protected Bundle extraCommand(String command, Bundle args) {
        return null;
    }

    @Override
    protected boolean updateVisuals(CustomTabsSessionToken session, Bundle bundle) {
        return false;
    }

    @Override
    protected boolean receiveFile(CustomTabsSessionToken session, Uri uri, int purpose, Bundle extras) {
        return false;
    }
}
