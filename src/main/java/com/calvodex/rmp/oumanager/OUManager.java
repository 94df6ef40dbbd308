/*
 * Reads and updates the RMPOUInfo table of organizational units for a domain through persistence
 * queries, mapping between OU GUIDs, distinguished names and canonical names, and marking OUs for
 * backup. setOuChildren records a backup selection on the listed OUs and, unless the selection is
 * partial, on every OU beneath them found by canonical-name prefix; for backup-settings calls it
 * then flips the IsBackupSet bit in the domain's RMPObjCurrentInfo table for the objects in those
 * OUs. An OU move runs through ouChangeLocationUpdate, which loads all OU rows of the domain into
 * one DataObject. objectLocationUpdater then rewrites object DNs and child OU names level by
 * level, and the OU rows are saved in one update. Most methods catch exceptions, log them and
 * return null, "" or false instead of throwing.
 */
package com.calvodex.rmp.oumanager;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.me.util.RowHelper;
import com.calvodex.rmp.ad.backup.BackupUtil;
import com.calvodex.rmp.ad.backup.OuConfig;
import com.calvodex.rmp.common.LogWriter;
import com.calvodex.rmp.constants.OuSelectionType;
import com.calvodex.rmp.constants.RMPCommonFlags;
import com.calvodex.rmp.dataobjects.LdapAttribute;
import com.calvodex.rmp.db.dbutil.DBUtil;
import com.calvodex.rmp.util.LdapUtil;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.UUID;
import java.util.logging.Level;

import org.json.JSONObject;

/**
 * This class is responsible for handling all the database operations with respect to RMPOUInfo.
 *
 */
public class OUManager {
	
	/**
	 * Holds the criteria last built by initializeCriteria; each call replaces it, and the other
	 * methods that filter by domain build their own local criteria instead.
	 */
	Criteria criteria;
	
	/** 
	 * Function to get the OUs depending on the domain id and parent guid
	 * @param domainId
	 * @param parentGuid returns a DataObject
	 */
	public DataObject getOUs(long domainId, String parentGuid) {
		// Matches only direct children of parentGuid, since PARENT_GUID holds each OU's immediate
		// parent; a DataObject without rows means no children. On DataAccessException the error is
		// logged and null returned, so null means failure, not an empty result.
		try {
			Criteria criteria = new Criteria(Column.getColumn("RMPOUInfo", "DOMAIN_ID"), domainId, QueryConstants.EQUAL);
				criteria = criteria.and(Column.getColumn("RMPOUInfo", "PARENT_GUID"), parentGuid, QueryConstants.EQUAL);
			DataObject dataObject = CommonUtil.getPersistence().get("RMPOUInfo", criteria);
			return dataObject;
			}
		catch(DataAccessException e){
			e.printStackTrace();
			LogWriter.general.severe(String.format("OUManager.GetOUs %s %s", domainId, e));
		}
		return null;
	}
	
	/**
	 * Returns the distinguished name of the OU with this domain and GUID, using the first row if
	 * several match; null when nothing matches or any exception occurs.
	 */
	public String getOuDn(long domainId, String guid) {
		try {
			SelectQuery sel = new SelectQueryImpl(Table.getTable("RMPOUInfo"));
			Criteria crit = new Criteria(Column.getColumn("RMPOUInfo","DOMAIN_ID"), domainId, QueryConstants.EQUAL);
			crit=crit.and(new Criteria(Column.getColumn("RMPOUInfo","OBJECT_GUID"), guid, QueryConstants.EQUAL));
			sel.addSelectColumn(Column.getColumn("RMPOUInfo","DOMAIN_ID"));
			sel.addSelectColumn(Column.getColumn("RMPOUInfo","OBJECT_GUID"));
			sel.addSelectColumn(Column.getColumn("RMPOUInfo","DISTINGUISHED_NAME"));
			sel.setCriteria(crit);
			DataObject obj=CommonUtil.getPersistence().get(sel);
			if(obj.isEmpty()) return null;
			return obj.getFirstRow("RMPOUInfo").get("DISTINGUISHED_NAME").toString();
		} catch(Exception e) {
			e.printStackTrace();
			LogWriter.general.severe(String.format("OUManager.GetOUName %s %s", domainId, e));
		}
		return null;
	}
	
	/**
	 * Builds a domain filter from a string id, keeps it in the criteria field and returns it so
	 * further conditions can be and-ed onto it.
	 */
	public Criteria initializeCriteria(String domainId) {
		criteria = new Criteria(Column.getColumn("RMPOUInfo", "DOMAIN_ID"),domainId, QueryConstants.EQUAL);
		return criteria;
	}
	
