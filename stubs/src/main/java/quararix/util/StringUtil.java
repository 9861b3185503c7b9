// Stand-in for the host platform: string helpers; with no language table, a language key stands for itself.
package quararix.util;

import java.util.Locale;

public final class StringUtil {
	private StringUtil() {
	}

	public static boolean isNullOrEmpty(String s) {
		return s == null || s.length() == 0;
	}

	public static String getLanguageValue(String key) {
		return key;
	}

	public static String getLanguageValue(String key, Locale locale) {
		return key;
	}

	public static String replaceLanguage(String text, Locale locale) {
		return text == null ? null : text.replaceAll("\\$\\{([^}]*)\\}", "$1");
	}

	public static boolean equals(String a, String b) {
		return a == null ? b == null : a.equals(b);
	}

	public static boolean equalsIgnoreCase(String a, String b) {
		return a == null ? b == null : a.equalsIgnoreCase(b);
	}

	public static String replace(String text, String from, String to) {
		return text == null ? null : text.replace(from, String.valueOf(to));
	}
}
