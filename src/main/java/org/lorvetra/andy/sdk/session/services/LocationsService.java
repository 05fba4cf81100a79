/*
 * Builds LocationSensor messages from location updates and queues them for the PushService thread,
 * filling defaults for a missing provider or time and leaving accuracy, altitude, bearing and
 * speed unset when null.
 */
package org.lorvetra.andy.sdk.session.services;

import android.util.Log;

import java.util.Date;

import org.lorvetra.andy.protobuf.Input.LocationSensor;
import org.lorvetra.andy.sdk.session.helpers.Endpoint;
import org.lorvetra.andy.sdk.session.helpers.SocketFactory;

public class LocationsService extends PushService {

    public LocationsService(SocketFactory socketFactory, Endpoint endpoint, Long hwm) {
        super(socketFactory, endpoint, hwm);
    }

    public void onLocationChanged(String provider, Double longitude, Double latitude,
                                  Double altitude, Long time, Float accuracy, Float bearing, Float speed) {

        Log.i(this.getClass().getSimpleName(),
                String.format("---\nLocation provider: %s; x: %s; y: %s\n---", provider, longitude, latitude));

        // Checked after logging, so updates are still logged once the sender has shut down, but
        // none are queued.
        if (socket == null) {
            return;
        }

        if (provider == null) {
            provider = "unknown";
        }
        if (time == null) {
            // Falls back to the current time in milliseconds since the epoch.
            time = (new Date()).getTime();
        }

        // Longitude and latitude are set unconditionally and must be non-null, since the builder
        // takes primitive values.
        LocationSensor.Builder locationSensor = LocationSensor.newBuilder()
                .setLongitude(longitude).setLatitude(latitude).setProvider(provider).setTime(time);

        if (accuracy != null) {
            locationSensor.setAccuracy(accuracy);
        }

        if (altitude != null) {
            locationSensor.setAltitude(altitude);
        }

        if (bearing != null) {
            locationSensor.setBearing(bearing);
        }

        if (speed != null) {
            locationSensor.setSpeed(speed);
        }

        try {
            // Blocks while the queue is full; an interrupt drops the update after logging.
            messagesQueue.put(locationSensor.build());
        } catch (InterruptedException e) {
            Log.e(this.getClass().getSimpleName(), "Thread interrupted", e);
        }
    }
}
