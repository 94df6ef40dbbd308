/* Stand-in for the maker's shared util class com.calvodex.me.util.NumberUtil (not served by any
 * registry): bit positions of int masks. */
package com.calvodex.me.util;

import java.util.ArrayList;

public class NumberUtil {

    /** The positions 0..highValue whose bit is set in mask, in ascending order. */
    public static Integer[] getOnePosition(int mask, int highValue) {
        ArrayList<Integer> positions = new ArrayList<>();
        for (int bit = 0; bit <= highValue && bit < 32; bit++) {
            if ((mask & (1 << bit)) != 0) {
                positions.add(bit);
            }
        }
        return positions.toArray(new Integer[0]);
    }

    /** The highest position 0..highValue whose bit is set in mask, or -1 when none is. */
    public static int getMaxSetBit(int mask, int highValue) {
        for (int bit = Math.min(highValue, 31); bit >= 0; bit--) {
            if ((mask & (1 << bit)) != 0) {
                return bit;
            }
        }
        return -1;
    }

    /** The mask value of that highest set bit (1 << position), or 0 when none is set. */
    public static int getMaxSetBitMaskValue(int mask, int highValue) {
        int bit = getMaxSetBit(mask, highValue);
        return bit < 0 ? 0 : 1 << bit;
    }
}
