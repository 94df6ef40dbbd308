/*
 * Scheduled task that, outside demo licensing, starts a background thread to refresh technician
 * data for every domain returned by RMPDomainHandler. For each domain whose credential check
 * returns "success", it makes sure the table RMPADTechnicianInfo_<domainId> exists and creates it
 * when absent. It then calls RMPTechnicianHandler.refreshTechnicians, unless that domain's
 * per-domain RMPTechnicianImpl lock is held. An exception anywhere in the loop is logged once and
 * ends the pass for every remaining domain.
 */
package com.calvodex.rmp.technician;

import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;
import com.calvodex.rmp.common.LogWriter;
import com.calvodex.rmp.db.dbhelper.DomainTablesUtil;
import com.calvodex.rmp.db.dbutil.DBUtil;
import com.calvodex.rmp.licensing.LicenseUtil;
import com.calvodex.rmp.settings.DomainSettings;
import com.calvodex.rmp.util.RMPDomainHandler;

import java.util.ArrayList;
import java.util.Properties;

public class ADTechnicianInfo implements Task{

    @Override
    public void executeTask(TaskContext taskcontext){

        // A demo license returns before any thread starts, so nothing is refreshed.
        if(LicenseUtil.isDemo()){
            return;
        }

        LogWriter.general.info("ADTechnicianInfo Schedule started...");
        
        // The refresh runs on its own thread, so executeTask returns at once and the "completed"
        // line is logged right after the thread starts, not when the refresh ends.
        new Thread( () -> { 
        	refreshTechniciansForAllDomains();
        }).start();

        LogWriter.general.info("ADTechnicianInfo Schedule completed...");
    }

    /**
     * Does nothing, so a refresh thread that has already started keeps running.
     */
    @Override
    public void stopTask(){

    }

    public static void refreshTechniciansForAllDomains(){

        LogWriter.general.info("API called refreshTechniciansForAllDomains");
        try{
            ArrayList allDomains = RMPDomainHandler.getRMPDomainDetails();
            for(int index=0; index<allDomains.size(); index++){
                Properties domain = (Properties)allDomains.get(index);
                // A missing DOMAIN_ID throws here, and the catch below then skips every later
                // domain.
                Long domainId = Long.valueOf(domain.get("DOMAIN_ID").toString());
                String credErrorDetails = DomainSettings.checkForCredentialError(domainId,false,false);
                if(credErrorDetails.equals("success")){
                	// For domain 7 the table checked is RMPADTechnicianInfo_7.
                	if(DBUtil.isTableExists("RMPADTechnicianInfo_"+domainId)){
                		LogWriter.general.info("ADTechnicianInfo Sync started for domain ID ["+domainId+"]");
                		if(!isADTechnicianRefreshRunning(domainId)){
                			RMPTechnicianHandler.refreshTechnicians(domain);
                        }
                	} else {
                		LogWriter.general.info("Table not exists  for domain ID ["+domainId+"]");

                        // When creation fails the domain is skipped until the next run.
                        boolean isTableCreated = DomainTablesUtil.createDomainTechnicianTable(domainId);
                        if(isTableCreated){
                        	LogWriter.general.info("Table created for domain ID ["+domainId+"]");
                            if(!isADTechnicianRefreshRunning(domainId)){
                            	RMPTechnicianHandler.refreshTechnicians(domain);
                            }
                        }
                        else{
                        	LogWriter.general.info("Error in creating table for domain ID ["+domainId+"]");
                        }
                	}
                	
                } else{
                	LogWriter.general.info("Credential error in ADTechnicianInfo for domain ID ["+domainId+"]");
                }
            }
        }catch(Exception e){
            LogWriter.general.severe("Exception in ADTechnicianInfo Schedule - "+LogWriter.getStackTrace(e));
        }
    }

    /**
     * Reports true only while some thread holds the per-domain lock; a domain with no per-domain
     * object yet reads as not running, so its refresh goes ahead.
     */
    private static boolean isADTechnicianRefreshRunning(Long domainId){

        RMPTechnicianImpl domain = RMPTechnicianImpl.getCollectionManager().getDomainObjects(domainId);
        boolean isRefreshing = false;
        if(domain != null){
            isRefreshing = domain.lock.isLocked();
        }
        return isRefreshing;
    }

}
