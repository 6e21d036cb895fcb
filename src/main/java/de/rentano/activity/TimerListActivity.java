/*
 * Lists the stored weekly timer schedules and lets the user add, edit and delete them. Schedules
 * are kept in shared preferences as a set of strings; refreshList turns each string into a
 * WeeklySchedule, sorts them through a TreeSet and copies them into the list shown by
 * ListViewAdapter. Edits go through TimerEditActivity and come back in onActivityResult, which
 * calls saveTimeRange. The field editedTimeRange marks the entry to be replaced or deleted, and
 * startServiceOnSave records whether the service was bound when the action began. After each save
 * the alarms are re-armed from these values.
 */
package de.rentano.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.preference.PreferenceManager;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import de.rentano.CarRentaNo;
import de.rentano.R;
import de.rentano.control.BluetoothSettings;
import de.rentano.schedule.WeeklySchedule;
import de.rentano.service.BluetoothStatus;
import de.rentano.service.ServiceListener;
import de.rennovan.android.app.BaseActivity;
import de.rennovan.android.app.binding.ListBinding;
import de.rennovan.android.app.binding.ServiceBinding;
import de.rennovan.android.app.binding.ViewClick;
import de.rennovan.android.app.binding.ViewField;
import app.util.DialogUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

public class TimerListActivity extends BaseActivity {

	/**
	 * Contextual action bar opened by onItemLongClick; both actions work on the schedule that
	 * onItemLongClick stored in editedTimeRange.
	 */
	private class ActionModeCallback implements ActionMode.Callback {

		@Override
		public boolean onActionItemClicked(ActionMode mode, MenuItem menuItem) {
			final int itemId = menuItem.getItemId();
			if (itemId == R.id.delete) {
				// Delete asks for confirmation, then calls saveTimeRange with added false, which
				// removes editedTimeRange's string and adds nothing. The mode is finished as soon
				// as the dialog opens, before the user answers. onDestroyActionMode does not clear
				// editedTimeRange, so the confirmation Runnable still sees the same schedule.
				DialogUtils.showDialogWithPositive(TimerListActivity.this, getString(
						R.string.MESSAGE_REALLY_DELETE,
						editedTimeRange.formatTimeRange()), new Runnable() {

					@Override
					public void run() {
						saveTimeRange(editedTimeRange, false);
					}

				});

			} else if (itemId == R.id.edit) {
				openEditor(editedTimeRange);
			} else {
				// Any other menu item is not handled here and leaves the action mode open.
				return false;
			}
			mode.finish();

			return true;
		}

		@Override
		public boolean onCreateActionMode(ActionMode mode, Menu menu) {
			mode.getMenuInflater().inflate(R.menu.default_context_menu, menu);
			return true;
		}

		@Override
		public void onDestroyActionMode(ActionMode mode) {
		}

