// Replacement for android-browser-helper (not served here): answers the browser's location
// commands from the device's LocationManager. "checkAndroidLocationPermission" answers whether
// the app holds a location permission; "startLocation" sends each GPS location back through the
// callback as "onNewLocationAvailable"; "stopLocation" ends the updates.
package com.google.androidbrowserhelper.locationdelegation;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.os.RemoteException;

import androidx.browser.trusted.TrustedWebActivityCallbackRemote;
import androidx.core.content.ContextCompat;

import com.google.androidbrowserhelper.trusted.ExtraCommandHandler;

public final class LocationDelegationExtraCommandHandler implements ExtraCommandHandler {
    private LocationManager manager;
    private LocationListener listener;

    @Override
    public Bundle handleExtraCommand(Context context, String commandName, Bundle args,
            TrustedWebActivityCallbackRemote callback) {
        Bundle result = new Bundle();
        switch (commandName) {
            case "checkAndroidLocationPermission":
                result.putBoolean("locationPermissionResult", granted(context));
                result.putBoolean("success", true);
                return result;
            case "startLocation":
                // The args bundle is never read, so a request for high accuracy changes nothing in
                // this stub, unlike android-browser-helper, which reads enableHighAccuracy from
                // it.
                result.putBoolean("success", callback != null && granted(context) && start(context, callback));
                return result;
            case "stopLocation":
                stop();
                result.putBoolean("success", true);
                return result;
            default:
                return null;
        }
    }

    private static boolean granted(Context context) {
        return ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED
            || ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION)
                == PackageManager.PERMISSION_GRANTED;
    }

    @SuppressWarnings("MissingPermission")
    private synchronized boolean start(Context context, TrustedWebActivityCallbackRemote callback) {
        stop();
        manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        listener = location -> send(callback, location);
        manager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, listener, Looper.getMainLooper());
        return true;
    }

    private synchronized void stop() {
        if (listener != null) {
            manager.removeUpdates(listener);
            listener = null;
        }
    }

    private void send(TrustedWebActivityCallbackRemote callback, Location location) {
        Bundle position = new Bundle();
        position.putDouble("latitude", location.getLatitude());
        position.putDouble("longitude", location.getLongitude());
        position.putDouble("accuracy", location.getAccuracy());
        position.putLong("timeStamp", location.getTime());
        try {
            callback.runExtraCallback("onNewLocationAvailable", position);
        } catch (RemoteException browserGone) {
            stop();
        }
    }
}
