// Replacement for android-browser-helper (not served here): keeps the verified browser's Token,
// serialized, in the app's preferences.
package com.google.androidbrowserhelper.trusted;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import androidx.browser.trusted.Token;
import androidx.browser.trusted.TokenStore;

public final class SharedPreferencesTokenStore implements TokenStore {
    private static final String KEY = "verified_provider_token";
    private final SharedPreferences prefs;

    public SharedPreferencesTokenStore(Context context) {
        prefs = context.getSharedPreferences("trusted_web_activity_token", Context.MODE_PRIVATE);
    }

    @Override
    public void store(Token token) {
        prefs.edit().putString(KEY, token == null ? null
            : Base64.encodeToString(token.serialize(), Base64.NO_WRAP)).apply();
    }

    @Override
    public Token load() {
        String stored = prefs.getString(KEY, null);
        return stored == null ? null : Token.deserialize(Base64.decode(stored, Base64.NO_WRAP));
    }
}
