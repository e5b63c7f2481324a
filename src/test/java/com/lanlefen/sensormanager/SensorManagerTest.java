/*
 * Checks the plug-in's SensorManager, whose name clashes with Android's, hence the fully qualified
 * android.hardware.SensorManager. Once started, it listens to the magnetic and gravity sensors,
 * keeps the latest reading of each apart and ignores other sensor types; stop unregisters it.
 */
package com.lanlefen.sensormanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

@RunWith(RobolectricTestRunner.class)
public class SensorManagerTest {

    @Test
    public void readingsFollowTheirOwnSensorUntilStopped() {
        Context context = RuntimeEnvironment.getApplication();
        ShadowSensorManager device = shadowOf((android.hardware.SensorManager) context.getSystemService(Context.SENSOR_SERVICE));
        Sensor magnetic = ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD);
        Sensor gravity = ShadowSensor.newInstance(Sensor.TYPE_GRAVITY);
        device.addSensor(magnetic);
        device.addSensor(gravity);

        SensorManager sensors = new SensorManager(context);
        // With no reading yet, each getter gives five zero fields.
        assertEquals("0,0,0,0,0", sensors.getMagnetic());
        assertEquals("0,0,0,0,0", sensors.getGravity());

        sensors.start();
        assertTrue(device.hasListener(sensors, magnetic));
        assertTrue(device.hasListener(sensors, gravity));
        device.sendSensorEventToListeners(SensorEventBuilder.newBuilder(magnetic, new float[] {1.5f, -2f, 3.25f}).build());
        // A reading gives four fields: 1, then x, y and z as Java prints floats, so -2f shows as
        // -2.0.
        assertEquals("1,1.5,-2.0,3.25", sensors.getMagnetic());
        assertEquals("0,0,0,0,0", sensors.getGravity());
        device.sendSensorEventToListeners(SensorEventBuilder.newBuilder(gravity, new float[] {0.5f, 9.75f, 0f}).build());
        assertEquals("1,0.5,9.75,0.0", sensors.getGravity());

        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        // The accelerometer is never added to the device, so the event goes straight to the
        // listener, and its type matches neither slot.
        sensors.onSensorChanged(SensorEventBuilder.newBuilder(accelerometer, new float[] {7f, 8f, 9f}).build());
        assertEquals("1,1.5,-2.0,3.25", sensors.getMagnetic());
        assertEquals("1,0.5,9.75,0.0", sensors.getGravity());

        sensors.stop();
        // Asked with no sensor, hasListener is false only when no registration is left.
        assertFalse(device.hasListener(sensors));
    }
}
