/*
 * Static helpers for file work: permission checks, text and stream copying, loading properties,
 * creating and deleting files and directories, reading a whole file into a string, and locking
 * through a FileChannel. Most methods report failure by returning false or null and logging or
 * printing the exception instead of throwing; fileToString instead lets IOException propagate.
 * getLockForFile and releaseLock form a pair: the caller opens the channel, takes the lock, then
 * hands both to releaseLock, which releases the lock before closing the channel.
 */
package com.calvodex.rmp.util;

import com.calvodex.rmp.common.LogWriter;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Properties;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;

public class FileUtil {
    static private java.util.logging.Logger logger = LogWriter.general;
    
    /**
     * Upper bound in milliseconds (60 000, one minute) on how long getLockForFile keeps retrying
     * when waitIfLocked is true.
     */
    private static final long FILE_LOCK_TIMEOUT = 60L * 1000L;
    
    /**
     * Returns true only if the path exists, is a regular file or a directory, and is both readable
     * and writable; the first failed check logs its reason at FINE and returns at once, and copy
     * uses this as the gate for its source.
     */
    public static boolean isEveryThingOk(File file) {
        if (!file.exists()) {
            logger.fine("The File: " + file + " does not exist");
            return false;
        }
        if (!file.isFile() && !file.isDirectory()) {
            logger.fine(file + " : is not a file / directory");
            return false;
        }
        if (!file.canRead()) {
            logger.fine("The File: " + file + " does not have read permission");
            return false;
        }
        if (!file.canWrite()) {
            logger.fine("The File: " + file + " does not have write permission");
            return false;
        }
        return true;
    }
    
