// Replacement for Firebase Cloud Messaging's client (not served here): hands out this process's
// push token, made once from random bytes and the same on every later call.
package com.google.firebase.messaging;

import android.util.Base64;

import com.google.android.gms.tasks.Task;

import java.security.SecureRandom;

public final class FirebaseMessaging {
    private static final FirebaseMessaging INSTANCE = new FirebaseMessaging();
    private String token;

    private FirebaseMessaging() {}

    public static FirebaseMessaging getInstance() {
        return INSTANCE;
    }

    public synchronized Task<String> getToken() {
        // The token is lost with the process, unlike FCM's, which persists across restarts.
        if (token == null) {
            byte[] bytes = new byte[96];
            new SecureRandom().nextBytes(bytes);
            token = Base64.encodeToString(bytes, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
        }
        return new Task<>(token);
    }
}
