/*
 * Generates names "0", "1", "2" and so on inside one directory, appending " (1)", " (2)" while a
 * name already exists there.
 */
package com.calvodex.rmp.util;

import java.io.File;

public class FileNameGenerator {
    private int fileNameCounter = 0;
    private final String path;

    public FileNameGenerator(String path){
        this.path = path;
        GeneralUtil.createDirectory(new File(path).getAbsoluteFile());
    }
    /**
     * The counter rises once per call even when a suffix is used, so if "0" exists this returns "0
     * (1)" and the next call tries "1".
     */
    public synchronized String generateFileName() {
        String fileName = String.valueOf(fileNameCounter);
        String modifiedFileName = fileName;
        File file = new File(path,modifiedFileName);
        int index = 1;
        while(file.exists()){
            modifiedFileName = fileName + " (" + index++ + ")";
            file = new File(path,modifiedFileName);
        }
        fileNameCounter++;
        return modifiedFileName;    
    }

}
