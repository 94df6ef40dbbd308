/*
 * Builds tree-node JSON for a domain's OUs from the RMPOUInfo table, with "text", "id", "state",
 * "li_attr" and "children" on each node. doGet parses the "req" JSON and the session login, then
 * calls getOU. getOU loads every RMPOUInfo row of the domain once into a DataObject and either
 * builds the root node or lists one level under a given GUID. getOUChildren selects a node's
 * children by parent, deleted flag, system names and ADMP delegation, and hands each row to
 * getchildData. In backup-settings calls, getchildData recurses back into getOUChildren when
 * isOpen finds descendants whose backup choice differs, and that shared DataObject serves all
 * levels.
 */
package com.calvodex.rmp.oumanager;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.me.util.ClientUtil;
import com.calvodex.rmp.ad.backup.BackupUtil;
import com.calvodex.rmp.common.RMPCommonUtil;
import com.calvodex.rmp.constants.RMPCommonFlags;
import com.calvodex.rmp.util.GeneralUtil;
import com.calvodex.rmp.util.RMPDomainHandler;
import com.calvodex.rmp.util.Reflector;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.json.JSONArray;
import org.json.JSONObject;

public class GetOU extends HttpServlet {

	protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		try {
			resp.setContentType("application/json;charset=utf-8");
			JSONObject request = new JSONObject(req.getParameter("req"));
			HttpSession session = req.getSession();
			// With ADMP integration, the login id and the auth object used for delegation come
			// from SESSION_LOGIN_ID and ADMP_AUTH_OBJECT instead of LOGIN_ID.
			Long sessionLoginId = (Long) session.getAttribute("LOGIN_ID");
			Object admpAuthObj = null;
			if (GeneralUtil.isRMPIntegratedToADMP()) {
				sessionLoginId = (Long) session.getAttribute("SESSION_LOGIN_ID");
				admpAuthObj = session.getAttribute("ADMP_AUTH_OBJECT");
			}
			String ouGuid = (String) request.get("guid");
			long domainId = request.getInt("domainId");
			// Defaults: deleted OUs are included, no recursive expansion happens and system OUs
			// are kept, unless the request says otherwise.
			Boolean retriveDeleted = true;
			boolean isBackupSettingsCall = false;
			boolean isExcldSystmOu = false;
			if (request.has("retriveDeleted")) {
				retriveDeleted = request.getBoolean("retriveDeleted");
			}
			if (request.has("isBackupSettingsCall")) {
				isBackupSettingsCall = request.getBoolean("isBackupSettingsCall");
			}
			if (request.has("isExcldSystmOu")) {
				isExcldSystmOu = request.getBoolean("isExcldSystmOu");
			}
			// An isInitial request is only a readiness probe. It writes "{}" once the initial OU
			// sync is complete and an empty body before that, and never builds the tree.
			if(request.has("isInitial")){
				if(RMPCommonUtil.getCommonOperationsStatus(domainId,RMPCommonFlags.InitialOUSync.value)!=RMPCommonFlags.OperationCompleted.value){
					return;
				}
				resp.getWriter().print("{}");
				return;
			}
			JSONArray retval = getOU(ouGuid, domainId, retriveDeleted, isBackupSettingsCall, isExcldSystmOu,sessionLoginId,admpAuthObj);
			resp.getWriter().print(retval.toString());
		} catch (Exception ex) {
			Logger.getLogger("BackupSettings").log(Level.SEVERE, ex.getMessage());
			ex.printStackTrace();
		}
	}
	/**
	 * POST requests are handled exactly like GET.
	 */
	protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		doGet(req, resp);
	}

	/**
	 * Callers without an ADMP auth object go through here, which passes null to the full overload.
	 */
	public static JSONArray getOU(String ouGuid, long domainId, Boolean retriveDeleted, boolean isBackupSettingsCall, boolean isExcldSystmOu,Long loginId) {
		return getOU(ouGuid, domainId, retriveDeleted, isBackupSettingsCall, isExcldSystmOu, loginId, null);
	}

	public static JSONArray getOU(String ouGuid, long domainId, Boolean retriveDeleted, boolean isBackupSettingsCall, boolean isExcldSystmOu, Long loginId, Object admpAuthObj){
		JSONObject retval = new JSONObject();
		DataObject dataObject = null;
		JSONArray retVal = new JSONArray();
		try {
		JSONObject root=new JSONObject();
			SelectQuery sel = new SelectQueryImpl(Table.getTable("RMPOUInfo"));
			sel.addSelectColumn(Column.getColumn("RMPOUInfo", "*"));
			sel.addSortColumn(new SortColumn(Column.getColumn("RMPOUInfo", "CANONICAL_NAME"), true));
			Criteria crit = new Criteria(Column.getColumn("RMPOUInfo", "DOMAIN_ID"), domainId, QueryConstants.EQUAL);
			sel.setCriteria(crit);
			// All OU rows of the domain are fetched in one query. Later lookups in getOUChildren
			// and isOpen filter this DataObject in memory instead of querying again.
			dataObject = CommonUtil.getPersistence().get(sel);
			// The root OU is the domain row whose PARENT_GUID equals BackupUtil.emptyGuid.
			Criteria rootCriteria = new Criteria(Column.getColumn("RMPOUInfo", "PARENT_GUID"),  BackupUtil.emptyGuid.toString(), QueryConstants.EQUAL);
			crit = crit.and(rootCriteria);
			if (!retriveDeleted) {
				crit = crit.and(new Criteria(Column.getColumn("RMPOUInfo", "IS_DELETED"), false, QueryConstants.EQUAL));
			}
			sel.setCriteria(crit);
			Iterator iter = dataObject.getRows("RMPOUInfo", crit);
			// Only the first matching row is used as the root. If none matches, next() throws, the
			// catch logs the error and the empty array is returned.
			Row row = (Row) iter.next();
			String domainName = RMPDomainHandler.getDomainDetailsById(domainId).getProperty("DOMAIN_NAME");
			// The GUID "-1" asks for the top of the tree: the root node, opened, with its first
			// level of children. Any other GUID returns just that OU's children.
			if (ouGuid.compareTo("-1") == 0) {
				
				String rootGuid = row.get("OBJECT_GUID").toString();
				String rootDN = row.get("DISTINGUISHED_NAME").toString();
				// The displayed text is HTML-escaped, while the title attribute keeps the raw
				// domain name.
				root.put("text", ClientUtil.htmlEscape(domainName));
				JSONObject attr = new JSONObject();
				attr.put("title" , domainName);
				attr.put("dn" , rootDN);
				root.put("id" , rootGuid);
			
				Integer selectionType = Integer.parseInt(row.get("SELECTION_TYPE").toString());
				JSONObject stateObj = new JSONObject();
				stateObj.put("opened",true);
				
				// The root's checked state follows TO_BACKUP parsed from its string form, so only
				// a case-insensitive "true" checks it.
				if(!Boolean.parseBoolean(row.get("TO_BACKUP").toString())){
						stateObj.put("checked",false);		
				}else{
					if(Boolean.parseBoolean(row.get("TO_BACKUP").toString())){
						stateObj.put("checked",true);	
					}
				}
				attr.put("first_load",true);
				root.put("li_attr", attr);
				root.put("state", stateObj);
				retVal.put(root);
				ouGuid = rootGuid;
				// isrootOu is true here, so delegated OUs whose parents are hidden get appended to
				// this first level.
				JSONArray children = getOUChildren(ouGuid, domainId, retriveDeleted, isBackupSettingsCall, dataObject, domainName, isExcldSystmOu, loginId, true, admpAuthObj);
				root.put("children", children);
				retval.put("d", root);

				// The reply is a one-element array that holds the root node with its children
				// nested inside.
				return retVal;
			} else {
				// Below the root, system OUs are never excluded; delegation filtering still applies.
				return getOUChildren(ouGuid, domainId, retriveDeleted, isBackupSettingsCall, dataObject, domainName, false, loginId, false, admpAuthObj);
			}
		} catch (Exception ex) {
			Logger.getLogger("BackupSettings").log(Level.SEVERE, ex.getMessage());
			ex.printStackTrace();
		}
		return retVal;

	}

	/**
	 * Same as the full overload, with a null ADMP auth object.
	 */
	public static JSONArray getOUChildren(String ouGuid, long domainId, Boolean retriveDeleted, boolean isBackupSettingsCall, DataObject dataObject, String domainName, boolean isExcldSystmOu, Long loginId, boolean isrootOu) {
		return getOUChildren(ouGuid, domainId, retriveDeleted, isBackupSettingsCall, dataObject, domainName, isExcldSystmOu, loginId, isrootOu, null);
	}

	/**
	 * Lists the children of ouGuid sorted by name. Under ADMP delegation, only delegated OUs or
	 * their descendants are kept, and at the root level delegated OUs whose parent is not shown are
	 * appended afterwards so they stay reachable.
	 */
	public static JSONArray getOUChildren(String ouGuid, long domainId, Boolean retriveDeleted, boolean isBackupSettingsCall, DataObject dataObject, String domainName, boolean isExcldSystmOu, Long loginId, boolean isrootOu, Object admpAuthObj){
		JSONArray children = new JSONArray();
		// Collects DNs of delegated OUs that would otherwise be unreachable, because their parent
		// is not shown at this level.
		ArrayList childWithoutParent=new ArrayList();
		try {
			SelectQuery query = new SelectQueryImpl(Table.getTable("RMPOUInfo"));
			query.addSelectColumn(Column.getColumn("RMPOUInfo", "*"));
			query.addSortColumn(new SortColumn(Column.getColumn("RMPOUInfo", "OBJECT_NAME"), true));
			// Only direct children of ouGuid match. The other filters are ANDed onto this one.
			Criteria criteria = new Criteria(Column.getColumn("RMPOUInfo", "PARENT_GUID"), ouGuid, QueryConstants.EQUAL);
			
			if (!retriveDeleted) {
				criteria = criteria.and(new Criteria(Column.getColumn("RMPOUInfo", "IS_DELETED"), false, QueryConstants.EQUAL));
			}

			// These three names are excluded by OBJECT_NAME alone. getOU passes false for every
			// level below the root.
			if (isExcldSystmOu) {
				criteria = criteria.and(new Criteria(Column.getColumn("RMPOUInfo", "OBJECT_NAME"), "System", QueryConstants.NOT_EQUAL));
				criteria = criteria.and(new Criteria(Column.getColumn("RMPOUInfo", "OBJECT_NAME"), "DomainDnsZones", QueryConstants.NOT_EQUAL));
				criteria = criteria.and(new Criteria(Column.getColumn("RMPOUInfo", "OBJECT_NAME"), "ForestDnsZones", QueryConstants.NOT_EQUAL));
			}

			// Delegation data comes through reflective calls into ADMP. The OU_BASED_DELEGATION
			// parameter decides which of the two lists restricts the rows.
			if (GeneralUtil.isRMPIntegratedToADMP()) {
				ArrayList ouList = (ArrayList) Reflector.oUDelegationMethod.invoke(null, domainName, loginId);
				Boolean isOUBasedDelegation = Boolean.parseBoolean((String) Reflector.sysParamMethod.invoke(null, "OU_BASED_DELEGATION"));
				if (isOUBasedDelegation) {
					HashMap ouAndExcludeMap = (HashMap) Reflector.excludeOuDelegationMethod.invoke(null, domainName, 100020L, admpAuthObj);
					if (ouAndExcludeMap.size() != 0) {
						ArrayList ouListfromHashMap = new ArrayList(ouAndExcludeMap.keySet());
						OUManager ouManager = new OUManager();
	 					
						ArrayList childOU = ouManager.getChildrenFromParent(domainId, ouAndExcludeMap);
						// A child is kept only if its DN is a delegated OU or its GUID is in
						// childOU. The delegated DNs are the keys of the returned map.
						Criteria ouCrit = new Criteria(Column.getColumn("RMPOUInfo", "DISTINGUISHED_NAME"), ouListfromHashMap.toArray(), QueryConstants.IN);
						ouCrit = ouCrit.or(new Criteria(Column.getColumn("RMPOUInfo", "OBJECT_GUID"), childOU.toArray(), QueryConstants.IN));
						criteria = criteria.and(ouCrit);
						// The loop runs only at the root level, because isrootOu is part of its
						// condition. A delegated OU is added when its parent GUID is neither the
						// current node nor in childOU, and it is not the current node itself. For
						// example, delegated OU D under an undelegated parent P, with current node
						// R, gets added at R's level.
						for (int i = 0; isrootOu && i < ouListfromHashMap.size(); i++) {
							String parentGUID = ouManager.getParentGUID(domainId, ouListfromHashMap.get(i).toString());
							if (!parentGUID.equalsIgnoreCase(ouGuid) && !childOU.contains(parentGUID) && !ouGuid.equalsIgnoreCase(ouManager.getGUIDFromDN(domainId, ouListfromHashMap.get(i).toString()))) {
								childWithoutParent.add(ouListfromHashMap.get(i));
							}
						}
					}
				} else if (ouList.size() != 0) {
					OUManager ouManager = new OUManager();
					ArrayList childOU = ouManager.getChildrenFromParent(domainId, ouList, true);
					Criteria ouCrit = new Criteria(Column.getColumn("RMPOUInfo", "DISTINGUISHED_NAME"), ouList.toArray(), QueryConstants.IN);
					ouCrit = ouCrit.or(new Criteria(Column.getColumn("RMPOUInfo", "OBJECT_GUID"), childOU.toArray(), QueryConstants.IN));
					criteria = criteria.and(ouCrit);
					// Same orphan rule as above, applied to the plain delegated DN list.
					for (int i = 0; isrootOu && i < ouList.size(); i++) {
						String parentGUID = ouManager.getParentGUID(domainId, ouList.get(i).toString());
						if (!parentGUID.equalsIgnoreCase(ouGuid) && !childOU.contains(parentGUID) && !ouGuid.equalsIgnoreCase(ouManager.getGUIDFromDN(domainId, ouList.get(i).toString()))) {
							childWithoutParent.add(ouList.get(i));
						}
					}
				}
			}
			Iterator iterator;
			// Without a preloaded DataObject, all RMPOUInfo rows are fetched and then filtered in
			// memory by the criteria.
			if(dataObject==null){
				iterator = CommonUtil.getPersistence().get(query).getRows("RMPOUInfo", criteria);
			}
			else{
				iterator = dataObject.getRows("RMPOUInfo", criteria);
			}
			while (iterator.hasNext()) {
				// getchildData calls next() itself, so it must be called exactly once per
				// hasNext() check.
				JSONObject child=getchildData(iterator, isBackupSettingsCall, dataObject, domainId, retriveDeleted, loginId, domainName, admpAuthObj);
				children.put(child);
			}
			
			if(!childWithoutParent.isEmpty()){
				SelectQuery childQuery = new SelectQueryImpl(Table.getTable("RMPOUInfo"));
				childQuery.addSelectColumn(Column.getColumn("RMPOUInfo", "*"));
				childQuery.addSortColumn(new SortColumn(Column.getColumn("RMPOUInfo", "OBJECT_NAME"), true));
				// Orphaned delegated OUs are fetched by DN alone and appended after the regular
				// children.
				Criteria crit = new Criteria(Column.getColumn("RMPOUInfo", "DISTINGUISHED_NAME"), childWithoutParent.toArray(), QueryConstants.IN);
				childQuery.setCriteria(crit);
				Iterator itr=CommonUtil.getPersistence().get(childQuery).getRows("RMPOUInfo");
				while(itr.hasNext()){
					JSONObject child=getchildData(itr, isBackupSettingsCall, dataObject, domainId, retriveDeleted, loginId, domainName, admpAuthObj);
					children.put(child);
				}
				
			}
		} catch (Exception e) {
			// On failure, the children built so far are returned.
			e.printStackTrace();
		}
		return children;
	}
	/**
	 * Retrieves Details/data of child.
	 * 
	 * @param iterator
	 *            the iterator
	 * @param isBackupSettingsCall
	 *            the is backup settings call
	 * @param dataObject
	 *            the data object
	 * @param domainId
	 *            the domain id
	 * @param retriveDeleted
	 *            the retrive deleted
	 * @param loginId
	 *            the login id
	 * @param domainName
	 *            the domain name
	 * @param admpAuthObj
	 *            the admp auth obj
	 * @return the childdata
	 */
	private static JSONObject getchildData(final Iterator iterator, final boolean isBackupSettingsCall, final DataObject dataObject, final Long domainId, final boolean retriveDeleted, final Long loginId, final String domainName, final Object admpAuthObj){
			
		JSONObject child = new JSONObject();
		try {
			JSONObject attr = new JSONObject();
			// Consumes exactly one row from the caller's iterator.
			Row row = (Row) iterator.next();
			String objectName = row.get("OBJECT_NAME").toString();
			child.put("text", ClientUtil.htmlEscape(objectName));
			attr.put("title", objectName);
			
		
			String childGuid = row.get("OBJECT_GUID").toString();
			child.put("id", childGuid);
			String canonicalName = row.get("DISTINGUISHED_NAME").toString();
			attr.put("dn", canonicalName);
			
			
			Integer selectionType = Integer.parseInt(row.get("SELECTION_TYPE").toString());
			JSONObject stateObj = new JSONObject();
			// Nodes start collapsed. Only the backup-settings expansion below sets opened to true.
			stateObj.put("opened", false);
			Boolean toBackup = Boolean.parseBoolean(row.get("TO_BACKUP").toString());
			
			if (toBackup) {
				stateObj.put("checked", true);
			} else {
				stateObj.put("checked", false);
			}
			
			// Setting "children" to true marks a node whose children exist but are not sent yet.
			// In backup-settings calls, that flag is replaced by the actual child array when
			// isOpen reports a descendant with a different TO_BACKUP. For example, a checked OU
			// with one unchecked sub-OU is expanded so the mixed selection is visible.
			if ((boolean) row.get("HAS_CHILDREN")) {
				child.put("children", true);
				if (isBackupSettingsCall) {
					if (isOpen(String.valueOf(domainId), childGuid, dataObject, toBackup)) {
						// The recursion runs with system-OU exclusion off and isrootOu false, so
						// no orphan appending happens below the root.
						JSONArray children = getOUChildren(childGuid, domainId, retriveDeleted, isBackupSettingsCall, dataObject, domainName, false, loginId, false, admpAuthObj);
						child.put("children", children);
						stateObj.put("opened", true);
					}
				}
			} else {
				child.put("children", false);
			}
			
			if ((boolean) row.get("IS_DELETED")){
				attr.put("deleted", true);
			}else{
				attr.put("deleted", false);
			}
			child.put("state", stateObj);
			attr.put("first_load", true);
			// isChecked repeats the checked state inside li_attr.
			attr.put("isChecked", toBackup);
			child.put("li_attr", attr);
		} catch (Exception e) {
			e.printStackTrace();
		} 
		return child;
	}
	
	
	
	
	
	/**
	 * Checks if is open.
	 *
	 * @param domainId the domain id
	 * @param ouGuid the ou guid
	 * @param dataObject the data object
	 * @param toBackup the to backup
	 * @return the boolean
	 */
	private static Boolean isOpen(final String domainId, final String ouGuid, final DataObject dataObject, final Boolean toBackup) {
		try {
			SelectQuery query = new SelectQueryImpl(Table.getTable("RMPOUInfo"));
			query.addSelectColumn(Column.getColumn("RMPOUInfo", "TO_BACKUP"));
			query.addSelectColumn(Column.getColumn("RMPOUInfo", "DISTINGUISHED_NAME"));
			// ENDS_WITH on the DN matches the OU itself and every non-deleted descendant, such as
			// OU=East,OU=Sales,DC=x for OU=Sales,DC=x. The OU's own row carries toBackup, so only
			// a descendant can differ.
			Criteria criteria = new Criteria(Column.getColumn("RMPOUInfo", "DISTINGUISHED_NAME"), OUManager.getDNFromGuid(domainId, ouGuid), QueryConstants.ENDS_WITH);
			Criteria isDeletedCriteria = new Criteria(Column.getColumn("RMPOUInfo", "IS_DELETED"), false, QueryConstants.EQUAL);
			criteria = criteria.and(isDeletedCriteria);
			Iterator iterator =dataObject.getRows("RMPOUInfo", criteria);
			while (iterator.hasNext()) {
				Row row = (Row) iterator.next();
				Boolean toBackupChild = Boolean.parseBoolean(row.get("TO_BACKUP").toString());
				// Returns on the first descendant whose TO_BACKUP differs from the parent's value.
				if (toBackup != toBackupChild) {
				return true;
				}
			}
		} catch (Exception e) {
		}
		// No differing descendant, or any exception, leaves the node collapsed.
		return false;
	}
	
}
