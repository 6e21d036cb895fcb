/*
 * Shows live logcat output filtered by a log level chosen in a spinner and a set of checked tags.
 * Both choices are kept in the default SharedPreferences: the level under "KEY_LOG_LEVEL" and each
 * tag as a boolean under getTagKey. One ReadLogsTask, held in readTask, streams lines into the
 * text view. It is started in onStart, stopped in onStop and onDestroy, and restarted after a
 * one-second delay whenever the level or the tag selection changes. Tags are chosen in
 * LogFilterActivity and come back in onActivityResult.
 */
package de.rennovan.android.app;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import app.resources.IntegerRes;
import app.logging.LogFactory;
import app.logging.TaggedLogger;
import de.rennovan.android.app.binding.ButtonClick;
import de.rennovan.android.app.binding.ViewClick;
import de.rennovan.android.preference.SharedPreferencesUtils;
import lib.core.ArrayUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.util.ArrayList;
import java.util.List;

public class LogViewerActivity extends BaseActivity {

	@ButtonClick
	private Spinner				logLevels;

	@ButtonClick
	private TextView			textView;

	@ButtonClick
	private ScrollView			scrollView;

	private ReadLogsTask		readTask;

	private String				logLevel;

	private final TaggedLogger	logger	= LogFactory.getLogger(this);

	private final String[]		tags	= LogFactory.getTags();

	@ViewClick(onClick = "onClickButtonLogTags")
	private Button				buttonLogTags;

	private final Handler		handler	= new Handler();


