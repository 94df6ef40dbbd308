/* Stand-in for the maker's product framework class com.calvodex.ads.fw.util.QueryUtil: criteria helpers. Only
 * the members the program calls. */
package com.calvodex.ads.fw.util;

public class QueryUtil {

	/** Escapes with a backslash the criteria pattern's escape character and its wildcards (* and ?), so that a
	 * user's search text matches as it is written. */
	public static String mickeyCriteriaEscape(String value) {
		if (value == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder();
		for (char ch : value.toCharArray()) {
			if ("\\*?".indexOf(ch) >= 0) {
				sb.append('\\');
			}
			sb.append(ch);
		}
		return sb.toString();
	}
}
