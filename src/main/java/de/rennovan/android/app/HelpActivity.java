package de.rennovan.android.app;

import android.os.Bundle;
import android.view.Menu;

import app.resources.StringRes;
import de.rennovan.android.app.binding.ActivityLayout;
import de.rennovan.android.app.binding.ButtonClick;
import de.rennovan.android.app.binding.NamedOptional;
import de.rennovan.android.webkit.HtmlFileWebView;

@ActivityLayout(layout = "html_file_web_view")
public class HelpActivity extends BaseActivity {

	@ButtonClick
	private HtmlFileWebView webView;

	@NamedOptional
	private String url;

	@NamedOptional
	private String title;


	@Override
	protected void onSetup(Bundle savedInstanceState) {
		super.onSetup(savedInstanceState);
		setTitle(title);
		webView.setUrlPrefix("help://");
		webView.setLocalizedFilePrefix(getString(StringRes.LOCALIZED_HELP_PREFIX));
		webView.loadUrl(url);
	}

	@Override
	public boolean isSkipped() {
		return false;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Returning false keeps the options menu from being shown on this screen.
		return false;
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		webView.restoreState(savedInstanceState);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		webView.saveState(outState);
	}

}
