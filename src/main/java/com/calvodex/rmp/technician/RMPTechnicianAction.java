/*
 * Serves the technician-management screens as Struts dispatch methods that answer with JSON. They
 * cover browsing AD objects and O365 mailboxes to pick technicians, paging the technician list,
 * and creating technicians, loading and changing their roles, deleting, enabling and disabling
 * them, plus listing roles, domains and tenants. Most methods parse a JSON string from the request
 * parameter "req", call RMPTechnicianHandler and the domain, tenant and mailbox helpers, print the
 * result and return null, so Struts forwards nowhere. An exception reaching a method's outer catch
 * is logged and the response gets no body. Successful changes are audited through RMPAuditHandler,
 * and several are handed to syncTechnicianDetails when the product is integrated; the session
 * attribute LOGIN_ID is compared with a technician's login ids to refuse acting on the caller's
 * own account or group.
 */
package com.calvodex.rmp.technician;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.dbsync.DBSynchronizer;
import com.calvodex.ads.fw.jni.ADSNativeHandler;
import com.calvodex.ads.fw.ldap.ad.ADSADException;
import com.calvodex.ads.fw.onpremise.delegation.TechnicianHandler;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.me.util.JSONArrayUtil;
import com.calvodex.me.util.QueryUtil;
import com.calvodex.rmp.common.LogWriter;
import com.calvodex.rmp.common.i18n.ResourceBundleMgr;
import com.calvodex.rmp.common.i18n.RmpResourceBundle;
import com.calvodex.rmp.constants.ObjectType;
import com.calvodex.rmp.constants.RoleIds;
import com.calvodex.rmp.errors.RMPErrorId;
import com.calvodex.rmp.office365.MailboxManagerServer;
import com.calvodex.rmp.office365.O365Constants;
import com.calvodex.rmp.office365.configuration.TenantConfigurationServer;
import com.calvodex.rmp.util.GeneralUtil;
import com.calvodex.rmp.util.LdapUtil;
import com.calvodex.rmp.util.RMPAuditHandler;
import com.calvodex.rmp.util.RMPDomainHandler;
import com.calvodex.rmp.util.SessionListener;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Properties;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.actions.DispatchAction;
import org.json.JSONArray;
import org.json.JSONObject;

public class RMPTechnicianAction extends DispatchAction
{
	/**
	 * Created on first use by syncTechnicianDetails with one worker thread, so queued
	 * publish-and-sync tasks run one at a time in the order they were submitted, off the request
	 * thread.
	 */
	private static ExecutorService dbSyncThread = null;
	/**
	 * Pages through the per-domain table RMPADTechnicianInfo_<selectedDomainId>, optionally
	 * narrowed by object type, a GUID list and a name search, and sorts the page's rows into USER
	 * and GROUP arrays. The reply is a one-element array holding USER, GROUP and COUNT.
	 */
	public ActionForward getDomainObjects(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse resp)
	{
		try
		{
			resp.setContentType("application/json;charset=utf-8");
			JSONObject inputJSONObject = new JSONObject(request.getParameter("req"));
			JSONArray domainUsers = new JSONArray();
			JSONArray domainGroups = new JSONArray();
			JSONArray domainObjects = new JSONArray();

			// Stays null when the request has no objectType, which leaves the type filter off and
			// is also what getObjectCount receives below.
			Long queryObjectId = null;
			Integer totalCount = 0;
			if (inputJSONObject.has("objectType"))
			{
				String queryObjectType = inputJSONObject.get("objectType").toString();
				// The type name is mapped through ObjectType.parse to its maskValue, which is the
				// value compared against the OBJECT_TYPE column.
				queryObjectId = ObjectType.parse(queryObjectType).maskValue;
			}
			// The casts need both values sent as JSON integers; any other JSON type throws here,
			// before the inner try, so the outer catch logs it and nothing is written.
			int rangeStart = (Integer) inputJSONObject.get("rangeStart");
			int objectLimit = (Integer) inputJSONObject.get("objectLimit");
			Long selectedDomainId = inputJSONObject.getLong("selectedDomainId");

			// objectIds is optional here; an absent key gives an empty array, which adds no GUID
			// filter.
			JSONArray selectedObjList = inputJSONObject.has("objectIds") ? (JSONArray) inputJSONObject.get("objectIds")
					: new JSONArray();
			String searchText = inputJSONObject.getString("searchText");
			// The search text arrives URL-encoded and is decoded before use, so "a%20b" becomes "a
			// b".
			searchText = URLDecoder.decode(searchText, "utf-8");

			try
			{
				// Each domain has its own table, named by appending the domain id; every column
				// reference below has to use the same suffixed name.
				SelectQueryImpl query = new SelectQueryImpl(Table.getTable("RMPADTechnicianInfo_" + selectedDomainId));

				query.addSelectColumn(Column.getColumn("RMPADTechnicianInfo_" + selectedDomainId, "*"));

				Criteria criteria = null;
				if (queryObjectId != null)
				{
					criteria = new Criteria(Column.getColumn("RMPADTechnicianInfo_" + selectedDomainId, "OBJECT_TYPE"), queryObjectId,
					    QueryConstants.EQUAL);
				}

				// Filters combine with AND: a type filter and a GUID list together keep only rows
				// that match both.
				if (selectedObjList.length() > 0)
				{
					Criteria guidCriteria = new Criteria(
					    Column.getColumn("RMPADTechnicianInfo_" + selectedDomainId, "OBJECT_GUID"),
					    JSONArrayUtil.toStringArray(selectedObjList), QueryConstants.IN);
					if (criteria == null)
					{
						criteria = guidCriteria;
					}
					else
					{
						criteria = criteria.and(guidCriteria);
					}
				}

				if (!searchText.equals(""))
				{
					// The text is escaped with mickeyCriteriaEscape before it reaches the
					// criteria, and this escaped value is also what getObjectCount is given below.
					searchText = QueryUtil.mickeyCriteriaEscape(searchText);

					// A name matches if it contains the text or starts with it; this pair is then
					// ANDed with any type and GUID filter built above.
					Criteria searchCriteria = new Criteria(Column.getColumn("RMPADTechnicianInfo_" + selectedDomainId, "OBJECT_NAME"),
					    searchText, QueryConstants.CONTAINS, false);
					searchCriteria = searchCriteria.or(Column.getColumn("RMPADTechnicianInfo_" + selectedDomainId, "OBJECT_NAME"),
					    searchText, QueryConstants.STARTS_WITH, false);
					query.setCriteria(criteria == null ? searchCriteria : criteria.and(searchCriteria));
				}
				else
				{
					query.setCriteria(criteria);
				}

				// Range selects objectLimit rows starting at rangeStart, and sorting on
				// OBJECT_GUID gives the rows a fixed order so that consecutive pages follow on
				// from each other.
				query.setRange(new Range(rangeStart, objectLimit));
				query.addSortColumn(new SortColumn(Column.getColumn("RMPADTechnicianInfo_" + selectedDomainId, "OBJECT_GUID"), true));

				DataObject obj = CommonUtil.getPersistence().get(query);

				Iterator objectList = obj.getRows("RMPADTechnicianInfo_" + selectedDomainId);
				while (objectList.hasNext())
				{
					// Counts only the rows of this page, not the total of all matches; it serves
					// as the fallback count below.
					totalCount++;
					Row object = (Row) objectList.next();
					JSONObject objectDetails = new JSONObject();
					Long objectType = (Long) object.get("OBJECT_TYPE");
					objectDetails.put("OBJECT_TYPE", objectType);
					objectDetails.put("OBJECT_NAME", object.get("OBJECT_NAME").toString());
					objectDetails.put("OU_NAME", LdapUtil.getParentCanonical(object.get("OBJECT_DN").toString()));
					objectDetails.put("OBJECT_GUID", object.get("OBJECT_GUID").toString());

					// Rows whose type is neither User nor Group are counted in totalCount but
					// placed in neither array.
					if (objectType.equals(ObjectType.User.maskValue))
					{
						domainUsers.put(objectDetails);
					}
					else if (objectType.equals(ObjectType.Group.maskValue))
					{
						domainGroups.put(objectDetails);
					}
				}
				JSONObject objectDetails = new JSONObject();
				objectDetails.put("USER", domainUsers);
				objectDetails.put("GROUP", domainGroups);
				// A negative count from the handler is replaced by the number of rows on this
				// page; for example, a page of 7 rows and a result of -1 give COUNT 7.
				int objectCount = RMPTechnicianHandler.getObjectCount(selectedDomainId, queryObjectId, searchText);
				objectCount = objectCount < 0 ? totalCount : objectCount;
				objectDetails.put("COUNT", objectCount);

				domainObjects.put(objectDetails);
			}
			catch (Exception e)
			{
				// A query failure still returns the normal shape with empty arrays and COUNT 0, so
				// the client gets a body it can parse; input errors before the inner try produce
				// no body at all.
				JSONObject objectDetails = new JSONObject();
				objectDetails.put("USER", domainUsers);
				objectDetails.put("GROUP", domainGroups);
				objectDetails.put("COUNT", 0);

				domainObjects.put(objectDetails);

				LogWriter.general.severe("Technician action - Fetching domain objects " + e);
			}
			resp.getWriter().print(domainObjects);

		}
		catch (Exception ex)
		{
			LogWriter.general.severe("Exception in RMPTechnicianAction.getDomainObjects() : " + LogWriter.getStackTrace(ex));
		}

		return null;
	}

	/**
	 * Hands the selected object GUIDs, the page range, the search text and the object types 1 and
	 * 8 to RMPTechnicianHandler.getObjectDetails. The returned users and count are wrapped as USER
	 * and COUNT in a one-element array.
	 */
	public ActionForward getObjectDetails(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse resp)
	{
		try
		{
			resp.setContentType("application/json;charset=utf-8");
			JSONObject inputJSONObject = new JSONObject(request.getParameter("req"));

			// Unlike getDomainObjects, objectIds is required here; a missing key throws and the
			// outer catch leaves the response empty.
			JSONArray selectedObjList = (JSONArray) inputJSONObject.get("objectIds");
			JSONArray userList = new JSONArray();
			Long selectedDomainId = inputJSONObject.getLong("selectedDomainId");
			int rangeStart = (Integer) inputJSONObject.get("rangeStart");
			int objectLimit = (Integer) inputJSONObject.get("objectLimit");
			// The search value is read through GeneralUtil.replaceChar and then URL-decoded, in
			// that order.
			String searchText = URLDecoder.decode(GeneralUtil.replaceChar(inputJSONObject, "searchText"), "utf-8");

			// The object types passed to the handler are fixed at 1 and 8 for this endpoint.
			ArrayList<Long> objectTypes = new ArrayList<Long>();
			objectTypes.add(1L);
			objectTypes.add(8L);

			JSONObject userData = RMPTechnicianHandler.getObjectDetails(selectedDomainId, selectedObjList, rangeStart, objectLimit,
			    objectTypes, searchText);
			userList = userData.getJSONArray("users");

			JSONObject objectDetails = new JSONObject();
			objectDetails.put("USER", userList);
			objectDetails.put("COUNT", userData.getInt("count"));

			JSONArray domainObjects = new JSONArray();
			domainObjects.put(objectDetails);
			resp.getWriter().print(domainObjects.toString());

		}
		catch (Exception ex)
		{
			LogWriter.general.severe("Exception in RMPTechnicianAction.getObjectDetails() : " + LogWriter.getStackTrace(ex));
		}

		return null;
	}