		@Override
		public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
			// Returning false tells the framework the menu inflated in onCreateActionMode needs no
			// update.
			return false;
		}
	}
	private class ListViewAdapter extends ArrayAdapter<WeeklySchedule> {

		public ListViewAdapter(CarRentaNo context,
				Integer layoutResourceId, ArrayList<WeeklySchedule> list) {

			super(context, layoutResourceId.intValue(), list);
		}

		private void setDayColor(View view, int viewId, boolean enabled) {
			TextView tv = (TextView) view.findViewById(viewId);
			// The colour is reset to white before it may be set to cyan, because a recycled
			// convertView can still carry cyan from an earlier row.
			tv.setTextColor(Color.WHITE);
			if (enabled) {
				tv.setTextColor(Color.CYAN);
			}
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			final View view;
			if (convertView != null) {
				view = convertView;
			} else {
				view = getLayoutInflater().inflate(R.layout.timer_list_entry,
						null);
			}

			// Reads the activity's list field, which refreshList clears and refills before it
			// notifies the adapter.
			final WeeklySchedule timer = list.get(position);

			TextView tv = (TextView) view.findViewById(R.id.timeRange);
			tv.setText(timer.formatTimeRange());

			// Each weekday label is cyan when the schedule includes that Calendar day, and white
			// otherwise.
			setDayColor(view, R.id.monday, timer.isDay(Calendar.MONDAY));
			setDayColor(view, R.id.tuesday, timer.isDay(Calendar.TUESDAY));
			setDayColor(view, R.id.wednesday, timer.isDay(Calendar.WEDNESDAY));
			setDayColor(view, R.id.thursday, timer.isDay(Calendar.THURSDAY));
			setDayColor(view, R.id.friday, timer.isDay(Calendar.FRIDAY));
			setDayColor(view, R.id.saturday, timer.isDay(Calendar.SATURDAY));
			setDayColor(view, R.id.sunday, timer.isDay(Calendar.SUNDAY));

			return view;
		}
	}

	@ViewField
	private CarRentaNo application;

	@ViewClick(onClick = "onClickAddTimer")
	private Button buttonAddTimer;

	/**
	 * Schedule being edited or deleted, or null while adding. saveTimeRange removes its string
	 * from storage and resets it to null, and overlapsExisting skips it.
	 */
	private WeeklySchedule editedTimeRange;

	private final List<WeeklySchedule> list = new ArrayList<>();

	@ListBinding(adapterClass = ".activity.TimerListActivity$ListViewAdapter", entryLayout = "timer_list_entry", listField = "list", onItemClick = "onItemClick", onItemLongClick = "onItemLongClick")
	private ListView listView;

	@ServiceBinding(serviceClass = ".service.NotifyingService")
	private BluetoothStatus<ServiceListener> service;

	/**
	 * Set by every add, edit or long-press action to whether the service binding is present.
	 * saveTimeRange then arms either the shutdown alarm or the wake-up alarm.
	 */
	private boolean startServiceOnSave;

	/**
	 * TreeSet sorts schedules by their natural ordering before they are copied into the list.
	 */
	private final Collection<WeeklySchedule> sortedTimeRanges = new TreeSet<>();

	private void openEditor(final WeeklySchedule timer) {
		final Intent intent = new Intent(getApplicationContext(), TimerEditActivity.class);
		// The extra key and the request code must match the ones read in onActivityResult; any
		// other request code throws there.
		intent.putExtra("dailyTimeRange", timer);

		startActivityForResult(intent, 345456745);
	}

	private void saveTimeRange(final WeeklySchedule timer, boolean added) {
		// Works on a new HashSet, so the set returned by lookup is not modified; a string already
		// stored is not added twice.
		final Set<String> stringSet = new HashSet<>(loadTimeRanges());

		if (editedTimeRange != null) {
			// Editing replaces the old entry. For example, stored {A, C}, editing A into B: A is
			// removed, B is added, and {B, C} is written.
			stringSet.remove(editedTimeRange.toString());
			editedTimeRange = null;
		}

		if (added) {
			stringSet.add(timer.toString());
		}

		saveTimeRanges(stringSet);

		refreshList();

		// The shutdown alarm is always cancelled first; then either it is started again or the
		// wake-up alarm is started, depending on startServiceOnSave.
		final BluetoothSettings bluetoothSettings = getModel();

		bluetoothSettings.cancelShutdownAlarm(getApplicationContext());

		if (startServiceOnSave) {
			bluetoothSettings.startShutdownAlarm(getApplicationContext());
		} else {
			bluetoothSettings.startWakeupAlarm(getApplicationContext());
		}
	}

	/**
	 * Writes the time range set into the application settings.
	 *
	 * @param stringSet
	 *            {@link Set} of {@link WeeklySchedule#toString()} values.
	 */
	private void saveTimeRanges(final Set<String> stringSet) {
		// The key is removed in one commit and the new set is written in a second commit. Reading
		// goes through application.lookup under the same key.
		clearStoredTimeRanges();

		final SharedPreferences.Editor edit = PreferenceManager
				.getDefaultSharedPreferences(getApplicationContext()).edit();
		edit.putStringSet("KEY_START_SERVICE_BY_TIMER",
				stringSet);
		edit.commit();
	}

	/**
	 * Indicates whether the given schedule has overlaps with existing schedules.
	 * The schedule currently being edited is excluded,
	 * i.e. overlaps are detected against all schedules except this one.
	 *
	 * @param range the schedule to check for overlaps
	 * @return {@code true} if the given schedule intersects with any listed schedule
	 */
	private boolean overlapsExisting(final WeeklySchedule range) {
		// Checks the list as loaded by the last refreshList, not the stored strings.
		for (final WeeklySchedule timer : list) {
			// When editedTimeRange is null (adding), equals never matches under the equals
			// contract, so every listed schedule is checked.
			if (!timer.equals(editedTimeRange)) {
				if (timer.intersects(range)) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Loads the time range set from the settings.
	 *
	 * @return the stored time ranges.
	 */
	@SuppressWarnings("unchecked")
	private Set<String> loadTimeRanges() {
        return (Set<String>) application.lookup("KEY_START_SERVICE_BY_TIMER");
	}

	/**
	 * Loads {@link WeeklySchedule}s and fills them into the list.
	 */
	private void refreshList() {
		// Rebuilt from scratch on each call. The TreeSet keeps only one of any schedules that
		// compare as equal.
		sortedTimeRanges.clear();

		final Set<String> stringSet = loadTimeRanges();
		for (String timer : stringSet) {
			sortedTimeRanges.add(new WeeklySchedule(timer));
		}

		// The final list field is cleared and refilled in place, since the list binding names this
		// field as its source.
		list.clear();
		list.addAll(sortedTimeRanges);

		((ArrayAdapter) listView.getAdapter()).notifyDataSetChanged();
	}

	/**
	 * Removes all time ranges from settings.
	 */
	private void clearStoredTimeRanges() {
		final SharedPreferences.Editor edit = PreferenceManager
				.getDefaultSharedPreferences(getApplicationContext()).edit();
		edit.remove("KEY_START_SERVICE_BY_TIMER");
		edit.commit();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Results other than RESULT_OK, such as a cancelled editor, are ignored, and
		// editedTimeRange keeps its value until the next action.
		if (resultCode == RESULT_OK) {
			final WeeklySchedule timeRange;
			switch (requestCode) {
			case 345456745:
				timeRange = data.getParcelableExtra("dailyTimeRange");
				// An overlap does not block saving: the user is asked, and the schedule is saved
				// only if they confirm.
				if (overlapsExisting(timeRange)) {
					DialogUtils.showDialogWithPositive(TimerListActivity.this,
							getString(R.string.MESSAGE_OVERLAPPING_DAILY_TIME_RANGE),
							new Runnable() {

								@Override
								public void run() {
									saveTimeRange(timeRange, true);
								}
							});
				} else {
					 saveTimeRange(timeRange, true);
				}
				break;

			default:
				// Only the editor's request code is expected here.
				throw new RuntimeException();
			}
		}
	}

	private void onClickAddTimer(final View view) {
		// Clearing editedTimeRange means the save removes nothing and the overlap check covers
		// every listed schedule.
		editedTimeRange = null;

		startServiceOnSave = service != null;

		openEditor(new WeeklySchedule());
	}

	private boolean onItemClick(final AdapterView<?> adapter, final View view,
			final int position, final long id) {

		// The tapped schedule is remembered so that saving the editor result replaces it.
		editedTimeRange = list.get(position);

		startServiceOnSave = service != null;

		openEditor(editedTimeRange);

		return true;
	}

	private boolean onItemLongClick(final AdapterView<?> adapter,
			final View view, final int position, final long id) {

		editedTimeRange = list.get(position);

		startServiceOnSave = service != null;

		// The long-pressed schedule is remembered for the edit and delete actions of
		// ActionModeCallback.
		startActionMode(new ActionModeCallback());

		return true;
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Reloads from storage each time the activity comes to the front, so changes written
		// elsewhere show up.
		refreshList();
	}
}
