// Replacement for android-browser-helper (not served here): the Trusted Web Activity service
// that only the browser whose Token SharedPreferencesTokenStore holds may call, handing the
// browser's extra commands to the registered handlers.
package com.google.androidbrowserhelper.trusted;

import android.os.Bundle;

import androidx.browser.trusted.TokenStore;
import androidx.browser.trusted.TrustedWebActivityCallbackRemote;
import androidx.browser.trusted.TrustedWebActivityService;

import java.util.ArrayList;
import java.util.List;

public abstract class DelegationService extends TrustedWebActivityService {
    private final List<ExtraCommandHandler> handlers = new ArrayList<>();

    public void registerExtraCommandHandler(ExtraCommandHandler handler) {
        handlers.add(handler);
    }

    @Override
    public TokenStore getTokenStore() {
        return new SharedPreferencesTokenStore(this);
    }

    @Override
    public Bundle onExtraCommand(String commandName, Bundle args,
            TrustedWebActivityCallbackRemote callback) {
        for (ExtraCommandHandler handler : handlers) {
            Bundle result = handler.handleExtraCommand(this, commandName, args, callback);
            if (result != null) {
                return result;
            }
        }
        return null;
    }
}
