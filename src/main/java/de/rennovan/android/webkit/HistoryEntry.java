/*
 * Holds a web view history entry: a fixed title and URL plus a changeable vertical scroll offset.
 * It is parcelable so a whole history list can be stored in a Bundle. writeToParcel and the
 * private Parcel constructor must use the same order (title, url, scrollY), or restored entries
 * get mixed fields.
 */
package de.rennovan.android.webkit;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * History entry of {@link HtmlFileWebView} with title, URL and scroll position.
 */
public class HistoryEntry implements Parcelable {
    private final String title;
    private final String url;

    /**
     * Zero until set; the web view fills it from the page script's callback before leaving the
     * page.
     */
    private int scrollY;

    private HistoryEntry(final Parcel in) {
        title = in.readString();
        url = in.readString();
        scrollY = in.readInt();
    }

    public HistoryEntry(final String title, final String url) {
        this.title = title;
        this.url = url;
    }

    public int getScrollY() {
        return scrollY;
    }

    public void setScrollY(final int scrollY) {
        this.scrollY = scrollY;
    }

    public String getTitle() {
        return title;
    }
    public String getUrl() {
        return url;
    }

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(final Parcel out, final int flags) {
        out.writeString(title);
        out.writeString(url);
        out.writeInt(scrollY);
    }

    /**
     * Static factory Android uses to rebuild entries, including those of a parcelable list read
     * from a Bundle.
     */
    public static final Parcelable.Creator<HistoryEntry> CREATOR =
         new Parcelable.Creator<HistoryEntry>() {
        public HistoryEntry createFromParcel(final Parcel in) {
             return new HistoryEntry(in);
         }

        public HistoryEntry[] newArray(final int size) {
             return new HistoryEntry[size];
         }
    };
}