	/**
	 * Loads one user or group technician for the edit dialog together with its tenant roles, the
	 * caller's authorized domains and a status. Status is false when the technician is not found,
	 * is the built-in admin of the local authentication domain, or includes the caller's own
	 * login. An objectType that is neither user nor group leaves technician and status as empty
	 * objects, and only the authorized domains are filled.
	 */
	public ActionForward editTechnician(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse resp)
	{
		try
		{
			resp.setContentType("application/json;charset=utf-8");
			JSONObject inputJSONObject = new JSONObject(request.getParameter("req"));
			String objectType = inputJSONObject.getString("objectType");
			JSONObject status = new JSONObject();
			JSONObject technician = new JSONObject();
			JSONArray o365TenantDelegatedRoles = new JSONArray();

			if (objectType.equalsIgnoreCase("user"))
			{

				Long userId = inputJSONObject.getLong("objectId");
				JSONArray technicians = TechnicianHandler.getTechnicians();
				technician = RMPTechnicianHandler.getTechnicianDetails(technicians, userId);
				// Delegated tenant roles are fetched only for users; for a group the reply carries
				// an empty array.
				o365TenantDelegatedRoles = RMPTechnicianHandler.getDelegatedTenantRoles(userId);
				if (technician == null)
				{
					status.put("isSuccess", false);
					status.put("errMsg", "rmp.admin.technicians.technician_account_does_not_exist");
				}
				else
				{
					String userName = URLDecoder.decode(GeneralUtil.replaceChar(technician, "NAME"), "utf-8");
					String domainName = technician.get("DOMAIN_NAME").toString();
					HttpSession session = request.getSession();
					// The built-in admin is recognised only by the name "admin" combined with the
					// local authentication domain name; any other domain with a user named admin
					// passes this check.
					if (userName.equals("admin") && domainName.equals("RecoveryManager Plus Authentication"))
					{
						status.put("isSuccess", false);
						status.put("errMsg", "rmp.admin.technicians.default_admin_account_cannot_be_modified");
					}
					else if (RMPTechnicianHandler.getLoginIdsForUserIds(new ArrayList<Long>(Collections.singletonList(userId))).contains(
					    session.getAttribute("LOGIN_ID")))
					{
						status.put("isSuccess", false);
						status.put("errMsg", "rmp.admin.technicians.cant_change_the_role_to_logged_on_user");
					}
					else
						status.put("isSuccess", true);

				}

			}
			else if (objectType.equalsIgnoreCase("group"))
			{
				Long groupId = inputJSONObject.getLong("objectId");
				// getTechnicianGroups is called with null filtering input, and the group is then
				// picked from that list by getTechnicianGroupDetails.
				JSONArray technicians = RMPTechnicianHandler.getTechnicianGroups(null);
				technician = RMPTechnicianHandler.getTechnicianGroupDetails(technicians, groupId);
				if (technician == null)
				{
					status.put("isSuccess", false);
					status.put("errMsg", "rmp.admin.technicians.technician_account_does_not_exist");
				}
				else
				{
					String userName = URLDecoder.decode(GeneralUtil.replaceChar(technician, "NAME"), "utf-8");
					String domainName = technician.get("DOMAIN_NAME").toString();
					HttpSession session = request.getSession();
					// Collects the login ids of the group's members; if the caller is one of them,
					// the group is reported as not editable.
					ArrayList<Long> loginIdsOfGroupUser = RMPTechnicianHandler.getLoginIdsForGroupId(groupId, domainName);
					if (userName.equals("admin") && domainName.equals("RecoveryManager Plus Authentication"))
					{
						status.put("isSuccess", false);
						status.put("errMsg", "rmp.admin.technicians.default_admin_account_cannot_be_modified");
					}
					else if (loginIdsOfGroupUser.contains((Long) session.getAttribute("LOGIN_ID")))
					{
						status.put("isSuccess", false);
						status.put("errMsg", "rmp.admin.technicians.cant_change_the_role_to_logged_on_user");
					}
					else
						status.put("isSuccess", true);

				}
			}
			// The reply is built even when status is false, so the client still receives the
			// technician data and the authorized domains alongside the error key.
			JSONArray technicianDetails = new JSONArray();
			JSONObject technicianDetail = new JSONObject();
			technicianDetail.put("technicianDetails", technician);
			technicianDetail.put("o365TenantDelegatedRoles", o365TenantDelegatedRoles);
			technicianDetail.put("authorizedDomains", RMPTechnicianHandler.getAuthorizedDomains(request, resp));
			technicianDetail.put("status", status);
			technicianDetails.put(technicianDetail);
			resp.getWriter().print(technicianDetails);
		}
		catch (Exception ex)
		{
			LogWriter.general.severe("Exception in RMPTechnicianAction.editTechnician() : " + LogWriter.getStackTrace(ex));
		}
		return null;
	}

	/**
	 * Returns one page of technicians, with 10 entries per page, as fullCountOfTechnicians plus
	 * fullDetailsOfTechnicians. "groupView" lists direct users under one "Direct Users" entry
	 * followed by one entry per mapped group, and pages across both. Every other viewType merges
	 * users and groups into a single flat list and pages it.
	 */
	public ActionForward getTechnicians(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse resp)
	{
		try
		{
			resp.setContentType("application/json;charset=utf-8");
			JSONObject inputJSONObject = new JSONObject(request.getParameter("req"));
			JSONObject fullDetailsOfTechnicians = new JSONObject();
			int techniciansCount = 0;
			JSONArray techniciansDetails = new JSONArray();

			String searchCriteria = inputJSONObject.getString("searchCriteria");
			String typeFilter = inputJSONObject.getString("typeFilter");
			String domainFilter = inputJSONObject.getString("domainFilter");
			String viewType = inputJSONObject.getString("viewType");
			int pageNumber = inputJSONObject.getInt("pageNumber");
			// pageNumber is zero-based: page 0 starts at index 0 and page 3 starts at index 30.
			int startIndex = pageNumber*10;
			// Placeholder that each paging branch overwrites before it is used; in two branches it
			// is an inclusive bound and in one an exclusive bound.
			int endIndex = -1;

			// The three filter values are copied into their own object, which is what each handler
			// call below receives.
			JSONObject filteringJSON = new JSONObject();
			filteringJSON.put("searchCriteria", searchCriteria);
			filteringJSON.put("typeFilter", typeFilter);
			filteringJSON.put("domainFilter", domainFilter);

			if (viewType.equalsIgnoreCase("groupView"))
			{
				
				JSONArray techniciansWithGroupUsers = RMPTechnicianHandler.getTechnicians(filteringJSON);
				JSONArray directTechnicians = new JSONArray();
				JSONArray mappedGroupData   = new JSONArray();
				// Unless only groups are wanted, the "Direct Users" entry becomes the first
				// element of techniciansDetails; the paging branches below rely on finding it at
				// index 0.
				if (filteringJSON.getString("typeFilter").equalsIgnoreCase("Group") == false)
				{	
					// The technicians returned for the filter are narrowed by
					// getDirectUserTechnicians, and the result is what the page slices under
					// "Direct Users".
					directTechnicians = RMPTechnicianHandler.getDirectUserTechnicians(techniciansWithGroupUsers);
					JSONObject techniciansDetail = new JSONObject();
					techniciansDetail.put("techincianGroupedName", "Direct Users");
					techniciansDetail.put("techniciansCount", directTechnicians.length());
					techniciansDetail.put("technicians", directTechnicians);
					techniciansDetail.put("authorizedDomains", RMPTechnicianHandler.getAuthorizedDomains(request, resp));
					techniciansDetail.put("status", "ACTIVE");
					techniciansDetails.put(techniciansDetail);
					techniciansCount = techniciansCount + directTechnicians.length();

				}
				// Unless only users are wanted, each mapped group object is appended after "Direct
				// Users", and every group counts as one entry in the total.
				if (filteringJSON.getString("typeFilter").equalsIgnoreCase("User") == false)
				{               			
					mappedGroupData = RMPTechnicianHandler.getMappedTechniciansWithGroups(filteringJSON);
					for (int individualMappedGroupData=0;individualMappedGroupData<mappedGroupData.length();individualMappedGroupData++)
						techniciansDetails.put(mappedGroupData.getJSONObject(individualMappedGroupData));
					techniciansCount = techniciansCount+ mappedGroupData.length();
				}
				
				JSONArray truncatedTechnicianArray = new JSONArray();
				// Case where the whole page lies within the direct users. For example, with 25
				// direct users and page 1, start 10 gives 19 < 25, so users 10 to 19 are kept. The
				// reply is then reduced to the "Direct Users" entry alone, with its count set to
				// 10. This case needs at least one direct user, so index 0 is that entry.
				if ((startIndex+9)<directTechnicians.length())
				{
					try{
					JSONArray tempArray = new JSONArray();
					endIndex = startIndex + 9;
					for (int eachTech=startIndex;eachTech<=endIndex;eachTech++)
					{
						truncatedTechnicianArray.put(directTechnicians.getJSONObject(eachTech));
					}
					techniciansDetails.getJSONObject(0).put("technicians", truncatedTechnicianArray);
					techniciansDetails.getJSONObject(0).put("techniciansCount",truncatedTechnicianArray.length());
					tempArray.put(techniciansDetails.getJSONObject(0));
					techniciansDetails = tempArray;
					}
					catch(Exception e)
					{
						e.printStackTrace();
					}
		
				}
				else if (startIndex >= directTechnicians.length())
				{
					try{
						startIndex = startIndex - directTechnicians.length();
						// The end bound here is exclusive: at most 10 items when the slice fits, or
						// up to the array length otherwise.
						if ((startIndex + 9)< mappedGroupData.length())
							endIndex   = startIndex+10;
						else
							endIndex   = mappedGroupData.length();
						// When the offset is already past the last group, start is not below end
						// and the page comes back as an empty array.
						for (int each=startIndex;each<endIndex;each++)
						{
							truncatedTechnicianArray.put(mappedGroupData.getJSONObject(each));
						}
						techniciansDetails = truncatedTechnicianArray;
					}
					catch(Exception e){
						e.printStackTrace();
					}
				}
				else
				{
					try{
					JSONArray tempArray = new JSONArray();
					for (int eachTech=startIndex;eachTech<directTechnicians.length();eachTech++)
					{
						truncatedTechnicianArray.put(directTechnicians.getJSONObject(eachTech));
					}
					// The "Direct Users" entry's techniciansCount is overwritten with the size of
					// the slice on this page, while fullCountOfTechnicians keeps the overall
					// total.
					techniciansDetails.getJSONObject(0).put("technicians", truncatedTechnicianArray);
					techniciansDetails.getJSONObject(0).put("techniciansCount",truncatedTechnicianArray.length());
					tempArray.put(techniciansDetails.getJSONObject(0));
					int remainingTechniciansToBeNeeded = 10-(directTechnicians.length()-startIndex);
					for (int each=0;each<remainingTechniciansToBeNeeded;each++)
					{           
						// Stops once every mapped group has been used, so a short group list does
						// not cause reads beyond its end.
						if (mappedGroupData.length() == each)
							break;
						tempArray.put(mappedGroupData.getJSONObject(each));
					}
					techniciansDetails = tempArray;	
					}
					catch(Exception e)
					{
						e.printStackTrace();
					}
			
				}
          
			}

			else
			{
				// Flat list: users first, then groups, in the order the handlers return them; the
				// type filter decides which of the two calls run.
				JSONArray technicianAll = new JSONArray();
				
				if (filteringJSON.getString("typeFilter").equalsIgnoreCase("Group") == false)
				{	
					JSONArray technicianUsers = RMPTechnicianHandler.getTechnicians(filteringJSON);
					for (int individualTechnicianUser=0;individualTechnicianUser<technicianUsers.length();individualTechnicianUser++)
					{
						technicianAll.put(technicianUsers.getJSONObject(individualTechnicianUser));
					}
				}
				if (filteringJSON.getString("typeFilter").equalsIgnoreCase("User") == false)
				{	
					JSONArray technicianGroups = RMPTechnicianHandler.getTechnicianGroups(filteringJSON);
					for (int individualTechnicianGroup=0;individualTechnicianGroup<technicianGroups.length();individualTechnicianGroup++)
					{
						technicianAll.put(technicianGroups.getJSONObject(individualTechnicianGroup));
					}
				}
				JSONObject techniciansGroupDetail = new JSONObject();
				techniciansGroupDetail.put("technicians", technicianAll);
				techniciansGroupDetail.put("authorizedDomains", RMPTechnicianHandler.getAuthorizedDomains(request, resp));
				techniciansDetails.put(techniciansGroupDetail);
				techniciansCount = techniciansCount + technicianAll.length();
				
				// endIndex is inclusive and capped at the last element. For example, with 23
				// technicians and page 2: start 20, 29 < 23 fails, so end is 22 and the page holds
				// 3 entries. A start beyond the end gives an empty page.
				if ((startIndex+9)<techniciansCount){
					endIndex = startIndex+9;
				}
				else{
					endIndex = techniciansCount-1;
				}
			
				JSONArray truncatedTechnicanArray = new JSONArray();
				for (int each=startIndex;each<=endIndex;each++)
				{
					truncatedTechnicanArray.put(technicianAll.getJSONObject(each));
				}	
				
				// The single entry built above keeps its authorizedDomains, and its technicians
				// array is replaced by the page slice.
				techniciansDetails.getJSONObject(0).put("technicians", truncatedTechnicanArray);
				LogWriter.general.info("sec:"+truncatedTechnicanArray);
			}
			// The total counts every direct user, every group entry and every flat-list member
			// across all pages, not just the entries shown on this page.
			fullDetailsOfTechnicians.put("fullCountOfTechnicians", techniciansCount);
			fullDetailsOfTechnicians.put("fullDetailsOfTechnicians", techniciansDetails);
			resp.getWriter().print(fullDetailsOfTechnicians);
		}
		catch (Exception ex)
		{
			LogWriter.general.severe("Exception in RMPTechnicianAction.getTechnicians() : " + LogWriter.getStackTrace(ex));
		}
		return null;
	}

