/*
 * Keeps Exchange backup bookkeeping in the persistence layer. The automation-policy methods read a
 * policy's conditions, turn them into a Criteria over RMPO365Mailboxes with getFilterCriteria, and
 * write the selected mailboxes into RMPO365BackupObjects and RMPExchangePolicyVsMailbox through
 * addMailboxesToBackup. A backup run is queued by backupNow, which creates its
 * RMPO365BackupOperation row with populateBackupOperation. Its per-mailbox progress goes into
 * RMPO365BackupSteps through updateSteps, and the run is closed with
 * finishPopulatingBackupOperation, while RMPO365BackupSchedule holds each schedule's last-run
 * status and time. Most public methods catch every exception, log it and return an empty object,
 * -1, null or false, so callers must check results instead of expecting a throw.
 */
package com.calvodex.rmp.office365.backup;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.me.util.JSONArrayUtil;
import com.calvodex.rmp.automation.AbstractAutomationSettingsServer;
import com.calvodex.rmp.automation.AutomationSettingsUtil;
import com.calvodex.rmp.common.LogWriter;
import com.calvodex.rmp.es.ESIndexer;
import com.calvodex.rmp.es.cluster.ESClusterDetails;
import com.calvodex.rmp.es.node.NodeConfiguration;
import com.calvodex.rmp.office365.MailboxManagerServer;
import com.calvodex.rmp.office365.O365AccountManager;
import com.calvodex.rmp.office365.O365Constants;
import com.calvodex.rmp.office365.O365ThreadPool;
import com.calvodex.rmp.office365.O365Util;
import com.calvodex.rmp.office365.configuration.TenantConfigurationServer;
import com.calvodex.rmp.office365.flowhandler.schedule.Backup;
import com.calvodex.rmp.office365.flowhandler.schedule.BackupCollectionManager;
import com.calvodex.rmp.office365.flowhandler.schedule.BackupCollector;
import com.calvodex.rmp.patch.PatchManager;
import com.calvodex.rmp.util.DateTimeUtil;
import com.calvodex.rmp.util.GeneralUtil;
import com.calvodex.rmp.util.RMPAuditHandler;
import com.calvodex.rmp.util.psexecutil.PSExecHandler;

import java.io.File;
import java.net.URLDecoder;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Exchange (Office 365 and on-premises) backup bookkeeping: backup operations and their steps in
 * RMPO365BackupOperation and RMPO365BackupSteps, schedule status, retention dates, the mailboxes
 * a backup holds, and the automation policies (module 1) that add mailboxes to backups.
 */
public class O365BackupUtil extends AbstractAutomationSettingsServer {

	/**
	 * Links each automation policy to its account and to the backup it feeds. A row whose
	 * BACKUP_ID is null belongs to a default delete policy, as the settings listing below treats
	 * it.
	 */
	private static final String POLICY_TABLE = "RMPExchangeBackupVsAutoPolicy";

	/**
	 * Well-known folders that an excluded folder id names, for the mailbox root (index 0) and the
	 * Recoverable Items root (index 1); the id is the position in the list.
	 */
	private static final List<List<String>> WELL_KNOWN_FOLDERS = Arrays.asList(
			Arrays.asList("Inbox", "Deleted Items", "Sent Items", "Junk Email", "Drafts", "Sync Issues", "Conflicts", "Local Failures",
					"Server Failures", "Archive", "Conversation History", "Outbox", "RSS Feeds", "Calendar", "Contacts", "Tasks", "Notes", "Journal"),
			Arrays.asList("Recoverable Items", "Deletions", "Purges", "DiscoveryHolds", "Versions", "Calendar Logging", "Audits",
					"SubstrateHolds", "Administrative Audit Logs", "Conflicts", "Local Failures", "Server Failures", "Sync Issues"));

	// ---------------------------------------------------------------- automation policies

	@Override
	public void insertBackupVsAutoPolicy(long policyId, long accountId, long backupId) {
		// Adds one link row. A failure is logged and not rethrown, so the caller gets no sign that
		// the insert did not happen.
		try {
			Row row = new Row(POLICY_TABLE);
			row.set("POLICY_ID", policyId);
			row.set("ACCOUNT_ID", accountId);
			row.set("BACKUP_ID", backupId);
			DataObject dataObject = new WritableDataObject();
			dataObject.addRow(row);
			CommonUtil.getPersistence().add(dataObject);
		} catch (Exception ex) {
			LogWriter.office365.severe("Exception while inserting ExchangeBackupVsAutoPolicy: " + LogWriter.getStackTrace(ex));
		}
	}

	/**
	 * True when any link row names the backup. A lookup error also gives false, the same answer as
	 * "no policy".
	 */
	@Override
	public boolean isBackupAssociatedWithPolicy(long backupId) {
		try {
			return !CommonUtil.getPersistence().get(POLICY_TABLE, new Criteria(new Column(POLICY_TABLE, "BACKUP_ID"), backupId, QueryConstants.EQUAL)).isEmpty();
		} catch (Exception ex) {
			LogWriter.office365.severe("Exception in isBackupAssociatedWithPolicy: " + LogWriter.getStackTrace(ex));
			return false;
		}
	}

	/**
	 * Builds SETTINGS, one object per policy of the account, and POLICY_COUNT.
	 * checkForDefaultDeletePolicy is called for both default-policy keys before the query, so any
	 * rows it adds are counted and listed too. Returns null on any error.
	 */
	@Override
	public JSONObject getModuleSpecificBackupAutomationSettings(JSONObject params) {
		try {
			long accountId = params.getLong("accountId");
			checkForDefaultDeletePolicy(POLICY_TABLE, "ACCOUNT_ID", "rmp.automation.default_delete_policy", "rmp.automation.exchange.default_delete_policy.description", accountId);
			checkForDefaultDeletePolicy(POLICY_TABLE, "ACCOUNT_ID", "rmp.automation.default_license_policy", "rmp.automation.exchange.invalid_license_delete_policy.description", accountId);
			SelectQuery query = new SelectQueryImpl(Table.getTable(POLICY_TABLE));
			query.addSelectColumn(new Column(POLICY_TABLE, "*"));
			query.addSortColumn(new SortColumn(POLICY_TABLE, "POLICY_ID", true));
			Criteria criteria = new Criteria(new Column(POLICY_TABLE, "ACCOUNT_ID"), accountId, QueryConstants.EQUAL);
			if (params.has("policy_name")) {
				// policy_name narrows the rows to the ids that
				// AutomationSettingsUtil.getFilteredPolicyIds gives for that name.
				criteria = criteria.and(new Criteria(new Column(POLICY_TABLE, "POLICY_ID"), AutomationSettingsUtil.getFilteredPolicyIds(params.getString("policy_name")), QueryConstants.IN));
			}
			query.setCriteria(criteria);
			// The count is taken before the page range is set, so POLICY_COUNT is the total across
			// all pages. Math.max keeps a negative size from reaching the client.
			int policyCount = Math.max(0, CommonUtil.getPersistence().get(query).size(POLICY_TABLE));
			if (params.has("pageNo") && params.has("limit")) {
				// pageNo is zero-based and Range starts at 1, so pageNo 2 with limit 10 gives rows
				// 21 to 30.
				query.setRange(new Range(params.getInt("pageNo") * params.getInt("limit") + 1, params.getInt("limit")));
			}
			JSONArray settings = new JSONArray();
			Iterator rows = CommonUtil.getPersistence().get(query).getRows(POLICY_TABLE);
			while (rows.hasNext()) {
				Row row = (Row) rows.next();
				long policyId = (Long) row.get("POLICY_ID");
				// A default delete policy has no backup. It is shown through
				// getDefaultDeletePolicyDetails and gets no MAILBOXES list.
				if (row.get("BACKUP_ID") == null) {
					settings.put(getDefaultDeletePolicyDetails(policyId));
					continue;
				}
				long backupId = (Long) row.get("BACKUP_ID");
				// Module 1 details, titled with the schedule's name. If the details come back null
				// the policy is left out of SETTINGS, yet it is still counted in POLICY_COUNT.
				JSONObject details = getAutomationPolicyDetails(policyId, backupId, 1, getBackupJobDetails(backupId).optString("BACKUP_SCHEDULE_NAME"));
				if (details != null) {
					settings.put(details.put("MAILBOXES", getAssociatedMailboxes(policyId)));
				}
			}
			return new JSONObject().put("SETTINGS", settings).put("POLICY_COUNT", policyCount);
		} catch (Exception ex) {
			LogWriter.office365.severe("Unable to get ExchangeBackupAutomationSettings: " + LogWriter.getStackTrace(ex));
			return null;
		}
	}

	/**
	 * Runs one policy now: the mailboxes its conditions select are added to its backup, and the
	 * result is recorded in both audits.
	 */
	@Override
	public void runAutomationPolicy(long policyId, long accountId, long backupId) {
		try {
			JSONObject policy = getAutomationPolicyDetails(policyId, backupId, 1, "");
			// A disabled policy, or one whose details cannot be read, returns before any audit is
			// written.
			if (policy == null || !policy.getBoolean("IS_ENABLED")) {
				return;
			}
			// The audit entry starts as "Failed" and is set to "Success" only after the mailboxes
			// are stored. Any exception on the way therefore leaves it "Failed".
			long auditId = insertAuditDetails(accountId, policyId, 103, "Failed");
			long policyAuditId = AutomationSettingsUtil.addAutomationPolicyAuditInfo(policyId, 1L);
			// The filter is not inverted, so it selects the account's mailboxes that are not
			// deleted and that the conditions match.
			Criteria filter = getFilterCriteria(new JSONObject().put("O365_ACCOUNT_ID", accountId).put("CRITERIAS", policy.getJSONArray("CRITERIAS")), false);
			List<Long> mailboxIds = new ArrayList<>();
			Iterator rows = CommonUtil.getPersistence().get("RMPO365Mailboxes", filter).getRows("RMPO365Mailboxes");
			while (rows.hasNext()) {
				mailboxIds.add((Long) ((Row) rows.next()).get("MAILBOX_ID"));
			}
			// Mailboxes are stored before either status is updated, so "Success" is written only
			// after the database change.
			addMailboxesToBackup(backupId, policyId, mailboxIds);
			AutomationSettingsUtil.updateLastRunStatus(policyId, true);
			AutomationSettingsUtil.updateAutomationPolicyStatus(policyAuditId, "Success", mailboxIds.toString(), "-");
			RMPAuditHandler.updateAuditDetails(auditId, "Success", null);
		} catch (Exception ex) {
			LogWriter.office365.severe("Exception while running automation policy " + policyId + ": " + LogWriter.getStackTrace(ex));
		}
	}

	/**
	 * The audit label is the policy name followed by the account name in brackets, for example
	 * "Archive policy (account1)". Returns -1 when either lookup fails.
	 */
	@Override
	public long insertAuditDetails(long accountId, long policyId, int actionType, String status) {
		try {
			String accountName = TenantConfigurationServer.getAccountDetails(accountId, false).getString("O365_ACCOUNT");
			return O365AccountManager.fillAuditDetails(RMPAuditHandler.RMP_SETTINGS.longValue(), AutomationSettingsUtil.getPolicyName(policyId) + " (" + accountName + ")", actionType, status);
		} catch (Exception ex) {
			LogWriter.office365.severe("Exception while inserting audit details [" + actionType + "]: " + LogWriter.getStackTrace(ex));
			return -1;
		}
	}

	/**
	 * Removes only the policy's mailbox links; the mailboxes' rows in RMPO365BackupObjects stay as
	 * they are.
	 */
	@Override
	public void deleteItemsAssociatedWithPolicy(long policyId) {
		try {
			CommonUtil.getPersistence().delete(new Criteria(new Column("RMPExchangePolicyVsMailbox", "POLICY_ID"), policyId, QueryConstants.EQUAL));
		} catch (Exception ex) {
			LogWriter.office365.severe("Exception in deleteItemsAssociatedWithPolicy: " + LogWriter.getStackTrace(ex));
		}
	}

