package com.calvodex.rmp.recyclebin;

import com.calvodex.ads.fw.jni.ADSNativeHandler;
import com.calvodex.ads.fw.ldap.ad.ADSADErrorHandler;
import com.calvodex.ads.fw.ldap.ad.ADSADException;
import com.calvodex.rmp.ad.backup.BackupRetriever;
import com.calvodex.rmp.ad.backup.BackupUtil;
import com.calvodex.rmp.ad.gpo.manager.GpoDeletedUtil;
import com.calvodex.rmp.ad.gpo.manager.GpoRestore;
import com.calvodex.rmp.ad.gpo.manager.GpoUtil;
import com.calvodex.rmp.common.LogWriter;
import com.calvodex.rmp.common.RMPCommonUtil;
import com.calvodex.rmp.constants.ModificationResult;
import com.calvodex.rmp.constants.ObjectType;
import com.calvodex.rmp.constants.RmpConstants;
import com.calvodex.rmp.errors.RMPErrorId;
import com.calvodex.rmp.recovery.RecoveryHandler;
import com.calvodex.rmp.util.LdapUtil;

import java.util.ArrayList;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * Restores deleted directory objects from the deleted-objects container, and deletes objects as
 * part of recovery.
 */
public class RecycleBinManager {
    public long statusId = 0L;

	/**
	 * Recycles a deleted object from the deleted objects container.
	 * <p>
	 * Sites cannot be recycled and group policies are restored through the
	 * gpo restore. For other objects the last known parent is read from the
	 * deleted object; a deleted parent is recycled first. If the object is not
	 * found among the deleted objects and isRecreate is set, the object is
	 * created again from the backup.
	 *
	 * @return the restored dn, or null if the restore failed
	 */
	public static String reanimateDeletedObject(String objGuid, Long domainId, ObjectType objectType, Properties domainDetails, String distinguishedName, GpoRestore gpoRestore, RecoveryHandler recoveryHandler, boolean isRecreate, boolean isChild, String recreatedParentDn, ArrayList recycledParentObjects, String specifiedParentGuid) {
		String restoreDN = "";
		try {
			boolean isRecycled = false;
			if (objectType == ObjectType.Site) {
                recoveryHandler.recoverObjErrorId.add(Long.valueOf(RMPErrorId.CANNOT_RECYCLE_SITE.value));
            } else if (objectType == ObjectType.GroupPolicy) {
                isRecycled = gpoRestore.restoreDeletedGpo(objGuid,distinguishedName) == ModificationResult.Modified;
                restoreDN = GpoUtil.getGpoDn(objGuid, gpoRestore.gpoProp.domainName);
                if (!isRecycled)
                    return null;
            } else {
				// Doubled backslashes in the DN are collapsed to single ones before the DN is
				// used.
				distinguishedName = distinguishedName.replace("\\\\", "\\");
				// getting last known parent and DN from deleteObject
				ArrayList details = getLastKnownParent(objGuid, domainId, domainDetails,recoveryHandler);
				// When the object is not found in the deleted container, it is recreated from
				// backup only if isRecreate is set. Otherwise the empty string is returned, which
				// differs from the null returned on failure.
				if(details == null){
                    if(isRecreate){
                        restoreDN = recoveryHandler.createNewObject(domainId, objGuid, domainDetails, distinguishedName, objectType, gpoRestore, isChild, recreatedParentDn, recycledParentObjects);
                    }
                    return restoreDN;
                }
				String parentDN = "";
					if (specifiedParentGuid != null) {
						JSONObject parentData = BackupRetriever.getCurrentDataFromGuid(domainId, specifiedParentGuid);
						parentDN = parentData.get("dn").toString();
					} else {
						parentDN = (String) details.get(1);
					}
					distinguishedName = (String) details.get(0);
					// is Parent Object in DeletedContainer
					boolean OUDeleted = LdapUtil.isObjectDeleted(parentDN);
					// Recycle DeletedContainer if is in DeletedContainer
					if (OUDeleted) {
						// The GUID is taken from the last known parent, not from a specified
						// parent. The parent is restored first, because the child needs an
						// existing container. Each restored parent GUID is recorded once in
						// recycledParentObjects.
						String parentGuid = LdapUtil.getGuidFromDeletedObjectDN((String) details.get(1));
                        JSONObject parentData = BackupRetriever.getCurrentDataFromGuid(domainId, parentGuid);
                        parentDN = reanimateDeletedObject(parentGuid,domainId,objectType,domainDetails,parentData.get("dn").toString(),gpoRestore,recoveryHandler,isRecreate,isChild,recreatedParentDn,recycledParentObjects,null);
						if(parentDN == null)
							return null;
						else if(!recycledParentObjects.contains(parentGuid))
							recycledParentObjects.add(parentGuid);
					}
					restoreDN = RecycleBinManager.getRestoreDistinguishedName(distinguishedName, parentDN);

					// Restores whose DN starts with "OU" are first checked against the directory.
					// If an object already exists at that DN, the DN is returned without
					// restoring.
					if(restoreDN.startsWith("OU")){
							 LogWriter.recovery.severe(String.format("RecycleBinManager.reanimateDeletedObject parent OU deleted check for deleted user :%1$s and parent OU :%2$s", distinguishedName, restoreDN));
							// skip restoring the OU if an object with this dn already exists in AD
							if(objectExistInAD(domainDetails, restoreDN)) {
								LogWriter.recovery.severe(String.format("SKIP parent OU creation due to dn exist :%1$s ", restoreDN));
								return restoreDN;
							}
					}

					try {
						// A nonzero native error code is mapped into recoverObjErrorId and null is
						// returned. Exceptions thrown here are logged and null is also
						// returned.
						long errorCode = ADSNativeHandler.restoreDeletedObject(domainDetails, distinguishedName, restoreDN);
						Logger.getLogger(ADSNativeHandler.class.getName()).log(Level.INFO, "ErrorCode: ", errorCode);
						if (errorCode != 0) {
							recoveryHandler.recoverObjErrorId.add(Long.valueOf(RMPErrorId.getErrorMsgFromNativeErrorCode(errorCode)));
							return null;
						}
						BackupUtil.updateDeletedObjectStateByGuid(domainId, objGuid, false,restoreDN);
					} catch (Exception e) {
						Logger.getLogger(ADSNativeHandler.class.getName()).log(Level.SEVERE, null, e);
						return null;
					}
			}

            // Only the group policy path sets isRecycled. The other paths update the deleted state
            // inside the try block above.
            if(isRecycled && restoreDN!=null){
            	BackupUtil.updateDeletedObjectStateByGuid(domainId, objGuid, false,restoreDN);
            }
			return restoreDN;
		} catch (Exception e) {
			Logger.getLogger(Recycle.class.getName()).log(Level.SEVERE, null, e);
		}
		return restoreDN;
	}

