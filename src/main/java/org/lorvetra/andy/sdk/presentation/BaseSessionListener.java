/*
 * Connects device input to a remote Session. Once connected, it sends touches on the video view,
 * accelerometer, gyroscope and magnetic-field readings, and GPS and network location fixes to the
 * session as events. On disconnect it unregisters these and swallows later touches. The session is
 * held weakly, and each sender catches the NullPointerException from a cleared reference and logs
 * it. Touch positions are scaled from view pixels to the source size in the profile. The
 * connection, auth, error and keep-alive callbacks are passed through to the AndyFragmentListener;
 * the endpoint callbacks are left to subclasses such as the one AndyFragment creates.
 */
package org.lorvetra.andy.sdk.presentation;

import android.app.Activity;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.lorvetra.andy.protobuf.RemoteController;
import org.lorvetra.andy.sdk.presentation.listeners.AndyFragmentListener;
import org.lorvetra.andy.sdk.session.Session;
import org.lorvetra.andy.sdk.session.SessionProfileBuilder;
import org.lorvetra.andy.sdk.session.listeners.SessionListener;
import org.lorvetra.andy.sdk.utils.RunOnUIThread;

public abstract class BaseSessionListener implements SessionListener {

    /**
     * Weak so this listener does not keep a session alive; once it is gone, get() returns null and
     * the senders' catch blocks handle it.
     */
    final protected WeakReference<Session> session;
    final protected SensorManager sensorManager;
    final protected LocationManager locationManager;
    final protected View targetOnTouchView;
    final protected AndyFragmentListener andyFragmentListener;
    /**
     * Passed as the rate argument of registerListener for all three sensors.
     */
    protected Integer sensorsRefreshDelay;
    protected SensorEventListener sensorsListener;
    protected LocationListener locationListener;
    protected View.OnTouchListener touchesListener;
    /**
     * The source frame size from the profile; touch coordinates are scaled into this space.
     */
    final protected int srcWidth;
    final protected int srcHeight;
    final protected RunOnUIThread runOnUIThread;

    public BaseSessionListener(
            Activity activity,
            SessionProfileBuilder profile,
            View targetOnTouchView,
            Session session,
            AndyFragmentListener listener
    ) {
        this.sensorManager = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
        this.locationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        this.targetOnTouchView = targetOnTouchView;
        // session onDestroy can be invoked raising this listeners
        this.session = new WeakReference<>(session);
        this.andyFragmentListener = listener;
        this.sensorsRefreshDelay = profile.getSensorsRefreshDelay();

        runOnUIThread = new RunOnUIThread(activity);
        srcWidth = profile.getWidth();
        srcHeight = profile.getHeight();
        sensorsListener = new SensorEventListener() {

            @Override
            public void onSensorChanged(SensorEvent sensorEvent) {

                try {
                    // Sends only values[0..2]; each of the three registered sensor types reports
                    // one value per axis.
                    BaseSessionListener.this.session.get().addSensorEvent(
                            sensorEvent.sensor.getType(),
                            sensorEvent.values[0], sensorEvent.values[1], sensorEvent.values[2]
                    );
                } catch (NullPointerException e) {
                    Log.e(this.getClass().getSimpleName(), "Session was destroyed");
                }
            }

            @Override
            public void onAccuracyChanged(Sensor sensor, int i) {}
        };
        touchesListener = new View.OnTouchListener() {

            // Read at construction, possibly before layout, when the size is 0. srcWidth / 0f then
            // gives Infinity instead of throwing, and the first onTouch replaces it because the
            // real width differs.
            protected Float lastViewWidth = (float) BaseSessionListener.this.targetOnTouchView.getWidth();
            protected Float lastViewHeight = (float) BaseSessionListener.this.targetOnTouchView.getHeight();
            protected Float xC = recalculateXc();
            protected Float yC = recalculateYc();

            @Override
            public boolean onTouch(View view, MotionEvent event) {
                boolean consumed = true;
                Log.i(this.getClass().getSimpleName(), "" + event.getActionIndex());

                // Compared via intValue because the last size is stored as a Float; a resize
                // recomputes only the scale that changed.
                if (view.getWidth() != lastViewWidth.intValue()) {
                    lastViewWidth = (float) view.getWidth();
                    xC = recalculateXc();
                }
                if (view.getHeight() != lastViewHeight.intValue()) {
                    lastViewHeight = (float) view.getHeight();
                    yC = recalculateYc();
                }

                // Anything but UP, POINTER_UP or CANCEL counts as down, including MOVE.
                Boolean isDown = (event.getActionMasked() != MotionEvent.ACTION_UP)
                        && (event.getActionMasked() != MotionEvent.ACTION_POINTER_UP)
                        && (event.getActionMasked() != MotionEvent.ACTION_CANCEL);

                // under some really rare circumstances session onDestroy can be invoked raising this listeners
                try {
                    // while a finger is down, every pointer is sent; a cancel lifts them all
                    if (isDown || event.getActionMasked() == MotionEvent.ACTION_CANCEL) {
                        for (int i = 0; i < event.getPointerCount(); ++i) {
                            BaseSessionListener.this.session.get().addTouchEvent(
                                    isDown,
                                    event.getPointerId(i), event.getX(i) * xC, event.getY(i) * yC
                            );
                        }
                    } else {
                        // Covers UP and POINTER_UP, which lift one finger. With two fingers down,
                        // lifting the second gives POINTER_UP with action index 1, so only that
                        // pointer is sent as up; the other is resent as down on the next MOVE.
                        BaseSessionListener.this.session.get().addTouchEvent(
                                isDown,
                                event.getPointerId(event.getActionIndex()),
                                event.getX(event.getActionIndex()) * xC, event.getY(event.getActionIndex()) * yC
                        );
                    }
                } catch (NullPointerException e) {
                    Log.e(this.getClass().getSimpleName(), "Session was destroyed");
                    // Returning false leaves the event unconsumed, so the view can handle it
                    // itself.
                    consumed = false;
                }

                return consumed;
            }

            protected Float recalculateXc() {
                // int divided by Float unboxes to float division, so the result is a fraction
                // rather than a truncated integer.
                return BaseSessionListener.this.srcWidth / lastViewWidth;
            }

            protected Float recalculateYc() {
                return BaseSessionListener.this.srcHeight / lastViewHeight;
            }
        };
        locationListener = new LocationListener() {

            @Override
            public void onLocationChanged(Location location) {

                try {
                    BaseSessionListener.this.session.get().addLocationEvent(
                            location.getProvider(),
                            location.getLongitude(), location.getLatitude(),
                            location.getAltitude(), location.getTime(),
                            location.getAccuracy(), location.getBearing(), location.getSpeed()
                    );
                } catch (NullPointerException e) {
                    Log.e(this.getClass().getSimpleName(), "Session was destroyed");
                }
            }

            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {}

            @Override
            public void onProviderEnabled(String provider) {}

            @Override
            public void onProviderDisabled(String provider) {}
        };
    }