	/**
	 * The policy with its conditions; a condition on groups carries SELECTED_GROUPS_ID and shows
	 * the group names as its value.
	 */
	public static JSONObject getAutomationPolicyDetails(long policyId, Long backupId, int moduleId, String jobName) {
		// A missing policy ends up in the catch, so the method returns null rather than throwing.
		try {
			Row policyRow = CommonUtil.getPersistence().get("RMPBackupAutomationPolicy", new Criteria(new Column("RMPBackupAutomationPolicy", "POLICY_ID"), policyId, QueryConstants.EQUAL)).getFirstRow("RMPBackupAutomationPolicy");
			// A null backupId becomes -1, which getPolicies treats as "no backup". String.valueOf
			// turns a null DESCRIPTION or LAST_RUN_STATUS into the text "null".
			JSONObject policy = new JSONObject()
					.put("POLICY_NAME", policyRow.get("POLICY_NAME").toString())
					.put("DESCRIPTION", String.valueOf(policyRow.get("DESCRIPTION")))
					.put("POLICY_ID", policyId)
					.put("BACKUP_ID", backupId == null ? -1L : backupId)
					.put("BACKUP_JOB_NAME", jobName)
					.put("LAST_RUN_STATUS", String.valueOf(policyRow.get("LAST_RUN_STATUS")))
					.put("IS_ENABLED", (boolean) policyRow.get("IS_ENABLED"))
					.put("IS_RUN_POLICY", (boolean) policyRow.get("IS_RUN_POLICY"));
			JSONArray conditions = new JSONArray();
			Iterator conditionRows = CommonUtil.getPersistence().get("RMPBackupAutomationConditionDetails", new Criteria(new Column("RMPBackupAutomationConditionDetails", "POLICY_ID"), policyId, QueryConstants.EQUAL)).getRows("RMPBackupAutomationConditionDetails");
			while (conditionRows.hasNext()) {
				Row conditionRow = (Row) conditionRows.next();
				long conditionId = (Long) conditionRow.get("CONDITION_ID");
				long fieldId = (Long) conditionRow.get("FIELD_ID");
				String fieldKey = AutomationSettingsUtil.getFieldName(fieldId);
				String field = AutomationSettingsUtil.getI18NString(fieldKey);
				boolean isMultiValued = (boolean) conditionRow.get("IS_MULTIVALUED");
				// IS_MULTIVALUED chooses the value table. Only the first value row is read, and a
				// missing row ends in the catch.
				String valueTable = isMultiValued ? "RMPBackupAutomationConditionMultiValues" : "RMPBackupAutomationConditionSingleValues";
				String value = CommonUtil.getPersistence().get(valueTable, new Criteria(new Column(valueTable, "CONDITION_ID"), conditionId, QueryConstants.EQUAL)).getFirstRow(valueTable).get("VALUE").toString();
				// The field's OPTIONS come back as a string and are parsed into an array; moduleId
				// is passed as a long.
				JSONObject condition = new JSONObject()
						.put("OPTIONS", new JSONArray(getFieldOptions(new JSONObject().put("moduleId", (long) moduleId).put("fieldId", fieldId)).getString("OPTIONS")))
						.put("FIELD_KEY", fieldKey)
						.put("FIELD", field)
						.put("CONDITION_MATCHING_CRITERIA", (int) conditionRow.get("CONDITION_MATCHING_CRITERIA"))
						.put("FIELD_MATCHING_CRITERIA", (int) conditionRow.get("FIELD_MATCHING_CRITERIA"))
						.put("PROCESSING_ORDER", (int) conditionRow.get("PROCESSING_ORDER"));
				// A field whose column is MAILBOX_ID is the groups condition, stored as a JSON
				// array of group mailbox ids. The ids are kept in SELECTED_GROUPS_ID and
				// FIELD_VALUE becomes the display names joined by commas, for example [11,12]
				// becomes "Sales,Support". getFilterCriteria prefers SELECTED_GROUPS_ID because
				// the names cannot be parsed back into ids.
				if ("MAILBOX_ID".equals(AutomationSettingsUtil.getColumnName(field))) {
					JSONArray groupIds = new JSONArray(value);
					condition.put("SELECTED_GROUPS_ID", groupIds);
					List<String> names = new ArrayList<>();
					for (int i = 0; i < groupIds.length(); i++) {
						names.add(MailboxManagerServer.getMailboxInfoFromId(groupIds.getLong(i)).optString("DISPLAY_NAME"));
					}
					value = String.join(",", names);
				}
				conditions.put(condition.put("FIELD_VALUE", value));
			}
			return policy.put("CRITERIAS", conditions);
		} catch (Exception ex) {
			LogWriter.office365.severe("Exception while getting automation policy details: " + LogWriter.getStackTrace(ex));
			return null;
		}
	}

	/**
	 * True when one of the policy's conditions is on group membership.
	 */
	public static boolean isGroupsFieldInCriteria(long policyId) {
		// Looks up each condition's FIELD with the same column mapping that getFilterCriteria
		// uses. Unreadable details count as no groups condition.
		try {
			JSONObject policy = getAutomationPolicyDetails(policyId, null, 1, "");
			JSONArray conditions = policy == null ? new JSONArray() : policy.getJSONArray("CRITERIAS");
			for (int i = 0; i < conditions.length(); i++) {
				if ("MAILBOX_ID".equals(AutomationSettingsUtil.getColumnName(conditions.getJSONObject(i).getString("FIELD")))) {
					return true;
				}
			}
		} catch (Exception ex) {
			LogWriter.office365.severe("Exception in isGroupsFieldInCriteria: " + LogWriter.getStackTrace(ex));
		}
		return false;
	}

	/**
	 * The mailboxes of an account that a policy's conditions select (or, inverted, leave out).
	 * criteriaParams holds O365_ACCOUNT_ID (or accountId) and CRITERIAS.
	 */
	public static Criteria getFilterCriteria(JSONObject criteriaParams, boolean invertCriteria) {
		// Conditions are folded left to right in array order, and PROCESSING_ORDER is not read
		// here. The first condition is taken as it is and its CONDITION_MATCHING_CRITERIA is
		// ignored. Each later one joins with AND (0), OR (1) or AND NOT (any other value). For
		// example, A, then B with 1, then C with 0 gives ((A OR B) AND C).
		Criteria criteria = null;
		try {
			// Callers pass either O365_ACCOUNT_ID or accountId; the first is preferred when both
			// are present.
			long accountId = criteriaParams.has("O365_ACCOUNT_ID") ? criteriaParams.getLong("O365_ACCOUNT_ID") : criteriaParams.getLong("accountId");
			JSONArray conditions = criteriaParams.getJSONArray("CRITERIAS");
			for (int order = 0; order < conditions.length(); order++) {
				JSONObject condition = conditions.getJSONObject(order);
				String columnName = AutomationSettingsUtil.getColumnName(condition.getString("FIELD"));
				// The value goes through GeneralUtil.replaceChar and is then URL-decoded as UTF-8,
				// so %XX escapes and '+' become characters before matching.
				String fieldValue = URLDecoder.decode(GeneralUtil.replaceChar(condition, "FIELD_VALUE"), "UTF-8");
				Column column = new Column("RMPO365Mailboxes", columnName);
				Criteria filter;
				switch (condition.getInt("FIELD_MATCHING_CRITERIA")) {
					case 0:
						filter = new Criteria(column, fieldValue, QueryConstants.STARTS_WITH, false);
						break;
					case 1:
						filter = new Criteria(column, fieldValue, QueryConstants.ENDS_WITH, false);
						break;
					case 2:
						filter = new Criteria(column, fieldValue, QueryConstants.CONTAINS, false);
						break;
					case 3:
						filter = new Criteria(column, fieldValue, QueryConstants.NOT_CONTAINS, false);
						break;
					// Codes 4 and 5 are IN and NOT IN. For the groups column the values are the
					// groups' member ids; for any other column they are recipient types taken from
					// a comma list.
					case 4:
					case 5:
						int comparator = condition.getInt("FIELD_MATCHING_CRITERIA") == 4 ? QueryConstants.IN : QueryConstants.NOT_IN;
						if ("MAILBOX_ID".equals(columnName)) {
							JSONArray groupIds = condition.has("SELECTED_GROUPS_ID") ? condition.getJSONArray("SELECTED_GROUPS_ID") : new JSONArray(fieldValue);
							filter = new Criteria(column, getGroupMemberIds(groupIds).toArray(new Long[0]), comparator);
						} else {
							filter = new Criteria(column, getRecipientTypes(fieldValue), comparator);
						}
						break;
					// Code 9 matches every mailbox. Any other unknown code matches none, so it
					// empties the result under AND and adds nothing under OR.
					case 9:
						filter = new Criteria(new Column("RMPO365Mailboxes", "MAILBOX_ID"), -1L, QueryConstants.NOT_EQUAL);
						break;
					default:
						filter = new Criteria(new Column("RMPO365Mailboxes", "MAILBOX_ID"), -1L, QueryConstants.EQUAL);
				}
				int conditionMatching = condition.getInt("CONDITION_MATCHING_CRITERIA");
				if (criteria == null) {
					criteria = filter;
				} else if (conditionMatching == 0) {
					criteria = criteria.and(filter);
				} else if (conditionMatching == 1) {
					criteria = criteria.or(filter);
				} else {
					criteria = criteria.and(filter.negate());
				}
			}
			// With no conditions the filter matches nothing, so an empty policy selects no
			// mailbox.
			if (criteria == null) {
				criteria = new Criteria(new Column("RMPO365Mailboxes", "MAILBOX_ID"), -1L, QueryConstants.EQUAL);
			}
			// Only the condition part is negated, before the account and IS_DELETED limits are
			// added. An inverted filter therefore still returns only the account's mailboxes that
			// are not deleted, which is what runPolicyThroughFilter needs to find the mailboxes a
			// policy no longer selects.
			if (invertCriteria) {
				criteria = criteria.negate();
			}
			criteria = criteria.and(new Criteria(new Column("RMPO365Mailboxes", "O365_ACCOUNT_ID"), accountId, QueryConstants.EQUAL))
					.and(new Criteria(new Column("RMPO365Mailboxes", "IS_DELETED"), false, QueryConstants.EQUAL));
		} catch (Exception ex) {
			LogWriter.office365.severe("Exception while forming the mailbox filter criteria: " + LogWriter.getStackTrace(ex));
			// On any error the filter matches nothing, whether or not it was to be inverted, so a
			// broken policy neither adds nor removes mailboxes.
			criteria = new Criteria(new Column("RMPO365Mailboxes", "MAILBOX_ID"), -1L, QueryConstants.EQUAL);
		}
		return criteria;
	}

	/**
	 * Each comma part is either a number taken as the type's ordinal or a RecipientType name. For
	 * example, "GroupMailbox, 3" gives the ordinal of GroupMailbox and then 3. Empty parts are
	 * skipped, and an unknown name throws from valueOf, which getFilterCriteria turns into its
	 * match-nothing filter.
	 */
	private static Integer[] getRecipientTypes(String value) {
		List<Integer> types = new ArrayList<>();
		for (String type : value.split(",")) {
			if (!type.trim().isEmpty()) {
				try {
					types.add(Integer.parseInt(type.trim()));
				} catch (NumberFormatException e) {
					types.add(O365Constants.RecipientType.valueOf(type.trim()).ordinal());
				}
			}
		}
		return types.toArray(new Integer[0]);
	}

	/**
	 * Returns the mailbox ids linked in RMPO365GroupLinks to the given groups, as their LINK_ID
	 * values, and reads only direct links.
	 */
	private static List<Long> getGroupMemberIds(JSONArray groupIds) throws Exception {
		List<Long> memberIds = new ArrayList<>();
		// -1 is seeded so the IN list is never empty. With no groups, IN then matches nothing and
		// NOT IN matches every mailbox.
		memberIds.add(-1L);
		if (groupIds.length() == 0) {
			return memberIds;
		}
		Iterator rows = CommonUtil.getPersistence().get("RMPO365GroupLinks", new Criteria(new Column("RMPO365GroupLinks", "MAILBOX_ID"), JSONArrayUtil.toLongArray(groupIds), QueryConstants.IN)).getRows("RMPO365GroupLinks");
		while (rows.hasNext()) {
			memberIds.add((Long) ((Row) rows.next()).get("LINK_ID"));
		}
		return memberIds;
	}

	/**
	 * Reads all module 1 policies of the account through getBackupAutomationSettings without
	 * paging. It keeps the enabled ones that have conditions and a BACKUP_ID other than -1, which
	 * leaves out policies with no backup.
	 */
	private static List<JSONObject> getPolicies(long accountId) throws Exception {
		JSONObject settings = getBackupAutomationSettings(new JSONObject().put("accountId", accountId).put("moduleId", 1L));
		List<JSONObject> policies = new ArrayList<>();
		JSONArray array = settings == null || !settings.has("SETTINGS") ? new JSONArray() : settings.getJSONArray("SETTINGS");
		for (int i = 0; i < array.length(); i++) {
			JSONObject policy = array.getJSONObject(i);
			if (policy.optBoolean("IS_ENABLED") && policy.optLong("BACKUP_ID", -1L) != -1L && policy.has("CRITERIAS")) {
				policies.add(policy);
			}
		}
		return policies;
	}

