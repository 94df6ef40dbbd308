/* Stand-in for Aspose.Email's com.aspose.email.HeaderCollection (commercial library, not on Maven
 * Central): mail headers by name, names compared without regard to case. */
package com.aspose.email;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

public class HeaderCollection {

    /** Lower-cased name to {name as given, value}. */
    private final Map<String, String[]> headers = new LinkedHashMap<>();

    /** Adds every header of a raw header block ("Name: value" lines; indented lines continue the
     *  previous header). */
    public void add(String rawHeaders) {
        String name = null;
        StringBuilder value = new StringBuilder();
        for (String line : rawHeaders.split("\r?\n")) {
            if (!line.isEmpty() && (line.charAt(0) == ' ' || line.charAt(0) == '\t') && name != null) {
                value.append(' ').append(line.trim());
                continue;
            }
            if (name != null) {
                add(name, value.toString());
            }
            int colon = line.indexOf(':');
            name = colon > 0 ? line.substring(0, colon).trim() : null;
            value.setLength(0);
            if (name != null) {
                value.append(line.substring(colon + 1).trim());
            }
        }
        if (name != null) {
            add(name, value.toString());
        }
    }

    void add(String name, String value) {
        headers.put(name.toLowerCase(Locale.ROOT), new String[]{name, value});
    }

    /** The value of the header, or null when there is none. */
    public String get(String name) {
        String[] header = headers.get(name.toLowerCase(Locale.ROOT));
        return header == null ? null : header[1];
    }

    Iterable<String[]> entries() {
        return headers.values();
    }
}
