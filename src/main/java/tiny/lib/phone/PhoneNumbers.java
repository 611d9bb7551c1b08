/*
 * Normalizes phone-number strings by keeping only dialable characters when the whole string looks
 * like a formatted number. Other input comes back trimmed and lowercased. The strict and loose
 * match modes are marker objects with no behavior of their own.
 */
package tiny.lib.phone;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import tiny.lib.misc.embedded.StringUtils;

/*
 * Contains convenience methods to deal with phone numbers.
 */
public class PhoneNumbers {
	public interface MatchMode {
	};

	public static class StrictMode implements MatchMode {
	};

	public static class LooseMode implements MatchMode {
	};

	public static final MatchMode strict = new StrictMode();
	public static final MatchMode loose = new LooseMode();

	private static boolean ready = false;

	/**
	 * Matches an optional leading '+', then one or more digits, parentheses, brackets, spaces,
	 * dots, commas or hyphens, optionally followed by ';' and any suffix.
	 */
	private static final Pattern phonePattern = Pattern
			.compile("^\\+?[\\d()\\[\\] .,-]+(;.*)?$");

	public static String normalize(String phone) {
		// Empty input and the "-1" and "-2" values are returned exactly as given.
		if (StringUtils.isEmpty(phone) || phone.equals("-2")
				|| phone.equals("-1"))
			return phone;
		phone = phone.trim().toLowerCase(Locale.getDefault());
		int length = phone.length();
		Matcher matcher = phonePattern.matcher(phone);
		if (matcher.matches()) {
			StringBuilder b = new StringBuilder();
			for (int i = 0; i < length; i++) {
				char ch = phone.charAt(i);
				// For example, "+1 (555) 123-4567;ext=9" becomes "+15551234567".
				if ((ch >= '0' && ch <= '9') || ch == '+' || ch == '*'
						|| ch == '#') {
					b.append(ch);
				} else if (ch == ';') {
					// everything after ';' is not part of the number
					break;
				}
			}
			phone = b.toString();
		}
		return phone;
	}

}