	/**
	 * Records, in each running policy's audit, the newly enumerated mailboxes (rows of
	 * RMPO365Mailboxes in newDobj) that its conditions select.
	 */
	public static void addAutomatedBackupJobs(DataObject newDobj, Long accountId, HashMap<Long, Long> policyVsAudit, boolean runPolicies) {
		// Without runPolicies, or without a map from policy id to the audit id of this run,
		// nothing is recorded.
		if (!runPolicies || policyVsAudit == null || policyVsAudit.isEmpty()) {
			return;
		}
		try {
			for (JSONObject policy : getPolicies(accountId)) {
				long policyId = policy.getLong("POLICY_ID");
				if (!policyVsAudit.containsKey(policyId)) {
					continue;
				}
				Criteria filter = getFilterCriteria(new JSONObject().put("O365_ACCOUNT_ID", accountId).put("CRITERIAS", policy.getJSONArray("CRITERIAS")), false);
				List<Long> mailboxIds = new ArrayList<>();
				// The filter is checked against the rows held in newDobj, not the database, so
				// only mailboxes enumerated in this pass are counted. Those rows must carry
				// O365_ACCOUNT_ID and IS_DELETED, because the filter tests both.
				Iterator rows = newDobj.getRows("RMPO365Mailboxes", filter);
				while (rows.hasNext()) {
					mailboxIds.add((Long) ((Row) rows.next()).get("MAILBOX_ID"));
				}
				// The list is written as List.toString, for example "[5, 9]".
				// runPolicyThroughFilter later parses ITEMS_ADDED as an array of such strings, so
				// this text must stay valid JSON.
				AutomationSettingsUtil.updateAutomationPolicyStatus(policyVsAudit.get(policyId), "-", mailboxIds.toString(), "-");
			}
		} catch (Exception ex) {
			LogWriter.office365.severe("Exception in addAutomatedBackupJobs: " + LogWriter.getStackTrace(ex));
		}
	}

	/**
	 * The group-link form: the members of the new links (rows of RMPO365GroupLinks) that a group
	 * policy selects are recorded in its audit.
	 */
	public static void addAutomatedBackupJobsForGroupLinks(DataObject newDObj, long accountId, HashMap<Long, Long> policyVsAudit) {
		// Unlike addAutomatedBackupJobs this has no runPolicies switch; only an empty or null
		// audit map stops it.
		if (policyVsAudit == null || policyVsAudit.isEmpty()) {
			return;
		}
		try {
			// LINK_ID holds the member mailbox of each new group link.
			List<Long> linkedIds = new ArrayList<>();
			Iterator links = newDObj.getRows("RMPO365GroupLinks");
			while (links.hasNext()) {
				linkedIds.add((Long) ((Row) links.next()).get("LINK_ID"));
			}
			if (linkedIds.isEmpty()) {
				return;
			}
			for (JSONObject policy : getPolicies(accountId)) {
				long policyId = policy.getLong("POLICY_ID");
				if (!policyVsAudit.containsKey(policyId)) {
					continue;
				}
				// The policy filter is narrowed to the new members and run against the database,
				// so those members must already be stored in RMPO365Mailboxes.
				Criteria filter = getFilterCriteria(new JSONObject().put("O365_ACCOUNT_ID", accountId).put("CRITERIAS", policy.getJSONArray("CRITERIAS")), false)
						.and(new Criteria(new Column("RMPO365Mailboxes", "MAILBOX_ID"), linkedIds.toArray(new Long[0]), QueryConstants.IN));
				List<Long> mailboxIds = new ArrayList<>();
				Iterator rows = CommonUtil.getPersistence().get("RMPO365Mailboxes", filter).getRows("RMPO365Mailboxes");
				while (rows.hasNext()) {
					mailboxIds.add((Long) ((Row) rows.next()).get("MAILBOX_ID"));
				}
				AutomationSettingsUtil.updateAutomationPolicyStatus(policyVsAudit.get(policyId), "-", mailboxIds.toString(), "-");
			}
		} catch (Exception ex) {
			LogWriter.office365.severe("Exception in addAutomatedBackupJobsForGroupLinks: " + LogWriter.getStackTrace(ex));
		}
	}

	/**
	 * After an enumeration, adds to each policy's backup the mailboxes recorded in its audit and,
	 * for a policy that is run in full, removes the backup's mailboxes its conditions no longer
	 * select.
	 */
	public static void runPolicyThroughFilter(long accountId, HashMap<Long, Long> policyVsAudit, boolean runPolicies) {
		// Only policies that have an audit id in this run's map are processed.
		if (!runPolicies || policyVsAudit == null || policyVsAudit.isEmpty()) {
			return;
		}
		try {
			for (JSONObject policy : getPolicies(accountId)) {
				long policyId = policy.getLong("POLICY_ID");
				Long auditId = policyVsAudit.get(policyId);
				if (auditId == null) {
					continue;
				}
				long backupId = policy.getLong("BACKUP_ID");
				Row auditRow = CommonUtil.getPersistence().get("RMPBackupAutomationPolicyAudit", new Criteria(new Column("RMPBackupAutomationPolicyAudit", "UNIQUE_ID"), auditId, QueryConstants.EQUAL)).getFirstRow("RMPBackupAutomationPolicyAudit");
				List<Long> mailboxIds = new ArrayList<>();
				// ITEMS_ADDED holds an array of list strings, one per recorded batch. For example,
				// ["[5, 9]","[12]"] gives mailboxes 5, 9 and 12, and a null column adds nothing.
				JSONArray batches = auditRow.get("ITEMS_ADDED") == null ? new JSONArray() : new JSONArray(auditRow.get("ITEMS_ADDED").toString());
				for (int batch = 0; batch < batches.length(); batch++) {
					JSONArray items = new JSONArray(batches.getString(batch));
					for (int i = 0; i < items.length(); i++) {
						mailboxIds.add(items.getLong(i));
					}
				}
				addMailboxesToBackup(backupId, policyId, mailboxIds);
				// IS_RUN_POLICY means a full run, which also takes out of the backup the mailboxes
				// the conditions no longer select.
				if (policy.getBoolean("IS_RUN_POLICY")) {
					Criteria unselected = getFilterCriteria(new JSONObject().put("O365_ACCOUNT_ID", accountId).put("CRITERIAS", policy.getJSONArray("CRITERIAS")), true);
					List<Long> removed = new ArrayList<>();
					// The inverted filter returns every live mailbox of the account that the
					// conditions do not select. The list can therefore include mailboxes this
					// backup never held; the update only touches rows that exist.
					Iterator rows = CommonUtil.getPersistence().get("RMPO365Mailboxes", unselected).getRows("RMPO365Mailboxes");
					while (rows.hasNext()) {
						removed.add((Long) ((Row) rows.next()).get("MAILBOX_ID"));
					}
					if (!removed.isEmpty()) {
						// Rows are flagged IS_DELETED rather than deleted, which lets
						// addMailboxesToBackup bring them back later. The update is limited to
						// this backup's rows.
						UpdateQuery update = new UpdateQueryImpl("RMPO365BackupObjects");
						update.setUpdateColumn("IS_DELETED", true);
						update.setCriteria(new Criteria(Column.getColumn("RMPO365BackupObjects", "BACKUP_ID"), backupId, QueryConstants.EQUAL)
								.and(new Criteria(Column.getColumn("RMPO365BackupObjects", "MAILBOX_ID"), removed.toArray(new Long[0]), QueryConstants.IN)));
						CommonUtil.getPersistence().update(update);
					}
					AutomationSettingsUtil.updateAutomationPolicyStatus(auditId, "-", "-", removed.toString());
				}
				// The removal list is written first, then Success and the policy's last-run
				// status, after all changes for this policy are stored.
				AutomationSettingsUtil.updateAutomationPolicyStatus(auditId, "Success", "-", "-");
				AutomationSettingsUtil.updateLastRunStatus(policyId, true);
			}
		} catch (Exception ex) {
			LogWriter.office365.severe("Exception in runPolicyThroughFilter: " + LogWriter.getStackTrace(ex));
		}
	}

	/**
	 * Puts the mailboxes in the backup (or brings them back there) and links them to the policy.
	 */
	private static void addMailboxesToBackup(long backupId, long policyId, List<Long> mailboxIds) throws Exception {
		// Both tables are read once for the backup and the policy, changed in memory, and written
		// by the two updates at the end. An empty list skips all database access.
		if (mailboxIds.isEmpty()) {
			return;
		}
		DataObject backupObjects = CommonUtil.getPersistence().get("RMPO365BackupObjects", new Criteria(Column.getColumn("RMPO365BackupObjects", "BACKUP_ID"), backupId, QueryConstants.EQUAL));
		DataObject policyLinks = CommonUtil.getPersistence().get("RMPExchangePolicyVsMailbox", new Criteria(new Column("RMPExchangePolicyVsMailbox", "POLICY_ID"), policyId, QueryConstants.EQUAL));
		// The HashSet drops duplicate ids, so a mailbox listed twice gets one row and one link.
		for (Long mailboxId : new HashSet<>(mailboxIds)) {
			Row row = backupObjects.getRow("RMPO365BackupObjects", new Criteria(Column.getColumn("RMPO365BackupObjects", "MAILBOX_ID"), mailboxId, QueryConstants.EQUAL));
			if (row == null) {
				row = new Row("RMPO365BackupObjects");
				row.set("BACKUP_ID", backupId);
				row.set("MAILBOX_ID", mailboxId);
				row.set("IS_DELETED", false);
				backupObjects.addRow(row);
			} else if (Boolean.TRUE.equals(row.get("IS_DELETED"))) {
				row.set("IS_DELETED", false);
				backupObjects.updateRow(row);
			}
			if (policyLinks.getRow("RMPExchangePolicyVsMailbox", new Criteria(new Column("RMPExchangePolicyVsMailbox", "MAILBOX_ID"), mailboxId, QueryConstants.EQUAL)) == null) {
				Row link = new Row("RMPExchangePolicyVsMailbox");
				link.set("POLICY_ID", policyId);
				link.set("MAILBOX_ID", mailboxId);
				policyLinks.addRow(link);
			}
		}
		// update writes both the new and the changed rows held in each data object.
		CommonUtil.getPersistence().update(backupObjects);
		CommonUtil.getPersistence().update(policyLinks);
	}

	/**
	 * Returns the MAILBOX_ID values linked to the policy in RMPExchangePolicyVsMailbox.
	 */
	private static JSONArray getAssociatedMailboxes(long policyId) throws Exception {
		JSONArray mailboxes = new JSONArray();
		Iterator rows = CommonUtil.getPersistence().get("RMPExchangePolicyVsMailbox", new Criteria(new Column("RMPExchangePolicyVsMailbox", "POLICY_ID"), policyId, QueryConstants.EQUAL)).getRows("RMPExchangePolicyVsMailbox");
		while (rows.hasNext()) {
			mailboxes.put(((Row) rows.next()).get("MAILBOX_ID"));
		}
		return mailboxes;
	}

	/**
	 * The backups that an automation policy adds mailboxes to.
	 */
	public static List<Long> getAssociatedBackupIds() {
		// Rows with a null BACKUP_ID (default delete policies) are left out. The list is not
		// deduplicated.
		List<Long> backupIds = new ArrayList<>();
		try {
			Iterator rows = CommonUtil.getPersistence().get(POLICY_TABLE, new Criteria(new Column(POLICY_TABLE, "BACKUP_ID"), null, QueryConstants.NOT_EQUAL)).getRows(POLICY_TABLE);
			while (rows.hasNext()) {
				backupIds.add((Long) ((Row) rows.next()).get("BACKUP_ID"));
			}
		} catch (Exception ex) {
			LogWriter.office365.severe("Exception in getAssociatedBackupIds: " + LogWriter.getStackTrace(ex));
		}
		return backupIds;
	}

	/**
	 * Deletes the policy that adds mailboxes to a backup being deleted.
	 */
	public static void deleteAssociatedAutomationPolicy(Long backupId) {
		// Only the policy of the first matching link row is deleted.
		try {
			DataObject dataObject = CommonUtil.getPersistence().get(POLICY_TABLE, new Criteria(new Column(POLICY_TABLE, "BACKUP_ID"), backupId, QueryConstants.EQUAL));
			if (!dataObject.isEmpty()) {
				long policyId = (Long) dataObject.getFirstRow(POLICY_TABLE).get("POLICY_ID");
				long accountId = (Long) dataObject.getFirstRow(POLICY_TABLE).get("ACCOUNT_ID");
				deleteAutomationPolicySettings(new JSONObject().put("policyId", policyId).put("moduleId", 1L).put("accountId", accountId));
			}
		} catch (Exception ex) {
			LogWriter.office365.severe("Exception in deleteAssociatedAutomationPolicy: " + LogWriter.getStackTrace(ex));
		}
	}