    @Override
    public void onConnected() {
        try {
            // Touches reach the session only from connect onward; before that the view keeps its
            // own touch handling.
            targetOnTouchView.setOnTouchListener(touchesListener);
            List<Sensor> sensors = new ArrayList<>();
            sensors.add(sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER));
            sensors.add(sensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE));
            sensors.add(sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD));
            for (Sensor sensor : sensors) {
                // All three sensors share one listener, so the single unregisterListener call in
                // onDisconnected removes them all.
                sensorManager.registerListener(sensorsListener, sensor, sensorsRefreshDelay);
            }
            // LocationManager requires Looper thread
            runOnUIThread.runOnUIThread(new Runnable() {

                @Override
                public void run() {
                    try {
                        // Both providers feed the same listener with a 10 ms minimum interval and
                        // a 10 m minimum distance; each event carries its provider name, so the
                        // session can tell the two sources apart.
                        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 10L, 10.0F, locationListener);
                        locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 10L, 10.0F, locationListener);
                    } catch (Throwable e) {
                        Log.e(this.getClass().getSimpleName(), "Can't subscribe to locations updates", e);
                    }
                }
            });

            // Reached only if every step above succeeded; any exception skips this notify and is
            // logged instead.
            andyFragmentListener.onConnected();
        } catch (Exception e) {
            Log.e(this.getClass().getSimpleName(), "Can't complete onConnected", e);
        }
    }

    @Override
    public void onDisconnected() {
        if (session.get() != null) {
            sensorManager.unregisterListener(sensorsListener);
        }
        // The replacement returns true for every event, so later touches are consumed and dropped
        // instead of reaching the view.
        targetOnTouchView.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
        // LocationManager requires Looper thread
        runOnUIThread.runOnUIThread(new Runnable() {

            @Override
            public void run() {
                try {
                    locationManager.removeUpdates(locationListener);
                } catch (Throwable e) {
                    Log.e(this.getClass().getSimpleName(), "Can't unsubscribe to locations updates", e);
                }
            }
        });

        andyFragmentListener.onDisconnected();
    }

    @Override
    public String onAuthRequest(int timeout) {
        // The code returned to the session is whatever the app listener returns; the timeout is
        // passed on unchanged.
        return andyFragmentListener.onAuthRequest(timeout);
    }

    @Override
    public void onConnectionError() {
        andyFragmentListener.onConnectionError();
    }

    @Override
    public void onKeepAlive(RemoteController.KeepAlive keepAlive) {
        andyFragmentListener.onKeepAlive(keepAlive);
    }
}
