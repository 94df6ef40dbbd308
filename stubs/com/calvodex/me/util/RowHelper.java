/* Stand-in for the maker's shared util class com.calvodex.me.util.RowHelper (not served by any
 * registry): typed reads of the columns of a persistence Row. */
package com.calvodex.me.util;

import java.util.BitSet;

import org.json.JSONObject;

import com.adventnet.persistence.Row;

public class RowHelper {

    private final Row row;

    public RowHelper(Row row) {
        this.row = row;
    }

    public String getString(String column) {
        Object value = row.get(column);
        return value == null ? null : value.toString();
    }

    public Long getLong(String column) {
        Object value = row.get(column);
        return value == null ? null : value instanceof Number ? ((Number) value).longValue() : Long.valueOf(value.toString().trim());
    }

    public Integer getInteger(String column) {
        Object value = row.get(column);
        return value == null ? null : value instanceof Number ? ((Number) value).intValue() : Integer.valueOf(value.toString().trim());
    }

    public Boolean getBoolean(String column) {
        Object value = row.get(column);
        if (value == null || value instanceof Boolean) {
            return (Boolean) value;
        }
        if (value instanceof Number) {
            return ((Number) value).intValue() != 0;
        }
        String text = value.toString().trim();
        return text.equalsIgnoreCase("true") || text.equals("1") || text.equalsIgnoreCase("t");
    }

    /** A JSON column (text or JSON object); an empty column gives an empty object. */
    public JSONObject getJSONObject(String column) {
        Object value = row.get(column);
        if (value instanceof JSONObject) {
            return (JSONObject) value;
        }
        return value == null || value.toString().trim().isEmpty() ? new JSONObject() : new JSONObject(value.toString());
    }

    /** A mask column stored as bytes: bit n is bit n % 8 of byte n / 8. An empty column gives an
     *  empty set. */
    public BitSet getBitSet(String column) {
        Object value = row.get(column);
        if (value instanceof BitSet) {
            return (BitSet) value;
        }
        if (value instanceof java.io.ByteArrayInputStream) {
            value = ((java.io.ByteArrayInputStream) value).readAllBytes();
        }
        return value instanceof byte[] ? BitSet.valueOf((byte[]) value) : new BitSet();
    }
}
