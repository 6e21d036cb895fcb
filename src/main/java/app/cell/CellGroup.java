/*
 * Holds a timestamped set of CellInfo objects, unique by location, and keeps each member's group
 * reference pointing at the group that holds it. Adding a cell and reading from a parcel set that
 * reference, while clear and prune null it for cells that leave. Groups order, compare equal and
 * hash by their creation timestamp alone, so two groups made in the same millisecond are equal.
 * Parceling writes the timestamp, the cell count and then each cell, and reads them back in that
 * order.
 */
package app.cell;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

public class CellGroup implements Comparable<CellGroup>, Parcelable {
	public static final Creator<CellGroup> CREATOR = new Creator<CellGroup>() {
		@Override
		public CellGroup[] newArray(int size) {
			return new CellGroup[size];
		}

		@Override
		public CellGroup createFromParcel(Parcel source) {
			return new CellGroup(source);
		}
	};

	private long timestamp;
	/**
	 * getCells returns this live list. prune clears the old list after swapping in a new one, so a
	 * list fetched earlier ends up empty.
	 */
	private List<CellInfo> cells = new ArrayList<>();

	public CellGroup() {
		super();
		timestamp = System.currentTimeMillis();
	}

	private CellGroup(Parcel source) {
		super();
		timestamp = source.readLong();

		int size = source.readInt();

		for (int i = 0; i < size; ++i) {
			// CellInfo does not parcel its group, so the link is restored here.
			CellInfo cellInfo = source.readParcelable(CellGroup.class.getClassLoader());
			cellInfo.setGroup(this);
			cells.add(cellInfo);
		}
	}

	@Override
	public int compareTo(CellGroup another) {
		return Long.compare(timestamp, another.timestamp);
	}

	public void clear() {
		for (CellInfo cell : cells) {
			cell.setGroup(null);
		}

		cells.clear();
	}

	/**
	 * 从后向前遍历 {@link CellGroup#cells}，{@link CellInfo#getDigitCount()} 相同的
	 * {@link CellInfo} 最多保留 max 个（靠后的优先），其余的移出本组。
	 * 
	 * @param max 每种位数最多保留的个数
	 */
	public void prune(int max) {
		List<CellInfo> originCells = cells;
		cells = new ArrayList<>();

		for (int i = originCells.size() - 1; i >= 0; --i) {
			CellInfo cellInfo = originCells.get(i);

			// Only cells already kept are counted, so the last max cells of each digit count
			// survive. With max 2 and digit counts 5,5,5, the first cell is dropped.
			int count = countMatching(cellInfo);

			if (count < max) {
				// Inserting at the front keeps the original order despite the backward walk.
				cells.add(0, cellInfo);
			} else {
				cellInfo.setGroup(null);
			}
		}

		originCells.clear();
	}

	public boolean addCell(CellInfo cellInfo) {
		boolean added = false;

		// Membership uses CellInfo.equals, so a second cell with the same location is rejected and
		// keeps its own group.
		if (!cells.contains(cellInfo)) {
			added = cells.add(cellInfo);
			cellInfo.setGroup(this);
		}

		return added;
	}

	public long getTimestamp() {
		return timestamp;
	}

	public CellInfo findCell(CellInfo cellInfo) {
		int index = cells.indexOf(cellInfo);

		if (index >= 0) {
			return cells.get(index);
		}

		return null;
	}

	/**
	 * {@link CellInfo#getDigitCount()} 相同则认为匹配。
	 */
	public int countMatching(CellInfo cellInfo) {
		int count = 0;

		int digitCount = cellInfo.getDigitCount();

		for (CellInfo current : cells) {
			if (digitCount == current.getDigitCount()) {
				++count;
			}
		}

		return count;
	}

	public List<CellInfo> getCells() {
		return cells;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof CellGroup)) {
			return false;
		}

		CellGroup another = (CellGroup) o;

		return compareTo(another) == 0;
	}

	@Override
	public int hashCode() {
		return (int) timestamp;
	}

	@Override
	public String toString() {
		StringBuilder stringBuilder = new StringBuilder();
		stringBuilder.append(timestamp).append(" [");

		int i = 0;

		for (CellInfo cellInfo : getCells()) {
			if (i++ > 0) {
				stringBuilder.append(", ");
			}

			stringBuilder.append(cellInfo.toString());
		}

		return stringBuilder.append("]").toString();
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeLong(timestamp);

		dest.writeInt(cells.size());

		for (CellInfo cellInfo : cells) {
			dest.writeParcelable(cellInfo, flags);
		}
	}
}
