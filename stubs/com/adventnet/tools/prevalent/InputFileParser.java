/* Stand-in for the maker's licence reader class com.adventnet.tools.prevalent.InputFileParser: takes a licence
 * file (an error when it is missing) and gives its DataClass. */
package com.adventnet.tools.prevalent;

import java.io.File;
import java.io.FileNotFoundException;

public class InputFileParser {

	private final DataClass dataClass;

	public InputFileParser(String licenseFile) throws FileNotFoundException {
		if (!new File(licenseFile).isFile()) {
			throw new FileNotFoundException("No licence file " + licenseFile);
		}
		dataClass = new DataClass();
	}

	public DataClass getDataClass() {
		return dataClass;
	}
}
