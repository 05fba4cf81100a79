/*
 * Exercises ControllerActivity under Robolectric against a StandIn, judging each step by the lines
 * the StandIn prints. Before each test, location permissions are granted and video and audio are
 * switched off in the default shared preferences; after each test, the StandIn that the test
 * created is closed. The tests cover a full session from connect to disconnect, a port where
 * nothing listens, AndyFragment initialized before it has a view, and the password prompt
 * surviving a recreation.
 */
package org.lorvetra.andy.joypad.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.lorvetra.andy.StandIn.await;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Fragment;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.lang.reflect.Proxy;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.lorvetra.andy.StandIn;
import org.lorvetra.andy.joypad.R;
import org.lorvetra.andy.joypad.utils.ConfigHelper;
import org.lorvetra.andy.joypad.view.PasswordDialog;
import org.lorvetra.andy.sdk.presentation.AndyFragment;
import org.lorvetra.andy.sdk.presentation.listeners.AndyFragmentListener;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ControllerActivityTest {
    private final Application application = RuntimeEnvironment.getApplication();
    private StandIn andy;

    @Before
    public void setUp() {
        shadowOf(application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        // commit writes synchronously, so the values are in place before any activity is built.
        PreferenceManager.getDefaultSharedPreferences(application).edit()
                .putBoolean("videoEnabled", false).putBoolean("audioEnabled", false).commit();
    }

    @After
    public void tearDown() throws Exception {
        andy.close();
    }

    @Test
    public void controlsAndyUntilTheScreenIsLeft() throws Exception {
        andy = new StandIn(null);
        SensorManager sensorManager = application.getSystemService(SensorManager.class);
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        // The accelerometer is registered before the activity is set up, so it already exists when
        // the session starts.
        shadowOf(sensorManager).addSensor(accelerometer);
        ActivityController<ControllerActivity> controller =
                Robolectric.buildActivity(ControllerActivity.class, andy.controllerIntent()).setup();
        ControllerActivity activity = controller.get();
        // Only onConnected saves the last endpoint, so its appearance means the connection is up.
        await("connected", () -> ConfigHelper.getLastEndpoint(activity) != null);
        andy.awaitPrinted("control: type: CONNECT");

        View stream = ((ViewGroup) activity.findViewById(R.id.videoStreamContainer)).getChildAt(0);
        // A quarter of the width and half of the height; the StandIn reports coordinates relative
        // to the stream size, so these read back as 0.25 and 0.5.
        float x = stream.getWidth() / 4f, y = stream.getHeight() / 2f;
        touch(stream, MotionEvent.ACTION_DOWN, x, y);
        touch(stream, MotionEvent.ACTION_MOVE, x, y);
        touch(stream, MotionEvent.ACTION_UP, x, y);
        andy.assertPrinted("touch: type: DOWN pointers \\{ pointer_id: 0 x: ([-0-9.E]+)", 0.25f);
        andy.assertPrinted("touch: type: MOVE pointers \\{ pointer_id: 0 x: [-0-9.E]+ y: ([-0-9.E]+)", 0.5f);
        andy.awaitPrinted("touch: type: UP pointers \\{ pointer_id: 0");
        // A second finger lifts where it is, not where the first one is.
        touch(stream, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), x, y, 3 * x, y);
        andy.assertPrinted("touch: type: UP pointers \\{ pointer_id: 1 x: ([-0-9.E]+)", 0.75f);

        // KEYCODE_A is 29, which the StandIn prints as the string "29" for both the press and the
        // release.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_A));
        andy.awaitPrinted("touch: type: DOWN key \\{ keycode: \"29\"");
        andy.awaitPrinted("touch: type: UP key \\{ keycode: \"29\"");

        // The values 1, 2 and 3 must come back unchanged as x, y and z.
        shadowOf(sensorManager).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder(accelerometer, new float[]{1f, 2f, 3f}).build());
        andy.awaitPrinted("sensor: accelerometer \\{ x: 1.0 y: 2.0 z: 3.0 \\}");

        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLongitude(30.5);
        location.setLatitude(50.25);
        location.setTime(1234L);
        // A GPS fix with longitude, latitude and time set; the regex skips the fields in between
        // and checks the provider and time.
        shadowOf(application.getSystemService(LocationManager.class)).simulateLocation(location);
        andy.awaitPrinted("location: longitude: 30.5 latitude: 50.25 .*provider: \"gps\" time: 1234");

        TextView keepAliveInfo = activity.findViewById(R.id.keepAliveTextView);
        // Waits until onKeepAlive has written the roundtrip text, then checks that a nonzero
        // roundtrip time reached the StandIn.
        await("a keep-alive roundtrip", () -> keepAliveInfo.getText().toString().startsWith("Roundtrip"));
        andy.awaitPrinted("keepalive: .*rc_roundtrip_time: [1-9]");

        // Leaving the screen through pause, stop and destroy must end the session with a
        // DISCONNECT.
        controller.pause().stop().destroy();
        andy.awaitPrinted("control: type: DISCONNECT");
    }

    @Test
    public void aPortWhereNothingListensEndsTheScreen() throws Exception {
        andy = new StandIn(null);
        // putExtra replaces the StandIn's port with a fresh free one, where nothing listens.
        ControllerActivity activity = Robolectric.buildActivity(ControllerActivity.class,
                andy.controllerIntent().putExtra("port", StandIn.freePort())).setup().get();
        // onConnectionError shows the toast, and the screen then finishes; no endpoint is saved
        // because onConnected never ran.
        await("the screen to finish", activity::isFinishing);
        assertEquals(activity.getString(R.string.connectionError), ShadowToast.getTextOfLatestToast());
        assertTrue(ConfigHelper.getLastEndpoint(activity) == null);
    }

    @Test
    public void initWhileTheFragmentHasNoViewConnectsOnceItHasOne() throws Exception {
        andy = new StandIn(null);
        // A plain host activity holding only the container, so AndyFragment runs without
        // ControllerActivity.
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout container = new FrameLayout(host);
        container.setId(R.id.andyFragmentContainer);
        host.setContentView(container);
        AndyFragment fragment = new AndyFragment();
        // Attached to the activity but detached from the screen, so it has no view yet.
        host.getFragmentManager().beginTransaction().add(R.id.andyFragmentContainer, fragment).detach(fragment).commitNow();
        // The proxy listener answers every callback with null, which is enough here because only
        // the printed CONNECT is checked.
        fragment.init(ConfigHelper.makeSessionBuilderFromSettings(host).setUrl("127.0.0.1").setPort(andy.port)
                .setName("phone").setSize(640, 360), (AndyFragmentListener) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{AndyFragmentListener.class}, (proxy, method, arguments) -> null));
        // Attaching gives the fragment its view, and the pending init must then lead to a
        // connection.
        host.getFragmentManager().beginTransaction().attach(fragment).commitNow();
        andy.awaitPrinted("control: type: CONNECT");
    }

    @Test
    public void asksForTheCodeUntilItIsRight() throws Exception {
        andy = new StandIn("1234");
        ActivityController<ControllerActivity> controller = Robolectric.buildActivity(ControllerActivity.class, andy.controllerIntent()).setup();
        awaitDialog(controller.get());
        // Turned while the dialog is open, the screen is made anew and asks again in a dialog of
        // its own; the one the system brings back closes.
        ControllerActivity activity = controller.recreate().get();
        // A wrong code is still sent as AUTHORIZE; the next enterCode waits for a fresh, empty
        // dialog asking again.
        enterCode(activity, "1111");
        andy.awaitPrinted("control: type: AUTHORIZE .*password: \"1111\"");
        enterCode(activity, "1234");
        await("connected", () -> ConfigHelper.getLastEndpoint(activity) != null);
        andy.awaitPrinted("control: type: AUTHORIZE .*password: \"1234\"");
    }

    private void enterCode(Activity activity, String code) throws Exception {
        ((EditText) awaitDialog(activity).getView().findViewById(R.id.passwordInputEditText)).setText(code);
    }

    /**
     * Waits for a dialog tagged "password" that has a view and an empty field. The empty-field
     * check skips a dialog that was just filled, so each call finds a new prompt; being on screen
     * is asserted as well.
     */
    private static Fragment awaitDialog(Activity activity) throws Exception {
        Fragment[] dialog = new Fragment[1];
        await("the password dialog", () -> (dialog[0] = activity.getFragmentManager().findFragmentByTag("password")) != null
                && dialog[0].getView() != null && ((EditText) dialog[0].getView().findViewById(R.id.passwordInputEditText)).getText().length() == 0);
        assertTrue(((PasswordDialog) dialog[0]).getDialog().isShowing());
        return dialog[0];
    }

    /** Sends a touch whose pointers, numbered from 0, stand at the given x, y pairs. */
    private static void touch(View view, int action, float... coordinates) {
        // Coordinates come in x, y pairs, so count is half the array length and pointer i gets id
        // i.
        int count = coordinates.length / 2;
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = coordinates[2 * i];
            coords[i].y = coordinates[2 * i + 1];
        }
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, count, properties, coords, 0, 0, 1f, 1f, 0, 0, 0, 0));
    }
}
