/*
 * Wraps java.io.File, NIO and Commons IO calls for clearing, recursively deleting, copying,
 * creating and moving directories. Most methods catch exceptions, log them through
 * LogWriter.general and report failure as false or null rather than throwing; copyDir passes
 * IOException on.
 */
package com.calvodex.rmp.util.winutil;

import com.calvodex.rmp.common.LogWriter;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;

import org.apache.commons.io.FileUtils;

/* Util functions related to files and directories.
*/
public class DirectoryUtil {

	//Only checks whether the path is an existing directory
	public static boolean emptyDirectory(String folderName)
	{
		boolean chkDir = false;
		File folder = new File(folderName);
		if(folder.isDirectory())
			chkDir =true;
		return chkDir;
	}
	
	public static boolean emptyDirectory(File folder)
	{
		
		if(folder.isDirectory())
			deleteDirectory(folder);
		// Recreates the directory after deletion; mkdirs returns false if the path still exists,
		// for instance when some content could not be deleted.
		return folder.mkdirs();
	}
	
	public static void deleteDirectories(ArrayList<String> folders)
	{
		for(int count = 0; count < folders.size(); count++)
			deleteDirectory(folders.get(count));
	}
	
	
	public static boolean deleteDirectory(String folderName) {
		return deleteDirectory(new File(folderName));
	}

	public static boolean deleteDirectory(File file) {
		// null gives false, while a path that does not exist counts as already deleted and gives
		// true.
		if (file != null) {
			if (!file.exists()) {
				return true;
			} else {
				return deleteDir(file);
			}
		} else {
			return false;
		}
	}
	
	/**
	 * Deletes depth first: the children, then the directory itself once list shows it empty. true
	 * means no exception was thrown; whether each File.delete succeeded is not part of the result.
	 */
	private static boolean deleteDir(File file) {
		try {
			if (file.isDirectory()) {
				if (file.list().length == 0) {
					file.delete();
				} else {
					String files[] = file.list();
					for (String temp : files) {
						File fileDelete = new File(file, temp);
						deleteDir(fileDelete);
					}
					if (file.list().length == 0) {
						file.delete();
					}
				}
			} else {
				file.delete();
			}
			return true;
		} catch (Exception e) {
			LogWriter.general.severe("Directory Util : "+e + LogWriter.getStackTrace(e));
			e.printStackTrace();
		}
		return false;
	}
	
	public static void copyDir(File sourceDir,File targetDir) throws IOException
	{
		FileUtils.copyDirectory(sourceDir,targetDir);
	}
	
	public static void copyDir(String sourceDir,String targetDir) throws IOException
	{
		FileUtils.copyDirectory(new File(sourceDir),new File(targetDir));
	}
	
	public static File createFile(File file, String subDir) {
		try {
			// Only builds the path object; nothing is created on disk.
			return new File(file, subDir);
		} catch (Exception e) {
			LogWriter.general.severe("Directory Util : "+e + LogWriter.getStackTrace(e));
		}
		return null;
	}
	
	public static boolean createDirectoryIfNotExists(String dir)
	{
		try {
			return createDirectoryIfNotExists(new File(dir));
		} catch (Exception e) {
			LogWriter.general.severe("Directory Util : "+e + LogWriter.getStackTrace(e));
		}
		return false;
	}
	
	public static boolean createDirectoryIfNotExists(File newDir) {
		try {
			// An existing directory counts as success; mkdirs also creates missing parents.
			if(newDir.isDirectory())
				return true;
			else
				return newDir.mkdirs();
		} catch (Exception e) {
			LogWriter.general.severe("Directory Util : "+e + LogWriter.getStackTrace(e));
		}
		return false;
	}

	public static boolean renameDirectory(File sourceDir, File destDir) {
		try {
			// REPLACE_EXISTING overwrites an existing file or empty directory at the target; a
			// non-empty target directory makes the move throw, giving false.
			Files.move(sourceDir.toPath(), destDir.toPath(),
					StandardCopyOption.REPLACE_EXISTING);
			return true;
		} catch (Exception e) {
			LogWriter.general.severe("Directory Util : "+e + LogWriter.getStackTrace(e));
		}
		return false;
	}
	
	public static File findDirectory(File baseDir, int directoryIndex) {
		try {
			String[] names = baseDir.list();
			if (names == null || names.length < 1)
				return null;
			// Returns the first subdirectory in the order File.list gives names, which that method
			// does not specify.
			for (String name : names) {
				File foundDir = new File(baseDir, name);
				if (foundDir.isDirectory())
					return foundDir;
			}
		} catch (Exception e) {
			LogWriter.general.severe("Directory Util : "+e + LogWriter.getStackTrace(e));
		}
		return null;
	}
	
}
