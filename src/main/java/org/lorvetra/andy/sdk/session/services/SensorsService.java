/*
 * Converts sensor readings into one combined Sensor message holding the latest accelerometer,
 * gyroscope and magnetic field values, and queues it for the PushService thread. Each reading
 * updates only its own type's entry, so every message repeats the last known values of the other
 * two.
 */
package org.lorvetra.andy.sdk.session.services;

import android.hardware.Sensor;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

import org.lorvetra.andy.protobuf.Input;
import org.lorvetra.andy.sdk.session.helpers.Endpoint;
import org.lorvetra.andy.sdk.session.helpers.SocketFactory;
import org.lorvetra.andy.sdk.utils.OrientationUtils;

public class SensorsService extends PushService {

    /**
     * Static, so shared by all SensorsService instances; each of the three types starts at zeros
     * until its first reading.
     */
    protected static final Map<Integer, Float[]> lastValues = new HashMap<Integer, Float[]>() {{
        put(Sensor.TYPE_ACCELEROMETER, new Float[]{0f, 0f, 0f});
        put(Sensor.TYPE_MAGNETIC_FIELD, new Float[]{0f, 0f, 0f});
        put(Sensor.TYPE_GYROSCOPE, new Float[]{0f, 0f, 0f});
    }};

    /**
     * On by default; setCorrection can switch the axis change off.
     */
    protected Boolean correction = true;

    public SensorsService(SocketFactory socketFactory, Endpoint endpoint, Long hwm) {
        super(socketFactory, endpoint, hwm);
    }

    public void onSensorChanged(Integer type, Float x, Float y, Float z) {
        if (socket == null) {
            return;
        }

        Log.i(this.getClass().getSimpleName(),
                String.format("---\nSensortype: %s\n x: %s\n y: %s\n z:%s\n---", type, x, y, z));

        // With correction on and a non-default orientation, the axes are rotated without a
        // temporary: x=3, y=5 becomes x=8, then y=3, then x=-5, giving (-5, 3).
        if (correction) {
            if (!OrientationUtils.isDefaultOrientation()) {
                // Change axes for specific horizontal orientation
                //x,y = -y,x
                x += y;
                y = x - y;
                x = -x + y;
            }
        }

        // Any type value is stored, but only the three preset types are read back into the
        // message.
        lastValues.put(type, new Float[]{x, y, z});

        Input.Sensor sensor = Input.Sensor.newBuilder()
                .setAccelerometer(getAccelerometerCompletedBuilder(lastValues.get(Sensor.TYPE_ACCELEROMETER)))
                .setGyroscope(getGyroscopeCompletedBuilder(lastValues.get(Sensor.TYPE_GYROSCOPE)))
                .setMagneticField(getMagneticFieldCompletedBuilder(lastValues.get(Sensor.TYPE_MAGNETIC_FIELD)))
                .build();
        try {
            messagesQueue.put(sensor);
        } catch (InterruptedException e) {
            Log.e(this.getClass().getSimpleName(), "Thread interrupted", e);
        }
    }

    protected Input.Sensor.Accelerometer.Builder getAccelerometerCompletedBuilder(Float[] values) {
        return Input.Sensor.Accelerometer.newBuilder().setX(values[0]).setY(values[1]).setZ(values[2]);
    }

    protected Input.Sensor.Gyroscope.Builder getGyroscopeCompletedBuilder(Float[] values) {
        return Input.Sensor.Gyroscope.newBuilder().setX(values[0]).setY(values[1]).setZ(values[2]);
    }

    protected Input.Sensor.MagneticField.Builder getMagneticFieldCompletedBuilder(Float[] values) {
        return Input.Sensor.MagneticField.newBuilder().setX(values[0]).setY(values[1]).setZ(values[2]);
    }

    public void setCorrection(Boolean correction) {
        this.correction = correction;
    }
}
