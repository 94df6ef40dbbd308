/* Stand-in for the maker's product framework class com.calvodex.ads.fw.util.FormatUtil: fills the macros of a
 * message template. Only the members the program calls. */
package com.calvodex.ads.fw.util;

import java.util.Hashtable;
import java.util.Map;

public class FormatUtil {

	/** Replaces each %key% of the text with its value from keyValues, and %domainName% with the domain. The
	 * name attribute says which of the user's names the login name is. */
	public static String getNameFormats(String domainName, String text, String loginName, String nameAttribute, Hashtable keyValues) {
		if (text == null) {
			return null;
		}
		String result = text.replace("%domainName%", domainName == null ? "" : domainName).replace("%" + nameAttribute + "%", loginName);
		for (Object entry : keyValues.entrySet()) {
			Map.Entry pair = (Map.Entry) entry;
			result = result.replace("%" + pair.getKey() + "%", String.valueOf(pair.getValue()));
		}
		return result;
	}
}