	/**
	 * Finds the members of the selected groups through the link table
	 * RMPRangedAttributesNew_<domain>, joined to RMPObjCurrentInfo_<domain>. The member GUIDs are
	 * converted with getObjectGUIDsWithUVHvalues and then paged and searched through
	 * getObjectDetails with object type 1. The reply is a one-element array with USER and COUNT.
	 */
	public ActionForward getUsers(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse resp)
	{
		try
		{
			resp.setContentType("application/json;charset=utf-8");
			JSONObject inputJSONObject = new JSONObject(request.getParameter("req"));
			JSONArray groupGuids = inputJSONObject.getJSONArray("objectIds");
			int rangeStart = (Integer) inputJSONObject.get("rangeStart");
			int objectLimit = (Integer) inputJSONObject.get("objectLimit");
			Long selectedDomainId = inputJSONObject.getLong("selectedDomainId");

			String searchText = GeneralUtil.replaceChar(inputJSONObject, "searchText");
			searchText = URLDecoder.decode(searchText, "utf-8");

			SelectQueryImpl query = new SelectQueryImpl(Table.getTable("RMPRangedAttributesNew_" + selectedDomainId));
			query.addSelectColumn(Column.getColumn("RMPRangedAttributesNew_" + selectedDomainId, "*"));

			// Link rows are kept only when FORWARD_LINK_ID is 74 and LINKS_TYPE is 0, and both
			// conditions are ANDed with the group filter below.
			Criteria criteria = new Criteria(Column.getColumn("RMPRangedAttributesNew_" + selectedDomainId, "FORWARD_LINK_ID"),
			    74, QueryConstants.EQUAL);
			criteria = criteria.and(Column.getColumn("RMPRangedAttributesNew_" + selectedDomainId, "LINKS_TYPE"), 0, QueryConstants.EQUAL);
			// A link row's FRONTLINK_OBJECT_GUID is matched to CURRENTINFO_ID in the current-info
			// table, so the OBJECT_GUID filter on that table selects the links whose front object
			// is one of the chosen groups.
			Criteria joinCriteria = new Criteria(
			    Column.getColumn("RMPRangedAttributesNew_" + selectedDomainId, "FRONTLINK_OBJECT_GUID"),
			    Column.getColumn("RMPObjCurrentInfo_" + selectedDomainId, "CURRENTINFO_ID"), QueryConstants.EQUAL);
			Join join = new Join("RMPRangedAttributesNew_" + selectedDomainId, "RMPObjCurrentInfo_" + selectedDomainId, joinCriteria,
			    Join.INNER_JOIN);
			query.addJoin(join);

			Criteria groupCriteria = new Criteria(Column.getColumn("RMPObjCurrentInfo_" + selectedDomainId, "OBJECT_GUID"),
			    JSONArrayUtil.toStringArray(groupGuids), QueryConstants.IN);

			query.setCriteria(criteria.and(groupCriteria));

			DataObject obj = CommonUtil.getPersistence().get(query);
			// Only the link table's rows are read; the joined table serves purely to filter them.
			Iterator objects = obj.getRows("RMPRangedAttributesNew_" + selectedDomainId);

			JSONArray objectList = new JSONArray();
			while (objects.hasNext())
			{
				Row object = (Row) objects.next();
				// Each link's BACKLINK_OBJECT_GUID is collected as stored, and this method does
				// not remove duplicates.
				objectList.put((object.get("BACKLINK_OBJECT_GUID")));
			}

			JSONArray objectGUIDlist = RMPTechnicianHandler.getObjectGUIDsWithUVHvalues(objectList, selectedDomainId);
			ArrayList<Long> objectTypes = new ArrayList<Long>();
			objectTypes.add(1L);
			JSONObject userData = RMPTechnicianHandler.getObjectDetails(selectedDomainId, objectGUIDlist, rangeStart, objectLimit,
			    objectTypes, searchText);
			JSONObject objectDetails = new JSONObject();
			JSONArray userList;
			// A null result from the handler still produces the normal reply shape, with no users
			// and COUNT 0.
			if (userData != null)
			{
				userList = userData.getJSONArray("users");
				objectDetails = new JSONObject();
				objectDetails.put("USER", userList);
				objectDetails.put("COUNT", userData.getInt("count"));
			}
			else
			{
				userList = new JSONArray();
				objectDetails.put("USER", userList);
				objectDetails.put("COUNT", 0);
			}
			JSONArray userDetails = new JSONArray();
			userDetails.put(objectDetails);
			resp.getWriter().print(userDetails.toString());
		}
		catch (Exception ex)
		{
			LogWriter.general.severe("Exception in RMPTechnicianAction.getUsers() : " + LogWriter.getStackTrace(ex));
		}
		return null;
	}

	public ActionForward getTechnicianAuditReports(ActionMapping mapping, ActionForm form, HttpServletRequest request,
	    HttpServletResponse resp)
	{
		try
		{
			resp.setContentType("application/json;charset=utf-8");
			JSONObject inputJSONObject = new JSONObject(request.getParameter("req"));
			int rangeStart = (Integer) inputJSONObject.get("rangeStart");
			int objectLimit = (Integer) inputJSONObject.get("objectLimit");
			JSONArray reports = new JSONArray();
			for (int i = rangeStart; i < rangeStart + objectLimit; i++)
			{
				JSONObject objectDetails = new JSONObject();
				objectDetails.put("NAME", "tech_" + i);
				objectDetails.put("OPERATIONS", "operation_" + i);
				objectDetails.put("DOMAIN_NAME", "dn_" + i);
				objectDetails.put("TIME", "12:00:00");
				objectDetails.put("STATUS", "Success");
				reports.put(objectDetails);
			}

			JSONArray auditReports = new JSONArray();
			JSONObject report = new JSONObject();
			report.put("COUNT", 109);
			report.put("REPORTS", reports);
			auditReports.put(report);

			resp.getWriter().print(auditReports);

		}
		catch (Exception ex)
		{
			LogWriter.general.severe("Exception in RMPTechnicianAction.getTechnicianAuditReports() : " + LogWriter.getStackTrace(ex));
		}
		return null;
	}

