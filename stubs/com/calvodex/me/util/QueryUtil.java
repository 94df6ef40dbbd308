/* Stand-in for the maker's shared util class com.calvodex.me.util.QueryUtil (not served by any
 * registry): escaping of user text put into the persistence layer's pattern criteria. */
package com.calvodex.me.util;

public class QueryUtil {

    /** The text with a backslash put before each \, * and ?, so that the criteria layer matches
     *  those characters literally instead of as wildcards. */
    public static String mickeyCriteriaEscape(String text) {
        if (text == null) {
            return null;
        }
        StringBuilder escaped = new StringBuilder(text.length());
        for (char ch : text.toCharArray()) {
            if (ch == '\\' || ch == '*' || ch == '?') {
                escaped.append('\\');
            }
            escaped.append(ch);
        }
        return escaped.toString();
    }
}
