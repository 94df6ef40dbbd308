package com.calvodex.rmp.util.psexecutil;

/**
 * Result of a command run on a remote Windows host. The native PsExec call fills the fields of the
 * object it is handed; until it does, the exit code is -1 (not run) and both streams are empty.
 */
public class PSExecResponse {

    /**
     * There are no setters; the native call writes these fields directly, so their names and types
     * must stay as they are.
     */
    private int exitCode = -1;
    private String outputstream = "";
    private String errorstream = "";

    public int getExitCode() {
        return exitCode;
    }

    public String getOutputstream() {
        return outputstream;
    }

    public String getErrorstream() {
        return errorstream;
    }

    @Override
    public String toString() {
        return "PSExecResponse [exitCode=" + exitCode + ", outputstream=" + outputstream + ", errorstream=" + errorstream + "]";
    }
}