	/**
	 * Creates technicians from one of three sources, chosen by the flags. isDomainUser takes AD
	 * users or groups by GUID, and it wins over isO365User. isO365User takes O365 mailboxes by
	 * GUID. With neither flag, one local account is created from a login name and password. Each
	 * attempt adds a status object to the reply array, and each success is audited with roleId
	 * against every domain and tenant.
	 */
	public ActionForward createTechnicians(ActionMapping mapping, ActionForm form, HttpServletRequest request,
	    HttpServletResponse resp)
	{
		try
		{
			resp.setContentType("application/json;charset=utf-8");
			JSONObject inputJSONObject = new JSONObject(request.getParameter("req"));

			boolean isDomainUser = inputJSONObject.getBoolean("isDomainUser");
			boolean isO365User = inputJSONObject.getBoolean("isO365User");
			JSONObject technicianDetails = new JSONObject();
			Long roleId = inputJSONObject.getLong("roleId");
			Properties domainDetails = new Properties();

			// Both ids start at 0 and are overwritten only on the path that uses them.
			Long domainId = new Long(0l);
			Long accountId = new Long(0l);
			// These AD attributes are read for each GUID: sAMAccountName supplies a user's login
			// name, and cn is compared with a group's stored name.
			ArrayList attributeList = new ArrayList();
			JSONArray technicianStatus = new JSONArray();
			attributeList.add("sAMAccountName");
			attributeList.add("cn");
			int i;

			// Delegated domains come from the caller's authorized domains, not from the request;
			// delegated tenants are taken from the request as given.
			JSONArray delegatedDomains = RMPTechnicianHandler.getAuthorizedDomains(request, resp);
			JSONArray delegatedTenants = inputJSONObject.getJSONArray("delegatedTenants");
			// technicianDetails is one object shared by all loop iterations: the delegations stay
			// fixed, while LOGIN_NAME and AUTHENTICATION_TYPE are overwritten for each technician.
			technicianDetails.put("DELEGATED_DOMAINS", delegatedDomains);
			technicianDetails.put("DELEGATED_TENANTS", inputJSONObject.getJSONArray("delegatedTenants"));
			// The tenant list is read once, before any path runs, and is used only to add one
			// audit parameter per tenant.
			JSONArray tenantDetails = TenantConfigurationServer.getAccountsDetails(false).getJSONArray("O365_ACCOUNTS");

			if (isDomainUser)
			{
				domainId = inputJSONObject.getLong("domainId");
				domainDetails = RMPDomainHandler.getDomainDetailsById(domainId);
				JSONArray technicianGuids = inputJSONObject.getJSONArray("technicianIds");
				JSONArray technicianNames = inputJSONObject.getJSONArray("technicianNames");
				JSONArray technincianTypes = inputJSONObject.getJSONArray("technicianTypes");
				String authType = inputJSONObject.getString("authType");
				if (technicianGuids.length() > 0)
				{
					for (i = 0; i < technicianGuids.length(); i++)
					{
						JSONObject auditObj = new JSONObject();
						JSONArray auditParameters = new JSONArray();
						JSONObject status = new JSONObject();
						// technicianTypes, technicianIds and technicianNames are read as parallel
						// arrays by index i; if one is shorter, the get call throws, the outer
						// catch takes over, and none of the statuses collected so far is written.
						if (technincianTypes.get(i).toString().equalsIgnoreCase("User"))
						{

							try
							{
								Properties userProperties = ADSNativeHandler.getObjectFromGUID(domainDetails,
								    technicianGuids.get(i).toString(), attributeList);
								// The first value of sAMAccountName becomes the login name that is
								// checked and created below.
								technicianDetails.put("LOGIN_NAME",
								    ((ArrayList) userProperties.get("sAMAccountName")).get(0).toString());

								technicianDetails.put("AUTHENTICATION_TYPE", authType);
								// When isTechnicianExistingByGroupLogin reports an existing login
								// for this name, its delegated roles (by USER_ID) and its
								// login-to-group mapping (by LOGIN_ID) are removed before
								// createTechnician runs.
								JSONObject isTechnicianExistingByGroupLogin = RMPTechnicianHandler.isTechnicianExistingByGroupLogin(
								    domainDetails.getProperty("DOMAIN_NAME"), technicianDetails.getString("LOGIN_NAME"),
								    "AaaLogin");
								if (isTechnicianExistingByGroupLogin.getBoolean("isExisting"))
								{
									TechnicianHandler.removeDelegatedRoles(isTechnicianExistingByGroupLogin.getLong("USER_ID"));
									RMPTechnicianHandler.removeEntryFromLoginIDvsRMPgroupMapping(isTechnicianExistingByGroupLogin
									    .getLong("LOGIN_ID"));
								}
								status = RMPTechnicianHandler.createTechnician(domainDetails, isDomainUser, technicianDetails, roleId, i);
								if (status.getBoolean("isSuccess"))
								{
									// The audit parameters start with the pairs built by
									// mapRolesWithDomains for roleId and gain one entry per O365
									// tenant, each carrying the same roleId.
									auditParameters = RMPAuditHandler.mapRolesWithDomains(roleId,
									    RMPDomainHandler.getRMPDomainDetails());

									for (int eachTenant = 0; eachTenant < tenantDetails.length(); eachTenant++)
									{
										JSONObject eachRoleObj = new JSONObject();
										eachRoleObj.put("SUB_CATEGORY_ID", RMPAuditHandler.DOMAIN_VS_ROLES);
										eachRoleObj.put("PARAMETER_NAME", tenantDetails.getJSONObject(eachTenant)
										    .get("O365_ACCOUNT"));
										eachRoleObj.put("PARAMETER_VALUE", Long.toString(roleId));
										auditParameters.put(eachRoleObj);
									}

									auditObj.put("LOGIN_ID", AuthUtil.getUserCredential().getLoginId());
									auditObj.put("AUDIT_ACTION_ID", RMPAuditHandler.TECHNICIAN_CREATED);
									auditObj.put("MANAGED_ON", technicianDetails.getString("LOGIN_NAME") + " ("
									    + domainDetails.getProperty("DOMAIN_NAME") + ")");
									auditObj.put("CATEGORY_ID", RMPAuditHandler.RMP_TECHNICIAN);
									if (auditParameters.length() > 0)
									{
										auditObj.put("AUDIT_PARAMS", auditParameters);
									}
									RMPAuditHandler.fillAuditDetails(auditObj, true);
									// When the product is integrated, the new user is published
									// with operation 1; optLong yields 0 if createTechnician
									// returned no userId.
									if (CommonUtil.isProductIntegrated())
									{
										JSONObject syncDetails = new JSONObject();
										syncDetails.put("USER_ID", status.optLong("userId"));
										syncDetails.put("OPERATION", 1);
										syncTechnicianDetails(syncDetails);
									}
								}
							}
							catch (ADSADException ex)
							{ 
								// An authentication problem is reported as no_such_user_matched
								// and the loop continues. An unreachable server, a bad
								// user/password or missing admin privilege aborts the whole
								// request. Any other message is recorded as a failure for this
								// technician, and the loop moves on.
								String errMsg = ex.getExceptionMsg();
								boolean createNextTechnician = true;
								if (errMsg.contains("some_authentication_problem"))
									errMsg = "no_such_user_matched";
								else if (errMsg.contains("given_servers_not_opertional")
								    || errMsg.contains("invalid_user_pwd")||errMsg.contains("user/system.no_adminprivilege"))
									createNextTechnician = false;
								Long statusId = RMPErrorId.getStatusIdFromErrorMessage(errMsg, ex.getExceptionCode());
								
								if (!createNextTechnician)
								{
									// On abort, this single status object with its errorId is the
									// whole reply, in place of the array. Technicians created
									// earlier in the loop stay created, but their statuses are not
									// sent.
									status.put("errorId", statusId);
									resp.getWriter().print(status);
									return null;
								}
								status = new JSONObject();
								status.put("id", i);
								status.put("loginName", technicianNames.get(i).toString());
								status.put("isSuccess", false);
								status.put("errMsg", RMPTechnicianHandler.getErrorMessage(errMsg));
							}
						}
						else
						{
							// The id written here stays only on the mismatch path; on the match
							// path status is replaced by what createGroupAsTechnician returns,
							// which is also given i.
							status.put("id", i);
							try
							{
								Properties groupPropertiesFromAD = ADSNativeHandler.getObjectFromGUID(domainDetails, technicianGuids.get(i)
								    .toString(), attributeList);
								JSONObject groupPropertiesFromDB = RMPTechnicianHandler.getGroupDetailsFromDB(domainId,
								    technicianGuids.get(i).toString());
								String commonName = ((ArrayList) groupPropertiesFromAD.get("cn")).get(0).toString();
								// The group is created only when its AD cn equals the stored
								// OBJECT_NAME, ignoring case; any other pair yields
								// no_such_group_matched.
								if (commonName.equalsIgnoreCase(groupPropertiesFromDB.getString("OBJECT_NAME")))
								{
									status = RMPTechnicianHandler.createGroupAsTechnician(groupPropertiesFromDB, delegatedDomains,
									    delegatedTenants, domainId, roleId, i);
								}
								else
								{
									LogWriter.general.info("came here into else case");
									status.put("isSuccess", false);
									status.put("errMsg", "no_such_group_matched");
								}
								// loginName is added after either outcome, so both success and
								// mismatch statuses name the group.
								status.put("loginName", groupPropertiesFromDB.getString("OBJECT_NAME"));


								if (status.getBoolean("isSuccess"))
								{
									auditParameters = RMPAuditHandler.mapRolesWithDomains(roleId,
									    RMPDomainHandler.getRMPDomainDetails());
									for (int eachTenant = 0; eachTenant < tenantDetails.length(); eachTenant++)
									{
										JSONObject eachRoleObj = new JSONObject();
										eachRoleObj.put("SUB_CATEGORY_ID", RMPAuditHandler.DOMAIN_VS_ROLES);
										eachRoleObj.put("PARAMETER_NAME", tenantDetails.getJSONObject(eachTenant)
										    .get("O365_ACCOUNT"));
										eachRoleObj.put("PARAMETER_VALUE", Long.toString(roleId));
										auditParameters.put(eachRoleObj);
									}
									auditObj.put("LOGIN_ID", AuthUtil.getUserCredential().getLoginId());
									auditObj.put("AUDIT_ACTION_ID", RMPAuditHandler.TECHNICIAN_CREATED);
									auditObj.put("MANAGED_ON", groupPropertiesFromDB.getString("OBJECT_NAME") + " ("
									    + domainDetails.getProperty("DOMAIN_NAME") + ")");
									auditObj.put("CATEGORY_ID", RMPAuditHandler.RMP_TECHNICIAN_GROUP);

									if (auditParameters.length() > 0)
										auditObj.put("AUDIT_PARAMS", auditParameters);
									RMPAuditHandler.fillAuditDetails(auditObj, true);
								}
							}
							catch (ADSADException e)
							{
								String errMsg = e.getExceptionMsg();
								boolean createNextTechnician = true;
								// Same classification as in the user branch, except that an
								// authentication problem is reported as no_such_group_matched.
								if (errMsg.contains("some_authentication_problem"))
									errMsg = "no_such_group_matched";
								else if (errMsg.contains("given_servers_not_opertional")
								    || errMsg.contains("invalid_user_pwd")||errMsg.contains("user/system.no_adminprivilege"))
									createNextTechnician = false;
								Long statusId = RMPErrorId.getStatusIdFromErrorMessage(errMsg, e.getExceptionCode());
								if (!createNextTechnician)
								{
									status.put("errorId", statusId);
									resp.getWriter().print(status);
									return null;
								}
								status = new JSONObject();
								status.put("loginName", technicianNames.get(i).toString());
								status.put("isSuccess", false);
								status.put("errMsg", RMPTechnicianHandler.getErrorMessage(errMsg));

							}
						}
						// One status per GUID is appended in input order, including the failures
						// recorded in the catch blocks.
						technicianStatus.put(status);
					}
				}
			}

			else if (isO365User)
			{
				JSONObject status = new JSONObject();
				// For mailboxes, the tenant's O365_ACCOUNT stands in as DOMAIN_NAME, and the
				// account id limits the mailbox lookup below.
				accountId = inputJSONObject.getLong("accountId");
				String authType = inputJSONObject.getString("authType");
				ArrayList<String> technicianGuids = new ArrayList<String>();
				JSONArray guids = inputJSONObject.getJSONArray("technicianIds");
				if (guids != null)
					for (i = 0; i < guids.length(); i++)
						technicianGuids.add(guids.getString(i));
				inputJSONObject.getJSONArray("technicianNames");

				JSONObject tenantDetail = TenantConfigurationServer.getAccountDetails(accountId, false);
				domainDetails.put("DOMAIN_NAME", tenantDetail.getString("O365_ACCOUNT"));

				Criteria crit = new Criteria(Column.getColumn("RMPO365Mailboxes", "O365_ACCOUNT_ID"), accountId, QueryConstants.EQUAL);
				// Mailbox properties are fetched for all GUIDs at once, limited to this account,
				// and then looked up per GUID. A GUID without a mailbox gives null at the lookup
				// below and throws, so the outer catch writes nothing.
				Properties prop = MailboxManagerServer.getMailboxPropertiesbyGuid(technicianGuids, crit);

				if (technicianGuids.size() > 0)
				{
					for (i = 0; i < technicianGuids.size(); i++)
					{
						JSONArray auditParameters = new JSONArray();
						JSONObject auditObj = new JSONObject();
						JSONObject mailboxUser = (JSONObject) prop.get(technicianGuids.get(i));

						// The mailbox's PRIMARY_SMTP_ADDRESS becomes the login name; this path
						// passes index 0 to createTechnician for every mailbox and queues no sync.
						technicianDetails.put("LOGIN_NAME", mailboxUser.get("PRIMARY_SMTP_ADDRESS"));
						technicianDetails.put("AUTHENTICATION_TYPE", authType);
						status = RMPTechnicianHandler.createTechnician(domainDetails, isDomainUser, technicianDetails, roleId, 0);
						technicianStatus.put(status);
						if (status.getBoolean("isSuccess"))
						{
							auditParameters = RMPAuditHandler.mapRolesWithDomains(roleId, RMPDomainHandler.getRMPDomainDetails());

							for (int eachTenant = 0; eachTenant < tenantDetails.length(); eachTenant++)
							{
								JSONObject eachRoleObj = new JSONObject();
								eachRoleObj.put("SUB_CATEGORY_ID", RMPAuditHandler.DOMAIN_VS_ROLES);
								eachRoleObj.put("PARAMETER_NAME", tenantDetails.getJSONObject(eachTenant)
								    .get("O365_ACCOUNT"));
								eachRoleObj.put("PARAMETER_VALUE", Long.toString(roleId));
								auditParameters.put(eachRoleObj);
							}

							auditObj.put("LOGIN_ID", AuthUtil.getUserCredential().getLoginId());
							auditObj.put("AUDIT_ACTION_ID", RMPAuditHandler.TECHNICIAN_CREATED);
							auditObj.put("MANAGED_ON", technicianDetails.getString("LOGIN_NAME") + " ("
							    + domainDetails.getProperty("DOMAIN_NAME") + ")");
							auditObj.put("CATEGORY_ID", RMPAuditHandler.RMP_TECHNICIAN);
							if (auditParameters.length() > 0)
								auditObj.put("AUDIT_PARAMS", auditParameters);
							RMPAuditHandler.fillAuditDetails(auditObj, true);
						}

					}
				}
			}
			else
			{

				JSONObject status = new JSONObject();
				JSONArray auditParameters = new JSONArray();
				JSONObject auditObj = new JSONObject();
				// Local accounts are created under the local authentication domain name; the name
				// and password are read through replaceChar and then URL-decoded.
				domainDetails.put("DOMAIN_NAME", "RecoveryManager Plus Authentication");
				String loginName = GeneralUtil.replaceChar(inputJSONObject, "loginName");
				String pwd = GeneralUtil.replaceChar(inputJSONObject, "password");
				String authType = inputJSONObject.getString("authType");
				technicianDetails.put("LOGIN_NAME", URLDecoder.decode(loginName, "utf-8"));
				technicianDetails.put("PASSWORD", URLDecoder.decode(pwd, "utf-8"));
				technicianDetails.put("AUTHENTICATION_TYPE", authType);
				// A single local technician is created per request, so the reply array holds
				// exactly one status on this path.
				status = RMPTechnicianHandler.createTechnician(domainDetails, isDomainUser, technicianDetails, roleId, 0);
				technicianStatus.put(status);
				if (status.getBoolean("isSuccess"))
				{
					auditParameters = RMPAuditHandler.mapRolesWithDomains(roleId, RMPDomainHandler.getRMPDomainDetails());
					for (int eachTenant = 0; eachTenant < tenantDetails.length(); eachTenant++)
					{
						JSONObject eachRoleObj = new JSONObject();
						eachRoleObj.put("SUB_CATEGORY_ID", RMPAuditHandler.DOMAIN_VS_ROLES);
						eachRoleObj.put("PARAMETER_NAME", tenantDetails.getJSONObject(eachTenant).get("O365_ACCOUNT"));
						eachRoleObj.put("PARAMETER_VALUE", Long.toString(roleId));
						auditParameters.put(eachRoleObj);
					}
					auditObj.put("LOGIN_ID", AuthUtil.getUserCredential().getLoginId());
					auditObj.put("AUDIT_ACTION_ID", RMPAuditHandler.TECHNICIAN_CREATED);
					auditObj.put("MANAGED_ON", technicianDetails.getString("LOGIN_NAME") + " ("
					    + domainDetails.getProperty("DOMAIN_NAME") + ")");
					auditObj.put("CATEGORY_ID", RMPAuditHandler.RMP_TECHNICIAN);
					if (auditParameters.length() > 0)
					{
						auditObj.put("AUDIT_PARAMS", auditParameters);
					}
					RMPAuditHandler.fillAuditDetails(auditObj, true);
					// Operation 1 again marks a creation when the new local user is published.
					if (CommonUtil.isProductIntegrated())
					{
						JSONObject syncDetails = new JSONObject();
						syncDetails.put("USER_ID", status.optLong("userId"));
						syncDetails.put("OPERATION", 1);
						syncTechnicianDetails(syncDetails);
					}
				}

			}
			resp.getWriter().print(technicianStatus);

		}
		catch (Exception ex)
		{
			LogWriter.general.severe("Exception in RMPTechnicianAction.createTechnicians() : " + LogWriter.getStackTrace(ex));
		}
		return null;
	}

