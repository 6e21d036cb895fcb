package lib.core;

/**
 * Name helpers for annotation values: empty checks and resource names made from class names.
 */
public class PermissionFilter {
	/**
	 * True for null and for the empty string.
	 */
	public static boolean isEmpty(String value) {
		return value == null || value.length() == 0;
	}

	/**
	 * Lower-cases a camel-case name and puts the delimiter before each inner capital, e.g.
	 * "MainActivity" with '_' gives "main_activity".
	 */
	public static String decamelize(String name, char delimiter) {
		StringBuilder result = new StringBuilder(name.length() + 8);
		for (int i = 0; i < name.length(); i++) {
			char c = name.charAt(i);
			if (Character.isUpperCase(c) && i > 0) {
				result.append(delimiter);
			}
			result.append(Character.toLowerCase(c));
		}
		return result.toString();
	}

	/**
	 * The resource name for a class name, as {@link #decamelize(String, char)} makes it.
	 */
	public static String toResourceName(String name, char delimiter) {
		return decamelize(name, delimiter);
	}
}
