// Replacement for Firebase Cloud Messaging's client (not served here): a data message, read from
// the extras of the intent that delivers it.
package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

public final class RemoteMessage {
    static final String EXTRA_MESSAGE_ID = "google.message_id";
    private final Bundle extras;

    RemoteMessage(Bundle extras) {
        this.extras = extras;
    }

    public Map<String, String> getData() {
        Map<String, String> data = new HashMap<>();
        for (String key : extras.keySet()) {
            // Firebase drops every reserved key; this only the id.
            if (!key.equals(EXTRA_MESSAGE_ID) && extras.get(key) instanceof String) {
                data.put(key, extras.getString(key));
            }
        }
        return data;
    }

    public String getMessageId() {
        return extras.getString(EXTRA_MESSAGE_ID);
    }
}
