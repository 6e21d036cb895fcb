package app.callback;

import app.cell.CellInfo;

/** Listens to changes in one cell's status */
public interface CellInfoListener {
	
	/**
	 * Receives only the single changed cell, with no group passed.
	 */
	public void onCellLocationChanged(CellInfo cell);
}