	/**
	 * Drops the mailboxes' links from every policy. An empty list returns before querying, since
	 * an IN with no values is not sent.
	 */
	public static void deleteMailboxesAssociatedWithPolicy(ArrayList<Long> mailboxIds) {
		try {
			if (!mailboxIds.isEmpty()) {
				CommonUtil.getPersistence().delete(new Criteria(new Column("RMPExchangePolicyVsMailbox", "MAILBOX_ID"), mailboxIds.toArray(new Long[0]), QueryConstants.IN));
			}
		} catch (Exception ex) {
			LogWriter.office365.severe("Exception in deleteMailboxesAssociatedWithPolicy: " + LogWriter.getStackTrace(ex));
		}
	}

	/**
	 * Takes deleted or unlicensed mailboxes out of the account's backups when the default policy
	 * named by policyNameKey is enabled, and records it in that policy's audit.
	 */
	public static void deleteMailBoxesFromO365BackupObjects(Long accountId, Collection<Long> mailboxIds, String policyNameKey) {
		// A null or empty list returns before any policy lookup.
		if (mailboxIds == null || mailboxIds.isEmpty()) {
			return;
		}
		try {
			// Any key other than the default delete policy key gets the invalid-licence
			// description.
			String description = "rmp.automation.default_delete_policy".equals(policyNameKey) ? "rmp.automation.exchange.default_delete_policy.description" : "rmp.automation.exchange.invalid_license_delete_policy.description";
			// The returned id is used to look up the policy details and to write the audit.
			long policyId = checkForDefaultDeletePolicy(POLICY_TABLE, "ACCOUNT_ID", policyNameKey, description, accountId);
			JSONObject policy = getDefaultDeletePolicyDetails(policyId);
			// When the policy is disabled or cannot be read, the mailboxes stay in the backups.
			if (policy == null || !policy.optBoolean("IS_ENABLED")) {
				return;
			}
			Long[] ids = mailboxIds.toArray(new Long[0]);
			// The join to the schedule limits the update to backups of this account. Rows are
			// flagged IS_DELETED rather than removed.
			Join join = new Join("RMPO365BackupObjects", "RMPO365BackupSchedule", new String[]{"BACKUP_ID"}, new String[]{"BACKUP_ID"}, Join.INNER_JOIN);
			UpdateQuery update = new UpdateQueryImpl("RMPO365BackupObjects");
			update.addJoin(join);
			update.setUpdateColumn("IS_DELETED", true);
			update.setCriteria(new Criteria(Column.getColumn("RMPO365BackupObjects", "MAILBOX_ID"), ids, QueryConstants.IN)
					.and(new Criteria(Column.getColumn("RMPO365BackupSchedule", "O365_ACCOUNT_ID"), accountId, QueryConstants.EQUAL)));
			CommonUtil.getPersistence().update(update);
			// Every call opens a new audit entry for the policy, listing the ids as, for example,
			// "[4, 7]".
			long auditId = AutomationSettingsUtil.addAutomationPolicyAuditInfo(policyId, 1L);
			AutomationSettingsUtil.updateAutomationPolicyStatus(auditId, "Success", "-", Arrays.toString(ids));
			AutomationSettingsUtil.updateLastRunStatus(policyId, true);
		} catch (Exception ex) {
			LogWriter.office365.severe("Exception in deleteMailBoxesFromO365BackupObjects: " + LogWriter.getStackTrace(ex));
		}
	}

	// ---------------------------------------------------------------- backup operations

	/**
	 * Adds a backup operation for the schedule with the given status and returns its
	 * BACKUP_IDENTIFIER.
	 */
	public static Long populateBackupOperation(long backupId, String initiator, int status) {
		// The row starts with zero counts and zero duration, which finishPopulatingBackupOperation
		// fills in later.
		try {
			DataObject dataObject = CommonUtil.getPersistence().constructDataObject();
			Row row = new Row("RMPO365BackupOperation");
			// generateValues assigns BACKUP_IDENTIFIER before the add, which is why it can be read
			// back from the row at the end.
			DataAccess.generateValues(row);
			row.set("BACKUP_ID", backupId);
			row.set("BACKUP_STATUS", status);
			row.set("BACKUP_TIME", new Timestamp(System.currentTimeMillis()));
			row.set("BACKUP_DURATION", 0L);
			row.set("BACKUP_SIZE", 0L);
			row.set("BACKUP_ITEMS_COUNT", 0L);
			row.set("SUCCESS_COUNT", 0L);
			row.set("WARNING_COUNT", 0L);
			row.set("FAILURE_COUNT", 0L);
			row.set("INITIATOR", initiator);
			// The schedule's current key is copied onto the operation, so each backup point keeps
			// the key it was written with, as getSecretKey reads it.
			row.set("SECRETKEY", O365BackupServer.getSecretKey(backupId));
			dataObject.addRow(row);
			CommonUtil.getPersistence().add(dataObject);
			return (Long) row.get("BACKUP_IDENTIFIER");
		} catch (Exception ex) {
			LogWriter.office365.severe("Exception in populateBackupOperation: " + LogWriter.getStackTrace(ex));
			return -1L;
		}
	}

	/**
	 * Leaves the success, warning and failure counts as they are.
	 */
	public static void finishPopulatingBackupOperation(Long backupIdentifier, int status, JSONArray message, Long itemsCount, Long backupSize, boolean updateDuration) {
		finishPopulatingBackupOperation(backupIdentifier, status, message, itemsCount, backupSize, updateDuration, null, null, null);
	}

	/**
	 * Writes the outcome of a backup operation: status, message, counts, size and, with
	 * updateDuration, the seconds since it started.
	 */
	public static void finishPopulatingBackupOperation(Long backupIdentifier, int status, JSONArray message, Long itemsCount, Long backupSize, boolean updateDuration, Long successCount, Long warningCount, Long failureCount) {
		// An unknown identifier is ignored.
		try {
			DataObject dataObject = getOperationDataObject(backupIdentifier);
			if (dataObject.isEmpty()) {
				return;
			}
			Row row = dataObject.getFirstRow("RMPO365BackupOperation");
			row.set("BACKUP_STATUS", status);
			// A null message is stored as an empty string.
			row.set("BACKUP_MESSAGE", message == null ? "" : message.toString());
			row.set("BACKUP_ITEMS_COUNT", itemsCount);
			row.set("BACKUP_SIZE", backupSize);
			// Whole seconds since BACKUP_TIME. For example, a start at 10:00:00 and a call at
			// 10:02:30.9 give 150.
			if (updateDuration) {
				row.set("BACKUP_DURATION", (System.currentTimeMillis() - ((Timestamp) row.get("BACKUP_TIME")).getTime()) / 1000L);
			}
			// The three counts are written only when successCount is given; warningCount and
			// failureCount are then stored as passed, null included.
			if (successCount != null) {
				row.set("SUCCESS_COUNT", successCount);
				row.set("WARNING_COUNT", warningCount);
				row.set("FAILURE_COUNT", failureCount);
			}
			dataObject.updateRow(row);
			CommonUtil.getPersistence().update(dataObject);
		} catch (Exception ex) {
			LogWriter.office365.severe("Exception in finishPopulatingBackupOperation: " + LogWriter.getStackTrace(ex));
		}
	}

	/**
	 * The operation's rows matched by BACKUP_IDENTIFIER; the data object is empty when there is no
	 * match.
	 */
	private static DataObject getOperationDataObject(Long backupIdentifier) throws Exception {
		return CommonUtil.getPersistence().get("RMPO365BackupOperation", new Criteria(Column.getColumn("RMPO365BackupOperation", "BACKUP_IDENTIFIER"), backupIdentifier, QueryConstants.EQUAL));
	}

	/**
	 * Changes BACKUP_STATUS only; the message, counts and duration stay as they are.
	 */
	public static void updateBackupOperationStatus(Long backupIdentifier, int status) {
		try {
			UpdateQuery update = new UpdateQueryImpl("RMPO365BackupOperation");
			update.setUpdateColumn("BACKUP_STATUS", status);
			update.setCriteria(new Criteria(Column.getColumn("RMPO365BackupOperation", "BACKUP_IDENTIFIER"), backupIdentifier, QueryConstants.EQUAL));
			CommonUtil.getPersistence().update(update);
		} catch (Exception ex) {
			LogWriter.office365.severe("Exception in updateBackupOperationStatus: " + LogWriter.getStackTrace(ex));
		}
	}

	/**
	 * Sets the status of every restore made from the backup operation.
	 */
	public static void updateAllRestoreOperationStatus(Long backupIdentifier, int status) {
		try {
			UpdateQuery update = new UpdateQueryImpl("RMPO365RestoreOperation");
			update.setUpdateColumn("STATUS", status);
			update.setCriteria(new Criteria(Column.getColumn("RMPO365RestoreOperation", "BACKUP_IDENTIFIER"), backupIdentifier, QueryConstants.EQUAL));
			CommonUtil.getPersistence().update(update);
		} catch (Exception ex) {
			LogWriter.office365.severe("Exception in updateAllRestoreOperationStatus: " + LogWriter.getStackTrace(ex));
		}
	}

	/**
	 * The schedule's last-run status; REPOSITORY_DELETED is not written over a schedule that
	 * never ran.
	 */
	public static void updateLastRunStatus(Long backupId, int status) {
		try {
			// With REPOSITORY_DELETED, schedules whose STATUS is NOBACKUPS are skipped, so a
			// schedule that never ran keeps showing no backups.
			Criteria criteria = new Criteria(Column.getColumn("RMPO365BackupSchedule", "BACKUP_ID"), backupId, QueryConstants.EQUAL);
			if (status == O365Constants.REPOSITORY_DELETED) {
				criteria = criteria.and(new Criteria(Column.getColumn("RMPO365BackupSchedule", "STATUS"), O365Constants.NOBACKUPS, QueryConstants.NOT_EQUAL));
			}
			UpdateQuery update = new UpdateQueryImpl("RMPO365BackupSchedule");
			update.setUpdateColumn("STATUS", status);
			update.setCriteria(criteria);
			CommonUtil.getPersistence().update(update);
		} catch (Exception ex) {
			LogWriter.office365.severe("Exception in updateLastRunStatus: " + LogWriter.getStackTrace(ex));
		}
	}

	/**
	 * NOBACKUPS is returned when there is no schedule row, when STATUS is null, or when the lookup
	 * fails.
	 */
	public static int getLastRunStatus(long backupId) {
		try {
			DataObject dataObject = CommonUtil.getPersistence().get("RMPO365BackupSchedule", new Criteria(Column.getColumn("RMPO365BackupSchedule", "BACKUP_ID"), backupId, QueryConstants.EQUAL));
			if (!dataObject.isEmpty() && dataObject.getFirstRow("RMPO365BackupSchedule").get("STATUS") != null) {
				return (Integer) dataObject.getFirstRow("RMPO365BackupSchedule").get("STATUS");
			}
		} catch (Exception ex) {
			LogWriter.office365.severe("Exception in getLastRunStatus: " + LogWriter.getStackTrace(ex));
		}
		return O365Constants.NOBACKUPS;
	}

	/**
	 * Stores the current time in epoch milliseconds.
	 */
	public static void updateLastRunTime(Long backupId) {
		try {
			UpdateQuery update = new UpdateQueryImpl("RMPO365BackupSchedule");
			update.setUpdateColumn("LAST_RUN_TIME", System.currentTimeMillis());
			update.setCriteria(new Criteria(Column.getColumn("RMPO365BackupSchedule", "BACKUP_ID"), backupId, QueryConstants.EQUAL));
			CommonUtil.getPersistence().update(update);
		} catch (Exception ex) {
			LogWriter.office365.severe("Exception in updateLastRunTime: " + LogWriter.getStackTrace(ex));
		}
	}

	/**
	 * Completes the audit entry of a backup run with its outcome.
	 */
	public static void updateAuditOperationStatus(Long auditPK, Long backupIdentifier, JSONObject completedInfo) {
		// A null or zero auditPK means the run has no audit entry.
		if (auditPK == null || auditPK == 0) {
			return;
		}
		try {
			JSONObject details = getBackupDetails(backupIdentifier);
			// The NORMAL section shows the formatted duration and the item count. Keys in
			// completedInfo are added after them and replace any of the same name.
			JSONObject normal = new JSONObject().put("Duration", details.optString("BACKUP_DURATION")).put("Backed up items", details.optLong("BACKUP_ITEMS_COUNT"));
			if (completedInfo != null) {
				Iterator keys = completedInfo.keys();
				while (keys.hasNext()) {
					String key = keys.next().toString();
					normal.put(key, completedInfo.get(key));
				}
			}
			JSONObject hidden = new JSONObject().put("BACKUP_IDENTIFIER", backupIdentifier).put("BACKUP_SCHEDULE_NAME", details.optString("BACKUP_SCHEDULE_NAME"));
			// A missing status is treated as FAILED.
			int status = details.optInt("BACKUP_STATUS", O365Constants.FAILED);
			// Only SUCCESSFUL becomes "Success" and RUNNING becomes "In Progress" with no details;
			// every other status, WARNING included, becomes "Failed".
			RMPAuditHandler.updateAuditDetails(auditPK, status == O365Constants.SUCCESSFUL ? "Success" : (status == O365Constants.RUNNING ? "In Progress" : "Failed"),
					status == O365Constants.RUNNING ? null : new JSONObject().put("NORMAL", normal).put("HIDDEN", hidden));
		} catch (Exception ex) {
			LogWriter.office365.severe("Exception in updateAuditOperationStatus: " + LogWriter.getStackTrace(ex));
		}
	}

