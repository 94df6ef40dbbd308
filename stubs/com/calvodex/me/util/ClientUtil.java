/* Stand-in for the maker's shared util class com.calvodex.me.util.ClientUtil (not served by any
 * registry): escaping of text shown in the browser client. */
package com.calvodex.me.util;

public class ClientUtil {

    /** The text with &, <, >, " and ' replaced by HTML entities; null stays null. */
    public static String htmlEscape(String text) {
        if (text == null) {
            return null;
        }
        StringBuilder escaped = new StringBuilder(text.length());
        for (char ch : text.toCharArray()) {
            switch (ch) {
                case '&': escaped.append("&amp;"); break;
                case '<': escaped.append("&lt;"); break;
                case '>': escaped.append("&gt;"); break;
                case '"': escaped.append("&quot;"); break;
                case '\'': escaped.append("&#39;"); break;
                default: escaped.append(ch);
            }
        }
        return escaped.toString();
    }
}
