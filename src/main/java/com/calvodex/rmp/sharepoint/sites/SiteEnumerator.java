/*
 * Reconciles a tenant's SharePoint and OneDrive sites with the RMPSPSites and RMPSPSiteCollections
 * tables. doWork loads the account's stored rows into in-memory lists. startEnumeration then runs
 * two threads that call SPManagedNative.getSites, one per site type, and hands each thread this
 * enumerator. updateSite takes each matched site out of those lists, updates changed rows and
 * batches new ones into newDobj; whatever stays in the lists afterwards is marked deleted. Unless
 * there is no internet connection, doWork's finally block persists the batch, adds automated
 * backup jobs and runs policies, whether or not enumeration succeeded.
 */
package com.calvodex.rmp.sharepoint.sites;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.rmp.automation.AutomationSettingsUtil;
import com.calvodex.rmp.common.LogWriter;
import com.calvodex.rmp.es.security.ESSecurityUtil;
import com.calvodex.rmp.office365.configuration.TenantConfigurationServer;
import com.calvodex.rmp.server.ServerManager;
import com.calvodex.rmp.sharepoint.SPConstants;
import com.calvodex.rmp.sharepoint.SPManagedNative;
import com.calvodex.rmp.sharepoint.backup.SPBackupUtil;
import com.calvodex.rmp.sharepoint.beans.SPTenant;
import com.calvodex.rmp.sharepoint.beans.Site;
import com.calvodex.rmp.sharepoint.beans.SiteCollection;
import com.calvodex.rmp.sharepoint.beans.manager.SPAccountManager;
import com.calvodex.rmp.sharepoint.beans.manager.SiteManager;
import com.calvodex.rmp.sharepoint.configuration.SPConfigurationServer;
import com.calvodex.rmp.util.RMPAuditHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Each instance holds the state of one run: the cached stored rows, the pending batch of new sites
 * and the counters.
 */
public class SiteEnumerator implements Runnable {
	private SPTenant spTenant;
	private Long spAccountId;
	private JSONObject tenantParams;
	/**
	 * Pending new RMPSPSites rows. updateSite flushes and replaces it every 5000 new sites, and
	 * the remainder is added in doWork's finally block.
	 */
	private DataObject newDobj;
	/**
	 * Set only on failure: no internet gives envErrorMsg, an exception gives statusMsg, and a
	 * later failure overwrites an earlier one.
	 */
	JSONObject connectionStatus;
	/**
	 * Counts only newly added sites and drives the 5000-row flush.
	 */
	private int sitesCount = 0;
	/**
	 * Counts every enumerated site, new or already stored; getSitesCount returns this value.
	 */
	private int allSitesCount = 0;

	/**
	 * Stored SITE_TYPE 0 sites not yet seen in this run. Each match is removed, so the leftovers
	 * are sites that were not reported.
	 */
	private List<Site> spSitesInDb = new ArrayList<>();
	/**
	 * Same as spSitesInDb, for every other SITE_TYPE.
	 */
	private List<Site> odSitesInDb = new ArrayList<>();
	/**
	 * GUID lookup cache. Newly inserted collections are appended, so later sites in the same
	 * collection reuse their id.
	 */
	private List<SiteCollection> siteCollectionsInDb = new ArrayList<>();
	/**
	 * Stored collection ids not yet seen; leftovers are marked deleted. New collections are never
	 * added here.
	 */
	private List<Long> siteCollectionIdsInDb = new ArrayList<>();
	private boolean firstTimeEnumeration;
	/**
	 * Maps a policy id to the audit id created for it; every backup-job call in this run receives
	 * it.
	 */
	HashMap<Long, Long> policyVsAudit = null;

	public SiteEnumerator(Long spAccountId, JSONObject tenantParams, boolean firstTimeEnumeration) {
		this.spTenant = SPAccountManager.getCollectionManager().getSPTenant(spAccountId);
		this.spAccountId = spAccountId;
		this.tenantParams = tenantParams;
		this.newDobj = new WritableDataObject();
		this.firstTimeEnumeration = firstTimeEnumeration;
		// Runs at construction, so audit entries are created even when doWork later returns early
		// for lack of internet.
		policyVsAudit = intializePolicyVsAudit();
	}