	/**
	 * One backup operation with its schedule's name.
	 */
	public static JSONObject getBackupDetails(long backupIdentifier) {
		// Returns an empty object when the operation does not exist or cannot be read.
		JSONObject details = new JSONObject();
		try {
			DataObject dataObject = getOperationDataObject(backupIdentifier);
			if (!dataObject.isEmpty()) {
				details = getBackupInfo(dataObject.getFirstRow("RMPO365BackupOperation"), true);
			}
		} catch (Exception ex) {
			LogWriter.office365.severe("Exception in getBackupDetails: " + LogWriter.getStackTrace(ex));
		}
		return details;
	}

	/**
	 * A row of RMPO365BackupOperation for display; withScheduleName adds the schedule's name.
	 */
	public static JSONObject getBackupInfo(Row operationRow, boolean withScheduleName) {
		// Null counters read as 0 and a null status as FAILED. Each figure is given twice,
		// formatted for display (BACKUP_SIZE with pattern "0.#", BACKUP_DURATION via
		// formatTimeUnit) and as the raw number (backupItemsSize, BACKUP_DURATION_LONG).
		JSONObject info = new JSONObject();
		try {
			long duration = operationRow.get("BACKUP_DURATION") == null ? 0L : ((Number) operationRow.get("BACKUP_DURATION")).longValue();
			long size = operationRow.get("BACKUP_SIZE") == null ? 0L : ((Number) operationRow.get("BACKUP_SIZE")).longValue();
			long items = operationRow.get("BACKUP_ITEMS_COUNT") == null ? 0L : ((Number) operationRow.get("BACKUP_ITEMS_COUNT")).longValue();
			int status = operationRow.get("BACKUP_STATUS") == null ? O365Constants.FAILED : ((Number) operationRow.get("BACKUP_STATUS")).intValue();
			Timestamp time = (Timestamp) operationRow.get("BACKUP_TIME");
			info.put("BACKUP_IDENTIFIER", operationRow.get("BACKUP_IDENTIFIER"))
					.put("BACKUP_ID", operationRow.get("BACKUP_ID"))
					.put("BACKUP_STATUS", status)
					.put("STATUS_MESSAGE", O365Constants.getBackupStatus(status))
					.put("BACKUP_TIME", time == null ? "" : DateTimeUtil.formatDate(time))
					.put("BACKUP_TIME_LONG", time == null ? 0L : time.getTime())
					.put("BACKUP_DURATION", GeneralUtil.formatTimeUnit(duration))
					.put("BACKUP_DURATION_LONG", duration)
					.put("BACKUP_SIZE", GeneralUtil.formatSize("0.#", size))
					.put("backupItemsSize", size)
					.put("BACKUP_ITEMS_COUNT", items)
					.put("backupItemsCount", items)
					.put("SUCCESS_COUNT", operationRow.get("SUCCESS_COUNT"))
					.put("WARNING_COUNT", operationRow.get("WARNING_COUNT"))
					.put("FAILURE_COUNT", operationRow.get("FAILURE_COUNT"))
					.put("INITIATOR", String.valueOf(operationRow.get("INITIATOR")))
					.put("MESSAGE", operationRow.get("BACKUP_MESSAGE") == null ? "" : O365Util.getStep(operationRow.get("BACKUP_MESSAGE").toString(), status));
			if (withScheduleName) {
				info.put("BACKUP_SCHEDULE_NAME", getBackupJobDetails((Long) operationRow.get("BACKUP_ID")).optString("BACKUP_SCHEDULE_NAME"));
			}
		} catch (Exception ex) {
			LogWriter.office365.severe("Exception in getBackupInfo: " + LogWriter.getStackTrace(ex));
		}
		return info;
	}

	/**
	 * The key a backup point was encrypted with, kept on its operation.
	 */
	public static String getSecretKey(Long backupIdentifier) {
		// Null when the operation has no key or cannot be read.
		try {
			DataObject dataObject = getOperationDataObject(backupIdentifier);
			if (!dataObject.isEmpty() && dataObject.getFirstRow("RMPO365BackupOperation").get("SECRETKEY") != null) {
				return dataObject.getFirstRow("RMPO365BackupOperation").get("SECRETKEY").toString();
			}
		} catch (Exception ex) {
			LogWriter.office365.severe("Exception in getSecretKey: " + LogWriter.getStackTrace(ex));
		}
		return null;
	}

	/**
	 * The operations of a backup, oldest first; completedOnly keeps the ones that finished with
	 * data (success or warning).
	 */
	private static List<Row> getOperationRows(long backupId, boolean completedOnly, boolean ascending) throws Exception {
		// Rows are sorted by BACKUP_IDENTIFIER in the order that ascending gives. completedOnly
		// keeps SUCCESSFUL and WARNING; otherwise every status outside NON_BACKUP_STATUS_IDS is
		// kept.
		SelectQuery query = new SelectQueryImpl(Table.getTable("RMPO365BackupOperation"));
		query.addSelectColumn(Column.getColumn("RMPO365BackupOperation", "*"));
		Criteria criteria = new Criteria(Column.getColumn("RMPO365BackupOperation", "BACKUP_ID"), backupId, QueryConstants.EQUAL);
		if (completedOnly) {
			criteria = criteria.and(new Criteria(Column.getColumn("RMPO365BackupOperation", "BACKUP_STATUS"), new Integer[]{O365Constants.SUCCESSFUL, O365Constants.WARNING}, QueryConstants.IN));
		} else {
			criteria = criteria.and(new Criteria(Column.getColumn("RMPO365BackupOperation", "BACKUP_STATUS"), toIntegers(O365Constants.NON_BACKUP_STATUS_IDS), QueryConstants.NOT_IN));
		}
		query.setCriteria(criteria);
		query.addSortColumn(new SortColumn("RMPO365BackupOperation", "BACKUP_IDENTIFIER", ascending));
		List<Row> rows = new ArrayList<>();
		Iterator iterator = CommonUtil.getPersistence().get(query).getRows("RMPO365BackupOperation");
		while (iterator.hasNext()) {
			rows.add((Row) iterator.next());
		}
		return rows;
	}

	/**
	 * Boxes an int[] so it can serve as the value list of an IN or NOT IN criteria.
	 */
	private static Integer[] toIntegers(int[] values) {
		Integer[] integers = new Integer[values.length];
		for (int i = 0; i < values.length; i++) {
			integers[i] = values[i];
		}
		return integers;
	}

	/**
	 * The completed backup points of params' backupId, as BACKUP_IDENTIFIER and BACKUP_TIME.
	 */
	public static JSONArray getBackupIdentifier(JSONObject params) {
		JSONArray identifiers = new JSONArray();
		try {
			// Newest first, because ascending is false.
			for (Row row : getOperationRows(params.getLong("backupId"), true, false)) {
				identifiers.put(new JSONObject().put("BACKUP_IDENTIFIER", row.get("BACKUP_IDENTIFIER")).put("BACKUP_TIME", DateTimeUtil.formatDate((Timestamp) row.get("BACKUP_TIME"))));
			}
		} catch (Exception ex) {
			LogWriter.office365.severe("Exception in getBackupIdentifier: " + LogWriter.getStackTrace(ex));
		}
		return identifiers;
	}

	/**
	 * The latest operation of params' backupId, whatever its state.
	 */
	public static Long getBackupIdentifier(JSONObject params, boolean latest) {
		// Considers every status outside NON_BACKUP_STATUS_IDS, not only completed points.
		return getBackupIdentifier(params, latest, false);
	}

	/**
	 * The latest (or, with latest false, the first) operation of params' backupId; completedOnly
	 * keeps the finished backup points. Null when there is none.
	 */
	public static Long getBackupIdentifier(JSONObject params, boolean latest, boolean completedOnly) {
		try {
			// latest sorts descending, so the first row is the highest identifier; with latest
			// false the sort is ascending and the first row is the lowest.
			List<Row> rows = getOperationRows(params.getLong("backupId"), completedOnly, !latest);
			return rows.isEmpty() ? null : (Long) rows.get(0).get("BACKUP_IDENTIFIER");
		} catch (Exception ex) {
			LogWriter.office365.severe("Exception in getBackupIdentifier: " + LogWriter.getStackTrace(ex));
			return null;
		}
	}

	/**
	 * The operations of a backup that started between fromDate and toDate.
	 */
	public static ArrayList<Long> getBackupIdentifier(Long backupId, Date fromDate, Date toDate) {
		// Both bounds are inclusive and operations of every status are returned, unordered.
		ArrayList<Long> identifiers = new ArrayList<>();
		try {
			Criteria criteria = new Criteria(Column.getColumn("RMPO365BackupOperation", "BACKUP_ID"), backupId, QueryConstants.EQUAL)
					.and(new Criteria(Column.getColumn("RMPO365BackupOperation", "BACKUP_TIME"), new Timestamp(fromDate.getTime()), QueryConstants.GREATER_EQUAL))
					.and(new Criteria(Column.getColumn("RMPO365BackupOperation", "BACKUP_TIME"), new Timestamp(toDate.getTime()), QueryConstants.LESS_EQUAL));
			Iterator rows = CommonUtil.getPersistence().get("RMPO365BackupOperation", criteria).getRows("RMPO365BackupOperation");
			while (rows.hasNext()) {
				identifiers.add((Long) ((Row) rows.next()).get("BACKUP_IDENTIFIER"));
			}
		} catch (Exception ex) {
			LogWriter.office365.severe("Exception in getBackupIdentifier: " + LogWriter.getStackTrace(ex));
		}
		return identifiers;
	}

	/**
	 * Every operation of the backup, whatever its status and in no set order.
	 */
	public static ArrayList<Long> getAllBackupIdentifiers(Long backupId) {
		ArrayList<Long> identifiers = new ArrayList<>();
		try {
			Iterator rows = CommonUtil.getPersistence().get("RMPO365BackupOperation", new Criteria(Column.getColumn("RMPO365BackupOperation", "BACKUP_ID"), backupId, QueryConstants.EQUAL)).getRows("RMPO365BackupOperation");
			while (rows.hasNext()) {
				identifiers.add((Long) ((Row) rows.next()).get("BACKUP_IDENTIFIER"));
			}
		} catch (Exception ex) {
			LogWriter.office365.severe("Exception in getAllBackupIdentifiers: " + LogWriter.getStackTrace(ex));
		}
		return identifiers;
	}

	/**
	 * The schedule's name, account, repository and retention.
	 */
	public static JSONObject getBackupJobDetails(Long backupId) {
		// An empty object comes back when the schedule is missing, so callers read it with opt
		// methods.
		JSONObject details = new JSONObject();
		try {
			DataObject dataObject = CommonUtil.getPersistence().get("RMPO365BackupSchedule", new Criteria(Column.getColumn("RMPO365BackupSchedule", "BACKUP_ID"), backupId, QueryConstants.EQUAL));
			if (!dataObject.isEmpty()) {
				Row row = dataObject.getFirstRow("RMPO365BackupSchedule");
				details.put("BACKUP_ID", backupId)
						.put("BACKUP_SCHEDULE_NAME", row.get("BACKUP_SCHEDULE_NAME"))
						.put("O365_ACCOUNT_ID", row.get("O365_ACCOUNT_ID"))
						.put("REPOSITORY_ID", row.get("REPOSITORY_ID"))
						.put("RETENTION_TYPE", row.get("RETENTION_TYPE"))
						.put("RETENTION_COUNT", row.get("RETENTION_COUNT"))
						.put("SCHEDULE_ID", row.get("SCHEDULE_ID"));
			}
		} catch (Exception ex) {
			LogWriter.office365.severe("Exception in getBackupJobDetails: " + LogWriter.getStackTrace(ex));
		}
		return details;
	}

