package app.callback;

import app.cell.CellGroup;
import app.cell.CellInfo;

/** Listens to cell activity in a group of cells */
public interface CellGroupListener {
	
	/**
	 * Each event passes both the owning group and the affected cell.
	 */
	public void onAddRadioCell(CellGroup group, CellInfo cell);
	
	public void onNewRadioCellList(CellGroup group, CellInfo cell);

	public void onLeave(CellGroup group, CellInfo cell);
}
