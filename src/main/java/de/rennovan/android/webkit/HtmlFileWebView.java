/*
 * Displays HTML files from assets and keeps its own navigation history in place of WebView's.
 * Links starting with urlPrefix are routed through loadUrl. There they either run a history.go(n)
 * command or become a new entry: the title is taken from a title query parameter or the page's
 * title tag, the prefix is rewritten to the asset URI of localizedFilePrefix, and the query is
 * stripped. Before leaving a page, a script call asks the page to report its scroll offset back
 * through keepScrollY. Back and forward loads restore that offset once the page finishes.
 * setUrlPrefix must be called before any load, since the patterns derive from it. The context must
 * be an Activity.
 */
package de.rennovan.android.webkit;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.webkit.ConsoleMessage;
import android.webkit.JavascriptInterface;
import android.webkit.WebBackForwardList;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import app.logging.LogFactory;
import app.logging.TaggedLogger;
import app.url.UrlParams;
import app.util.AssetUtils;
import app.util.DialogUtils;
import app.text.RegexUtils;

import java.util.ArrayList;
import java.util.ListIterator;

/**
 * A WebView that loads HTML files from assets and keeps its own history,
 * including the scroll position of each page, for back and forward navigation.
 */
public class HtmlFileWebView extends WebView {

    private final TaggedLogger logger = LogFactory.getObjectLogger(this);

	/**
	 * Entries after historyIndex are forward history and are dropped when a new page is opened
	 * from an earlier position.
	 */
	private ArrayList<HistoryEntry> history = new ArrayList<HistoryEntry>();

	/**
	 * Index of the current history entry, -1 if history empty.
	 */
    private int historyIndex = -1;

    /**
     * Pattern of page URLs to be loaded.
     */
    private String urlPattern;

    /**
     * Pattern of history navigation commands like history.go(-1).
     */
    private String historyPattern;
    private String urlPrefix;
    private String localizedFilePrefix;
    private Activity activity;
	/**
	 * Set only by goBackOrForward so that onPageFinished scrolls a revisited page back to its
	 * saved offset. Ordinary loads and restoreState clear it, so those pages start at the top.
	 */
	private boolean pendingScrollRestore;

    public HtmlFileWebView(final Context context) {
        super(context);
        configure(context);
    }

