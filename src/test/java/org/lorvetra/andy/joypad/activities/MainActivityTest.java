/*
 * Tests MainActivity under Robolectric, playing the network's part by calling the discovery and
 * resolve listeners that the shadow NsdManager holds for the activity. Permissions are granted
 * before each test. The tests check that only services of the andy type are listed, once per name,
 * and removed when lost. They also check that picking a service or typing an address starts
 * ControllerActivity with matching extras, that an empty address starts nothing, and that the
 * endpoint of a real connection to a StandIn is offered on the next start.
 */
package org.lorvetra.andy.joypad.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.lorvetra.andy.StandIn.await;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.net.InetAddress;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.lorvetra.andy.StandIn;
import org.lorvetra.andy.joypad.R;
import org.lorvetra.andy.joypad.utils.ConfigHelper;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Before
    public void grantPermissions() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    /**
     * Name and type only, the way a found service arrives before it is resolved.
     */
    private static NsdServiceInfo service(String name, String type) {
        NsdServiceInfo serviceInfo = new NsdServiceInfo();
        serviceInfo.setServiceName(name);
        serviceInfo.setServiceType(type);
        return serviceInfo;
    }

    private static NsdManager nsdManager() {
        return (NsdManager) RuntimeEnvironment.getApplication().getSystemService(Context.NSD_SERVICE);
    }

    @Test
    public void listsFoundAndyServicesByName() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        ListView list = controller.get().findViewById(R.id.servicesListView);
        // The listener that onCreate registered for the andy type.
        NsdManager.DiscoveryListener discovery = shadowOf(nsdManager()).getDiscoveryListeners("_andy._tcp.").get(0);

        // Desk is reported twice and Printer has another type; neither may add an extra row.
        discovery.onServiceFound(service("Desk", "_andy._tcp."));
        discovery.onServiceFound(service("Laptop", "_andy._tcp."));
        discovery.onServiceFound(service("Desk", "_andy._tcp."));
        discovery.onServiceFound(service("Printer", "_ipp._tcp."));
        // Runs anything the listener posted to the main thread before the list is counted.
        shadowOf(Looper.getMainLooper()).idle();
        // Two rows: Desk once, and Laptop; the order the adapter keeps puts Laptop first.
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("Laptop", ((TextView) list.getAdapter().getView(0, null, list)).getText().toString());
        assertEquals("Desk", ((TextView) list.getAdapter().getView(1, null, list)).getText().toString());

        // A new NsdServiceInfo with the same name and type removes Laptop's row, leaving only
        // Desk.
        discovery.onServiceLost(service("Laptop", "_andy._tcp."));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, list.getAdapter().getCount());

        controller.destroy();
        // No listener is left for the type once onDestroy has stopped discovery.
        assertNull(shadowOf(nsdManager()).getDiscoveryListeners("_andy._tcp."));
    }

    @Test
    public void connectsToAResolvedServiceOrATypedAddress() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        NsdServiceInfo found = service("Desk", "_andy._tcp.");
        shadowOf(nsdManager()).getDiscoveryListeners("_andy._tcp.").get(0).onServiceFound(found);
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = activity.findViewById(R.id.servicesListView);
        // The click reaches resolveAndConnect, which registers a resolve listener for this same
        // found instance.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        NsdServiceInfo resolved = service("Desk", "_andy._tcp.");
        resolved.setHost(InetAddress.getByName("127.0.0.1"));
        resolved.setPort(22789);
        // Calling onServiceResolved plays the network's answer with a host and port.
        shadowOf(nsdManager()).getResolveListeners(found).get(0).onServiceResolved(resolved);
        assertController(shadowOf(activity).getNextStartedActivity(), "127.0.0.1", 22789);

        EditText address = activity.findViewById(R.id.addressEditText);
        EditText port = activity.findViewById(R.id.portEditText);
        port.setText("22790");
        activity.findViewById(R.id.connectButton).performClick();
        // The port is filled but the address is empty, so the click only sets an error.
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertNotNull(address.getError());

        address.setText("localhost");
        activity.findViewById(R.id.connectButton).performClick();
        // The typed address goes into the intent as typed; "localhost" is not turned into an IP.
        assertController(shadowOf(activity).getNextStartedActivity(), "localhost", 22790);
    }

    @Test
    public void offersTheEndpointThatConnectedLast() throws Exception {
        StandIn andy = new StandIn(null);
        // Video and audio are switched off, as in ControllerActivityTest, before the session is
        // built.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("videoEnabled", false).putBoolean("audioEnabled", false).commit();
        ControllerActivity controller = Robolectric.buildActivity(ControllerActivity.class, andy.controllerIntent()).setup().get();
        await("connected", () -> ConfigHelper.getLastEndpoint(controller) != null);

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The field shows the stored address without its scheme.
        assertEquals("127.0.0.1", ((EditText) activity.findViewById(R.id.addressEditText)).getText().toString());
        assertEquals(String.valueOf(andy.port), ((EditText) activity.findViewById(R.id.portEditText)).getText().toString());
        andy.close();
    }

    private static void assertController(Intent intent, String ip, int port) {
        assertEquals(ControllerActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(ip, intent.getStringExtra("ip"));
        assertEquals(port, intent.getIntExtra("port", -1));
    }
}
