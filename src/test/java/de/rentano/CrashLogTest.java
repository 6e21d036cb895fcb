/*
 * Checks the crash handler that the application installs when it starts as a debuggable build: an
 * uncaught exception is written to error.log in the app's data directory and then passed on to the
 * handler that was the default before. The test installs its own recording handler first, so it is
 * the one the app hands on to, and restores the earlier handler at the end so later tests keep
 * theirs.
 */
package de.rentano;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ApplicationInfo;

import app.ipc.StorageDirs;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CrashLogTest {

    @Test
    public void debuggableBuildWritesTheCrashLogAndHandsOn() throws Exception {
        CarRentaNo app = (CarRentaNo) RuntimeEnvironment.getApplication();
        Throwable[] handedOn = new Throwable[1];
        Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        try {
            // This must be set before onCreate runs again, since the handler installed there takes
            // the current default as the one to pass crashes on to.
            Thread.setDefaultUncaughtExceptionHandler((thread, throwable) -> handedOn[0] = throwable);
            // Starts the app again as a debuggable build.
            app.getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
            app.onCreate();
            shadowOf(app).grantPermissions("android.permission.WRITE_EXTERNAL_STORAGE");

            RuntimeException crash = new RuntimeException("boom");
            Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), crash);

            File log = new File(StorageDirs.getDataDir(app), "error.log");
            assertTrue(new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8).contains("boom"));
            assertSame(crash, handedOn[0]);
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(previous);
        }
    }
}
