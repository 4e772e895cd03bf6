// The host's part, under Robolectric (not shipped in the app), for the start and the tests: starts
// the application as Android would (androidx.startup's provider, the process name, and on first
// start notifications off and POST_NOTIFICATIONS not granted, as on Android 13 and later), installs
// the Chrome and panel API stand-ins, starts each activity that the app starts, grants the
// notification permission when the app asks for it, delivers pushes as the push sender would and
// runs the queued work.
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Looper;

import androidx.startup.AppInitializer;
import androidx.startup.InitializationProvider;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.impl.WorkManagerImpl;

import com.google.firebase.messaging.FirebaseMessagingService;

import ir.qualalix.app.twa.MainActivity;
import ir.qualalix.app.twa.NativePushSyncWorker;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;

public final class Host {
    public final Application app = RuntimeEnvironment.getApplication();
    public final Chrome chrome;
    public final PanelApi panel;
    /** Each activity started, as "activity " and its intent. */
    public final List<String> log = new ArrayList<>();
    public ActivityController<MainActivity> launcher;
    private int messages;

    /** With a null version, no Chrome is installed. */
    public Host(String chromeVersion) throws Exception {
        app.getApplicationInfo().processName = app.getPackageName();
        // Each new application (a test each) needs a new WorkManager, which androidx.startup's
        // provider makes: the singletons of the last one are dropped first.
        for (Field field : new Field[] {AppInitializer.class.getDeclaredField("sInstance"),
                WorkManagerImpl.class.getDeclaredField("sDelegatedInstance"),
                WorkManagerImpl.class.getDeclaredField("sDefaultInstance")}) {
            field.setAccessible(true);
            field.set(null, null);
        }
        Robolectric.setupContentProvider(InitializationProvider.class, app.getPackageName() + ".androidx-startup");
        shadowOf(app).denyPermissions(Manifest.permission.POST_NOTIFICATIONS);
        shadowOf(app.getSystemService(NotificationManager.class)).setNotificationsEnabled(false);
        chrome = chromeVersion == null ? null : Chrome.install(app, chromeVersion);
        panel = new PanelApi();
        System.setProperty(NativePushSyncWorker.API_ORIGIN_PROPERTY, panel.origin());
    }

    public MainActivity launch(Intent intent) {
        launcher = Robolectric.buildActivity(MainActivity.class, intent).setup();
        settle();
        return launcher.get();
    }

    /** Runs what the main thread has queued and starts each activity that the app started. */
    public void settle() {
        shadowOf(Looper.getMainLooper()).idle();
        for (Intent next; (next = shadowOf(app).getNextStartedActivity()) != null; ) {
            log.add("activity " + next.toUri(0));
            if (chrome != null && Chrome.PACKAGE.equals(next.getPackage())) {
                chrome.open(next);
                launcher.pause().stop();
            } else if (next.getComponent() != null && app.getPackageName().equals(next.getComponent().getPackageName())) {
                start(next);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private void start(Intent intent) {
        try {
            Activity activity = Robolectric.buildActivity(
                Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
            PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
            if (request != null) {
                // Grants every permission asked for, where Android would ask the user first.
                shadowOf(app).grantPermissions(request.requestedPermissions);
                shadowOf(app.getSystemService(NotificationManager.class)).setNotificationsEnabled(true);
                int[] grants = new int[request.requestedPermissions.length];
                Arrays.fill(grants, PackageManager.PERMISSION_GRANTED);
                activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, grants);
            }
        } catch (ClassNotFoundException exception) {
            throw new IllegalStateException(exception);
        }
    }

    /** Delivers a data message to the app's MESSAGING_EVENT service, as the push sender does. */
    public void push(Map<String, String> data) throws Exception {
        Intent intent = new Intent(FirebaseMessagingService.ACTION_MESSAGE).setPackage(app.getPackageName());
        ServiceInfo service = app.getPackageManager().resolveService(intent, 0).serviceInfo;
        intent.setClassName(app, service.name).putExtra(FirebaseMessagingService.EXTRA_MESSAGE_ID, "m" + ++messages);
        data.forEach(intent::putExtra);
        Robolectric.buildService(Class.forName(service.name).asSubclass(Service.class), intent)
            .create().startCommand(0, messages).destroy();
        settle();
    }

    /** Waits until the queued push sync has run: succeeded, or failed and waiting to retry. */
    public WorkInfo runWork() throws Exception {
        // The network is up: Android tells each network callback so, as WorkManager's waits for.
        ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
        Network network = connectivity.getActiveNetwork();
        NetworkCapabilities capabilities = new NetworkCapabilities.Builder()
            .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
            .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            .addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
            .addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_RESTRICTED)
            .addCapability(NetworkCapabilities.NET_CAPABILITY_TRUSTED)
            .addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN).build();
        shadowOf(connectivity).setNetworkCapabilities(network, capabilities);
        for (int round = 0; round < 500; round++) {
            shadowOf(Looper.getMainLooper()).idle();
            for (ConnectivityManager.NetworkCallback callback : shadowOf(connectivity).getNetworkCallbacks()) {
                callback.onCapabilitiesChanged(network, capabilities);
            }
            List<WorkInfo> infos = WorkManager.getInstance(app).getWorkInfosForUniqueWork(NativePushSyncWorker.WORK_NAME).get();
            WorkInfo last = infos.isEmpty() ? null : infos.get(infos.size() - 1);
            if (last != null && (last.getState().isFinished() || last.getRunAttemptCount() > 0 && last.getState() == WorkInfo.State.ENQUEUED)) {
                return last;
            }
            Thread.sleep(20);
        }
        throw new IllegalStateException("the push sync did not run: " + WorkManager.getInstance(app).getWorkInfosForUniqueWork(NativePushSyncWorker.WORK_NAME).get());
    }
}
