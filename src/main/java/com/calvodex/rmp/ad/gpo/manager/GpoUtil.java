package com.calvodex.rmp.ad.gpo.manager;

import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.jni.ADSNativeHandler;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.rmp.ad.backup.BackupUtil;
import com.calvodex.rmp.common.LogWriter;
import com.calvodex.rmp.constants.ObjectType;
import com.calvodex.rmp.util.LdapUtil;
import com.calvodex.rmp.util.RMPDomainHandler;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Properties;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Group policy helpers: the GPO id kept in a policy's DN (CN={id},CN=Policies,CN=System,...), the
 * GPO setting bits of a group policy's change mask, and the SID lists of user rights settings.
 */
public class GpoUtil {

	/** GPO settings share the group policy's mask space, offset as GPOSettingDetails.SETTING_ID. */
	private static final int GPO_SETTING_OFFSET = (int) ((ObjectType.GroupPolicy.id - 1) * 2048);

	/**
	 * Loaded once from GPOSettingDetails. It is volatile so that other threads see the set once it
	 * is assigned.
	 */
	private static volatile Set<Integer> gpoSettingMasks = null;

	/**
	 * The GPO id in a policy DN without braces, e.g. "31B2F340-016D-11D2-945F-00C04FB984F9" for
	 * "CN={31B2F340-016D-11D2-945F-00C04FB984F9},CN=Policies,CN=System,DC=x,DC=com".
	 */
	public static String getGpoId(String distinguishedName) {
		int start = distinguishedName.indexOf('{');
		// The search for '}' starts after '{', so a '}' earlier in the DN is not taken.
		int end = distinguishedName.indexOf('}', start + 1);
		// When either brace is missing, the common name is taken as the id.
		if (start < 0 || end < 0) {
			// a DN without braces carries the id as its common name
			return LdapUtil.getCommonName(distinguishedName);
		}
		return distinguishedName.substring(start + 1, end);
	}

	/**
	 * The DN of the policy container of a GPO id in the given domain.
	 */
	public static String getGpoDn(String gpoId, String domainName) {
		String id = gpoId.replace("{", "").replace("}", "").toUpperCase();
		String domainDn = null;
		Properties domainDetails = RMPDomainHandler.getDomainDetailsByName(domainName);
		if (domainDetails != null) {
			domainDn = domainDetails.getProperty("DEFAULT_NAMING_CONTEXT");
		}
		// Used when the domain is not stored. For example, "x.com" gives "DC=x,DC=com".
		if (domainDn == null) {
			StringBuilder dn = new StringBuilder();
			for (String part : domainName.split("\\.")) {
				dn.append(dn.length() == 0 ? "" : ",").append("DC=").append(part);
			}
			domainDn = dn.toString();
		}
		return "CN={" + id + "},CN=Policies,CN=System," + domainDn;
	}

	/**
	 * A group policy is backed up under its GPO id; this finds the objectGUID of its container in
	 * the directory, or null when it is not there.
	 */
	public static String getGpoGuid(String gpoId, Properties domainDetails) {
		try {
			String dn = getGpoDn(gpoId, domainDetails.getProperty("DOMAIN_NAME"));
			ArrayList result = ADSNativeHandler.executeADQuery(domainDetails, new String[] { "objectGUID" },
					"(&(objectClass=groupPolicyContainer)(distinguishedName=" + dn + "))",
					domainDetails.get("DEFAULT_NAMING_CONTEXT").toString());
			if (result != null && !result.isEmpty()) {
				return BackupUtil.getGuid((Properties) result.get(0), "objectGUID").toString();
			}
		} catch (Exception e) {
			LogWriter.gpo.severe(String.format("GpoUtil.getGpoGuid %s %s", gpoId, e));
		}
		return null;
	}

	/**
	 * True when bit maskIndex of an object of this type is a GPO setting rather than a directory
	 * attribute; only group policies have settings.
	 */
	public static boolean isGPOSetting(int objectTypeId, int maskIndex) {
		if (objectTypeId != ObjectType.GroupPolicy.id.intValue()) {
			return false;
		}
		return getGpoSettingMasks().contains(maskIndex);
	}

	private static Set<Integer> getGpoSettingMasks() {
		if (gpoSettingMasks == null) {
			Set<Integer> masks = new HashSet<>();
			try {
				DataObject dobj = CommonUtil.getCachedPersistence().get("GPOSettingDetails", (Criteria) null);
				Iterator rows = dobj.getRows("GPOSettingDetails");
				while (rows.hasNext()) {
					Row row = (Row) rows.next();
					// Example: if GroupPolicy.id were 3, the offset is 4096, so SETTING_ID 4101
					// becomes mask index 5.
					masks.add(((Number) row.get("SETTING_ID")).intValue() - GPO_SETTING_OFFSET);
				}
				// The set is assigned only after all rows were read. On failure, this call gets
				// the partial set and the next call loads again.
				gpoSettingMasks = masks;
			} catch (Exception e) {
				LogWriter.gpo.severe("GpoUtil.getGpoSettingMasks " + e);
				return masks;
			}
		}
		return gpoSettingMasks;
	}

	/**
	 * User rights settings hold SIDs ("*S-1-5-32-544,*S-1-5-21-..."); each SID in data[key] is
	 * replaced by the name of its account in the domain. A SID that cannot be resolved stays.
	 */
	public static void updateSIDPrivelegeRights(JSONObject data, String key, long domainId) {
		try {
			if (!data.has(key) || data.isNull(key)) {
				return;
			}
			Object value = data.get(key);
			ArrayList<String> sids = new ArrayList<>();
			if (value instanceof JSONArray) {
				for (int i = 0; i < ((JSONArray) value).length(); i++) {
					sids.add(((JSONArray) value).get(i).toString());
				}
			} else {
				// A string value is a comma-separated list; blank parts are skipped.
				for (String sid : value.toString().split(",")) {
					if (!sid.trim().isEmpty()) {
						sids.add(sid.trim());
					}
				}
			}
			Properties domainDetails = RMPDomainHandler.getDomainDetailsById(domainId);
			ArrayList<String> names = new ArrayList<>();
			for (String sid : sids) {
				// The leading '*' that marks a SID is dropped and is not put back in the result.
				String bareSid = sid.startsWith("*") ? sid.substring(1) : sid;
				String name = null;
				if (bareSid.startsWith("S-") && domainDetails != null) {
					name = LdapUtil.getPropertyFromSid(bareSid, domainDetails, "name");
				}
				// Entries that are not SIDs, and SIDs that do not resolve, keep their text.
				names.add(name != null ? name : bareSid);
			}
			// The result keeps the input's form: an array stays an array, and a string becomes
			// names joined by ", ".
			if (value instanceof JSONArray) {
				data.put(key, new JSONArray(names));
			} else {
				data.put(key, String.join(", ", names));
			}
		} catch (Exception e) {
			LogWriter.gpo.severe(String.format("GpoUtil.updateSIDPrivelegeRights %s %s", key, e));
		}
	}
}
