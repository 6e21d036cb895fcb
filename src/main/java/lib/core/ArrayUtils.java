/*
 * Linear searches of an object array that match with equals, or by identity for null; contains
 * reports presence, and indexOf returns the first matching position or -1.
 */
package lib.core;

public class ArrayUtils {
	public static <T> boolean contains(T[] arr, T value) {
		if (value == null) {
			for (T e : arr) {
				if (e == null) return true;
			}
		} else {
			for (T e : arr) {
				if (e == value || value.equals(e)) return true;
			}
		}
		return false; 
	}
	
	public static <T> int indexOf(T[] arr, T v) {
		if (v == null) {
			for (int i = 0; i < arr.length; i++) {			
				if (arr[i] == null) return i;
			}
		} else {
			for (int i = 0; i < arr.length; i++) {
				final T e = arr[i];
				if (e == v || v.equals(e)) return i;			
			}
		}
		return -1;
	}
}