	/**
	 * The date before which backed-up data falls out of retention: RETENTION_COUNT days (type 1),
	 * months (2) or years (3) before currentTime; null when the data is kept for ever.
	 */
	public static Date getRetentionDate(JSONObject backupDetails, Date currentTime) {
		// Calendar clamps the day when a month is shorter. For example, type 2 with count 3 from
		// 31 May gives 28 February, or the 29th in a leap year. A missing field or an unknown type
		// returns null.
		try {
			if (!backupDetails.has("RETENTION_TYPE") || !backupDetails.has("RETENTION_COUNT")) {
				return null;
			}
			int count = backupDetails.getInt("RETENTION_COUNT");
			Calendar calendar = Calendar.getInstance();
			calendar.setTime(currentTime);
			switch (backupDetails.getInt("RETENTION_TYPE")) {
				case 1:
					calendar.add(Calendar.DATE, -count);
					break;
				case 2:
					calendar.add(Calendar.MONTH, -count);
					break;
				case 3:
					calendar.add(Calendar.YEAR, -count);
					break;
				default:
					return null;
			}
			return calendar.getTime();
		} catch (Exception ex) {
			LogWriter.office365.severe("Exception in getRetentionDate: " + LogWriter.getStackTrace(ex));
			return null;
		}
	}

	/**
	 * Schedules are returned whether or not they are deleted.
	 */
	public static JSONArray getSchedulesFromRepositoryId(List<Long> repositoryIds) {
		return getSchedulesFromRepositoryId(repositoryIds, null);
	}

	/**
	 * The backups stored in the repositories; a non-null deleted keeps only (un)deleted ones.
	 */
	public static JSONArray getSchedulesFromRepositoryId(List<Long> repositoryIds, Boolean deleted) {
		JSONArray backupIds = new JSONArray();
		try {
			// An empty list returns before querying, since an IN with no values is not sent.
			if (repositoryIds.isEmpty()) {
				return backupIds;
			}
			Criteria criteria = new Criteria(Column.getColumn("RMPO365BackupSchedule", "REPOSITORY_ID"), repositoryIds.toArray(new Long[0]), QueryConstants.IN);
			if (deleted != null) {
				criteria = criteria.and(new Criteria(Column.getColumn("RMPO365BackupSchedule", "IS_DELETED"), deleted, QueryConstants.EQUAL));
			}
			Iterator rows = CommonUtil.getPersistence().get("RMPO365BackupSchedule", criteria).getRows("RMPO365BackupSchedule");
			while (rows.hasNext()) {
				backupIds.put(((Row) rows.next()).get("BACKUP_ID"));
			}
		} catch (Exception ex) {
			LogWriter.office365.severe("Exception in getSchedulesFromRepositoryId: " + LogWriter.getStackTrace(ex));
		}
		return backupIds;
	}

	/**
	 * The backups that hold the mailbox.
	 */
	public static ArrayList<Long> getMailboxConfiguredSchedules(Long mailboxId) {
		// Includes backups whose object row for the mailbox is flagged IS_DELETED, because that
		// column is not filtered. Each backup id appears once.
		ArrayList<Long> backupIds = new ArrayList<>();
		try {
			Criteria criteria = new Criteria(Column.getColumn("RMPO365BackupObjects", "MAILBOX_ID"), mailboxId, QueryConstants.EQUAL);
			Iterator rows = CommonUtil.getPersistence().get("RMPO365BackupObjects", criteria).getRows("RMPO365BackupObjects");
			while (rows.hasNext()) {
				Long backupId = (Long) ((Row) rows.next()).get("BACKUP_ID");
				if (!backupIds.contains(backupId)) {
					backupIds.add(backupId);
				}
			}
		} catch (Exception ex) {
			LogWriter.office365.severe("Exception in getMailboxConfiguredSchedules: " + LogWriter.getStackTrace(ex));
		}
		return backupIds;
	}

	/**
	 * Repoints every schedule that uses the old repository; no data is copied.
	 */
	public static void updateAllRepositoryIds(Long oldRepositoryId, Long changeRepositoryId) {
		try {
			UpdateQuery update = new UpdateQueryImpl("RMPO365BackupSchedule");
			update.setUpdateColumn("REPOSITORY_ID", changeRepositoryId);
			update.setCriteria(new Criteria(Column.getColumn("RMPO365BackupSchedule", "REPOSITORY_ID"), oldRepositoryId, QueryConstants.EQUAL));
			CommonUtil.getPersistence().update(update);
		} catch (Exception ex) {
			LogWriter.office365.severe("Exception in updateAllRepositoryIds: " + LogWriter.getStackTrace(ex));
		}
	}

	/**
	 * Copies the mailbox data files (exchangedata, or exchangedata/backupId) from one storage
	 * repository to another.
	 */
	public static boolean moveExchangeData(Long oldRepositoryId, Long changeRepositoryId, long backupId) {
		// A backupId of -1 copies the whole exchangedata folder; any other id copies only
		// exchangedata/<backupId>. An unknown repository id throws from getJSONObject and gives
		// false.
		try {
			JSONObject repositories = ESClusterDetails.getESRepositories(true, false);
			JSONObject source = repositories.getJSONObject(oldRepositoryId.toString());
			JSONObject target = repositories.getJSONObject(changeRepositoryId.toString());
			String sourcePath = source.getString("REPOSITORY_PATH") + File.separator + "exchangedata" + (backupId != -1L ? File.separator + backupId : "");
			String targetPath = target.getString("REPOSITORY_PATH") + File.separator + "exchangedata" + (backupId != -1L ? File.separator + backupId : "");
			NodeConfiguration sourceNode = NodeConfiguration.getNodeProperties(source.getString("HOST_NAME"));
			NodeConfiguration targetNode = NodeConfiguration.getNodeProperties(target.getString("HOST_NAME"));
			// Three cases: both repositories remote, only the source remote, or a local source,
			// which copies to the target host with the target node's credentials.
			if (!source.getBoolean("IS_LOCAL") && !target.getBoolean("IS_LOCAL")) {
				return PSExecHandler.copyDirectoryRemoteToRemote(sourcePath, targetPath, sourceNode.gethostName(), sourceNode.getUserName(), sourceNode.getPassword(),
						targetNode.gethostName(), targetNode.getUserName(), targetNode.getPassword(), true);
			} else if (!source.getBoolean("IS_LOCAL")) {
				return PSExecHandler.copyDirectoryRemoteToLocal(sourcePath, targetPath, sourceNode.gethostName(), sourceNode.getUserName(), sourceNode.getPassword(), true);
			}
			return PSExecHandler.copyDirectoryToRemoteHost(sourcePath, targetPath, targetNode.gethostName(), targetNode.getUserName(), targetNode.getPassword(), true);
		} catch (Exception ex) {
			LogWriter.office365.severe("Exception in moveExchangeData: " + LogWriter.getStackTrace(ex));
			return false;
		}
	}

	/**
	 * Moves a backup to another storage repository: its data is copied, its earlier backup points
	 * and restores are marked REPOSITORY_CHANGED and the next run starts a full backup there.
	 */
	public static JSONObject updateRepository(Long backupId, Long oldRepositoryId, Long changeRepositoryId) {
		JSONObject status = new JSONObject().put("status", false);
		try {
			// The same repository counts as done, and nothing is copied or marked.
			if (oldRepositoryId.equals(changeRepositoryId)) {
				return status.put("status", true);
			}
			// When the copy fails nothing is marked, and statusMsg carries the message key.
			if (!moveExchangeData(oldRepositoryId, changeRepositoryId, backupId)) {
				return status.put("statusMsg", "rmp.o365.backup.change_repository_failed");
			}
			// Every earlier operation of the backup, and every restore made from it, is marked
			// REPOSITORY_CHANGED, and the schedule's status is set the same way.
			for (Long backupIdentifier : getAllBackupIdentifiers(backupId)) {
				updateBackupOperationStatus(backupIdentifier, O365Constants.REPOSITORY_CHANGED);
				updateAllRestoreOperationStatus(backupIdentifier, O365Constants.REPOSITORY_CHANGED);
			}
			updateLastRunStatus(backupId, O365Constants.REPOSITORY_CHANGED);
			status.put("status", true);
		} catch (Exception ex) {
			LogWriter.office365.severe("Exception in updateRepository: " + LogWriter.getStackTrace(ex));
		}
		return status;
	}

	/**
	 * Refreshes the backup's indices so that what was last written can be browsed.
	 */
	public static void checkIndexStatusOfBackup(long backupId) {
		// Refreshes the tree and content indices of the backup, each pattern only when indices for
		// it exist. Errors are not caught here.
		for (String pattern : new String[]{"o365mailboxtree_" + backupId + "_*", "o365mailboxcontent_" + backupId + "_*"}) {
			if (!ESIndexer.getIndicesWithRetry(pattern).isEmpty()) {
				ESIndexer.refreshIndexWithRetry(pattern);
			}
		}
	}

	/**
	 * Runs the backup at once on the Exchange thread pool, as its scheduled task does.
	 */
	public static JSONObject backupNow(Long backupId, Long scheduleId, String initiator) {
		JSONObject result = new JSONObject().put("status", false);
		try {
			Backup backup = BackupCollectionManager.getCollectionManager().getBackupObject(backupId);
			// The backup is not loaded in the collection manager.
			if (backup == null) {
				return result.put("statusMsg", "rmp.o365.backup.failed");
			}
			// A held lock means a run of this backup is already going.
			if (backup.lock.isLocked()) {
				return result.put("statusMsg", "rmp.o365.backup.running");
			}
			JSONObject jobDetails = getBackupJobDetails(backupId);
			String accountName = TenantConfigurationServer.getAccountDetails(jobDetails.getLong("O365_ACCOUNT_ID"), false).optString("O365_ACCOUNT");
			// Activity 26 is the backup run, after the schedule activities 21 to 25.
			long auditPK = O365AccountManager.fillAuditDetails(RMPAuditHandler.RMP_BACKUP.longValue(), jobDetails.optString("BACKUP_SCHEDULE_NAME") + " (" + accountName + ")", 26, "In Queue");
			BackupCollector backupCollector = new BackupCollector(backup, scheduleId, initiator, auditPK);
			// If the collector cannot start, both the schedule and a new operation row are marked
			// FAILED_BEFORE_MAILBOX_ENUMERATION, so the failed attempt shows in the history.
			if (!backupCollector.isCollectorInitialized()) {
				updateLastRunStatus(backupId, O365Constants.FAILED_BEFORE_MAILBOX_ENUMERATION);
				populateBackupOperation(backupId, initiator, O365Constants.FAILED_BEFORE_MAILBOX_ENUMERATION);
				return result.put("statusMsg", "rmp.o365.backup.failed");
			}
			// The schedule status and the operation row are written before the task is submitted,
			// so the collector has its BACKUP_IDENTIFIER when it runs.
			updateLastRunStatus(backupId, O365Constants.IN_QUEUE);
			Long backupIdentifier = populateBackupOperation(backupId, initiator, O365Constants.IN_QUEUE);
			backupCollector.setBackupIdentifier(backupIdentifier);
			O365ThreadPool.getInstance().runTask(backupCollector);
			result.put("status", true).put("BACKUP_IDENTIFIER", backupIdentifier);
		} catch (Exception ex) {
			LogWriter.office365.severe("Exception in backupNow: " + LogWriter.getStackTrace(ex));
		}
		return result;
	}

	/**
	 * Running and queued backups of an account (-1 for all) as count.
	 */
	public static JSONObject getActiveBackupsCount(Long accountId) {
		// Counts operations in RUNNING or IN_QUEUE, joined to their schedule so they can be
		// limited to one account. A null or -1 account counts all accounts.
		JSONObject result = new JSONObject().put("count", 0);
		try {
			SelectQuery query = new SelectQueryImpl(Table.getTable("RMPO365BackupOperation"));
			query.addSelectColumn(Column.getColumn("RMPO365BackupOperation", "*"));
			query.addJoin(new Join("RMPO365BackupOperation", "RMPO365BackupSchedule", new String[]{"BACKUP_ID"}, new String[]{"BACKUP_ID"}, Join.INNER_JOIN));
			Criteria criteria = new Criteria(Column.getColumn("RMPO365BackupOperation", "BACKUP_STATUS"), new Integer[]{O365Constants.RUNNING, O365Constants.IN_QUEUE}, QueryConstants.IN);
			if (accountId != null && accountId != -1L) {
				criteria = criteria.and(new Criteria(Column.getColumn("RMPO365BackupSchedule", "O365_ACCOUNT_ID"), accountId, QueryConstants.EQUAL));
			}
			query.setCriteria(criteria);
			result.put("count", Math.max(0, CommonUtil.getPersistence().get(query).size("RMPO365BackupOperation")));
		} catch (Exception ex) {
			LogWriter.office365.severe("Exception in getActiveBackupsCount: " + LogWriter.getStackTrace(ex));
		}
		return result;
	}

