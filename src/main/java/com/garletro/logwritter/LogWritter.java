/*
 * Writes the device's current logcat buffer to a timestamped text file in external storage and
 * reports the path in a toast on the Unity activity. One instance is built eagerly and reached
 * through GetInstance. DumpLogcat runs the logcat command, gathers its output in memory and writes
 * it out in one go. It looks up the activity by reflection only when the toast is shown.
 */
package com.garletro.logwritter;

import android.app.Activity;
import android.os.Environment;
import android.util.Log;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class LogWritter {

    private static final String TAG = "LogWritter";

    private static LogWritter _logWritter = new LogWritter();
    private Activity _unityActivity = null;
    
    private static final int STORAGE_PERMISSION_CODE = 101;

    private LogWritter() {
    }

    /**
     * Reads UnityPlayer's static currentActivity field by reflection and caches it; lookup
     * failures are swallowed and leave null, so the next call tries again.
     */
    Activity getActivity() {

        if (_unityActivity == null) {
            try {
                Class classType = Class.forName("com.unity3d.player.UnityPlayer");
                _unityActivity = (Activity) classType.getDeclaredField("currentActivity").get(classType);

            } catch (ClassNotFoundException e) {

            } catch (IllegalAccessException e) {

            } catch (NoSuchFieldException e) {

            }
        }
        return _unityActivity;
    }

    public static LogWritter GetInstance() {
        return _logWritter;
    }

    public void Init() {
        Log.i(TAG, "init ");
    }

    
    public void DumpLogcat(){
        Log.i(TAG, "dump logcat");

        Date currentTime = Calendar.getInstance().getTime();
        // Timestamps have one-second resolution, so two dumps within one second get the same name
        // and the second overwrites the first file.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss");

        File logFile  =  new File(Environment.getExternalStorageDirectory().getAbsolutePath(), 
        "logcat_"+simpleDateFormat.format(currentTime)+".txt");

        Log.i(TAG, "logFile "+logFile.toString());

        try {
            // The -d flag prints the existing buffer and exits, so readLine reaches end of stream
            // instead of blocking.
            Process process = Runtime.getRuntime().exec("logcat -d");

            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(process.getInputStream()));
           
           StringBuilder log=new StringBuilder();
            String line;
            try {
                while ((line = bufferedReader.readLine()) != null) {
                    // Each line is prefixed with a newline, so the file begins with an empty line.
                    log.append("\n").append(line);
                }
            } finally {
                bufferedReader.close();
                process.destroy();
            }
           
            if (!logFile.exists())
                   logFile.createNewFile();
            
             FileOutputStream fileWriter = new FileOutputStream(logFile);
            
             try {
                 fileWriter.write(log.toString().getBytes());
             } finally {
                 fileWriter.close();
             }
            
            try
            {
                // Any RuntimeException from the toast, such as one thrown on a thread without a
                // Looper, is ignored because the file is already saved.
                Toast.makeText(getActivity(), "saved to "+logFile.toString(), Toast.LENGTH_LONG).show();
            } catch (RuntimeException e) {
                
            }

        } catch (IOException e) {
            Log.e(TAG, "error "+e.toString());
        }
    }
}
