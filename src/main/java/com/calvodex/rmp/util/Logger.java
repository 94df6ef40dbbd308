/*
 * Wraps one java.util.logging logger and prefixes messages with the caller's simple class name,
 * method and source line, read from a freshly built stack trace whose element [1] is the frame
 * that called the logging method. Three shared instances write to LogWriter's general, gsuite and
 * workdrive loggers, and the private constructor keeps them the only instances. Exception methods
 * log either the full stack trace or, in logException, one line with the exception and a single
 * location.
 */
package com.calvodex.rmp.util;

import com.calvodex.rmp.common.LogWriter;

public class Logger {
    public static final Logger GENERAL_LOGGER = new Logger(LogWriter.general);
    public static final Logger GSUITE_LOGGER = new Logger(LogWriter.gsuite);
    public static final Logger WORKDRIVE_LOGGER = new Logger(LogWriter.workdrive);
    private final java.util.logging.Logger loggerObject;
    
    private Logger(java.util.logging.Logger loggerObject) {
        this.loggerObject = loggerObject;
    }
    
    public void logExceptionStackTrace(Throwable exception) {
        String label = "";
        // Element 0 is this method itself, so element 1 is its caller; calling through another
        // helper would label that helper instead.
        StackTraceElement stackTraceElement = new java.lang.Exception().getStackTrace()[1];
        // Keeps only the simple class name, e.g. "com.calvodex.rmp.util.FileUtil" gives
        // "FileUtil".
        String[] temp = stackTraceElement.getClassName().split("\\.");
        String className = temp[temp.length - 1];
        String methodName = stackTraceElement.getMethodName();
        int lineNumber = stackTraceElement.getLineNumber();
        label = className + "." + methodName + "(" + lineNumber + ")";
        loggerObject.severe("Exception in " + label + ":\n" + LogWriter.getStackTrace(exception));
    }
    
    public void logExceptionStackTrace(Object label, Throwable exception) {
        // Only an empty label triggers the caller lookup; a null label becomes the text "null"
        // through String.valueOf and is printed as is.
        if("".equalsIgnoreCase(String.valueOf(label))){
            StackTraceElement stackTraceElement = new java.lang.Exception().getStackTrace()[1];
            String[] temp = stackTraceElement.getClassName().split("\\.");
            String className = temp[temp.length - 1];
            String methodName = stackTraceElement.getMethodName();
            int lineNumber = stackTraceElement.getLineNumber();
            label = className + "." + methodName + "(" + lineNumber + ")";
        }
        loggerObject.severe("Exception in " + label + ":\n" + LogWriter.getStackTrace(exception));
    }
    
    /**
     * Logs only the exception's toString and the first frame of its own trace inside
     * com.calvodex.rmp, not the full stack trace. With no such frame, the location prints as
     * "null.null(0)".
     */
    public void logException(Throwable exception) {
        String label = "";
        StackTraceElement stackTraceElement = new java.lang.Exception().getStackTrace()[1];
        String[] temp = stackTraceElement.getClassName().split("\\.");
        String className = temp[temp.length - 1];
        String methodName = stackTraceElement.getMethodName();
        int lineNumber = stackTraceElement.getLineNumber();
        label = className + "." + methodName + "(" + lineNumber + ")";
    
        String className1 = null;
        String methodName1 = null;
        int lineNumber1 = 0;
        // Frames run from the throw point outward, so the first match is the innermost
        // com.calvodex.rmp frame, e.g. an exception thrown inside a library call made from
        // FileUtil.copy reports FileUtil.copy.
        for(StackTraceElement stackTraceElement1: exception.getStackTrace()){
            if(!stackTraceElement1.getClassName().startsWith("com.calvodex.rmp.")){
                continue;
            }
            String[] temp1 = stackTraceElement1.getClassName().split("\\.");
            className1 = temp1[temp1.length - 1];
            methodName1 = stackTraceElement1.getMethodName();
            lineNumber1 = stackTraceElement1.getLineNumber();
            break;
        }
        loggerObject.severe("Exception in " + label + ":\n" + exception + " at " + className1 + "." + methodName1 + "(" + lineNumber1 + ")");
    }
    
