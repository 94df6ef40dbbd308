/*
 * One class plays two roles: a lazily created manager that maps domain IDs to per-domain objects,
 * and the per-domain objects themselves, each with its own 100-row sync queue, domain ID and fair
 * lock. For a sync, initialize sets the object type on the queue and addRow buffers rows.
 * waitForCompletion(String) then drains what is left to RMPTechnicianHandler.addSyncObjects.
 * lockCheck and lockRelease bracket a refresh, and ADTechnicianInfo reads the lock to skip a
 * domain that is being refreshed. Many of the other interface callbacks only log.
 */
package com.calvodex.rmp.technician;

import com.calvodex.ads.fw.adsync.ADSyncInterface;
import com.calvodex.me.util.JSONObjectUtil;
import com.calvodex.rmp.common.LogWriter;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantLock;

public class RMPTechnicianImpl implements ADSyncInterface{

    RMPTechnicianSyncQueue<Properties> adSync;
    String objtype;
    Long domainId;
    /**
     * Null on the manager object; only per-domain objects get a lock, and ADTechnicianInfo reads
     * that lock directly.
     */
    public ReentrantLock lock = null;

    private static RMPTechnicianImpl instance = null;

    /**
     * The recheck inside the synchronized block keeps two first callers from each creating a
     * manager.
     */
    public static RMPTechnicianImpl getCollectionManager(){
        if(instance == null){
            synchronized(RMPTechnicianImpl.class){
                if(instance == null){
                    instance = new RMPTechnicianImpl();
                }
            }
        }
        return instance;
    }

    private RMPTechnicianImpl(){
        LogWriter.general.info("API called: RMPTechnicianImpl.RMPTechnicianImpl()");
        // Only the manager gets the map; per-domain objects leave it null, so getInstance and
        // getDomainObjects belong on the manager.
        this.domainHash = new ConcurrentHashMap<>();
    }
    /**
     * This null initializer runs before the constructor body, so the map assigned in the
     * constructor is kept.
     */
    private ConcurrentHashMap<Long,RMPTechnicianImpl> domainHash = null;

    private RMPTechnicianImpl(Properties domainDetails){
        
        this.adSync =  new RMPTechnicianSyncQueue<>(100);
        // DOMAIN_ID must be a String here; any other type throws ClassCastException, and a missing
        // key leaves domainId null.
        this.domainId = domainDetails.get("DOMAIN_ID") == null ? null:Long.valueOf((String)domainDetails.get("DOMAIN_ID"));
        // Fair ordering hands the lock to waiting threads in the order they arrived.
        lock = new ReentrantLock(true);
    }

    /**
     * Creates the per-domain object on first request and reuses it after that. Creation is atomic,
     * so callers asking at once for the same domain all receive the same object.
     */
    public RMPTechnicianImpl getInstance(Properties domainDetails){

        // A missing DOMAIN_ID gives a null key, which ConcurrentHashMap rejects with
        // NullPointerException.
        Long domainId1 = domainDetails.get("DOMAIN_ID") == null ? null:Long.valueOf((String)domainDetails.get("DOMAIN_ID"));
        LogWriter.general.info("API called: RMPTechnicianImpl.getInstance("+domainId1+")");
        return this.domainHash.computeIfAbsent(domainId1, k -> new RMPTechnicianImpl(domainDetails));
    }

    public RMPTechnicianImpl getDomainObjects(Long domainId1){
        LogWriter.general.info("API called: RMPTechnicianImpl.getDomainObjects("+domainId1+")");
        return this.domainHash.get(domainId1);
    }

    /**
     * Rows the queue drains later carry this type and this object's domain ID; the search string
     * is returned unchanged.
     */
    public String initialize(String objectTypes, boolean isFullSync, String searchString, ArrayList objectAttrib, String baseDN){
        this.objtype = objectTypes;
        this.adSync.setObjectType(objtype, domainId);
        return searchString;
    }

    public void initialize(String domainName, ArrayList objectTypes, boolean isFullSync){
        
    }

    public void postNativeUpdation(Hashtable hash){
        LogWriter.general.info("RMPTechnicianImpl.postNativeUpdation ="+JSONObjectUtil.toJsonString(hash));
    }

    public void updateOtherObjects(Properties row){
        LogWriter.general.info("RMPTechnicianImpl.updateOtherObjects ="+JSONObjectUtil.toJsonString(row));
    }

    public void handleDeletedObjects(String idesStr){
        LogWriter.general.info("RMPTechnicianImpl.handleDeletedObjects: arg-"+idesStr);
    }

    /**
     * Always reports not completed.
     */
    public boolean isCompleted(){
        LogWriter.general.info("RMPTechnicianImpl.isCompleted");
        return false;
    }

    public void waitForCompletion(){
        LogWriter.general.info("RMPTechnicianImpl.waitForCompletion");
    }

    public boolean waitForCompletion(String objectTypes){
        LogWriter.general.info("RMPTechnicianImpl.WaitforCompletion(ObjectType):"+objectTypes);
        // Drains rows left below the 100-row threshold at which the queue drains on its own.
        this.adSync.emptyQueue();

        return true;
    }

    public boolean handleError(Properties errorProperty){
        LogWriter.general.info(String.format("RMPTechnicianImpl.handleError properties: %s", errorProperty));
        return true;
    }
    public void addRow(Properties row){
        this.adSync.insertQueue(row);
    }

    public boolean lockCheck(){
        LogWriter.general.info("API called: RMPTechnicianImpl.lockCheck()");
        LogWriter.general.severe("Inside LockCheck");
        // Blocks until the lock is free and always returns true; the lock is reentrant, so each
        // lockCheck needs its own lockRelease before isLocked reads false.
        lock.lock();
        LogWriter.general.severe("Outside LockCheck");
        return true;
    }

    public void lockRelease(){
        LogWriter.general.info("API called: RMPTechnicianImpl.lockRelease()");
        // Unlocking from a thread that does not hold the lock throws IllegalMonitorStateException.
        lock.unlock();
    }

    public boolean isSyncSuccess() { return false; }
	
	public void setOtherProperties(Hashtable optHash) {
		LogWriter.general.info("RMPTechnicianImpl.setOtherProperties: "+optHash);
		
	}
	
	public String getTableName(){
		LogWriter.general.info("RMPTechnicianImpl.getTableName: ");
		return null;
	}

	public void setMultiDCTableName(String tableName){
		LogWriter.general.info("RMPTechnicianImpl.setMultiDCTableName: "+tableName);
	}
	
	public void setAttributeList(ArrayList arrayList){
		
		LogWriter.general.info("RMPTechnicianImpl.setAttributeList: "+arrayList);
	}

	public void setSyncType(String syncType){
		
		LogWriter.general.info("RMPTechnicianImpl.setSyncType: "+syncType);
	}
	
	public String createMultiDCTable(String domainName){
		LogWriter.general.info("RMPTechnicianImpl.createMultiDCTable: "+domainName);
		return null;
	}

}
