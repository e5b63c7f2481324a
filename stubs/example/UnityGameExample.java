// The example: plays the Unity game's part under Robolectric, the Android host here. It sets
// UnityPlayer.currentActivity, calls the plug-in as a Unity script would and prints what each call
// returns. Run by the README's start command; surefire's default run leaves it out.
package example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.hardware.Sensor;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;

import com.garletro.logwritter.LogWritter;
import com.lanlefen.gpsmanager.GPSManager;
import com.lanlefen.sensormanager.SensorManager;
import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class UnityGameExample {

    @Test
    public void play() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        UnityPlayer.currentActivity = activity;

        LogWritter logWritter = LogWritter.GetInstance();
        logWritter.Init();
        logWritter.DumpLogcat();
        String toast = ShadowToast.getTextOfLatestToast();
        System.out.println("DumpLogcat toast: " + toast);
        File saved = new File(toast.substring("saved to ".length()));
        System.out.println("saved file: " + saved + ", " + saved.length() + " bytes");

        GPSManager gps = GPSManager.getInstance(activity, activity);
        System.out.println("isGPSProviderEnabled: " + gps.isGPSProviderEnabled());
        gps.start();
        LocationManager locationManager = (LocationManager) activity.getSystemService(Activity.LOCATION_SERVICE);
        GPSManager.GPSInfo first = fix(gps, locationManager, 121.4737, 31.2304, 4.5, 6f);
        GPSManager.GPSInfo second = fix(gps, locationManager, 121.4837, 31.2404, 5.5, 3f);
        System.out.println("getDistance: " + gps.getDistance(first, second) + " m");
        gps.stop();

        android.hardware.SensorManager device =
                (android.hardware.SensorManager) activity.getSystemService(Activity.SENSOR_SERVICE);
        ShadowSensorManager shadowDevice = shadowOf(device);
        Sensor magnetic = ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD);
        Sensor gravity = ShadowSensor.newInstance(Sensor.TYPE_GRAVITY);
        shadowDevice.addSensor(magnetic);
        shadowDevice.addSensor(gravity);
        SensorManager sensors = new SensorManager(activity);
        sensors.start();
        shadowDevice.sendSensorEventToListeners(
                SensorEventBuilder.newBuilder(magnetic, new float[] {22.5f, -5.25f, -40f}).build());
        shadowDevice.sendSensorEventToListeners(
                SensorEventBuilder.newBuilder(gravity, new float[] {0.5f, 9.75f, 0.25f}).build());
        System.out.println("getMagnetic: " + sensors.getMagnetic());
        System.out.println("getGravity: " + sensors.getGravity());
        sensors.stop();
    }

    private static GPSManager.GPSInfo fix(GPSManager gps, LocationManager locationManager,
            double longitude, double latitude, double altitude, float accuracy) {
        deliverFix(locationManager, longitude, latitude, altitude, accuracy);
        GPSManager.GPSInfo info = gps.GetGPSInfo();
        System.out.print("GetGPSInfoRaw: " + gps.GetGPSInfoRaw());
        System.out.println("GetGPSInfo: state=" + info.state + " longitude=" + info.longitude
                + " latitude=" + info.latitude + " altitude=" + info.altitude + " accuracy=" + info.accuracy);
        return info;
    }

    /** The GPS device's part: one fix, a second after the last, which the location manager would drop sooner. */
    public static void deliverFix(LocationManager locationManager,
            double longitude, double latitude, double altitude, float accuracy) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLongitude(longitude);
        location.setLatitude(latitude);
        location.setAltitude(altitude);
        location.setAccuracy(accuracy);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(locationManager).simulateLocation(location);
        shadowOf(Looper.getMainLooper()).idle();
    }
}