	/**
	 * Replaces the roles a user or group technician holds per domain and per tenant, recomputes
	 * the default role, and refreshes a user technician's dashboard tabs. An audit entry is
	 * written only when the change succeeds.
	 */
	public ActionForward modifyTechnician(ActionMapping mapping, ActionForm form, HttpServletRequest request,
			HttpServletResponse resp)
	{
		try
		{
			resp.setContentType("application/json;charset=utf-8");
			RmpResourceBundle resBundle = ResourceBundleMgr.getInstance().getBundle();
			JSONObject inputJSONObject = new JSONObject(request.getParameter("req"));
			Long loginId = inputJSONObject.getLong("loginId");
			String objectType = inputJSONObject.getString("objectType");
			String objectName = inputJSONObject.getString("objectName");
			String currentDomainName = inputJSONObject.getString("domainName");
			// Stays -1 for a user; a group's domain id is resolved from its domain name and is
			// used for the default role and the group update.
			Long currentDomainId = -1l;
			if (objectType.equalsIgnoreCase("group"))
				currentDomainId = Long.parseLong(RMPDomainHandler.getDomainDetailsByName(currentDomainName).getProperty("DOMAIN_ID"));
			JSONArray jsArray = inputJSONObject.getJSONArray("rolesOfDelegatedDomains");
			JSONArray tenantArray = inputJSONObject.getJSONArray("rolesofDelegatedTenants");
			JSONObject delegatedDomainRoles = new JSONObject();
			JSONArray delegatedRoles = new JSONArray();
			JSONArray tenantdelegatedRoles = new JSONArray();
			HashMap<String, Long> roleIds = new HashMap<String, Long>();
			HashSet<Long> allRoles = new HashSet<Long>();
			JSONObject status = new JSONObject();
			JSONArray auditParameters = new JSONArray();
			JSONObject auditObj = new JSONObject();
			Long categoryId = RMPAuditHandler.RMP_TECHNICIAN;

			// Each domain entry is stored in delegatedRoles and in roleIds. The localized "no
			// domains" placeholder skips the rest, so it adds nothing to allRoles or to the audit
			// parameters.
			for (int i = 0; i < jsArray.length(); i++)
			{
				JSONObject jsObject = (JSONObject) jsArray.get(i);
				JSONObject delegatedRole = new JSONObject();
				Long roleId = jsObject.getLong("role");
				String domainName = (String) jsObject.get("domainName");
				delegatedRole.put("DOMAIN_NAME", domainName);
				delegatedRole.put("ROLE_ID", roleId);
				delegatedRoles.put(delegatedRole);
				roleIds.put(domainName, roleId);
				if (domainName.equals(resBundle.getString("rmp.delegation.no_domains")))
					continue;
				allRoles.add(roleId);

				JSONObject eachRoleObj = new JSONObject();
				eachRoleObj.put("SUB_CATEGORY_ID", RMPAuditHandler.DOMAIN_VS_ROLES);
				eachRoleObj.put("PARAMETER_NAME", domainName);
				eachRoleObj.put("PARAMETER_VALUE", Long.toString(roleId));
				auditParameters.put(eachRoleObj);
			}

			// Tenant entries are kept even for the placeholder, but the placeholder is compared
			// with the raw key "rmp.delegation.no_tenants" rather than a localized string, and it
			// keeps only TENANT_NAME with no ROLE_ID.
			for (int i = 0; i < tenantArray.length(); i++)
			{
				JSONObject jsObject = (JSONObject) tenantArray.get(i);
				JSONObject delegatedRole = new JSONObject();
				String tenantName = (String) jsObject.get("tenantName");
				delegatedRole.put("TENANT_NAME", tenantName);
				tenantdelegatedRoles.put(delegatedRole);
				if (tenantName.equals("rmp.delegation.no_tenants"))
					continue;
				Long roleId = jsObject.getLong("role");
				delegatedRole.put("ROLE_ID", roleId);
				roleIds.put(tenantName, roleId);
				allRoles.add(roleId);

				JSONObject eachRoleObj = new JSONObject();
				eachRoleObj.put("SUB_CATEGORY_ID", RMPAuditHandler.DOMAIN_VS_ROLES);
				eachRoleObj.put("PARAMETER_NAME", tenantName);
				eachRoleObj.put("PARAMETER_VALUE", Long.toString(roleId));
				auditParameters.put(eachRoleObj);

			}
			// The Auditor value is overwritten in both branches; the handler picks the default
			// role from allRoles, which holds the distinct roles chosen across domains and
			// tenants.
			Long roleId = RoleIds.Auditor.id;
			if (objectType.equalsIgnoreCase("user"))
				roleId = RMPTechnicianHandler.getDefaultRoleId(loginId, allRoles);
			else
				roleId = RMPTechnicianHandler.getDefaultRoleIdforGroup(loginId, allRoles, currentDomainId);
			JSONObject rmpRole = new JSONObject();
			// rmpRole is filled only for the local authentication domain; otherwise the reply
			// carries an empty object.
			if (currentDomainName.equals("RecoveryManager Plus Authentication"))
				rmpRole = RMPTechnicianHandler.getRMPRole(roleId);
			// updateUnselectedRoles is given the default role just computed, so it has to run
			// after the default role is chosen and before the role lists are stored.
			RMPTechnicianHandler.updateUnselectedRoles(delegatedRoles, tenantdelegatedRoles, roleId);
			delegatedDomainRoles.put("DELEGATED_DOMAIN_ROLES", delegatedRoles);
			delegatedDomainRoles.put("DELEGATED_TENANT_ROLES", tenantdelegatedRoles);
			if (objectType.equalsIgnoreCase("user"))
			{
				status = RMPTechnicianHandler.modifyTechnician(loginId, delegatedDomainRoles);
				ArrayList<Long> userId = new ArrayList<Long>();
				userId.add(loginId);
				// The request's loginId is passed as a user id to getLoginIdsForUserIds, and the
				// group mapping of the first login returned is removed; an empty result throws and
				// no reply is written.
				RMPTechnicianHandler.removeEntryFromLoginIDvsRMPgroupMapping(RMPTechnicianHandler.getLoginIdsForUserIds(userId)
				    .get(0));
			}
			else
			{
				categoryId = RMPAuditHandler.RMP_TECHNICIAN_GROUP;
				status = RMPTechnicianHandler.modifyTechnicianGroup(loginId, currentDomainId, delegatedDomainRoles);
				// For a group, the group's own roles are changed first, and then
				// modifyTechniciansUnderGroup is applied to its members in that domain.
				RMPTechnicianHandler.modifyTechniciansUnderGroup(loginId, currentDomainName);
			}
			ArrayList<Long> loginIds = new ArrayList<Long>();
			loginIds.add(loginId);
			// Only a user technician has a login of its own; a group's id has none, and its members
			// keep their own tabs. get(0) requires a user id for this login, or an exception ends
			// the request before the response is written.
			if (objectType.equalsIgnoreCase("user"))
			{
				long userId = RMPTechnicianHandler.getUserIdsWithLoginIds(loginIds).get(0);
				RMPTechnicianHandler.delegateDashboardTabsForUser(userId);
			}

			// The audit record lists each non-placeholder domain and tenant with its role id; sync
			// operation 2 is queued with the request's loginId as USER_ID.
			if (status.getBoolean("isSuccess"))
			{
				auditObj.put("LOGIN_ID", AuthUtil.getUserCredential().getLoginId());
				auditObj.put("AUDIT_ACTION_ID", RMPAuditHandler.TECHNICIAN_MODIFIED);
				auditObj.put("MANAGED_ON", objectName + " (" + currentDomainName + ")");
				auditObj.put("CATEGORY_ID", categoryId);
				if (auditParameters.length() > 0)
					auditObj.put("AUDIT_PARAMS", auditParameters);
				RMPAuditHandler.fillAuditDetails(auditObj, true);
				if (CommonUtil.isProductIntegrated())
				{
					JSONObject syncDetails = new JSONObject();
					syncDetails.put("USER_ID", loginId);
					syncDetails.put("OPERATION", 2);
					syncTechnicianDetails(syncDetails);
				}
			}
			// rmpRole is added whether or not the change succeeded.
			status.put("rmpRole", rmpRole);
			resp.getWriter().print(status);
		}
		catch (Exception ex)
		{
			LogWriter.general.severe("Exception in RMPTechnicianAction.modifyTechnician() : " + LogWriter.getStackTrace(ex));
		}

		return null;
	}

