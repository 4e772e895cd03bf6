/*
 * Launches the web origin from BuildConfig as a Trusted Web Activity in the com.android.chrome
 * package and opens a postMessage channel to it. onCreate shows a placeholder text, stores the
 * messaging token, queues the push sync worker and calls bindBrowser. bindBrowser checks the
 * browser version, binds the Custom Tabs service and, once connected, creates a session, asks for
 * origin validation and calls launch. The callback then acts as a small state machine: a channel
 * is requested only after validation succeeds and the page has finished loading, and a
 * NativeBridge is built when that channel is ready. A navigation start, a failed validation or a
 * service disconnect discards the bridge, so a new one is built for the next page.
 */
package ir.qualalix.app.twa;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.widget.TextView;

import androidx.browser.customtabs.CustomTabColorSchemeParams;
import androidx.browser.customtabs.CustomTabsCallback;
import androidx.browser.customtabs.CustomTabsClient;
import androidx.browser.customtabs.CustomTabsIntent;
import androidx.browser.customtabs.CustomTabsService;
import androidx.browser.customtabs.CustomTabsServiceConnection;
import androidx.browser.customtabs.CustomTabsSession;
import androidx.browser.trusted.Token;
import androidx.browser.trusted.TrustedWebActivityIntentBuilder;

import com.google.androidbrowserhelper.trusted.SharedPreferencesTokenStore;
import com.google.firebase.messaging.FirebaseMessaging;

import java.util.Arrays;

