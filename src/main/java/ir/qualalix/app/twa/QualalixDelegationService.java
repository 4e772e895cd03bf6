package ir.qualalix.app.twa;

import android.app.Notification;

import com.google.androidbrowserhelper.locationdelegation.LocationDelegationExtraCommandHandler;
import com.google.androidbrowserhelper.trusted.DelegationService;

/**
 * Delegation service for the trusted web activity; location commands are forwarded, while browser
 * notifications go nowhere since push arrives through FCM.
 */
public final class QualalixDelegationService extends DelegationService {
    public QualalixDelegationService() {
        registerExtraCommandHandler(new LocationDelegationExtraCommandHandler());
    }

    /**
     * Returning true tells the browser the notification was handled, so it does not fall back to
     * showing it.
     */
    @Override
    public boolean onNotifyNotificationWithChannel(String platformTag, int platformId,
            Notification notification, String channelName) {
        // Drops notifications delegated from the browser while reporting success.
        return true;
    }
}
