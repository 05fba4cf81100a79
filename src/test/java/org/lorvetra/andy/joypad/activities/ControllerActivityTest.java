package org.lorvetra.andy.joypad.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.lorvetra.andy.StandIn.await;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.After;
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
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ControllerActivityTest {
    private final Application application = RuntimeEnvironment.getApplication();
    private StandIn andy;

    @Before
    public void setUp() {
        andy = new StandIn(null);
        shadowOf(application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        PreferenceManager.getDefaultSharedPreferences(application).edit()
                .putBoolean("videoEnabled", false).putBoolean("audioEnabled", false).commit();
    }

    @After
    public void tearDown() throws Exception {
        andy.close();
    }

    @Test
    public void controlsAndyUntilTheScreenIsLeft() throws Exception {
        SensorManager sensorManager = application.getSystemService(SensorManager.class);
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(sensorManager).addSensor(accelerometer);
        ActivityController<ControllerActivity> controller =
                Robolectric.buildActivity(ControllerActivity.class, andy.controllerIntent()).setup();
        ControllerActivity activity = controller.get();
        await("connected", () -> ConfigHelper.getLastEndpoint(activity) != null);
        andy.awaitPrinted("control: type: CONNECT");

        View stream = ((ViewGroup) activity.findViewById(R.id.videoStreamContainer)).getChildAt(0);
        float x = stream.getWidth() / 4f, y = stream.getHeight() / 2f;
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP}) {
            stream.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
        }
        andy.assertPrinted("touch: type: DOWN pointers \\{ pointer_id: 0 x: ([-0-9.E]+)", 0.25f);
        andy.assertPrinted("touch: type: MOVE pointers \\{ pointer_id: 0 x: [-0-9.E]+ y: ([-0-9.E]+)", 0.5f);
        andy.awaitPrinted("touch: type: UP pointers \\{ pointer_id: 0");

        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_A));
        andy.awaitPrinted("touch: type: DOWN key \\{ keycode: \"29\"");
        andy.awaitPrinted("touch: type: UP key \\{ keycode: \"29\"");

        shadowOf(sensorManager).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder(accelerometer, new float[]{1f, 2f, 3f}).build());
        andy.awaitPrinted("sensor: accelerometer \\{ x: 1.0 y: 2.0 z: 3.0 \\}");

        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLongitude(30.5);
        location.setLatitude(50.25);
        location.setTime(1234L);
        shadowOf(application.getSystemService(LocationManager.class)).simulateLocation(location);
        andy.awaitPrinted("location: longitude: 30.5 latitude: 50.25 .*provider: \"gps\" time: 1234");

        TextView keepAliveInfo = activity.findViewById(R.id.keepAliveTextView);
        await("a keep-alive roundtrip", () -> keepAliveInfo.getText().toString().startsWith("Roundtrip"));
        andy.awaitPrinted("keepalive: .*rc_roundtrip_time: [1-9]");

        controller.pause().stop().destroy();
        andy.awaitPrinted("control: type: DISCONNECT");
    }

    @Test
    public void aPortWhereNothingListensEndsTheScreen() throws Exception {
        ControllerActivity activity = Robolectric.buildActivity(ControllerActivity.class,
                andy.controllerIntent().putExtra("port", StandIn.freePort())).setup().get();
        await("the screen to finish", activity::isFinishing);
        assertEquals(activity.getString(R.string.connectionError), ShadowToast.getTextOfLatestToast());
        assertTrue(ConfigHelper.getLastEndpoint(activity) == null);
    }
}