	/**
	 * A page of a backup's operations, latest first (params: backupId, pageNo, tableLimit).
	 */
	public static JSONObject getBackupOperations(JSONObject params, boolean completedOnly) {
		JSONObject result = new JSONObject().put("OPERATIONS", new JSONArray()).put("COUNT", 0);
		try {
			// All rows are loaded, newest first, and paged in memory. COUNT is the full total.
			List<Row> rows = getOperationRows(params.getLong("backupId"), completedOnly, false);
			int limit = params.optInt("tableLimit", -1);
			// pageNo is zero-based. For example, pageNo 1 with tableLimit 10 gives rows 10 to 19;
			// without a positive limit every row is returned.
			int from = limit > 0 ? params.optInt("pageNo", 0) * limit : 0;
			JSONArray operations = new JSONArray();
			for (int i = from; i < rows.size() && (limit <= 0 || i < from + limit); i++) {
				operations.put(getBackupInfo(rows.get(i), false));
			}
			result.put("OPERATIONS", operations).put("COUNT", rows.size());
		} catch (Exception ex) {
			LogWriter.office365.severe("Exception in getBackupOperations: " + LogWriter.getStackTrace(ex));
		}
		return result;
	}

	/**
	 * The mailboxes backed up in a backup point (params: backupId, backupIdentifier, optional
	 * mailboxIds, pageNo and tableLimit), with their items count at that point.
	 */
	public static JSONObject getBackedupMailboxes(JSONObject params) {
		JSONObject result = new JSONObject().put("MAILBOXES", new JSONArray()).put("COUNT", 0);
		try {
			long backupId = params.getLong("backupId");
			long backupIdentifier = params.getLong("backupIdentifier");
			SelectQuery query = new SelectQueryImpl(Table.getTable("RMPO365BackupSteps"));
			query.addSelectColumn(Column.getColumn("RMPO365BackupSteps", "*"));
			query.addSelectColumn(Column.getColumn("RMPO365Mailboxes", "*"));
			query.addJoin(new Join("RMPO365BackupSteps", "RMPO365Mailboxes", new String[]{"MAILBOX_ID"}, new String[]{"MAILBOX_ID"}, Join.INNER_JOIN));
			// MAILBOX_ID greater than 0 leaves out steps that are not tied to a mailbox.
			Criteria criteria = new Criteria(Column.getColumn("RMPO365BackupSteps", "BACKUP_IDENTIFIER"), backupIdentifier, QueryConstants.EQUAL)
					.and(new Criteria(Column.getColumn("RMPO365BackupSteps", "MAILBOX_ID"), 0L, QueryConstants.GREATER_THAN));
			JSONArray mailboxIds = params.optJSONArray("mailboxIds");
			if (mailboxIds != null && mailboxIds.length() > 0) {
				criteria = criteria.and(new Criteria(Column.getColumn("RMPO365BackupSteps", "MAILBOX_ID"), JSONArrayUtil.toLongArray(mailboxIds), QueryConstants.IN));
			}
			query.setCriteria(criteria);
			// Mailboxes come sorted by display name. A mailbox with several steps in the point is
			// listed once, thanks to seen.
			query.addSortColumn(new SortColumn("RMPO365Mailboxes", "DISPLAY_NAME", true));
			DataObject dataObject = CommonUtil.getPersistence().get(query);
			Set<Long> seen = new HashSet<>();
			List<JSONObject> mailboxes = new ArrayList<>();
			Iterator rows = dataObject.getRows("RMPO365Mailboxes");
			while (rows.hasNext()) {
				Row row = (Row) rows.next();
				Long mailboxId = (Long) row.get("MAILBOX_ID");
				if (seen.add(mailboxId)) {
					mailboxes.add(new JSONObject().put("MAILBOX_ID", mailboxId)
							.put("DISPLAY_NAME", String.valueOf(row.get("DISPLAY_NAME")))
							.put("EMAIL_ADDRESS", String.valueOf(row.get("PRIMARY_SMTP_ADDRESS")))
							.put("MAILBOX_TYPE", row.get("MAILBOX_TYPE"))
							.put("BACKUP_ID", backupId)
							.put("BACKUP_IDENTIFIER", backupIdentifier));
				}
			}
			int limit = params.optInt("tableLimit", -1);
			int from = limit > 0 ? params.optInt("pageNo", 0) * limit : 0;
			JSONArray page = new JSONArray();
			for (int i = from; i < mailboxes.size() && (limit <= 0 || i < from + limit); i++) {
				JSONObject mailbox = mailboxes.get(i);
				// Item counts are looked up only for the rows on the page, from the mailbox's row
				// in RMPO365BackupObjects for the whole backup.
				mailbox.put("ITEMS_COUNT", getMailboxItemsCount(backupId, mailbox.getLong("MAILBOX_ID")));
				page.put(mailbox);
			}
			result.put("MAILBOXES", page).put("COUNT", mailboxes.size());
		} catch (Exception ex) {
			LogWriter.office365.severe("Exception in getBackedupMailboxes: " + LogWriter.getStackTrace(ex));
		}
		return result;
	}

	/**
	 * Returns 0 when the backup has no row for the mailbox or its ITEMS_COUNT is null.
	 */
	private static long getMailboxItemsCount(long backupId, long mailboxId) throws Exception {
		DataObject dataObject = CommonUtil.getPersistence().get("RMPO365BackupObjects", new Criteria(Column.getColumn("RMPO365BackupObjects", "BACKUP_ID"), backupId, QueryConstants.EQUAL)
				.and(new Criteria(Column.getColumn("RMPO365BackupObjects", "MAILBOX_ID"), mailboxId, QueryConstants.EQUAL)));
		Object count = dataObject.isEmpty() ? null : dataObject.getFirstRow("RMPO365BackupObjects").get("ITEMS_COUNT");
		return count == null ? 0L : ((Number) count).longValue();
	}

	/**
	 * A mailbox's step in every operation of a backup (params: backupId, mailboxId), latest
	 * first.
	 */
	public static JSONObject getMailboxBackupHistory(JSONObject params) {
		// One step query per operation. Operations where the mailbox has no step are skipped, and
		// only the first step found is shown.
		JSONObject result = new JSONObject().put("HISTORY", new JSONArray()).put("COUNT", 0);
		try {
			long mailboxId = params.getLong("mailboxId");
			JSONArray history = new JSONArray();
			for (Row operation : getOperationRows(params.getLong("backupId"), false, false)) {
				Long backupIdentifier = (Long) operation.get("BACKUP_IDENTIFIER");
				DataObject steps = CommonUtil.getPersistence().get("RMPO365BackupSteps", new Criteria(Column.getColumn("RMPO365BackupSteps", "BACKUP_IDENTIFIER"), backupIdentifier, QueryConstants.EQUAL)
						.and(new Criteria(Column.getColumn("RMPO365BackupSteps", "MAILBOX_ID"), mailboxId, QueryConstants.EQUAL)));
				if (steps.isEmpty()) {
					continue;
				}
				Row step = steps.getFirstRow("RMPO365BackupSteps");
				int status = ((Number) step.get("BACKUP_STEP_STATUS")).intValue();
				history.put(new JSONObject().put("BACKUP_IDENTIFIER", backupIdentifier)
						.put("BACKUP_TIME", DateTimeUtil.formatDate((Timestamp) operation.get("BACKUP_TIME")))
						.put("STATUS", status)
						.put("DURATION", GeneralUtil.formatTimeUnit(step.get("BACKUP_STEP_DURATION") == null ? 0L : ((Number) step.get("BACKUP_STEP_DURATION")).longValue()))
						.put("MESSAGE", O365Util.getStep(String.valueOf(step.get("BACKUP_STEP_MESSAGE")), status)));
			}
			result.put("HISTORY", history).put("COUNT", history.length());
		} catch (Exception ex) {
			LogWriter.office365.severe("Exception in getMailboxBackupHistory: " + LogWriter.getStackTrace(ex));
		}
		return result;
	}

	/**
	 * The groups of an account (params: O365_ACCOUNT_ID), for choosing groups in an automation
	 * condition.
	 */
	public static JSONObject getGroupMailboxes(JSONObject params) {
		// Lists the account's groups that are not deleted: group mailboxes, security groups and
		// both universal group types. Their MAILBOX_ID values are what a groups condition stores.
		JSONObject result = new JSONObject().put("GROUPS", new JSONArray());
		try {
			long accountId = params.has("O365_ACCOUNT_ID") ? params.getLong("O365_ACCOUNT_ID") : params.getLong("accountId");
			Criteria criteria = new Criteria(new Column("RMPO365Mailboxes", "O365_ACCOUNT_ID"), accountId, QueryConstants.EQUAL)
					.and(new Criteria(new Column("RMPO365Mailboxes", "IS_DELETED"), false, QueryConstants.EQUAL))
					.and(new Criteria(new Column("RMPO365Mailboxes", "MAILBOX_TYPE"), new Integer[]{O365Constants.RecipientType.GroupMailbox.ordinal(), O365Constants.RecipientType.SecurityGroup.ordinal(),
							O365Constants.RecipientType.MailUniversalDistributionGroup.ordinal(), O365Constants.RecipientType.MailUniversalSecurityGroup.ordinal()}, QueryConstants.IN));
			JSONArray groups = new JSONArray();
			Iterator rows = CommonUtil.getPersistence().get("RMPO365Mailboxes", criteria).getRows("RMPO365Mailboxes");
			while (rows.hasNext()) {
				Row row = (Row) rows.next();
				groups.put(new JSONObject().put("MAILBOX_ID", row.get("MAILBOX_ID")).put("DISPLAY_NAME", String.valueOf(row.get("DISPLAY_NAME")))
						.put("EMAIL_ADDRESS", String.valueOf(row.get("PRIMARY_SMTP_ADDRESS"))).put("MAILBOX_TYPE", row.get("MAILBOX_TYPE")));
			}
			result.put("GROUPS", groups).put("COUNT", groups.length());
		} catch (Exception ex) {
			LogWriter.office365.severe("Exception in getGroupMailboxes: " + LogWriter.getStackTrace(ex));
		}
		return result;
	}

	// ---------------------------------------------------------------- backup steps

	/**
	 * Adds a backup step when stepId is 0, else updates that step; returns the new step's id, 0
	 * after an update and -1 on error. timeStamp, when given, is the step's start in epoch
	 * milliseconds.
	 */
	public static Long updateSteps(Long backupIdentifier, JSONArray step, long quantum, int status, JSONArray message, Long mailboxId, Long stepId, Long timeStamp) {
		try {
			// A stepId of 0 adds a row; generateValues assigns UNIQUE_ID, which the caller keeps
			// to update the step later.
			if (stepId == 0L) {
				DataObject dataObject = CommonUtil.getPersistence().constructDataObject();
				Row row = new Row("RMPO365BackupSteps");
				DataAccess.generateValues(row);
				row.set("BACKUP_IDENTIFIER", backupIdentifier);
				row.set("BACKUP_STEP", step == null ? "" : step.toString());
				row.set("BACKUP_STEP_DURATION", quantum);
				row.set("BACKUP_STEP_STATUS", status);
				row.set("BACKUP_STEP_MESSAGE", message == null ? "" : message.toString());
				row.set("MAILBOX_ID", mailboxId);
				row.set("TIME_STAMP", timeStamp != null ? timeStamp : System.currentTimeMillis());
				dataObject.addRow(row);
				CommonUtil.getPersistence().add(dataObject);
				return (Long) row.get("UNIQUE_ID");
			}
			// An unknown stepId fails in the catch and returns -1.
			DataObject dataObject = CommonUtil.getPersistence().get("RMPO365BackupSteps", new Criteria(new Column("RMPO365BackupSteps", "UNIQUE_ID"), stepId, QueryConstants.EQUAL));
			Row row = dataObject.getFirstRow("RMPO365BackupSteps");
			row.set("BACKUP_STEP", step == null ? "" : step.toString());
			// A finished step is stored with a duration of at least 1, so a quantum of 0 with a
			// success status is written as 1; a running step keeps the quantum as given.
			row.set("BACKUP_STEP_DURATION", Math.max(quantum, status == O365Constants.RUNNING ? quantum : 1L));
			row.set("BACKUP_STEP_STATUS", status);
			// A null message keeps the earlier message, while MAILBOX_ID is always overwritten,
			// with null too.
			if (message != null) {
				row.set("BACKUP_STEP_MESSAGE", message.toString());
			}
			row.set("MAILBOX_ID", mailboxId);
			dataObject.updateRow(row);
			CommonUtil.getPersistence().update(dataObject);
			return 0L;
		} catch (Exception ex) {
			LogWriter.office365.severe("Exception in updateSteps: " + LogWriter.getStackTrace(ex));
			return -1L;
		}
	}

