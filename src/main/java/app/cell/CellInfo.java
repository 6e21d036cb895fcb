/*
 * Describes one cell by its CellLocation, and caches that location's digit count and a reference
 * to the owning CellGroup. Equality and hashing use the location only, while ordering uses the
 * owning group's timestamp.
 */
package app.cell;

import android.os.Parcel;
import android.os.Parcelable;
import android.telephony.CellLocation;

import java.text.DecimalFormat;

/**
 * Cell 通过 {@link #location} 作为唯一性标识。
 */
public class CellInfo implements Comparable<CellInfo>, Parcelable {
	private static final DecimalFormat twoDigitFormat = new DecimalFormat("00");
	public static final Creator<CellInfo> CREATOR = new Creator<CellInfo>() {
		@Override
		public CellInfo[] newArray(int size) {
			return new CellInfo[size];
		}

		@Override
		public CellInfo createFromParcel(Parcel source) {
			return new CellInfo(source);
		}
	};

	private CellGroup group;

	private CellLocation location;
	/**
	 * setLocation keeps this in step with location, and it is carried through parcels, so
	 * CellGroup.prune reads it without recomputing.
	 */
	private int digitCount;

	public CellInfo() {
		super();
	}

	private CellInfo(Parcel source) {
		super();
		// The group is left null here; CellGroup's Parcel constructor links it afterwards.
		location = CellLocationUtil.readLocation(source);
		digitCount = source.readInt();
	}

	public CellInfo(CellGroup group, CellLocation location) {
		super();
		setGroup(group);
		setLocation(location);
	}

	@Override
	public int compareTo(CellInfo another) {
		return Long.compare(group.getTimestamp(), another.getGroup().getTimestamp());
	}

	public CellLocation getLocation() {
		return location;
	}

	public String formatWithLocation(long timestamp) {
		// The timestamp is padded to at least two digits, so 5 gives "05" and the -1 used when no
		// group is set gives "-01". The location's text follows.
		return new StringBuilder(twoDigitFormat.format(timestamp)).append(location).toString();
	}

	public void setLocation(CellLocation location) {
		this.location = location;
		this.digitCount = CellLocationUtil.digitCount(location);
	}

	public void setGroup(CellGroup group) {
		this.group = group;
	}

	public int getDigitCount() {
		return digitCount;
	}

	public CellGroup getGroup() {
		return group;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}

		if (o == null) {
			return false;
		}

		Class<?> oClass = o.getClass();

		// This is an exact class match, so subclass instances never equal a CellInfo.
		if (CellInfo.class != oClass) {
			return false;
		}

		CellInfo other = (CellInfo) o;

		CellLocation otherLocation = other.location;

		if (location == null) {
			if (otherLocation != null) {
				return false;
			}
		} else if (!CellLocationUtil.sameLocation(location, otherLocation)) {
			return false;
		}

		return true;
	}

	@Override
	public int hashCode() {
		return location == null ? 0 : location.hashCode();
	}

	@Override
	public String toString() {
		return formatWithLocation(group == null ? -1L : group.getTimestamp());
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		CellLocationUtil.writeLocation(dest, location);
		dest.writeInt(digitCount);
	}
}