public final class MainActivity extends Activity {
    /**
     * Parsed once and used three ways: as the origin to validate, as both ends of the message
     * channel, and in Uri.equals checks against origins the browser reports.
     */
    private final Uri origin = Uri.parse(BuildConfig.WEB_ORIGIN);
    private CustomTabsServiceConnection connection;
    private CustomTabsSession session;
    private NativeBridge bridge;
    /**
     * Set by launch. With paused, it lets onResume finish the activity when the user returns, and
     * it is saved so that a recreated instance closes at once.
     */
    private boolean launched;
    private boolean paused;
    /**
     * Channel gates: validated comes from the origin check, navigationFinished from the last
     * navigation event, channelRequested blocks duplicate requests and channelReady marks a live
     * bridge. requestChannel and onMessageChannelReady proceed only when these line up.
     */
    private boolean validated;
    private boolean channelReady;
    private boolean channelRequested;
    private boolean navigationFinished;
    /**
     * Starts true because no tab event has arrived yet. Each new bridge receives it so that
     * presence tracking begins from the last known visibility.
     */
    private boolean browserVisible = true;
    /**
     * Main-thread handler that runs the delayed hello retries and incoming messages. onDestroy
     * clears everything still pending on it.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final CustomTabsCallback callback = new CustomTabsCallback() {
        @Override
        public void onRelationshipValidationResult(int relation, Uri requestedOrigin, boolean result, Bundle extras) {
            diagnostic("relationship=" + relation + " verified=" + result
                    + " expectedOrigin=" + origin.equals(requestedOrigin));
            // Only the relationship check for this exact origin counts, and other results are
            // ignored. A failed check drops any channel and bridge; requestChannel is still called
            // but returns early while validated is false.
            if (relation == CustomTabsService.RELATION_USE_AS_ORIGIN && origin.equals(requestedOrigin)) {
                validated = result;
                if (!result) {
                    channelReady = false;
                    channelRequested = false;
                    closeBridge();
                }
                requestChannel();
            }
        }

        @Override
        public void onNavigationEvent(int navigationEvent, Bundle extras) {
            diagnostic("navigation=" + navigationEvent);
            // Shown and hidden tab events update visibility, and the bridge forwards that to chat
            // presence.
            if (navigationEvent == CustomTabsCallback.TAB_SHOWN
                || navigationEvent == CustomTabsCallback.TAB_HIDDEN) {
                browserVisible = navigationEvent == CustomTabsCallback.TAB_SHOWN;
                if (bridge != null) {
                    bridge.setBrowserVisible(browserVisible);
                }
            }
            // A new page load invalidates the channel, so all channel state is reset and the
            // bridge is detached. The following NAVIGATION_FINISHED asks for a fresh channel.
            if (navigationEvent == CustomTabsCallback.NAVIGATION_STARTED) {
                channelReady = false;
                channelRequested = false;
                navigationFinished = false;
                closeBridge();
            }
            if (navigationEvent == CustomTabsCallback.NAVIGATION_FINISHED) {
                navigationFinished = true;
                requestChannel();
            }
        }

        @Override
        public void onMessageChannelReady(Bundle extras) {
            diagnostic("channel.ready validated=" + validated);
            // Ignores a ready signal that arrives before validation or page load, after the
            // session is gone, or when this channel already has a bridge.
            if (!validated || !navigationFinished || session == null || channelReady) {
                return;
            }
            channelReady = true;
            bridge = new NativeBridge(MainActivity.this, session, browserVisible);
            bridge.hello();
            // The hello is sent again 1.5 s and 4 s later. Each retry first checks that a bridge
            // exists and the channel is still ready, so a navigation in between skips it.
            handler.postDelayed(() -> {
                if (bridge != null && channelReady) {
                    bridge.hello();
                }
            }, 1500);
            handler.postDelayed(() -> {
                if (bridge != null && channelReady) {
                    bridge.hello();
                }
            }, 4000);
        }

        @Override
        public void onPostMessage(String message, Bundle extras) {
            // The bridge is captured here and the message is handed to the main thread. If the
            // bridge has been replaced or closed by the time the task runs, the message is dropped
            // instead of reaching another bridge.
            NativeBridge target = bridge;
            if (!validated || !channelReady || target == null) {
                return;
            }
            handler.post(() -> {
                if (bridge == target) {
                    target.receive(message);
                }
            });
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When the system recreates the activity after the web activity was already launched, the
        // activity closes instead of launching a second time.
        if (savedInstanceState != null && savedInstanceState.getBoolean("launched")) {
            finish();
            return;
        }
        TextView loading = new TextView(this);
        loading.setText("فارماپل\nدر حال بازشدن…");
        loading.setTextSize(22);
        loading.setGravity(Gravity.CENTER);
        setContentView(loading);
        // The token is stored whenever it arrives. The sync worker is queued whether or not the
        // token has been obtained yet.
        FirebaseMessaging.getInstance().getToken().addOnSuccessListener(token ->
            new NativePushState(this).token(token));
        NativePushSyncWorker.enqueue(this);
        bindBrowser();
    }

    private void bindBrowser() {
        // Looks only at the listed package and ignores the user's default browser. A null result
        // means no usable Custom Tabs provider, and the user is offered the store page or closing.
        String browser = CustomTabsClient.getPackageName(
            this,
            Arrays.asList("com.android.chrome"),
            true
        );
        if (browser == null) {
            new AlertDialog.Builder(this)
                .setTitle("مرورگر پشتیبانی لازم است")
                .setMessage("برای استفاده از برنامه، Chrome را نصب یا به‌روز کنید.")
                .setPositiveButton("دریافت Chrome", (dialog, which) -> {
                    startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse("https://play.google.com/store/apps/details?id=com.android.chrome")));
                    finish();
                })
                .setNegativeButton("بستن", (dialog, which) -> finish())
                .show();
            return;
        }
        try {
            PackageInfo info = getPackageManager().getPackageInfo(browser, 0);
            String versionName = info.versionName;
            // The major version is the part before the first dot: for example, 114.0.5735.196
            // gives 114, which is below 115 and shows the update dialog. A null version counts as
            // 0. A failed package lookup or a non-numeric version reaches the catch block and
            // closes the activity.
            int major = versionName == null ? 0
                : Integer.parseInt(versionName.split("\\.")[0]);
            if (major < 115) {
                new AlertDialog.Builder(this)
                    .setTitle("Chrome را به‌روز کنید")
                    .setMessage("برای ارتباط امن برنامه و دسترسی‌های اندروید، نسخه جدید Chrome لازم است.")
                    .setPositiveButton("به‌روزرسانی", (dialog, which) -> {
                        startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse("https://play.google.com/store/apps/details?id=com.android.chrome")));
                        finish();
                    })
                    .setNegativeButton("بستن", (dialog, which) -> finish())
                    .show();
                return;
            }
        } catch (Exception exception) {
            finish();
            return;
        }
        connection = new CustomTabsServiceConnection() {
            @Override
            public void onCustomTabsServiceConnected(ComponentName name, CustomTabsClient client) {
                diagnostic("browser.connected=" + name.getPackageName());
                // The browser's token is stored and origin validation is requested. The validation
                // result arrives later through onRelationshipValidationResult, and launch goes
                // ahead without waiting for it.
                client.warmup(0);
                session = client.newSession(callback);
                // Without a session there is no way to launch or exchange messages, so the
                // activity closes.
                if (session == null) {
                    finish();
                    return;
                }
                new SharedPreferencesTokenStore(MainActivity.this)
                    .store(Token.create(name.getPackageName(), getPackageManager()));
                boolean accepted = session.validateRelationship(
                    CustomTabsService.RELATION_USE_AS_ORIGIN,
                    origin,
                    null
                );
                diagnostic("origin.validation.requested=" + accepted);
                launch();
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                // Losing the service invalidates the session, so channel state is reset. launch
                // and requestChannel do nothing until a new session exists.
                session = null;
                channelReady = false;
                channelRequested = false;
                closeBridge();
            }
        };
        // When binding fails, the connection is dropped so onDestroy does not unbind it. The user
        // can then retry bindBrowser or close.
        if (!CustomTabsClient.bindCustomTabsService(this, browser, connection)) {
            connection = null;
            new AlertDialog.Builder(this)
                .setMessage("ارتباط با مرورگر برقرار نشد. Chrome را به‌روز کنید و دوباره تلاش کنید.")
                .setPositiveButton("تلاش دوباره", (dialog, which) -> bindBrowser())
                .setNegativeButton("بستن", (dialog, which) -> finish())
                .show();
        }
    }

    private void requestChannel() {
        if (!validated || !navigationFinished || session == null
            || channelReady || channelRequested) {
            return;
        }
        channelRequested = true;
        // The flag is set before the call and then replaced by the call's result. A refused
        // request therefore leaves it false, and a later event can try again.
        channelRequested = session.requestPostMessageChannel(origin, origin, new Bundle());
        diagnostic("channel.requested=" + channelRequested);
    }

    /**
     * Detaching clears the bridge's static current reference, which silences it even if a delayed
     * task still holds it.
     */
    private void closeBridge() {
        if (bridge != null) {
            bridge.detach();
        }
        bridge = null;
    }

