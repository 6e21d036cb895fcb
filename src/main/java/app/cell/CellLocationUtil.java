/*
 * Static helpers for the CellLocation values held by CellInfo: a digit-count measure, a tagged
 * Parcel encoding for GSM and CDMA locations, and comparison and lookup. writeLocation and
 * readLocation must stay in step: each handles an int tag followed by that type's fields in a
 * fixed order.
 */
package app.cell;

import android.os.Parcel;
import android.telephony.CellLocation;
import android.telephony.cdma.CdmaCellLocation;
import android.telephony.gsm.GsmCellLocation;

import java.util.List;

public class CellLocationUtil {
	private static int countDigits(int value) {
		int count = 0;

		// The do-while counts at least one digit, so 0 and any negative value give 1, and 12345
		// gives 5.
		do {
			++count;
			value /= 10;
		} while (value > 0);

		return count;
	}

	public static int digitCount(CellLocation location) {
		int count = 0;

		// GSM adds the cell id and area code digits, so cid 12345 and lac 678 give 8. CDMA counts
		// only the network id, and any other type or null gives 0.
		if (location instanceof GsmCellLocation) {
			GsmCellLocation gsmCellLocation = (GsmCellLocation) location;
			count += countDigits(gsmCellLocation.getCid());
			count += countDigits(gsmCellLocation.getLac());
		} else if (location instanceof CdmaCellLocation) {
			CdmaCellLocation cdmaCellLocation = (CdmaCellLocation) location;
			count += countDigits(cdmaCellLocation.getNetworkId());
		}

		return count;
	}

	public static CellLocation readLocation(Parcel source) {
		CellLocation cellLocation;
		switch (source.readInt()) {
		case 243562465: {
			int cid = source.readInt();
			int lac = source.readInt();

			GsmCellLocation gsmCellLocation = new GsmCellLocation();
			// The setter takes the area code first, although the stream holds the cell id first.
			gsmCellLocation.setLacAndCid(lac, cid);

			cellLocation = gsmCellLocation;
			break;
		}
		case 5674678: {
			int baseStationId = source.readInt();
			int baseStationLatitude = source.readInt();
			int baseStationLongitude = source.readInt();
			int networkId = source.readInt();
			int systemId = source.readInt();

			CdmaCellLocation cdmaCellLocation = new CdmaCellLocation();
			// The last two arguments are system id then network id, the reverse of their order in
			// the stream.
			cdmaCellLocation.setCellLocationData(baseStationId, baseStationLatitude, baseStationLongitude, systemId, networkId);

			cellLocation = cdmaCellLocation;
			break;
		}
		default:
			throw new IllegalArgumentException();
		}

		return cellLocation;
	}

	public static CellInfo findCell(List<CellInfo> cellList, CellLocation location) {
		for (CellInfo cell : cellList) {
			if (sameLocation(cell.getLocation(), location)) {
				return cell;
			}
		}

		return null;
	}

	public static void writeLocation(Parcel dest, CellLocation location) {
		if (location instanceof GsmCellLocation) {
			GsmCellLocation gsmCellLocation = (GsmCellLocation) location;

			dest.writeInt(243562465);
			dest.writeInt(gsmCellLocation.getCid());
			dest.writeInt(gsmCellLocation.getLac());
		} else if (location instanceof CdmaCellLocation) {
			CdmaCellLocation cdmaCellLocation = (CdmaCellLocation) location;

			dest.writeInt(5674678);
			dest.writeInt(cdmaCellLocation.getBaseStationId());
			dest.writeInt(cdmaCellLocation.getBaseStationLatitude());
			dest.writeInt(cdmaCellLocation.getBaseStationLongitude());
			dest.writeInt(cdmaCellLocation.getNetworkId());
			dest.writeInt(cdmaCellLocation.getSystemId());
		} else {
			// Null and any other CellLocation subtype are rejected, so a CellInfo without a GSM or
			// CDMA location cannot be parceled.
			throw new IllegalArgumentException();
		}
	}

	public static boolean sameLocation(CellLocation location, CellLocation another) {
		boolean same = false;

		// Only two GSM locations are compared field by field. Every other pair goes to the first
		// location's equals, and a null first argument gives false.
		if ((location instanceof GsmCellLocation) && (another instanceof GsmCellLocation)) {
			GsmCellLocation g1 = (GsmCellLocation) location;
			GsmCellLocation g2 = (GsmCellLocation) another;
			same = (g1.getCid() == g2.getCid()) && (g1.getLac() == g2.getLac());
		} else if (location instanceof CdmaCellLocation) {
			same = location.equals(another);
		} else {
			if (location != null) {
				same = location.equals(another);
			}
		}

		return same;
	}
}
