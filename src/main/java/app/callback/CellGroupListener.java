package app.callback;

import app.cell.CellGroup;
import app.cell.CellInfo;

/** Listens to cell activity in a group of cells */
public interface CellGroupListener {
	
	/**
	 * Each event passes both the owning group and the affected cell.
	 */
	public void onCellAdded(CellGroup group, CellInfo cell);
	
	public void onCellUpdated(CellGroup group, CellInfo cell);

	public void onCellRemoved(CellGroup group, CellInfo cell);
}
