/*
 * Robolectric tests of the timer list, the timer editor and WeeklySchedule. Schedules are stored
 * as a string set under KEY_START_SERVICE_BY_TIMER; each string holds start hour and minute, end
 * hour and minute, then seven day flags from Monday to Sunday. setUp stores a Monday-morning and a
 * Sunday-evening schedule before starting the service. The edit helper plays the full round trip:
 * it takes the intent the list started for a result, builds the editor from a parcelled copy, sets
 * times and Monday, saves, and hands the editor's parcelled result back to the list. Tests then
 * check stored(), toasts, dialogs and scheduled alarms.
 */
package de.rentano.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;
import android.os.Parcel;
import android.preference.PreferenceManager;
import android.view.ActionMode;
import android.view.MenuItem;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.ToggleButton;

import de.rentano.Host;
import de.rentano.R;
import de.rentano.schedule.WeeklySchedule;

import java.util.Arrays;
import java.util.Calendar;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class TimersTest {
    /**
     * 08:00 to 09:00 on Monday only; minutes are written without padding, "0" rather than "00".
     */
    private static final String MONDAY_MORNING = "8:0:9:0:true:false:false:false:false:false:false";
    /**
     * 18:30 to 20:00 on Sunday only, Sunday being the last flag.
     */
    private static final String SUNDAY_EVENING = "18:30:20:0:false:false:false:false:false:false:true";
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        Host.phone("0");
        // commit rather than apply, so the write has finished before the service is started.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putStringSet("KEY_START_SERVICE_BY_TIMER",
                new HashSet<>(Arrays.asList(SUNDAY_EVENING, MONDAY_MORNING))).commit();
        Host.startService(null);
    }

    private Set<String> stored() {
        // Reads the persisted set directly, null if the key is missing, so assertions see what was
        // saved and not a cache.
        return PreferenceManager.getDefaultSharedPreferences(app).getStringSet("KEY_START_SERVICE_BY_TIMER", null);
    }

    private static void answerYes() {
        // Idles the main looper after the click so work the Yes button posted has run before the
        // next assertion.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Intents between activities travel as parcels, so each side gets its own copy. */
    private static Intent parcelled(Intent intent) {
        Parcel parcel = Parcel.obtain();
        intent.writeToParcel(parcel, 0);
        // Rewinds so reading starts at the first byte written.
        parcel.setDataPosition(0);
        Intent copy = Intent.CREATOR.createFromParcel(parcel);
        // The copy is fully read at this point, so the parcel can go back to the pool.
        parcel.recycle();
        return copy;
    }

    /** Opens the editor as the list does and hands its result back. */
    private static void edit(TimerListActivity list, int from, boolean monday) {
        // The request the list started for a result; if the list started nothing, the field access
        // throws and the test fails.
        Intent request = shadowOf(list).getNextStartedActivityForResult().intent;
        // A parcelled copy keeps any change the editor makes to its intent from reaching the
        // request used for receiveResult.
        TimerEditActivity editor = Robolectric.buildActivity(TimerEditActivity.class, parcelled(request)).setup().get();
        ((TimePicker) editor.findViewById(R.id.timerFrom)).setCurrentHour(from);
        ((TimePicker) editor.findViewById(R.id.timerFrom)).setCurrentMinute(30);
        ((TimePicker) editor.findViewById(R.id.timerTo)).setCurrentHour(from + 1);
        ((TimePicker) editor.findViewById(R.id.timerTo)).setCurrentMinute(30);
        ((ToggleButton) editor.findViewById(R.id.buttonMonday)).setChecked(monday);
        // With from = 13 the editor saves 13:30 to 14:30; saving must finish the editor, and its
        // result code and parcelled data are then given to the list as onActivityResult would get
        // them.
        editor.findViewById(R.id.buttonSave).performClick();
        assertTrue(editor.isFinishing());
        shadowOf(list).receiveResult(request, shadowOf(editor).getResultCode(), parcelled(shadowOf(editor).getResultIntent()));
    }

    @Test
    public void listShowsTheSchedulesSortedWithTheirDaysColoured() {
        // Copied, since the set returned by getStringSet must not be modified in place.
        Set<String> timers = new HashSet<>(stored());
        // 08:00 to 10:00 on Monday: same start and days as MONDAY_MORNING with a later end.
        timers.add("8:0:10:0:true:false:false:false:false:false:false");
        PreferenceManager.getDefaultSharedPreferences(app).edit().putStringSet("KEY_START_SERVICE_BY_TIMER", timers).commit();
        TimerListActivity activity = Robolectric.buildActivity(TimerListActivity.class).setup().get();
        ListView list = activity.findViewById(R.id.listView);
        assertEquals("schedules that differ only in their end are both listed", 3, list.getAdapter().getCount());
        // Row 0 must be Monday morning, ahead of the Sunday evening entry and the Monday entry
        // ending at 10:00.
        assertEquals(MONDAY_MORNING, list.getAdapter().getItem(0).toString());
        android.view.View row = list.getAdapter().getView(0, null, list);
        // Set days are drawn in cyan and unset ones in white; row 0 has Monday set and Sunday not.
        assertEquals(Color.CYAN, ((TextView) row.findViewById(R.id.monday)).getCurrentTextColor());
        assertEquals(Color.WHITE, ((TextView) row.findViewById(R.id.sunday)).getCurrentTextColor());
    }

    @Test
    public void addingStoresTheScheduleAndRestartsTheAlarm() {
        TimerListActivity activity = Robolectric.buildActivity(TimerListActivity.class).setup().get();
        // Add opens the editor for a result; edit then saves 13:30 to 14:30 with Monday off.
        activity.findViewById(R.id.buttonAddTimer).performClick();
        edit(activity, 13, false);
        // The two schedules from setUp plus the new one.
        assertEquals(3, stored().size());
        // Saving restarts the timer: a toast tells when the service stops and an alarm is
        // scheduled.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("The service stops in"));
        assertFalse(shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms().isEmpty());
    }

    @Test
    public void anOverlappingScheduleIsSavedOnlyAfterAYes() {
        TimerListActivity activity = Robolectric.buildActivity(TimerListActivity.class).setup().get();
        activity.findViewById(R.id.buttonAddTimer).performClick();
        // 08:30 to 09:30 on Monday overlaps MONDAY_MORNING's 08:00 to 09:00, so the list asks
        // before storing.
        edit(activity, 8, true);
        assertEquals("This timer overlaps another one. Save it anyway?",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // Nothing is stored while the question is still open.
        assertEquals(2, stored().size());
        answerYes();
        assertEquals(3, stored().size());
    }

    @Test
    public void clickEditsAnEntryAndCancelStoresNothing() {
        TimerListActivity activity = Robolectric.buildActivity(TimerListActivity.class).setup().get();
        ListView list = activity.findViewById(R.id.listView);
        // Clicking row 0 edits Monday morning, and saving replaces it with 10:30 to 11:30 on
        // Monday.
        list.performItemClick(list.getChildAt(0), 0, 0);
        edit(activity, 10, true);
        assertTrue(stored().contains("10:30:11:30:true:false:false:false:false:false:false"));
        assertFalse(stored().contains(MONDAY_MORNING));

        list.performItemClick(list.getChildAt(0), 0, 0);
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        // The unparcelled request is used here; cancel leaves RESULT_CANCELED, which the list
        // receives with no data.
        TimerEditActivity editor = Robolectric.buildActivity(TimerEditActivity.class, request).setup().get();
        editor.findViewById(R.id.buttonCancel).performClick();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(editor).getResultCode());
        shadowOf(activity).receiveResult(request, Activity.RESULT_CANCELED, null);
        // Still two: the edit replaced the old entry instead of adding one, and cancel stored
        // nothing.
        assertEquals(2, stored().size());
    }

    @Test
    public void longClickOffersDeleteWhichAsksFirst() {
        TimerListActivity activity = Robolectric.buildActivity(TimerListActivity.class).setup().get();
        ListView list = activity.findViewById(R.id.listView);
        // performLongClick and the item listener call together stand in for a long press on row 1.
        list.performLongClick();
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(1), 1, 1);
        // The contextual bar that the long click opened offers edit and delete.
        ActionMode mode = ReflectionHelpers.getField(activity.getWindow().getDecorView(), "mPrimaryActionMode");
        MenuItem delete = mode.getMenu().findItem(R.id.delete);
        assertTrue(mode.getMenu().findItem(R.id.edit) != null);
        // Triggers delete through the action mode's menu, as a tap on that item would.
        ReflectionHelpers.callInstanceMethod(mode.getMenu(), "performItemAction",
                ReflectionHelpers.ClassParameter.from(MenuItem.class, delete), ReflectionHelpers.ClassParameter.from(int.class, 0));
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().startsWith("Really delete "));
        assertEquals(2, stored().size());
        answerYes();
        // Row 1 was Sunday evening, so deleting it leaves only Monday morning.
        assertEquals(java.util.Collections.singleton(MONDAY_MORNING), stored());
    }

    @Test
    public void equalSchedulesHashAlikeAndAWindowOverTheWeekBoundaryEndsTonight() {
        // Two instances parsed from the same string collapse to one set element only if equals and
        // hashCode agree.
        assertEquals(1, new HashSet<>(Arrays.asList(new WeeklySchedule(MONDAY_MORNING), new WeeklySchedule(MONDAY_MORNING))).size());

        // Default locale and time zone are global to the JVM, so they are saved here and restored
        // in finally for the tests that follow.
        Locale locale = Locale.getDefault();
        TimeZone zone = TimeZone.getDefault();
        try {
            // A zone in which it is 01:00 now, on a day that the locale makes the first of the week.
            long day = 24 * AlarmManager.INTERVAL_HOUR;
            long now = System.currentTimeMillis();
            // The offset that makes local time 01:00 now is one hour minus the current instant,
            // modulo a day; at 15:20 UTC that is 1 h − 15 h 20 = −14 h 20, which becomes 9 h 40,
            // and 15:20 + 9:40 is 01:00.
            long offset = Math.floorMod(AlarmManager.INTERVAL_HOUR - now, day);
            // Offsets of half a day or more are moved down by a day into the −12 h to +12 h range:
            // 9 h 40 stays, 14 h would become −10 h.
            TimeZone.setDefault(new SimpleTimeZone((int) (offset >= day / 2 ? offset - day : offset), "Test"));
            // Today's weekday in the new zone, Calendar.SUNDAY being 1.
            int today = Calendar.getInstance().get(Calendar.DAY_OF_WEEK);
            String[] days = {"sun", "mon", "tue", "wed", "thu", "fri", "sat"};
            // The Unicode fw extension makes today the first day of the week, so yesterday is the
            // last.
            Locale.setDefault(Locale.forLanguageTag("en-US-u-fw-" + days[today - 1]));

            // Yesterday, the week's last day, from 22:00 to 02:00.
            WeeklySchedule schedule = new WeeklySchedule("22:0:2:0:false:false:false:false:false:false:false");
            // The previous day, wrapping Sunday back to Saturday.
            schedule.setDay(today == Calendar.SUNDAY ? Calendar.SATURDAY : today - 1, true);
            // The earliest end, 02:00 tonight, must lie ahead by at most one hour plus a minute; a
            // window cut at the week boundary or carried a week on would fail this.
            long end = schedule.getEnds().first().getTimeMillis() - now;
            assertTrue(end > 0 && end <= AlarmManager.INTERVAL_HOUR + 60000);
        } finally {
            Locale.setDefault(locale);
            TimeZone.setDefault(zone);
        }
    }
}
