package com.calvodex.rmp.common;

import com.adventnet.mfw.logging.HandlerInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Archives the log files of the native log handlers (conf/native_logging.properties): for each
 * handler with archiving on, the files of its log folder named prefix*suffix and older than its
 * number of days are zipped into its archive folder, at most its files-per-day at a run, oldest
 * first, and then removed.
 */
public class NativeLogsArchiver
{
	/**
	 * Insertion order is kept, so handlers are archived in the order they were registered.
	 */
	private static final Map<String, HandlerInfo> HANDLERS = new LinkedHashMap<>();

	/** Registers a handler; a handler of the same name is replaced. */
	public static synchronized void addHandlerInfo(HandlerInfo handlerInfo)
	{
		HANDLERS.put(handlerInfo.getHandlerName(), handlerInfo);
	}

	public static synchronized void archiveLogs()
	{
		for (HandlerInfo handler : HANDLERS.values())
		{
			if (!handler.isArchiveEnabled())
			{
				continue;
			}
			try
			{
				// One handler's failure is logged and the remaining handlers still run.
				archive(handler);
			}
			catch (Exception e)
			{
				LogWriter.general.severe("NativeLogsArchiver: archiving the logs of " + handler.getHandlerName() + " failed: " + e);
			}
		}
	}

	private static void archive(HandlerInfo handler) throws Exception
	{
		File[] logs = new File(handler.getLogDir()).listFiles((dir, name) -> name.startsWith(handler.getPrefix()) && name.endsWith(handler.getSuffix()));
		// listFiles gives null when the log folder is missing or unreadable.
		if (logs == null)
		{
			return;
		}
		// Cutoff time: with 7 days, only files last modified more than 7 × 86,400,000 ms ago
		// qualify.
		long oldest = System.currentTimeMillis() - TimeUnit.DAYS.toMillis(handler.getNoOfDaysToArchive());
		List<File> toArchive = new ArrayList<>();
		for (File log : logs)
		{
			if (log.isFile() && log.lastModified() < oldest)
			{
				toArchive.add(log);
			}
		}
		if (toArchive.isEmpty())
		{
			return;
		}
		// Oldest first, so the cap below keeps the oldest files and the rest wait for later runs.
		toArchive.sort(Comparator.comparingLong(File::lastModified));
		if (toArchive.size() > handler.getMaxFilesToArchive())
		{
			// Copied because subList is only a view of the longer list.
			toArchive = new ArrayList<>(toArchive.subList(0, handler.getMaxFilesToArchive()));
		}

		File archiveDir = new File(handler.getArchiveDir());
		// isDirectory is checked first because mkdirs returns false for a folder that already
		// exists.
		if (!archiveDir.isDirectory() && !archiveDir.mkdirs())
		{
			throw new Exception("cannot create " + archiveDir);
		}
		String stamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
		File zip = new File(archiveDir, handler.getHandlerName() + "_" + stamp + ".zip");
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip)))
		{
			for (File log : toArchive)
			{
				out.putNextEntry(new ZipEntry(log.getName()));
				Files.copy(log.toPath(), out);
				out.closeEntry();
			}
		}
		// Files are deleted only once the zip stream has closed without error. A file that cannot
		// be deleted stops the loop, and it is zipped again on a later run.
		for (File log : toArchive)
		{
			Files.delete(log.toPath());
		}
		LogWriter.general.info("NativeLogsArchiver: archived " + Arrays.toString(toArchive.stream().map(File::getName).toArray()) + " into " + zip);
	}
}
