// Replacement for android-browser-helper (not served here): a handler of the browser's extra
// commands; it returns null for a command that is not its own.
package com.google.androidbrowserhelper.trusted;

import android.content.Context;
import android.os.Bundle;

import androidx.browser.trusted.TrustedWebActivityCallbackRemote;

public interface ExtraCommandHandler {
    Bundle handleExtraCommand(Context context, String commandName, Bundle args,
            TrustedWebActivityCallbackRemote callback);
}
