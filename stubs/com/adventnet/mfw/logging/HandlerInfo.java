/* Stand-in for the maker's service frame class com.adventnet.mfw.logging.HandlerInfo: the settings of one
 * log handler whose files are archived (name, file prefix and suffix, log and archive folders, days between
 * archives, whether archiving is on, files to archive a day). */
package com.adventnet.mfw.logging;

public class HandlerInfo {

	private final String handlerName;
	private final String prefix;
	private final String suffix;
	private final String logDir;
	private final String archiveDir;
	private final int noOfDaysToArchive;
	private final boolean archiveEnabled;
	private final int maxFilesToArchive;

	public HandlerInfo(String handlerName, String prefix, String suffix, String logDir, String archiveDir, int noOfDaysToArchive, boolean archiveEnabled, int maxFilesToArchive) {
		this.handlerName = handlerName;
		this.prefix = prefix;
		this.suffix = suffix;
		this.logDir = logDir;
		this.archiveDir = archiveDir;
		this.noOfDaysToArchive = noOfDaysToArchive;
		this.archiveEnabled = archiveEnabled;
		this.maxFilesToArchive = maxFilesToArchive;
	}

	public String getHandlerName() {
		return handlerName;
	}

	public String getPrefix() {
		return prefix;
	}

	public String getSuffix() {
		return suffix;
	}

	public String getLogDir() {
		return logDir;
	}

	public String getArchiveDir() {
		return archiveDir;
	}

	public int getNoOfDaysToArchive() {
		return noOfDaysToArchive;
	}

	public boolean isArchiveEnabled() {
		return archiveEnabled;
	}

	public int getMaxFilesToArchive() {
		return maxFilesToArchive;
	}
}
