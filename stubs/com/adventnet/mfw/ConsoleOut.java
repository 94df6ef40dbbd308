/* Stand-in for the maker's service frame class com.adventnet.mfw.ConsoleOut: prints messages of the
 * command-line tools to the console. */
package com.adventnet.mfw;

public class ConsoleOut {

	public static void println(String message) {
		System.out.println(message);
	}
}
