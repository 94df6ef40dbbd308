package com.calvodex.rmp.util;

import java.util.ArrayList;
import java.util.BitSet;

/**
 * Conversions of the attribute and change masks that are stored and sent as byte arrays. Bit n of
 * a mask is bit n % 8 of byte n / 8.
 */
public class BitSetUtil {

	public static BitSet fromByteArray(byte[] bytes) {
		// A null array gives an empty mask.
		return bytes == null ? new BitSet() : BitSet.valueOf(bytes);
	}

	public static byte[] bitSetToByteArray(BitSet bitSet) {
		// toByteArray drops trailing zero bytes. Example: bits 0 and 9 give the bytes {1, 2}, and
		// an empty mask gives no bytes.
		return bitSet == null ? new byte[0] : bitSet.toByteArray();
	}

	/**
	 * The positions of the set bits in ascending order; none for a null mask.
	 */
	public static ArrayList<Integer> getSetBits(BitSet bitSet) {
		ArrayList<Integer> setBits = new ArrayList<>();
		if (bitSet != null) {
			// nextSetBit returns -1 after the last set bit, which ends the loop.
			for (int i = bitSet.nextSetBit(0); i >= 0; i = bitSet.nextSetBit(i + 1)) {
				setBits.add(i);
			}
		}
		return setBits;
	}
}
