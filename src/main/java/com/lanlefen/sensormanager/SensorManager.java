/*
 * Wraps the platform sensor service to keep the latest magnetic-field and gravity readings as
 * text. The constructor looks up the default sensors, start registers this listener for both, and
 * onSensorChanged overwrites the matching string. The getters return whatever string was stored
 * last.
 */
package com.lanlefen.sensormanager;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.util.Log;

public class SensorManager implements SensorEventListener {
    private final String TAG = "SensorManager";

    /**
     * Requested delay between samples in microseconds: 2500 µs is about 400 samples per second,
     * and the platform treats it only as a hint.
     */
    private final int SAMPLING_PERIOD_US = 2500;

    private android.hardware.SensorManager mSensorManager;
    private Sensor mMagneticSensor;
    private Sensor mGravitySensor;
    private String mGravity;
    private String mMagnetic;

    public SensorManager(Context context) {
        mSensorManager = (android.hardware.SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        if (mSensorManager == null) {
            Log.e(TAG, "can not get sensormanager");
            return;
        }

        mMagneticSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
        if (mMagneticSensor == null) {
            Log.e(TAG, "Do not support magnetic sensor");
        }

        mGravitySensor = mSensorManager.getDefaultSensor(Sensor.TYPE_GRAVITY);
        if (mGravitySensor == null) {
            Log.e(TAG, "Do not support gravity sensor");
        }

        // These placeholders start with 0, meaning no reading yet; after an event each string
        // becomes "1,x,y,z" with the three axis values.
        mGravity = "0,0,0,0,0";
        mMagnetic = "0,0,0,0,0";
    }

    public void start() {
        mSensorManager.registerListener(this, mMagneticSensor, SAMPLING_PERIOD_US);
        mSensorManager.registerListener(this, mGravitySensor, SAMPLING_PERIOD_US);
    }

    public void stop() {
        // The constructor returns early when the service is missing, so mSensorManager may be null
        // here.
        if (mSensorManager == null) {
            return;
        }

        // Unregistering without naming a sensor removes this listener from both sensors at once.
        mSensorManager.unregisterListener(this);
    }

    public String getGravity() {
        return mGravity;
    }

    public String getMagnetic() {
        return mMagnetic;
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {}
    @Override
    public void onSensorChanged(SensorEvent event) {
        switch (event.sensor.getType()) {
            case Sensor.TYPE_MAGNETIC_FIELD:
                mMagnetic = "1," + event.values[0] + "," + event.values[1] + "," + event.values[2];
                break;
            case Sensor.TYPE_GRAVITY:
                mGravity = "1," + event.values[0] + "," + event.values[1] + "," + event.values[2];
                break;
        }
    }
}
