/*
 * Splits a dotted version into integer parts and orders versions part by part, padding the shorter
 * with zeros so "3" equals "3.0".
 */
package com.brinorio;

/**
 * A dotted version number such as "3.0"; missing parts count as 0.
 */
public class Version implements Comparable<Version> {
	private final int[] parts;

	public Version(String text) {
		String[] pieces = text.trim().split("\\.");
		parts = new int[pieces.length];
		try {
			for (int i = 0; i < pieces.length; i++) {
				parts[i] = Integer.parseInt(pieces[i]);
			}
		} catch (NumberFormatException e) {
			// Any non-numeric part ends parsing here, including the empty one "3..1" splits into.
			throw new IllegalArgumentException("Invalid version: " + text);
		}
	}

	/**
	 * Example: "3.1" against "3.0.5" finds 3 equal, then 1 above 0, and returns 1 without looking
	 * at the third part.
	 */
	public int compareTo(Version other) {
		int n = Math.max(parts.length, other.parts.length);
		for (int i = 0; i < n; i++) {
			int a = i < parts.length ? parts[i] : 0;
			int b = i < other.parts.length ? other.parts[i] : 0;
			if (a != b) {
				return a < b ? -1 : 1;
			}
		}
		return 0;
	}

	@Override
	public String toString() {
		StringBuilder text = new StringBuilder();
		for (int i = 0; i < parts.length; i++) {
			if (i > 0) {
				text.append('.');
			}
			text.append(parts[i]);
		}
		return text.toString();
	}
}
