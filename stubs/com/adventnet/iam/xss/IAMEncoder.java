/* Stand-in for the maker's encoder class com.adventnet.iam.xss.IAMEncoder: escapes text for HTML. */
package com.adventnet.iam.xss;

public class IAMEncoder {

	public static String encodeHTML(String text) {
		if (text == null) {
			return null;
		}
		StringBuilder encoded = new StringBuilder(text.length());
		for (char c : text.toCharArray()) {
			switch (c) {
			case '&': encoded.append("&amp;"); break;
			case '<': encoded.append("&lt;"); break;
			case '>': encoded.append("&gt;"); break;
			case '"': encoded.append("&quot;"); break;
			case '\'': encoded.append("&#39;"); break;
			case '/': encoded.append("&#x2F;"); break;
			default: encoded.append(c);
			}
		}
		return encoded.toString();
	}
}
