package com.google.android.gms.common.internal.v;

import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.Preconditions;
import com.google.android.gms.common.internal.safeparcel.SafeParcelable;

import java.util.ArrayList;

public final class e {
	/**
	 * Returns null when the extra is absent; otherwise decodes the stored bytes with creator.
	 */
	public static <T extends SafeParcelable> T a(Intent intent, String name, Parcelable.Creator<T> creator) {
		byte[] bytes = intent.getByteArrayExtra(name);
		if (bytes == null) {
			return null;
		}

		return a(bytes, creator);
	}

	public static <T extends SafeParcelable> T a(byte[] source, Parcelable.Creator<T> creator) {
		Preconditions.checkNotNull(creator);
		Parcel parcel = Parcel.obtain();
		parcel.unmarshall(source, 0, source.length);
		// unmarshall leaves the position at the end, so it must be reset to 0 before the creator
		// reads.
		parcel.setDataPosition(0);
		T t = creator.createFromParcel(parcel);
		parcel.recycle();
		return t;
	}

	@SuppressWarnings("unchecked")
	public static <T extends SafeParcelable> ArrayList<T> b(Intent intent, String name, Parcelable.Creator<T> creator) {
		// Each list entry is one marshalled object, decoded in order; an absent extra gives null.
		ArrayList<byte[]> bytes = (ArrayList<byte[]>) intent.getSerializableExtra(name);

		if (bytes == null) {
			return null;
		}

		ArrayList<T> list = new ArrayList<>(bytes.size());
		for (byte[] entry : bytes) {
			list.add(a(entry, creator));
		}

		return list;
	}
}
