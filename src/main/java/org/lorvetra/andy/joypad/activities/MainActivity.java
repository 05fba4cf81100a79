/*
 * Lets the user pick an Andy to control. onCreate starts DNS-SD discovery for SERVICE_TYPE, with
 * an NsdDiscoveryListener feeding the list adapter, and fills the address and port fields from the
 * endpoint that last connected. Tapping a listed service first resolves it to a host and port,
 * while the connect button reads the fields instead; both paths end in ConfigHelper.connectToAndy.
 * The listener instance started in onCreate is the one stopped in onDestroy.
 */
package org.lorvetra.andy.joypad.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import java.util.ArrayList;

import org.lorvetra.andy.joypad.R;
import org.lorvetra.andy.joypad.nsd.NsdDiscoveryListener;
import org.lorvetra.andy.joypad.nsd.NsdServicesAdapter;
import org.lorvetra.andy.joypad.utils.ConfigHelper;
import org.lorvetra.andy.sdk.session.helpers.Endpoint;

/**
 * The launcher: lists the Andy services found on the local network and connects to a picked one,
 * or to a typed address and port.
 */
public class MainActivity extends Activity {

    /**
     * The trailing dot is part of the DNS-SD type, and MainActivityTest looks the listener up by
     * this exact string.
     */
    protected static final String SERVICE_TYPE = "_andy._tcp.";

    protected NsdManager nsdManager;
    /**
     * Kept as a field because stopServiceDiscovery needs the very listener that discoverServices
     * was given.
     */
    protected NsdDiscoveryListener nsdDiscoveryListener;
    protected NsdServicesAdapter nsdServicesAdapter;
    protected EditText addressEditText;
    protected EditText portEditText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        ConfigHelper.checkPermissions(this);

        nsdServicesAdapter = new NsdServicesAdapter(this, new ArrayList<NsdServiceInfo>());
        ListView servicesListView = (ListView) findViewById(R.id.servicesListView);
        servicesListView.setAdapter(nsdServicesAdapter);
        servicesListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // A found service carries its name and type but no host or port yet, hence the
                // resolve step before connecting.
                resolveAndConnect(nsdServicesAdapter.getItem(position));
            }
        });

        nsdManager = (NsdManager) getSystemService(Context.NSD_SERVICE);
        nsdDiscoveryListener = new NsdDiscoveryListener(nsdServicesAdapter);
        nsdManager.discoverServices(SERVICE_TYPE, NsdManager.PROTOCOL_DNS_SD, nsdDiscoveryListener);

        addressEditText = (EditText) findViewById(R.id.addressEditText);
        portEditText = (EditText) findViewById(R.id.portEditText);
        Endpoint lastEndpoint = ConfigHelper.getLastEndpoint(this);
        if (lastEndpoint != null) {
            // The stored url has gained a scheme; the field shows the address alone.
            addressEditText.setText(lastEndpoint.url.substring(lastEndpoint.url.indexOf("://") + 3));
            portEditText.setText(String.valueOf(lastEndpoint.port));
        }

        findViewById(R.id.connectButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                connect();
            }
        });
        findViewById(R.id.settingsButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(MainActivity.this, SettingsActivity.class));
            }
        });
    }

    protected void resolveAndConnect(NsdServiceInfo serviceInfo) {
        nsdManager.resolveService(serviceInfo, new NsdManager.ResolveListener() {
            @Override
            public void onResolveFailed(NsdServiceInfo serviceInfo, int errorCode) {
                // A failed resolve is only logged; nothing is started.
                Log.e(getClass().getSimpleName(), "Resolve of " + serviceInfo.getServiceName() + " failed. Error code = " + errorCode);
            }

            @Override
            public void onServiceResolved(NsdServiceInfo serviceInfo) {
                ConfigHelper.connectToAndy(MainActivity.this, serviceInfo.getHost().getHostAddress(), serviceInfo.getPort());
            }
        });
    }

    protected void connect() {
        String address = addressEditText.getText().toString().trim();
        String port = portEditText.getText().toString().trim();
        // Both fields are trimmed, so blanks alone count as empty. Address is checked before port,
        // so at most one field shows an error per click, and nothing starts until both are filled.
        if (address.isEmpty()) {
            addressEditText.setError(getString(R.string.fieldRequired));
        } else if (port.isEmpty()) {
            portEditText.setError(getString(R.string.fieldRequired));
        } else {
            ConfigHelper.connectToAndy(this, address, Integer.valueOf(port));
        }
    }

    @Override
    protected void onDestroy() {
        // Discovery stops before the activity is torn down; MainActivityTest finds no listener
        // left for the type afterwards.
        nsdManager.stopServiceDiscovery(nsdDiscoveryListener);
        super.onDestroy();
    }
}
