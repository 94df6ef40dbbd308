/* Stand-in for the maker's service frame interface com.adventnet.mfw.VersionHandler: gives the version
 * details of the install and says whether a backup's details fit it. */
package com.adventnet.mfw;

public interface VersionHandler {

	String getCurrentVersion();

	boolean isCompatible(String backupVersion);

	long getCurrentBuildNumber();
}
