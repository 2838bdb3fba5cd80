/*
 * Renders a boolean array as bracketed, comma-separated 1/0 digits, so {true, false} gives "[1,
 * 0]" and null gives "(null)".
 */
package net.seldatro.android.util;

public class BooleanArrayFormat {
	public static String formatBooleans(final boolean[] booleans) {
		if (booleans == null) {
			return "(null)";
		} else {
			StringBuilder sb = new StringBuilder();
			sb.append('[');
			boolean first = true;
			for (boolean b : booleans) {
				if (first) {
					first = false;
				} else {
					sb.append(", ");
				}
				sb.append(b ? 1 : 0);
			}
			sb.append(']');
			return sb.toString();
		}
	}
}
