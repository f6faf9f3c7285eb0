package com.google.android.gms.location;

import android.content.Context;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for Google Play services' LocationServices: the fused location provider is played by
 * Android's LocationManager, whose enabled providers (GPS, network) report to the listeners on the
 * main thread.
 */
public class LocationServices {

    public static final Api API = new Api();

    public static final FusedLocationProviderApi FusedLocationApi = new FusedLocationProviderApi() {
        private final Map<LocationListener, android.location.LocationListener> mRelays = new HashMap<>();

        @Override
        public PendingResult<Status> requestLocationUpdates(GoogleApiClient client, LocationRequest request, final LocationListener listener) {
            // The client need not be connected here, unlike Play services, which throws
            // IllegalStateException for an unconnected client.
            removeLocationUpdates(client, listener);
            android.location.LocationListener relay = listener::onLocationChanged;
            LocationManager manager = manager(client);
            // Fixes always arrive on the main looper, whatever thread asked; only providers
            // enabled now are registered.
            for (String provider : manager.getProviders(true)) {
                // The passive provider repeats the others' fixes.
                if (!LocationManager.PASSIVE_PROVIDER.equals(provider)) manager.requestLocationUpdates(provider, request.getInterval(), 0, relay, Looper.getMainLooper());
            }
            mRelays.put(listener, relay);
            return new PendingResult<>(new Status());
        }

        @Override
        public PendingResult<Status> removeLocationUpdates(GoogleApiClient client, LocationListener listener) {
            android.location.LocationListener relay = mRelays.remove(listener);
            if (relay != null) manager(client).removeUpdates(relay);
            return new PendingResult<>(new Status());
        }

        private LocationManager manager(GoogleApiClient client) {
            return (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
        }
    };

    public static FusedLocationProviderClient getFusedLocationProviderClient(Context context) {
        return new FusedLocationProviderClient(context);
    }
}