    public HtmlFileWebView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        configure(context);
    }

	public HtmlFileWebView(final Context context, final AttributeSet attrs,
			final int defStyle) {
		super(context, attrs, defStyle);
        configure(context);
    }

    public HtmlFileWebView(final Context context, final AttributeSet attrs, final int defStyleAttr,
    		final boolean privateBrowsing) {
        super(context, attrs, defStyleAttr, privateBrowsing);
        configure(context);
    }

    private String extractPageName(final String url) {
        return RegexUtils.group(url, urlPattern, false, 1);
    }

    private void saveScrollPosition() {
        // With index -1 no page is shown yet. The index is passed so the page script reports the
        // offset for this exact entry.
        if (historyIndex >= 0) {
            // saves current scroll position
            super.loadUrl("javascript:keepScrollY(" + historyIndex + ")");
        }
    }

    private void navigateHistory(final int offset) {
        // Targets outside the list are ignored without any effect.
        if (canGoBackOrForward(offset)) {
            HistoryEntry entry = history.get(historyIndex + offset);
            if (entry != null) {
                String title = entry.getTitle();
                if (title != null && activity != null) {
                    activity.setTitle(title);
                }
                goBackOrForward(offset);
            }
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
	private void configure(final Context context) {
        // This cast means the view can only be created with an Activity context; any other context
        // throws ClassCastException.
        activity = (Activity) context;
        getSettings().setJavaScriptEnabled(true);
        // Exposes this view to page scripts under the name java, which is how keepScrollY gets
        // called.
        addJavascriptInterface(this, "java");
        setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onConsoleMessage(final ConsoleMessage consoleMessage) {
                // Page console messages of every level are logged as errors; returning true marks
                // them as handled.
                logger.errorFormat("{0}, line {1}, file {2}", consoleMessage
                        .message(), consoleMessage.lineNumber(), consoleMessage
                        .sourceId());
                return true;
            }
        });

        setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(final WebView view, final String url) {
                // Links outside the prefix are left to WebView's default handling. Links inside it
                // go through loadUrl so that title, history and scroll saving apply.
                if (url == null || !url.startsWith(urlPrefix)) {
                    return false;
                }
                loadUrl(url);
                return true;
            }

			@Override
			public void onPageFinished(final WebView view, final String url) {
				if (pendingScrollRestore) {
					restoreScrollPosition(url);
				}
			}
        });
    }

	private void addHistoryEntry(final String title, final String url) {
        // increase history index
        historyIndex++;

        int historySize = history.size();
        if (historyIndex < historySize) {
            // When not at the end of the history and then a new page is navigated to,
            // the following history entries are deleted.
            ListIterator<HistoryEntry> it =
                    history.listIterator(historyIndex);
            while (it.hasNext()) {
                it.next();
                it.remove();
            }
        }
        history.add(new HistoryEntry(title, url));
    }

    // history.go(-5)
    // history.go(+10)
    // history.go(0) reloads
    private String extractHistoryDelta(final String url) {
        return RegexUtils.group(url, historyPattern, true, 1);
    }

    // Checks whether the given URL starts with a custom history
    // navigation command and performs the indicated action.
    private boolean handleHistoryCommand(final String url) {
        String delta = extractHistoryDelta(url);
        if (delta != null) {
            // An offset of 0 reloads the current entry and restores its scroll offset.
            navigateHistory(Integer.parseInt(delta));
            return true;
        }
        return false;
    }

	private void restoreScrollPosition(final String url) {
		// restore scroll position
		super.loadUrl("javascript:setScrollY(" + history.get(historyIndex).getScrollY() + ");");
	}

	/**
	 * Replaces the URL prefix with the asset URI of the localized file prefix.
	 */
	private String rewriteUrlPrefix(final String url) {
		// Every occurrence of the prefix is replaced, not just the leading one.
		return url.replace(urlPrefix, AssetUtils.toAssetUri(localizedFilePrefix));
	}

	/**
     * Callback from Javascript storing the scroll position of a history entry.
     */
	@SuppressWarnings("unused")
	@JavascriptInterface
    public void keepScrollY(final int historyIndex, final int y) {
        // The index comes from the script call made in saveScrollPosition, so the offset lands on
        // the page being left even if historyIndex has moved since.
        history.get(historyIndex).setScrollY(y);
    }

	@Override
	public boolean canGoBackOrForward(final int steps) {
		int newIndex = historyIndex + steps;
		return newIndex >= 0 && newIndex < history.size();
	}

	@Override
	public void goBackOrForward(final int steps) {
		// super.loadUrl bypasses this class's loadUrl, so moving through history adds no entry and
		// saves no scroll offset.
		historyIndex += steps;
		String url = history.get(historyIndex).getUrl();
		pendingScrollRestore = true;
		super.loadUrl(url);
	}

	@Override
	public void loadUrl(final String initialUrl) {

		String url = initialUrl;

		// Script URLs pass straight through, without saving scroll or touching history.
		if (!url.startsWith("javascript")) {

			// This must run before addHistoryEntry moves historyIndex, or the offset would be
			// stored on the new entry.
			saveScrollPosition();

			if (handleHistoryCommand(url)) {
				return;
			}

			// If there is no title parameter, the page file is read and its title is used only
			// when it consists of word characters, hyphens and whitespace.
			String title = UrlParams.getQueryParam(url, "title");
			if (title == null) {
				String pageName = extractPageName(url);
				String html = DialogUtils.loadHelpText(getContext(), pageName);
				title = RegexUtils.group(html, "<title>([\\w\\-\\s]*)</title>", false, 1);
			}
			if (title != null && activity != null) {
				activity.setTitle(title);
			}

			url = rewriteUrlPrefix(url);

			// remove query parameters
			int iQuestion = url.indexOf('?');
			if (iQuestion >= 0) {
				url = url.substring(0, iQuestion);
			}

			addHistoryEntry(title, url);

			pendingScrollRestore = false;
		}

		super.loadUrl(url);
	}

	@Override
	public WebBackForwardList restoreState(final Bundle inState) {
        // The keys must match those written by saveState. The title of the current entry is shown
        // again and its page is reloaded at the top.
        history = inState.getParcelableArrayList("history");
        historyIndex = inState.getInt("historyIndex");
		setUrlPrefix(inState.getString("urlPrefix"));
		localizedFilePrefix = inState.getString("localizedFilePrefix");
		HistoryEntry entry = history.get(historyIndex);
		if (entry.getTitle() != null && activity != null) {
			activity.setTitle(entry.getTitle());
		}
		String url = entry.getUrl();
		pendingScrollRestore = false;
        super.loadUrl(url);
        return null;
    }

    @Override
	public WebBackForwardList saveState(final Bundle outState) {
        // Returns null because WebView's own back and forward list is not saved.
        outState.putParcelableArrayList("history", history);
        outState.putInt("historyIndex", historyIndex);
		outState.putString("urlPrefix", urlPrefix);
		outState.putString("localizedFilePrefix", localizedFilePrefix);
        return null;
    }

	public void setLocalizedFilePrefix(final String localizedFilePrefix) {
		this.localizedFilePrefix = localizedFilePrefix;
	}

	public void setUrlPrefix(final String urlPrefix) {
		this.urlPrefix = urlPrefix;
        // Both patterns are built by concatenation, so regex characters in the prefix, such as
        // dots, act as pattern syntax. With prefix P, the URL P + "intro.html#top" matches
        // urlPattern, and P + "history.go(-2)" matches historyPattern, capturing "-2".
        this.urlPattern = urlPrefix + "([\\w\\-]+(\\.[\\w\\-]+)?)(#\\w*)?";
        this.historyPattern = urlPrefix + "history\\.go\\(([+-]?\\d+)\\)";
	}
}
