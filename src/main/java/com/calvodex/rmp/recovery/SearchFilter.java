/*
 * Turns JSON search requests for restore and rollback views into SearchFilter objects, then turns
 * those filters into query conditions. parseRestoreFilter and parseRollbackFilter fill the public
 * fields, cap paging and build per-object-type attribute bit sets. Each parser catches its own
 * exceptions, logs them and returns the fields set before the failure. The static builders read
 * these fields and AND conditions onto a Criteria over tables whose names end in the domain id, or
 * build an SQL fragment with named parameters. The builders call GetNameCriteria and
 * getOUCriteria, which need domain, name, nso, ous, ousCascade and isSelectedOuList set first.
 */
package com.calvodex.rmp.recovery;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.calvodex.me.util.DateUtil;
import com.calvodex.me.util.JSONArrayUtil;
import com.calvodex.me.util.QueryUtil;
import com.calvodex.rmp.common.LogWriter;
import com.calvodex.rmp.constants.ObjectType;
import com.calvodex.rmp.constants.OperationType;
import com.calvodex.rmp.dashboard.DashboardUtil;
import com.calvodex.rmp.dataobjects.LdapAttribute;
import com.calvodex.rmp.oumanager.OUManager;
import com.calvodex.rmp.util.BitSetUtil;
import com.calvodex.rmp.util.GeneralUtil;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class SearchFilter {

	public Long domain;
	/**
	 * OU GUIDs whose direct children are matched; getOUCriteria expands them with cascade off.
	 */
	public String ous[];
	/**
	 * OU GUIDs expanded with cascade on by getOUCriteria, unlike ous.
	 */
	public String ousCascade[];
	/**
	 * Chooses the PARENT_GUID comparator in getOUCriteria, 8 when true and 9 otherwise, so a null
	 * here makes that method fail and log.
	 */
	public Boolean isSelectedOuList;
	public Long backups[];
	public Long[] guids;
	public String objId;
	public Date from;
	public Date to;
	public String name;
	/**
	 * Name match mode: 0 contains, 1 starts with, 2 ends with, 3 equals, as used by
	 * queryNameFormat and GetNameCriteria.
	 */
	public Integer nso;
	public java.util.ArrayList<JSONObject> attrQuery;
	public Boolean isGuidSearch;
	public Integer objectMask;
	public Integer changetyp;
	/**
	 * After parsing, this is a 1-based first row and endingRowNumber is the last row of the page,
	 * both inclusive.
	 */
	public Integer startingRowNumber;
	public Integer endingRowNumber;
	public Integer page;
	public Integer pageSize;
	public Boolean isCountNeeded;
	public Boolean isSchemaRestore;
	public boolean isAttrFilterEnabled;
	/**
	 * One entry per ObjectType other than Other, in enum order; each entry is a BitSet of selected
	 * attribute ids or null when that type has no filter.
	 */
	public ArrayList<BitSet> attr;
	public String guid;
	public String lastObj;
	public String afterKey;

	/**
	 * Wraps name in SQL LIKE wildcards for the chosen mode, for example "adm" with option 1 gives
	 * "adm%"; any option other than 0, 1 or 2 returns name unchanged.
	 */
	public static String queryNameFormat(String name, int option) {
		try {
			if (option == 0) {
				return "%" + name + "%";
			} else if (option == 1) {
				return name + "%";
			} else if (option == 2) {
				return "%" + name;
			}
		} catch (Exception e) {
			LogWriter.portal.severe(String.format("SearchFilter.queryNameFormat name:%1$s option:%2$s \nExcep:%3$s", name, option, e));
		}

		return name;
	}

	/**
	 * Requires domain, backups, objectMask, page, pageSize, isCountNeeded and attrFilter; if any
	 * is missing, parsing stops there and the partly filled filter is still returned.
	 */
	public static SearchFilter parseRestoreFilter(JSONObject filterJson) {
		SearchFilter filter = new SearchFilter();
		try {
			filter.domain = filterJson.getLong("domain");
			filter.backups = JSONArrayUtil.toLongArray(filterJson.getJSONArray("backups"));

			// When ous is present and not null, ousCascade and isSelectedOuList must also be
			// present.
			if (filterJson.has("ous") && !filterJson.isNull("ous")) {
				filter.ous = JSONArrayUtil.toStringArray(filterJson.getJSONArray("ous"));
				filter.ousCascade = JSONArrayUtil.toStringArray(filterJson.getJSONArray("ousCascade"));
				filter.isSelectedOuList = filterJson.getBoolean("isSelectedOuList");
			}

			// A name search takes priority, so objId is read only when no name is sent.
			if (filterJson.has("name")) {
				filter.name = URLDecoder.decode(GeneralUtil.replaceChar(filterJson, "name"), "utf-8");
				filter.nso = filterJson.getInt("nso");
			} else if (filterJson.has("objId")) {
				filter.objId = filterJson.get("objId").toString();
			}

			if (filterJson.has("attrQuery")) {
				filter.attrQuery = new ArrayList<JSONObject>();
				JSONArray attrQuery = filterJson.getJSONArray("attrQuery");
				for (int i = 0; i < attrQuery.length(); i++) {
					JSONObject queryObj = attrQuery.getJSONObject(i);
					// The decoded query is written back into the caller's JSON object, because
					// queryObj is the element held by the input array; the one-argument decode
					// uses the platform default charset.
					queryObj.put("query",
							URLDecoder.decode(GeneralUtil.replaceChar(queryObj, "query")));
					filter.attrQuery.add(queryObj);
				}
			}

			if (filterJson.has("isGuidSearch"))
				filter.isGuidSearch = filterJson.getBoolean("isGuidSearch");

			filter.objectMask = filterJson.getInt("objectMask");

			filter.page = filterJson.getInt("page");
			filter.pageSize = filterJson.getInt("pageSize");

			
			// Example: pageSize 50 and page 2 give start 100 and end 150, and after the increment
			// below rows 101 to 150; a pageSize of 2000 is cut to 1000.
			filter.pageSize = filter.pageSize < 1000 ?filter.pageSize :1000;  //put upper limit to 1000
			filter.startingRowNumber = (filter.pageSize * filter.page);   //row no starts with 0 for upper limit
			filter.endingRowNumber = filter.startingRowNumber + filter.pageSize;
			filter.startingRowNumber++;   //for lower limit, upto which only section to display
			
			filter.isCountNeeded = filterJson.getBoolean("isCountNeeded");
			filter.isSchemaRestore = filterJson.optBoolean("isSchemaRestore", false);

			filter.lastObj = null;
			if (filterJson.has("lastObj")) {
				filter.lastObj = filterJson.getString("lastObj");
			}

			if (filterJson.has("changetyp"))
				filter.changetyp = filterJson.getInt("changetyp");

			filter.isAttrFilterEnabled = false;
			// Reparsing from toString accepts both a JSON array and a string that holds one.
			JSONArray attArray = new JSONArray(filterJson.get("attrFilter").toString());
			
			if(attArray.length()>0){
				filter.attr = new ArrayList<BitSet>();
				// attrFilter is indexed by ObjectType id minus one, and one attr entry is added
				// for each type except Other, so attr has the same length for every non-empty
				// attrFilter.
				for (ObjectType objectType : ObjectType.values()) {
					if (objectType != ObjectType.Other) {
						int objectTypeId = objectType.id.intValue();
						// isNull is also true for an index past the end of a short array, so
						// missing types get a null entry rather than an error.
						if(!attArray.isNull(objectTypeId-1)){
							filter.attr.add(BitSetUtil
							.fromByteArray(JSONArrayUtil
									.intArrayToByteArray(JSONArrayUtil
											.toIntArray((JSONArray) attArray
													.get(objectTypeId - 1)))));
							// The attribute filter is switched on only when at least one type has
							// a bit set.
							filter.isAttrFilterEnabled = true;
						}
						else
							filter.attr.add(null);
						
					}
				}
			}
			else
				filter.attr = null;

			if (filterJson.has("guid"))
				filter.guid = filterJson.get("guid").toString();

			// The first page always restarts from key "0"; any later page must send afterKey or
			// parsing fails here.
			if (filterJson.has("isFirstPage")) {
				if (filterJson.getBoolean("isFirstPage")) {
					filter.afterKey = "0";
				} else {
					filter.afterKey = filterJson.get("afterKey").toString();
				}
			}

		} catch (Exception e) {
			LogWriter.portal.severe(String.format("SearchFilter.parse object:%1$s \nExcep:%2$s", filterJson.toString(), e));
		}
		return filter;
	}

	/**
	 * Only domain, objectMask, page, pageSize and backups are required; the other keys, including
	 * attrFilter, are optional here.
	 */
	public static SearchFilter parseRollbackFilter(JSONObject filterJson) {
		SearchFilter filter = new SearchFilter();
		try {
			filter.domain = filterJson.getLong("domain");
			filter.objectMask = filterJson.getInt("objectMask");
			// changeMask, when sent, overrides changetyp, and a changeMask of -1 leaves changetyp
			// null so no change-type condition is added later.
			if (filterJson.has("changetyp")) {
				int tempMask;
				if (filterJson.has("changeMask")) {
					tempMask = filterJson.getInt("changeMask");
					if (tempMask != -1) {
						filter.changetyp = filterJson.getInt("changeMask");
					}
				} else
					filter.changetyp = filterJson.getInt("changetyp");
			}

			if (filterJson.has("name"))
				filter.name = filterJson.get("name").toString();

			if (filterJson.has("nso"))
				filter.nso = filterJson.getInt("nso");

			if (filterJson.has("lastObj"))
				filter.lastObj = filterJson.getString("lastObj");

			if (filterJson.has("objId"))
				filter.objId = filterJson.get("objId").toString();


			if (filterJson.has("ous") && !filterJson.isNull("ous")) {
				// An empty ous array becomes null, so the criteria builders skip the OU condition.
				filter.ous = filterJson.getJSONArray("ous").length() > 0 ? JSONArrayUtil.toStringArray(filterJson
						.getJSONArray("ous")) : null;
				filter.ousCascade = filterJson.has("ousCascade") && filterJson.getJSONArray("ousCascade").length() > 0 ? JSONArrayUtil.toStringArray(filterJson
						.getJSONArray("ousCascade")) : new String[0];
					filter.isSelectedOuList = filterJson.has("isSelectedOuList") ? filterJson
							.getBoolean("isSelectedOuList") : true;
					
					// Without an ousCascade key, every selected OU is searched with its whole
					// subtree.
					if (!filterJson.has("ousCascade") && filterJson.getJSONArray("ous").length() > 0) {
						filter.ous = new String[0];
						filter.ousCascade = JSONArrayUtil.toStringArray(filterJson
								.getJSONArray("ous"));
					}
					
					else if (filterJson.has("ousCascade")
							&& filterJson.getJSONArray("ousCascade").length() > 0 && (filter.ousCascade[0].equalsIgnoreCase("0") || filter.ousCascade[0].equalsIgnoreCase("1"))) {
						
						String[] tempOUs = JSONArrayUtil.toStringArray(filterJson.getJSONArray("ous"));
						int[] tempOUsCascade = JSONArrayUtil.toIntArray(filterJson.getJSONArray("ousCascade"));
						
						List<String> ous = new ArrayList<String>();
						List<String> ousCascade = new ArrayList<String>();
						
						// Each flag is paired with the OU at the same index, so the flag array
						// must not be longer than ous.
						for(int i=0; i< tempOUsCascade.length; i++){
							if(tempOUsCascade[i] == 1)
								ousCascade.add(tempOUs[i]);
							else
								ous.add(tempOUs[i]);
						}
						
						filter.ous = ous.toArray(new String[ous.size()]);
						filter.ousCascade = ousCascade.toArray(new String[ousCascade.size()]);
					}
			}

		
			filter.page = filterJson.getInt("page");
			filter.pageSize = filterJson.getInt("pageSize");
			if (filterJson.has("to")) {
				filter.to = DateUtil.getClientDate(filterJson.get("to")
						.toString());
				// Moving the end date one second later widens the BETWEEN range in
				// getRollbackSearchFilterQuery so the whole final second is included.
				filter.to = DateUtil.addSeconds(filter.to, 1);
			}
			if (filterJson.has("from")) {
				filter.from = DateUtil.getClientDate(filterJson.get("from")
						.toString());
			}

			filter.pageSize = filter.pageSize < 1000 ?filter.pageSize :1000;  //put upper limit to 1000
			filter.startingRowNumber = (filter.pageSize * filter.page);   //row no starts with 0 for upper limit
			filter.endingRowNumber = filter.startingRowNumber + filter.pageSize;
			

			filter.backups = JSONArrayUtil.toLongArray(filterJson.getJSONArray("backups"));
			// If backups is missing, the exception above skips this increment and
			// startingRowNumber stays 0-based.
			filter.startingRowNumber++;   //for lower limit, upto which only section to display

			filter.isSchemaRestore = filterJson.optBoolean("isSchemaRestore", false);

			filter.isAttrFilterEnabled = false;
			JSONArray attArray = filterJson.has("attrFilter") ? new JSONArray(filterJson.get("attrFilter").toString()) : new JSONArray();
			
			if(attArray.length()>0){
				filter.attr = new ArrayList<BitSet>();
				for (ObjectType objectType : ObjectType.values()) {
					if (objectType != ObjectType.Other) {
						int objectTypeId = objectType.id.intValue();
						if(!attArray.isNull(objectTypeId-1)){
							filter.attr.add(BitSetUtil
							.fromByteArray(JSONArrayUtil
									.intArrayToByteArray(JSONArrayUtil
											.toIntArray((JSONArray) attArray
													.get(objectTypeId - 1)))));
							filter.isAttrFilterEnabled = true;
						}
						else
							filter.attr.add(null);
					}
				}
			}
			else
				filter.attr = null;
						
		} catch (Exception e) {
			LogWriter.portal.severe(String.format("SearchFilter.parseRollbackFilter object:%1$s \nExcep:%2$s", filterJson.toString(), e));
		}
		return filter;
	}	
	
	/**
	 * Every object type with a non-null bit set ORs one term onto the given criteria: OBJECT_TYPE
	 * equals the type's maskValue and ATTRIB_ID is one of the set bits. Errors are printed and the
	 * criteria built so far is returned.
	 */
	public static Criteria applyAttributeFilter(SearchFilter searchFilter, Criteria criteria) {

		try {
			if (searchFilter.isAttrFilterEnabled) {
				
				for (ObjectType objectType : ObjectType.values()) {
					if (objectType != ObjectType.Other) {
						int objectTypeId = objectType.id.intValue() - 1;
						
						// attr is read at id minus one, the same index used for attrFilter during
						// parsing.
						if(searchFilter.attr.get(objectTypeId) != null){		
														
							ArrayList<Integer> selectedAttributes = BitSetUtil.getSetBits(searchFilter.attr.get(objectTypeId));	
									
							// For group policies that select the Gpo attribute, extra ATTRIB_ID
							// conditions are ORed into the attribute part of the term.
							if(objectType == ObjectType.GroupPolicy && selectedAttributes.contains(LdapAttribute.Gpo.ldapAttributeId)){
								Criteria temp = new Criteria(Column.getColumn("RMPObjMetaVerInfo_" + searchFilter.domain, "OBJECT_TYPE"), objectType.maskValue, QueryConstants.EQUAL)
										.and(new Criteria(Column.getColumn("RMPAttributesBackupInfo_" + searchFilter.domain, "ATTRIB_ID"), selectedAttributes.toArray(), QueryConstants.IN)								
												.or(new Criteria(Column.getColumn("RMPAttributesBackupInfo_" + searchFilter.domain, "ATTRIB_ID"), new int[] { 200, 5500 }, 14))
												.or(new Criteria(Column.getColumn("RMPAttributesBackupInfo_" + searchFilter.domain, "ATTRIB_ID"), Integer.valueOf(8000), QueryConstants.GREATER_THAN)));							
								criteria = criteria.or(temp);
							}
							else{
								Criteria temp = new Criteria(Column.getColumn("RMPObjMetaVerInfo_" + searchFilter.domain, "OBJECT_TYPE"), objectType.maskValue, QueryConstants.EQUAL)
										.and(new Criteria(Column.getColumn("RMPAttributesBackupInfo_" + searchFilter.domain, "ATTRIB_ID"), selectedAttributes.toArray(), QueryConstants.IN));
								criteria = criteria.or(temp);
							}
						}
					}
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return criteria;
	}
	
	/**
	 * Adds the backup list and single GUID conditions on top of the name, OU and change-type
	 * conditions from getCurrentRestoreFilterQuery; an empty backups array adds no backup
	 * condition.
	 */
	public static Criteria getRestoreSearchFilterQuery(SearchFilter filter, Criteria criteria, Boolean isRecyclebinFilter) {
		try {
			criteria = getCurrentRestoreFilterQuery(filter, criteria);
			
			if (filter.backups != null && filter.backups.length>0) {
				if(isRecyclebinFilter)
					criteria = criteria.and(new Criteria(Column.getColumn("RMPObjCurrentInfo_" + filter.domain, "BACKUP_ID"), filter.backups, QueryConstants.IN));
				else
					criteria = criteria.and(new Criteria(Column.getColumn("RMPObjCurrentInfo_" + filter.domain, "BACKUP_ID"), filter.backups, QueryConstants.IN));
			}
	
			if (filter.guid != null && !filter.guid.isEmpty())
				criteria = criteria.and(new Criteria(Column.getColumn("RMPObjCurrentInfo_" + filter.domain, "OBJECT_GUID"), filter.guid, QueryConstants.EQUAL));
		} catch (Exception e) {
			LogWriter.portal.severe(String.format("SearchFilter.getRestoreSearchFilterQuery object:%1$s \nExcep:%2$s", filter.toString(), e));
		}
		
		return criteria;
	}
	
	//Criteria function which joins RMPObjMetaVerInfo
	public static Criteria getCurrentRestoreFilterQuery1(SearchFilter filter, Criteria criteria) {
		try {
			// An object GUID search replaces the name search; both are never applied together.
			if (filter.objId != null) {
				Criteria objIdCriteria = new Criteria(Column.getColumn("RMPObjMetaVerInfo_"+ filter.domain, "OBJECT_GUID"), filter.objId, QueryConstants.EQUAL);
				criteria = criteria.and(objIdCriteria);
			} else if (filter.name != null && !filter.name.equals("")) {
				criteria = filter.GetNameCriteria(criteria);
			}
			if (filter.ous != null) {
				Criteria ouIdCriteria = filter.getOUCriteria(criteria);
				criteria = criteria.and(ouIdCriteria);
			}
			if (filter.changetyp != null) {
				// The AND_OPERATOR result of CHANGE_TYPE and changetyp must be greater than zero
				// for a row to match.
				Column changeType = Column.createFunction("AND_OPERATOR", new Object[] { Column.getColumn("RMPObjMetaVerInfo_" + filter.domain, "CHANGE_TYPE"), filter.changetyp});
				changeType.setType(4);
				Criteria changeTypeCriteria = new Criteria(changeType, Integer.valueOf(0), QueryConstants.GREATER_THAN);
				criteria = criteria.and(changeTypeCriteria);
			}
		} catch (Exception e) {
			LogWriter.portal.severe(String.format("SearchFilter.getCurrentRestoreFilterQuery object:%1$s \nExcep:%2$s", filter.toString(), e));
		}
			return criteria;
	}

	/**
	 * Same steps as getCurrentRestoreFilterQuery1, but the object GUID and change-type columns
	 * come from RMPObjCurrentInfo.
	 */
	public static Criteria getCurrentRestoreFilterQuery(SearchFilter filter, Criteria criteria) {
		try {
			if (filter.objId != null) {
				Criteria objIdCriteria = new Criteria(Column.getColumn("RMPObjCurrentInfo_"+ filter.domain, "OBJECT_GUID"), filter.objId, QueryConstants.EQUAL);
				criteria = criteria.and(objIdCriteria);
			} else if (filter.name != null && !filter.name.equals("")) {
				criteria = filter.GetNameCriteria(criteria);
			}
			if (filter.ous != null) {
				Criteria ouIdCriteria = filter.getOUCriteria(criteria);
				criteria = criteria.and(ouIdCriteria);
			}
			if (filter.changetyp != null) {
				Column changeType = Column.createFunction("AND_OPERATOR", new Object[] { Column.getColumn("RMPObjCurrentInfo_" + filter.domain, "CHANGE_TYPE"), filter.changetyp});
				changeType.setType(4);
				Criteria changeTypeCriteria = new Criteria(changeType, Integer.valueOf(0), QueryConstants.GREATER_THAN);
				criteria = criteria.and(changeTypeCriteria);
			}
		} catch (Exception e) {
			LogWriter.portal.severe(String.format("SearchFilter.getCurrentRestoreFilterQuery object:%1$s \nExcep:%2$s", filter.toString(), e));
		}
			return criteria;
	}

	public static String getRollbackSearchFilterQuery(
			SearchFilter filter, HashMap<String, Object> param) {
		// The fragment starts with a space and each clause with " and", so the caller must append
		// it after an existing WHERE condition. Values go into param under the named placeholders
		// rather than into the SQL text.
		String mainQueryCondition = " ";
		try {
			if (filter.objId != null) {
				mainQueryCondition += " and mv.object_guid = :objId";
				param.put("objId", filter.objId);
			} else if (filter.name != null && !filter.name.equals("")) {
				mainQueryCondition += " and mv.object_name like :name";
				// Without nso the name is matched exactly.
				param.put("name", filter.nso != null ? queryNameFormat(filter.name, filter.nso) : filter.name);
			}

			// Only rows whose backup_id is a Backup operation of this domain started between from
			// and to match, so from and to must be set or the timestamps built below are not
			// usable.
			mainQueryCondition += " and backup_id in (select operation_Id from rmpoperationinfo where domain_id = :domain and operation_type = :operationtype and start_time between :rollbackfrom and :rollbackto)";
			param.put("domain", filter.domain);
			param.put("operationtype", OperationType.Backup.ordinal());
			param.put("rollbackto", DateUtil.getTimestampFromDate(filter.to));
			param.put("rollbackfrom",
					DateUtil.getTimestampFromDate(filter.from));
			param.put("objectMask", filter.objectMask);
			param.put("changetype", filter.changetyp);
		} catch (Exception e) {
			LogWriter.portal.severe(String.format("SearchFilter.getRestoreSearchFilterQuery object:%1$s \nExcep:%2$s", filter.toString(), e));
		}
		return mainQueryCondition;
	}

	/**
	 * An nso outside 0 to 3 leaves criteria unchanged, and a null nso fails and is logged,
	 * returning the criteria unchanged. "[" is escaped again after mickeyCriteriaEscape.
	 */
	public Criteria GetNameCriteria(Criteria criteria) {
		try {
			if (nso.intValue() == 0)
				criteria = criteria.and(Column.getColumn("RMPObjCurrentInfo_" + domain, "OBJECT_NAME"), QueryUtil.mickeyCriteriaEscape(name).replace("[", "\\["), QueryConstants.CONTAINS, false);
			else if (nso.intValue() == 1)
				criteria = criteria.and(Column.getColumn("RMPObjCurrentInfo_" + domain, "OBJECT_NAME"), QueryUtil.mickeyCriteriaEscape(name).replace("[", "\\["), QueryConstants.STARTS_WITH, false);
			else if (nso.intValue() == 2)
				criteria = criteria.and(Column.getColumn("RMPObjCurrentInfo_" + domain, "OBJECT_NAME"), QueryUtil.mickeyCriteriaEscape(name).replace("[", "\\["), QueryConstants.ENDS_WITH, false);
			else if (nso.intValue() == 3)
				criteria = criteria.and(Column.getColumn("RMPObjCurrentInfo_" + domain, "OBJECT_NAME"), QueryUtil.mickeyCriteriaEscape(name).replace("[", "\\["), QueryConstants.EQUAL, false);
		} catch (Exception e) {
			LogWriter.portal.severe(String.format("SearchFilter.GetNameCriteria object:%s", e));
		}
		return criteria;
	}

	public Criteria getOUCriteria(Criteria criteria) {
		try {
			OUManager ouManager = new OUManager();
			ArrayList<String> guids = new ArrayList<String>();
			// Each OU list is mapped from GUIDs to DNs and then to child GUIDs, and both results
			// go into one list for the PARENT_GUID condition.
			if (ous != null && ous.length > 0)
				guids.addAll(ouManager.getChildrenFromParent(domain,ouManager.getDNsFromGuids(domain, ous),false));
			if (ousCascade != null && ousCascade.length > 0)
				guids.addAll(ouManager.getChildrenFromParent(domain,	ouManager.getDNsFromGuids(domain, ousCascade), true));
			// The result already includes the incoming criteria, so callers that AND it onto the
			// same criteria repeat those conditions.
			criteria = criteria.and(Column.getColumn("RMPObjCurrentInfo_" + domain, "PARENT_GUID"), guids.toArray(), isSelectedOuList ? 8 : 9);
		} catch (Exception e) {
			LogWriter.portal.severe(String.format("SearchFilter.getOUCriteria object:%s", e));
		}
	
		return criteria;
	}
	
	// appends the domain's latest backup id to the backups and writes them into data
	public void updateLatestBackupId(JSONObject data) {
		try {
			// copyOf pads or truncates to exactly two entries, so [17] becomes [17, latest] and
			// [17, 18, 19] becomes [17, latest]; a null backups array fails and is logged, leaving
			// data unchanged.
			backups = Arrays.copyOf(backups, 2);
			backups[1] = DashboardUtil.getLatestBackupId(domain);
			data.put("backups", JSONArrayUtil.arrayToJsonArray(backups));
		} catch (Exception e) {
			LogWriter.portal.severe(String.format("SearchFilter.updateLatestBackupId object:%s", e));
		}
	}

}