	/**
	 * Deletes each selected user or group technician and replies with one status per selection,
	 * each carrying its decoded objectName. Each success is audited separately.
	 */
	public ActionForward deleteTechnician(ActionMapping mapping, ActionForm form, HttpServletRequest request,
	    HttpServletResponse resp)
	{
		try
		{
			resp.setContentType("application/json;charset=utf-8");
			JSONObject inputJSONObject = new JSONObject(request.getParameter("req"));
			JSONArray status = new JSONArray();
			JSONArray selectedTechnicians = inputJSONObject.getJSONArray("selectedTechnicians");
			HttpSession session = request.getSession();
			Long sessionLoginId = (Long) session.getAttribute("LOGIN_ID");

			for (int selectedTechnicianIndex = 0; selectedTechnicianIndex < selectedTechnicians.length(); selectedTechnicianIndex++)
			{
				String domainName = null;
				JSONObject auditObj = new JSONObject();
				Long categoryId = RMPAuditHandler.RMP_TECHNICIAN;
				JSONObject eachSelectedTechnicianStatus = new JSONObject();
				JSONObject eachSelectedTechnician = selectedTechnicians.getJSONObject(selectedTechnicianIndex);
				String objectType = eachSelectedTechnician.getString("objectType");
				// The name is read through replaceChar and URL-decoded, and this decoded form is
				// compared with "admin" and written to the audit record.
				String objectName = URLDecoder.decode(GeneralUtil.replaceChar(eachSelectedTechnician, "objectName"), "utf-8");

				if (objectType.equalsIgnoreCase("user"))
				{
					Long userId = eachSelectedTechnician.getLong("objectId");
					domainName = eachSelectedTechnician.getString("domainName");
					// The built-in local admin and the caller's own account can never be deleted.
					// Here the session LOGIN_ID is compared to the user's login ids.
					if (objectName.equals("admin") && domainName.equals("RecoveryManager Plus Authentication"))
					{
						eachSelectedTechnicianStatus.put("isSuccess", false);
						eachSelectedTechnicianStatus.put("errMsg", "rmp.admin.technicians.default_admin_account_cannot_be_deleted");
					}
					else if (RMPTechnicianHandler.getLoginIdsForUserIds(new ArrayList<Long>(Collections.singletonList(userId))).contains(
					    sessionLoginId))
					{
						eachSelectedTechnicianStatus.put("isSuccess", false);
						eachSelectedTechnicianStatus.put("errMsg", "rmp.delegation.delete_logged_in_user");
					}
					else
					{
						ArrayList<Long> userIds = new ArrayList<Long>();
						userIds.add(userId);
						// The login id is looked up before deleteTechnician runs and is used
						// afterwards to remove the login-to-group mapping, only if the deletion
						// succeeded.
						Long loginId = RMPTechnicianHandler.getLoginIdsForUserIds(userIds).get(0);
						eachSelectedTechnicianStatus = RMPTechnicianHandler.deleteTechnician(userId, request, resp);
						if (eachSelectedTechnicianStatus.getBoolean("isSuccess"))
						{
							RMPTechnicianHandler.removeEntryFromLoginIDvsRMPgroupMapping(loginId);
						}
					}
				}
				else if (objectType.equalsIgnoreCase("group"))
				{
					categoryId = RMPAuditHandler.RMP_TECHNICIAN_GROUP;

					Long groupId = eachSelectedTechnician.getLong("objectId");
					domainName = eachSelectedTechnician.getString("domainName");
					// The members' login ids are checked against the caller and are then handed to
					// deleteTechnicianGroup along with the group id.
					ArrayList<Long> loginIdsOfGroupUser = RMPTechnicianHandler.getLoginIdsForGroupId(groupId, domainName);

					if (loginIdsOfGroupUser.contains(sessionLoginId))
					{
						eachSelectedTechnicianStatus.put("isSuccess", false);
						eachSelectedTechnicianStatus.put("errMsg", "rmp.admin.technicians.you_cannot_delete_your_group");
					}
					else
						eachSelectedTechnicianStatus = RMPTechnicianHandler.deleteTechnicianGroup(groupId, loginIdsOfGroupUser);

				}
				// A selection whose objectType is neither user nor group leaves an empty status,
				// so getBoolean throws and the outer catch drops the reply for the whole batch.
				if (eachSelectedTechnicianStatus.getBoolean("isSuccess"))
				{
					auditObj.put("LOGIN_ID", AuthUtil.getUserCredential().getLoginId());
					auditObj.put("AUDIT_ACTION_ID", RMPAuditHandler.TECHNICIAN_DELETED);
					auditObj.put("MANAGED_ON", objectName + " (" + domainName + ")");
					auditObj.put("CATEGORY_ID", categoryId);
					RMPAuditHandler.fillAuditDetails(auditObj, true);
					if (CommonUtil.isProductIntegrated())
					{
						// With null details the queued task skips publishing and only runs the
						// subscriber sync.
						syncTechnicianDetails(null);
					}
				}

				eachSelectedTechnicianStatus.put("objectName", objectName);
				status.put(eachSelectedTechnicianStatus);
			}
			resp.getWriter().print(status);
		}
		catch (Exception ex)
		{
			LogWriter.general.severe("Exception in RMPTechnicianAction.deleteTechnician() : " + LogWriter.getStackTrace(ex));
		}
		return null;
	}

