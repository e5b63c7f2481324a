/*
 * Keeps the latest GPS fix as a comma-separated text record and restarts location updates in
 * repeating cycles. start registers for GPS updates and posts a 120-second timer on a Handler.
 * When the timer fires, an alarm is set to broadcast GET_NEXT_POINT two seconds later. The
 * receiver registered in the constructor answers by calling stop and then start, which begins the
 * cycle again. onLocationChanged writes the record under a write lock and the getters read it
 * under a read lock, so the callback and reader threads share mGPSResult. getDistance gives the
 * great-circle distance between two parsed fixes.
 */
package com.lanlefen.gpsmanager;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.os.SystemClock;
import android.util.Log;

import java.util.Locale;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class GPSManager implements LocationListener {
    private static final String GET_NEXT_POINT = "getnextpoint";
    private final String TAG = "GPSManager";
 
    private Context mContext;
    private Activity mActivity;
   
    private final int MinimumLoggingInterval = 2;

    /**
     * Handler() binds to the Looper of the constructing thread, so the first getInstance call must
     * run on a thread that has one; the timeout runnable later runs there.
     */
    private Handler mHandler = new Handler();
    private ReadWriteLock mGPSLock = new ReentrantReadWriteLock();
    /**
     * Record layout is state,longitude,latitude,altitude,accuracy; a leading 0 means no fix has
     * arrived.
     */
    private String mGPSResult;
    private boolean mbStart;
    private LocationManager mGPSLocationManager;
    private AlarmManager mNextPointAlarmManager;

    public class GPSInfo
    {
        public boolean state = false;
        public double longitude = 0;
        public double latitude = 0;
        public double altitude = 0;
        public double accuracy = 0;
        public GPSInfo()
        {

        }
    }


    private static GPSManager instance = null;
    /**
     * Only the first call's context and activity are kept; later arguments are ignored.
     */
    public static GPSManager getInstance(Context context, Activity activity)
    {
        if (instance == null)
        {
            instance = new GPSManager(context, activity);
        }
        return instance;
    }

    private GPSManager(Context context, Activity activity)
    {
        this.mContext = context;
        this.mActivity = activity;
        mNextPointAlarmManager = (AlarmManager) mContext.getSystemService(Activity.ALARM_SERVICE);
     
        mGPSResult = "0,0,0,0,0";

        mGPSLocationManager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
        mbStart = false;
        // The next-point alarm's broadcast comes back to nextPointReceiver, which retries.
        if (Build.VERSION.SDK_INT >= 33) {
            mContext.getApplicationContext().registerReceiver(nextPointReceiver, new IntentFilter(GET_NEXT_POINT),
            Context.RECEIVER_NOT_EXPORTED);
        } else {
            mContext.getApplicationContext().registerReceiver(nextPointReceiver, new IntentFilter(GET_NEXT_POINT));
        }
    }

    public boolean isGPSProviderEnabled()
    {
        return mGPSLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    public void start()
    {
        if (mbStart)
        {
            return;
        }
        mbStart = true;
        // Asks for updates at most every 1000 ms with no minimum distance; the mbStart guard keeps
        // a second call from registering twice or posting a second timer.
        mGPSLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 0, this);
        startAbsoluteTimer();

    }

    public void stop()
    {
        if (!mbStart)
        {
            return;
        }
        mbStart = false;
        // Clears both the pending timeout and any next-point alarm, so a stopped manager is not
        // restarted later by a broadcast.
        stopAbsoluteTimer();
        stopAlarm();
        mGPSLocationManager.removeUpdates(this);
    }

    /**
     * stop must run first because start returns early while mbStart is true; the pair re-registers
     * updates and posts a fresh 120-second timer.
     */
    private void restartGpsManagers() {
        Log.i(TAG, "Restarting location managers");
        stop();
        start();
    }

    public String GetGPSInfoRaw()
    {
        String result = "0,0,0,0,0";
        
        // Before start or after stop, the default record with state 0 is returned instead of the
        // last fix.
        if (!mbStart)
        {
            return result;
        }

        mGPSLock.readLock().lock();
        try {
            result = mGPSResult;
        } catch (Exception ex) {
        } finally {
            mGPSLock.readLock().unlock();
        }
        
        return result;
    }

    public GPSInfo GetGPSInfo() {
        GPSInfo info = new GPSInfo();

        if (!mbStart)
        {
            return info;
        }

        mGPSLock.readLock().lock();
        try {
            // Double.parseDouble trims surrounding whitespace, so the trailing newline after
            // accuracy still parses; if any field fails, the exception is swallowed and the fields
            // parsed so far stay set.
            String[] result = mGPSResult.split(",");
            info.state = (Integer.parseInt(result[0]) != 0);
            info.longitude = Double.parseDouble(result[1]);
            info.latitude = Double.parseDouble(result[2]);
            info.altitude = Double.parseDouble(result[3]);
            info.accuracy = Double.parseDouble(result[4]);
        } catch (Exception ex) {
        } finally {
            mGPSLock.readLock().unlock();
        }

        return info;
    }

    private Runnable stopManagerRunnable = new Runnable() {
        @Override
        public void run() {
            Log.i(TAG, "Absolute timeout reached, giving up on this point");
            // Location updates stay registered here and mbStart stays true; only the alarm's
            // restart re-registers them.
            stopManagerAndResetAlarm();
        }
    };

    private BroadcastReceiver nextPointReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            restartGpsManagers();
        }
    };


    private void startAbsoluteTimer() {
        final int ABS_TIMEOUT_IN_SECONDS = 120;

        mHandler.postDelayed(stopManagerRunnable, ABS_TIMEOUT_IN_SECONDS * 1000);
    }

    private void stopManagerAndResetAlarm() {
        // Removing the timeout first keeps it from firing again after an OUT_OF_SERVICE status has
        // already scheduled the next point.
        stopAbsoluteTimer();
        setAlarmForNextPoint();
    }

    private void stopAbsoluteTimer() {
        
        mHandler.removeCallbacks(stopManagerRunnable);
    }

    private void setAlarmForNextPoint() {
        Log.d(TAG, "Set alarm for " + MinimumLoggingInterval + " seconds");

        Intent pollIntent = new Intent(GET_NEXT_POINT).setPackage(mContext.getPackageName());
        pollIntent.putExtra(GET_NEXT_POINT, true);

        // Request code 0 and an intent with the same action and package make this PendingIntent
        // match the one built in stopAlarm, since extras are not part of the match, so either
        // cancel removes the pending alarm.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(mContext, 0, pollIntent, PendingIntent.FLAG_IMMUTABLE);

        mNextPointAlarmManager.cancel(pendingIntent);
        if (isDozing(mContext)) {
            // In doze mode, a plain alarm won't fire immediately in most situations
            Log.i(TAG, "Device is dozing, using infrequent alarm");
            mNextPointAlarmManager.setExactAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP,
            SystemClock.elapsedRealtime() + (MinimumLoggingInterval * 1000), pendingIntent);
        } else {
            mNextPointAlarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP,
            SystemClock.elapsedRealtime() + (MinimumLoggingInterval * 1000), pendingIntent);
        }
    }

    private boolean isDozing(Context context) {
        if (Build.VERSION.SDK_INT >= 23) {
            PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            // Doze counts only when the device is idle and the app is not exempt from battery
            // optimizations; below API 23 there is no idle mode.
            if (powerManager.isDeviceIdleMode() && !powerManager.isIgnoringBatteryOptimizations(context.getPackageName())) {
                return true;
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    private void stopAlarm() {
        Intent pollIntent = new Intent(GET_NEXT_POINT).setPackage(mContext.getPackageName());
        pollIntent.putExtra(GET_NEXT_POINT, true);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(mContext, 0, pollIntent, PendingIntent.FLAG_IMMUTABLE);
    
        mNextPointAlarmManager.cancel(pendingIntent);
    }

    // LocationListener implementation
    @Override
    public void onLocationChanged(Location location) {
        StringBuilder result = new StringBuilder();
        // Locale.US forces a dot as the decimal separator, since a locale comma would add fields
        // and break the split in GetGPSInfo; with nine decimals a longitude of 120.5 becomes
        // 120.500000000.
        result.append("1").append(",")
        .append(String.format(Locale.US, "%.9f", location.getLongitude())).append(",")
        .append(String.format(Locale.US, "%.9f", location.getLatitude())).append(",")
        .append(String.format(Locale.US, "%.9f", location.getAltitude())).append(",")
        .append(location.getAccuracy()).append("\n");

        mGPSLock.writeLock().lock();
        try {
            mGPSResult = result.toString();
        } catch (Exception ex) {
        } finally {
            mGPSLock.writeLock().unlock();
        }
    }

    @Override
     public void onProviderDisabled(String provider) {
        Log.i(TAG, "Provider disabled: " + provider);

        restartGpsManagers();
     }

    @Override
    public void onProviderEnabled(String provider) {
        Log.i(TAG, "Provider enabled: " + provider);

        restartGpsManagers();
    }

    @Override
     public void onStatusChanged(String provider, int status, Bundle extras) {
        if (status == LocationProvider.OUT_OF_SERVICE) {
            Log.i(TAG, provider + " is out of service");

            stopManagerAndResetAlarm();
        }
     
        if (status == LocationProvider.AVAILABLE) {
            Log.i(TAG, provider + " is available");
        }
     
        if (status == LocationProvider.TEMPORARILY_UNAVAILABLE) {
            Log.i(TAG, provider + " is temporarily unavailable");
        }
     }

    /**
    * Returns the distance between two points
    * @param locationPoint1
    * @param locationPoint2
    * @return the distance between the two points
    */
    public double getDistance(GPSInfo locationPoint1, GPSInfo locationPoint2) {
        double distance;
        // A point without a fix gives Double.MAX_VALUE, so it compares as farther than any real
        // distance.
        if(!locationPoint1.state || !locationPoint2.state)
        {
            distance = Double.MAX_VALUE;
        }
        else
        {
            double radiusEarth = 6371010.0;
            double radLat1 = GetRadian(locationPoint1.latitude);
            double radLat2 = GetRadian(locationPoint2.latitude);
            double a = radLat1 - radLat2;
            double b = GetRadian(locationPoint1.longitude) - GetRadian(locationPoint2.longitude);
            // Haversine formula: for two points one degree of latitude apart on one meridian, a is
            // about 0.0174533 rad and b is 0, so the root equals sin(a/2) and the distance is a
            // times 6371010, about 111195 metres.
            distance = 2 * Math.asin(Math.sqrt(Math.pow(Math.sin(a / 2), 2) + Math.cos(radLat1) * Math.cos(radLat2)
            * Math.pow(Math.sin(b / 2), 2)));
            distance = distance * radiusEarth;
        }
        return distance;
    }
     
    private double GetRadian(double d) {
        return d * Math.PI / 180.0;
    }
}