	/**
	 * Gets last known parent of an object from deletedObjects using its
	 * objectGUID
	 *
	 * @param domainId
	 * @param domainDetails
	 * @return
	 */
	public static ArrayList getLastKnownParent(String objectGuid, Long domainId, Properties domainDetails, RecoveryHandler recoveryHandler) {
		try {
			ArrayList details = new ArrayList();
			ArrayList attributeList = new ArrayList();
			attributeList.add(0, "lastKnownParent");
			attributeList.add(1, "distinguishedName");
			attributeList.add(2, "objectClass");
			// The GUID is escaped so that filter characters such as * and ( cannot change the name
			// search.
			String searchString = "(name=*" + escapeLdapFilterValue(objectGuid) + ")";
			// getting details of the deleted object using
			// GetDeletedObjectsWithOutListener
			try {
				details = ADSNativeHandler.GetDeletedObjectsWithOutListener(domainDetails, attributeList, searchString);
				if (details.size() == 0) {
                    recoveryHandler.recoverObjErrorId.add(Long.valueOf(RMPErrorId.DELETED_OBJECT_CONTAINER__EMPTY.value));
                    return null;
                }
			} catch (ADSADException e) {
				LogWriter.recovery.severe(String.format("RecoveryHandler.recoverObject %s", e));
                    	recoveryHandler.recoverObjErrorId.add(Long.valueOf(RMPErrorId.getStatusIdFromErrorMessage(e.getExceptionMsg(), e.getExceptionCode())));
				return null;
			}
			Properties prop = (Properties) details.get(0);
			String distinguishedName = prop.get("distinguishedName").toString();
			// The first and last character, assumed to be brackets, are stripped from each
			// attribute value.
			distinguishedName = distinguishedName.substring(1, distinguishedName.length() - 1);
			String lastKnownParent = prop.get("lastKnownParent").toString();
			lastKnownParent = lastKnownParent.substring(1, lastKnownParent.length() - 1);
			String objectClass = prop.get("objectClass").toString();
			// The three values are inserted at the front of the list, ahead of the raw result.
			// Callers read DN at index 0, last known parent at index 1 and object class at index
			// 2.
			details.add(0, distinguishedName);
			details.add(1, lastKnownParent);
			details.add(2, objectClass);
			return details;
		} catch (Exception e) {
			LogWriter.recovery.severe(String.format("RecoveryHandler.recoverObject %s", e));
		}
		return null;
	}

	/**
	 * Get the deleted Object Type from the parameters.
	 *
	 * @param objClass
	 * @return ObjectType object
	 */
	public static ObjectType getDeletedObjectType(String objClass) {
		// Takes the text after the last comma, without the final character, and upper-cases it.
		// For "[top, user]" this gives "USER".
		int index = objClass.lastIndexOf(",");
		String objClassType = objClass.substring(index + 1, objClass.length() - 1).trim();
		return ObjectType.parse(objClassType.toUpperCase());
	}

