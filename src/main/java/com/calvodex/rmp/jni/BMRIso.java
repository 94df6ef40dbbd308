/*
 * Declares native routines that create and update a BMR ISO image. The static block loads the
 * library and initializes its class IDs, only logging failures. loadIsoLibrary repeats that
 * sequence and tells BMRDatabase whether it worked.
 */
package com.calvodex.rmp.jni;

import com.calvodex.rmp.bmr.configure.BMRDatabase;
import com.calvodex.rmp.common.LogWriter;

import java.util.Properties;

public class BMRIso {
    
    static {
        try {
            LogWriter.rmpJni.info("NativeManager loadLibrary : BMRIso.dll");
            System.loadLibrary("BMRIso");
            LogWriter.rmpJni.info("Calling Initialize classIDs from java in Static Block..");
            JNIInitializeClassIDs();
			LogWriter.rmpJni.info("Called Initialize classIDs from java in Static Block..");
        }
        catch (UnsatisfiedLinkError e) {
            LogWriter.rmpJni.severe("Unsatisfied link error: "+ LogWriter.getStackTrace(e));
        }catch (Exception e) {
            LogWriter.rmpJni.severe("Exception at BMRIso static block: "+ LogWriter.getStackTrace(e));
        }
    }

    private static native void JNIInitializeClassIDs();
    
    public static native Properties createIso(String bmrDrive, String pathToWriteBmrIso);
    
    public static native Properties updateIso(String bmrIsoFile);

    /**
     * Calling this first runs the static block. A repeated System.loadLibrary of the same name in
     * the same class loader is ignored, but JNIInitializeClassIDs runs again. setDLLDetails gets
     * true on success and false on a link error, and is not called on other exceptions.
     */
    public static void loadIsoLibrary() {
        try {    	
           LogWriter.rmpJni.info("NativeManager loadLibrary : BMRIso.dll");
           System.loadLibrary("BMRIso");
           LogWriter.rmpJni.info("Calling Initialize classIDs from java in Static Block..");
           JNIInitializeClassIDs();
           LogWriter.rmpJni.info("Called Initialize classIDs from java in Static Block..");
           BMRDatabase.setDLLDetails(true);
        } catch (UnsatisfiedLinkError e) {
            LogWriter.rmpJni.severe("Unsatisfied link error : "+LogWriter.getStackTrace(e));
            BMRDatabase.setDLLDetails(false);
        } catch (Exception e) {
            LogWriter.rmpJni.severe("EX : "+LogWriter.getStackTrace(e));
        }
    }    
}
