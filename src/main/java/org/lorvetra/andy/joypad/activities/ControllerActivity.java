/*
 * Runs one control session. onCreate reads the ip and port extras, builds a session profile from
 * the saved settings and hands it to a new AndyFragment, with this activity as its listener. Keys
 * other than Back are forwarded to the fragment. Listener callbacks may arrive off the UI thread,
 * so each one that touches views or the activity's lifetime posts its work with runOnUiThread.
 * onConnected stores the endpoint that MainActivity offers again later, and onAuthRequest blocks
 * its caller until the password dialog fills a shared buffer.
 */
package org.lorvetra.andy.joypad.activities;

import android.app.Activity;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import org.lorvetra.andy.joypad.R;
import org.lorvetra.andy.joypad.utils.ConfigHelper;
import org.lorvetra.andy.joypad.view.PasswordDialog;
import org.lorvetra.andy.protobuf.RemoteController;
import org.lorvetra.andy.sdk.presentation.AndyFragment;
import org.lorvetra.andy.sdk.presentation.listeners.AndyFragmentListener;
import org.lorvetra.andy.sdk.session.SessionProfileBuilder;

/**
 * Hosts the AndyFragment that controls Andy at the address and port given in the intent extras.
 */
public class ControllerActivity extends Activity implements AndyFragmentListener {

    protected AndyFragment andyFragment;
    protected TextView keepAliveTextView;
    protected String ip;
    protected Integer port;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        WindowManager.LayoutParams layoutParams = getWindow().getAttributes();
        // ConfigHelper supplies the window brightness; SettingsActivityTest shows a setting of 40
        // arriving here as 0.4.
        layoutParams.screenBrightness = ConfigHelper.getScreenBrightness(this);
        getWindow().setAttributes(layoutParams);
        if (!ConfigHelper.isToolbarEnabled(this) && getActionBar() != null) {
            getActionBar().hide();
        }
        setContentView(R.layout.activity_controller);
        keepAliveTextView = (TextView) findViewById(R.id.keepAliveTextView);

        // The extra keys come from string resources, and the callers in the tests put "ip" and
        // "port". A missing port extra becomes -1.
        ip = getIntent().getStringExtra(getString(R.string.ip));
        port = getIntent().getIntExtra(getString(R.string.port), -1);
        SessionProfileBuilder sessionProfileBuilder = ConfigHelper.makeSessionBuilderFromSettings(this)
                .setUrl(ip)
                .setPort(port)
                .setName(Build.MODEL)
                .setUuid(ConfigHelper.getUniqueIdentifierOfDevice(this));
        // Without a custom resolution the stream takes the display's size.
        if (sessionProfileBuilder.getWidth() == null) {
            // getRectSize fills the rectangle with the display's width and height, which setSize
            // then takes as the stream size.
            Rect displayRect = new Rect();
            getWindowManager().getDefaultDisplay().getRectSize(displayRect);
            sessionProfileBuilder.setSize(displayRect);
        }

        andyFragment = new AndyFragment();
        // commit only schedules the transaction, so init below runs while the fragment has no view
        // yet; ControllerActivityTest shows the fragment still connects once its view exists.
        getFragmentManager().beginTransaction().add(R.id.andyFragmentContainer, andyFragment).commit();
        andyFragment.init(sessionProfileBuilder, this);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // When onKey returns false, the event goes on to the default handling, which is how Back
        // still closes the screen.
        return onKey(true, keyCode, event) || super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        return onKey(false, keyCode, event) || super.onKeyUp(keyCode, event);
    }

    // Back stays with the activity; every other key goes to Andy.
    protected boolean onKey(Boolean down, int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            return false;
        }
        // The key code travels as decimal text, so KEYCODE_A (29) is sent as "29", together with
        // the event's scan code, meta state and characters.
        andyFragment.addKeyboardEvent(down, String.valueOf(keyCode), event.getScanCode(), event.getMetaState(), event.getCharacters());
        return true;
    }

    @Override
    public void onConnected() {
        // The endpoint is saved only here, so a stored endpoint marks a session that actually
        // connected; the tests wait on it as their connected signal.
        ConfigHelper.saveLastEndpoint(this, ip, port);
    }

    @Override
    public void onDisconnected() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                finish();
            }
        });
    }

    @Override
    public void onKeepAlive(final RemoteController.KeepAlive keepAlive) {
        if (ConfigHelper.isKeepAliveInfoEnabled(this)) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Roundtrips are measured in nanoseconds.
                    keepAliveTextView.setText(getString(R.string.keepAliveInfo, keepAlive.getRcRoundtripTime() / 1000000));
                }
            });
        }
    }

    @Override
    public void onConnectionError() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(ControllerActivity.this, R.string.connectionError, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Called off the UI thread: shows the password dialog and waits until it holds a full code.
     */
    @Override
    public String onAuthRequest(int timeout) {
        // The StringBuffer is both where the dialog writes the code and the monitor used to wait
        // for it.
        final StringBuffer password = new StringBuffer();
        // The lock is taken before the dialog is posted. Any notify on this buffer must hold its
        // monitor, and the monitor is free only once the wait below releases it, so a notification
        // cannot slip in before the wait starts.
        synchronized (password) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    PasswordDialog.newInstance(password).show(getFragmentManager(), "password");
                }
            });
            try {
                // The wait has no time limit, so this must not run on the UI thread: the dialog's
                // runnable would never get to run and the wait would never end.
                password.wait();
            } catch (InterruptedException e) {
                Log.e(getClass().getSimpleName(), "Interrupted while waiting for the password", e);
            }
        }
        return password.toString();
    }
}