    /**
     * Copies text line by line, so every line in the target, the last included, ends in CRLF
     * whatever the source used, and characters pass through the platform default charset; returns
     * false if the source fails isEveryThingOk or any I/O step throws.
     */
    public static boolean copy(String fromFileName, String toFileName) {
        boolean ret = false;
        File fromFile = new File(fromFileName);
        File toFile = new File(toFileName);
        FileReader inputFileReader = null;
        FileWriter outFileWriter = null;
        if (!isEveryThingOk(fromFile))
            return ret;
        
        try {
            // A directory target means copy into it under the source's name, e.g. copying a/x.txt
            // to dir writes dir/x.txt.
            if (toFile.isDirectory())
                toFile = new File(toFile, fromFile.getName());
            
            inputFileReader = new FileReader(fromFile);
            BufferedReader bfre = new BufferedReader(inputFileReader);
            String Inline = null;
            String wholefile = "";
            while ((Inline = bfre.readLine()) != null) {
                wholefile += (Inline + "\r\n");
            }
            // FileWriter truncates an existing target, so any file already at that path is
            // replaced.
            outFileWriter = new FileWriter(toFile);
            outFileWriter.write(wholefile);
            ret = true;
            
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            try {
                if (inputFileReader != null)
                    inputFileReader.close();
                
                if (outFileWriter != null)
                    outFileWriter.close();
                
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        return ret;
    }
    
    /**
     * Both streams are closed whether or not the copy worked and close failures are ignored, so
     * the result reflects only the copy itself.
     */
    public static boolean copyAndCloseStreams(InputStream input, OutputStream output) {
        boolean success = true;
        try {
            IOUtils.copy(input, output);
        }
        catch (Exception ex) {
            success = false;
        }
        try {
            input.close();
        } catch (Exception e) {
        }
        try {
            output.close();
        } catch (Exception e) {
        }
        return success;
    }
    
    /**
     * <p>Check to whether a file exists or not.</p>
     * @param file File object to be checked.
     * @return true if the file exists.
     */
    public static boolean exists(File file) {
        return file.exists();
    }
    
    /**
     * <p>To get all properties.</p>
     * @param filePath Absolute file path.
     * @return Properties if loaded successfully.
     */
    public static final Properties getProperties(String filePath) {
        // On a read failure this is still returned, empty or partly filled, never null.
        Properties prop = new Properties();
        InputStream input = null;
        try {
            input = new FileInputStream(filePath);
            prop.load(input);
        } catch (IOException ex) {
            logger.severe("Exception while reading properties of filePath " + filePath + " ex : " + ex);
        } finally {
            if (input != null) {
                try {
                    input.close();
                } catch (IOException ex) {
                    logger.severe("Exception while reading properties of filePath " + filePath + " ex : " + ex);
                }
            }
        }
        return prop;
    }
    /**
     * <p>To create a file.</p>
     * @param file File object.
     * @return true if file is created successfully.
     */
    public static boolean createFile(File file){
    	try {
	    	if(file.exists()){
	    		return true;
	    	}
	    	// Parent directories are created first; GeneralUtil.createDirectory signals success
	    	// with a null message, and any non-null message returns false before the file is
	    	// created.
	    	String directoryCreationErrorMessage = GeneralUtil.createDirectory(file.getAbsoluteFile().getParentFile());
			if(directoryCreationErrorMessage != null){
				return false;
			}
			return file.createNewFile();
    	} catch (IOException e) {
			return false;
		}
    }
    /**
     * <p>Make new directory.</p>
     * @param file File object.
     * @return true if directory created successfully.
     */
    public static boolean makeDirectory(File file){
    	return file.mkdir();
    }

	/**
	 * Tries for a lock over the whole file (position 0, length Long.MAX_VALUE), shared when
	 * onlyRead is true. With waitIfLocked false it makes one attempt, still sleeping two seconds
	 * after a failed one; otherwise it retries every two seconds until success or
	 * FILE_LOCK_TIMEOUT, about 30 attempts. Returns null on timeout or when tryLock throws, e.g.
	 * when this JVM already holds an overlapping lock.
	 */
	public static FileLock getLockForFile(FileChannel channel, String fileName, boolean onlyRead, boolean waitIfLocked) {
		FileLock fileLock = null;
		logger.info("Try lock for  "+ fileName);
		long startTime = System.currentTimeMillis();
		try {
			do {
				fileLock = channel.tryLock(0, Long.MAX_VALUE, onlyRead);
				if (fileLock == null) {
					try {
						Thread.sleep(2 * 1000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			} while (fileLock == null && (System.currentTimeMillis() - startTime) < FILE_LOCK_TIMEOUT && waitIfLocked);
			
		} catch (Exception e) {
			logger.severe("Exception in getting lock for  "+ fileName+": "+e);
		} 
		if (fileLock != null)
			logger.info("Got lock for  "+ fileName);
		return fileLock;
	}

	/**
	 * Either argument may be null; the lock is released before the channel is closed, and a
	 * failure in one step does not skip the other.
	 */
	public static void releaseLock(FileLock lock, FileChannel channel, String filename) {
		if (lock != null) {
			try {
				lock.release();
				logger.info("Lock Released for  "+ filename);
			} catch (IOException e) {
				logger.severe("Failed to release lock for "+filename+": "+e);
			}

		}
		if (channel != null) {
			try {
				channel.close();
				logger.info("Channel Released for  "+ filename);
			} catch (IOException e) {
				logger.severe("Failed to close channel "+filename+": "+e);
			}
		}
	}

	public static String fileToString(String fileName) throws IOException {
		return fileToString(fileName, false);
	}
	/**
	 * Lines are joined with no separator, so lines "a" and "b" come back as "ab"; unless consider
	 * is true, lines whose first two characters are // are dropped, while a line with spaces
	 * before // is kept.
	 */
	public static String fileToString(String fileName, boolean consider) throws IOException {
		StringBuilder fileStringBuilder = new StringBuilder();
		try (FileReader fileReader = new FileReader(new File(fileName));
			BufferedReader bufferedReader = new BufferedReader(fileReader)) {
			String line;
			while ((line = bufferedReader.readLine()) != null) {
				if(!consider && line.startsWith("//")) {
					continue;
				}
				fileStringBuilder.append(line);
			}
		}
		return fileStringBuilder.toString();
	}

	/**
	 * <p>Deletes the file at the given path if it exists.</p>
	 * @param filePath path of the file to delete.
	 * @return true if the file was deleted.
	 */
	public static boolean deleteFile(String filePath) {
		try {
			Path path = Paths.get(filePath);
			// Returns false both when nothing existed at the path and when deletion throws, e.g.
			// on a non-empty directory.
			return Files.deleteIfExists(path);
		} catch (Exception ex) {
			ex.printStackTrace();
			return false;
		}
	}

	/**
	 * Deletes the directory and everything under it; a path that does not exist counts as success.
	 */
	public static boolean deleteDirectory(String path){
		try{
			File file = new File(path);
			if(file.exists()){
				FileUtils.deleteDirectory(file);
			}
			return true;
		}catch(Exception ex){
			ex.printStackTrace();
			return false;
		}
	}
}
