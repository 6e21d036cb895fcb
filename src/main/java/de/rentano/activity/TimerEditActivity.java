/*
 * Edits a WeeklySchedule with two time pickers for start and end and seven day toggles. onCreate
 * matches the pickers to the device's 24-hour setting, copies the schedule into the views, and
 * presets the result to cancelled. Save copies the views back into the same object and returns it
 * in the "dailyTimeRange" extra with RESULT_OK. Cancel or Back finishes with the cancelled result
 * set in onCreate.
 */
package de.rentano.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.Button;
import android.widget.TimePicker;
import android.widget.ToggleButton;

import java.util.Calendar;

import de.rentano.CarRentaNo;
import de.rentano.schedule.WeeklySchedule;
import de.rennovan.android.app.BaseActivity;
import de.rennovan.android.app.binding.ButtonClick;
import de.rennovan.android.app.binding.NamedOptional;
import de.rennovan.android.app.binding.ViewClick;
import de.rennovan.android.app.binding.ViewField;

public class TimerEditActivity extends BaseActivity {
    @ViewField
    private CarRentaNo application;
    
    /**
     * updateViewsFromRange dereferences this field in onCreate, so it must be non-null by then,
     * and saving writes into this same object.
     */
    @NamedOptional
    private WeeklySchedule dailyTimeRange;
    
    @ButtonClick
    private TimePicker timerFrom;
    @ButtonClick
    private TimePicker timerTo;

    @ViewClick
    private ToggleButton buttonMonday;
    @ViewClick
    private ToggleButton buttonTuesday;
    @ViewClick
    private ToggleButton buttonWednesday;
    @ViewClick
    private ToggleButton buttonThursday;
    @ViewClick
    private ToggleButton buttonFriday;
    @ViewClick
    private ToggleButton buttonSaturday;
    @ViewClick
    private ToggleButton buttonSunday;
    
    @ViewClick(
            onClick = "onClickButtonCancel")
    private Button buttonCancel;
    @ViewClick(
            onClick = "onClickButtonSave")
    private Button buttonSave;

    /**
     * Updates the view fields from the time range object.
     */
    private void updateViewsFromRange() {
        // Hours go into the pickers as 0 to 23 whatever the display mode is. For example, a start
        // of 18:30 shows as 6:30 PM in 12-hour view.
        this.timerFrom.setCurrentHour(this.dailyTimeRange.getStartHour());
        this.timerFrom.setCurrentMinute(this.dailyTimeRange.getStartMinute());
        this.timerTo.setCurrentHour(this.dailyTimeRange.getEndHour());
        this.timerTo.setCurrentMinute(this.dailyTimeRange.getEndMinute());

        // isDay and setDay are keyed by the Calendar day-of-week constants, with one toggle for
        // each.
        this.buttonMonday.setChecked(this.dailyTimeRange.isDay(Calendar.MONDAY));
        this.buttonTuesday.setChecked(this.dailyTimeRange.isDay(Calendar.TUESDAY));
        this.buttonWednesday.setChecked(this.dailyTimeRange.isDay(Calendar.WEDNESDAY));
        this.buttonThursday.setChecked(this.dailyTimeRange.isDay(Calendar.THURSDAY));
        this.buttonFriday.setChecked(this.dailyTimeRange.isDay(Calendar.FRIDAY));
        this.buttonSaturday.setChecked(this.dailyTimeRange.isDay(Calendar.SATURDAY));
        this.buttonSunday.setChecked(this.dailyTimeRange.isDay(Calendar.SUNDAY));
    }
    
    private void saveViewsToRange() {
        // TimePicker returns hours from 0 to 23 in both display modes, so the schedule stores
        // 24-hour values.
        this.dailyTimeRange.setStartHour(this.timerFrom.getCurrentHour());
        this.dailyTimeRange.setStartMinute(this.timerFrom.getCurrentMinute());
        this.dailyTimeRange.setEndHour(this.timerTo.getCurrentHour());
        this.dailyTimeRange.setEndMinute(this.timerTo.getCurrentMinute());
        
        // Every day is written explicitly, so unchecked toggles clear their days instead of
        // leaving old settings in place.
        this.dailyTimeRange.setDay(Calendar.MONDAY, this.buttonMonday.isChecked());
        this.dailyTimeRange.setDay(Calendar.TUESDAY, this.buttonTuesday.isChecked());
        this.dailyTimeRange.setDay(Calendar.WEDNESDAY, this.buttonWednesday.isChecked());
        this.dailyTimeRange.setDay(Calendar.THURSDAY, this.buttonThursday.isChecked());
        this.dailyTimeRange.setDay(Calendar.FRIDAY, this.buttonFriday.isChecked());
        this.dailyTimeRange.setDay(Calendar.SATURDAY, this.buttonSaturday.isChecked());
        this.dailyTimeRange.setDay(Calendar.SUNDAY, this.buttonSunday.isChecked());
    }
    
    @SuppressWarnings("unused")
    private void onClickButtonCancel(final View button) {
        finish();
    }

    @SuppressWarnings("unused")
    private void onClickButtonSave(final View button) {
        saveViewsToRange();
        Intent intent = new Intent();
        // The caller reads the edited schedule back from the "dailyTimeRange" extra.
        intent.putExtra("dailyTimeRange", this.dailyTimeRange);
        // This replaces the RESULT_CANCELED preset in onCreate, and it is the only place that
        // reports success.
        setResult(RESULT_OK, intent);

        finish();
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // The pickers follow the device's 12-hour or 24-hour preference. This changes only how
        // times are shown, not the stored values.
        this.timerFrom.setIs24HourView(DateFormat.is24HourFormat(getApplicationContext()));
        this.timerTo.setIs24HourView(DateFormat.is24HourFormat(getApplicationContext()));

        // The views are filled after the display mode is set, so the initial time appears in the
        // right format.
        updateViewsFromRange();

        // tell the calling activity, that no changes were saved for now
        setResult(RESULT_CANCELED);
    }
}