	/**
	 * Stops at once but starts again only after 1000 ms, posted to the handler. Because
	 * stopReadLogs clears pending posts, several changes within that second lead to one start,
	 * using the tags from the last call.
	 */
	private void restartReadLogs(final String[] checkedTags) {
		logger.verboseMessage("restartReadLogTask()");
		stopReadLogs();
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				startReadLogs(checkedTags);
			}
		}, 1000);
	}


	/**
	 * LogFilterActivity reads the same key format; for tag "Net" the key is "KEY_LOG_TAG.Net".
	 */
	public static String getTagKey(String tag) {
		return "KEY_LOG_TAG." + tag;
	}


	@SuppressWarnings("unchecked")
	private void startReadLogs(final String[] checkedTags) {
		logger.verboseMessage("startReadLogsTask()");
		// A running task is left alone, so a second start without a stop does nothing.
		if (readTask == null) {
			readTask = new ReadLogsTask();
			readTask.execute(checkedTags);
		}
	}


	private void stopReadLogs() {
		logger.verboseMessage("stopReadLogsTask()");
		// A restart still waiting in the handler would start a reader that nothing stops.
		handler.removeCallbacksAndMessages(null);
		if (readTask != null) {
			readTask.stop();
			readTask = null;
		}
	}


	private void onClickButtonLogTags(final View v) {
		Intent intent = new Intent(this, LogFilterActivity.class);
		intent.putExtra("tags", tags);
		startActivityForResult(intent, 678568567);
	}


	protected String[] getCheckedTags() {
		List<String> checkedTags = new ArrayList<String>();
		SharedPreferences sharedPreferences = PreferenceManager
				.getDefaultSharedPreferences(LogViewerActivity.this);
		for (String tag : tags) {
			if (SharedPreferencesUtils.getOrSetBoolean(sharedPreferences, getTagKey(tag),
					false)) {
				checkedTags.add(tag);
			}
		}
		return checkedTags.toArray(new String[checkedTags.size()]);
	}


	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case 678568567:
				// Every known tag is written: true when it is in the returned array, false
				// otherwise, so tags unchecked in the filter are cleared too. The commit in
				// finally runs even if a put throws.
				String[] checkedTags = data.getStringArrayExtra("tags");
				SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
				try {
					for (String tag : tags) {
						String key = getTagKey(tag);
						if (ArrayUtils.contains(checkedTags, tag)) {
							editor.putBoolean(key, true);
						} else {
							editor.putBoolean(key, false);
						}
					}
				} finally {
					editor.commit();
				}
				restartReadLogs(checkedTags);
				break;
			default:
				// With RESULT_OK, any other request code throws.
				throw new RuntimeException();
			}
		}
	}


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this,
				IntegerRes.LOG_LEVELS, android.R.layout.simple_spinner_item);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		logLevels.setAdapter(adapter);

		logLevels.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
				// Each selection is stored and restarts reading, because the level is handed to
				// logcat only when the task starts.
				logLevel = (String) parent.getItemAtPosition(pos);
				logger.debugFormat("Log level selected: {0}", logLevel);
				SharedPreferencesUtils.putStringCommit(
						PreferenceManager.getDefaultSharedPreferences(LogViewerActivity.this),
						"KEY_LOG_LEVEL", logLevel);
				restartReadLogs(getCheckedTags());
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				logger.verboseMessage("onNothingSelected()");
				// With nothing selected, the level falls back to "VERBOSE" and is stored, but
				// reading is not restarted.
				logLevel = "VERBOSE";
				SharedPreferencesUtils.putStringCommit(
						PreferenceManager.getDefaultSharedPreferences(LogViewerActivity.this),
						"KEY_LOG_LEVEL", logLevel);
			}
		});

		logLevel = SharedPreferencesUtils.getOrSetString(
				PreferenceManager.getDefaultSharedPreferences(LogViewerActivity.this), "KEY_LOG_LEVEL",
				"VERBOSE");
		// The stored level is looked up in the same array the adapter was built from to find its
		// spinner position.
		int position = ArrayUtils.indexOf(getResources().getTextArray(IntegerRes.LOG_LEVELS), logLevel);
		logLevels.setSelection(position);
	}


	@Override
	protected void onDestroy() {
		logger.verboseMessage("onDestroy()");
		super.onDestroy();
		stopReadLogs();
	}


	@Override
	protected void onStart() {
		logger.verboseMessage("onStart()");
		super.onStart();
		startReadLogs(getCheckedTags());
	}


	@Override
	protected void onStop() {
		logger.verboseMessage("onStop()");
		super.onStop();
		stopReadLogs();
	}


	/**
	 * Runs logcat on a background thread and hands each line to the main thread through
	 * publishProgress. The process field is written by the background thread and cleared by stop
	 * on the main thread.
	 */
	private class ReadLogsTask extends AsyncTask<String[], String, Void> {

		private Process	process;


		@Override
		protected Void doInBackground(final String[]... params) {
			logger.verboseMessage("doInBackground()");
			String[] checkedTags = params[0];
			try {
				// stop() clears the field from the main thread, so this thread keeps its own reference.
				final Process logcat = LogFactory.startLogcat(logger, checkedTags, logLevel);
				this.process = logcat;
				BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(logcat.getInputStream()));
				try {
					String str = null;
					// Ends when the task is cancelled or logcat's output ends; readLine blocks
					// between lines.
					while (!isCancelled() && ((str = bufferedReader.readLine()) != null)) {
						publishProgress(str);
					}
				} finally {
					// Destroying the process and closing the reader here covers both the normal
					// end and an exception while reading.
					logcat.destroy();
					process = null;
					bufferedReader.close();
					logger.verboseMessage("finishing doInBackground()");
				}
			} catch (InterruptedIOException e) {
				// ok
			} catch (IOException e) {
				logger.errorThrowable(e);
				// An IOException after cancellation is only logged; one without cancellation is
				// rethrown.
				if (!isCancelled()) {
					throw new RuntimeException(e);
				}
			}
			return null;
		}


		public void stop() {
			if (process != null) {
				// Destroys logcat, then cancel(true) marks the task cancelled so the read loop
				// exits at its next check, and interrupts the thread.
				process.destroy();
				logger.debug("logcat process distroyed.");
				process = null;
			}
			final boolean isCancelled = cancel(true);
			logger.verboseFormat("cancel(): {0}", isCancelled);
		}


		@Override
		protected void onPostExecute(Void result) {
			logger.verboseMessage("onPostExecute()");
			super.onPostExecute(result);
		}


		@Override
		protected void onProgressUpdate(final String... values) {
			// Runs on the main thread; each line gets the platform line separator, and the view
			// scrolls to the bottom.
			textView.append(values[0]);
			textView.append(System.getProperty("line.separator"));
			scrollView.fullScroll(ScrollView.FOCUS_DOWN);
		}


		@Override
		protected void onCancelled() {
			logger.verboseMessage("onCancelled()");
			super.onCancelled();
		}


		@Override
		protected void onPreExecute() {
			logger.verboseMessage("onPreExecute()");
			super.onPreExecute();
			// Clears earlier output so each restart shows only the new reader's lines.
			textView.setText(null);
		}
	}
}
