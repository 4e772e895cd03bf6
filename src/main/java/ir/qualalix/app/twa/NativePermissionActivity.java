/*
 * Screenless step that seeks notification permission for a waiting bridge request and then reports
 * back. It finishes at once if push is already enabled. On Android 13 and later, when the recorded
 * state is default, it shows the system prompt; otherwise it opens notification settings. Each
 * path in onCreate either ends in done or waits for the prompt result.
 */
package ir.qualalix.app.twa;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

public final class NativePermissionActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        NativePushState state = new NativePushState(this);
        if (state.enabled()) {
            done();
            return;
        }
        // The prompt's answer returns through onRequestPermissionsResult with request code 101.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
            && "default".equals(state.permission())) {
            state.asked();
            requestPermissions(
                new String[] {Manifest.permission.POST_NOTIFICATIONS}, 101);
            return;
        }
        startActivity(new Intent(
            this,
            NotificationSettingsActivity.class
        ));
        done();
    }

    @Override
    public void onRequestPermissionsResult(
        int requestCode,
        String[] permissions,
        int[] grants
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grants);
        if (requestCode == 101) {
            done();
        }
    }

    /**
     * Queues a push sync, answers the bridge's pending permission request with the current status,
     * and closes this activity.
     */
    private void done() {
        NativePushSyncWorker.enqueue(this);
        NativeBridge.permissionFinished();
        finish();
    }
}
