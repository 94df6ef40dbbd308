/*
 * Answers a restore-comparison request by reading one stored backup version of a directory object
 * and returning, per attribute, its old value (optional), its backup value and optionally its live
 * value as a JSON array. doGet parses the JSON "req" parameter, uses getChangeMask to pick the
 * attribute ids recorded for the requested backup/change pair, and hands them to getSimpleChanges,
 * which reads the backup entity and calls one of the current-value helpers for the live side.
 * Before output, values are rewritten in place: primary-group RIDs become common names, attributes
 * in the GPO id range go through GpoUtil, and BitLocker values become either a looked-up key or
 * the placeholder "BITLOCKER".
 */
package com.calvodex.rmp.restore;

import com.calvodex.me.util.JSONObjectUtil;
import com.calvodex.me.util.RowHelper;
import com.calvodex.rmp.ad.backup.BackupRetriever;
import com.calvodex.rmp.ad.bitlocker.BitLockerManager;
import com.calvodex.rmp.ad.gpo.manager.GpoPreferenceHandler;
import com.calvodex.rmp.ad.gpo.manager.GpoUtil;
import com.calvodex.rmp.ad.rangedattributes.PrimaryGroupManager;
import com.calvodex.rmp.common.LogWriter;
import com.calvodex.rmp.dataobjects.LdapAttribute;
import com.calvodex.rmp.util.LdapUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.logging.Level;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.simple.JSONValue;

/**
 * Has no fields, so concurrent requests share no state; every helper except getChangeMask is
 * static.
 */