	/**
	 * Maps canonical name to OuConfig for every OU row of the domain; if two rows share a
	 * canonical name, only the one read last is kept. No OUs gives an empty map, but any failure
	 * gives null, so callers must check for null.
	 */
	public static HashMap<String, OuConfig> getOuCache(Long domainId) {
		HashMap<String, OuConfig> ouCache = new HashMap<>();
		try {
			SelectQuery query = new SelectQueryImpl(Table.getTable("RMPOUInfo"));
			Criteria crit = new Criteria(Column.getColumn("RMPOUInfo", "DOMAIN_ID"),domainId, QueryConstants.EQUAL);
			query.setCriteria(crit);
			query.addSelectColumn(Column.getColumn("RMPOUInfo", "*"));
			Iterator<?> rows = CommonUtil.getPersistence().get(query).getRows("RMPOUInfo");
			while(rows.hasNext()) {
				RowHelper row = new RowHelper((Row)rows.next());
				OuConfig ouConfig = new OuConfig(row);
				ouCache.put(ouConfig.canonicalName, ouConfig);
			}
		} catch (Exception e) {
			e.printStackTrace();
			LogWriter.general.severe(String.format("OUManager.getOuCache %s, %s", domainId ,e));
			return null;
		}
		return ouCache;
	}
	
	/**
	 * To update all OUs based on the criteria to be backed up
	 * @param criteria
	 */
	public void updateAllOUs(Criteria criteria) {
		// The caller's criteria is applied as given, so it must carry the domain filter if only
		// one domain is meant. SELECTION_TYPE stores the enum ordinal, so reordering the
		// OuSelectionType constants would change the meaning of stored rows.
		try {
			UpdateQuery updateQuery = new UpdateQueryImpl("RMPOUInfo");
			updateQuery.setUpdateColumn("TO_BACKUP", true);
			updateQuery.setUpdateColumn("SELECTION_TYPE", OuSelectionType.All.ordinal());
			updateQuery.setCriteria(criteria);
			CommonUtil.getPersistence().update(updateQuery);
		} catch (Exception e) {
			e.printStackTrace();
			LogWriter.general.severe(String.format("OUManager.UpdateAllOUs %s", e));
		}
	}
		
	/**
	 * Updates whether the OUs matching the criteria are to be backed up
	 * @param criteria
	 * @param isSelected - false - to exclude from backup
	 */
	public void updateOUs(Criteria criteria, boolean isSelected) {
		// The two-argument form records the selection type as Unknown.
		updateOUs(criteria, isSelected, OuSelectionType.Unknown);
	}
	public void updateOUs(Criteria criteria, boolean isSelected, OuSelectionType ouSelectionType) {
		// Writes isSelected to TO_BACKUP and the ordinal of ouSelectionType to SELECTION_TYPE on
		// all matching rows; failures are only logged, so callers cannot tell whether the update
		// happened.
		try {
			UpdateQuery updateQuery = new UpdateQueryImpl("RMPOUInfo");
			updateQuery.setUpdateColumn("TO_BACKUP", isSelected);
			updateQuery.setUpdateColumn("SELECTION_TYPE", ouSelectionType.ordinal());
			updateQuery.setCriteria(criteria);
			CommonUtil.getPersistence().update(updateQuery);
		} catch (Exception e) {
			e.printStackTrace();
			LogWriter.general.severe(String.format("OUManager.UpdateOUs %s", e));
		}
	}
	
	/**
	 * Converting the DN into GUID
	 * @param domainId
	 * @param dName
	 * @return guid
	 */
	public String getGUIDFromDN(long domainId, String dName) {
		// If the lookup or the row read throws, the error is logged and null returned.
		try {
			Criteria criteria = new Criteria(Column.getColumn("RMPOUInfo", "DOMAIN_ID"), domainId, QueryConstants.EQUAL);
				criteria = criteria.and(Column.getColumn("RMPOUInfo", "DISTINGUISHED_NAME"), dName, QueryConstants.EQUAL);
			DataObject dataObject = CommonUtil.getPersistence().get("RMPOUInfo", criteria);
			Row row = dataObject.getRow("RMPOUInfo");
			return (String) row.get("OBJECT_GUID");
		} catch (Exception e) {
			e.printStackTrace();
			LogWriter.general.severe(String.format("OUManager.GetGUIDFromDN %s %s", domainId, e));
		}
		return null;
	}
	
	/**
	 * Converting the GUIDs into DNs and returns as an arraylist
	 * @param domainId
	 * @param guids
	 * @return list of DNs
	 */
	public ArrayList getDNsFromGuids(long domainId, String[] guids) {
		// Loads all OU rows of the domain once, then resolves each GUID against that in-memory
		// DataObject, so one query serves any number of GUIDs. DNs come back in input order, e.g.
		// ["g2","g1"] gives [DN of g2, DN of g1]; if reading a row fails part way, the DNs
		// collected before it are returned.
		ArrayList dnList = new ArrayList();
		try {
			if (guids == null || guids.length == 0) {
				return dnList;
			}
			Criteria domainIDCriteria = new Criteria(Column.getColumn("RMPOUInfo", "DOMAIN_ID"), domainId, QueryConstants.EQUAL);
			DataObject dataObject = CommonUtil.getPersistence().get("RMPOUInfo", domainIDCriteria);
			for (int i = 0; i < guids.length; i++) {
				Criteria criteria = new Criteria(Column.getColumn("RMPOUInfo", "OBJECT_GUID"), guids[i], QueryConstants.EQUAL);
				Row row = dataObject.getRow("RMPOUInfo", criteria);
				dnList.add((String) row.get("DISTINGUISHED_NAME"));
			}
			return dnList;
		} catch (Exception e) {
			e.printStackTrace();
			LogWriter.general.severe(String.format("OUManager.GetDNsFromGuids %s %s", domainId, e));
		}
		return dnList;
	}
    
