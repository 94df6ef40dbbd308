/*
 * Reads and writes the local Elasticsearch YAML configuration as plain lines. editFile rewrites a
 * file in place under a file lock, replacing lines by prefix. readConfFile pulls a single "key:
 * value" entry and first creates the default local config when the file is absent.
 * createLocalESConfigFile writes that default once, from node properties and ESUtil host and port
 * fields, and removes a partly written file on error.
 */
package com.calvodex.rmp.es;

import com.calvodex.rmp.common.LogWriter;
import com.calvodex.rmp.es.node.NodeConfiguration;
import com.calvodex.rmp.util.FileUtil;
import com.calvodex.rmp.util.RmpPaths;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.RandomAccessFile;
import java.nio.channels.Channels;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.logging.Logger;

import org.apache.commons.io.FileUtils;

public class ESFileUtil
{
	/**
	 * All messages go to the shared Elasticsearch log.
	 */
	private static Logger logger = LogWriter.elasticsearch;
	
	/**
	 * Replaces each line that starts with a map key with the mapped value, treated as the whole
	 * new line. It appends the path.repo value when no such line exists. Returns false when the
	 * lock cannot be taken or on any error.
	 */
	public static boolean editFile(String fileName, HashMap<String,String> valuesToBeUpdated)
	{
		FileLock lock = null;
		FileChannel channel = null;
		InputStream inputStream = null;
		BufferedReader bufferedReader = null;
		OutputStream outputStream = null;
		OutputStreamWriter outputStreamWriter = null;
		try
		{
		    RandomAccessFile file = new RandomAccessFile(fileName, "rw");
		    channel = file.getChannel();
		    // Without the lock the file is left untouched, so no two writers rewrite it at once.
		    lock = FileUtil.getLockForFile(channel,fileName, false, true);
		    if(lock == null)
		    {
		    	logger.severe("Failed to get lock on file. Not updating "+fileName);
		    	return false;
		    }

		    channel = channel.position(0);
		    inputStream = Channels.newInputStream(channel);
		    bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
		    String line;
		    // The capacity is only a size hint for the builder: the file length plus the lengths
		    // of all replacement lines.
		    Long capacity = channel.size();
		    for(String searchText : valuesToBeUpdated.keySet())
		    capacity += valuesToBeUpdated.get(searchText).length();
		    StringBuilder outputString = new StringBuilder(capacity.intValue());
		    boolean hasPathDotRepoEntry = false;
		    while ((line = bufferedReader.readLine()) != null)
		    {
		    	// Only the first matching key replaces a line, and HashMap iteration order decides
		    	// which key is tried first when prefixes overlap.
		    	for(String searchText : valuesToBeUpdated.keySet())
				{
					if(line.startsWith(searchText))
					{
						line = valuesToBeUpdated.get(searchText);
						break;
					}
				}
		    	// The check runs after replacement, so a replaced line counts when its new value
		    	// starts with path.repo.
		    	if(line.startsWith("path.repo"))
					hasPathDotRepoEntry = true;
		    	outputString.append(line).append("\n");
		    }
		    if(!hasPathDotRepoEntry && valuesToBeUpdated.containsKey("path.repo"))
			{
				line = valuesToBeUpdated.get("path.repo");
				outputString.append(line).append("\n");
			}
		    channel = channel.position(0);
		    // The file is truncated before the rewrite; otherwise a shorter result would leave
		    // stale bytes at the end.
		    file.setLength(0);
		    outputStream = Channels.newOutputStream(channel);
		    outputStreamWriter = new OutputStreamWriter(outputStream,StandardCharsets.UTF_8);
		    outputStreamWriter.write(outputString.toString());
	        outputStreamWriter.flush();
		    return true;
		}
		catch(Exception e)
		{
			logger.severe("Edit failed for "+fileName+": "+LogWriter.getStackTrace(e));
			return false;
		}
		finally
		{
		    // The lock is released before the streams close, and only while the channel is still
		    // open.
		    if(channel != null && channel.isOpen()) {
                FileUtil.releaseLock(lock, channel, fileName);
            }
            if(inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    logger.severe("Exception: "+LogWriter.getStackTrace(e));
                }
            }
		    if(bufferedReader != null) {
                try {
                    bufferedReader.close();
                } catch (IOException e) {
                    logger.severe("Exception: "+LogWriter.getStackTrace(e));
                }
            }
		    if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (IOException e) {
                    logger.severe("Exception: "+LogWriter.getStackTrace(e));
                }
            }
            if (outputStreamWriter != null) {
                try {
                    outputStreamWriter.close();
                } catch (IOException e) {
                    logger.severe("Exception: "+LogWriter.getStackTrace(e));
                }
            }
		}
	}
	
	/**
	 * Returns the text after the first ": " on the first line containing the key followed by ": ".
	 * For example, "http.port: 9200" with key "http.port" gives "9200". Returns null when no line
	 * matches or on error.
	 */
	public static String readConfFile(String filePath,String key){
        BufferedReader bufferedReader = null;
	    String value = null;
	    try{
	        // A missing file triggers creation of the default config at the fixed local path, not
	        // at filePath.
	        if (!new File(filePath).exists()){
	            createLocalESConfigFile();
            }
            bufferedReader = new BufferedReader(new FileReader(filePath));
	        String line;
	        while ((line=bufferedReader.readLine())!=null){
	            if (line.contains(key + ": ")){
	                // Only the segment between the first and second ": " is kept, so a value
	                // containing ": " is cut short.
	                value = line.split(": ")[1];
	                break;
                }
            }
	    }catch (Exception e){
	        logger.severe("Exception in ESFileUtil.readConfFile: " + LogWriter.getStackTrace(e));
        } finally {
	        try{

	            if (bufferedReader!=null)
	                bufferedReader.close();
            }catch (Exception e){
	            logger.severe("Exception in ESFileUtil.readConfFile1: " + LogWriter.getStackTrace(e));
            }
        }
        return value;
    }

    /**
     * Synchronized so that concurrent callers cannot both find the file missing and write it
     * twice. An existing file is never overwritten.
     */
    public static synchronized boolean createLocalESConfigFile()
    {
		BufferedWriter bufferedWriter = null;
		String confFile = RmpPaths.ES_CONF_PATH+File.separator+"elasticsearch.yml";
		try
		{
			if(new File(confFile).exists())
			{
				logger.info("ESFileUtil.createLocalESConfigFile: File already exists");
				return true;
			}
			bufferedWriter = new BufferedWriter(new FileWriter(confFile));
			bufferedWriter.write("cluster.name: RMP-CLUSTER\n");
	        
	        bufferedWriter.write("node.name: "+ ESConstants.LOCALHOST_NODE_NAME+"\n");
	        
	        bufferedWriter.write("node.master: true\n");
	        
	        bufferedWriter.write("node.data: true\n");
	        
	        // Data lives in an esdata folder under the local node's configured directory.
	        bufferedWriter.write("path.data: "+ NodeConfiguration.getLocalNodeProperties().getDirectory()+File.separator+"esdata"+"\n");
	        		
	        bufferedWriter.write("path.logs: \"./../logs/eslogs\"\n");
	        
	        bufferedWriter.write("http.port: "+ESUtil.esHttpPort+"\n");
	        		
	        bufferedWriter.write("network.host: "+ ESUtil.hostName+"\n");
	        
	        // Disk-based allocation is turned off. The absolute watermarks below are read as free
	        // space remaining, so they shrink from low (2gb) to flood stage (1gb).
	        bufferedWriter.write("cluster.routing.allocation.disk.threshold_enabled: false\n");
	        
	        bufferedWriter.write("cluster.routing.allocation.disk.watermark.low: 2gb\n");
	        
	        bufferedWriter.write("cluster.routing.allocation.disk.watermark.high: 1.5gb\n");
	        
	        bufferedWriter.write("cluster.routing.allocation.disk.watermark.flood_stage: 1gb\n");
	        
	        bufferedWriter.write("discovery.zen.minimum_master_nodes: 1\n");
	        
	        bufferedWriter.write("transport.tcp.port: "+ESUtil.esTcpPort+"\n");
	        		
	        bufferedWriter.write("searchguard.enterprise_modules_enabled: false\n");
	        
	        // Certificate paths are relative, formed from the local node name, for example
	        // <name>/<name>_node.pem.
	        bufferedWriter.write("searchguard.ssl.transport.pemcert_filepath: "+ESConstants.LOCALHOST_NODE_NAME+"/"+ESConstants.LOCALHOST_NODE_NAME+"_node.pem\n");
	        
	        bufferedWriter.write("searchguard.ssl.transport.pemkey_filepath: "+ESConstants.LOCALHOST_NODE_NAME+"/"+ESConstants.LOCALHOST_NODE_NAME+"_node.key\n");
	        
	        bufferedWriter.write("searchguard.ssl.transport.pemtrustedcas_filepath: root_ca.pem\n");
	        
	        bufferedWriter.write("searchguard.ssl.transport.enforce_hostname_verification: "+"false\n");
	        
	        bufferedWriter.write("searchguard.ssl.transport.resolve_hostname: "+"false\n");
	        
	        bufferedWriter.write("searchguard.ssl.http.enabled: "+"true\n");
	        
	        bufferedWriter.write("searchguard.ssl.http.pemcert_filepath: "+ESConstants.LOCALHOST_NODE_NAME+"/"+ESConstants.LOCALHOST_NODE_NAME+"_client.pem\n");
	        
	        bufferedWriter.write("searchguard.ssl.http.pemkey_filepath: "+ESConstants.LOCALHOST_NODE_NAME+"/"+ESConstants.LOCALHOST_NODE_NAME+"_client.key\n");
	        
	        bufferedWriter.write("searchguard.ssl.http.pemtrustedcas_filepath: root_ca.pem\n");
	        
	        // HTTP clients must present a certificate.
	        bufferedWriter.write("searchguard.ssl.http.clientauth_mode: REQUIRE\n");
	        
	        bufferedWriter.write("searchguard.nodes_dn:\n");
	        
	        bufferedWriter.write("  - CN=*.recoverymanager, OU=none, O=none, L=none, ST=US, C=US\n");
	        
	        bufferedWriter.write("searchguard.authcz.admin_dn:"+"\n");
	        
	        bufferedWriter.write("  - CN=admin.recoverymanager, OU=none, O=none, L=none, ST=US, C=US\n");
	        
	        // The file exists as soon as FileWriter opens it, so this returns true even before the
	        // buffered text is flushed by close in finally.
	        return new File(confFile).exists();
		}	
		catch(Exception e)
		{
			logger.severe("Exception in ESFileUtil.createDefaultESConfigFile: "+LogWriter.getStackTrace(e));
			// A partly written file is deleted so that the next call rebuilds it instead of seeing
			// it as already present.
			if(new File(confFile).exists())
			{
				try
				{
					FileUtils.forceDelete(new File(confFile));
				}
				catch(Exception ex)
				{
					logger.severe("Exception: "+LogWriter.getStackTrace(ex));
				}
			}
			return false;
		}
		finally
		{
			if (bufferedWriter != null)
            {
                try
                {
                    bufferedWriter.close();
                }
                catch (Exception e)
                {
                    logger.severe("Exception: "+LogWriter.getStackTrace(e));
                }
            }
		}
		
	}	
}
