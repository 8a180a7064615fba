package com.syvavex.util;

public class Lang {
	public static boolean isEmpty(String s) {
		return s == null || s.length() == 0;
	}

	// Null-safe equality: two nulls are equal.
	public static boolean equals(String a, String b) {
		return a == null ? b == null : a.equals(b);
	}

	// Upper-cases the first letter of each word and lower-cases the rest, e.g. "JOHN SMITH" gives
	// "John Smith"; null stays null.
	public static String capitalizeString(String s) {
		if (s == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder(s.length());
		boolean wordStart = true;
		for (int i = 0; i < s.length(); i++) {
			char ch = s.charAt(i);
			sb.append(wordStart ? Character.toUpperCase(ch) : Character.toLowerCase(ch));
			wordStart = Character.isWhitespace(ch);
		}
		return sb.toString();
	}
}
