/*
 * Writes diagnostic snapshots of the running JVM into a logs directory one level above the working
 * directory. A heap dump is produced through the HotSpot diagnostic MXBean, and a text thread dump
 * is built from ThreadMXBean data. Each method returns true on success and false after logging an
 * exception. Files are named with the current millisecond time, so calls made at different
 * milliseconds produce separate files.
 */
package com.calvodex.rmp.admin;

import java.io.File;
import java.io.FileWriter;
import java.lang.management.ManagementFactory;
import java.lang.management.ThreadInfo;
import java.lang.management.ThreadMXBean;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.management.MBeanServer;

import org.json.JSONObject;

public class RMPDump {

	/**
	 * Holds the proxy created on the first heap dump and reused afterwards. It is typed as Object
	 * because the diagnostic interface is reached only through reflection.
	 */
	private static volatile Object hotspotMBean = null;

	public static boolean createHeapDump(){
		JSONObject heapDump = new JSONObject();
		try{
			if(hotspotMBean == null){
				String diagnostic = "com.sun.management:type=HotSpotDiagnostic";
				// Loading the interface by name means a JVM without it causes a
				// ClassNotFoundException here, and the method returns false.
				Class clazz = Class.forName("com.sun.management.HotSpotDiagnosticMXBean");
				MBeanServer server = ManagementFactory.getPlatformMBeanServer();
				hotspotMBean = ManagementFactory.newPlatformMXBeanProxy(server, diagnostic, clazz);
			}
			String fileName = System.getProperty("user.dir")+File.separator+File.separator+".."+File.separator+"logs"+File.separator+"java_pid_manual_"+System.currentTimeMillis()+".hprof";
			// Passing true to dumpHeap asks for only objects still reachable to be written.
			boolean live = true;
			Class clazz = Class.forName("com.sun.management.HotSpotDiagnosticMXBean");
			Method method = clazz.getMethod("dumpHeap", String.class, Boolean.TYPE);
			method.invoke(hotspotMBean, fileName, live);
		} 
		catch(Exception e){
			e.printStackTrace();
			Logger.getLogger(RMPDump.class.getName()).log(Level.SEVERE, null, e);
			return false;
		} 
		return true;
    }
	
	public static boolean createThreadDump(){
		JSONObject threadDump = new JSONObject();
		try{
			StringBuilder dump = new StringBuilder();
			Long time = System.currentTimeMillis();
			SimpleDateFormat format = new SimpleDateFormat("HH:mm:ss  yyyy:MM:dd");
			String lastmod = format.format(new Date(time));
			dump.append("$ Log is generated at "+lastmod);
		
			ThreadMXBean threadmxbean = ManagementFactory.getThreadMXBean();
			// A depth of Integer.MAX_VALUE captures each thread's full stack trace.
			ThreadInfo[] threadinfos = threadmxbean.getThreadInfo(threadmxbean.getAllThreadIds(), Integer.MAX_VALUE);
		
			for (ThreadInfo threadinfo : threadinfos) {
				// threads that ended after the id snapshot have no info
				if (threadinfo == null) {
					continue;
				}
				dump.append("\n\nThread Name:");
				dump.append('"');
				dump.append(threadinfo.getThreadName());
				dump.append("\" ");
				dump.append("\nThread ID:");
				dump.append('"');
				dump.append(threadinfo.getThreadId());
				dump.append("\" ");
				dump.append("\n java.lang.Thread.State: ");
				java.lang.Thread.State sta=threadinfo.getThreadState();
				dump.append(sta);
				
				StackTraceElement[] stacktraceElements = threadinfo.getStackTrace();
				for (StackTraceElement stacktraceElement : stacktraceElements) {
					dump.append("\n       at ");
					dump.append(stacktraceElement);
				}
			
				// Missing lock data is printed as a dash, so every thread block has the same
				// lines.
				String lockOwnername = (threadinfo.getLockOwnerName() != null) ? threadinfo.getLockOwnerName() : "-";
				String lockName = (threadinfo.getLockName() != null) ? threadinfo.getLockName() : "-";
				dump.append("\n Lock Owner Name:" + lockOwnername);
				dump.append("\n Lock Name:" + lockName);
				dump.append("\n\n");
			}
		
			// The false flag opens the file for overwrite rather than append. The millisecond
			// value used in the name is the same one formatted into the header.
			FileWriter write = new FileWriter(System.getProperty("user.dir")+File.separator+File.separator+".."+File.separator+"logs"+File.separator+"Thread_Dump_"+time+".txt", false);
			write.write(dump.toString());
			write.close();
		} 
		catch(Exception e){
			e.printStackTrace();
			Logger.getLogger(RMPDump.class.getName()).log(Level.SEVERE, null, e);
			return false;
		} 
		return true;
    }
}
