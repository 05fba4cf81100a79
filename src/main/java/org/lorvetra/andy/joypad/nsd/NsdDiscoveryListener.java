/*
 * Receives Android network service discovery callbacks and keeps an NsdServicesAdapter in step
 * with what the network reports. Found services of the "_andy._tcp." type are added to the
 * adapter, and lost services are removed from it. Start and stop failures are logged and also sent
 * to Raygun, while the other lifecycle callbacks are only logged.
 */
package org.lorvetra.andy.joypad.nsd;

import android.annotation.TargetApi;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.os.Build;
import android.util.Log;

import java.util.Arrays;

import main.java.com.mindscapehq.android.raygun4android.RaygunClient;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
public class NsdDiscoveryListener implements NsdManager.DiscoveryListener {

    private static final String NSD_LOG_TAG = "ANDY_NSD";

    /**
     * Only add and remove are called on it; the adapter posts both to the UI thread, so these
     * callbacks can run on the NSD thread that the log lines print.
     */
    private NsdServicesAdapter nsdServicesAdapter;

    public NsdDiscoveryListener(NsdServicesAdapter nsdServicesAdapter) {
        this.nsdServicesAdapter = nsdServicesAdapter;
    }

    @Override
    public void onStartDiscoveryFailed(String tag, int code) {
        String errorMessage = "Start discovery failed. Error code = " + code;
        Log.e(NSD_LOG_TAG, errorMessage);
        // The failure is reported as a new Error tagged "nsd_services" and "expected"; nothing
        // here retries discovery, so the list simply stays as it was.
        RaygunClient.Send(new Error(errorMessage), Arrays.asList("nsd_services", "expected"));
    }

    @Override
    public void onStopDiscoveryFailed(String tag, int code) {
        String errorMessage = "Stop discovery failed. Error code = " + code;
        Log.e(NSD_LOG_TAG, errorMessage);
        RaygunClient.Send(new Error(errorMessage), Arrays.asList("nsd_services", "expected"));
    }

    @Override
    public void onDiscoveryStarted(String tag) {
        Log.d(NSD_LOG_TAG, "Service discovery started");
    }

    @Override
    public void onDiscoveryStopped(String tag) {
        Log.i(NSD_LOG_TAG, "Discovery stopped: " + tag);
    }

    @Override
    public void onServiceFound(NsdServiceInfo serviceInfo) {
        // The match is exact, trailing dot included; services of any other type are ignored and
        // never reach the adapter.
        if(serviceInfo.getServiceType().equals("_andy._tcp.")) {
            Log.d(NSD_LOG_TAG, "Thread: " + Thread.currentThread().getName());
            nsdServicesAdapter.add(serviceInfo);
            Log.d(NSD_LOG_TAG, "Service discovery success: " + serviceInfo);
        }
    }

    @Override
    public void onServiceLost(final NsdServiceInfo serviceInfo) {
        Log.d(NSD_LOG_TAG, "Thread: " + Thread.currentThread().getName());
        // No type check here, unlike onServiceFound; the adapter removes every entry whose service
        // name matches, whatever its type.
        nsdServicesAdapter.remove(serviceInfo);
        Log.d(NSD_LOG_TAG, "Service lost: " + serviceInfo);
    }
}