	/**
	 * Every step of a backup operation, in the order they were added.
	 */
	public static JSONArray getBackupScheduleSteps(Long backupIdentifier) {
		return getSteps(backupIdentifier, new Criteria(Column.getColumn("RMPO365BackupSteps", "BACKUP_IDENTIFIER"), backupIdentifier, QueryConstants.EQUAL), null);
	}

	/**
	 * Rows are sorted by UNIQUE_ID; range, when set, limits the rows returned. STATUS and
	 * TIME_STAMP are parsed from their text, TIME_STAMP as epoch milliseconds, and each step with
	 * a mailbox costs one lookup for its display name.
	 */
	private static JSONArray getSteps(Long backupIdentifier, Criteria criteria, Range range) {
		JSONArray steps = new JSONArray();
		try {
			SelectQuery query = new SelectQueryImpl(Table.getTable("RMPO365BackupSteps"));
			query.addSelectColumn(Column.getColumn("RMPO365BackupSteps", "*"));
			query.setCriteria(criteria);
			query.addSortColumn(new SortColumn("RMPO365BackupSteps", "UNIQUE_ID", true));
			if (range != null) {
				query.setRange(range);
			}
			Iterator rows = CommonUtil.getPersistence().get(query).getRows("RMPO365BackupSteps");
			while (rows.hasNext()) {
				Row row = (Row) rows.next();
				int status = Integer.parseInt(row.get("BACKUP_STEP_STATUS").toString());
				long mailboxId = row.get("MAILBOX_ID") == null ? 0L : (Long) row.get("MAILBOX_ID");
				steps.put(new JSONObject().put("stepid", row.get("UNIQUE_ID"))
						.put("backupstep", O365Util.getStep(row.get("BACKUP_STEP").toString(), null))
						.put("backupstepduration", row.get("BACKUP_STEP_DURATION"))
						.put("status", status)
						.put("message", O365Util.getStep(String.valueOf(row.get("BACKUP_STEP_MESSAGE")), status))
						.put("mailboxId", mailboxId)
						.put("mailboxName", mailboxId > 0 ? MailboxManagerServer.getMailboxInfoFromId(mailboxId).optString("DISPLAY_NAME") : "")
						.put("timestamp", DateTimeUtil.formatDate(new Timestamp(Long.parseLong(row.get("TIME_STAMP").toString())))));
			}
		} catch (Exception ex) {
			LogWriter.office365.severe("Exception in getBackupScheduleSteps: " + LogWriter.getStackTrace(ex));
		}
		return steps;
	}

	/**
	 * The steps of a backup operation for the steps popup: while running only the running ones;
	 * with params, those of the chosen state (showing) matching searchQuery, a page at a time.
	 */
	public static JSONObject formBackupStepsData(Long backupIdentifier, boolean isRunning, JSONObject params) {
		JSONObject result = new JSONObject();
		try {
			Column statusColumn = Column.getColumn("RMPO365BackupSteps", "BACKUP_STEP_STATUS");
			Criteria criteria = new Criteria(Column.getColumn("RMPO365BackupSteps", "BACKUP_IDENTIFIER"), backupIdentifier, QueryConstants.EQUAL);
			int showing = params == null ? -1 : params.optInt("showing", -1);
			// While running with no state chosen, only running and queued steps show. Not running
			// and no state means every step.
			if (isRunning && showing == -1) {
				criteria = criteria.and(new Criteria(statusColumn, new Integer[]{O365Constants.RUNNING, O365Constants.IN_QUEUE}, QueryConstants.IN));
			} else if (showing == O365Constants.STEPS_SHOWING_SUCCESS) {
				criteria = criteria.and(new Criteria(statusColumn, O365Constants.BACKUP_SUCCESS_STEPS.toArray(new Integer[0]), QueryConstants.IN));
			} else if (showing == O365Constants.STEPS_SHOWING_WARNING) {
				criteria = criteria.and(new Criteria(statusColumn, O365Constants.WARNING, QueryConstants.EQUAL));
			} else if (showing == O365Constants.STEPS_SHOWING_FAILED) {
				criteria = criteria.and(new Criteria(statusColumn, new Integer[]{O365Constants.FAILED, O365Constants.INTERRUPTED, O365Constants.FAILED_BEFORE_MAILBOX_ENUMERATION}, QueryConstants.IN));
			}
			String searchQuery = params == null ? "" : params.optString("searchQuery", "");
			if (!searchQuery.isEmpty()) {
				// The search runs against the stored BACKUP_STEP text as written, before it is
				// turned into display text.
				criteria = criteria.and(new Criteria(Column.getColumn("RMPO365BackupSteps", "BACKUP_STEP"), searchQuery, QueryConstants.CONTAINS, false));
			}
			// The count loads every matching step, so the steps query runs twice, once unpaged for
			// the count and once for the page.
			int count = getSteps(backupIdentifier, criteria, null).length();
			Range range = null;
			// Paging applies only when the operation is not running. Range is 1-based, so pageNo 0
			// with stepsLimit 25 starts at row 1.
			if (params != null && params.has("stepsLimit") && !isRunning) {
				range = new Range(params.optInt("pageNo", 0) * params.getInt("stepsLimit") + 1, params.getInt("stepsLimit"));
			}
			JSONArray steps = getSteps(backupIdentifier, criteria, range);
			JSONArray formatted = new JSONArray();
			for (int i = 0; i < steps.length(); i++) {
				JSONObject step = steps.getJSONObject(i);
				int status = step.getInt("status");
				JSONObject report = new JSONObject();
				// Running steps get an empty progress text, successful ones their duration, and
				// all others a Reason holding the message.
				if (status == O365Constants.RUNNING) {
					report.put("progresstext", "");
				} else if (O365Constants.BACKUP_SUCCESS_STEPS.contains(status)) {
					report.put("data", GeneralUtil.formatTimeUnit(step.optLong("backupstepduration")));
				} else {
					report.put("title", "Reason").put("data", step.getString("message"));
				}
				formatted.put(new JSONObject().put("title", step.getString("backupstep")).put("subtitle", step.get("timestamp"))
						.put("status", status).put("hasExpansion", false).put("reportdata", new JSONArray().put(report)));
			}
			result.put("backupsteps", formatted).put("count", count);
		} catch (Exception ex) {
			LogWriter.office365.severe("Exception in formBackupStepsData: " + LogWriter.getStackTrace(ex));
		}
		return result;
	}

	/**
	 * Same as formBackupStepsData with isRunning false, so the state filter and paging from params
	 * always apply.
	 */
	public static JSONObject formStepsWithFilter(JSONObject params, Long backupIdentifier) {
		return formBackupStepsData(backupIdentifier, false, params);
	}

	/**
	 * The summary of a backup operation with its mailbox totals.
	 */
	public static JSONObject formBackupSummary(Long backupIdentifier) {
		JSONObject summary = getBackupDetails(backupIdentifier);
		try {
			JSONArray steps = getBackupScheduleSteps(backupIdentifier);
			int total = 0;
			int successful = 0;
			for (int i = 0; i < steps.length(); i++) {
				JSONObject step = steps.getJSONObject(i);
				// Counts steps that carry a mailbox, not distinct mailboxes, so a mailbox with two
				// steps counts twice.
				if (step.getLong("mailboxId") > 0) {
					total++;
					if (O365Constants.BACKUP_SUCCESS_STEPS.contains(step.getInt("status"))) {
						successful++;
					}
				}
			}
			summary.put("TOTAL_MAILBOX_COUNT", total).put("SUCCESS_MAILBOX_COUNT", successful);
		} catch (Exception ex) {
			LogWriter.office365.severe("Exception in formBackupSummary: " + LogWriter.getStackTrace(ex));
		}
		return summary;
	}

	// ---------------------------------------------------------------- folders and migration

	/**
	 * Drops the excluded well-known folders and everything under them from a mailbox's folder
	 * list; without removeFromList they are only flagged "toRemove". rootType is 0 for the mailbox
	 * root and 1 for Recoverable Items.
	 */
	public static void removeFoldersFromList(ArrayList foldersList, List<Integer> excludedFolderIds, boolean removeFromList, int rootType) {
		if (foldersList == null || excludedFolderIds == null) {
			return;
		}
		// Any rootType other than 1 uses the mailbox-root list.
		List<String> names = WELL_KNOWN_FOLDERS.get(rootType == 1 ? 1 : 0);
		Set<String> excludedNames = new HashSet<>();
		for (Integer id : excludedFolderIds) {
			// Ids outside the list are ignored. For example, rootType 0 with id 1 excludes
			// "deleted items", compared in lower case.
			if (id != null && id >= 0 && id < names.size()) {
				excludedNames.add(names.get(id).toLowerCase());
			}
		}
		Set<String> excludedIds = new HashSet<>();
		HashMap<String, String> parentOf = new HashMap<>();
		String rootId = null;
		for (Object item : foldersList) {
			HashMap folder = (HashMap) item;
			parentOf.put(String.valueOf(folder.get("FOLDER_ID")), String.valueOf(folder.get("PARENT_FOLDER_ID")));
		}
		// The root is a parent id that is not itself a folder in the list. When several qualify,
		// the last one met in the HashMap's iteration order is used.
		for (String parentId : parentOf.values()) {
			if (!parentOf.containsKey(parentId)) {
				rootId = parentId;
			}
		}
		for (Object item : foldersList) {
			HashMap folder = (HashMap) item;
			// Names are matched only for direct children of the root, case-insensitively. A folder
			// named Inbox under Archive is therefore not excluded by its name.
			boolean topLevel = rootId != null && rootId.equals(String.valueOf(folder.get("PARENT_FOLDER_ID")));
			if (topLevel && folder.get("DISPLAY_NAME") != null && excludedNames.contains(folder.get("DISPLAY_NAME").toString().toLowerCase())) {
				excludedIds.add(String.valueOf(folder.get("FOLDER_ID")));
			}
		}
		Iterator iterator = foldersList.iterator();
		while (iterator.hasNext()) {
			HashMap folder = (HashMap) iterator.next();
			String id = String.valueOf(folder.get("FOLDER_ID"));
			boolean excluded = false;
			// Walks up through the ancestors until an excluded id is met or the chain ends. The
			// 64-level cap stops the walk on a loop in the parent links.
			for (int depth = 0; id != null && depth < 64 && !excluded; depth++) {
				excluded = excludedIds.contains(id);
				id = parentOf.get(id);
			}
			if (excluded) {
				if (removeFromList) {
					// Removing through the iterator avoids ConcurrentModificationException while
					// the list is being walked.
					iterator.remove();
				} else {
					folder.put("toRemove", true);
				}
			}
		}
	}

	/**
	 * Waits while the product's data migration runs.
	 */
	public static void waitForDataMigration() {
		try {
			// Polls the migration status once a second. An interrupt ends the wait and is only
			// logged.
			while (PatchManager.getDataMigrationStatus()) {
				Thread.sleep(1000);
			}
		} catch (Exception e) {
			LogWriter.office365.info(LogWriter.getStackTrace(e));
		}
	}

	/**
	 * Whether the backup is listed in SystemParams O365_BACKUP_IDS_FORCE_VD (backups whose next
	 * run must post-process their data).
	 */
	public static boolean isBackupIdInSystemParams(Long backupId) {
		try {
			// The parameter holds a JSON array of backup ids as text. A null value or a parse
			// error gives false.
			String value = GeneralUtil.getSystemParamsValue("O365_BACKUP_IDS_FORCE_VD");
			JSONArray backupIds = value == null ? new JSONArray() : new JSONArray(value);
			for (int i = 0; i < backupIds.length(); i++) {
				if (backupId.longValue() == backupIds.getLong(i)) {
					return true;
				}
			}
		} catch (Exception e) {
			LogWriter.office365.severe("Exception in isBackupIdInSystemParams: " + e);
		}
		return false;
	}

	/**
	 * synchronized serializes this read-modify-write of the parameter among callers in this JVM.
	 * Only the first matching id is removed, and the value is written back only when a match was
	 * found.
	 */
	public static synchronized void removeBackupIdInSystemParams(Long backupId) {
		try {
			String value = GeneralUtil.getSystemParamsValue("O365_BACKUP_IDS_FORCE_VD");
			JSONArray backupIds = value == null ? new JSONArray() : new JSONArray(value);
			for (int i = 0; i < backupIds.length(); i++) {
				if (backupId.longValue() == backupIds.getLong(i)) {
					backupIds.remove(i);
					GeneralUtil.setSystemParamsValue("O365_BACKUP_IDS_FORCE_VD", backupIds.toString());
					return;
				}
			}
		} catch (Exception e) {
			LogWriter.office365.severe("Exception in removeBackupIdInSystemParams: " + e);
		}
	}
}
