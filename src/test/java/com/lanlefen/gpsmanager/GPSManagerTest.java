/*
 * Drives GPSManager under Robolectric, where time moves only when the main looper is idled. setUp
 * clears the singleton so that each test gets a manager bound to its own activity. Fixes go in
 * through UnityGameExample.deliverFix and are read back through GetGPSInfoRaw, GetGPSInfo and
 * getDistance. Other tests check that start, stop, the status and provider callbacks and the 120 s
 * timeout keep a single location listener and set or cancel the retry alarm held by the shadow
 * alarm manager.
 */
package com.lanlefen.gpsmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.Context;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;

import example.UnityGameExample;

import java.lang.reflect.Field;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class GPSManagerTest {
    private static final String GPS = LocationManager.GPS_PROVIDER;

    private Activity activity;
    private GPSManager gps;
    private LocationManager locationManager;
    private ShadowLocationManager location;
    private ShadowAlarmManager alarms;
    private final ShadowLooper looper = shadowOf(Looper.getMainLooper());

    @Before
    public void setUp() throws Exception {
        // The singleton keeps its first context, and Robolectric makes a new one for every test.
        Field instance = GPSManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        // A static field takes null as its target; clearing it makes the getInstance call below
        // build a new manager.
        instance.set(null, null);
        activity = Robolectric.buildActivity(Activity.class).get();
        gps = GPSManager.getInstance(activity, activity);
        locationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        location = shadowOf(locationManager);
        alarms = shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE));
    }

    private void fix(double longitude, double latitude, double altitude, float accuracy) {
        UnityGameExample.deliverFix(locationManager, longitude, latitude, altitude, accuracy);
    }

    @Test
    public void fixesAreReadUntilStopped() {
        // Before start there is no fix: the raw text is five zero fields and the state is false.
        assertEquals("0,0,0,0,0", gps.GetGPSInfoRaw());
        assertFalse(gps.GetGPSInfo().state);

        gps.start();
        gps.start();
        // The second start must not register a second listener.
        assertEquals(1, location.getLocationUpdateListeners(GPS).size());
        fix(2.25, 48.5, 35, 12f);
        fix(-0.1234567891, 51.5, -3.5, 4.5f);
        // Only the latest fix shows: state 1, then longitude, latitude and altitude to nine
        // decimals, so -0.1234567891 becomes -0.123456789, then the accuracy as the float prints,
        // ending in a newline.
        assertEquals("1,-0.123456789,51.500000000,-3.500000000,4.5\n", gps.GetGPSInfoRaw());
        GPSManager.GPSInfo info = gps.GetGPSInfo();
        assertTrue(info.state);
        // The zero tolerance shows that GetGPSInfo returns the rounded longitude, not the one
        // delivered.
        assertEquals(-0.123456789, info.longitude, 0);
        assertEquals(51.5, info.latitude, 0);
        assertEquals(-3.5, info.altitude, 0);
        assertEquals(4.5, info.accuracy, 0);

        gps.stop();
        // After stop the raw text is the no-fix form again, with no trailing newline.
        assertEquals("0,0,0,0,0", gps.GetGPSInfoRaw());
        assertFalse(gps.GetGPSInfo().state);
        assertTrue(location.getLocationUpdateListeners().isEmpty());
    }

    @Test
    public void providerStateIsReported() {
        assertTrue(gps.isGPSProviderEnabled());
        location.setProviderEnabled(GPS, false);
        assertFalse(gps.isGPSProviderEnabled());
    }

    @Test
    public void distanceIsInMetresAndUnknownWithoutFix() {
        GPSManager.GPSInfo noFix = gps.GetGPSInfo();
        gps.start();
        fix(0, 60, 0, 1f);
        GPSManager.GPSInfo first = gps.GetGPSInfo();
        // Same latitude on the opposite meridian, so the shortest path runs over the pole: 30
        // degrees up and 30 degrees down.
        fix(180, 60, 0, 1f);
        // Over the pole, 60 degrees of arc: 6371010 m * pi / 3.
        assertEquals(6671706.07, gps.getDistance(first, gps.GetGPSInfo()), 1);
        fix(0, 61, 0, 1f);
        // One degree along the meridian: 6371010 m * pi / 180.
        assertEquals(111195.08, gps.getDistance(first, gps.GetGPSInfo()), 1);
        // An info without a fix on either side gives Double.MAX_VALUE instead of a distance.
        assertEquals(Double.MAX_VALUE, gps.getDistance(first, noFix), 0);
        assertEquals(Double.MAX_VALUE, gps.getDistance(noFix, first), 0);
    }

    @Test
    public void providerSwitchRegistersTheListenerAgain() {
        gps.start();
        // A pending retry alarm shows the restart's stop; the single listener, its start.
        gps.onStatusChanged(GPS, LocationProvider.OUT_OF_SERVICE, null);
        location.setProviderEnabled(GPS, false);
        for (int i = 0; i < 5; i++) {
            looper.runOneTask();
        }
        // After five posted tasks the restart is expected to be done, with no retry alarm waiting
        // and exactly one listener.
        assertNull(alarms.peekNextScheduledAlarm());
        assertEquals(1, location.getLocationUpdateListeners(GPS).size());

        // Switched on again, the chain of disabled callbacks stops at the next registration, before the
        // enabled callback reaches the listener; so the listener is told directly, as the system does.
        location.setProviderEnabled(GPS, true);
        looper.idle();
        gps.onStatusChanged(GPS, LocationProvider.OUT_OF_SERVICE, null);
        gps.onProviderEnabled(GPS);
        assertNull(alarms.peekNextScheduledAlarm());
        // The enable callback leaves one listener, not two, and sets no alarm.
        assertEquals(1, location.getLocationUpdateListeners(GPS).size());
    }

    @Test
    public void retryAlarmIsSetAfterTimeoutOrOutOfServiceAndCancelledByStop() {
        long started = SystemClock.elapsedRealtime();
        gps.start();
        looper.idleFor(Duration.ofSeconds(119));
        assertNull(alarms.peekNextScheduledAlarm());
        looper.idleFor(Duration.ofSeconds(2));
        // getNextScheduledAlarm also removes the alarm from the shadow, which is why the AVAILABLE
        // check below can expect none.
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        // The timeout fires at 120 s and the retry is set 2000 ms later: started + 120000 + 2000 =
        // started + 122000.
        assertEquals(started + 122_000, alarm.getTriggerAtMs());
        assertTrue(shadowOf(alarm.operation).getSavedIntent().getBooleanExtra("getnextpoint", false));
        // The alarm is not allowed while idle, since the device is not yet in idle mode.
        assertFalse(alarm.isAllowWhileIdle());

        PowerManager power = (PowerManager) activity.getSystemService(Context.POWER_SERVICE);
        shadowOf(power).setIsDeviceIdleMode(true);
        gps.onStatusChanged(GPS, LocationProvider.AVAILABLE, null);
        assertNull(alarms.peekNextScheduledAlarm());
        gps.onStatusChanged(GPS, LocationProvider.OUT_OF_SERVICE, null);
        alarm = alarms.getNextScheduledAlarm();
        assertEquals(SystemClock.elapsedRealtime() + 2000, alarm.getTriggerAtMs());
        // In idle mode, with the app not exempt from battery optimizations, the alarm may fire
        // while the device is idle.
        assertTrue(alarm.isAllowWhileIdle());
        shadowOf(power).setIgnoringBatteryOptimizations(activity.getPackageName(), true);
        gps.onStatusChanged(GPS, LocationProvider.OUT_OF_SERVICE, null);
        // Once the app is exempt, the alarm is a normal one again, even in idle mode.
        assertFalse(alarms.peekNextScheduledAlarm().isAllowWhileIdle());

        // stop cancels the alarm, and the 120 s timeout that start armed again.
        gps.stop();
        gps.start();
        gps.stop();
        assertNull(alarms.peekNextScheduledAlarm());
        looper.idleFor(Duration.ofSeconds(121));
        assertNull(alarms.peekNextScheduledAlarm());
    }

    @Test
    public void retryAlarmRestartsTheLocationUpdates() {
        gps.start();
        looper.idleFor(Duration.ofSeconds(121));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertTrue(shadowOf(alarm.operation).isImmutable());
        alarms.fireAlarm(alarm);
        // Running the looper lets the work started by the fired alarm finish before the checks.
        looper.idle();
        assertNull(alarms.peekNextScheduledAlarm());
        // The restart armed the 120 s timeout again, so the next point is given up on and retried too.
        looper.idleFor(Duration.ofSeconds(121));
        // The timeout fired at 120 s, one second before now, so its alarm 2000 ms later lies 1000
        // ms ahead.
        assertEquals(SystemClock.elapsedRealtime() + 1000, alarms.peekNextScheduledAlarm().getTriggerAtMs());
        assertEquals(1, location.getLocationUpdateListeners(GPS).size());
    }
}
