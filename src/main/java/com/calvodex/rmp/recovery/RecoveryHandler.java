package com.calvodex.rmp.recovery;

import com.calvodex.ads.fw.ldap.ad.ADSADErrorHandler;
import com.calvodex.me.util.RowHelper;
import com.calvodex.rmp.ad.backup.BackupRetriever;
import com.calvodex.rmp.ad.backup.BackupUtil;
import com.calvodex.rmp.ad.gpo.manager.GpoRestore;
import com.calvodex.rmp.ad.gpo.manager.GpoUtil;
import com.calvodex.rmp.common.LogWriter;
import com.calvodex.rmp.constants.ModificationResult;
import com.calvodex.rmp.constants.ObjectType;
import com.calvodex.rmp.errors.RMPErrorId;
import com.calvodex.rmp.jni.powershellmanager.PowershellHandler;
import com.calvodex.rmp.util.LdapUtil;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Properties;

/**
 * The directory side of one recovery operation: keeps the error ids met per object
 * (recoverObjErrorId, cleared for each object by the initiator), reads native error reports, and
 * creates an object again from its backup when AD no longer holds it as deleted.
 */
public class RecoveryHandler {
	/**
	 * This list is shared by all objects of one operation. The initiator clears it before each
	 * object, and any entry marks that object failed.
	 */
	public ArrayList<Long> recoverObjErrorId = new ArrayList<>();

	/**
	 * False, with the error recorded, when the native call reported a severe error for the DN (or
	 * for the call as a whole).
	 */
	public Boolean checkADSADExecptions(ADSADErrorHandler errorHandler, String distinguishedName) {
		// With no handler, or no error for this DN, the call counts as a success.
		if (errorHandler == null) {
			return true;
		}
		Hashtable error = errorHandler.getError(distinguishedName);
		if (error == null) {
			return true;
		}
		// String.valueOf turns a missing message into the text "null".
		String message = String.valueOf(error.get("ERROR_MESSAGE"));
		String code = error.get("ERROR_CODE") == null ? null : error.get("ERROR_CODE").toString();
		// A non-severe error passes only with an empty or "0" code. A severe one, or any other
		// code, fails.
		if (!"SEVERE".equalsIgnoreCase(String.valueOf(error.get("SEVERITY"))) && (code == null || code.trim().isEmpty() || "0".equals(code.trim()))) {
			return true;
		}
		recoverObjErrorId.add(RMPErrorId.getStatusIdFromErrorMessage(message, code));
		LogWriter.recovery.severe(String.format("RecoveryHandler %s: %s %s", distinguishedName, code, message));
		return false;
	}

	/**
	 * Creates the object again below its old parent (or the recreated parent) with its backed-up
	 * name and class, through PowerShell on the domain's DC. Returns the new DN, or null.
	 */
	public String createNewObject(Long domainId, String objectGuid, Properties domainDetails, String distinguishedName,
			ObjectType objectType, GpoRestore gpoRestore, boolean isChild, String recreatedParentDn, ArrayList recycledParentObjects) {
		try {
			// Group policies go through GpoRestore rather than PowerShell; the new DN follows from
			// the GUID and the domain name.
			if (objectType == ObjectType.GroupPolicy) {
				if (gpoRestore.restoreDeletedGpo(objectGuid, distinguishedName) == ModificationResult.Modified) {
					return GpoUtil.getGpoDn(objectGuid, gpoRestore.gpoProp.domainName);
				}
				recoverObjErrorId.add(RMPErrorId.UNKNOWN_ERROR.value);
				return null;
			}
			String objectClass = getObjectClass(objectType);
			// Types other than the five in getObjectClass record UNKNOWN_ERROR.
			if (objectClass == null) {
				recoverObjErrorId.add(RMPErrorId.UNKNOWN_ERROR.value);
				return null;
			}
			RowHelper kept = BackupRetriever.getCurrentEntity(domainId, objectGuid);
			String dn = distinguishedName;
			// The DN held in the backup wins over the one passed in.
			if (kept != null && kept.getString("OBJECT_DN") != null) {
				dn = kept.getString("OBJECT_DN");
			}
			// The deleted-object form of the DN is turned back into the live form before the name
			// and parent are taken from it.
			String name = LdapUtil.getCommonName(LdapUtil.getDistinguishedNameFromDeletedDN(dn));
			String parentDn = recreatedParentDn != null ? recreatedParentDn
					: LdapUtil.getParentDNFromDN(LdapUtil.getDistinguishedNameFromDeletedDN(dn));
			// Single quotes are doubled, so O'Brien is passed as 'O''Brien' inside the PowerShell
			// string. The class comes only from the fixed list.
			String cmdlet = String.format("New-ADObject -Name '%s' -Type '%s' -Path '%s'", quote(name), objectClass, quote(parentDn));
			String server = getServer(domainDetails);
			int ret = PowershellHandler.netDomCmdlet(server, server, domainDetails.getProperty("USER_NAME"), domainDetails.getProperty("PASSWORD"), cmdlet);
			// Any non-zero return fails the object, with an error id mapped from that code.
			if (ret != 0) {
				recoverObjErrorId.add(RMPErrorId.getErrorMsgFromNativeErrorCode(ret));
				return null;
			}
			// The DN is built from the name and parent used in the cmdlet, not read back from AD.
			String newDn = (objectType == ObjectType.OU ? "OU=" : "CN=") + name + "," + parentDn;
			// The backup is marked as not deleted, under the new DN.
			BackupUtil.updateDeletedObjectStateByGuid(domainId, objectGuid, false, newDn);
			return newDn;
		} catch (Throwable e) {
			LogWriter.recovery.severe(String.format("RecoveryHandler.createNewObject %s %s", objectGuid, e));
			recoverObjErrorId.add(RMPErrorId.UNKNOWN_ERROR.value);
		}
		return null;
	}

	private static String getObjectClass(ObjectType objectType) {
		switch (objectType) {
			case User:
				return "user";
			case Computer:
				return "computer";
			case Contact:
				return "contact";
			case Group:
				return "group";
			case OU:
				return "organizationalUnit";
			default:
				return null;
		}
	}

	private static String getServer(Properties domainDetails) {
		Object dcList = domainDetails.get("DOMAIN_CONTROLLER_LIST");
		if (dcList instanceof java.util.List && !((java.util.List) dcList).isEmpty()) {
			// The first domain controller of the list is used; without a list, the domain name is
			// used.
			return ((java.util.List) dcList).get(0).toString();
		}
		return domainDetails.getProperty("DOMAIN_NAME");
	}

	private static String quote(String value) {
		return value == null ? "" : value.replace("'", "''");
	}
}