	/**
	 * Enables or disables each selected user or group technician and replies with one status per
	 * selection. Disabling refuses the built-in admin, the caller's own account and the caller's
	 * own group, and on success ends the affected login sessions. Enabling goes straight to the
	 * handler without these checks.
	 */
	public ActionForward enableDisableTechnician(ActionMapping mapping, ActionForm form, HttpServletRequest request,
	    HttpServletResponse resp)
	{
		try
		{
			resp.setContentType("application/json;charset=utf-8");
			JSONObject inputJSONObject = new JSONObject(request.getParameter("req"));
			JSONArray status = new JSONArray();
			JSONArray selectedTechnicians = inputJSONObject.getJSONArray("selectedTechnicians");
			Boolean isToBeEnabled = inputJSONObject.getBoolean("isToBeEnabled");
			HttpSession session = request.getSession();
			Long sessionLoginId = (Long) session.getAttribute("LOGIN_ID");
			for (int eachSelectedTechnicianIndex = 0; eachSelectedTechnicianIndex < selectedTechnicians.length(); eachSelectedTechnicianIndex++)
			{
				Long categoryId = RMPAuditHandler.RMP_TECHNICIAN;
				// Stays -1 only for an unknown objectType, and that case never reaches the audit
				// because its empty status makes getBoolean throw.
				Long actionId = -1l;
				JSONObject auditObj = new JSONObject();
				JSONObject eachSelectedTechnician = selectedTechnicians.getJSONObject(eachSelectedTechnicianIndex);
				JSONObject eachSelectedTechnicianStatus = new JSONObject();
				String domainName = eachSelectedTechnician.getString("domainName");
				String objectName = eachSelectedTechnician.getString("objectName");
				String objectType = eachSelectedTechnician.getString("objectType");
				if (objectType.equalsIgnoreCase("user"))
				{
					Long userId = eachSelectedTechnician.getLong("objectId");
					ArrayList<Long> userIds = new ArrayList<Long>();
					userIds.add(userId);
					if (!isToBeEnabled)
					{
						actionId = RMPAuditHandler.TECHNICIAN_DISABLED;
						// The user's login ids serve both the self-check and the session
						// invalidation after a successful disable.
						ArrayList<Long> loginIds = RMPTechnicianHandler.getLoginIdsForUserIds(userIds);
						if (objectName.equals("admin") && domainName.equals("RecoveryManager Plus Authentication"))
						{
							eachSelectedTechnicianStatus.put("isSuccess", false);
							eachSelectedTechnicianStatus.put("errMsg", "rmp.admin.technicians.default_admin_account_cannot_be_modified");
						}
						else if(loginIds.contains(sessionLoginId))
						{
							eachSelectedTechnicianStatus.put("isSuccess", false);
							eachSelectedTechnicianStatus.put("errMsg", "rmp.admin.technicians.you_cannot_disable_logged_in_user");
						}
						else
						{
							eachSelectedTechnicianStatus = RMPTechnicianHandler.enableDisableUser(userIds, false);
							// The has check guards against a handler result without isSuccess; the
							// final check below still calls getBoolean on the same object.
							if (eachSelectedTechnicianStatus.has("isSuccess") && eachSelectedTechnicianStatus.getBoolean("isSuccess"))
							{
								// Sessions of the disabled logins are invalidated at once, so the
								// users are logged out immediately and not at their next login.
								SessionListener.invalidateUserSessions(loginIds);
							}
						}
					}
					else
					{
						actionId = RMPAuditHandler.TECHNICIAN_ENABLED;
						eachSelectedTechnicianStatus = RMPTechnicianHandler.enableDisableUser(userIds, isToBeEnabled);
					}
				}
				else if (objectType.equalsIgnoreCase("group"))
				{
					categoryId = RMPAuditHandler.RMP_TECHNICIAN_GROUP;
					Long groupId = eachSelectedTechnician.getLong("objectId");
					// Member login ids are looked up once and used for the self-check, for
					// enableDisableGroup and for session invalidation.
					ArrayList<Long> loginIdsOfGroupUser = RMPTechnicianHandler.getLoginIdsForGroupId(groupId, domainName);
					if (!isToBeEnabled)
					{
						actionId = RMPAuditHandler.TECHNICIAN_DISABLED;
						if (loginIdsOfGroupUser.contains(sessionLoginId))
						{
							eachSelectedTechnicianStatus.put("isSuccess", false);
							eachSelectedTechnicianStatus.put("errMsg", "rmp.admin.technicians.you_cannot_disable_your_group");
						}
						else
						{
							eachSelectedTechnicianStatus = RMPTechnicianHandler.enableDisableGroup(loginIdsOfGroupUser, groupId, false);
							if (eachSelectedTechnicianStatus.getBoolean("isSuccess"))
							{
								// Every member's session is ended when the group is disabled, in
								// the same way as for a single user.
								SessionListener.invalidateUserSessions(loginIdsOfGroupUser);
							}
						}
					}
					else
					{
						actionId = RMPAuditHandler.TECHNICIAN_ENABLED;
						eachSelectedTechnicianStatus = RMPTechnicianHandler.enableDisableGroup(loginIdsOfGroupUser, groupId,
						    isToBeEnabled);
					}
				}
				// actionId records whether the audit entry is an enable or a disable; the audit
				// and the sync run per selection, not once per request.
				if (eachSelectedTechnicianStatus.getBoolean("isSuccess"))
				{
					auditObj.put("LOGIN_ID", AuthUtil.getUserCredential().getLoginId());
					auditObj.put("AUDIT_ACTION_ID", actionId);
					auditObj.put("MANAGED_ON", objectName + " (" + domainName + ")");
					auditObj.put("CATEGORY_ID", categoryId);
					RMPAuditHandler.fillAuditDetails(auditObj, true);
					if (CommonUtil.isProductIntegrated())
					{
						syncTechnicianDetails(null);
					}
				}
				eachSelectedTechnicianStatus.put("objectName", objectName);
				status.put(eachSelectedTechnicianStatus);
			}
			resp.getWriter().print(status);
		}

		catch (Exception ex)
		{
			LogWriter.general.severe("Exception in RMPTechnicianAction.enableDisableTechnician() : " + LogWriter.getStackTrace(ex));
		}
		return null;
	}
	
	/**
	 * Writes the role list from getAllRoles as returned, without reading "req".
	 */
	public ActionForward getRoles(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse resp)
	{
		try
		{
			resp.setContentType("application/json;charset=utf-8");
			JSONArray roles = RMPTechnicianHandler.getAllRoles();
			resp.getWriter().print(roles);
		}
		catch (Exception ex)
		{
			LogWriter.general.severe("Exception in RMPTechnicianAction.getRoles() : " + LogWriter.getStackTrace(ex));
		}
		return null;
	}

	/**
	 * Lists domains as id/value pairs for a picker. The first entry is the local authentication
	 * domain with an empty id, followed by every configured domain. With checkForAuthorizedDomains
	 * set, only domains that are keys of the session's domainVsRoles and have ADMIN_STATUS 1 are
	 * listed.
	 */
	public ActionForward getDomainList(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse resp)
	{
		try
		{
			resp.setContentType("application/json;charset=utf-8");
			JSONObject inputJSONObject = new JSONObject(request.getParameter("req"));
			ArrayList<Properties> domainDetails = RMPDomainHandler.getRMPDomainDetails();
			Boolean checkForAuthorizedDomains = inputJSONObject.getBoolean("checkForAuthorizedDomains");
			HttpSession session = request.getSession();
			// Read from the session and used only when the check is requested; a missing attribute
			// then makes has() throw at the first domain, and no list is written.
			JSONObject domainVsRoles = (JSONObject) session.getAttribute("domainVsRoles");
			JSONArray domainList = new JSONArray();
			JSONObject rmpDomain = new JSONObject();
			rmpDomain.put("id", "");
			rmpDomain.put("value", "RecoveryManager Plus Authentication");
			domainList.put(rmpDomain);
			for (int i = 0; i < domainDetails.size(); i++)
			{
				JSONObject domain = new JSONObject();
				String domainName = domainDetails.get(i).getProperty("DOMAIN_NAME");
				// ADMIN_STATUS must be stored as an Integer for this cast to succeed; it is read
				// for every domain, even when no check is requested.
				int adminStatus = ((Integer) domainDetails.get(i).get("ADMIN_STATUS")).intValue();
				domain.put("id", domainDetails.get(i).getProperty("DOMAIN_ID"));
				domain.put("value", domainName);
				if (checkForAuthorizedDomains == false)
					domainList.put(domain);
				else
				{
					if (domainVsRoles.has(domainName) && (adminStatus == 1))
					{
						domainList.put(domain);
					}
				}
			}
			resp.getWriter().print(domainList);
		}
		catch (Exception ex)
		{
			LogWriter.general.severe("Exception in RMPTechnicianAction.getDomainList() : " + LogWriter.getStackTrace(ex));
		}
		return null;
	}
	
	/**
	 * Maps each configured O365 account to an id/value pair taken from O365_ACCOUNT_ID and
	 * O365_ACCOUNT.
	 */
	public ActionForward getTenantDetails(ActionMapping mapping, ActionForm form, HttpServletRequest request,
	    HttpServletResponse resp)
	{
		try
		{
			resp.setContentType("application/json;charset=utf-8");
			JSONArray tenantDetails = TenantConfigurationServer.getAccountsDetails(false).getJSONArray("O365_ACCOUNTS");

			JSONArray tenantList = new JSONArray();
			for (int i = 0; i < tenantDetails.length(); i++)
			{
				JSONObject tenant = new JSONObject();
				JSONObject tempTenant = tenantDetails.getJSONObject(i);
				tenant.put("id", tempTenant.get("O365_ACCOUNT_ID"));
				tenant.put("value", tempTenant.get("O365_ACCOUNT"));
				tenantList.put(tenant);
			}
			resp.getWriter().print(tenantList.toString());
		}
		catch (Exception ex)
		{
			LogWriter.general.severe("Exception in RMPTechnicianAction.getTenantDetails() : " + LogWriter.getStackTrace(ex));
		}
		return null;
	}

