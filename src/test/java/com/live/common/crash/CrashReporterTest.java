/*
 * Checks that an uncaught exception on a worker thread, caught by the handler the application
 * installed, is written to external storage as one file under crash/ppmap. The file's name starts
 * with crash-, and its text holds the exception and the version name.
 */
package com.live.common.crash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class CrashReporterTest {

    @Test
    public void uncaughtExceptionOnAThreadIsReportedToTheCrashFolder() throws Exception {
        // MyApplication's CommonManager.init installed the crash handler
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Thread worker = new Thread(() -> {
            throw new IllegalStateException("boom in worker");
        });
        worker.start();
        // Waits at most 20 seconds for the thread, and with it the crash report, to finish.
        worker.join(20000);

        File[] logs = new File(Environment.getExternalStorageDirectory(), "crash/ppmap").listFiles();
        // Exactly one report is expected, so the folder must hold no earlier one.
        assertEquals(1, logs.length);
        assertTrue(logs[0].getName().startsWith("crash-"));
        String log = new String(Files.readAllBytes(logs[0].toPath()), StandardCharsets.UTF_8);
        assertTrue(log.contains("IllegalStateException: boom in worker"));
        assertTrue(log.contains("versionName=1.0"));
    }
}