	public void run() {
		try {
			// Exceptions are only printed here; otherwise failures show only in connectionStatus
			// and the log.
			doWork();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Takes the per-tenant enumeration lock. If it is already held, nothing is enumerated, but the
	 * finally block still persists and runs policies; the lock is released only if this run took it.
	 */
	private void doWork() throws Exception {
		// Returns before the lock and the finally block, so nothing is persisted and no policy
		// runs.
		if (!ServerManager.isInternetConnected()) {
			connectionStatus = new JSONObject().put("envErrorMsg", "rmp.o365.configuration.no_internet");
			return;
		}
		LogWriter.sharepoint.info("Started enumerating sites for tenant: " + spAccountId);
		boolean isSiteEnumerationSuccessful = false;
		boolean lockAcquired = false;
		try {
			lockAcquired = spTenant.acquireSiteEnumerationLock();
			if (lockAcquired) {
				spTenant.registerSiteEnumerator(this);
				fillExistingSiteCollectionsAndSites();
				startEnumeration();
				isSiteEnumerationSuccessful = true;
			}
		} catch (Exception e) {
			LogWriter.sharepoint.severe("Exception in SiteEnumerator::doWork - " + LogWriter.getStackTrace(e));
			connectionStatus = new JSONObject().put("statusMsg", e.getMessage());
		} finally {
			try {
				// Persists the rows collected so far even after a failed or partial enumeration,
				// so the sites found are kept.
				CommonUtil.getPersistence().add(newDobj);
				// Unseen sites are marked deleted only after a complete run. After a failure the
				// leftover lists still hold sites that were never reached, and those would be
				// flagged. On a first run the lists are empty anyway.
				if (isSiteEnumerationSuccessful && !firstTimeEnumeration) {
					markDeletedSiteCollectionsAndSites();
				}
				// Add Automated Backup Jobs For The Newly Added Sites
				SPBackupUtil.addAutomatedBackupJobs(newDobj, spAccountId, policyVsAudit);
				
				// Shares one try with the steps above, so it is skipped if persisting or adding
				// backup jobs throws.
				SPBackupUtil.runPolicyThroughFilter(spAccountId, policyVsAudit);
			} catch (Exception e) {
				LogWriter.sharepoint.severe("Exception in SiteEnumerator::doWork finally - " + LogWriter.getStackTrace(e));
				connectionStatus = new JSONObject().put("statusMsg", e.getMessage());
			}
			// Outside the inner try, so it runs even if persisting failed.
			SiteManager.registerAllSites();
			SiteManager.registerAllSiteCollections();
			// A run that did not take the lock must not release the lock held by another run.
			if (lockAcquired) {
				spTenant.releaseSiteEnumerationLock();
			}
		}
		LogWriter.sharepoint.info("Site Enumeration of " + this.spAccountId + " has finished running and unlocked");
	}

	private void fillExistingSiteCollectionsAndSites() throws Exception {
		
		// A first run keeps the caches empty, so every reported site is inserted and nothing is
		// marked deleted.
		if (firstTimeEnumeration) {
			return;
		}
		
		// Loads all of the account's collections, including ones already flagged deleted, so a
		// collection that reappears can be undeleted.
		Criteria criteria = new Criteria(Column.getColumn("RMPSPSiteCollections", "SP_ACCOUNT_ID"), spAccountId, QueryConstants.EQUAL);
		DataObject dObj = getSiteCollectionDO(criteria);
		if (!dObj.isEmpty()) {
			Iterator itr = dObj.getRows("RMPSPSiteCollections");
			while (itr.hasNext()) {
				Row stsRow = (Row) itr.next();
				this.siteCollectionsInDb.add(new SiteCollection((long) stsRow.get("SITE_COLLECTION_ID"),(String) stsRow.get("GUID"), (boolean) stsRow.get("IS_DELETED")));
				this.siteCollectionIdsInDb.add((long) stsRow.get("SITE_COLLECTION_ID"));
			}
		}

		criteria = new Criteria(Column.getColumn("RMPSPSites", "SP_ACCOUNT_ID"), spAccountId, QueryConstants.EQUAL);
		dObj = getSiteDO(criteria);
		
		if (!dObj.isEmpty()) {
			Iterator itr = dObj.getRows("RMPSPSites");
			while (itr.hasNext()) {
				Row stsRow = (Row) itr.next();
				// Sites are split by SITE_TYPE so that getSite scans only the list for the type
				// being reported.
				if ((int) stsRow.get("SITE_TYPE") == 0) {
					this.spSitesInDb.add(new Site((long) stsRow.get("SITE_ID"),
						(String) stsRow.get("GUID"),(String) stsRow.get("PARENT_GUID"),(long) stsRow.get("SITE_COLLECTION_ID"),(boolean) stsRow.get("IS_DELETED"),(String) stsRow.get("TITLE"),(String) stsRow.get("SITE_URL")));
				} else {
					this.odSitesInDb.add(new Site((long) stsRow.get("SITE_ID"),
						(String) stsRow.get("GUID"),(String) stsRow.get("PARENT_GUID"),(long) stsRow.get("SITE_COLLECTION_ID"),(boolean) stsRow.get("IS_DELETED"),(String) stsRow.get("TITLE"),(String) stsRow.get("SITE_URL")));
				}
			}
		}
		LogWriter.sharepoint.info("SiteEnumerator::fillExistingSiteCollectionsAndSites, Existing Site Collections count = " + this.siteCollectionIdsInDb.size() + ", Existing Sites Count = " + (this.spSitesInDb.size() + this.odSitesInDb.size()));
	}

	private Site getSite(String siteId, long siteCollectionId, int siteType) {
		// Linear scan. The GUID is compared ignoring case and the collection id must also match,
		// so the same GUID under another collection counts as a different site.
		List<Site> sitesInDb = siteType == 0 ? this.spSitesInDb : this.odSitesInDb;
		for (Site siteInDb : sitesInDb) {
			if (siteInDb.guid.equalsIgnoreCase(siteId) && siteInDb.siteCollectionId == siteCollectionId) {
				return siteInDb;
			}
		}
		return null;
	}

	private SiteCollection getSiteCollection(String siteCollectionGuid) {
		// Matches on GUID alone, ignoring case; the first match wins.
		for (SiteCollection siteCollection : this.siteCollectionsInDb) {
			if (siteCollection.guid.equalsIgnoreCase(siteCollectionGuid)) {
				return siteCollection;
			}
		}
		return null;
	}

	private void startEnumeration() throws Exception {
		SiteEnumerator siteEnumerator = this;
		String filePath = null;
		// Credentials are read from the account configuration only when the caller did not supply
		// them; otherwise CLIENT_ID from the params names the certificate folder.
		if(!this.tenantParams.has("ADMIN_CENTER_URL")) {
			DataObject dObj = SPConfigurationServer.getSPAccountDo(spAccountId);
			Row row = dObj.getFirstRow("RMPO365AccountConfiguration");
			this.tenantParams.put("ADMIN_CENTER_URL", row.get("SHAREPOINT_ADMIN_CENTER_URL").toString());
			this.tenantParams.put("PASSWORD", row.get("PASSWORD").toString());
			this.tenantParams.put("USERNAME", row.get("ACCOUNT_NAME"));
			this.tenantParams.put("CLIENT_ID", row.get("CLIENT_ID") != null ? row.get("CLIENT_ID").toString() : null);
			this.tenantParams.put("CLIENT_SECRET", row.get("CLIENT_SECRET") != null ? row.get("CLIENT_SECRET").toString() : null);
			// CLIENT_ID also names the folder under AZUREAPP_CERT_PATH that holds azureapp.pfx;
			// the path is joined with backslashes.
			filePath = row.get("CLIENT_ID") != null ? row.get("CLIENT_ID").toString() : null;
		}
		else
			filePath = this.tenantParams.getString("CLIENT_ID");
		// Only the first account entry for the username supplies the tenant name and certificate
		// password; an empty array makes getJSONObject(0) throw.
		JSONArray accDetails = 
				TenantConfigurationServer.getO365AccountsDetailsbyName(this.tenantParams.getString("USERNAME"), true);
		this.tenantParams.put("TENANT_NAME", 
				accDetails.getJSONObject(0).getString("O365_ACCOUNT"));
		this.tenantParams.put("PFX_PATH",
				ESSecurityUtil.AZUREAPP_CERT_PATH + "\\" +
				filePath + "\\" +"azureapp.pfx");
		this.tenantParams.put("CERT_PASSWORD", accDetails.getJSONObject(0).getString("PFX_PASSWORD"));
		String certThumbPrint = SPConfigurationServer.getCertThumbPrintUsingSPAccountId(this.spAccountId);
				// The stored thumbprint is passed to isPFXFileLoaded and replaced by its return
				// value, which is what the native calls receive.
				certThumbPrint = SPConfigurationServer.isPFXFileLoaded(this.spAccountId, filePath, ESSecurityUtil.AZUREAPP_CERT_PATH + "\\"+
				filePath + "\\" + "azureapp.pfx" , accDetails.getJSONObject(0).getString("PFX_PASSWORD"), certThumbPrint);
		this.tenantParams.put("CERT_THUMBPRINT", certThumbPrint);
		String adminCentreUrl = this.tenantParams.getString("ADMIN_CENTER_URL");
		// A one-element array so the lambdas can write to it. Both threads share it, so if both
		// fail, the message written last wins.
		final String[] errorMsg = new String[1];
		Thread.UncaughtExceptionHandler uncaughtExceptionHandler = (thread, throwable) -> errorMsg[0] = throwable.getMessage();
		// Each thread is handed this enumerator; updateSite is synchronized so that calls from the
		// two threads do not interleave on the shared lists and counters.
		Thread thread2 = new Thread(() -> SPManagedNative.getSites(tenantParams, adminCentreUrl, SPConstants.SiteType.OneDrive.ordinal(), siteEnumerator));
		thread2.setUncaughtExceptionHandler(uncaughtExceptionHandler);
		thread2.start();
		Thread thread1 = new Thread(() -> SPManagedNative.getSites(tenantParams, adminCentreUrl, SPConstants.SiteType.SharePoint.ordinal(), siteEnumerator));
		thread1.setUncaughtExceptionHandler(uncaughtExceptionHandler);
		thread1.start();
		// Waits for both threads before checking for errors, so a failure in one does not stop the
		// other.
		thread2.join();
		thread1.join();
		// An empty message counts as no error.
		if (errorMsg[0] != null && !errorMsg[0].isEmpty()) {
			throw new Exception(errorMsg[0]);
		}
	}

	private long updateSiteCollection(String siteCollectionGuid) throws Exception {
		long uvhIdentifier ; 
		SiteCollection siteCollection = getSiteCollection(siteCollectionGuid);
		if (siteCollection != null) {
			uvhIdentifier = siteCollection.siteCollectionUvh;
			// A long argument boxes to Long, so this calls remove(Object) and removes the id by
			// value, which marks the collection as seen.
			this.siteCollectionIdsInDb.remove(uvhIdentifier);
			// A collection that was flagged deleted is undeleted in the database right away.
			if (siteCollection.isDeleted) {
				Criteria criteria = new Criteria(Column.getColumn("RMPSPSiteCollections", "SITE_COLLECTION_ID"), uvhIdentifier, QueryConstants.EQUAL);
				DataObject updateDobj = getSiteCollectionDO(criteria);
				Row updateRow = updateDobj.getFirstRow("RMPSPSiteCollections");
				updateRow.set("IS_DELETED", false);
				updateDobj.updateRow(updateRow);
				CommonUtil.getPersistence().update(updateDobj);
			}
		} else {
			// Inserted at once rather than batched, because the generated SITE_COLLECTION_ID is
			// read back from addRow and the site row needs it.
			DataObject dObj = new WritableDataObject();
			Row addRow = new Row("RMPSPSiteCollections");
			addRow.set("SP_ACCOUNT_ID", spAccountId);
			addRow.set("IS_DELETED", false);
			addRow.set("GUID", siteCollectionGuid);
			dObj.addRow(addRow);
			CommonUtil.getPersistence().add(dObj);
			uvhIdentifier = (long) addRow.get("SITE_COLLECTION_ID");
			// Cached so later sites in this collection find it. It is not added to
			// siteCollectionIdsInDb, so it cannot be marked deleted in this run.
			this.siteCollectionsInDb.add(new SiteCollection(uvhIdentifier, siteCollectionGuid, false));
		}
		return uvhIdentifier;
	}

	/**
	 * Resolves or creates the site collection first, then updates a changed stored site or queues
	 * a new one. It is synchronized because two enumeration threads share this instance, its
	 * lists, the batch and the counters.
	 */
	public synchronized void updateSite(String siteTitle, String siteURL, String guid, String parentGUID, String siteCollectionGuid, int siteType, String templateName, int language) throws Exception {
		long siteCollectionId = updateSiteCollection(siteCollectionGuid);
		Site siteInDb = getSite(guid, siteCollectionId, siteType);
		if (siteInDb != null) {
			// Writes only when the title, the URL or the deleted flag differ, so an unchanged site
			// costs no query.
			if(!siteInDb.title.equals(siteTitle) || siteInDb.isDeleted || !siteInDb.url.equals(siteURL)) {
			Criteria criteria = new Criteria(Column.getColumn("RMPSPSites", "SP_ACCOUNT_ID"), spAccountId, QueryConstants.EQUAL);
			criteria = criteria.and(new Criteria(Column.getColumn("RMPSPSites", "GUID"), guid, QueryConstants.EQUAL));
			criteria = criteria.and(new Criteria(Column.getColumn("RMPSPSites", "SITE_COLLECTION_ID"), siteCollectionId, QueryConstants.EQUAL));
			DataObject updateDobj = getSiteDO(criteria);
			Row updateRow = updateDobj.getFirstRow("RMPSPSites");
			updateRow.set("IS_DELETED", false);
			updateRow.set("TITLE", siteTitle);
			updateRow.set("SITE_URL",siteURL);

			updateDobj.updateRow(updateRow);
			
			CommonUtil.getPersistence().update(updateDobj);
			
			}	
			// Counted and taken out of the cache whether or not it changed, so it is not marked
			// deleted later.
			this.allSitesCount++;
			if (siteType == 0) {
				this.spSitesInDb.remove(siteInDb);
			} else {
				this.odSitesInDb.remove(siteInDb);
			}
		} 
		else {
			Row addRow = new Row("RMPSPSites");
			// Generated column values are filled here, before the row joins the batch.
			DataAccess.generateValues(addRow);
			addRow.set("SP_ACCOUNT_ID", spAccountId);
			addRow.set("TITLE", siteTitle);
			addRow.set("IS_DELETED", false);
			addRow.set("SITE_URL", siteURL);
			addRow.set("SITE_TYPE", siteType);
			addRow.set("GUID", guid);
			addRow.set("PARENT_GUID", parentGUID);
			addRow.set("SITE_COLLECTION_ID", siteCollectionId);
			// Template and language are written only when at least one is given; a null template
			// with a nonzero language still writes both.
			if(templateName != null || language != 0) {
				addRow.set("TEMPLATE_NAME", templateName);
				addRow.set("LANGUAGE", language);
			}
			this.newDobj.addRow(addRow);
			this.sitesCount++;
			this.allSitesCount++;
			// Example: with 12,000 new sites, flushes happen at the 5,000th and the 10,000th, each
			// adding backup jobs for that batch; the last 2,000 are added in doWork's finally
			// block.
			if (this.sitesCount % 5000 == 0) {
				CommonUtil.getPersistence().add(newDobj);
				SPBackupUtil.addAutomatedBackupJobs(newDobj, spAccountId, policyVsAudit);
				this.newDobj = new WritableDataObject();
			}
		}
	}

	private void markDeletedSiteCollectionsAndSites() throws Exception {
		// Any site that updateSite did not remove is treated as gone.
		List<Long> deletedSitesIds = new ArrayList<>();
		for (Site site : this.spSitesInDb) {
			deletedSitesIds.add(site.siteUvh);
		}
		for (Site site : this.odSitesInDb) {
			deletedSitesIds.add(site.siteUvh);
		}
		updateDeletedSitesDO(deletedSitesIds);
		updateDeletedSiteCollectionsDO(this.siteCollectionIdsInDb);
	}

	private DataObject getSiteDO(Criteria criteria) throws Exception {
		SelectQuery o365AccountQuery = new SelectQueryImpl(Table.getTable("RMPSPSites"));
		o365AccountQuery.addSelectColumn(Column.getColumn("RMPSPSites", "*"));
		o365AccountQuery.setCriteria(criteria);
		return CommonUtil.getPersistence().get(o365AccountQuery);
	}

	private DataObject getSiteCollectionDO(Criteria criteria) throws Exception {
		SelectQuery o365AccountQuery = new SelectQueryImpl(Table.getTable("RMPSPSiteCollections"));
		o365AccountQuery.addSelectColumn(Column.getColumn("RMPSPSiteCollections", "*"));
		o365AccountQuery.setCriteria(criteria);
		return CommonUtil.getPersistence().get(o365AccountQuery);
	}

	private void updateDeletedSitesDO(List<Long> deletedSitesIds) throws Exception {
		LogWriter.sharepoint.info("Deleted Site IDs = "+ deletedSitesIds.toString());
		// Skipped when nothing is left, so no IN criteria is built from an empty list.
		if (deletedSitesIds.size() > 0) {
			UpdateQuery updateQuery = new UpdateQueryImpl("RMPSPSites");
			updateQuery.setUpdateColumn("IS_DELETED", true);
			Criteria criteria = new Criteria(Column.getColumn("RMPSPSites", "SP_ACCOUNT_ID"), spAccountId, QueryConstants.EQUAL);
			// IN is used with an array of ids, so one statement updates all leftover sites
			// of this account.
			criteria = criteria.and(new Criteria(Column.getColumn("RMPSPSites", "SITE_ID"), deletedSitesIds.toArray(), QueryConstants.IN));
			updateQuery.setCriteria(criteria);
			CommonUtil.getPersistence().update(updateQuery);
			
			try {
	        	// Looks for the account's policy rows with no BACKUP_ID; only the first such row
	        	// is used.
	        	Criteria deleteCriteria = new Criteria(new Column("RMPSharePointBackupVsAutoPolicy", "SP_ACCOUNT_ID"), spAccountId, QueryConstants.EQUAL);
	        	deleteCriteria = deleteCriteria.and(new Criteria(new Column("RMPSharePointBackupVsAutoPolicy", "BACKUP_ID"), null, QueryConstants.EQUAL));
	        	DataObject backupVsAutoPolicyDobj = CommonUtil.getPersistence().get("RMPSharePointBackupVsAutoPolicy",deleteCriteria);
	        	if(!backupVsAutoPolicyDobj.isEmpty()) {
	        		Row row = backupVsAutoPolicyDobj.getFirstRow("RMPSharePointBackupVsAutoPolicy");
					long policyId = (long)row.get("POLICY_ID");
					Criteria policyCriteria = new Criteria(new Column("RMPBackupAutomationPolicy", "POLICY_ID"), policyId, QueryConstants.EQUAL);
					DataObject dobj = CommonUtil.getPersistence().get("RMPBackupAutomationPolicy",policyCriteria);
		        	Row deletePolicyRow = dobj.getFirstRow("RMPBackupAutomationPolicy");
					// Sites are removed from the backup objects only when the policy is enabled.
					if ((Boolean)deletePolicyRow.get("IS_ENABLED")) {
		        			String organizationName = SPConfigurationServer.getSPAccountDetails(this.spAccountId, false).getString("TENANT_NAME");
		        			// The audit entry starts as Failed and is set to Success only after
		        			// the deletion returns, so a deletion that throws leaves it Failed.
		        			long auditId = SPConstants.fillAuditDetails(RMPAuditHandler.RMP_SETTINGS.longValue(), AutomationSettingsUtil.getPolicyName(policyId)+ " (" +organizationName+")", 103, "Failed");
		        			SPBackupUtil.deleteSitesFromSPBackupObjects(deletedSitesIds);
		        			RMPAuditHandler.updateAuditDetails(auditId, "Success", null);
		        			

	        	}
	        	}
	        	
	        }catch(Exception e) {
	        	// Logged and swallowed, so the sites stay flagged deleted and site collections are
	        	// still processed afterwards.
	        	LogWriter.sharepoint.severe("Unable To Delete Sites From SPBackupObjects: " + LogWriter.getStackTrace(e));
	        }
		}
		
	}

	private void updateDeletedSiteCollectionsDO(List<Long> deletedSiteCollectionsIds) throws Exception {
		// Uses the field rather than the parameter; markDeletedSiteCollectionsAndSites passes that
		// same list.
		LogWriter.sharepoint.info("Deleted Site Collection IDs = "+ this.siteCollectionIdsInDb.toString());
		if (this.siteCollectionIdsInDb.size() > 0) {
			UpdateQuery updateQuery = new UpdateQueryImpl("RMPSPSiteCollections");
			updateQuery.setUpdateColumn("IS_DELETED", true);
			Criteria criteria = new Criteria(Column.getColumn("RMPSPSiteCollections", "SP_ACCOUNT_ID"), spAccountId, QueryConstants.EQUAL);
			criteria = criteria.and(new Criteria(Column.getColumn("RMPSPSiteCollections", "SITE_COLLECTION_ID"), deletedSiteCollectionsIds.toArray(), QueryConstants.IN));
			updateQuery.setCriteria(criteria);
			CommonUtil.getPersistence().update(updateQuery);
		}
	}
	
	// Creates an audit entry for each automation policy linked to this account
		private HashMap<Long, Long> intializePolicyVsAudit() {
			// If a query or audit call fails part way, the map built so far is returned. A policy
			// id that appears in more than one row keeps the last audit id.
			HashMap<Long, Long> map = new HashMap<Long, Long>();
			try {
				Criteria sharepointVsPolicyCriteria = new Criteria(new Column("RMPSharePointBackupVsAutoPolicy", "SP_ACCOUNT_ID"), spAccountId, QueryConstants.EQUAL);
				// NOT_EQUAL paired with a null BACKUP_ID picks the policy rows that do have a
				// backup id.
				sharepointVsPolicyCriteria = sharepointVsPolicyCriteria.and(new Criteria(new Column("RMPSharePointBackupVsAutoPolicy", "BACKUP_ID"), null, QueryConstants.NOT_EQUAL));
				DataObject sharepointVsPolicyDobj = CommonUtil.getPersistence().get("RMPSharePointBackupVsAutoPolicy",sharepointVsPolicyCriteria);
				Iterator iterator = sharepointVsPolicyDobj.getRows("RMPSharePointBackupVsAutoPolicy");
				while(iterator.hasNext()) {
					Row row = (Row)iterator.next();
					long policyId = (long)row.get("POLICY_ID");
					// Auditing Policy - SP Sites New Policy Information
					map.put(policyId, AutomationSettingsUtil.addAutomationPolicyAuditInfo(policyId, 2L)); 
				}
			
			}
			catch(Exception e) {
				LogWriter.sharepoint.severe("Exception Occurred while intializing PolicyVsAuditId Info: " + e);
			}
			return map;
		}

		
		public int getSitesCount () {
			// Counts both new and already stored sites seen so far.
			return this.allSitesCount;
		}
}
