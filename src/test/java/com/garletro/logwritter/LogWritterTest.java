/*
 * Checks that DumpLogcat, after Init, saves the run's log to a timestamped logcat_ file in
 * external storage, and toasts the file's path only when UnityPlayer.currentActivity is set.
 */
package com.garletro.logwritter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.Environment;

import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LogWritterTest {

    @Test
    public void dumpLogcatSavesTheRunsLogAndToastsItsPath() throws Exception {
        // Init comes before the dumps because the saved log is expected to hold its "init" line.
        LogWritter logWritter = LogWritter.GetInstance();
        logWritter.Init();

        // Without Unity's activity the file is still saved, and the failed toast is not thrown.
        UnityPlayer.currentActivity = null;
        logWritter.DumpLogcat();
        // Only names starting with logcat_ are counted, so other files in the directory don't
        // affect the expected count of one.
        File[] saved = Environment.getExternalStorageDirectory().listFiles((dir, name) -> name.startsWith("logcat_"));
        assertEquals(1, saved.length);
        assertNull(ShadowToast.getTextOfLatestToast());

        UnityPlayer.currentActivity = Robolectric.buildActivity(Activity.class).get();
        logWritter.DumpLogcat();
        String toast = ShadowToast.getTextOfLatestToast();
        // The name must be logcat_, then a four-digit field, then five two-digit fields joined by
        // underscores, then .txt.
        assertTrue(toast, toast.matches("saved to .*/logcat_\\d{4}(_\\d\\d){5}\\.txt"));
        File file = new File(toast.substring("saved to ".length()));
        assertEquals(Environment.getExternalStorageDirectory(), file.getParentFile());
        String log = new String(Files.readAllBytes(file.toPath()));
        // Each logged line is expected to be preceded by a newline, so the contains checks below
        // match whole lines.
        assertTrue(log.startsWith("\n"));
        assertTrue(log.contains("\nI/LogWritter: init \n"));
        assertTrue(log.contains("\nI/LogWritter: dump logcat"));
    }
}
