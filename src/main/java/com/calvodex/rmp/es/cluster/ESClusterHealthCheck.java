/*
 * Periodic task that checks an Elasticsearch cluster for nodes that are down and for nodes whose
 * disk use is above a configured percentage, then raises or clears in-product notifications and
 * sends mail. executeTask calls setNotifications, which reads the cluster settings, gets
 * inactive-node counts from ESClusterUtil and computes storage counts in diskStatus. Each check
 * yields the number of affected nodes and the number not yet notified, and mail goes out only for
 * the second. For storage, a per-node NOTIFIED_FOR_STORAGE flag records what was already reported.
 * The public setESNotification overloads also publish connection-lost and IP-changed notifications
 * under the same node-down name.
 */
package com.calvodex.rmp.es.cluster;

import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;
import com.adventnet.taskengine.TaskExecutionException;
import com.calvodex.ads.fw.common.i18n.I18NUtil;
import com.calvodex.ads.fw.common.notifications.NotificationConstants;
import com.calvodex.ads.fw.mail.MailAction;
import com.calvodex.rmp.admin.productnotifier.ESNodeDownNotifier;
import com.calvodex.rmp.admin.productnotifier.ESNodeStorageNotifier;
import com.calvodex.rmp.common.LogWriter;
import com.calvodex.rmp.common.i18n.ResourceBundleMgr;
import com.calvodex.rmp.common.i18n.RmpResourceBundle;
import com.calvodex.rmp.es.node.NodeConfiguration;
import com.calvodex.rmp.respository.onpremises.OnPremStorageUtil;
import com.calvodex.rmp.util.GeneralUtil;

