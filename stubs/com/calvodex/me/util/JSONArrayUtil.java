/* Stand-in for the maker's shared util class com.calvodex.me.util.JSONArrayUtil (not served by any
 * registry): conversions between org.json arrays and Java arrays and lists, only the members the
 * program calls. */
package com.calvodex.me.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.json.JSONArray;

public class JSONArrayUtil {

    public static JSONArray arrayToJsonArray(Object[] array) {
        JSONArray result = new JSONArray();
        if (array != null) {
            for (Object value : array) {
                result.put(value);
            }
        }
        return result;
    }

    public static JSONArray listToJsonArray(List list) {
        return list == null ? new JSONArray() : arrayToJsonArray(list.toArray());
    }

    /** Each byte becomes a number in the array, in order. */
    public static JSONArray byteToJsonArray(byte[] bytes) {
        JSONArray result = new JSONArray();
        if (bytes != null) {
            for (byte b : bytes) {
                result.put((int) b);
            }
        }
        return result;
    }

    public static byte[] intArrayToByteArray(int[] values) {
        byte[] result = new byte[values == null ? 0 : values.length];
        for (int i = 0; i < result.length; i++) {
            result[i] = (byte) values[i];
        }
        return result;
    }

    /** The elements as they stand in the array (JSONObject, String, Integer...). */
    @SuppressWarnings("unchecked")
    public static <T> ArrayList<T> toArrayList(JSONArray array) {
        ArrayList<T> list = new ArrayList<>();
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                list.add((T) array.get(i));
            }
        }
        return list;
    }

    public static <T> ArrayList<T> jsonArrayToArrayList(JSONArray array) {
        return toArrayList(array);
    }

    /** A new array holding the elements of the first array followed by those of the second. */
    public static JSONArray merge(JSONArray first, JSONArray second) {
        JSONArray result = new JSONArray();
        for (JSONArray array : new JSONArray[]{first, second}) {
            if (array != null) {
                for (int i = 0; i < array.length(); i++) {
                    result.put(array.get(i));
                }
            }
        }
        return result;
    }

    /** A new array without the element at index; the given array is left as it is. */
    public static JSONArray remove(JSONArray array, int index) {
        JSONArray result = new JSONArray();
        for (int i = 0; i < array.length(); i++) {
            if (i != index) {
                result.put(array.get(i));
            }
        }
        return result;
    }

    public static int[] toIntArray(JSONArray array) {
        int[] result = new int[array == null ? 0 : array.length()];
        for (int i = 0; i < result.length; i++) {
            result[i] = array.getInt(i);
        }
        return result;
    }

    public static ArrayList<Integer> toIntArrayList(JSONArray array) {
        ArrayList<Integer> list = new ArrayList<>();
        for (int value : toIntArray(array)) {
            list.add(value);
        }
        return list;
    }

    /** As toIntArrayList (numbers or numeric strings), but an entry that is not a number is skipped
     *  instead of failing the whole list. */
    public static ArrayList<Integer> toIntArrayListModified(JSONArray array) {
        ArrayList<Integer> list = new ArrayList<>();
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                try {
                    list.add(array.getInt(i));
                } catch (Exception e) {
                    // not a number: left out
                }
            }
        }
        return list;
    }

    public static Long[] toLongArray(JSONArray array) {
        Long[] result = new Long[array == null ? 0 : array.length()];
        for (int i = 0; i < result.length; i++) {
            result[i] = array.getLong(i);
        }
        return result;
    }

    /** The values of a collection (numbers or numeric strings) as Longs. */
    public static Long[] toLongArray(Collection<?> values) {
        return toLongArray(values == null ? null : new JSONArray(values));
    }

    public static ArrayList<Long> toLongArrayList(JSONArray array) {
        ArrayList<Long> list = new ArrayList<>();
        for (Long value : toLongArray(array)) {
            list.add(value);
        }
        return list;
    }

    public static String[] toStringArray(JSONArray array) {
        String[] result = new String[array == null ? 0 : array.length()];
        for (int i = 0; i < result.length; i++) {
            result[i] = String.valueOf(array.get(i));
        }
        return result;
    }
}
