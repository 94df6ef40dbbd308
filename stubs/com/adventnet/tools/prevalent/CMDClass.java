/* Stand-in for the maker's licence reader class com.adventnet.tools.prevalent.CMDClass: the users a licence
 * file is issued to. The stand-in reads no licence, so it knows of none. */
package com.adventnet.tools.prevalent;

import java.util.Vector;

public class CMDClass {

	public Vector<String> getUserList(String licenseFile) {
		return new Vector<String>();
	}
}
