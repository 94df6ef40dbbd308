/*
 * Synchronises the RMPO365GroupLinks table with the current owners and members of the group
 * mailboxes and security groups stored for one tenant. run first loads the stored links into two
 * maps keyed by group and linked mailbox ID. It then lists security groups over REST and group
 * mailboxes through ExchangeManagedNative.getGroupLinks, which receives this instance. Each link
 * seen is either queued as a new row in newDObj or removed from the maps. Buffered rows are
 * flushed in batches, each followed by backup-job creation with policyVsAudit. Links left in the
 * maps are deleted only if no listing failed.
 */
package com.calvodex.rmp.office365;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.rmp.automation.AutomationSettingsUtil;
import com.calvodex.rmp.azure.aznative.AccessTokenManager;
import com.calvodex.rmp.common.LogWriter;
import com.calvodex.rmp.jni.ExchangeManagedNative;
import com.calvodex.rmp.office365.backup.O365BackupUtil;
import com.calvodex.rmp.office365.configuration.TenantConfigurationServer;
import com.calvodex.rmp.office365.configuration.modernauth.http.RequestHandler;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.apache.http.HttpResponse;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class GroupLinkEnumerator implements Runnable {

	/**
	 * Map key for a link: despite the field names, both fields hold mailbox IDs, and equals and
	 * hashCode compare both so stored rows and links found during enumeration match by value.
	 */
	static class LinkIdentifier {
		private long mailboxGuid;
		private long memberGuid;

		public LinkIdentifier(long mailboxId, long memberId) {
			this.mailboxGuid = mailboxId;
			this.memberGuid = memberId;
		}

		@Override
		public boolean equals(Object o) {
			if (this == o)
				return true;
			if (o == null || getClass() != o.getClass())
				return false;
			LinkIdentifier that = (LinkIdentifier) o;
			return mailboxGuid == that.mailboxGuid && memberGuid == that.memberGuid;
		}

		@Override
		public int hashCode() {
			return Objects.hash(mailboxGuid, memberGuid);
		}
	}

	private long o365AccountId;
	/**
	 * GUID to MAILBOX_ID for every mailbox of the tenant, filled in run; updateGroupLink ignores a
	 * link whose group or member GUID is absent here.
	 */
	private Map<String, Long> recipientGuidVsMbxId;
	/**
	 * Buffer of new link rows, replaced with an empty object after each flush so the same rows are
	 * not added twice.
	 */
	private DataObject newDObj;
	/**
	 * Links stored before this run, mapped to their UNIQUE_ID; entries are removed as links are
	 * seen again, and whatever remains is deleted by updateDeletedLinks.
	 */
	private Map<LinkIdentifier, Long> existingMemberLinks;
	private Map<LinkIdentifier, Long> existingOwnerLinks;

	/**
	 * Counts new links of both types across the whole run; every tenth one triggers a flush.
	 */
	private long membersCount = 0;
	/**
	 * Set only by getSecurityGroupLink; a failed listing would otherwise make the unread links
	 * look deleted.
	 */
	private boolean enumerationFailed = false;
	/**
	 * Built at construction and passed along with each flushed buffer to O365BackupUtil.
	 */
	HashMap<Long, Long> policyVsAudit = null;

	public GroupLinkEnumerator(long o365AccountId) {
		this.o365AccountId = o365AccountId;
		this.newDObj = new WritableDataObject();
		this.recipientGuidVsMbxId = new HashMap<>();
		this.existingMemberLinks = new HashMap<>();
		this.existingOwnerLinks = new HashMap<>();
		this.policyVsAudit = intializePolicyVsAudit();
		LogWriter.office365.info("GroupLinkEnumerator - O365AccountId: " + o365AccountId);
	}

	@Override
	public void run() {
		try {
			LogWriter.office365.info("Started enumerating group links in tenant: " + o365AccountId);
			// Existing links must be loaded before any enumeration, since updateGroupLink consults
			// and trims these maps.
			fillExistingLinks();
			DataObject dObj = TenantConfigurationServer.getO365AccountDo(o365AccountId);
			Row row = dObj.getFirstRow("RMPO365AccountConfiguration");
			String userName = row.get("ACCOUNT_NAME").toString();
			String password = row.get("PASSWORD").toString();
			int azureEnvironment = (int)row.get("AZURE_ENVIRONMENT");
			List<String> groupMailboxGuids = new LinkedList<>();
			List<String> securityGroupGuids = new LinkedList<>();
			Criteria criteria = new Criteria(Column.getColumn("RMPO365Mailboxes",
					"O365_ACCOUNT_ID"), o365AccountId, QueryConstants.EQUAL);
			dObj = CommonUtil.getPersistence().get("RMPO365Mailboxes", criteria);
			if (!dObj.isEmpty()) {
				Iterator<?> iterator = dObj.getRows("RMPO365Mailboxes");
				while (iterator.hasNext()) {
					row = (Row) iterator.next();
					String mailboxGuid = row.get("GUID").toString();
					recipientGuidVsMbxId.put(mailboxGuid, (long) row.get("MAILBOX_ID"));
					int recipientType = (int) row.get("MAILBOX_TYPE");
					// Only these two recipient types are enumerated; every other mailbox is kept
					// just for GUID lookup.
					if (recipientType == O365Constants.RecipientType.GroupMailbox.ordinal()) {
						groupMailboxGuids.add(mailboxGuid);
					} else if (recipientType == O365Constants.RecipientType.SecurityGroup.ordinal()) {
						securityGroupGuids.add(mailboxGuid);
					}
				}
			}
			// Owners and members are listed in separate calls because they are stored with
			// different LINK_TYPE values.
			for (String groupMailboxGuid : securityGroupGuids) {
				getSecurityGroupLink(groupMailboxGuid, true);
				getSecurityGroupLink(groupMailboxGuid, false);
			}
			for (String groupMailboxGuid : groupMailboxGuids) {

				// An exception thrown here jumps to the catch below, which also skips
				// updateDeletedLinks.
				ExchangeManagedNative.getGroupLinks(O365Util.getPSEndPoint(o365AccountId,azureEnvironment), userName, password,
						O365Constants.AuthenticationMechanism.Basic.ordinal(), this, groupMailboxGuid,
						O365Constants.RecipientType.GroupMailbox.ordinal(),azureEnvironment,o365AccountId);
			}
			// Deleting after a partial listing would remove links that were merely not reached, so
			// deletion requires every security-group listing to have succeeded.
			if (!enumerationFailed) {
				updateDeletedLinks();
			}
		} catch (Exception ex) {
			LogWriter.office365.severe("Exception in getGroupMembers() : " + ex.toString());
		} finally {
			try {
				// Runs even after a failure, so whatever is still buffered is persisted before
				// backup jobs are added and the policies are run through the filter.
				CommonUtil.getPersistence().add(newDObj);
				O365BackupUtil.addAutomatedBackupJobsForGroupLinks(newDObj,o365AccountId,policyVsAudit);
				O365BackupUtil.runPolicyThroughFilter(o365AccountId, policyVsAudit, true);
			} catch (DataAccessException e) {
				e.printStackTrace();
			}
		}
		LogWriter.office365.info("Completed enumerating group links in tenant: " + o365AccountId);
	}

	/**
	 * Pages through the owners or members of one security group, 500 per request, and records each
	 * entry whose userPrincipalName matches a mailbox's primary SMTP address. Any exception,
	 * including a missing tenant row that leaves tenantId null so parseLong throws, sets
	 * enumerationFailed and stops the listing.
	 */
	public void getSecurityGroupLink(String groupGuid, boolean owners) {
		try {
			String tenantId = null;
			String ownersOrMembers = owners == true ? "owners" : "members";
			// 1 = owner link, 2 = member link
			int memberType = owners == true ? 1 : 2;
			SelectQuery query = new SelectQueryImpl(
					Table.getTable("AzureTenantConfiguration"));
			query.addSelectColumn(new Column("AzureTenantConfiguration", "*"));
			Criteria criteria = new Criteria(Column.getColumn("AzureTenantConfiguration",
					"O365_ACCOUNT_ID"), o365AccountId, QueryConstants.EQUAL);
			query.setCriteria(criteria);
			DataObject obj = CommonUtil.getPersistence().get(query);
			Iterator<?> iterator = obj.getRows("AzureTenantConfiguration");
			// If several tenant rows match, the last one read supplies the tenant ID.
			while (iterator.hasNext()) {
				Row customAttrRow = (Row) iterator.next();
				tenantId = customAttrRow.get("TENANT_ID").toString();

			}
			String skipToken = "";
			String nextLink = "";
			HttpResponse httpResponse;
			HashMap hashMap = null;
			JSONObject groupMemberDetails;
			do {
				hashMap = new HashMap<>();
				// The first request has no skiptoken; later requests send the one cut from the
				// previous response's next link.
				if (skipToken != "") {
					hashMap.put("$skiptoken", skipToken);
				}
				hashMap.put("$top", "500");
				httpResponse = RequestHandler.makeRequest(
						AccessTokenManager.getServiceRoot(Long.parseLong(tenantId)) + "/groups/" + groupGuid + "/"
								+ ownersOrMembers,
						AccessTokenManager.getAccessToken(Long.parseLong(tenantId)), "GET", null, hashMap, null);
				String string = EntityUtils.toString(httpResponse.getEntity());
				groupMemberDetails = new JSONObject(string);

				if (httpResponse.getStatusLine().getStatusCode() == 200) {
					JSONArray groupMembers = groupMemberDetails.getJSONArray("value");
					for (int i = 0; i < groupMembers.length(); i++) {
						JSONObject groupMember = groupMembers.getJSONObject(i);

						String memberGuid = null;
						// Entries without userPrincipalName are skipped.
						if (groupMember.has("userPrincipalName")) {
							query = new SelectQueryImpl(Table.getTable("RMPO365Mailboxes"));
							query.addSelectColumn(new Column("RMPO365Mailboxes", "MAILBOX_ID"));
							query.addSelectColumn(new Column("RMPO365Mailboxes", "GUID"));
							criteria = new Criteria(
									Column.getColumn("RMPO365Mailboxes", "PRIMARY_SMTP_ADDRESS"),
									groupMember.get("userPrincipalName").toString(), QueryConstants.EQUAL);
							// Archive mailbox rows are excluded from the address match, and the
							// first remaining row supplies the member GUID.
							criteria = criteria.and(new Criteria(
									Column.getColumn("RMPO365Mailboxes", "MAILBOX_TYPE"),
									O365Constants.RecipientType.ArchiveMailbox.ordinal(), QueryConstants.NOT_EQUAL));

							query.setCriteria(criteria);
							obj = CommonUtil.getPersistence().get(query);
							if (!obj.isEmpty()) {
								Row mailboxGuidRow = obj.getFirstRow("RMPO365Mailboxes");
								memberGuid = mailboxGuidRow.get("GUID").toString();
								updateGroupLink(groupGuid, memberGuid, memberType);
							}
						}
					}

					// Each successful page is flushed with its backup jobs, so a later failure
					// does not lose links already found.
					CommonUtil.getPersistence().add(newDObj);
					O365BackupUtil.addAutomatedBackupJobsForGroupLinks(newDObj,o365AccountId,policyVsAudit);
					newDObj = new WritableDataObject();
				} else if (httpResponse.getStatusLine().getStatusCode() != 404) {
					// A group that no longer exists (404) has no links left to keep.
					throw new Exception("Unexpected status while listing " + ownersOrMembers + " of group "
							+ groupGuid + ": " + httpResponse.getStatusLine().getStatusCode());
				}
				// After a 404 nothing is marked as seen, so that group's stored links stay in the
				// maps for updateDeletedLinks.
				if (!groupMemberDetails.has("@odata.nextLink")) {
					break;
				}
				// Next page: take the skiptoken value from the next link
				nextLink = groupMemberDetails.get("@odata.nextLink").toString();
				// skiptoken= is 10 characters, so the token starts right after it, e.g. a link
				// ending in skiptoken=ABC yields ABC.
				skipToken = nextLink.substring(nextLink.indexOf("skiptoken=") + 10);

			} while (groupMemberDetails.has("@odata.nextLink"));
		} catch (Exception e) {
			// Marks the whole run as incomplete so run skips deleting stale links.
			enumerationFailed = true;
			LogWriter.office365
					.info("Exception while updating security group links: " + LogWriter.getStackTrace(e));

		}

	}

	/**
	 * Records one observed link: a stored link is removed from the matching existing map so it
	 * survives deletion, and a new one is queued as a row with generated values. memberType 2 uses
	 * the member map; any other value uses the owner map.
	 */
	public void updateGroupLink(String mailboxGuid, String memberGuid, int memberType) throws Exception {
		if (recipientGuidVsMbxId.containsKey(memberGuid) && recipientGuidVsMbxId.containsKey(mailboxGuid)) {
			long mailboxId = recipientGuidVsMbxId.get(mailboxGuid);
			long linkId = recipientGuidVsMbxId.get(memberGuid);
			LinkIdentifier linkIdentifier = new LinkIdentifier(mailboxId, linkId);
			if (memberType == 2) {
				if (!existingMemberLinks.containsKey(linkIdentifier)) {
					Row addRow = new Row("RMPO365GroupLinks");
					DataAccess.generateValues(addRow);
					addRow.set("MAILBOX_ID", mailboxId);
					addRow.set("LINK_ID", linkId);
					addRow.set("LINK_TYPE", memberType);
					newDObj.addRow(addRow);
					++membersCount;
					// With this counter, the 10th, 20th and every later multiple of ten new link
					// flush the buffer and add backup jobs for those rows.
					if (membersCount % 10 == 0) {
						CommonUtil.getPersistence().add(newDObj);
						O365BackupUtil.addAutomatedBackupJobsForGroupLinks(newDObj,o365AccountId,policyVsAudit);
						newDObj = new WritableDataObject();
					}
				} else {
					existingMemberLinks.remove(linkIdentifier);
				}
			} else {
				if (!existingOwnerLinks.containsKey(linkIdentifier)){
					Row addRow = new Row("RMPO365GroupLinks");
					DataAccess.generateValues(addRow);
					addRow.set("MAILBOX_ID", mailboxId);
					addRow.set("LINK_ID", linkId);
					addRow.set("LINK_TYPE", memberType);
					newDObj.addRow(addRow);
					++membersCount;
					if (membersCount % 10 == 0) {
						CommonUtil.getPersistence().add(newDObj);
						O365BackupUtil.addAutomatedBackupJobsForGroupLinks(newDObj,o365AccountId,policyVsAudit);
						newDObj = new WritableDataObject();
					}
				} else {
					existingOwnerLinks.remove(linkIdentifier);
				}
			}

		} else {
			LogWriter.office365
					.severe("Can't find user: " + memberGuid + ", type: " + memberType + ", ignoring..!!");
		}
	}

	/**
	 * Deletes by UNIQUE_ID every stored link of either type not seen in this run, and the join on
	 * LINK_ID limits deletion to links whose linked mailbox belongs to this tenant.
	 */
	private void updateDeletedLinks() throws Exception {
		LogWriter.office365.info("Updating deleted links for tenant: " + o365AccountId);
		if (existingMemberLinks.size() > 0 || existingOwnerLinks.size() > 0) {
			DeleteQuery deleteQuery = new DeleteQueryImpl("RMPO365GroupLinks");
			Join join = new Join("RMPO365GroupLinks", "RMPO365Mailboxes",
					new String[] { "LINK_ID" },
					new String[] { "MAILBOX_ID" }, Join.INNER_JOIN);
			deleteQuery.addJoin(join);
			Criteria criteria = new Criteria(
					Column.getColumn("RMPO365GroupLinks", "UNIQUE_ID"),
					existingMemberLinks.values().toArray(new Long[0]), QueryConstants.IN);
			criteria = criteria.or(new Criteria(
					Column.getColumn("RMPO365GroupLinks", "UNIQUE_ID"),
					existingOwnerLinks.values().toArray(new Long[0]), QueryConstants.IN));
			criteria = criteria.and(new Criteria(
					Column.getColumn("RMPO365Mailboxes", "O365_ACCOUNT_ID"), o365AccountId, QueryConstants.EQUAL));
			deleteQuery.setCriteria(criteria);
			DataAccess.delete(deleteQuery);
		}
		LogWriter.office365.info("Completed updating deleted links for tenant: " + o365AccountId);
	}

	/**
	 * Loads this tenant's links, joined on LINK_ID to the linked mailbox's account; LINK_TYPE 1
	 * goes to the owner map and every other value to the member map.
	 */
	private void fillExistingLinks() throws DataAccessException {
		SelectQuery mailboxQuery = new SelectQueryImpl(
				Table.getTable("RMPO365GroupLinks"));
		mailboxQuery.addSelectColumn(Column.getColumn("RMPO365GroupLinks", "*"));
		Join join = new Join("RMPO365GroupLinks", "RMPO365Mailboxes",
				new String[] { "LINK_ID" },
				new String[] { "MAILBOX_ID" }, Join.INNER_JOIN);
		mailboxQuery.addJoin(join);
		Criteria accountIdCriteria = new Criteria(
				Column.getColumn("RMPO365Mailboxes", "O365_ACCOUNT_ID"),
				o365AccountId, QueryConstants.EQUAL);
		mailboxQuery.setCriteria(accountIdCriteria);
		DataObject dObj = CommonUtil.getPersistence().get(mailboxQuery);
		if (!dObj.isEmpty()) {
			Iterator<?> rowIterator = dObj.getRows("RMPO365GroupLinks");
			while (rowIterator.hasNext()) {
				Row row = (Row) rowIterator.next();
				LinkIdentifier linkIdentifier = new LinkIdentifier(
						(long) row.get("MAILBOX_ID"),
						(long) row.get("LINK_ID"));
				if ((int) row.get("LINK_TYPE") == 1) {
					existingOwnerLinks.put(linkIdentifier,
							(long) row.get("UNIQUE_ID"));
				} else {
					existingMemberLinks.put(linkIdentifier,
							(long) row.get("UNIQUE_ID"));
				}
			}
		}
	}
	
	/**
	 * Collects this tenant's automation policies that have a BACKUP_ID and whose criteria include
	 * the groups field, mapping each policy ID to what addAutomationPolicyAuditInfo returns for
	 * it. An exception is logged and the entries gathered so far are returned, so the map may be
	 * partial or empty but is never null.
	 */
	private HashMap<Long, Long> intializePolicyVsAudit() {
		HashMap<Long, Long> map = new HashMap<Long, Long>();
		try {
			Criteria o365AccountVsPolicyCriteria = new Criteria(new Column(
					"RMPExchangeBackupVsAutoPolicy",
					"ACCOUNT_ID"), o365AccountId, QueryConstants.EQUAL);
			o365AccountVsPolicyCriteria = o365AccountVsPolicyCriteria
					.and(new Criteria(new Column("RMPExchangeBackupVsAutoPolicy",
							"BACKUP_ID"), null, QueryConstants.NOT_EQUAL));
			DataObject o365AccountVsPolicyDobj = CommonUtil.getPersistence()
					.get("RMPExchangeBackupVsAutoPolicy", o365AccountVsPolicyCriteria);
			Iterator<?> iterator = o365AccountVsPolicyDobj
					.getRows("RMPExchangeBackupVsAutoPolicy");
			while (iterator.hasNext()) {
				Row row = (Row) iterator.next();
				long policyId = (long) row.get("POLICY_ID");
				if (O365BackupUtil.isGroupsFieldInCriteria(policyId)) {
					map.put(policyId, AutomationSettingsUtil.addAutomationPolicyAuditInfo(policyId, 1L));
				}
			}
		} catch (Exception e) {
			LogWriter.office365.severe("Exception Occurred while intializing PolicyVsAuditId Info: " + e);
		}
		return map;
	}

}
