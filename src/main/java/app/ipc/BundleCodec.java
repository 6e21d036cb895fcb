/*
 * Packs one value into a Bundle under a key naming its type and unpacks it again, so values can
 * ride in Message data. toBundle chooses the key with instanceof tests; fromBundle probes the same
 * keys in the same order and returns the first present value, or null if none is. A CellInfo
 * travels with its group under the separate CellGroup key and gets it reattached on decoding.
 */
package app.ipc;

import android.os.Bundle;
import android.os.Parcelable;

import app.cell.CellGroup;
import app.cell.CellInfo;

import java.util.ArrayList;
import java.util.List;

public class BundleCodec {
	public static Bundle toBundle(Object data) {
		final Bundle bundle= new Bundle();

		if( data instanceof String) {
			bundle.putString(String.class.getName(), (String) data);
		} else if (data instanceof Long) {
			bundle.putLong(Long.class.getName(), (Long) data);
		} else if (data instanceof int[] ) {
			bundle.putIntArray(int[].class.getName(), (int[]) data);
		} else if (data instanceof String[] ) {
			bundle.putStringArray(String[].class.getName(), (String[]) data);
		} else if (data instanceof CellInfo) {
			final CellInfo ci= (CellInfo) data;
			final CellGroup group= ci.getGroup();
			if ( group != null ) {
				bundle.putParcelable(CellGroup.class.getName(), group);
			}
			bundle.putParcelable(CellInfo.class.getName(), ci);
		} else if( data instanceof CellGroup) {
			bundle.putParcelable(CellGroup.class.getName(), (CellGroup)data);
		} else if (data instanceof Parcelable[] ) {
			bundle.putParcelableArray(Parcelable[].class.getName(), (Parcelable[]) data);
		} else if (data instanceof List ) {
			final List<Parcelable> list;
			final Parcelable[] parcelables;
			
			// Elements must be Parcelable; they are stored as an array and fromBundle rebuilds
			// them as an ArrayList.
			list= (List<Parcelable>) data;
			parcelables= (Parcelable[])list.toArray( new Parcelable[ list.size() ] );
			bundle.putParcelableArray(List.class.getName(), parcelables);
		} else {
			// A null value fails every instanceof test and ends here, where getClass() throws
			// NullPointerException.
			throw new IllegalArgumentException(data.getClass().getName());
		}

		return bundle;
	}
	
	public static <T> T fromBundle(Bundle bundle) {
		Object data;
		// Lets CellInfo and CellGroup unparcel with the app's class loader.
		bundle.setClassLoader( BundleCodec.class.getClassLoader() );
		
		if( (data= bundle.get(String.class.getName()) ) != null) {
			return (T) data;
		} else if( (data= bundle.get(Long.class.getName())) != null) {
			return (T) data;
		} else if( (data= bundle.get(int[].class.getName()) ) != null) {
			return (T) data;
		} else if( (data= bundle.get(String[].class.getName()) ) != null) {
			return (T) data;
		} else if( (data= bundle.get(CellInfo.class.getName())) != null) {
			final CellInfo cellInfo= (CellInfo) data;
			final Object  cellGroupData;
			
			cellGroupData= bundle.get(CellGroup.class.getName());
			cellInfo.setGroup( (CellGroup) cellGroupData);
			
			return (T) cellInfo;
		} else if( (data= bundle.get(CellGroup.class.getName())) != null) {
			return (T) data;
		} else if( (data= bundle.get(Parcelable[].class.getName())) != null) {
			return (T) data;
		} else if( (data= bundle.get(List.class.getName())) != null) {
			final Parcelable[] parcelables;
			final List<Parcelable> list= new ArrayList<Parcelable>();
			
 			parcelables= (Parcelable[]) data;
			for( Parcelable parcelable : parcelables) {
				list.add(parcelable);
			}
			
			return (T) list;
		} else {
			return null;
		}
	}
}
