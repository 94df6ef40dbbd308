/*
 * Holds report entries either as loaded objects or as file paths. get loads a path entry from disk
 * with JRLoader on each access without replacing the stored path, and deleteJRFiles removes those
 * files.
 */
package com.calvodex.rmp.export;

import com.calvodex.rmp.common.LogWriter;
import com.zoho.framework.utils.FileUtils;

import java.io.File;
import java.util.ArrayList;

import net.sf.jasperreports.engine.util.JRLoader;

public class JRExportList extends ArrayList {

    @Override
    public Object get(int index) {
        Object obj = super.get(index);
        if(obj instanceof String){
            try {
                File jrFile = new File((String) obj);
                return JRLoader.loadObject(jrFile);
            } catch (Exception e) {
                // If loading fails, the raw path string is returned.
                LogWriter.office365.info("JRExportList.get"+e.getMessage()+e);
                return obj;
            }
        }
        return obj;
    }

    public void deleteJRFiles(){
        for(Object obj:this){
            if(obj instanceof String){
                FileUtils.deleteFile(new File((String) obj));
            }
        }
    }
}