	/**
	 * Constructs new DN for the Object to be restored.
	 * <p>
	 * In Deleted object container, DN consists of entry that consist Deleted
	 * object info, ie. \\0ADEL:guid, it needs to be removed. The common name
	 * is then joined with the parent DN.
	 * <p>
	 * remove the Deleted part from the DN
	 * <ul>
	 * <li>3ad + CN=Object1\\0ADEL:guid
	 * <li>parametersA: String deletedDN =
	 * CN=Object1\\0ADEL:57e453cf-41ab-4109-9bfd-8f550405360d String parentDN =
	 * "3ad"
	 * <li>ReturnedDN is String returnedDN = "CN=Object1,3ad"
	 * </ul>
	 *
	 * @param parentDN
	 *            the last known or modified parent
	 * @param deletedDN
	 *            the dn present in deleted Object tree that need to be restored
	 * @return restoredDN new DN for the object to be restore
	 */
	public static String getRestoreDistinguishedName(String deletedDN, String parentDN) {
		String restoreDN;
		// remove the Deleted part from the DN
		String commonName;
		// For example, "CN=Obj\0ADEL:<guid>" with parent "OU=A,DC=x" becomes "CN=Obj,OU=A,DC=x".
		// Any "..Deleted-" marker is then removed from the whole result.
		int index = deletedDN.indexOf("\\0ADEL:");
		if (index > -1) {
			commonName = deletedDN.substring(0, index);
		} else
			commonName = LdapUtil.getCommonName(deletedDN);

		restoreDN = commonName + "," + parentDN;
		restoreDN = restoreDN.replace("..Deleted-", "");
		return restoreDN;
	}

	/**
	 * Deletes Object
	 *
	 * @param properties
	 * @param distinguishedName
	 * @param objectType
	 * @param recoveryHandler
	 */
	public Boolean deleteObject(Properties properties, String distinguishedName, ObjectType objectType, RecoveryHandler recoveryHandler, GpoRestore gpoRestore) {
		try {
			if (objectType != ObjectType.GroupPolicy) {
				ADSADErrorHandler errHandler = ADSNativeHandler.deleteObject(properties, distinguishedName);
				return recoveryHandler.checkADSADExecptions(errHandler, RMPCommonUtil.escapeString(distinguishedName, RmpConstants.DN_ESCAPE_CHARECTERS));
			} else {
				GpoDeletedUtil gpoDelete = new GpoDeletedUtil(properties, distinguishedName);
				// When a group policy delete fails, UNKNOWN_ERROR is recorded and false is
				// returned.
				if(gpoDelete.deleteGroupPolicy(gpoRestore))
					return true;
				else
					recoveryHandler.recoverObjErrorId.add(Long.valueOf(RMPErrorId.UNKNOWN_ERROR.value));
					return false;
			}
		} catch (Exception e) {
			LogWriter.recovery.severe(String.format("RecycleBinManager.deleteObject dn:%1$s exception:%2$s", distinguishedName, e));
		}
		return false;
	}

	/**
	 * Checks whether an object with the given dn exists in AD by querying its
	 * objectGUID.
	 *
	 * @param domainProp
	 *            domain details
	 * @param parentDn
	 *            user parent OU dn
	 * @return true if the dn exists in AD, otherwise false.
	 */
	public static boolean objectExistInAD(Properties domainProp, String parentDn) {
		try {
			LogWriter.recovery.severe(String.format("Parent OU dn exist check for dn : %s", parentDn));

			String[] attrRequested = { "objectGUID" };

			// query the guid of the dn; an empty result means it does not exist
			ArrayList objectGuid = ADSNativeHandler.executeADQuery(domainProp, attrRequested,
					"(distinguishedName=" + escapeLdapFilterValue(parentDn) + ")",
					domainProp.get("DEFAULT_NAMING_CONTEXT").toString());
			if (objectGuid.isEmpty()) {
				return false;
			} else
				return true;

		} catch (Exception e) {
			e.printStackTrace();
			LogWriter.recovery.severe(String.format("RecycleBinManager.objectExistInAD dn : %1$s exception : %2$s", parentDn, e));
		}
		return false;
	}

	/**
	 * Escapes \, *, (, ) and NUL as hex escapes, as LDAP search filters require, so they are read
	 * as literal characters.
	 */
	private static String escapeLdapFilterValue(String value) {
		StringBuilder sb = new StringBuilder(value.length());
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			switch (c) {
				case '\\':
					sb.append("\\5c");
					break;
				case '*':
					sb.append("\\2a");
					break;
				case '(':
					sb.append("\\28");
					break;
				case ')':
					sb.append("\\29");
					break;
				case '\0':
					sb.append("\\00");
					break;
				default:
					sb.append(c);
			}
		}
		return sb.toString();
	}

}
