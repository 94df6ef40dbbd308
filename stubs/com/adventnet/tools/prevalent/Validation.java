/* Stand-in for the maker's licence reader class com.adventnet.tools.prevalent.Validation: puts a licence file
 * that passed validation in place as the install's licence file. */
package com.adventnet.tools.prevalent;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public class Validation {

	private static final Validation INSTANCE = new Validation();

	public static Validation getInstance() {
		return INSTANCE;
	}

	public boolean copyLicenseFile(String homeDir, String licenseFile) throws Exception {
		File target = new File(new File(homeDir, LUtil.getLicenseDir()), LUtil.LICENSE_FILE);
		Files.copy(new File(licenseFile).toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
		return true;
	}
}
