/*
 * An activity with no UI of its own that starts the system screen for this app's notification
 * settings and finishes at once, so Back does not return to it.
 */
package ir.qualalix.app.twa;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;

/**
 * Opens Android's notification settings of this app (its details screen before Android 8), then
 * finishes.
 */
public final class NotificationSettingsActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The notification settings action and its package extra need API 26 (O). Older releases
        // get the app details page, addressed by a package: URI.
        Intent settings = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
            ? new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                .putExtra(Settings.EXTRA_APP_PACKAGE, getPackageName())
            : new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", getPackageName(), null));
        startActivity(settings);
        finish();
    }
}