    private static void diagnostic(String message) {
    }

    private void launch() {
        if (session == null) {
            return;
        }
        // The start page is the incoming intent's data passed through NativeUrlPolicy.safe.
        // source=twa is appended unless that exact value is already present.
        String requested = NativeUrlPolicy.safe(getIntent().getDataString());
        Uri start = Uri.parse(requested);
        if (!"twa".equals(start.getQueryParameter("source"))) {
            start = start.buildUpon().appendQueryParameter("source", "twa").build();
        }
        // Light and dark toolbar and navigation bar colours are both supplied, and the system
        // theme picks between them.
        CustomTabColorSchemeParams lightColors = new CustomTabColorSchemeParams.Builder()
            .setToolbarColor(0xffffffff)
            .setNavigationBarColor(0xffffffff)
            .setNavigationBarDividerColor(0xffffffff)
            .build();
        CustomTabColorSchemeParams darkColors = new CustomTabColorSchemeParams.Builder()
            .setToolbarColor(0xff17212b)
            .setNavigationBarColor(0xff17212b)
            .setNavigationBarDividerColor(0xff17212b)
            .build();
        TrustedWebActivityIntentBuilder builder = new TrustedWebActivityIntentBuilder(start)
            .setColorScheme(CustomTabsIntent.COLOR_SCHEME_SYSTEM)
            .setDefaultColorSchemeParams(lightColors)
            .setColorSchemeParams(CustomTabsIntent.COLOR_SCHEME_DARK, darkColors);
        // launched is set only after the intent has started, and that arms the pause and resume
        // handling below.
        builder.build(session).launchTrustedWebActivity(this);
        launched = true;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // A new deep link clears paused and relaunches through the existing session, so the next
        // resume does not close the activity.
        paused = false;
        setIntent(intent);
        launch();
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (launched) {
            paused = true;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // After launch the activity pauses behind the browser. A later resume means the user came
        // back to it, so it finishes instead of showing the placeholder.
        if (launched && paused) {
            finish();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("launched", launched);
    }

    @Override
    protected void onDestroy() {
        // Pending retries and message tasks are cancelled before the bridge is detached and the
        // service unbound.
        handler.removeCallbacksAndMessages(null);
        closeBridge();
        if (connection != null) {
            unbindService(connection);
        }
        super.onDestroy();
    }
}