	/**
	 * Pages O365 mailboxes of one account for the picker, filtered by recipient type and by
	 * optional display-name and mail searches. searchText is an object holding NAME and MAIL.
	 * Until a mailbox refresh of the account has succeeded, the reply is an empty list with COUNT
	 * 0.
	 */
	public ActionForward getO365Users(ActionMapping mapping, ActionForm form, HttpServletRequest request,
	    HttpServletResponse resp)
	{
		try
		{
			resp.setContentType("application/json;charset=utf-8");
			JSONObject inputJSONObject = new JSONObject(request.getParameter("req"));
			JSONObject o365Users = new JSONObject();
			JSONArray userDetails = new JSONArray();

			int rangeStart = (Integer) inputJSONObject.get("rangeStart");
			int objectLimit = (Integer) inputJSONObject.get("objectLimit");
			Long selectedAccountId = inputJSONObject.getLong("selectedAccountId");
			JSONObject searchFilter = inputJSONObject.getJSONObject("searchText");
			String searchText = searchFilter.getString("NAME");
			searchText = URLDecoder.decode(searchText, "utf-8");
			String searchMail = searchFilter.getString("MAIL");
			searchMail = URLDecoder.decode(searchMail, "utf-8");
			try
			{
				if (MailboxManagerServer.isMailboxRefreshSuccessful(selectedAccountId))
				{
					SelectQueryImpl query = new SelectQueryImpl(Table.getTable("RMPO365Mailboxes"));
					query.addSelectColumn(Column.getColumn("RMPO365Mailboxes", "*"));

					// Stored MAILBOX_TYPE values are matched against enum ordinals, so the
					// declaration order of RecipientType has to match the stored numbers;
					// reordering the enum would change which mailboxes are listed.
					int[] recepientTypes = { O365Constants.RecipientType.UserMailbox.ordinal(),
					    O365Constants.RecipientType.SharedMailbox.ordinal(),
					    O365Constants.RecipientType.EquipmentMailbox.ordinal(), O365Constants.RecipientType.RoomMailbox.ordinal(),
					    O365Constants.RecipientType.User.ordinal(), O365Constants.RecipientType.MailUser.ordinal() };

					Criteria criteria = new Criteria(Column.getColumn("RMPO365Mailboxes", "MAILBOX_TYPE"), recepientTypes, QueryConstants.IN,
					    false);
					criteria = criteria.and(new Criteria(Column.getColumn("RMPO365Mailboxes", "O365_ACCOUNT_ID"), selectedAccountId, QueryConstants.EQUAL));
					// Name and mail searches each match by contains or starts-with on their own
					// column and are ANDed, so when both are set a mailbox has to match both.
					if (!searchText.equals(""))
					{
						searchText = QueryUtil.mickeyCriteriaEscape(searchText);

						Criteria searchCriteria = new Criteria(Column.getColumn("RMPO365Mailboxes", "DISPLAY_NAME"), searchText, QueryConstants.CONTAINS,
						    false);
						searchCriteria = searchCriteria.or(new Criteria(Column.getColumn("RMPO365Mailboxes", "DISPLAY_NAME"),
						    searchText, QueryConstants.STARTS_WITH, false));
						criteria = criteria.and(searchCriteria);
					}
					if (!searchMail.equals(""))
					{
						searchMail = QueryUtil.mickeyCriteriaEscape(searchMail);

						Criteria searchCriteria = new Criteria(Column.getColumn("RMPO365Mailboxes", "PRIMARY_SMTP_ADDRESS"),
						    searchMail, QueryConstants.CONTAINS, false);
						searchCriteria = searchCriteria.or(new Criteria(Column.getColumn("RMPO365Mailboxes", "PRIMARY_SMTP_ADDRESS"),
						    searchMail, QueryConstants.STARTS_WITH, false));
						criteria = criteria.and(searchCriteria);
					}
					query.setCriteria(criteria);

					query.setRange(new Range(rangeStart, objectLimit));
					// Sorting on GUID keeps consecutive pages from overlapping.
					query.addSortColumn(new SortColumn(Column.getColumn("RMPO365Mailboxes", "GUID"), true));

					DataObject obj = CommonUtil.getPersistence().get(query);

					Iterator objectList = obj.getRows("RMPO365Mailboxes");
					while (objectList.hasNext())
					{
						Row object = (Row) objectList.next();
						JSONObject objectDetails = new JSONObject();
						objectDetails.put("DISPLAY_NAME", object.get("DISPLAY_NAME").toString());
						objectDetails.put("EMAIL", object.get("PRIMARY_SMTP_ADDRESS"));
						objectDetails.put("GUID", object.get("GUID").toString());
						userDetails.put(objectDetails);
					}
					// The count is taken with the same criteria as the page, so it covers every
					// match and not just this page; unlike getDomainObjects, there is no fallback
					// to the page size.
					int objectCount = RMPTechnicianHandler.getTableCount("RMPO365Mailboxes", criteria);
					o365Users.put("O365USERS", userDetails);
					o365Users.put("COUNT", objectCount);
				}
				else
				{
					JSONArray objectDetails = new JSONArray();
					o365Users.put("O365USERS", objectDetails);
					o365Users.put("COUNT", 0);
				}
			}
			catch (Exception e)
			{
				// A query failure yields the normal empty reply, so the client still gets a body
				// it can parse.
				JSONArray objectDetails = new JSONArray();
				o365Users.put("O365USERS", objectDetails);
				o365Users.put("COUNT", 0);
				LogWriter.general.severe("Technician action - Fetching tenant users " + e);
			}

			resp.getWriter().print(o365Users.toString());
		}
		catch (Exception ex)
		{
			LogWriter.general.severe("Exception in RMPTechnicianAction.getO365Users() : " + LogWriter.getStackTrace(ex));
		}
		return null;
	}

	/**
	 * Passes the selected GUIDs, the page range and the decoded search text to getO365UserDetails
	 * and wraps users and count in a one-element array. The id passed is the one read from
	 * selectedDomainId.
	 */
	public ActionForward getO365UserDetails(ActionMapping mapping, ActionForm form, HttpServletRequest request,
	    HttpServletResponse resp)
	{
		try
		{
			resp.setContentType("application/json;charset=utf-8");
			JSONObject inputJSONObject = new JSONObject(request.getParameter("req"));

			JSONArray selectedObjList = (JSONArray) inputJSONObject.get("objectIds");
			JSONArray userList = new JSONArray();
			inputJSONObject.getLong("selectedAccountId");
			int rangeStart = (Integer) inputJSONObject.get("rangeStart");
			int objectLimit = (Integer) inputJSONObject.get("objectLimit");
			Long domainAccountId = inputJSONObject.getLong("selectedDomainId");
			String searchText = URLDecoder.decode(GeneralUtil.replaceChar(inputJSONObject, "searchText"), "utf-8");

			JSONObject userData = RMPTechnicianHandler.getO365UserDetails(domainAccountId, selectedObjList, rangeStart, objectLimit,
			    searchText);
			userList = userData.getJSONArray("users");

			JSONObject objectDetails = new JSONObject();
			objectDetails.put("USER", userList);
			objectDetails.put("COUNT", userData.getInt("count"));

			JSONArray domainObjects = new JSONArray();
			domainObjects.put(objectDetails);
			resp.getWriter().print(domainObjects);

		}
		catch (Exception ex)
		{
			LogWriter.general.severe("Exception in RMPTechnicianAction.getO365UserDetails() : " + LogWriter.getStackTrace(ex));
		}

		return null;
	}
	
	/**
	 * Starts refreshTechnicians for one domain and writes no reply body, even on success; callers
	 * learn the progress from isADTechnicianRefreshRunning.
	 */
	public ActionForward refreshADTechnicianInfo(ActionMapping mapping, ActionForm form, HttpServletRequest request,
		      HttpServletResponse resp)
		  {
			try
			{
				resp.setContentType("application/json;charset=utf-8");
			    JSONObject inputJSONObject = new JSONObject(request.getParameter("req"));
				Long domainId = inputJSONObject.getLong("DOMAIN_ID");
				Properties domainDetails = RMPDomainHandler.getDomainDetailsById(domainId);
				RMPTechnicianHandler.refreshTechnicians(domainDetails);
			}
			catch(Exception ex)
			{
				LogWriter.general.severe("Exception in RMPTechnicianAction.refreshADTechnicianInfo() : "+ LogWriter.getStackTrace(ex));
			}
			return null;
		}

	/**
	 * Reports whether the domain's refresh is running, reading the state from its lock; a domain
	 * that the collection manager does not hold reports false.
	 */
	public ActionForward isADTechnicianRefreshRunning(ActionMapping mapping, ActionForm form, HttpServletRequest request,
		      HttpServletResponse resp)
	{
		try
		{
			resp.setContentType("application/json;charset=utf-8");
			JSONObject inputJSONObject = new JSONObject(request.getParameter("req"));
			JSONObject retVal = new JSONObject();
			Long domainId = inputJSONObject.getLong("DOMAIN_ID");
			RMPTechnicianImpl domain = RMPTechnicianImpl.getCollectionManager().getDomainObjects(domainId);
			boolean isRefreshing = false;
			if (domain != null)
			{
				isRefreshing = domain.lock.isLocked();
			}
			retVal.put("status", isRefreshing);
			resp.getWriter().print(retVal);
		}
		catch(Exception ex)
		{
			LogWriter.general.severe("Exception in RMPTechnicianAction.isADTechnicianRefreshRunning() : "+ LogWriter.getStackTrace(ex));
		}
		return null;
	}
		
	/**
	 * Queues one task on the single-thread executor, creating it on the first call. With details,
	 * the task publishes the user with the given operation (1 on create, 2 on modify) and then
	 * syncs with subscribers; with null details, it only syncs.
	 */
	private static void syncTechnicianDetails(JSONObject syncDetails)
	{
		if (dbSyncThread == null)
		{
			dbSyncThread = Executors.newFixedThreadPool(1);
		}
		dbSyncThread.execute(new Runnable()
		{
			@Override
			public void run()
			{
				try
				{
					// Null details come from delete and enable/disable, which have no single user
					// to publish.
					if (syncDetails != null)
					{
						RMPTechnicianHandler.publishTechnician(syncDetails.getLong("USER_ID"), syncDetails.getInt("OPERATION"));
					}
					DBSynchronizer.syncWithSubscribers();		
				}
				catch(Exception e)
				{
					// Exceptions are logged inside the task, so a failed sync does not reach the
					// request that queued it, and later tasks still run.
					LogWriter.general.severe("Exception during technician sync: "+e);
				}
			}
		});
	}
}
