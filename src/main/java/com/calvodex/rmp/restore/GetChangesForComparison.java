/*
 * Builds, for one directory object, a per-attribute history of values taken from chosen backups
 * and pairs each attribute with its current value, returning the result as JSON.
 * `Search.getBackupEntities` supplies one entry per requested backup and change. For every
 * attribute id listed in an entry, a changeset row is appended under that attribute's key in an
 * insertion-ordered map. The object's current row is then read from `RMPObjCurrentInfo_<domain>`,
 * and one output element per collected attribute is built from the current value and its
 * changesets. GPO privilege-right, primary-group and BitLocker values are rewritten into display
 * form on both the backup side and the current side.
 */
package com.calvodex.rmp.restore;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.me.util.JSONArrayUtil;
import com.calvodex.me.util.JSONObjectUtil;
import com.calvodex.me.util.RowHelper;
import com.calvodex.rmp.ad.bitlocker.BitLockerManager;
import com.calvodex.rmp.ad.gpo.manager.GpoUtil;
import com.calvodex.rmp.ad.rangedattributes.PrimaryGroupManager;
import com.calvodex.rmp.common.LogWriter;
import com.calvodex.rmp.constants.ChangeType;
import com.calvodex.rmp.dataobjects.LdapAttribute;
import com.calvodex.rmp.util.BitSetUtil;
import com.calvodex.rmp.util.LdapUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.LinkedHashMap;
import java.util.logging.Level;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.simple.JSONValue;

public class GetChangesForComparison extends HttpServlet {
	
	protected void doGet(HttpServletRequest req,HttpServletResponse resp) throws ServletException, IOException{
		try{
			// The `req` parameter carries a JSON object with the keys `d`, `id`, `query`,
			// `objectType` and `LatestchangeType`, plus an optional `attrFilter`.
			JSONObject reqParams = new JSONObject(req.getParameter("req"));
			Long domainId = reqParams.getLong("d");
			String objectGuid=reqParams.get("id").toString();
			JSONArray query = reqParams.getJSONArray("query");
			Integer objectType = reqParams.getInt("objectType");
			Integer latestChangeType = reqParams.getInt("LatestchangeType");
			BitSet changeMask = null;
			if(reqParams.has("attrFilter") && !reqParams.isNull("attrFilter")){
				// `attrFilter` arrives as an int array, which is turned into bytes and then into a
				// `BitSet`; when it is absent or null, `changeMask` stays null.
				changeMask = BitSetUtil.fromByteArray(JSONArrayUtil.intArrayToByteArray(JSONArrayUtil.toIntArray(reqParams.getJSONArray("attrFilter"))));
			}
			// If `getChanges` returns null, `result.toString()` throws, so control goes to the
			// catch below and no body is written.
			JSONArray result = getChanges(domainId, objectGuid, query, objectType, latestChangeType, changeMask);
			resp.setContentType("application/json;charset=utf-8");
			resp.getWriter().write(result.toString());
		}catch(Exception e){
			// Any failure, including bad or missing request keys, is only logged, and the response
			// is left without content.
			LogWriter.general.log(Level.SEVERE,"restore.GetChangesForComparison {0}", e);
		}
	}

	protected void doPost(HttpServletRequest req,HttpServletResponse resp) throws ServletException, IOException{
		doGet(req, resp);
	}
	
