/*
 * Posts the current push registration as one JSON body to the panel API's /native-push/sync
 * endpoint, as background work that WorkManager runs once a network is connected. enqueue queues
 * this work under a single unique name. doWork builds the body from NativePushState and
 * BuildConfig. A 2xx reply marks each revocation that was sent as done. Any other status, or any
 * exception, makes WorkManager retry the whole sync later.
 */
package ir.qualalix.app.twa;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.Constraints;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Sends the push registration (token, binding, permission and pending revocations) to the panel
 * API once a network is up. The state is read when the work runs, so one queued sync is enough.
 */
public final class NativePushSyncWorker extends Worker {
    /**
     * Unique work name shared by enqueue and by code that looks up this work's status. While a
     * sync under this name is unfinished, a new enqueue is dropped.
     */
    public static final String WORK_NAME = "native_push_sync";
    /**
     * Points the sync at another panel API origin (the stand-in on this machine); unset on a
     * device.
     */
    public static final String API_ORIGIN_PROPERTY = "qualalix.api.origin";

    public NativePushSyncWorker(@NonNull Context context, @NonNull WorkerParameters params) {
        super(context, params);
    }

    /**
     * KEEP leaves an unfinished sync in place and drops the new request. The CONNECTED constraint
     * holds the work until some network is up.
     */
    static void enqueue(Context context) {
        WorkManager.getInstance(context).enqueueUniqueWork(WORK_NAME, ExistingWorkPolicy.KEEP,
            new OneTimeWorkRequest.Builder(NativePushSyncWorker.class)
                .setConstraints(new Constraints.Builder()
                    .setRequiredNetworkType(NetworkType.CONNECTED).build())
                .build());
    }

    @NonNull
    @Override
    public Result doWork() {
        NativePushState state = new NativePushState(getApplicationContext());
        // If push is not configured in the build or native push is not selected, the work ends as
        // success without a request, so WorkManager never retries it.
        if (!BuildConfig.NATIVE_PUSH_CONFIGURED || !state.nativeSelected()) return Result.success();
        try {
            // The array read here is sent and later walked to mark each entry revoked, so only the
            // ids the panel received are marked.
            JSONArray revocations = state.revocations();
            JSONObject body = new JSONObject()
                .put("installation_id", state.get("installation_id"))
                .put("device_secret", state.get("device_secret"))
                .put("fcm_token", state.get("fcm_token"))
                .put("binding_id", state.get("binding_id"))
                .put("account_id", state.get("account_id"))
                .put("epoch", state.epoch())
                .put("permission", state.permission())
                .put("app_version", BuildConfig.VERSION_NAME)
                .put("revocations", revocations);
            String origin = System.getProperty(API_ORIGIN_PROPERTY, BuildConfig.API_ORIGIN);
            HttpURLConnection connection =
                (HttpURLConnection) new URL(origin + "/native-push/sync").openConnection();
            // Both limits are 15 seconds. A timeout throws, which lands in the catch and so ends
            // as retry.
            connection.setConnectTimeout(15_000);
            connection.setReadTimeout(15_000);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            // Closing the stream in try-with-resources finishes the body before getResponseCode
            // reads the reply.
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
            int status = connection.getResponseCode();
            connection.disconnect();
            // Only 200 to 299 counts as delivered. For example, 204 goes on, while 301 or 500
            // retries and leaves the revocations queued.
            if (status < 200 || status > 299) return Result.retry();
            // Revocations are marked done only after the panel accepted the request, one call per
            // sent id.
            for (int index = 0; index < revocations.length(); index++) {
                state.revoked(revocations.getString(index));
            }
            return Result.success();
        } catch (Exception exception) {
            // Any failure, whether a JSON error, a malformed URL or I/O, asks for a retry instead
            // of failing the work.
            return Result.retry();
        }
    }
}
