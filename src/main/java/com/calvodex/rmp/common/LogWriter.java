/*
 * Provides process-wide named java.util.logging loggers as static fields, plus three helpers. One
 * turns a throwable's stack trace into a string, one times log lines against the previous timing
 * call, and one samples frequent messages. The timing and sampling helpers keep their state in
 * static fields shared by every caller.
 */
package com.calvodex.rmp.common;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Date;
import java.util.logging.Logger;

public class LogWriter {

    /**
     * Start point for logDuration's first measurement; it is set when the class loads and moved
     * forward on each call.
     */
    public static Date logDate = new Date();

    private static final int periodicLogCount = 50;
    private static long periodicCounter = 0;

    public static Logger backup = Logger.getLogger("backup");
    public static Logger general = Logger.getLogger("general");
    public static Logger recovery = Logger.getLogger("recovery");
    public static Logger dashboard = Logger.getLogger("dashboard");
    public static Logger portal = Logger.getLogger("portal");
    public static Logger clientSync = Logger.getLogger("clientsync");
    public static Logger gpo = Logger.getLogger("gpo");
    public static Logger rmpJni = Logger.getLogger("rmpJni");
    public static Logger adsDBSyncLogger = Logger.getLogger("ADSDBSyncLogger");
	public static Logger virtual = Logger.getLogger("virtual");
    public static Logger bmr=Logger.getLogger("bmr");

	public static Logger office365 = Logger.getLogger("o365");
	public static Logger sharepoint = Logger.getLogger("sp");

    public static Logger spJni = Logger.getLogger("spJni");
    public static Logger o365Jni = Logger.getLogger("o365Jni");
    public static Logger elasticsearch = Logger.getLogger("es");
    public static Logger exchpowershell = Logger.getLogger("exchpowershell");
    public static Logger storageJni = Logger.getLogger("storageJni");
	public static Logger azure = Logger.getLogger("azure");
	public static Logger gsuite = Logger.getLogger("gsuite");

	public static Logger esArchive = Logger.getLogger("esArchive");
	public static Logger workdrive = Logger.getLogger("workdrive");

	/**
	 * Prints the trace into an in-memory writer and returns the text, so it can be appended to a
	 * log message.
	 */
	public static String getStackTrace(final Throwable throwable) {
        final StringWriter sWriter = new StringWriter();
        final PrintWriter pWriter = new PrintWriter(sWriter, true);
        throwable.printStackTrace(pWriter);
        return sWriter.getBuffer().toString();
    }

    /**
     * Logs, at FINEST on the gpo logger, the milliseconds since the previous call. For example, a
     * previous call at 1000 and now at 1250 gives Duration : 250.
     */
    public static void logDuration(String log)
    {
        Date now = new Date();
        gpo.finest(log+" \nDuration : "+(now.getTime() - logDate.getTime()));
        logDate = now;
    }

    /**
     * The counter is shared across all loggers, so the given logger writes, at FINE, only on every
     * 50th call overall. Calls 50, 100 and 150 log; the rest are dropped.
     */
    public static void periodicLog(Logger logger, String logString)
    {
        periodicCounter++;
        if(periodicCounter % periodicLogCount == 0)
        {
            logger.fine(logString);
        }
    }
}
