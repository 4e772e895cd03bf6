/*
 * Calls the Trusted Web Activity service over its binder as the browser would. With the Chrome uid
 * as caller, startLocation succeeds and a simulated GPS fix reaches the callback. A web
 * notification is reported as successful, yet none is posted. A call from the app's own uid throws
 * SecurityException.
 */
package ir.qualalix.app.twa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.support.customtabs.trusted.ITrustedWebActivityCallback;
import android.support.customtabs.trusted.ITrustedWebActivityService;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBinder;

import standin.Chrome;
import standin.Host;

@RunWith(RobolectricTestRunner.class)
public class QualalixDelegationServiceTest {
    @Test
    public void answersLocationDropsNotificationsAndRefusesOtherCallers() throws Exception {
        Host host = new Host("120.0.6099.144");
        host.launch(new Intent(Intent.ACTION_MAIN));
        // Without a location permission, startLocation would report no success.
        shadowOf(host.app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        ITrustedWebActivityService service = ITrustedWebActivityService.Stub.asInterface(
            Robolectric.setupService(QualalixDelegationService.class).onBind(new Intent()));
        List<Bundle> locations = new ArrayList<>();
        ITrustedWebActivityCallback callback = new ITrustedWebActivityCallback.Stub() {
            @Override
            public void onExtraCallback(String name, Bundle args) {
                locations.add(args);
            }
        };

        // ShadowBinder sets the uid the service sees for the calls that follow.
        ShadowBinder.setCallingUid(Chrome.UID);
        assertTrue(service.extraCommand("startLocation", new Bundle(), callback.asBinder()).getBoolean("success"));
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(35.7);
        location.setLongitude(51.4);
        shadowOf(host.app.getSystemService(LocationManager.class)).simulateLocation(location);
        // Updates are delivered on the main looper, which must be idled before the callback has
        // run.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(35.7, locations.get(0).getDouble("latitude"), 0);
        String key = "android.support.customtabs.trusted.";
        Bundle notify = new Bundle();
        notify.putString(key + "PLATFORM_TAG", "web");
        notify.putInt(key + "PLATFORM_ID", 1);
        notify.putParcelable(key + "NOTIFICATION", new Notification());
        notify.putString(key + "CHANNEL_NAME", "web");
        assertTrue(service.notifyNotificationWithChannel(notify).getBoolean(key + "NOTIFICATION_SUCCESS"));
        // The call reports success, yet NotificationManager holds no notification, so web
        // notifications are dropped.
        assertEquals(0, shadowOf(host.app.getSystemService(NotificationManager.class)).size());

        ShadowBinder.setCallingUid(host.app.getApplicationInfo().uid);
        // The app's own uid is not the browser's, so the call is refused.
        assertThrows(SecurityException.class, () -> service.extraCommand("stopLocation", new Bundle(), null));
    }
}