	/**
	 * Converting the DNs into GUIDs and returns as an arraylist
	 * @param domainId
	 * @param dNs
	 * @return list of GUIDs
	 */
    public ArrayList getGuidsFromDNs(long domainId, String[] dNs) {
        // Uses the same single load as getDNsFromGuids, but a DN without a matching row is
        // skipped. The result may then be shorter than dNs and no longer line up with it by
        // position, e.g. three DNs with an unknown second one give two GUIDs.
        ArrayList guidList = new ArrayList();
        try {
            if (dNs == null || dNs.length == 0) {
                return guidList;
            }
            Criteria domainIDCriteria = new Criteria(Column.getColumn("RMPOUInfo", "DOMAIN_ID"), domainId, QueryConstants.EQUAL);
            DataObject dataObject = CommonUtil.getPersistence().get("RMPOUInfo", domainIDCriteria);
            for (int i = 0; i < dNs.length; i++) {
                Criteria criteria = new Criteria(Column.getColumn("RMPOUInfo", "DISTINGUISHED_NAME"), dNs[i], QueryConstants.EQUAL);
                Row row = dataObject.getRow("RMPOUInfo", criteria);
                if(row!=null) {
                    guidList.add((String) row.get("OBJECT_GUID"));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            LogWriter.general.severe(String.format("OUManager.GetDNsFromGuids %s %s", domainId, e));
        }
        return guidList;
    }
    
    /**
     * Converting GUID into DN
     * @param domainId
     * @param guid
     * @return DN
     */
	public static String getDNFromGuid(String domainId, String guid) {
		// Takes the domain id as a string and returns "" rather than null on any failure, unlike
		// the instance lookups above.
		try {
			Criteria criteria = new Criteria(Column.getColumn("RMPOUInfo", "DOMAIN_ID"), domainId, QueryConstants.EQUAL);
			criteria = criteria.and(Column.getColumn("RMPOUInfo", "OBJECT_GUID"), guid, QueryConstants.EQUAL);
			DataObject dataObject = CommonUtil.getPersistence().get("RMPOUInfo", criteria);
			Row row = dataObject.getRow("RMPOUInfo");
			return (String) row.get("DISTINGUISHED_NAME");
		} catch (Exception e) {
			e.printStackTrace();
			LogWriter.general.severe(String.format("OUManager.GetDNFromGuid %s %s", domainId, e));
		}
		return "";
	}
	
	/**
	 * To get the root node guid of the domain, i.e. the OU whose parent guid is the zero UUID
	 * @param domainId
	 * @return
	 */
	public static String getRootNodeGuid(Long domainId) {
		try {
			// Returns "" both when no root row exists, which is logged as severe, and when the
			// query fails, so "" means no usable root GUID.
			Criteria criteria = new Criteria(Column.getColumn("RMPOUInfo", "DOMAIN_ID"), domainId, QueryConstants.EQUAL);
			criteria = criteria.and(Column.getColumn("RMPOUInfo", "PARENT_GUID"), new UUID(0, 0), QueryConstants.EQUAL);
			DataObject dataObject = CommonUtil.getPersistence().get("RMPOUInfo", criteria);
			Row row = dataObject.getRow("RMPOUInfo");
			if (row == null) {
				LogWriter.general.log(Level.SEVERE, "Root node id is null for domainId: {0}", domainId);
				return "";
			}
			return (String) row.get("OBJECT_GUID");
		} catch (Exception e) {
			e.printStackTrace();
			LogWriter.general.severe(String.format("OUManager.GetRootNodeGuid domainId : %s %s", domainId, e));
		}
		return "";
	}
	
	/**
	 * Resets HAS_CHILDREN for all OUs of the domain, then sets it for every OU that is the parent of another OU
	 */
	public static Boolean setHasChildren(Long domainId) {
		try{
			// The subquery lists the PARENT_GUID of every OU in the domain, i.e. the GUID of each
			// OU that has at least one child.
			SelectQuery parentGuidSQ = new SelectQueryImpl(Table.getTable("RMPOUInfo"));
			parentGuidSQ.addSelectColumn(Column.getColumn("RMPOUInfo", "PARENT_GUID"));
			Criteria criteria = new Criteria(Column.getColumn("RMPOUInfo", "DOMAIN_ID"), domainId, QueryConstants.EQUAL);
			parentGuidSQ.setCriteria(criteria);
			// HAS_CHILDREN is cleared for the whole domain first, so an OU that lost its last
			// child ends up false; the second update then sets true only where OBJECT_GUID is in
			// the subquery. If the second update fails after the first, the flags stay false until
			// the next run.
			UpdateQuery updQry = new UpdateQueryImpl("RMPOUInfo");
			updQry.setCriteria(criteria);
			updQry.setUpdateColumn("HAS_CHILDREN", false);
			CommonUtil.getPersistence().update(updQry);
			
			UpdateQuery updQry2 = new UpdateQueryImpl("RMPOUInfo");
			Criteria criteria2 = criteria.and(Column.getColumn("RMPOUInfo", "OBJECT_GUID"), new DerivedColumn("PARENT_GUID", parentGuidSQ), QueryConstants.IN);
			updQry2.setCriteria(criteria2);
			updQry2.setUpdateColumn("HAS_CHILDREN", true);
			CommonUtil.getPersistence().update(updQry2);
		} catch(DataAccessException e) {
			e.printStackTrace();
			LogWriter.general.severe("Erro in setHasChildren "+e);
		}
		return true;	
	}

	/**
	 * Calls the full form with excludeChildOus and updateChildOusOnly false, so the listed OUs and
	 * their descendants are updated unless the type is Partial.
	 */
	public void setOuChildren(String[] parentGuid, Long domainId, boolean isSelected, OuSelectionType ouSelectionType, boolean isBackupSettingsCall) {
		setOuChildren(parentGuid, domainId, isSelected, ouSelectionType, isBackupSettingsCall, false, false);
	}
	/**
	 * Updates all OUs inside the parentguid to "ouSelected"
	 * @param parentGuid
	 * @return None
	 */
	public void setOuChildren(String[] parentGuid, Long domainId, boolean isSelected, OuSelectionType ouSelectionType, boolean isBackupSettingsCall, boolean excludeChildOus, boolean updateChildOusOnly) {
		// Works in two parts: TO_BACKUP and SELECTION_TYPE are set in RMPOUInfo, and then, only
		// for backup-settings calls, the IsBackupSet bit is changed in the domain's current-info
		// table.
		try {
			LogWriter.general.info("setouChildren start " + ouSelectionType);
			String ouTable = "RMPOUInfo";
			String currentInfoTable = "RMPObjCurrentInfo_" + domainId;

			Column domainIdColumn = Column.getColumn(ouTable, "DOMAIN_ID");
			Column cnColumn = Column.getColumn(ouTable, "CANONICAL_NAME");
			Column objGuidColumn = Column.getColumn(ouTable, "OBJECT_GUID");
			Criteria domainIdCriteria = new Criteria(domainIdColumn, domainId, QueryConstants.EQUAL);
			Criteria objectGuidCriteria = new Criteria(objGuidColumn, parentGuid, QueryConstants.IN);

			UpdateQuery ctUpdateQuery = new UpdateQueryImpl(currentInfoTable);
			// isBackupSet isolates the IsBackupSet bit of each object's IS_BACKUP_SET flags; it is
			// used below to pick only the rows whose bit must change.
			Column isBackupSet = Column.createFunction("AND_OPERATOR", new Object[]{Column.getColumn("RMPObjCurrentInfo_"+domainId, "IS_BACKUP_SET"), RMPCommonFlags.IsBackupSet.maskValue});
			isBackupSet.setType(4);
			Column operation;
			Criteria notIsBackupSetCriteria;
			// When selecting, the bit is OR-ed in and only rows where it is clear are chosen. When
			// deselecting, it is AND-ed with the inverted mask and only rows where it is set are
			// chosen. Rows already in the wanted state are left out, and the other bits of
			// IS_BACKUP_SET are kept.
			if (isSelected) {
				operation = Column.createFunction("OR_OPERATOR", new Object[]{Column.getColumn(currentInfoTable, "IS_BACKUP_SET"), RMPCommonFlags.IsBackupSet.maskValue});
				operation.setType(4);
				notIsBackupSetCriteria = new Criteria(isBackupSet, 0, QueryConstants.EQUAL);
			}
			else {
				operation = Column.createFunction("AND_OPERATOR", new Object[]{Column.getColumn(currentInfoTable, "IS_BACKUP_SET"), ~RMPCommonFlags.IsBackupSet.maskValue});
				operation.setType(4);
				notIsBackupSetCriteria = new Criteria(isBackupSet, 0, QueryConstants.GREATER_THAN);
			}
			ctUpdateQuery.setUpdateColumn("IS_BACKUP_SET", operation);
			// Partial selections and excludeChildOus limit the change to the listed OUs in the
			// else branch; otherwise the listed OUs' canonical names are read so every descendant
			// can be reached.
			if (ouSelectionType != OuSelectionType.Partial && !excludeChildOus) {
				SelectQuery getCNQuery = new SelectQueryImpl(Table.getTable(ouTable));
				getCNQuery.addSelectColumn(domainIdColumn);
				getCNQuery.addSelectColumn(objGuidColumn);
				getCNQuery.addSelectColumn(cnColumn);
				getCNQuery.setCriteria(domainIdCriteria.and(objectGuidCriteria));

				DataObject dob = CommonUtil.getPersistence().get(getCNQuery);
				Iterator ouCNsIterator = dob.getRows(ouTable);
				Criteria ouCriteria = null;
				int i = 0;
				while(ouCNsIterator.hasNext()) {
					Row row = (Row) ouCNsIterator.next();
					String cn_name = (String)row.get("CANONICAL_NAME");
					cn_name = cn_name.replace("\\", "\\\\");
					cn_name = cn_name.replace("[", "\\[");
					if (i == 0) {
						// After backslashes are doubled and '[' escaped, the name plus "/" becomes
						// a prefix that reaches descendants only. For "corp.com/Sales" it matches
						// "corp.com/Sales/East" and "corp.com/Sales/East/Team", but neither
						// "corp.com/Sales" itself nor "corp.com/SalesOld"; each listed OU adds one
						// OR-ed prefix.
						ouCriteria = new Criteria(cnColumn, cn_name+"/", QueryConstants.STARTS_WITH);
						i++;
					}
					else {
						ouCriteria = ouCriteria.or(cnColumn, cn_name+"/", QueryConstants.STARTS_WITH);
					}
				}
				// If none of the GUIDs exist in the domain, the method returns before touching
				// either table.
				if (ouCriteria == null) {
					LogWriter.general.info("No rows to update in setOuChildren");
					return;
				}
				// The listed OUs themselves join the update unless updateChildOusOnly is set.
				if (!updateChildOusOnly) {
					ouCriteria = ouCriteria.or(objectGuidCriteria);	
				}
				updateOUs(domainIdCriteria.and(ouCriteria), isSelected, ouSelectionType);
				// The previous-backup settings are updated only when BackupUtil reports a backup
				// status for the domain.
				if (BackupUtil.getBackupStat(domainId) != null) {
					BackupUtil.updateOUCurrentInfoPreviousBackupSettings(domainId, parentGuid);
				}

				// Select the objects in RMPObjCurrentInfo that are, or are directly inside, the updated OUs
				if (isBackupSettingsCall) {
					// After updateOUs, every OU matched by ouCriteria has TO_BACKUP equal to
					// isSelected, so this subquery yields the GUIDs of just those OUs. Together
					// with notIsBackupSetCriteria, only objects whose bit still differs are
					// changed.
					Criteria toBackupCriteria = new Criteria(Column.getColumn(ouTable,"TO_BACKUP"), isSelected, QueryConstants.EQUAL);
					SelectQuery objectGuidQuery = new SelectQueryImpl(Table.getTable(ouTable));
					objectGuidQuery.addSelectColumn(objGuidColumn);
					objectGuidQuery.setCriteria(domainIdCriteria.and(toBackupCriteria).and(ouCriteria));
					Criteria parentGuidCriteria = new Criteria(Column.getColumn(currentInfoTable,"PARENT_GUID"), new DerivedColumn("OBJECT_GUID",objectGuidQuery), QueryConstants.IN);
					Criteria objectguidCriteria = new Criteria(Column.getColumn(currentInfoTable,"OBJECT_GUID"), new DerivedColumn("OBJECT_GUID",objectGuidQuery), QueryConstants.IN);
					ctUpdateQuery.setCriteria(notIsBackupSetCriteria.and(objectguidCriteria.or(parentGuidCriteria)));
				}
			}
			else {
				// Only the listed OUs are updated, and current-info rows match when their
				// OBJECT_GUID or PARENT_GUID is one of parentGuid, so objects in deeper OUs are
				// not touched. This criteria is built for every call but used below only for
				// backup-settings calls.
				updateOUs(domainIdCriteria.and(objectGuidCriteria), isSelected, ouSelectionType);			
				if (BackupUtil.getBackupStat(domainId) != null) {
					BackupUtil.updateOUCurrentInfoPreviousBackupSettings(domainId, parentGuid);
				}
				Criteria parentGuidCriteria = new Criteria(Column.getColumn(currentInfoTable,"PARENT_GUID"), parentGuid, QueryConstants.IN);
				Criteria objectguidCriteria = new Criteria(Column.getColumn(currentInfoTable,"OBJECT_GUID"), parentGuid, QueryConstants.IN);
				ctUpdateQuery.setCriteria(notIsBackupSetCriteria.and(objectguidCriteria.or(parentGuidCriteria)));
			}

			// Without a backup-settings call only RMPOUInfo changes; otherwise
			// DBUtil.executeUpdate applies the bit operation with the criteria built above.
			if (isBackupSettingsCall) {
				DBUtil.executeUpdate(currentInfoTable, "IS_BACKUP_SET", operation, ctUpdateQuery.getCriteria());
			}
			LogWriter.general.info("setouChildren finish");
		} catch(Exception e) {
			e.printStackTrace();
			LogWriter.general.severe("OUManager.getChildren: "+ouSelectionType+" " + e);
		}
	}
		
	/**
	 * Get the parent guid based on the DN of the domain
	 * @param domainId
	 * @param dname
	 * @return parentGuid
	 */
	public String getParentGUID(long domainId, String dname) {
		// Returns the PARENT_GUID, as text, of the OU with this DN, or null when the query or the
		// row read fails; the error is logged without a stack trace.
		String parentGuid = null;
		try {
			SelectQuery query = new SelectQueryImpl(Table.getTable("RMPOUInfo"));
			Criteria criteria = new Criteria(Column.getColumn("RMPOUInfo","DOMAIN_ID"), domainId, QueryConstants.EQUAL);
			criteria = criteria.and(new Criteria(Column.getColumn("RMPOUInfo","DISTINGUISHED_NAME"),dname,QueryConstants.EQUAL));
			query.setCriteria(criteria);
			query.addSelectColumn(Column.getColumn("RMPOUInfo","OBJECT_GUID"));
			query.addSelectColumn(Column.getColumn("RMPOUInfo","DOMAIN_ID"));
			query.addSelectColumn(Column.getColumn("RMPOUInfo","PARENT_GUID"));
			DataObject dataObject = CommonUtil.getPersistence().get(query);
			Row row = dataObject.getFirstRow("RMPOUInfo");
			parentGuid = row.get("PARENT_GUID").toString();
		} catch (Exception e) {
			LogWriter.general.severe(String.format("OUManager.getParentGUID: %s", e));
		}
		return parentGuid;
	}
	
	/**
	 * Returns the GUIDs of the OUs with the given DNs and, with cascade, also of all OUs whose DN ends with one of them
	 * @param domainId
	 * @param dns
	 * @param cascade
	 * @return list of guids
	 */
	public ArrayList<String> getChildrenFromParent(long domainId, ArrayList dns, boolean cascade) {
		// Each DN adds an equality test and, with cascade, an ENDS_WITH test, all OR-ed under the
		// domain filter. A child's DN ends with its parent's, e.g.
		// "OU=East,OU=Sales,DC=corp,DC=com" ends with "OU=Sales,DC=corp,DC=com", so cascade
		// returns the OU and every OU below it. The result is null on failure, otherwise a list
		// that may be empty.
		try {
			ArrayList<String> guids = new ArrayList<>();
			SelectQuery query = new SelectQueryImpl(Table.getTable("RMPOUInfo"));
			Criteria criteria = new Criteria(Column.getColumn("RMPOUInfo","DOMAIN_ID"), domainId, QueryConstants.EQUAL);
			Criteria criteria1 = null;
			for (int i=0;i<dns.size();i++) {
				if (criteria1 == null) {
					criteria1 = new Criteria(Column.getColumn("RMPOUInfo", "DISTINGUISHED_NAME"), (String) dns.get(i), QueryConstants.EQUAL);
				} else {
					criteria1 = criteria1.or(new Criteria(Column.getColumn("RMPOUInfo", "DISTINGUISHED_NAME"), (String) dns.get(i), QueryConstants.EQUAL));
				}
				if(cascade) {
					criteria1 = criteria1.or(new Criteria(Column.getColumn("RMPOUInfo", "DISTINGUISHED_NAME"), (String) dns.get(i), QueryConstants.ENDS_WITH));
				}
			}
			query.setCriteria(criteria.and(criteria1));
			query.addSelectColumn(Column.getColumn("RMPOUInfo","OBJECT_GUID"));
			query.addSelectColumn(Column.getColumn("RMPOUInfo","DOMAIN_ID"));
			DataObject dataObject = CommonUtil.getPersistence().get(query);
			Iterator iterator = dataObject.getRows("RMPOUInfo");
			while(iterator.hasNext()) {
				Row row = (Row) iterator.next();
				guids.add((String)row.get("OBJECT_GUID"));
			}
			return guids;
		} catch (Exception e) {
			LogWriter.general.severe(String.format("OUManager.getChildrenFromParent: %s", e));
		}
		return null;
	}
	
	/**
	 * Takes in Domain Id and HashMap with DN as key and Boolean value <br>
	 * A true value fetches only the OU with that DN; otherwise the OU is fetched along with all OUs whose DN ends with it. <br>
	 * A null value keeps the setting of the previous key.
	 * @param domainId
	 * @param ouAndExcludeMap
	 * @return ArrayList<String>
	 */
	public ArrayList<String> getChildrenFromParent(long domainId, HashMap ouAndExcludeMap) {
		// True gives an equality test (the OU alone) and false an ENDS_WITH test (the OU and all
		// OUs under it), e.g. {"OU=A,DC=x": true, "OU=B,DC=x": false} returns A plus B and the OUs
		// below B. A null value reuses the flag of the key handled before it, or false for the
		// first key, and that order follows the map's iteration.
		try {
			ArrayList ouList = new ArrayList(ouAndExcludeMap.keySet());
			ArrayList<String> guids = new ArrayList<>();
			boolean isExcludeChildOu = false;
			SelectQuery query = new SelectQueryImpl(Table.getTable("RMPOUInfo"));
			Criteria criteria = new Criteria(Column.getColumn("RMPOUInfo","DOMAIN_ID"), domainId, QueryConstants.EQUAL);
			Criteria criteria1 = null;
			for (int i=0;i<ouList.size();i++) {
				String dns = (String)ouList.get(i);
				if(ouAndExcludeMap.get(dns)!=null) {
					isExcludeChildOu = (Boolean)ouAndExcludeMap.get(dns);
				}
				Criteria crit;
				if(isExcludeChildOu) {
					crit = new Criteria(Column.getColumn("RMPOUInfo", "DISTINGUISHED_NAME"), dns, QueryConstants.EQUAL);
				}else {
					crit = new Criteria(Column.getColumn("RMPOUInfo", "DISTINGUISHED_NAME"), dns, QueryConstants.ENDS_WITH);
				}
				if (criteria1 == null) {
					criteria1 = crit;
				} else {
					criteria1 = criteria1.or(crit);
				}
			}
			query.setCriteria(criteria.and(criteria1));
			query.addSelectColumn(Column.getColumn("RMPOUInfo","OBJECT_GUID"));
			query.addSelectColumn(Column.getColumn("RMPOUInfo","DOMAIN_ID"));
			DataObject dataObject = CommonUtil.getPersistence().get(query);
			Iterator iterator = dataObject.getRows("RMPOUInfo");
			while(iterator.hasNext()) {
				Row row = (Row) iterator.next();
				guids.add((String)row.get("OBJECT_GUID"));
			}
			return guids;
		} catch (Exception e) {
			LogWriter.general.severe(String.format("OUManager.getChildrenFromParent: %s", e));
		}
		return null;
	}
	
	
	/**
	 * Derives the new canonical name of the OU from its location and name, and passes the OU guid, canonical name
	 * and distinguished name to ouChangeLocationUpdate(domainId, changedOus, isUpdateObject_DN_Only).
	 * @param domainId
	 * @param objId
	 * @param ouName
	 * @param ouLocation
	 * @param distinguishedName
	 * @param isUpdateObject_DN_Only
	 * @return boolean
	 */
	public static boolean ouChangeLocationUpdate(long domainId, UUID objId, String ouName, String ouLocation, String distinguishedName, boolean isUpdateObject_DN_Only) {
		// Packs the arguments into the three-slot list the other overload expects: GUID, new
		// canonical name, new DN. A "/" in the OU name is escaped as "\/" to keep it one path
		// segment, e.g. location "corp.com/Sales" and name "A/B" give "corp.com/Sales/A\/B".
		ArrayList<String> changedOus = new ArrayList<>();
		changedOus.add(0, objId.toString());
		String canonicalName = String.format("%s/%s",ouLocation ,ouName.replace("/", "\\/"));
		changedOus.add(1, canonicalName);
		changedOus.add(2, distinguishedName);
		return ouChangeLocationUpdate(domainId, changedOus, isUpdateObject_DN_Only);
	}
	
	
	/**
	 * An OU location change is updated in the RMPOUInfo and RMPObjCurrentInfo_&lt;domainid&gt; tables.<br>
	 * The RMPOUInfo rows of the domain are loaded, updated through objectLocationUpdater and written back.
	 * @param domainId
	 * @param changedOus
	 * @param isUpdateObject_DN_Only - updates only OBJECT_DN of the direct child objects, not their CHANGE_DATA
	 * @return boolean
	 */
	public static boolean ouChangeLocationUpdate(long domainId, ArrayList<String> changedOus, boolean isUpdateObject_DN_Only) {
		try {
			// All OU rows of the domain are loaded into one DataObject, so the recursive updater
			// can edit descendant OU rows in memory. They are written back in a single update only
			// if the whole recursion returns true. The moved OU's own row is not edited here, only
			// the rows below it, and any exception yields false without logging.
			SelectQuery query = new SelectQueryImpl(Table.getTable("RMPOUInfo"));
			Criteria crit = new Criteria(Column.getColumn("RMPOUInfo","DOMAIN_ID"), domainId, QueryConstants.EQUAL);
			query.setCriteria(crit);	
			query.addSelectColumn(Column.getColumn("RMPOUInfo","*"));
			DataObject dataObject = CommonUtil.getPersistence().get(query);
			
			if (!objectLocationUpdater(domainId, changedOus, dataObject, isUpdateObject_DN_Only)) {
				return false;
			}
			
			CommonUtil.getPersistence().update(dataObject);
			return true;
		} catch (Exception e) {
			return false;
		}
	}
	
	/**
	 * Updating the child objects in RMPObjCurrentInfo_&lt;domainid&gt; table and the child OU rows in RMPOUInfo<br>
	 * updates one level at a time, then recurses into its child OUs
	 * @param domainId
	 * @param changedOus where first element is objectGuid, second canonical name, third distinguishedname
	 * @param dataObjOuInfo
	 * @param isUpdateObject_DN_Only - updates only OBJECT_DN of the direct child objects, not their CHANGE_DATA
	 * @return
	 */
	public static boolean objectLocationUpdater(long domainId, ArrayList<String> changedOus, DataObject dataObjOuInfo, boolean isUpdateObject_DN_Only) {
		Connection connection = null;
		Statement stmt = null;
		ResultSet resultSet = null;
		long currRow  = 0;
		try {
			String rmpCurrentInfoTable = "RMPObjCurrentInfo_" + domainId;
			RelationalAPI relapi = RelationalAPI.getInstance();
			connection = relapi.getConnection();
			// With auto-commit off and a forward-only, updatable cursor, each row is changed in
			// place through updateRow while scanning, fetched 1000 rows at a time.
			connection.setAutoCommit(false);
			stmt = connection.createStatement(ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_UPDATABLE);
			stmt.setFetchSize(1000);
			SelectQuery query = getLocationUpdateStm(rmpCurrentInfoTable);
			// Reads only objects whose PARENT_GUID is this OU, i.e. its direct contents; objects
			// deeper down are reached through the recursion below.
			Criteria crit = new Criteria(Column.getColumn(rmpCurrentInfoTable, "PARENT_GUID"), changedOus.get(0), QueryConstants.EQUAL);
			query.setCriteria(crit);
			
			resultSet = stmt.executeQuery(relapi.getSelectSQL(query));
			JSONObject changeData;
			String changeDataBackupDN;
			while(resultSet.next()) {
				changeData = new JSONObject(resultSet.getString("CHANGE_DATA").toString());
				// CHANGE_DATA is a JSON object. The key "b" plus the distinguishedName attribute
				// id holds the DN that decides whether the object counts as deleted.
				changeDataBackupDN = changeData.get("b"+LdapAttribute.distinguishedName.ldapAttributeId).toString();
			
				// deleted objects are left unchanged
				if (!LdapUtil.isObjectDeleted(changeDataBackupDN)) {
					// The new DN is derived by LdapUtil from the object's current OBJECT_DN and
					// the OU's new DN at index 2 of changedOus.
					String newDistinguishedName = LdapUtil.getChangedDistinguishedName(resultSet.getString("OBJECT_DN"), changedOus.get(2));
					// updates the OBJECT_DN column of RMPObjCurrentInfo
					resultSet.updateString("OBJECT_DN", newDistinguishedName);
					if (!isUpdateObject_DN_Only) {
						// The previous "b" DN is copied to the matching "o" key before "b", "dn"
						// and "parentDN" are set from the new DN.
						changeData.put("o"+LdapAttribute.distinguishedName.ldapAttributeId, changeData.get("b"+LdapAttribute.distinguishedName.ldapAttributeId));
						changeData.put("b"+LdapAttribute.distinguishedName.ldapAttributeId, newDistinguishedName);
						changeData.put("dn", newDistinguishedName);
						changeData.put("parentDN", LdapUtil.getParentDNFromDN(newDistinguishedName));
						resultSet.updateString("CHANGE_DATA", changeData.toString());
					}
					resultSet.updateRow();
					// currRow counts only the rows changed at this level, for the log line below.
					currRow++;
				}
			}
			LogWriter.backup.info("objectLocationUpdater updated row:"+ currRow);
			
			// the connection is closed before recursing into the child OUs
			DBUtil.closeResultsetAndConnection(resultSet, connection, stmt);
			// The connection is released first, so nested levels do not each hold one open. Child
			// OUs come from the in-memory DataObject: each gets the parent's new canonical name
			// plus its own escaped OBJECT_NAME, e.g. "corp.com/Hr" and "East" give
			// "corp.com/Hr/East", and a new DN from LdapUtil.
			crit = new Criteria(Column.getColumn("RMPOUInfo", "PARENT_GUID"), changedOus.get(0), QueryConstants.EQUAL);
			Iterator rows = dataObjOuInfo.getRows("RMPOUInfo", crit);
			while(rows.hasNext()) {
				Row row = (Row) rows.next();
				String canonicalName =  String.format("%s/%s", changedOus.get(1), ((String)row.get("OBJECT_NAME")).replace("/", "\\/") );
				row.set("CANONICAL_NAME", canonicalName );
				String distinguishedName = LdapUtil.getChangedDistinguishedName((String)row.get("DISTINGUISHED_NAME"), changedOus.get(2));
				row.set("DISTINGUISHED_NAME", distinguishedName);
				dataObjOuInfo.updateRow(row);	
				// Recursion goes through the five-argument overload, which always passes false for
				// isUpdateObject_DN_Only, so objects in deeper OUs get CHANGE_DATA rewritten even
				// for a DN-only call. A false from any level stops the loop and is passed up.
				if (!objectLocationUpdater(domainId, (String)row.get("OBJECT_GUID"), canonicalName, distinguishedName, dataObjOuInfo)) {
					return false;
				}
			}
			
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		finally {
			try {
				// Runs on every exit, so the connection is released even when an exception ends
				// the scan early; a failure while closing is only printed.
				DBUtil.closeResultsetAndConnection(resultSet, connection, stmt);
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}
		return true;
	}
	
	/**
	 * Adds objectGuid, changedOus and distinguishedName to changedChildOus arraylist and pass that to objectLocationUpdater(domainId, changedOus, dataObjOuInfo, false) method<br>
	 * @param domainId
	 * @param objectGuid
	 * @param changedOus
	 * @param distinguishedName
	 * @param dataObjOuInfo
	 * @return
	 */
	public static boolean objectLocationUpdater(long domainId, String objectGuid, String changedOus, String distinguishedName, DataObject dataObjOuInfo) {
		try {
			// Rebuilds the three-slot list from separate values, with the DN-only flag fixed to
			// false.
			ArrayList<String> changedChildOus = new ArrayList<>();
			changedChildOus.add(0, objectGuid);
			changedChildOus.add(1, changedOus);
			changedChildOus.add(2, distinguishedName);
			if (!objectLocationUpdater(domainId, changedChildOus, dataObjOuInfo, false)) {
				return false;
			}
			
			return true;
		} catch (Exception e) {
			return false;
		}
	}
	
	
	private static SelectQuery getLocationUpdateStm(String rmpCurrentInfoTable)
	{
		try {
			// Selects the row id with OBJECT_DN and CHANGE_DATA, the two columns the updater
			// rewrites. On failure it returns null, which makes the caller's setCriteria throw and
			// the caller return false.
			SelectQuery query = new SelectQueryImpl(Table.getTable(rmpCurrentInfoTable));
			query.addSelectColumn(Column.getColumn(rmpCurrentInfoTable,"CURRENTINFO_ID"));
			query.addSelectColumn(Column.getColumn(rmpCurrentInfoTable,"OBJECT_DN"));
			query.addSelectColumn(Column.getColumn(rmpCurrentInfoTable, "CHANGE_DATA"));

			return query;

		}catch(Exception ex) {
			ex.printStackTrace();
		}
		return null;
	}
}
