/* Stand-in for the maker's licence reader class com.adventnet.tools.prevalent.DataClass: the details of a
 * licence file. Without the maker's key none can be verified, so it holds no licence key. */
package com.adventnet.tools.prevalent;

public class DataClass {

	public String getLicenseFileKey() {
		return null;
	}
}
