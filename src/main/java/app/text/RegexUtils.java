/*
 * Runs a regular expression against a string and returns the capture groups as an array, with
 * index 0 holding the whole match, or null when nothing matched; group picks one entry from that
 * array.
 */
package app.text;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RegexUtils {
	@SuppressWarnings("SameParameterValue")
	public static String group(String input, String pattern, boolean complete, int group) {
		String[] groups = matchGroups(input, pattern, complete);
		if (groups != null) {
			// Index 0 is the whole match, so a pattern with two groups accepts indices 0 to 2, and
			// 3 throws.
			if (groups.length <= group) {
				throw new IllegalArgumentException("Parameter group is out of range!");
			} else {
				return groups[group];
			}
		}

		return null;
	}

	public static String[] matchGroups(String input, String pattern, boolean complete) {
		Matcher matcher = Pattern.compile(pattern).matcher(input);
		// complete requires the whole input to match; otherwise the first match anywhere in the
		// input counts.
		if (complete) {
			if (matcher.matches()) {
				return toGroupArray(matcher);
			}
		} else if (matcher.find()) {
			return toGroupArray(matcher);
		}

		return null;
	}

	public static String[] toGroupArray(Matcher matcher) {
		int count = matcher.groupCount();
		String[] groups = new String[count + 1];
		for (int i = 0; i <= count; i++) {
			groups[i] = matcher.group(i);
		}

		return groups;
	}
}
