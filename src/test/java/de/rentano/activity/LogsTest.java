/*
 * Tests the log viewer and its tag filter against real log lines. The @Before step changes a
 * setting twice, which makes the settings model log a "changed: 21 -> 22" line under the
 * BluetoothSettings tag, and checks that tag in the viewer's stored filter. The viewer fills its
 * text view from a background reading task, so each check polls with shownText until the text
 * matches. The tests cover the level spinner, the result of the filter screen, and closing the
 * viewer within the reader's restart wait.
 */
package de.rentano.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import de.rentano.Host;
import de.rentano.R;
import de.rennovan.android.app.LogFilterActivity;
import de.rennovan.android.app.LogViewerActivity;

import java.time.Duration;
import java.util.function.Predicate;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class LogsTest {

    @Before
    public void writeLog() {
        // The settings model logs each change under its tag.
        Host.setting("KEY_LOCATION_UPDATES_SPEED", 21);
        Host.setting("KEY_LOCATION_UPDATES_SPEED", 22);
        // Checking the tag under the viewer's own key makes the viewer show the BluetoothSettings
        // lines from its first read.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean(LogViewerActivity.getTagKey("BluetoothSettings"), true).commit();
    }

    /** Lets the reading task run until the text is as expected, or gives up after 10 s. */
    private static String shownText(LogViewerActivity viewer, Predicate<String> expected) throws InterruptedException {
        TextView text = viewer.findViewById(R.id.textView);
        // Each round sleeps 100 ms of real time for the reading thread, then moves the main
        // looper's clock on by 1100 ms, past the one second the reader waits before it restarts,
        // so its posted updates run; 100 rounds give the 10 s limit.
        for (int i = 0; i < 100 && !expected.test(text.getText().toString()); i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        }
        // Returns the last text even when the predicate never held, so the caller's assertion
        // reports the failure.
        return text.getText().toString();
    }

    @Test
    public void viewerShowsTheLinesOfTheCheckedTagsAtTheChosenLevel() throws InterruptedException {
        LogViewerActivity viewer = Robolectric.buildActivity(LogViewerActivity.class).setup().get();
        assertTrue(shownText(viewer, text -> text.contains("changed: 21 -> 22")).contains("I/BluetoothSettings"));

        ((Spinner) viewer.findViewById(R.id.logLevels)).setSelection(4);
        // Position 4 of the level spinner is ERROR, as the stored KEY_LOG_LEVEL shows; the
        // info-level change line must then leave the text.
        assertFalse(shownText(viewer, text -> !text.contains("changed: 21 -> 22")).contains("changed: 21 -> 22"));
        assertEquals("ERROR", PreferenceManager.getDefaultSharedPreferences(viewer).getString("KEY_LOG_LEVEL", null));
    }

    @Test
    public void filterScreenReturnsTheCheckedTagsAndTheyAreRemembered() throws InterruptedException {
        LogViewerActivity viewer = Robolectric.buildActivity(LogViewerActivity.class).setup().get();
        shownText(viewer, text -> text.contains("changed: 21 -> 22"));
        // The tags button starts the filter screen for a result; its request intent is given to
        // the filter activity so both sides share it.
        viewer.findViewById(R.id.buttonLogTags).performClick();
        Intent request = shadowOf(viewer).getNextStartedActivityForResult().intent;

        LogFilterActivity filter = Robolectric.buildActivity(LogFilterActivity.class, request).setup().get();
        LinearLayout boxes = filter.findViewById(R.id.layoutView);
        for (int i = 0; i < boxes.getChildCount(); i++) {
            CheckBox box = (CheckBox) boxes.getChildAt(i);
            // Every box except BluetoothSettings is checked, so only that tag is switched off.
            box.setChecked(!"BluetoothSettings".equals(box.getText().toString()));
        }
        // Back sets the filter's result; receiveResult hands it to the viewer as the system would
        // once the filter closes.
        filter.onBackPressed();
        shadowOf(viewer).receiveResult(request, Activity.RESULT_OK, shadowOf(filter).getResultIntent());

        assertFalse(PreferenceManager.getDefaultSharedPreferences(viewer).getBoolean(LogViewerActivity.getTagKey("BluetoothSettings"), true));
        // The wait ends on a line under the viewer's own tag, showing that the reader ran again
        // with the new filter, before the BluetoothSettings line is checked to be gone.
        assertFalse(shownText(viewer, text -> text.contains("/LogViewerActivity ]")).contains("changed: 21 -> 22"));
    }

    @Test
    public void leavingRightAfterALevelChangeStartsNoReader() throws InterruptedException {
        ActivityController<LogViewerActivity> controller = Robolectric.buildActivity(LogViewerActivity.class).setup();
        LogViewerActivity viewer = controller.get();
        shownText(viewer, text -> text.contains("changed: 21 -> 22"));
        ((Spinner) viewer.findViewById(R.id.logLevels)).setSelection(4);
        // 100 ms is enough for the level change to be stored but stays inside the reader's
        // one-second restart wait.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals("ERROR", PreferenceManager.getDefaultSharedPreferences(viewer).getString("KEY_LOG_LEVEL", null));

        // Closed within the second that the reader waits before it restarts.
        controller.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        // The old text is still there, so no reader started after destroy and cleared it.
        assertTrue("no new reader cleared the lines", ((TextView) viewer.findViewById(R.id.textView)).getText().toString().contains("changed: 21 -> 22"));
    }
}