public class GetChangesByBackup extends HttpServlet {

    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        try {
        	// All of d, uid, bid, cid, recentFetch, objectType, changeType, needOldValue and
        	// versions must be present with the right JSON types, otherwise a JSONException
        	// reaches the catch below, which only logs.
        	JSONObject reqParams = new JSONObject(req.getParameter("req"));
    		Long domainId = reqParams.getLong("d"); 
    		String objectId = reqParams.get("uid").toString();
    		String backUpId = reqParams.get("bid").toString();
    		String changeId = reqParams.get("cid").toString();
    		Boolean isRecentFetch = reqParams.getBoolean("recentFetch");
    		Integer objectType = reqParams.getInt("objectType");
    		Integer changeType = reqParams.getInt("changeType");
    		boolean needOldValue = reqParams.getBoolean("needOldValue");
    		// versions holds triples [bid, cid, attributeIds]; e.g. versions [[5,9,[3,70]]] with
    		// bid 5 and cid 9 yields [3,70]. bid and cid are read here as longs and above as
    		// strings for the lookups.
    		JSONArray changeMask = getChangeMask(reqParams.getJSONArray("versions"), reqParams.getLong("bid"), reqParams.getLong("cid"));
    		JSONArray result = null;
    		// getRequestURI includes any context path, so this exact match is against the full
    		// request path.
    		if(req.getRequestURI().equals("/restore/getbitLocker/simple")){
    			// BitLocker view compares only attribute 70
    			result = getSimpleChanges(domainId, objectId, backUpId, changeId, isRecentFetch, objectType, changeType, needOldValue, new JSONArray().put(70), true);
    		}else{
    			// When result is null the client receives an error status instead of a body.
    			result = getSimpleChanges(domainId, objectId, backUpId, changeId, isRecentFetch, objectType, changeType, needOldValue, changeMask, false);
    		}
    		if(result == null){
    			resp.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
    			return;
    		}
    		resp.setContentType("application/json;charset=utf-8");
    		resp.getWriter().write(result.toString());
        } catch (Exception e) {
            LogWriter.general.log(Level.SEVERE, "restore.GetChangesForComparison {0}", e);
        }
    }

    /**
     * Scans the triples in order and returns the id array of the first whose first two elements
     * equal bid and cid, so a duplicate pair later in the list is never reached. Returns null when
     * nothing matches or when an entry is not an array of the expected shape.
     */
    public JSONArray getChangeMask(JSONArray versions, long bid, long cid){
    	try{
    		for(int i=0; i<versions.length(); i++){
    			JSONArray version = versions.getJSONArray(i);
    			if((version.getLong(0) == bid) && (version.getLong(1) == cid)){
    				return version.getJSONArray(2);
    			}
    		}
    		return null;
    	}catch(Exception e){
    		e.printStackTrace();
    	}
    	return null;
    }
    
    /**
     * On success the result is [oldValues, backupValues, currentValues] when needOldValue is true,
     * else [backupValues, currentValues]; each values array has one entry per changeMask element
     * in the same order. Any exception, including a null changeMask, returns null.
     */
    public static JSONArray getSimpleChanges(Long domainId, String objectId , String backupId ,String changeId,
    		Boolean recentFetch , Integer objectType, Integer changeType, boolean needOldValue, JSONArray changeMask, boolean isBitLocker) {  
        try {
        	JSONArray backupValues = new JSONArray() ;
       	 	JSONObject currentValues = new JSONObject();
       	 	JSONArray result = new JSONArray();
       	 	JSONObject changeData = new JSONObject();
       	 	ArrayList attrList = new ArrayList();
       	 	
       	 	// In backupData, keys "o" plus an attribute id hold the value before the change and
       	 	// "b" plus the id hold the backed-up value.
       	 	JSONObject data =Search.getBackupEntity(domainId, backupId, changeId, true);
       	 	if(data.has("backupData")){
       	 		changeData = data.getJSONObject("backupData") ;
       	 	}
       	 	if(data.has("attrList")){
       	 		attrList = (ArrayList)data.get("attrList") ;
       	 	}
       	 	
       	 	
       	 	if(needOldValue){
       	 		JSONArray oldValues = new JSONArray() ;
   				for(int i=0; i<changeMask.length(); i++){
   					// The cast requires the mask to hold JSON integers; any other element type
   					// throws and the whole call returns null.
   					Integer attribId = (Integer)changeMask.get(i);
   					String oldKey = "o" + attribId ;
   					if(changeData.has(oldKey)){
   						// Attribute ids 4208 to 4401 are passed to
   						// GpoUtil.updateSIDPrivelegeRights with the map and key, and the entry is
   						// read back from changeData afterwards.
   						if ((attribId >= 4208) && (attribId <= 4401)) {
   							GpoUtil.updateSIDPrivelegeRights(changeData,oldKey,domainId) ;
   						}else if(attribId == LdapAttribute.primaryGroup.ldapAttributeId){
   							// The primary group is stored as a RID; it is replaced by the common
   							// name of the DN the lookup returns, and left as the raw RID when no
   							// OBJECT_DN is found.
   							JSONObject objectDetail = PrimaryGroupManager.getObjectDetailByRid(domainId.toString(),changeData.get(oldKey).toString()) ;
   							if (objectDetail != null && objectDetail.has("OBJECT_DN")){    								
   								changeData.put(oldKey, LdapUtil.getCommonName(objectDetail.get("OBJECT_DN").toString()));
   							}
   						}
   						else if( attribId == LdapAttribute.BitLocker.ldapAttributeId){
   							// Only the BitLocker view resolves the stored value, a JSON object
   							// whose BACKUP_ID selects the key; every other view gets the fixed
   							// "BITLOCKER" placeholder instead of key material.
   							if(isBitLocker){
   								org.json.simple.JSONObject backupInfo = (org.json.simple.JSONObject)JSONValue.parse(changeData.get(oldKey).toString());
   								if(backupInfo.containsKey("BACKUP_ID")){
   									String bitlockerKey = BitLockerManager.getBitlockerKey(backupInfo.get("BACKUP_ID").toString(), changeId, domainId);
   									if(bitlockerKey != null ){
   										changeData.put(oldKey, bitlockerKey);
   									}
   								}
   							}else{
   								changeData.put(oldKey, "BITLOCKER");
   							}
   						}
	   					// changeData was updated in place above, so this appends the transformed
	   					// value.
	   					oldValues.put(changeData.get(oldKey));
   					}else{
   						// A null placeholder keeps positions aligned with changeMask; with mask
   						// [3,70] and only o70 stored, oldValues becomes [null, value].
   						oldValues.put((JSONObject)null);
   					}
   					String newKey = "b" + attribId ;
   					if(changeData.has(newKey)){
   						if ((attribId >= 4208) && (attribId <= 4401)) {
   							GpoUtil.updateSIDPrivelegeRights(changeData,newKey,domainId) ;
   						}else if(attribId == LdapAttribute.primaryGroup.ldapAttributeId){
   							JSONObject objectDetail = PrimaryGroupManager.getObjectDetailByRid(domainId.toString(),changeData.get(newKey).toString()) ;
   							if (objectDetail != null && objectDetail.has("OBJECT_DN")){    								
   								changeData.put(newKey, LdapUtil.getCommonName(objectDetail.get("OBJECT_DN").toString()));
   							}
   						}else if((attribId >= 4402 && attribId <= 4459) || (attribId >= 5107 && attribId <= 5141) ){
   							changeData.put(newKey, changeData.get(newKey)) ;
   						}
   						else if( attribId == LdapAttribute.BitLocker.ldapAttributeId){
   							if(isBitLocker){
   								// Here BACKUP_ID is only checked for presence; the key lookup
   								// itself passes the request's backupId and changeId.
   								org.json.simple.JSONObject backupInfo = (org.json.simple.JSONObject)JSONValue.parse(changeData.get(newKey).toString());
   							if(backupInfo.containsKey("BACKUP_ID")){
   								String bitlockerKey = BitLockerManager.getBitlockerKey(backupId, changeId, domainId);
   								if(bitlockerKey != null ){
   									changeData.put(newKey, bitlockerKey);
   								}
   							}
   							}else{
   								changeData.put(newKey, "BITLOCKER");
   							}
   						}
	   					backupValues.put(changeData.get(newKey));
   					}else{
   						backupValues.put((JSONObject)null);
   					}
   				}
   				result.put(oldValues);
       	 	}else{
   				// Same per-attribute handling as the "b" keys above, without producing old values,
   				// so the result gets two entries instead of three.
   				for(int i=0; i<changeMask.length(); i++){
   					Integer attribId = (Integer)changeMask.get(i);
   					String newKey = "b" + attribId ;
   					if(changeData.has(newKey)){
   						if ((attribId >= 4208) && (attribId <= 4401)) {
   							GpoUtil.updateSIDPrivelegeRights(changeData,newKey,domainId) ;
   						}else if(attribId == LdapAttribute.primaryGroup.ldapAttributeId){
   							JSONObject objectDetail = PrimaryGroupManager.getObjectDetailByRid(domainId.toString(),changeData.get(newKey).toString()) ;
   							if (objectDetail != null && objectDetail.has("OBJECT_DN")){    								
   								changeData.put(newKey, LdapUtil.getCommonName(objectDetail.get("OBJECT_DN").toString()));
   							}
   						}else if((attribId >= 4402 && attribId <= 4459) || (attribId >= 5107 && attribId <= 5141) ){
   							changeData.put(newKey, changeData.get(newKey)) ;
   						}
   						else if( attribId == LdapAttribute.BitLocker.ldapAttributeId){
   							if(isBitLocker){
   								org.json.simple.JSONObject backupInfo = (org.json.simple.JSONObject)JSONValue.parse(changeData.get(newKey).toString());
   							if(backupInfo.containsKey("BACKUP_ID")){
   								String bitlockerKey = BitLockerManager.getBitlockerKey(backupId, changeId, domainId);
   								if(bitlockerKey != null ){
   									changeData.put(newKey, bitlockerKey);
   								}
   							}
   							}else{
   								changeData.put(newKey, "BITLOCKER");
   							}
   						}
	   					backupValues.put(changeData.get(newKey));
   					}else{
   						backupValues.put((JSONObject)null);
   					}
   				}
       	 	}
       	 	// Without recentFetch the live side stays an empty object; with it, a failed lookup
       	 	// makes it null.
       	 	if(recentFetch){
       	 		if(isBitLocker ){
       	 			currentValues = getBitLockerCurrentValues(domainId, objectId ,"b" ,attrList);
       	 		}else{
       	 			currentValues = getCurrentValues(domainId, objectId ,"b" ,attrList);
       	 		}
       	 	}
       	 	// Appended after oldValues, so the client finds current values always in the last
       	 	// slot.
       	 	result.put(backupValues) ;
       	 	result.put(currentValues) ;       	  
            return result ;
        } catch (Exception e) {
            LogWriter.general.severe("restore.GetChangesForComparison  " + e);
            return null;
        }
    }
    /**
     * Reads the live entity, merges CHANGE_DATA with LINKS_DATA, and returns an object keyed by
     * attribute id as a string, covering only ids set in CHANGE_MASK that have a value under key
     * plus the id. Returns null on any exception.
     */
    public static JSONObject getCurrentValues(Long domainId, String objectId ,String key ,ArrayList attrList) { 
    	try {
    		JSONObject currentValues = new JSONObject();
    			RowHelper row = BackupRetriever.getCurrentEntity(domainId, objectId);
    			JSONObject changeData = JSONObjectUtil.merge(row.getJSONObject("CHANGE_DATA"),row.getJSONObject("LINKS_DATA")) ;
    			BitSet changeMask = row.getBitSet("CHANGE_MASK") ;
    			
    			// A deleted entity yields an empty object unless the "o" prefix was requested.
    			if( !((boolean)JSONObjectUtil.getValue(changeData,"del")) || (key.equals("o"))){
    				// Walks set bits in ascending order; with bits {3,70} and key "b" it checks
    				// "b3" then "b70".
    				for (Integer attribId = changeMask.nextSetBit(0); attribId != -1; attribId = changeMask.nextSetBit(attribId + 1)) {
    					String attrKey = key + attribId;
    					if(changeData.has(attrKey)){
    						if ((attribId >= 4208) && (attribId <= 4401)) {
    							GpoUtil.updateSIDPrivelegeRights(changeData,attrKey,domainId) ;
    						}else if(attribId == LdapAttribute.primaryGroup.ldapAttributeId){
    							JSONObject objectDetail = PrimaryGroupManager.getObjectDetailByRid(domainId.toString(),changeData.get(attrKey).toString()) ;
    							if (objectDetail != null && objectDetail.has("OBJECT_DN")){    								
    								changeData.put(attrKey, LdapUtil.getCommonName(objectDetail.get("OBJECT_DN").toString()));
    							}    								
    						} else if(attribId == LdapAttribute.BitLocker.ldapAttributeId){    								
    								// This variant always masks BitLocker values, even for the
    								// BitLocker view's non-BitLocker callers.
    								changeData.put(attrKey, "BITLOCKER");
    						}    								
    						currentValues.put(attribId.toString(), changeData.get(attrKey));
    					}
    				}
    			}
    			return currentValues;
    		} catch (Exception e){
    			LogWriter.general.severe("restore.GetChangesForComparison  " + e);
    		}
    		return null ;
    	}
    /**
     * Looks only at attribute 70 and, when the live entity has a value for it, replaces that value
     * with the live key from BitLockerManager, or an empty string when none is returned.
     */
    public static JSONObject getBitLockerCurrentValues(Long domainId, String objectId ,String key ,ArrayList attrList) { 
    	try {
    		JSONObject currentValues = new JSONObject();
    			RowHelper row = BackupRetriever.getCurrentEntity(domainId, objectId);
    			JSONObject changeData = JSONObjectUtil.merge(row.getJSONObject("CHANGE_DATA"),row.getJSONObject("LINKS_DATA")) ;
    			row.getBitSet("CHANGE_MASK") ;
    			
    			// Same deleted-entity rule as getCurrentValues.
    			if( !((boolean)JSONObjectUtil.getValue(changeData,"del")) || (key.equals("o"))){
    					Integer attribId = 70;
    					String attrKey = key + attribId;
    					if(changeData.has(attrKey)){
    							String currentKey = BitLockerManager.getBitlockerLiveData(objectId, domainId);
    							if(currentKey !=null){
    								changeData.put(attrKey, currentKey);
    							}else{
    								changeData.put(attrKey, "");
    							}
    						currentValues.put(attribId.toString(), changeData.get(attrKey));
    					}
    			}
    			return currentValues;
    		} catch (Exception e){
    			LogWriter.general.severe("restore.GetChangesForComparison  " + e);
    		}
    		return null ;
    	}
    /**
     * Like the four-argument getCurrentValues but also falls back to PREFERENCE_DATA, and resolves
     * BitLocker values through their stored BACKUP_ID with objectId as the second argument instead
     * of masking them.
     */
    public static JSONObject getCurrentValues(Long domainId, String objectId ,String key) { 
    	try {
    		JSONObject currentValues = new JSONObject();
    			RowHelper row = BackupRetriever.getCurrentEntity(domainId, objectId);
    			JSONObject changeData = JSONObjectUtil.merge(row.getJSONObject("CHANGE_DATA"),row.getJSONObject("LINKS_DATA")) ;
    			JSONObject preferenceData = new JSONObject();
    			// PREFERENCE_DATA is optional; a missing or unreadable column leaves
    			// preferenceData empty rather than failing the whole lookup.
    			try{
    				if(row.getJSONObject("PREFERENCE_DATA") != null){
    					preferenceData = row.getJSONObject("PREFERENCE_DATA");
    				}
    			}catch(Exception e){
    				
    			}
    			BitSet changeMask = row.getBitSet("CHANGE_MASK") ;
    			
    			if( !((boolean)JSONObjectUtil.getValue(changeData,"del")) || (key.equals("o"))){
    				for (Integer attribId = changeMask.nextSetBit(0); attribId != -1; attribId = changeMask.nextSetBit(attribId + 1)) {
    					String attrKey = key + attribId;
    					if(changeData.has(attrKey)){
    						if ((attribId >= 4208) && (attribId <= 4401)) {
    							GpoUtil.updateSIDPrivelegeRights(changeData,attrKey,domainId) ;
    						}else if(attribId == LdapAttribute.primaryGroup.ldapAttributeId){
    							JSONObject objectDetail = PrimaryGroupManager.getObjectDetailByRid(domainId.toString(),changeData.get(attrKey).toString()) ;
    							if (objectDetail != null && objectDetail.has("OBJECT_DN")){    								
    								changeData.put(attrKey, LdapUtil.getCommonName(objectDetail.get("OBJECT_DN").toString()));
    							}    								
    						} else if(attribId == LdapAttribute.BitLocker.ldapAttributeId){
    							org.json.simple.JSONObject backupInfo = (org.json.simple.JSONObject)JSONValue.parse(changeData.get(attrKey).toString());
    							if(backupInfo.containsKey("BACKUP_ID")){
    								String bitlockerKey = BitLockerManager.getBitlockerKey(backupInfo.get("BACKUP_ID").toString(), objectId.toString(), domainId);
    								if(bitlockerKey !=null){
    									changeData.put(attrKey, bitlockerKey);
    								}
    							}
    						}   								
    						currentValues.put(attribId.toString(), changeData.get(attrKey));
    					}else if(preferenceData.has(attrKey)){
    						JSONObject preferenceXMLString = new JSONObject((String)preferenceData.get(attrKey));
    						preferenceData.put(attrKey, GpoPreferenceHandler.preferenceXMLHandler(preferenceXMLString));
    						currentValues.put(attribId.toString(), preferenceData.get(attrKey));
    					}
    				}
    			}
    			return currentValues;
    		} catch (Exception e){
    			LogWriter.general.severe("restore.GetChangesForComparison  " + e);
    		}
    		return null ;
    	}
    
    /**
     * POST carries the same "req" parameter and is handled exactly like GET.
     */
    @Override
    protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
    	doGet(req, resp);
    }

}
