/* Stand-in for the maker's licence reader class com.adventnet.tools.prevalent.ConsoleOut: prints messages to
 * the console. */
package com.adventnet.tools.prevalent;

public class ConsoleOut {

	public static void println(String message) {
		System.out.println(message);
	}
}
