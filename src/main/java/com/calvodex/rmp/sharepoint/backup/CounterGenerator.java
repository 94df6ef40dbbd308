package com.calvodex.rmp.sharepoint.backup;

import java.io.File;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Hands out sequential ".dat" file paths under a folder, resuming from the highest existing number
 * after a restart.
 */
public class CounterGenerator
{
    private AtomicLong currentCounter;
    private String parentFolderPath, subFolderName;
    private boolean limitItemsPerFolder;

    private static final long START_COUNTER = 0;
    private static final long MAX_FILES_PER_FOLDER = 100000;

    /**
     * Constructor should call calculateCounter() to set the initial counter value.
     * This is the counter for each path where the data files are getting stored for a specific data type.
     * if directories does not have subfolder counter is stored as long variable for dat file object storage.
     */
  public CounterGenerator(String parentFolderPath, boolean limitItemsPerFolder) {
    this.parentFolderPath = parentFolderPath;
    this.limitItemsPerFolder = limitItemsPerFolder;
    if (limitItemsPerFolder) {
      checkSubFolder(false);
    }
    File tempFolderRef = new File(getTempFolderPathFromFilePath(parentFolderPath));
    if (!tempFolderRef.exists()) {
      tempFolderRef.mkdirs();
    }
    calculateCounter();
    checkMaxFileCount();
  }
  private static String getTempFolderPathFromFilePath(String filePath) {
    // Cuts the path just after "\spdata" (8 chars, +7 keeps the leading backslash) and appends
    // TempData; lookup ignores letter case and is Windows-separator specific.
    return filePath.substring(0, filePath.toLowerCase(Locale.ROOT).lastIndexOf("\\spdata\\") + 7) + File.separator + "TempData";
  }

    /**
     * If files per folder is to be limited it checks whether the current counter has reached max files per folder or not.
     * If reached calls checkSubFolder(true) to recalculate new sub folder and counter.
     */
    private void checkMaxFileCount() {
        // With 100000 files the counter equals the limit, so the next path moves to a new
        // subfolder and numbering restarts.
        if (limitItemsPerFolder && currentCounter.get() >= MAX_FILES_PER_FOLDER) {
            checkSubFolder(true);
            calculateCounter();
        }
    }

    /**
     * Calculates the counter value by travelling through the last files in the directory.
     * It is done primarily to set the right counter value after system restart.
     * For each new path (per data object) this method will be called only once.
     * After that counter will be incremented for each new data file.
     */
    private void calculateCounter()
    {
        String folderPath = getCurrentFolderPath();
        File file = new File(folderPath);
        if(!file.exists()){
            currentCounter = new AtomicLong(START_COUNTER);
            file.mkdirs();
        }
        else {
            File[] listOfFiles = file.listFiles();
            sortByNumber(listOfFiles);
            // Names that are not "<int>.<ext>" count as 0, so they sort first and never set the
            // resumed counter; an empty folder resumes at 0.
            int lastCounter = listOfFiles.length > 0 ? extractNumber(listOfFiles[listOfFiles.length-1].getName()) : 0;
            currentCounter = new AtomicLong(lastCounter);
        }
    }

    /**
     * @param forceCreateNewSubFolder is a boolean parameter indicates whether to create a new subfolder or set the current subfolder name to subfolderName
     *                                It sorts the subfolders based on the names. Then calculates the most recent folder's index.
     *                                If forceCreateNewSubFolder is set to true then increases the subfolder index by 1 and sets it to subfolderName variable
     *                                else it sets the most recent folder's index to subfolderName variable
     */
    private void checkSubFolder(boolean forceCreateNewSubFolder)
    {
        File parentFolderObj = new File(parentFolderPath);
        if(!parentFolderObj.exists())
        {
            // A missing parent folder starts at subfolder "1", the same index used when the parent
            // exists but has no subfolders.
            subFolderName = Long.toString(START_COUNTER + 1);
        }
        else
        {
            String[] directories = parentFolderObj.list((current, name) -> new File(current, name).isDirectory());
            // Subfolders are sorted numerically, not lexically, so "10" follows "9"; a non-numeric
            // directory name throws here.
            Arrays.sort(directories, Comparator.comparingInt(Integer::parseInt));
            // Forcing a new subfolder on an empty parent yields "2", since the fallback index is
            // already 1.
            long recentFolderIndex = directories.length > 0 ? Long.parseLong(directories[directories.length - 1]) : START_COUNTER + 1;
            subFolderName = Long.toString(forceCreateNewSubFolder ? recentFolderIndex + 1 : recentFolderIndex);
        }
    }

    /**
     *
     * @param files
     * Sorts the files present inside the folder based on the file names
     * For eg: Folder which contains files named as 1.dat, 2.dat, ...., 100.dat
     * This function sorts the files based on the numerical values present in the start of file names
     * Sorted as 1.dat, 2.dat, 3.dat, 4.dat, .... 100.dat
     */
    private void sortByNumber(File[] files)
    {
        Arrays.sort(files, (o1, o2) ->
        {
            int number1 = extractNumber(o1.getName());
            int number2 = extractNumber(o2.getName());
            // Subtraction cannot overflow here because extracted numbers are non-negative ints.
            return number1 - number2;
        });
    }

    private int extractNumber(String name)
    {
        int number = 0;
        try
        {
            int indexOfDot = name.lastIndexOf('.');
            String numberStr = name.substring(0,indexOfDot);
            number = Integer.parseInt(numberStr);
        }
        catch(Exception e)
        {
            number = 0;
        }
        return number;
    }

    /**
     * @return Returns the current folder path
     * For eg: after MAX_FILES_PER_FOLDER files are created, data file path should be ..\spData\Mon Jan 01 00:00:00 IST 2020\sharedocuments\2\
     * 1..2..3 is returned as subfolder
     */
    private String getCurrentFolderPath()
    {
        if(subFolderName != null)
        {
            // Assumes parentFolderPath already ends with a separator; the subfolder name is
            // appended directly.
            return parentFolderPath + subFolderName + File.separator;
        }
        else
        {
            return parentFolderPath;
        }
    }

    /**
     * @return Returns the generated file path
     * Adds one to current counter and .dat is added to form complete file name
     */
    public synchronized String generateNewFilePath()
    {
        // Checked before incrementing so a rollover happens on the call that would exceed the
        // limit; e.g. counter 100000 gives "<parent>2\1.dat" next.
        checkMaxFileCount();
        return getCurrentFolderPath() + currentCounter.incrementAndGet() + ".dat";
    }

}
