package com.calvodex.rmp.util;

public class MathUtil {

	/**
	 * The least common multiple of the given positive numbers; 1 for none.
	 */
	public static int leastCommonMultiple(Integer[] numbers) {
		int lcm = 1;
		for (Integer number : numbers) {
			// Dividing before multiplying keeps the intermediate value small; 4 and 6 give 4 / 2 *
			// 6 = 12. Overflow wraps silently.
			lcm = lcm / greatestCommonDivisor(lcm, number) * number;
		}
		return lcm;
	}

	private static int greatestCommonDivisor(int a, int b) {
		while (b != 0) {
			int t = a % b;
			a = b;
			b = t;
		}
		return a;
	}
}