	/**
	 * Returns null if any step throws; otherwise it returns one element per attribute seen in the
	 * backups, ordered by first appearance.
	 */
	public static JSONArray getChanges(Long domainId,String objectGuid,JSONArray query, int objectType, int latestchangeType, BitSet changeMaskFilter){
		try{
			// When the latest change marks the object deleted, every attribute's current value is
			// replaced by a single space further down.
			Boolean isDeleted = ChangeType.isDeleted(latestchangeType);
			// Keys are attribute ids as strings. A `LinkedHashMap` keeps first-seen order, which
			// becomes the output order.
			LinkedHashMap<String,Object> attrValueDictionary = new LinkedHashMap<String, Object>();
			SelectQuery sqlQuery  = new SelectQueryImpl(Table.getTable("RMPObjVerInfo_"+domainId));
			sqlQuery.addSelectColumn(Column.getColumn("RMPObjVerInfo_"+domainId,"*"));
			Long backupId = null;
			Integer changeId = null;
			Criteria backupCriteria = null;
			// Each element of query is [backupId, changeId]. The pairs are ORed together, so two
			// pairs give (B1 AND C1) OR (B2 AND C2). After the loop, backupId and changeId hold
			// the last pair, and that changeId is later used for the current value's BitLocker lookup.
			for(Integer i=0;i<query.length();i++){
				JSONArray backupInfo = query.getJSONArray(i);
					backupId = backupInfo.getLong(0);
					changeId = backupInfo.getInt(1);
					Criteria backupIdCriteria = new Criteria(Column.getColumn("RMPObjVerInfo_"+domainId,"BACKUP_ID"),backupId,QueryConstants.EQUAL);
					Criteria changeIdCriteria = new Criteria(Column.getColumn("RMPObjVerInfo_"+domainId,"CHANGE_ID"),changeId,QueryConstants.EQUAL);
					if(backupCriteria==null)
						backupCriteria = (backupIdCriteria.and(changeIdCriteria));
					else
						backupCriteria = backupCriteria.or(backupIdCriteria.and(changeIdCriteria));
			}
			sqlQuery.setCriteria(backupCriteria);
			sqlQuery.addSortColumn(new SortColumn(Column.getColumn("RMPObjVerInfo_"+domainId, "BACKUP_ID"),false));
			// Each returned entity carries `backupData`, `attrList`, `backupIdStr`, `changeIdStr`
			// and `CHANGE_TYPE` for one of the query's backup/change pairs.
			JSONArray result  = Search.getBackupEntities(domainId, query);
			for(int i=0;i<result.length();i++) {
				JSONObject objects=result.getJSONObject(i);
				JSONObject changeData = new JSONObject();
				ArrayList<Integer> attrList=new ArrayList<Integer>();
				changeData = objects.getJSONObject("backupData");
				// The cast requires the entity to hold a Java `ArrayList<Integer>` under
				// `attrList`, not a `JSONArray`.
				attrList = (ArrayList<Integer>)objects.get("attrList");
				String backupIdStr = objects.getString("backupIdStr");
				String changeIdStr =  objects.getString("changeIdStr");
				for(int j=0;j<attrList.size();j++){
					Integer attribId = attrList.get(j);
					Integer changeType = Integer.parseInt((objects.get("CHANGE_TYPE")).toString());
					String attributeKey = attribId.toString();
					// The array is created the first time an attribute appears, so later backups
					// append to the same list.
					if(!attrValueDictionary.containsKey(attributeKey)){
						attrValueDictionary.put(attributeKey,new JSONArray());
					}
					JSONArray changeSet = new JSONArray();
					// Stored values are keyed by "b" plus the id, so attribute 12 is looked up as
					// "b12".
					String key = "b"+attributeKey;
					if(changeData.has(key)){
						// GPO privilege-rights attributes
						if(attribId >= 4208 && attribId <= 4401){
							GpoUtil.updateSIDPrivelegeRights(changeData, key, domainId);
						}
						else if(attribId.intValue() == LdapAttribute.primaryGroup.ldapAttributeId.intValue()){
							// The stored value is passed as a RID. When the lookup finds an
							// `OBJECT_DN`, its common name replaces the value; otherwise the raw
							// value is kept.
							JSONObject objectDetail = PrimaryGroupManager.getObjectDetailByRid(domainId.toString(),changeData.get(key).toString());
							if(objectDetail != null && objectDetail.has("OBJECT_DN")){
								changeData.put(key, LdapUtil.getCommonName(objectDetail.get("OBJECT_DN").toString()));
							}
						}
						else if(attribId.intValue() == LdapAttribute.BitLocker.ldapAttributeId.intValue()){
							// The stored BitLocker value is JSON text. Its `BACKUP_ID`, together
							// with this entity's `changeIdStr`, locates the key, and a null key
							// leaves the JSON text in place.
							org.json.simple.JSONObject backupInfo =(org.json.simple.JSONObject) JSONValue.parse(changeData.get(key).toString());
							if(backupInfo.containsKey("BACKUP_ID")){
								String bitlockerKey = BitLockerManager.getBitlockerKey(backupInfo.get("BACKUP_ID").toString(), changeIdStr, domainId);
								if(bitlockerKey != null){
									changeData.put(key, bitlockerKey);
								}
							}
						}
						// Each changeset row is [value, null, backupIdStr, changeIdStr,
						// changeType], so consumers read these by position.
						changeSet.put(changeData.get(key));
					}
					else
						changeSet.put("");
					changeSet.put((JSONObject)null);
					changeSet.put(backupIdStr);
					changeSet.put(changeIdStr);
					changeSet.put(changeType);
					JSONArray changeSets = (JSONArray)attrValueDictionary.get(attributeKey);
					changeSets.put(changeSet);					
				}
			}
			sqlQuery = new SelectQueryImpl(Table.getTable("RMPObjCurrentInfo_"+domainId));
			sqlQuery.addSelectColumn(Column.getColumn("RMPObjCurrentInfo_"+domainId,"*"));
			// The current state is matched by `CURRENTINFO_ID` equal to the object GUID from the
			// request.
			Criteria objectGuidCriteria = new Criteria(Column.getColumn("RMPObjCurrentInfo_"+domainId, "CURRENTINFO_ID"),objectGuid,QueryConstants.EQUAL);
			sqlQuery.setCriteria(objectGuidCriteria);
			DataObject dataObject = CommonUtil.getPersistence().get(sqlQuery);
			RowHelper row = new RowHelper(dataObject.getFirstRow("RMPObjCurrentInfo_"+domainId));
			// `LINKS_DATA` is merged in so that link-valued attributes are found under the same
			// "b"-prefixed keys as ordinary ones.
			JSONObject changeData = JSONObjectUtil.merge(row.getJSONObject("CHANGE_DATA"),row.getJSONObject("LINKS_DATA"));
			JSONArray objectInfo = new JSONArray();
			java.util.Iterator<?> attribs = attrValueDictionary.keySet().iterator();
			while(attribs.hasNext()){
				// Iteration follows the map's insertion order, so attributes come out in the order
				// they were first seen in the backups.
				int attribId = Integer.parseInt((String)attribs.next());
				JSONObject attrInfo = new JSONObject();
				JSONArray attrInfo_info = new JSONArray();
				attrInfo_info.put(attribId);
				if(isDeleted){ 
					attrInfo_info.put(" ");
				}
				else{
					String key = "b"+attribId;
					if(changeData.has(key)){
						if(attribId >= 4208 && attribId <= 4401){
							GpoUtil.updateSIDPrivelegeRights(changeData, key, domainId);
						}
						else if(attribId == LdapAttribute.primaryGroup.ldapAttributeId.intValue()){
							JSONObject objectDetail = PrimaryGroupManager.getObjectDetailByRid(domainId.toString(),changeData.get(key).toString());
							if(objectDetail != null && objectDetail.has("OBJECT_DN")){
								changeData.put(key, LdapUtil.getCommonName(objectDetail.get("OBJECT_DN").toString()));
							}
						}
						else if(attribId == LdapAttribute.BitLocker.ldapAttributeId.intValue()){
							org.json.simple.JSONObject backupInfo =(org.json.simple.JSONObject) JSONValue.parse(changeData.get(key).toString());
							if(backupInfo.containsKey("BACKUP_ID")){
								// The current value's BitLocker lookup uses the `changeId` left
								// from the last query pair, not a per-entity change id.
								String bitlockerKey = BitLockerManager.getBitlockerKey(backupInfo.get("BACKUP_ID").toString(), changeId.toString(), domainId);
								if(bitlockerKey != null){
									changeData.put(key, bitlockerKey);
								}
							}
						}
						attrInfo_info.put(changeData.get(key));
					}
					else
						attrInfo_info.put("");
				}			
				attrInfo.put("info", attrInfo_info);
				// The string key is rebuilt from the int, so 12 becomes "12" and matches the map
				// entry created above.
				attrInfo.put("changeset", attrValueDictionary.get(""+attribId));
				attrInfo.put("isDeleted", isDeleted);
				objectInfo.put(attrInfo);				
			}			
			return objectInfo;
		}catch(Exception e){
			LogWriter.general.log(Level.SEVERE,"restore.getChanges {0}", e);
		}
		return null;
	}
}
