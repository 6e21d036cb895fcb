/*
 * Shows a dialog with a seek bar for choosing an integer between a configured minimum and maximum,
 * and stores the choice as an int preference. The limits and default are read from XML attributes
 * once, at construction. Opening the dialog loads the stored value into persistedValue. Each seek
 * bar move rewrites that value. Only a positive close writes it back and refreshes the summary,
 * which shows the stored value on its own second line.
 */
package de.rennovan.android.preference;

import android.content.Context;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import app.resources.IdRes;
import app.resources.LayoutIds;

/**
 * Preference for selecting an integer in a range.
 */
public class SeekBarPreference extends DialogPreference implements
		SeekBar.OnSeekBarChangeListener {
	private SeekBar seekBar;
	private TextView currentValueView;

	/**
	 * Fallbacks used when the XML omits an attribute: range 0 to 100, default 50.
	 */
	private int minValue = 0;
	private int maxValue = 100;
	private int defaultValue = 50;

	/**
	 * Working value of the open dialog. It is loaded from storage when the dialog view is built,
	 * updated on every seek bar move, and saved only when the dialog closes positively.
	 */
	private int persistedValue;

	public SeekBarPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		readAttributes(context, attrs);
	}

	public SeekBarPreference(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		readAttributes(context, attrs);
	}

	/**
	 * Each attribute keeps its field default when absent. The default comes from the android
	 * namespace, while the limits come from the custom namespace.
	 */
	private void readAttributes(Context context, AttributeSet attrs) {
		defaultValue = attrs.getAttributeIntValue(
				"http://schemas.android.com/apk/res/android", "defaultValue",
				defaultValue);

		minValue = attrs.getAttributeIntValue("de.rennovan.android.attrs", "minValue",
				minValue);
		maxValue = attrs.getAttributeIntValue("de.rennovan.android.attrs", "maxValue",
				maxValue);
	}

	@Override
	public CharSequence getSummary() {
		// Anything after the first line break is dropped so repeated calls don't stack values. For
		// example, "Speed\n40" becomes "Speed\n55" when the stored value is 55.
		String summary = super.getSummary() == null ? "" : super.getSummary().toString();
		int value = getPersistedInt(defaultValue);
		int newLine = summary.indexOf('\n');
		if (newLine != -1) {
			summary = summary.substring(0, newLine);
		}
		return summary + '\n' + value;
	}

	@Override
	protected View onCreateDialogView() {
		persistedValue = getPersistedInt(defaultValue);
		LayoutInflater li = (LayoutInflater) getContext().getSystemService(
				Context.LAYOUT_INFLATER_SERVICE);
		View view = li.inflate(LayoutIds.preferences_seekbar, null);

		seekBar = (SeekBar) view.findViewById(IdRes.seek_bar);
		// The seek bar always starts at 0, so the range is shifted. With min 10 and max 60 the
		// bar's max is 50, and a stored 25 shows as progress 15.
		seekBar.setMax(maxValue - minValue);
		seekBar.setProgress(persistedValue - minValue);
		// The listener is attached after setProgress, so the initial position does not fire
		// onProgressChanged.
		seekBar.setOnSeekBarChangeListener(this);

		currentValueView = (TextView) view.findViewById(IdRes.current_value);
		currentValueView.setText(Integer.toString(persistedValue));

		((TextView) view.findViewById(IdRes.min_value)).setText(Integer
				.toString(minValue));
		((TextView) view.findViewById(IdRes.max_value)).setText(Integer
				.toString(maxValue));

		return view;
	}

	@Override
	protected void onDialogClosed(boolean positiveResult) {
		super.onDialogClosed(positiveResult);
		// A moved but cancelled value is not saved. persistedValue is reloaded from storage the
		// next time the dialog view is built.
		if (!positiveResult) {
			// cancel clicked
			return;
		}
		if (shouldPersist()) {
			persistInt(persistedValue);
		}
		// Lets the preference screen redraw so getSummary shows the new value.
		notifyChanged();
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress,
			boolean fromUser) {
		// Undoes the shift applied when the dialog was built: progress 15 with min 10 gives 25.
		persistedValue = progress + minValue;
		currentValueView.setText(Integer.toString(persistedValue));
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
		// not needed
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		// not needed
	}
}
