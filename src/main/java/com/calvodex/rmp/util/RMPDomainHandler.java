/*
 * Registers Active Directory domains with the product and reads or updates their per-domain
 * settings in the persistence layer. Most methods work on two tables: ADSDomainConfiguration for
 * base domain data, and RMPDomainConfiguration for product settings keyed by the same DOMAIN_ID.
 * addDetails drives registration: it writes both rows, creates a sync store, adds default backup
 * settings and, when not integrated with ADMP, starts a background thread for OU and object
 * counts. Domain controller helpers read ADSDCConfiguration and can reorder or mark controllers
 * and push the list back through updateDomain. Most readers log any exception and return an empty
 * list, an empty string, false or null.
 */
package com.calvodex.rmp.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.util.JSONUtil;
import com.calvodex.ads.fw.domain.ADSDomainHandler;
import com.calvodex.ads.fw.jni.ADSNativeHandler;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.me.clientSync.ClientSyncManager;
import com.calvodex.me.util.RowHelper;
import com.calvodex.rmp.common.LogWriter;
import com.calvodex.rmp.common.RMPCommonUtil;
import com.calvodex.rmp.constants.DataStoreType;
import com.calvodex.rmp.constants.RMPCommonFlags;
import com.calvodex.rmp.dashboard.GetDomainDetails;
import com.calvodex.rmp.domaincontroller.DCUtil;
import com.calvodex.rmp.es.ESConstants;
import com.calvodex.rmp.es.ESUtil;
import com.calvodex.rmp.es.cluster.ESClusterDetails;
import com.calvodex.rmp.licensing.EditionType;
import com.calvodex.rmp.licensing.Environment;
import com.calvodex.rmp.licensing.LicenseUtil;
import com.calvodex.rmp.respository.onpremises.OnPremStorageUtil;
import com.calvodex.rmp.settings.ConfigureBackupSettings;
import com.calvodex.rmp.settings.DomainSettings;
import com.calvodex.rmp.technician.RMPTechnicianHandler;
import com.calvodex.rmp.util.winutil.WindowsUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class RMPDomainHandler extends ADSDomainHandler {

    /**
     * Registers a new domain. The order matters: the base ADS row must exist before
     * addDomainDetailstoRMP looks it up by DOMAIN_NAME, and the flags must be added before the
     * thread marks them completed. Any exception is logged at SEVERE and rethrown to the caller.
     */
    public void addDetails(Properties prop) throws Exception {
        try {
            // In standalone mode DOMAIN_NAME comes from the lowercased DNS name, so
            // "Ad.Example.Local" is stored as "ad.example.local". A missing DOMAIN_DNS_NAME throws
            // NullPointerException here.
            if (!GeneralUtil.isRMPIntegratedToADMP())  {
                prop.setProperty("DOMAIN_NAME", prop.getProperty("DOMAIN_DNS_NAME").toLowerCase());
                prop.setProperty("IS_DEFAULT_DOMAIN", "false");
            }
            // Automatic DC switching is always turned on for a newly added domain, whatever the
            // caller passed.
            prop.setProperty("IS_AUTO_DC_SWITCHING", "true");
            addDomainDetails(prop);
            final Long domainId = addDomainDetailstoRMP(prop);
            // Each domain gets its own recent-operation store: the id is the type's base id plus
            // the domain id. For example, domain 3 uses base + 3.
            Integer storeId = DataStoreType.RecentOperationInfo.id + (domainId.intValue());
            ClientSyncManager.createStore(storeId, DataStoreType.RecentOperationInfo.defaultSize);
            // Both flags start out as pending. The background thread below marks them completed in
            // this order: OU sync first, then object count.
            RMPCommonUtil.addCommonOperationsInfo(domainId, RMPCommonFlags.InitialOUSync.value);
            RMPCommonUtil.addCommonOperationsInfo(domainId, RMPCommonFlags.InitialObjectCount.value);
            final Properties domainDetails = RMPDomainHandler.getDomainDetailsById(domainId);
            // The domain-info store is pushed to clients only after discovery has happened, using
            // the first element of the array as the record key.
            if(DomainSettings.isDomainDiscovered()) {
                JSONArray domainInfo = getDiffDomainInfo(domainDetails);
                ClientSyncManager.update("0", DataStoreType.DomainInfo.id, domainInfo.getLong(0), domainInfo);
            }
            if (!GeneralUtil.isRMPIntegratedToADMP()) {
                // The thread is started but never joined, so addDetails returns while the OU list
                // and object counts are still being gathered. It captures domainId and
                // domainDetails, which is why both are final.
                Thread thread = new Thread(){
                    @Override
                    public void run() {
                        Properties dnsDetails = getDNSDetails(domainId);
                        getInitialOUList(domainId, domainDetails, dnsDetails);
                        RMPCommonUtil.updateCommonOperationsInfo(domainId, RMPCommonFlags.InitialOUSync.value, RMPCommonFlags.OperationCompleted.value);
                        ADObjectsUtil.setObjectsCount(domainDetails, dnsDetails, domainId);
                        RMPCommonUtil.updateCommonOperationsInfo(domainId, RMPCommonFlags.InitialObjectCount.value, RMPCommonFlags.OperationCompleted.value);
                    }
                };
                thread.start();
            }
            // Runs after the thread starts. In standalone mode it may block until Elasticsearch is
            // up, so the OU sync overlaps that wait.
            addDefaultBackupSettings(domainId);
            if (!GeneralUtil.isRMPIntegratedToADMP()) {
                RMPTechnicianHandler.addTechnicianSyncObjects(domainId);
                RMPTechnicianHandler.refreshTechnicians(domainDetails);
                DCUtil.syncAndUpdateDomainControllers(domainDetails);
            }
        } catch (Exception e) {
            Logger.getLogger(RMPDomainHandler.class.getName()).log(Level.SEVERE, null, e);
            throw e;
        }
    }
    
    /**
     * Refreshes the details from the native domain implementation before saving them, so the saved
     * values reflect what that lookup returns rather than only what the caller passed. The initial
     * true is always replaced by the base update's result. The forest DNS zone fill-in runs
     * afterwards.
     */
    public static boolean updateDomain(Properties domainDetails) throws Exception{
        boolean status = true;
        RMPDomainNativeImpl domainImpl = new RMPDomainNativeImpl();
        domainDetails = domainImpl.getDomainDetails(domainDetails);
        status = ADSDomainHandler.updateDomainDetails(domainDetails);
        checkAndUpdateForestDnsZone(domainDetails);
        return status;
    }
    
    /**
     * Fills in forest DNS zone data only while backup is not yet configured for the domain.
     * IS_BACKUP_CONFIGURED is compared as the string "false". An unknown domain gives null
     * details, which throws; the error is logged, not rethrown.
     */
    public static void checkAndUpdateForestDnsZone(Properties domainDetails){
        try{
            String domainName = (String)domainDetails.get("DOMAIN_NAME");
            Properties domainDetails2 = getDomainDetailsByName(domainName);
            if(domainDetails2.getProperty("IS_BACKUP_CONFIGURED").equals("false")){
                updateForestDnsZone(domainDetails);
            }
        }catch(Exception e){
            Logger.getLogger(RMPDomainHandler.class.getName()).log(Level.SEVERE, null, e);
        }
    }
    
    /**
     * Works in three steps for the named domain. It finds the ADS domain row to get FOREST_ID and
     * DOMAIN_ID, writes FOREST_DNS_ZONES into the forest row if that column is still blank, then
     * sets BASE_DN on this domain's blank dnsZone and dnsNode sync-object rows to the same value.
     * If no domain row matches, nothing changes.
     */
    public static void updateForestDnsZone(Properties domainDetails){
        try{
            String domainName = (String)domainDetails.get("DOMAIN_NAME");
            SelectQueryImpl query1 = new SelectQueryImpl(Table.getTable("ADSDomainConfiguration"));
            query1.addSelectColumn(Column.getColumn(null, "*"));
            Criteria criteria1 = new Criteria(Column.getColumn("ADSDomainConfiguration", "DOMAIN_NAME"), domainName, QueryConstants.EQUAL);
            query1.setCriteria(criteria1);
            DataObject obj = CommonUtil.getPersistence().get(query1);
            if (!obj.isEmpty()) {
                Row domain = obj.getFirstRow("ADSDomainConfiguration");
                Long forestId = (Long)domain.get("FOREST_ID");
                Long domainId = (Long)domain.get("DOMAIN_ID");
               
                SelectQueryImpl query2 = new SelectQueryImpl(Table.getTable("ADSForestConfiguration"));
                query2.addSelectColumn(Column.getColumn(null, "*"));
                Criteria criteria2 = new Criteria(Column.getColumn("ADSForestConfiguration", "FOREST_ID"), forestId, QueryConstants.EQUAL);
                // Matching only a blank FOREST_DNS_ZONES means an already stored zone is never
                // overwritten. If nothing matches, the update is skipped.
                criteria2 = criteria2.and(new Criteria(Column.getColumn("ADSForestConfiguration", "FOREST_DNS_ZONES"), "", QueryConstants.EQUAL));
                query2.setCriteria(criteria2);
                DataObject obj2 = CommonUtil.getPersistence().get(query2);
                if(!obj2.isEmpty()){
                    Row forest = obj2.getFirstRow("ADSForestConfiguration");
                    forest.set("FOREST_DNS_ZONES",(String)domainDetails.get("FOREST_DNS_ZONES"));
                    obj2.updateRow(forest);
                    CommonUtil.getPersistence().update(obj2);
                }
                
                ArrayList<String> dnsNames = new ArrayList<String>();
                dnsNames.add("dnsZone");
                dnsNames.add("dnsNode");
                SelectQueryImpl query3 = new SelectQueryImpl(Table.getTable("ADSADSyncObjects"));
                query3.addSelectColumn(Column.getColumn(null, "*"));
                Criteria criteria3 = new Criteria(Column.getColumn("ADSADSyncObjects", "DOMAIN_ID"), domainId, QueryConstants.EQUAL);
                criteria3 = criteria3.and(new Criteria(Column.getColumn("ADSADSyncObjects", "DOMAIN_ID"), domainId, QueryConstants.EQUAL));
                // The IN list limits the rewrite to the two DNS object types. Other sync objects
                // keep their BASE_DN.
                criteria3 = criteria3.and(new Criteria(Column.getColumn("ADSADSyncObjects", "OBJECT_TYPE"), dnsNames.toArray(), QueryConstants.IN));
                criteria3 = criteria3.and(new Criteria(Column.getColumn("ADSADSyncObjects", "BASE_DN"), "", QueryConstants.EQUAL));
                query3.setCriteria(criteria3);
                DataObject obj3 = CommonUtil.getPersistence().get(query3);
                Iterator iterator = obj3.getRows("ADSADSyncObjects");
                while (iterator.hasNext()) {
                    Row row4 = (Row) iterator.next();
                    row4.set("BASE_DN",(String)domainDetails.get("FOREST_DNS_ZONES"));
                    obj3.updateRow(row4);
                }
                // All matched sync rows are saved in one update call, even when the iterator gave
                // no rows.
                CommonUtil.getPersistence().update(obj3);
            }
        }catch(Exception e){
            Logger.getLogger(RMPDomainHandler.class.getName()).log(Level.SEVERE, null, e);
        }
    }
        

    /**
     * Loads OUs under the domain's default naming context and its DomainDnsZones partition, then
     * refreshes the selected-OU count. Errors are logged on the dashboard logger and not rethrown,
     * so the caller's completion flags are still set.
     */
    public static void getInitialOUList(Long domainId, Properties domainDetails, Properties dnsDetails) {
        try {
            ADObjectsUtil.getOUList(domainDetails, domainDetails.getProperty("DEFAULT_NAMING_CONTEXT"), domainId);
            ADObjectsUtil.getOUList(domainDetails, dnsDetails.getProperty("DOMAIN_DNS_ZONES"), domainId);
            // The forest zone partition is read only when it lies under this domain's naming
            // context. For example, "DC=ForestDnsZones,DC=a,DC=b" with context "DC=a,DC=b" is
            // read, but a child domain with context "DC=c,DC=a,DC=b" skips it.
            if (dnsDetails.containsKey("FOREST_DNS_ZONES") && dnsDetails.getProperty("FOREST_DNS_ZONES").endsWith(domainDetails.getProperty("DEFAULT_NAMING_CONTEXT"))) {
                ADObjectsUtil.getOUList(domainDetails, dnsDetails.getProperty("FOREST_DNS_ZONES"), domainId);
            }
            ADObjectsUtil.updateSelectedOUCount(domainId);
        } catch (Exception e) {
            LogWriter.dashboard.log(Level.SEVERE, "getouList for DNS Partitions failed due to {0}", e);
        }
    }

    /**
     * Creates the RMPDomainConfiguration row for a domain whose ADS row was already added, copying
     * its DOMAIN_ID. If no ADS row matches DOMAIN_NAME, getFirstRow yields null and a
     * NullPointerException reaches the caller.
     */
    public static long addDomainDetailstoRMP(Properties prop) throws Exception {
        DataObject rmpObject = CommonUtil.getPersistence().constructDataObject();
        SelectQueryImpl adsQuery = new SelectQueryImpl(Table.getTable("ADSDomainConfiguration"));
        adsQuery.addSelectColumn(Column.getColumn("ADSDomainConfiguration", "DOMAIN_ID"));
        Criteria criteria = new Criteria(Column.getColumn("ADSDomainConfiguration", "DOMAIN_NAME"), prop.get("DOMAIN_NAME"), QueryConstants.EQUAL);
        adsQuery.setCriteria(criteria);
        DataObject adsObject = CommonUtil.getPersistence().get(adsQuery);
        Row domainRow = adsObject.getFirstRow("ADSDomainConfiguration");
        Row row = new Row("RMPDomainConfiguration");
        row.set("DOMAIN_ID", Long.valueOf(((Long) domainRow.get("DOMAIN_ID")).longValue()));
        row.set("DOMAIN_NAME", prop.get("DOMAIN_NAME"));
        if (prop.getProperty("IS_AUTO_DC_SWITCHING") != null) {
            row.set("IS_AUTO_DC_SWITCHING", prop.get("IS_AUTO_DC_SWITCHING"));
        }
        // ADMIN_STATUS is set on the in-memory ADS row, but that row is saved only in the
        // ADMP-integrated branch below.
        domainRow.set("ADMIN_STATUS", Integer.valueOf(0));
        rmpObject.addRow(row);
        // After addRow the object always holds one row, so the add always runs.
        if (!rmpObject.isEmpty()) {
            CommonUtil.getPersistence().add(rmpObject);
        }
        if(GeneralUtil.isRMPIntegratedToADMP()){
            adsObject.updateRow(domainRow);
            CommonUtil.getPersistence().update(adsObject);
        }
        return (Long) domainRow.get("DOMAIN_ID");
    }

    /**
     * Converts the stored domain properties into the JSON array layout used for the client sync
     * store. Element 0 is read as the record id by addDetails.
     */
    public static JSONArray getDiffDomainInfo(Properties domainDetails) {
        JSONArray data = DomainSettings.getDomainDetailsFromProperties(domainDetails);
        return data;
    }

    /**
     * Builds the full property set for a domain from its configured values, plus DOMAIN_ID,
     * IS_BACKUP_CONFIGURED and TIME_ZONE_OFFSET from the RMP row. It returns null when no row
     * matches or when the lookup throws early. A null TIME_ZONE_OFFSET becomes an empty string.
     */
    public static Properties getDomainDetailsById(Long domainId) {
        Properties domainDetails = null;
        try {
            SelectQueryImpl query = new SelectQueryImpl(Table.getTable("RMPDomainConfiguration"));
            query.addSelectColumn(Column.getColumn(null, "*"));
            Criteria criteria = new Criteria(Column.getColumn("RMPDomainConfiguration", "DOMAIN_ID"), domainId, QueryConstants.EQUAL);
            query.setCriteria(criteria);
            DataObject obj = CommonUtil.getPersistence().get(query);
            if (!obj.isEmpty()) {
                Row domain = obj.getFirstRow("RMPDomainConfiguration");
                domainDetails = GetDomainDetails.getConfiguredValues(domain.get("DOMAIN_ID").toString());
                domainDetails.setProperty("DOMAIN_ID", domain.get("DOMAIN_ID").toString());
                domainDetails.setProperty("IS_BACKUP_CONFIGURED", domain.get("IS_BACKUP_CONFIGURED").toString());
                domainDetails.setProperty("TIME_ZONE_OFFSET", domain.get("TIME_ZONE_OFFSET") != null ? domain.get("TIME_ZONE_OFFSET").toString() : "");
            }
        } catch (Exception e) {
            Logger.getLogger(RMPDomainHandler.class.getName()).log(Level.SEVERE, null, e);
        }
        return domainDetails;
    }
    
    public static JSONObject getdomainNameByDNname(JSONObject domainDetails){
        String userName = "";
        String userDNName = (String) domainDetails.get("USER_DISTINGUISHED_NAME");
        String userDomain = (String) domainDetails.get("DOMAIN_NAME");
        if (userDNName != null) {
            // Only the first separator counts. With "@" the part after it is the domain; with a
            // backslash the part before it is.
            if (userDNName.contains("@")) {
                int pos = userDNName.indexOf('@');
                userName = userDNName.substring(0, pos);
                userDomain = userDNName.substring(pos + 1, userDNName.length());
                domainDetails.put("USER_NAME", userName);
            } else if (userDNName.contains("\\")) {
                int pos = userDNName.indexOf('\\');
                userDomain = userDNName.substring(0, pos);
                userName = userDNName.substring(pos + 1, userDNName.length());
                userDNName = userDomain + "\\" + userName;
                domainDetails.put("USER_NAME", userName);
            } else {
                domainDetails.put("USER_NAME", userDNName);
            }
        }
        // Written even when USER_DISTINGUISHED_NAME is absent, falling back to the object's
        // DOMAIN_NAME.
        domainDetails.put("USER_DOMAIN_NAME", userDomain);
        return domainDetails;
    }
    
    /**
     * Reads the flag through the cached persistence. It returns false when the domain has no row,
     * or when the column is null and unboxing throws, since the exception is caught.
     */
    public static boolean isAutoSwitchEnabled(Long domainId) {
        boolean isAutoSwitchEnabled = false;
        try {
            SelectQueryImpl query = new SelectQueryImpl(Table.getTable("RMPDomainConfiguration"));
            query.addSelectColumn(Column.getColumn(null, "*"));
            Criteria criteria = new Criteria(Column.getColumn("RMPDomainConfiguration", "DOMAIN_ID"), domainId, QueryConstants.EQUAL);
            query.setCriteria(criteria);
            DataObject obj = CommonUtil.getCachedPersistence().get(query);
            if (!obj.isEmpty()) {
                Row domain = obj.getFirstRow("RMPDomainConfiguration");
                isAutoSwitchEnabled = (Boolean)domain.get("IS_AUTO_DC_SWITCHING");
            }
        } catch (Exception e) {
            Logger.getLogger(RMPDomainHandler.class.getName()).log(Level.SEVERE, null, e);
        }
        return isAutoSwitchEnabled;
    }
    
    /**
     * Writes the flag straight to the RMP row with an update query. A domain id with no row
     * updates nothing, and errors are only logged.
     */
    public static void updateAutoSwitchDC(Long domainId, boolean isAutoSwitchEnabled){
        try{
            UpdateQuery query = new UpdateQueryImpl("RMPDomainConfiguration");
            Criteria criteria = new Criteria(Column.getColumn("RMPDomainConfiguration", "DOMAIN_ID"), domainId, QueryConstants.EQUAL);
            query.setCriteria(criteria);
            query.setUpdateColumn("IS_AUTO_DC_SWITCHING", isAutoSwitchEnabled);
            CommonUtil.getPersistence().update(query);
        }catch(Exception e){
            Logger.getLogger(RMPDomainHandler.class.getName()).log(Level.SEVERE, null, e);
        }
    }
    
    public static JSONArray getDcStatus(){
        return getDcStatus(null);
    }
    /**
     * Returns one [domainId, dcName, isActive] triple per domain controller, sorted by domain and
     * then by priority. In ADMP-integrated mode with a session, only domains delegated to that
     * login are included.
     */
    public static JSONArray getDcStatus(Long sessionLoginId){
        JSONArray jsonArr = new JSONArray();
        try{
            SelectQueryImpl query = new SelectQueryImpl(Table.getTable("ADSDCConfiguration"));
            query.addSelectColumn(Column.getColumn(null, "*"));
            query.addSortColumn(new SortColumn("ADSDCConfiguration","DOMAIN_ID",true));
            query.addSortColumn(new SortColumn("ADSDCConfiguration","PRIORITY_ID",true));
            if(GeneralUtil.isRMPIntegratedToADMP() && sessionLoginId != null){
                // The delegation method is invoked through reflection with a null receiver, so it
                // is static. It returns domain names, which are converted to ids for the IN
                // filter.
                ArrayList domainList = (ArrayList)Reflector.domainDelegationMethod.invoke(null, sessionLoginId);
                ArrayList domainIds = RMPDomainHandler.getDomainIDList(domainList);  
                Criteria crit = new Criteria(Column.getColumn("ADSDCConfiguration", "DOMAIN_ID"), domainIds.toArray(),QueryConstants.IN);
                query.setCriteria(crit);
            }
            DataObject obj = CommonUtil.getPersistence().get(query);
            Iterator iterator = obj.getRows("ADSDCConfiguration");
            int count = 0;
            while (iterator.hasNext()) {
                RowHelper domain = new RowHelper((Row) iterator.next());
                Long domainId = domain.getLong("DOMAIN_ID");
                String dcName = domain.getString("DOMAIN_CONTROLLER_NAME");
                String message = domain.getString("MESSAGE");
                boolean isActive = true;
                // A controller counts as inactive only when MESSAGE is present and is not exactly
                // "success". A null message counts as active.
                if(message != null && !message.equals("success")){
                    isActive = false;
                }else{
                    isActive = true;
                }
                JSONArray data = new JSONArray();
                data.put(0, domainId);
                data.put(1, dcName);
                data.put(2, isActive);
                jsonArr.put(count, data);
                count++;
            }
        } catch (Exception e) {
            Logger.getLogger(RMPDomainHandler.class.getName()).log(Level.SEVERE, null, e);
        }
        return jsonArr;
    }
    
    /**
     * Returns the DC name stored as COOKIE_DC_NAME for the first sync result with this base DN and
     * object type. It returns an empty string when there is no row, the value is null, or the
     * lookup fails.
     */
    public static String getADSyncDc(String baseDn, String objType){
        String dcName = "";
        try{
            Criteria crit = new Criteria(Column.getColumn("ADSADSyncResults", "BASE_DN"), baseDn,QueryConstants.EQUAL);
            crit = crit.and(new Criteria(Column.getColumn("ADSADSyncResults", "OBJECT_TYPE"), objType,QueryConstants.EQUAL));
            DataObject obj = CommonUtil.getPersistence().get("ADSADSyncResults", crit);
            if(!obj.isEmpty()) {
                Row row = obj.getFirstRow("ADSADSyncResults");
                if(row.get("COOKIE_DC_NAME") != null){
                    dcName = (String)row.get("COOKIE_DC_NAME");
                }
            }
        }catch(Exception e){
            Logger.getLogger(RMPDomainHandler.class.getName()).log(Level.WARNING, null, e);
        }
        return dcName;
    }
    
    /**
     * Moves the DC that last synced OUs to the front of the domain's controller list and saves the
     * list through updateDomain. For example, list [dc1, dc2, dc3] with last-sync "DC2" becomes
     * [DC2, dc1, dc3]. Comparison ignores case, so there are no duplicates.
     */
    public static void prioritizeLastSyncDc(Long domainId){
        try{
            String dcName = "";
            Properties domainSettings = getDomainDetailsById(domainId);
            dcName = getADSyncDc((String)domainSettings.get("DEFAULT_NAMING_CONTEXT"), "organizationalunit");
            // With no recorded sync DC, the list is left as configured.
            if(dcName.length() >0){
                List newDcList = new ArrayList();
                newDcList.add(dcName);
                List<String> dcList =  ADSDomainHandler.getDomainConfigurationList(domainSettings.getProperty("DOMAIN_NAME"));
                for(int i = 0;i< dcList.size(); i++){
                    if(! dcList.get(i).equalsIgnoreCase(dcName)){
                        newDcList.add(dcList.get(i));
                    }
                }
                domainSettings.put("DOMAIN_CONTROLLER_LIST", newDcList);
                RMPDomainHandler.updateDomain(domainSettings);
            }
        }catch(Exception e){
            // When the update fails because no server is operational, that message is written onto
            // every controller's status before the warning is logged.
            if(e.getMessage() != null && e.getMessage().contains("servers_not_opertional")){
                updateFailedDcStatus(domainId, e.getMessage());
            }
            Logger.getLogger(RMPDomainHandler.class.getName()).log(Level.WARNING, null, e);
        }
    }
    
    /**
     * Rewrites every controller of the domain with the same error message and priorities 1..n in
     * their current order. For example, three DCs get priorities 1, 2 and 3. It saves through
     * updateDomainDetails directly, without the native refresh or the forest zone step of
     * updateDomain.
     */
    public static void updateFailedDcStatus(Long domainId, String errMsg){
        try{
            Properties domainSettings = getDomainDetailsById(domainId);
            List newDcList = new ArrayList();
            String domainName = (String)domainSettings.get("DOMAIN_NAME");
            List<String> dcList =  ADSDomainHandler.getDomainConfigurationList(domainSettings.getProperty("DOMAIN_NAME"));
            int priorityId = 1;
            for(int i = 0;i< dcList.size(); i++){
                String domainControllerName = dcList.get(i);
                Properties props = new Properties();
                props.put("DOMAIN_CONTROLLER_NAME", domainControllerName);
                props.put("DOMAIN_NAME", domainName);
                props.put("PRIORITY_ID",new Long(priorityId));
                props.put("MESSAGE", errMsg);
                priorityId++;
                newDcList.add(props);
            }
            domainSettings.put("DOMAIN_CONTROLLER_LIST", newDcList);
            updateDomainDetails(domainSettings);
        }catch(Exception e){
            Logger.getLogger(RMPDomainHandler.class.getName()).log(Level.WARNING, null, e);
        }
    }
    
    /**
     * Same result shape as getDomainDetailsById but looked up by name. The false argument makes
     * the name match case-insensitive, and reads go through the cached persistence. Returns null
     * when nothing matches.
     */
    public static Properties getDomainDetailsByName(String domainName) {
        Properties domainDetails = null;
        try {
            SelectQueryImpl query = new SelectQueryImpl(Table.getTable("RMPDomainConfiguration"));
            query.addSelectColumn(Column.getColumn(null, "*"));
            Criteria criteria = new Criteria(Column.getColumn("RMPDomainConfiguration", "DOMAIN_NAME"), domainName, QueryConstants.EQUAL,false);
            query.setCriteria(criteria);
            DataObject obj = CommonUtil.getCachedPersistence().get(query);
            if (!obj.isEmpty()) {
                Row domain = obj.getFirstRow("RMPDomainConfiguration");
                domainDetails = GetDomainDetails.getConfiguredValues(domain.get("DOMAIN_ID").toString());
                domainDetails.setProperty("DOMAIN_ID", domain.get("DOMAIN_ID").toString());
                domainDetails.setProperty("IS_BACKUP_CONFIGURED", domain.get("IS_BACKUP_CONFIGURED").toString());
                domainDetails.setProperty("TIME_ZONE_OFFSET", domain.get("TIME_ZONE_OFFSET") != null ? domain.get("TIME_ZONE_OFFSET").toString() : "");
            }
        } catch (Exception e) {
            Logger.getLogger(RMPDomainHandler.class.getName()).log(Level.SEVERE, null, e);
        }
        return domainDetails;
    }
    
    public static ArrayList<Properties> getRMPDomainDetails() {
        return getRMPDomainDetails(null);
    }
    /**
     * Lists the property sets of all RMP domains in DOMAIN_ID order, with any default domain moved
     * to the front. In ADMP-integrated mode a session limits the list to delegated domain names.
     */
    public static ArrayList<Properties> getRMPDomainDetails(Long sessionLoginId) {
        ArrayList<Properties> domainDetails = new ArrayList<Properties>();
        try {
            SelectQueryImpl query = new SelectQueryImpl(Table.getTable("RMPDomainConfiguration"));
            query.addSelectColumn(Column.getColumn(null, "*"));
            query.addSortColumn(new SortColumn("RMPDomainConfiguration","DOMAIN_ID",true));
            if(GeneralUtil.isRMPIntegratedToADMP() && sessionLoginId != null){
            	ArrayList domainList = (ArrayList)Reflector.domainDelegationMethod.invoke(null, sessionLoginId);
                Criteria crit = new Criteria(Column.getColumn("RMPDomainConfiguration", "DOMAIN_NAME"), domainList.toArray(),QueryConstants.IN);
                query.setCriteria(crit);
            }
            DataObject obj = CommonUtil.getCachedPersistence().get(query);
            Iterator domains = obj.getRows("RMPDomainConfiguration");
            while (domains.hasNext()) {
                Row domain = (Row) domains.next();
                Properties prop = GetDomainDetails.getConfiguredValues(domain.get("DOMAIN_ID").toString());
                prop.setProperty("DOMAIN_ID", domain.get("DOMAIN_ID").toString());
                prop.setProperty("IS_BACKUP_CONFIGURED", domain.get("IS_BACKUP_CONFIGURED").toString());
                prop.setProperty("TIME_ZONE_OFFSET", domain.get("TIME_ZONE_OFFSET") != null ? domain.get("TIME_ZONE_OFFSET").toString() : "");
                // Each default domain is inserted at index 0. If several were marked default, the
                // last one read ends up first.
                if(Boolean.parseBoolean(prop.get("IS_DEFAULT_DOMAIN").toString()))
                    domainDetails.add(0, prop);
                else
                    domainDetails.add(prop);
            }
            // In integrated mode with either a free edition one day from expiry or a subscription
            // count of one, only the first domain is returned. With an empty result, get(0)
            // throws; the catch logs it and the empty list is returned.
            if(GeneralUtil.isRMPIntegratedToADMP() && (((LicenseUtil.getSubscriptionType() == EditionType.Free.ordinal()) && (LicenseUtil.getDaysToExpire() == 1L)) || (LicenseUtil.licenseSubscriptionCount(Environment.admp_rmp) == 1))){
                ArrayList<Properties> defaultDomainDetails = new ArrayList<Properties>();
                defaultDomainDetails.add(domainDetails.get(0));
                return defaultDomainDetails;
            }
        } catch (Exception e) {
            Logger.getLogger(RMPDomainHandler.class.getName()).log(Level.SEVERE, null, e);
        }
        return domainDetails;
    }

    /**
     * Inserts the starting backup row for a domain: no OUs, times or masks selected, not paused,
     * with disabled objects tracked. Storage points at the local node's repository and the first
     * data path's repository. In standalone mode it first waits for Elasticsearch, because the
     * repository lookups below depend on it.
     */
    public static void addDefaultBackupSettings(Long domainId) throws Exception {
        if (!GeneralUtil.isRMPIntegratedToADMP()) {
            ESUtil.waitForElasticsearchToGetStarted();
        }
        DataObject object = CommonUtil.getPersistence().constructDataObject();
        Row row = new Row("RMPBackupSettings");
        row.set("DOMAIN_ID", domainId);
        row.set("BACKUP_FREQUENCY", 3);
        row.set("FULL_BACKUP_FREQUENCY", 3);
        row.set("SELECTED_OU_COUNT", 0);
        row.set("ATTRIBUTES", ""); //No I18N
        row.set("OBJECT_TYPES", 0);
        row.set("TIMES", ""); //No I18N
        row.set("WEEKLY_MASK", 0);
        row.set("FULL_TIMES", ""); //No I18N
        row.set("FULL_MASK", 0);
        row.set("IS_PAUSED", false);
        row.set("REPLICATE", false);
        row.set("TRACK_DISABLED", true);
        row.set("EXCLUDE_CHILD", false);
        row.set("CHANGE_IN_OU_SELECTION", false);
        row.set("ENABLE_PAEXEC", false);
        Long backupRepoId = ESClusterDetails.getESRepositories(ESConstants.LOCALHOST_NODE_NAME, false).getLong("REPOSITORY_ID");
        row.set("REPOSITORY_ID", backupRepoId);
        // Only the first data path entry is used for the archive repository.
        JSONObject dataPaths = OnPremStorageUtil.getDataPathsDetails(backupRepoId).getJSONObject(0);
        row.set("ARCHIVE_REPOSITORY_ID", dataPaths.get("REPOSITORY_ID"));
        // The routing template is set only in standalone mode. It looks the local repository up
        // again rather than reusing backupRepoId.
        if (!GeneralUtil.isRMPIntegratedToADMP()) {
            ConfigureBackupSettings.updateRoutingAllocationTemplate(domainId, ESClusterDetails.getESRepositories(ESConstants.LOCALHOST_NODE_NAME, false).getLong("REPOSITORY_ID"));
        }
        object.addRow(row);
        if (!object.isEmpty()) {
            CommonUtil.getPersistence().add(object);
        }
    }

    /**
     * Stores the current offset on the RMP row. Domains needing authentication are queried
     * remotely through the DC; others use the local native time zone, turned into a string. An
     * unknown domain gives null details, and the resulting exception is only logged.
     */
    public static void setDCTimeZoneOffset(Long domainId) {
        try {
            String currentTimeZone;
            Properties domainDetails = getDomainDetailsById(domainId);
            if(domainDetails.getProperty("IS_AUTHENTICATION_REQUIRED").equals("true"))
                currentTimeZone = WindowsUtil.getDCTimeZoneOffset(domainDetails);
            else
                currentTimeZone = ADSNativeHandler.getTimezone() + "";
            UpdateQuery query = new UpdateQueryImpl("RMPDomainConfiguration");
            Criteria criteria = new Criteria(Column.getColumn("RMPDomainConfiguration", "DOMAIN_ID"), domainId, QueryConstants.EQUAL);
            query.setCriteria(criteria);
            query.setUpdateColumn("TIME_ZONE_OFFSET", currentTimeZone);
            CommonUtil.getPersistence().update(query);
        } catch (Exception e) {
            Logger.getLogger(RMPDomainHandler.class.getName()).log(Level.SEVERE, null, e);
        }
    }

    /**
     * Reads the stored offset from the cached RMP row. A missing row or a null column yields an
     * empty string; the null case surfaces as a NullPointerException that is deliberately ignored.
     */
    public static String getDCTimeZoneOffset(Long domainId) {
        String result = "";
        try {
            SelectQueryImpl query = new SelectQueryImpl(Table.getTable("RMPDomainConfiguration"));
            query.addSelectColumn(Column.getColumn(null, "*"));
            Criteria criteria = new Criteria(Column.getColumn("RMPDomainConfiguration", "DOMAIN_ID"), domainId, QueryConstants.EQUAL);
            query.setCriteria(criteria);
            DataObject obj = CommonUtil.getCachedPersistence().get(query);
            if (!obj.isEmpty()) {
                Row domain = obj.getFirstRow("RMPDomainConfiguration");
                try {
                    result = domain.get("TIME_ZONE_OFFSET").toString();
                } catch (NullPointerException error) {

                }
            }
        } catch (Exception e) {
            Logger.getLogger(RMPDomainHandler.class.getName()).log(Level.SEVERE, null, e);
        }
        return result;
    }

    /**
     * Finds a domain's full name from its NetBIOS-style flat name. It matches the text as given,
     * in lower case or in upper case, so "Sales" matches "Sales", "sales" or "SALES" but not
     * "sALES". Returns an empty string when nothing matches.
     */
    public static String getDomainNameFromFlatName(String flatName) {
        String domainName = "";
        try {
            SelectQueryImpl query = new SelectQueryImpl(Table.getTable("ADSDomainConfiguration"));
            query.addSelectColumn(Column.getColumn(null, "*"));
            Criteria criteria = new Criteria(Column.getColumn("ADSDomainConfiguration", "DOMAIN_FLAT_NAME"), flatName, QueryConstants.EQUAL);
            criteria = criteria.or(new Criteria(Column.getColumn("ADSDomainConfiguration", "DOMAIN_FLAT_NAME"), flatName.toLowerCase(), QueryConstants.EQUAL));
            criteria = criteria.or(new Criteria(Column.getColumn("ADSDomainConfiguration", "DOMAIN_FLAT_NAME"), flatName.toUpperCase(), QueryConstants.EQUAL));
            query.setCriteria(criteria);
            DataObject obj = CommonUtil.getCachedPersistence().get(query);
            if (!obj.isEmpty()) {
                Row domain = obj.getFirstRow("ADSDomainConfiguration");
                domainName = domain.get("DOMAIN_NAME").toString();
            }
        } catch (Exception e) {
            Logger.getLogger(RMPDomainHandler.class.getName()).log(Level.SEVERE, null, e);
        }
        return domainName;
    }

    /**
     * Builds the DNS partition contexts for a domain from its ADS domain and forest records.
     * DOMAIN_DNS_ZONES is put in the result only inside the branch below, and FOREST_DNS_ZONES
     * only when the forest has a non-empty value. Failures are logged and give a possibly empty
     * Properties.
     */
    public static Properties getDNSDetails(long domainId) {
        Properties dnsDetails = new Properties();
        try {
            JSONObject adsDomainDetails = ADSDomainHandler.getDomainDetailsFromID(domainId);
            Long forestId = adsDomainDetails.getLong("FOREST_ID");
            JSONObject adsForestDetails = ADSDomainHandler.getForestDetailsFromID(forestId.toString());
            String domainDnsZonesContext = adsDomainDetails.get("DOMAIN_DNS_ZONES").toString();
            if (!domainDnsZonesContext.toLowerCase().contains("DC=")) {
                // The domain DNS partition is derived by prefixing DC=DomainDnsZones to the
                // default naming context. For example, "DC=a,DC=b" gives
                // "DC=DomainDnsZones,DC=a,DC=b".
                domainDnsZonesContext = "DC=DomainDnsZones," + adsDomainDetails.get("DEFAULT_NAMING_CONTEXT").toString();
                dnsDetails.put("DOMAIN_DNS_ZONES", domainDnsZonesContext);
            }
            if (adsForestDetails.has("FOREST_DNS_ZONES")) {
                String forestNamingContext = adsForestDetails.get("FOREST_DNS_ZONES").toString();
                if (!forestNamingContext.isEmpty()) {
                    dnsDetails.put("FOREST_DNS_ZONES", forestNamingContext);
                }
            }
        } catch (Exception e) {
            Logger.getLogger(RMPDomainHandler.class.getName()).log(Level.SEVERE, null, e);
        }
        return dnsDetails;
    }

    /**
     * Returns controller names for a domain matched case-insensitively by DNS name, flat name or
     * name, sorted by PRIORITY_ID. Controllers whose MESSAGE contains the not-operational marker
     * are left out.
     */
    public static List<String> getDCList(String domainName) {
        List<String> dcList = new ArrayList<String>();

        try {
            Criteria criteria = new Criteria(Column.getColumn("ADSDomainConfiguration", "DOMAIN_DNS_NAME"), domainName, QueryConstants.EQUAL, false);
            criteria = criteria.or(Column.getColumn("ADSDomainConfiguration", "DOMAIN_FLAT_NAME"), domainName, QueryConstants.EQUAL, false);
            criteria = criteria.or(Column.getColumn("ADSDomainConfiguration", "DOMAIN_NAME"), domainName, QueryConstants.EQUAL, false);
            criteria = criteria.and(new Criteria(Column.getColumn("ADSDCConfiguration", "MESSAGE"),"server_not_opertional", QueryConstants.NOT_CONTAINS, false));
            SelectQuery query = new SelectQueryImpl(Table.getTable("ADSDomainConfiguration"));
            Column domainCols = Column.getColumn("ADSDomainConfiguration", "*");
            Column dcCols = Column.getColumn("ADSDCConfiguration", "*");
            ArrayList colList = new ArrayList();
            colList.add(domainCols);
            colList.add(dcCols);
            query.addSelectColumns(colList);
            query.setCriteria(criteria);
            // The left join on DOMAIN_ID ties each controller row to its domain, so the MESSAGE
            // filter and the PRIORITY_ID sort apply to the controller table.
            query.addJoin(new Join(tableName, tableDCName, new String[]{"DOMAIN_ID"}, new String[]{"DOMAIN_ID"}, Join.LEFT_JOIN));
            SortColumn sortCol = new SortColumn(Column.getColumn(tableDCName, "PRIORITY_ID"), true);
            query.addSortColumn(sortCol);
            DataObject dataObject = CommonUtil.getPersistence().get(query);
            for (Iterator iterator = dataObject.getRows(tableDCName); iterator.hasNext();) {
                Row row = (Row) iterator.next();
                dcList.add((String) row.get("DOMAIN_CONTROLLER_NAME"));
            }
        } catch (Exception e) {
            Logger.getLogger(RMPDomainHandler.class.getName()).log(Level.SEVERE, null, e);
        }

        return dcList;
    }

    /**
     * Lists every domain name from ADS configuration, reading straight from persistence.
     * getDomainNames returns the same list through the cached persistence.
     */
    public static List<String> getDomains() {
        List<String> domainList = new ArrayList<String>();
        try {
            SelectQueryImpl query = new SelectQueryImpl(Table.getTable("ADSDomainConfiguration"));
            query.addSelectColumn(Column.getColumn("ADSDomainConfiguration", "DOMAIN_ID"));
            query.addSelectColumn(Column.getColumn("ADSDomainConfiguration", "DOMAIN_NAME"));
            DataObject obj = CommonUtil.getPersistence().get(query);
            Iterator iterator = obj.getRows("ADSDomainConfiguration");
            while (iterator.hasNext()) {
                Row domain = (Row) iterator.next();
                domainList.add((String) domain.get("DOMAIN_NAME"));
            }
        } catch (Exception e) {
            Logger.getLogger(RMPDomainHandler.class.getName()).log(Level.SEVERE, null, e);
        }
        return domainList;
    }

    public static List<String> getDomainNames() {
        List<String> domainList = new ArrayList<String>();
        try {
            SelectQueryImpl query = new SelectQueryImpl(Table.getTable("ADSDomainConfiguration"));
            query.addSelectColumn(Column.getColumn("ADSDomainConfiguration", "DOMAIN_ID"));
            query.addSelectColumn(Column.getColumn("ADSDomainConfiguration", "DOMAIN_NAME"));
            DataObject obj = CommonUtil.getCachedPersistence().get(query);
            Iterator iterator = obj.getRows("ADSDomainConfiguration");
            while (iterator.hasNext()) {
                Row domain = (Row) iterator.next();
                domainList.add((String) domain.get("DOMAIN_NAME"));
            }
        } catch (Exception e) {
            Logger.getLogger(RMPDomainHandler.class.getName()).log(Level.SEVERE, null, e);
        }
        return domainList;
    }

    /**
     * Marks the named domain as default and clears the flag on every other default domain. The
     * value is stored as the string "true". Returns false if the first update fails, for example a
     * NullPointerException when no row matches. Failures while clearing the other domains are
     * logged inside that helper, so this method still returns true.
     */
    public static boolean setDefaultDomain(String domainName, boolean... flags) throws Exception {
        try {
            String tableName = "ADSDomainConfiguration";//No I18N
            Column col = Column.getColumn(tableName, "DOMAIN_NAME");//No I18N
            Criteria criteria = new Criteria(col, domainName, QueryConstants.EQUAL);
            DataObject dataObj = CommonUtil.getPersistence().get(tableName, criteria);
            Row row = dataObj.getRow(tableName);

            row.set("IS_DEFAULT_DOMAIN", "true");
            dataObj.updateRow(row);
            // The optional flags only choose which persistence instance runs the update; both this
            // update and the clearing step use them.
            CommonUtil.getPersistence(flags).update(dataObj);
            updateOtherDomainDefaultStatus(domainName, "false", flags);

            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Sets IS_DEFAULT_DOMAIN to the given status on every domain currently marked default other
     * than domainName. If the lookup returned null, the resulting exception is printed and nothing
     * changes.
     */
    public static void updateOtherDomainDefaultStatus(String domainName, String status, boolean... flags) {
        try {
            DataObject dataObj = getDefaultDomainDO(domainName);
            Iterator iterator = dataObj.getRows("ADSDomainConfiguration");//No I18N
            while (iterator.hasNext()) {
                Row row = (Row) iterator.next();
                row.set("IS_DEFAULT_DOMAIN", status);//No I18N
                dataObj.updateRow(row);
            }
            CommonUtil.getPersistence(flags).update(dataObj);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Selects the rows marked default whose name differs from domainName. It returns null, not an
     * empty object, when the query fails.
     */
    public static DataObject getDefaultDomainDO(String domainName) {
        DataObject dataObj = null;
        try {
            String tableName = "ADSDomainConfiguration";//No I18N
            Table table = Table.getTable(tableName);
            Column col1 = Column.getColumn(tableName, "IS_DEFAULT_DOMAIN");//No I18N
            Criteria criteria = new Criteria(col1, "true", QueryConstants.EQUAL);
            Column domainCol = Column.getColumn(tableName, "DOMAIN_NAME");//No I18N
            Criteria domainCriteria = new Criteria(domainCol, domainName, QueryConstants.NOT_EQUAL);
            Criteria res = criteria.and(domainCriteria);
            SelectQueryImpl query = new SelectQueryImpl(table);
            query.addSelectColumn(Column.getColumn(null, "*"));
            query.setCriteria(res);
            dataObj = CommonUtil.getPersistence().get(query);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return dataObj;
    }

    /**
     * Returns the default domain's name only if at least one AaaLogin row uses that domain name.
     * Otherwise it returns null. If several rows are marked default, the last one read wins. After
     * an exception it returns whatever name was found before the failure.
     */
    public static String getDefaultDomainName() {
        String defaultDomain = null;
        try {
            String tableName = "ADSDomainConfiguration";//No I18N
            Table table = Table.getTable(tableName);
            Column col1 = Column.getColumn(tableName, "IS_DEFAULT_DOMAIN");//No I18N
            Criteria criteria = new Criteria(col1, "true", QueryConstants.EQUAL);
            SelectQueryImpl query = new SelectQueryImpl(table);
            query.addSelectColumn(Column.getColumn(null, "*"));
            query.setCriteria(criteria);
            DataObject dataObj = CommonUtil.getPersistence().get(query);
            if (!dataObj.isEmpty()) {
                Iterator iterator = dataObj.getRows(tableName);
                while (iterator.hasNext()) {
                    Row row = (Row) iterator.next();
                    defaultDomain = (String) row.get("DOMAIN_NAME");//No I18N
                }
            }
            if (defaultDomain == null) {
                return defaultDomain;
            }
            SelectQueryImpl userquery = new SelectQueryImpl(Table.getTable("AaaLogin"));
            userquery.setCriteria(new Criteria(Column.getColumn("AaaLogin", "DOMAINNAME"), defaultDomain, QueryConstants.EQUAL));//No I18N
            userquery.addSelectColumn(new Column("AaaLogin", "*"));
            DataObject userdataObj = CommonUtil.getPersistence().get(userquery);
            if (!userdataObj.isEmpty()) {
                return defaultDomain;
            } else {
                return null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return defaultDomain;
    }

    /**
     * Collects the names of domains with LDAP SSL on. The contains check drops repeated names, so
     * each name appears once.
     */
    public static ArrayList<String> getLDAPSSLEnabledDomainList() {
        ArrayList<String> ldapSSLEnabledDomainList = new ArrayList<String>();

        try {
            SelectQuery query = new SelectQueryImpl(Table.getTable("ADSDomainConfiguration"));
            query.addSelectColumn(Column.getColumn("ADSDomainConfiguration", "DOMAIN_ID"));
            query.addSelectColumn(Column.getColumn("ADSDomainConfiguration", "DOMAIN_NAME"));
            query.setCriteria(new Criteria(Column.getColumn("ADSDomainConfiguration", "IS_LDAP_SSL_ENABLED"),true, QueryConstants.EQUAL));
            DataObject obj = CommonUtil.getPersistence().get(query);
            Iterator iterator = obj.getRows("ADSDomainConfiguration");
            while (iterator.hasNext()) {
                Row row = (Row) iterator.next();
                String domainName = (String) row.get("DOMAIN_NAME");
                if (!ldapSSLEnabledDomainList.contains(domainName)) {
                    ldapSSLEnabledDomainList.add(domainName);
                }
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        }
        return ldapSSLEnabledDomainList;
    }

    /**
     * Sets IS_LDAP_SSL_ENABLED on every domain row: true when its name is in selectedDomains,
     * false otherwise. So an empty array turns SSL off for all domains, while a null array changes
     * nothing. All rows are saved in one update.
     */
    public static void updateLDAPSSL(JSONArray selectedDomains) {
        try {
            if (selectedDomains != null) {
                DataObject dataObject =  CommonUtil.getPersistence().get("ADSDomainConfiguration", (Criteria) null);
                Iterator<?> itr= dataObject.getRows("ADSDomainConfiguration", (Criteria) null);
                while(itr.hasNext()) {
                    Row row = (Row) itr.next();
                    String domainName = (String) row.get("DOMAIN_NAME");
                    if(JSONUtil.hasObject(selectedDomains, domainName)) {
                        row.set("IS_LDAP_SSL_ENABLED", true);
                    }else {
                        row.set("IS_LDAP_SSL_ENABLED", false);
                    }
                    dataObject.updateRow(row);
                }
                CommonUtil.getPersistence().update(dataObject);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
