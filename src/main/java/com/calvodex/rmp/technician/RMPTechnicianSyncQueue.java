/*
 * Bounded buffer of technician sync rows. insertQueue keeps only rows whose objectGUID lookup is
 * non-null. Once the queue reports full, it drains every row to
 * RMPTechnicianHandler.addSyncObjects with the type and domain given to setObjectType.
 */
package com.calvodex.rmp.technician;

import com.calvodex.rmp.ad.backup.BackupUtil;
import com.calvodex.rmp.queue.QueueImpl;

import java.util.Properties;

public class RMPTechnicianSyncQueue<T> extends QueueImpl<T>{
    String objType = null;
    Long domainId = null;
    public RMPTechnicianSyncQueue(int size){
        super(size);
    }

    public void insertQueue(T obj){
        // A row without a GUID is skipped.
        Object dnsName = BackupUtil.getGuid((Properties)obj, "objectGUID");
        if(dnsName != null){
            this.add(obj);
        }
        // The full check runs even when the row was skipped.
        if(this.isFull()){
            this.emptyQueue();
        }
    }

    public void emptyQueue(){
        if(!queue.isEmpty()){
            while(!queue.isEmpty()){
                RMPTechnicianHandler.addSyncObjects((Properties)this.get(), this.objType, this.domainId);
            }
        }
    }
    public void setObjectType(String objType, Long domainId){
        this.objType = objType;
        this.domainId = domainId;
    }
}