import java.util.Iterator;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ESClusterHealthCheck implements Task{ 

    public static Logger logger = Logger.getLogger(ESClusterHealthCheck.class.getName());
    private static String statusNotificationName = "NODE_DOWN_NOTIFIER";
    private static String storageNotificationName = "NODE_STORAGE_NOTIFIER";

    /**
     * Exceptions from setNotifications are logged and not rethrown, so the task engine sees the
     * run finish normally.
     */
    public void executeTask(TaskContext taskContext) throws TaskExecutionException {
        logger.info("API Called: ESClusterHealthCheck.executeTask()");
        try {
            setNotifications();
        } catch (Exception e) {
            logger.severe("Exception in ESClusterHealthCheck.executeTask(): " + LogWriter.getStackTrace(e));
        }
    }
    
    public static boolean setNotifications() throws Exception{
        if(GeneralUtil.isRMPIntegratedToADMP()){
            return false;
        }
        JSONObject clusterSettings = ESClusterDetails.getClusterSettings();
        // The settings hold strings, so only the exact text "true" turns an alert on; a missing
        // key makes getString throw a JSONException.
        boolean alertStatus = clusterSettings.getString("alertForNodeStatus").equals("true");
        boolean alertStorage = clusterSettings.getString("alertForNodeStorage").equals("true");
        JSONObject nodesInfo = ESClusterUtil.inactiveNodesCount(alertStatus);
        final RmpResourceBundle resBundle = ResourceBundleMgr.getInstance().getBundle(I18NUtil.getLocale(I18NUtil.getLocaleId(null)));
        // If either key is absent, node-status handling is skipped entirely and no notification is
        // set or cleared.
        if (nodesInfo.has("InactiveNodes") && nodesInfo.has("NodesToBeNotified")) {
            int inactiveNodes = nodesInfo.getInt("InactiveNodes");
            int nodesToBeNotified = nodesInfo.getInt("NodesToBeNotified");
            if (inactiveNodes > 0 && alertStatus) {
                setESNotification(nodesInfo);
            }
            // The mail body puts the inactive count in front of the bundle text, e.g. 2 down nodes
            // give "2 " followed by the message.
            if (nodesToBeNotified > 0 && alertStatus) {
                // send mail
                try{
                    String subjectString = GeneralUtil.isRMPIntegratedToADMP() ? "rmp.admin.dm.INTEGMAILNODEDOWNSUBJECT" : "rmp.admin.repo.MAILESNODEDOWNSUBJECT";
                    JSONObject mailprops = new JSONObject();
                    mailprops.put("SUBJECT", resBundle.getString(subjectString));
                    mailprops.put("MESSAGE", inactiveNodes + " " + resBundle.getString(GeneralUtil.isRMPIntegratedToADMP() ? "rmp.admin.dm.MAILNODEDOWNMESSAGE" : "rmp.admin.repo.MAILNODEDOWNMESSAGE"));
                    MailAction.sendMail(mailprops);                
                }catch(Exception e){
                    e.printStackTrace();
                }
            }else if(inactiveNodes == 0 || clusterSettings.getString("alertForNodeStatus").equals("false")){         
                ESNodeDownNotifier.setNodeDownNotification(new JSONObject());                
            }
        }
        // The threshold is a used-space percentage stored as text; a non-numeric value throws
        // NumberFormatException here.
        JSONObject diskStatus = diskStatus(Float.parseFloat(clusterSettings.getString("storageValueForAlert")), alertStorage);
        if(diskStatus.has("StorageLowNodes") && diskStatus.has("NodesToBeNotified")){
            int storageLowNodes = diskStatus.getInt("StorageLowNodes");
            int nodesToBeNotified = diskStatus.getInt("NodesToBeNotified");
            // A new low-storage node both raises the warning and sends mail; nodes already flagged
            // as notified do neither.
            if(nodesToBeNotified > 0 && alertStorage){
                setNodeStorageNotification();
                try{
                    String subjectString = GeneralUtil.isRMPIntegratedToADMP() ? "rmp.admin.dm.INTEGMAILSTORAGESUBJECT" : "rmp.admin.repo.MAILNODESTORAGESUBJECT";
                    JSONObject mailprops = new JSONObject();
                    mailprops.put("SUBJECT", resBundle.getString(subjectString));
                    mailprops.put("MESSAGE", resBundle.getString(GeneralUtil.isRMPIntegratedToADMP() ? "rmp.admin.dm.MAILSTORAGEMESSAGE" : "rmp.admin.repo.MAILNODESTORAGEMESSAGE"));
                    MailAction.sendMail(mailprops);                    
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }else if(storageLowNodes == 0 || clusterSettings.getString("alertForNodeStorage").equals("false")){
                ESNodeStorageNotifier.setNodeStorageNotification(new JSONObject());
            }
        }        
        return true;
    }       
    
    
    /**
     * Builds a non-dismissable warning under NODE_STORAGE_NOTIFIER whose MESSAGE is an i18n key,
     * not display text; it returns true after publishing.
     */
    private static boolean setNodeStorageNotification() throws Exception{
        JSONObject obj = new JSONObject();
        final StringBuffer content = new StringBuffer();
        content.append("ads.notification_center.node_running_out_of_space");
        obj.put("ICON", NotificationConstants.Icon.WARNING);
        obj.put("MESSAGE", content.toString());
        obj.put("ACTION_TEXT", "ads.notification_center.view_details");
        obj.put("ACTION", "redirectToESConfig");
        obj.put("NOTIFICATION_NAME", storageNotificationName);
        obj.put("NOTIFICATION_ID", Integer.parseInt("0"));
        obj.put("IS_ENABLED",true);
        obj.put("IS_DISMISSABLE",false);
        boolean flag=true;
        ESNodeStorageNotifier.setNodeStorageNotification(obj);
        return flag;
        
    }
    
    /**
     * For each repository node, sums capacity and free space over its data paths and computes the
     * used percentage. For example, 200 total and 50 free give (200-50)/200*100 = 75, which is low
     * against a threshold of 70. Returns the low count and the newly-low count.
     */
    private static JSONObject diskStatus(float threshold, boolean alertStorage) throws JSONException {
        JSONObject allNodes = ESClusterDetails.getESRepositories(false, false);
        JSONObject diskStatus = new JSONObject();
        Iterator nodeKeys = allNodes.keys();
        int storageLowNodes = 0;
        int nodesToBeNotified = 0;
        while(nodeKeys.hasNext()){
            JSONObject nodeObj = allNodes.getJSONObject(nodeKeys.next().toString());
            String nodeName = nodeObj.getString("NODE_NAME");
            Long repositoryId = nodeObj.getLong("REPOSITORY_ID");
            JSONArray esDataPathDetails = OnPremStorageUtil.getDataPathsDetails(repositoryId);
            float percentageUsed = 0f;
            float total = 0f;
            float free = 0f;
            for(int i = 0 ; i < esDataPathDetails.length() ; i++){
                total += GeneralUtil.formatSize(esDataPathDetails.getJSONObject(i).getString("CAPACITY"));
                free += GeneralUtil.formatSize(esDataPathDetails.getJSONObject(i).getString("FREE_SPACE"));
            }
            // With no data paths, total is 0 and 0/0 gives NaN, which fails both comparisons
            // below, so that node's flag is left as it was.
            percentageUsed = ((total - free) / total) * 100;
            // parseBoolean treats anything other than "true" (case-insensitive), including null,
            // as false, so a node with no stored value counts as not yet notified.
            String notified = ESClusterUtil.getColoumnValueFromDB("RMPESNodesDetails", "NODE_NAME", nodeName, "NOTIFIED_FOR_STORAGE", 0);
            if( threshold < percentageUsed){
                storageLowNodes++;
                if(Boolean.parseBoolean(notified) == false){
                    nodesToBeNotified++;
                    // The flag is written only while alerts are on, so a node found low with
                    // alerts off is counted again as new once alerts are enabled.
                    if(alertStorage){
                        NodeConfiguration.updateColoumnByNodeName(nodeName, "NOTIFIED_FOR_STORAGE", "true");
                    }
                }
            }else if(threshold >= percentageUsed){
                if(alertStorage){
                    NodeConfiguration.updateColoumnByNodeName(nodeName, "NOTIFIED_FOR_STORAGE", "false");
                }
            }
        }
        diskStatus.put("StorageLowNodes", storageLowNodes);
        diskStatus.put("NodesToBeNotified", nodesToBeNotified);     
        return diskStatus;
    }
    
    /**
     * Uses the default branch, so the object must carry InactiveNodes.
     */
    public static boolean setESNotification(JSONObject inactiveNodes) throws Exception{
        return setESNotification("", inactiveNodes);
    }
    
    /**
     * Meant for the named types; any other string falls to the default branch with an empty
     * object, where getInt throws.
     */
    public static boolean setESNotification(String notificationType) throws Exception{
        return setESNotification(notificationType, new JSONObject());
    }
    
    /**
     * Switching on a null type throws NullPointerException. A connection-lost or IP-changed type
     * always enables the notification, while the default type enables it only when InactiveNodes
     * is above zero. Returns whether it was enabled.
     */
    public static boolean setESNotification(String notificationType, JSONObject inactiveNodes) throws Exception{
        boolean isEnabled = false;
        ResourceBundleMgr.getInstance().getBundle();
        JSONObject obj = new JSONObject();
        StringBuffer content = new StringBuffer();
        int len=0;
        switch(notificationType){
            case "ES_NOT_CONNECTED": 
                                    content.append("ads.notification_center.elasticsearch_not_connected");
                                    isEnabled=true;
                                    break;
            case "ES_IP_CHANGED": 
                                    content.append("ads.notification_center.elasticsearch_ip_changed");
                                    isEnabled=true;
                                    break;
            default: len=inactiveNodes.getInt("InactiveNodes");
                    if(len>0){
                        isEnabled=true;
                    }
                     content.append("ads.notification_center.node_disconnected");
                     
                        
        }
        boolean flag=false;
        if(isEnabled){
            obj.put("ICON", NotificationConstants.Icon.CRITICAL);
            obj.put("MESSAGE", content.toString());
            obj.put("ACTION_TEXT", "ads.notification_center.view_details");
            obj.put("ACTION", "redirectToESConfig");
            obj.put("NOTIFICATION_NAME", statusNotificationName);
            obj.put("NOTIFICATION_ID", Integer.parseInt("0"));
            obj.put("IS_ENABLED",true);
            obj.put("IS_DISMISSABLE",false);
            flag=true;
        }else{
            // When not enabled, only IS_ENABLED=false is passed on, which the node-down notifier
            // receives in place of a full notification.
            obj.put("IS_ENABLED", false);
        }
        ESNodeDownNotifier.setNodeDownNotification(obj);
        return flag;
    }

    public void stopTask() {
    }
}
