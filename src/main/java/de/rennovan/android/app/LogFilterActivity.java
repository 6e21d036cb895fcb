/*
 * Lets the user pick log tags. It builds one checkbox per tag from the tags extra, each
 * pre-checked from the stored per-tag flag, and on back returns the checked tag names in the
 * "tags" result extra. It does not write the flags itself; LogViewerActivity does that when the
 * result comes back.
 */
package de.rennovan.android.app;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import de.rennovan.android.app.binding.ButtonClick;
import de.rennovan.android.app.binding.NamedOptional;
import de.rennovan.android.preference.SharedPreferencesUtils;

import java.util.ArrayList;
import java.util.List;

public class LogFilterActivity extends BaseActivity {

	@NamedOptional
	private String[]	tags;

	@ButtonClick
	private LinearLayout layoutView;

	@ButtonClick
	private ScrollView	scrollView;

	private CheckBox[]	checkBoxes;


	@Override
	public void onBackPressed() {
		// The result must be set before super.onBackPressed finishes the activity, or the caller
		// receives no data.
		List<String> checkedTags = new ArrayList<String>();
		for (CheckBox checkBox : checkBoxes) {
			if (checkBox.isChecked()) {
				// The text was set from a String in onPostCreate, so the cast holds.
				String tag = (String) checkBox.getText();
				checkedTags.add(tag);
			}
		}

		Intent data = new Intent();
		data.putExtra("tags", (String[]) checkedTags.toArray(new String[checkedTags.size()]));
		setResult(RESULT_OK, data);
		super.onBackPressed();
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
		int i = 0;
		// checkBoxes[i] is built for tags[i], so the array has the same length as tags.
		checkBoxes = new CheckBox[tags.length];
		for (String tag : tags) {
			CheckBox checkBox = new CheckBox(this);
			checkBox.setText(tag);
			boolean checked = SharedPreferencesUtils.getOrSetBoolean(sharedPreferences,
					LogViewerActivity.getTagKey(tag), false);
			checkBox.setChecked(checked);
			layoutView.addView(checkBox);
			checkBoxes[i++] = checkBox;
		}
	}

}