    /**
     * Same output as logException(Throwable), except that a non-empty label replaces the caller
     * location.
     */
    public void logException(Object label, Throwable exception) {
        if("".equalsIgnoreCase(String.valueOf(label))){
            StackTraceElement stackTraceElement = new java.lang.Exception().getStackTrace()[1];
            String[] temp = stackTraceElement.getClassName().split("\\.");
            String className = temp[temp.length - 1];
            String methodName = stackTraceElement.getMethodName();
            int lineNumber = stackTraceElement.getLineNumber();
            label = className + "." + methodName + "(" + lineNumber + ")";
        }
        String className = null;
        String methodName = null;
        int lineNumber = 0;
        for(StackTraceElement stackTraceElement1: exception.getStackTrace()){
            if(!stackTraceElement1.getClassName().startsWith("com.calvodex.rmp.")){
                continue;
            }
            String[] temp1 = stackTraceElement1.getClassName().split("\\.");
            className = temp1[temp1.length - 1];
            methodName = stackTraceElement1.getMethodName();
            lineNumber = stackTraceElement1.getLineNumber();
            break;
        }
        loggerObject.severe("Exception in " + label + ":\n" + exception + " at " + className + "." + methodName + "(" + lineNumber + ")");
    }
    
    /**
     * Logs at INFO as "API Called: Class.method(line)", adding ": " and the messages joined with
     * ", " when any are given.
     */
    public void logAPICall(String...message){
        StackTraceElement stackTraceElement = new java.lang.Exception().getStackTrace()[1];
        String[] temp = stackTraceElement.getClassName().split("\\.");
        String className = temp[temp.length-1];
        String methodName = stackTraceElement.getMethodName();
        int lineNumber = stackTraceElement.getLineNumber();

        loggerObject.info("API Called: " + className + "."+ methodName + "(" + lineNumber + ")"
        + (message.length>0 ? (": " + String.join(", ", message)) : "") );
    }
    
    /**
     * Same format as logAPICall, with the prefix "API Call Completed:".
     */
    public void logAPICompletion(String...message){
        StackTraceElement stackTraceElement = new java.lang.Exception().getStackTrace()[1];
        String[] temp = stackTraceElement.getClassName().split("\\.");
        String className = temp[temp.length-1];
        String methodName = stackTraceElement.getMethodName();
        int lineNumber = stackTraceElement.getLineNumber();

        loggerObject.info("API Call Completed: " + className + "."+ methodName + "(" + lineNumber + ")"
                + (message.length>0 ? (": " + String.join(", ", message)) : "") );
    }
    
    /**
     * Caller location followed by the optional joined messages at INFO; logSevere writes the same
     * at SEVERE.
     */
    public void logInfo(String... message) {
        StackTraceElement stackTraceElement = new java.lang.Exception().getStackTrace()[1];
        String[] temp = stackTraceElement.getClassName().split("\\.");
        String className = temp[temp.length - 1];
        String methodName = stackTraceElement.getMethodName();
        int lineNumber = stackTraceElement.getLineNumber();

        loggerObject.info(className + "." + methodName + "(" + lineNumber + ")"
                + (message.length > 0 ? (": " + String.join(", ", message)) : ""));
    }
    
    public void logSevere(String... message) {
        StackTraceElement stackTraceElement = new java.lang.Exception().getStackTrace()[1];
        String[] temp = stackTraceElement.getClassName().split("\\.");
        String className = temp[temp.length - 1];
        String methodName = stackTraceElement.getMethodName();
        int lineNumber = stackTraceElement.getLineNumber();

        loggerObject.severe(className + "." + methodName + "(" + lineNumber + ")"
        + (message.length > 0 ? (": " + String.join(", ", message)) : ""));
    }
    
    /**
     * Adds no caller location. Only the exact lowercase "severe" selects SEVERE; every other
     * level, "SEVERE" included, logs at INFO, and level must not be null.
     */
    public void logMessage(String level, String... message) {
        String msg = message.length > 0 ? String.join(", ", message) : "";
        if(level.equals("severe"))
            loggerObject.severe(msg);
        else
            loggerObject.info(msg);
    }
}
