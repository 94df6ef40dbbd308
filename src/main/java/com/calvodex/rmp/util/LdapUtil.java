/*
 * Turns Active Directory distinguished names into canonical paths, common names, parent DNs and
 * domain DNs. It also handles tombstone names, which carry an escaped "\0ADEL:" plus a GUID under
 * a "Deleted Objects" container. A second group of methods runs directory queries through
 * ADSNativeHandler, using domain details from RMPDomainHandler, to read recycle bin state,
 * Exchange versions, mailbox counts, single attributes and Domain Admins membership. Several name
 * helpers first pass the DN through getModifiedDN, so records in the DNS application partitions
 * are read as OU-style containers of their domain. Most methods catch Exception and return a
 * fallback such as "", null, 0, false or the input, so callers must check for these.
 */
package com.calvodex.rmp.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.jni.ADSNativeHandler;
import com.calvodex.rmp.ad.backup.BackupUtil;
import com.calvodex.rmp.ad.gpo.manager.GpoUtil;
import com.calvodex.rmp.common.LogWriter;
import com.calvodex.rmp.constants.ObjectType;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;

import org.apache.commons.lang3.StringUtils;

public class LdapUtil {

	public static String getCanonicalName(String distinguishedName) {

		return getCanonicalName(distinguishedName, false);
	}

	public static String getParentCanonical(String distinguishedName) {

		return getCanonicalName(distinguishedName, true);
	}

	/**
	 * LdapName.getRdns lists RDNs rightmost first, so DC values are prepended and other values
	 * appended. For "CN=John,OU=Sales,DC=example,DC=com" the steps are "com", "example.com",
	 * "example.com/Sales", then "example.com/Sales/John". With isParentNeeded the last index,
	 * which is the leftmost RDN, is skipped, giving "example.com/Sales".
	 */
	public static String getCanonicalName(String distinguishedName, boolean isParentNeeded) {

		try {
			String canonicalName = "";

			distinguishedName = LdapUtil.getModifiedDN(distinguishedName);

			LdapName ldapName = new LdapName(distinguishedName);
			List<Rdn> rdns = ldapName.getRdns();
			int noOfRdns = rdns.size();

			// The parent case only skips the leftmost RDN when it is not a DC component, because
			// the DC branch is tested first.
			for(int i=0; i<noOfRdns; i++) {

				if(rdns.get(i).getType().equalsIgnoreCase("DC")) {

					canonicalName = rdns.get(i).getValue() + ((canonicalName.equals("")) ? "" : "." + canonicalName);
				}
				else if(isParentNeeded && i == noOfRdns-1) {}
				else {
					canonicalName = canonicalName + "/" + rdns.get(i).getValue();
				}
			}
			// Rdn.getValue unescapes "\0A" into a newline, and the regex turns the last newline
			// back into literal "0A", so "Bob\nDEL:g" becomes "Bob0ADEL:g".
			if (LdapUtil.isObjectDeleted(distinguishedName)) {
				canonicalName = replaceWithRegex(canonicalName, "\\n(?!.*\\n)", "0A");
			}

			return canonicalName;
		}
		catch(Exception e) {
			LogWriter.general.severe(String.format("LdapUtil.getCanonicalName %s, %s", distinguishedName, e));
			e.printStackTrace();
			// Both a DN that cannot be parsed and an empty result from getModifiedDN end with "".
			return "";
		}
	}

	/**
	 * Rewrites DNs in the DNS zone partitions so their records sit under OU-style containers of
	 * the owning domain, and returns every other DN unchanged. Each value in rdnvalue is unescaped
	 * and indexed rightmost first, so ldapSize-1 is the leftmost value.
	 */
	public static String getModifiedDN(String distinguishedName){
		try {

			LdapName ldapName = new LdapName(distinguishedName);
			int ldapSize = ldapName.size();
			ArrayList<String> rdnvalue = new ArrayList<String>();
			String ldapString = ldapName.toString();
			for(int i=0; i< ldapSize;i++) {
				Rdn tmp = new Rdn(ldapName.get(i));
				rdnvalue.add(tmp.getValue().toString());
			}
			if (StringUtils.startsWithIgnoreCase(ldapString, "DC=") || StringUtils.containsIgnoreCase(ldapString,"DC=DomainDnsZones") || StringUtils.containsIgnoreCase(ldapString,"DC=ForestDnsZones")) {
				Integer pos = -1;
				Integer offset = 0;
				// The offsets 9 and 13 are the lengths of "DnsZones," and "MicrosoftDNS,".
				// Skipping them leaves the DN after the last marker, which getDomainDN reduces to
				// its DC part. That suffix contains no marker, so the nested getModifiedDN call
				// returns it unchanged.
				if (StringUtils.lastIndexOfIgnoreCase(ldapString,"DnsZones,")!= -1){
					pos = StringUtils.lastIndexOfIgnoreCase(ldapString,"DnsZones,");
					offset = 9;					
				}
				else if(StringUtils.lastIndexOfIgnoreCase(ldapString,"MicrosoftDNS,")!= -1){
					pos = StringUtils.lastIndexOfIgnoreCase(ldapString,"MicrosoftDNS,");
					offset = 13;
				}
				// Branches go from the deepest pattern to the shallowest, so a record under a zone
				// is matched before the zone or container itself.
				if (pos != -1) {	
					// DC=Domain Name,CN=System, RootDSE, CN = crossref etc ignored.Tombstone objects remain unchanged.						
					if((ldapSize >= 3) && (rdnvalue.get(ldapSize - 3).toLowerCase().startsWith("microsoftdns") || rdnvalue.get(ldapSize - 3).equalsIgnoreCase("LostAndFound"))) {// For CN = MicrosoftDns. object -> CN = 8.8.8.8,DC=_msdcs.Domain Name,CN = MicrosoftDns.,DC=Domain DNS Zones,DC = Domain Name
						// Example:
						// "DC=host,DC=example.com,CN=MicrosoftDNS,DC=DomainDnsZones,DC=example,DC=com"
						// has MicrosoftDNS at ldapSize-3 and becomes
						// "CN=host,OU=example.com,OU=MicrosoftDNS,OU=DomainDnsZones,DC=example,DC=com".
						distinguishedName = "CN="+ rdnvalue.get(ldapSize - 1) +",OU="+ rdnvalue.get(ldapSize - 2) +",OU=" + rdnvalue.get(ldapSize - 3) + ",OU=" + rdnvalue.get(ldapSize - 4) + "," + LdapUtil.getDomainDN(distinguishedName.substring(pos + offset));
					}
					else if((ldapSize >= 2) && (rdnvalue.get(ldapSize - 2).toLowerCase().startsWith("microsoftdns") || rdnvalue.get(ldapSize - 2).equalsIgnoreCase("LostAndFound"))) {// For CN = MicrosoftDns. object -> CN =(MicroFost)Domain Name,CN = MicrosoftDns.,DC=Domain DNS Zones,DC = Domain Name
						distinguishedName = "CN="+ rdnvalue.get(ldapSize - 1) +",OU="+ rdnvalue.get(ldapSize - 2) +",OU=" + rdnvalue.get(ldapSize - 3) + "," + LdapUtil.getDomainDN(distinguishedName.substring(pos + offset));
					}
					else if((ldapSize >= 2) && (rdnvalue.get(ldapSize - 2).equalsIgnoreCase("Deleted Objects"))) {
						//for eg: CN=Upgrade_Windows10,OU=Deleted Objects,DC=example,DC=com
						distinguishedName = "CN="+ rdnvalue.get(ldapSize - 1) +",OU="+ rdnvalue.get(ldapSize - 2) + "," + LdapUtil.getDomainDN(distinguishedName.substring(pos + offset));
					}					
					else if((ldapSize >= 1) && (rdnvalue.get(ldapSize - 1).equalsIgnoreCase("DomainDnsZones") || rdnvalue.get(ldapSize - 1).equalsIgnoreCase("ForestDnsZones"))) {// For CN = MicrosoftDns. object -> dC=Domain Name,DC =DomainDnsZones/dC=Domain Name,DC =ForestDnsZones
						// 17 is the length of "DC=DomainDnsZones" and of "DC=ForestDnsZones". This
						// branch assumes the DN starts with exactly that text, so
						// "DC=DomainDnsZones,DC=example,DC=com" becomes
						// "OU=DomainDnsZones,DC=example,DC=com".
						distinguishedName = "OU="+ rdnvalue.get(ldapSize - 1) + distinguishedName.substring(17, distinguishedName.length());
					}
					else if((ldapSize >= 1) && (rdnvalue.get(ldapSize - 1).toLowerCase().startsWith("microsoftdns") || rdnvalue.get(ldapSize - 1).equalsIgnoreCase("LostAndFound"))) {// For CN =Domain Name,CN = MicrosoftDns.,DC=Domain DNS Zones,DC = Domain Name
						// Example: "CN=MicrosoftDNS,DC=DomainDnsZones,DC=example,DC=com" becomes
						// "CN=MicrosoftDNS,OU=DomainDnsZones,DC=example,DC=com".
						distinguishedName = "CN="+ rdnvalue.get(ldapSize - 1) +",OU="+ rdnvalue.get(ldapSize - 2) + "," + LdapUtil.getDomainDN(distinguishedName.substring(pos + offset));
					}	
				}				
			}
			return distinguishedName;
		}
		catch(Exception e) {
			e.printStackTrace();
			return "";
		}
	}

	/**
	 * replace is a Matcher replacement string, so any "$" or "\" in it acts as a group reference
	 * or an escape rather than literal text.
	 */
	public static String replaceWithRegex(String content, String regex, String replace){
		// Compiles the given regular expression into a pattern.
		Pattern pattern = Pattern.compile(regex);
		// Creates a matcher that will match the given content against this pattern.
		Matcher matcher = pattern.matcher(content);
		// Replaces each substring of this content that matches this pattern with the given replacement.
		content = matcher.replaceAll(replace);
		return content;
	}

	/**
	 *
	 * @param oldDistinguishedName   e.g. CN=JOHN,OU=CUSTOMER,DC=example,DC=com
	 * @param parentDistinghishedName   e.g. OU=COMPUTERS,OU=EXAMPLES,DC=example,DC=com
	 * @return  e.g. CN=JOHN,OU=COMPUTERS,OU=EXAMPLES,DC=example,DC=com, or null if a name cannot be parsed
	 */
	public static String getChangedDistinguishedName(String oldDistinguishedName,String parentDistinghishedName){
		try {
			// Parses both names as RFC 2253 names.
			LdapName ldapOldDistinguishedName = new LdapName(oldDistinguishedName);
			LdapName ldapParentDistinguishedName = new LdapName(parentDistinghishedName);

			// The last index holds the leftmost RDN of the old name; it is appended to the new parent.
			ldapParentDistinguishedName.add(ldapOldDistinguishedName.get(ldapOldDistinguishedName.size()-1));
			return ldapParentDistinguishedName.toString();
		} catch (Exception e) {
			// An empty old name also lands here, because index size()-1 is then -1.
			return null;
		}
	}


	/**
	 * objectName is joined as given, so a "/" inside it is not escaped.
	 */
	public static String getCanonicalName(String parentCanonical, String objectName) {
		return parentCanonical + "/" + objectName;
	}

	/**
	 * Example: "CN=John,OU=Sales,DC=example,DC=com" with GUID g gives "CN=John\0ADEL:g,CN=Deleted
	 * Objects,DC=example,DC=com". The name is the unescaped value from getCommonName.
	 */
	public static String getDeletedObjectDN(String distinguishedName, String objectGuid) {

		StringBuffer deletedDN = new StringBuffer();

		deletedDN.append("CN=");
		deletedDN.append(getCommonName(distinguishedName));
		deletedDN.append("\\0ADEL:" + objectGuid);
		deletedDN.append(",CN=Deleted Objects,");
		deletedDN.append(getDomainDN(distinguishedName));

		return deletedDN.toString();
	}

	public static String getDomainDN(String distinguishedName) {
		try {

			// Without this rewrite, the DC=host and DC=example.com parts of a DNS record DN would
			// be taken as domain components.
			distinguishedName = LdapUtil.getModifiedDN(distinguishedName);

			LdapName ldapName = new LdapName(distinguishedName);

			String domainDN = "";

			for(Rdn rdn : ldapName.getRdns()) {

				if(rdn.getType().equalsIgnoreCase("DC")) {
					// Prepending restores left-to-right order, and non-DC RDNs are dropped, so
					// "CN=John,OU=Sales,DC=example,DC=com" gives "DC=example,DC=com".
					domainDN = "DC=" + rdn.getValue() + ((domainDN.equals("")) ? "" : ("," + domainDN));
				}
			}

			return domainDN;
		}	
		catch(Exception e) {
			e.printStackTrace();
			return "";
		}
	}

	/**
	 * Returns the unescaped value of the leftmost RDN, for example "John" for
	 * "CN=John,OU=Sales,DC=example,DC=com".
	 */
	public static String getCommonName(String distinguishedName) {

		try {

			LdapName ldapName = new LdapName(distinguishedName);

			Rdn rdn = new Rdn(ldapName.get(ldapName.size()-1));

			String commonName = rdn.getValue().toString();

			// The deleted check runs on the raw DN, where the marker is still escaped, while the
			// newline being replaced is in the unescaped value.
			if (LdapUtil.isObjectDeleted(distinguishedName)) {
				commonName = replaceWithRegex(commonName, "\\n(?!.*\\n)", "0A");
			}

			return commonName;
		}
		catch(Exception e) {
			LogWriter.general.severe(String.format("LdapUtil.getCommonName %s, %s", distinguishedName, e));
			// On failure the whole input DN is returned, not an empty string.
			return distinguishedName;
		}
	}

	public static Boolean isDeletedObjectContainer(String canonicalName) {
		try {
			// Matches only a container directly under the domain: "example.com/Deleted Objects" is
			// true and "example.com/OU/Deleted Objects" is false. A null input gives false.
			if(StringUtils.endsWithIgnoreCase(canonicalName, "/Deleted Objects") && (StringUtils.countMatches(canonicalName, "/") == 1)) {
				return true;
			}
		}
		catch(Exception e) {
			LogWriter.general.severe(String.format("LdapUtil.isDeletedObjectContainer %s, %s", canonicalName, e));
		}

		return false;
	}

	public static Boolean isChildOfPolicyContainer(String canonicalName) {
		try {
			// With no "/", indexOf gives -1, so the whole string is tested.
			// "example.com/System/Policies/{x}" is true, and any longer name that starts with
			// "System/Policies" also matches.
			String withOutDomainName = canonicalName.substring(canonicalName.indexOf("/") + 1);
			if(StringUtils.startsWithIgnoreCase(withOutDomainName, "System/Policies")) {
				return true;
			}
		}
		catch(Exception e) {
			LogWriter.general.severe(String.format("LdapUtil.isChildOfPolicyContainer %s, %s", canonicalName, e));
		}

		return false;
	}

	public static String getCommonNameFromDeletedObjectDN(String distinguishedName) {

		try {
			String cn = getCommonName(distinguishedName);
			if(StringUtils.startsWithIgnoreCase(distinguishedName, "DC=..Deleted-")) {
				// 10 is the length of "..Deleted-", which is cut from the front, and 52 characters
				// are cut from the end.
				return cn.substring(10, cn.length()-52);
			}
			if (!isObjectDeleted(distinguishedName)) {
				return cn;
			}
			// A tombstone name ends in "0ADEL:" plus a 36-character GUID, 42 characters in all, so
			// "Bob0ADEL:<guid>" gives "Bob". A shorter name throws, and the input DN is returned.
			return cn.substring(0, cn.length()-42);
		}
		catch(Exception e) {
			LogWriter.general.severe(String.format("LdapUtil.GetCommonNameFromDeletedObjectDN %s, %s", distinguishedName, e));
			return distinguishedName;
		}
	}

	public static String getBitLockerDeletedDN(String distinguishedName, String objectGuid) {

		StringBuffer deletedDN = new StringBuffer();

		deletedDN.append("CN=");
		deletedDN.append(getBitLockerCommonName(distinguishedName));
		deletedDN.append("\\0ADEL:" + objectGuid);
		deletedDN.append(",CN=Deleted Objects,");
		deletedDN.append(getDomainDN(distinguishedName));

		return deletedDN.toString();
	}

	public static String getBitLockerCommonName(String distinguishedName) {

		try {

			LdapName ldapName = new LdapName(distinguishedName);

			Rdn rdn = new Rdn(ldapName.get(ldapName.size()-1));

			// substring(3) drops a three-character "XX=" prefix from the RDN's string form, which
			// keeps its escapes. getCommonName returns the unescaped value instead.
			String commonName = rdn.toString().substring(3);

			if (LdapUtil.isObjectDeleted(distinguishedName)) {
				commonName = replaceWithRegex(commonName, "\\n(?!.*\\n)", "0A");
			}

			return commonName;
		}
		catch(Exception e) {
			LogWriter.general.severe(String.format("LdapUtil.getCommonName %s, %s", distinguishedName, e));
			return distinguishedName;
		}
	}

	/**
	 * Returns the DEFAULT_NAMING_CONTEXT entry, such as "DC=example,DC=com". It gives null if the
	 * lookup throws or yields no properties.
	 */
	public static String GetDomainComponents(String domainName) {

		try {
			Properties domainDetails = RMPDomainHandler.getDomainDetailsByName(domainName);
			return (String) domainDetails.get("DEFAULT_NAMING_CONTEXT");
		}
		catch(Exception e) {
			LogWriter.general.severe(String.format("LdapUtil.GetDomainComponents %s, %s", domainName, e));
			e.printStackTrace();
			return null;
		}
	}

	public static String getParentCanonicalFromChildCanonical(String childCanonicalName) {
		try {

			// Escaped "\/" sequences are hidden behind a placeholder so lastIndexOf finds only a
			// real separator, then restored. "example.com/Sales\/East/John" gives
			// "example.com/Sales\/East". With no separator the input comes back unchanged.
			String escaped = childCanonicalName.replace("\\/", "&n^a*v&a^");

			return escaped.substring(0, escaped.lastIndexOf("/")).replace("&n^a*v&a^", "\\/");
		}
		catch(Exception e) {

			e.printStackTrace();
			LogWriter.general.severe(String.format("LdapUtil.getParentCanonicalFromChildCanonical %s, %s", childCanonicalName, e));
			return childCanonicalName;
		}
	}

	public static Boolean isRecycleBinEnabled(String domainName) {

		try {

			Properties properties = RMPDomainHandler.getDomainDetailsByName(domainName);
			String forestRootConfiguration = properties.get("CONFIGURATION_NAMING_CONTEXT").toString();
			ArrayList attribValList = ADSNativeHandler.executeADQuery(properties, new String[]{"msDS-EnabledFeature" }, "(&(objectCategory=*)(objectClass=crossRefContainer))", forestRootConfiguration);

			// Only the first result is checked, and its whole string form must equal the Recycle
			// Bin feature DN entry, ignoring case.
			if (!attribValList.isEmpty() && String.valueOf(attribValList.get(0)).equalsIgnoreCase("{msDS-EnabledFeature=[CN=Recycle Bin Feature,CN=Optional Features,CN=Directory Service,CN=Windows NT,CN=Services," + forestRootConfiguration + "]}")) {
			    return true;
			} else{
				return false;
			}
		}
		catch(Exception e) {
			LogWriter.general.severe(String.format("LdapUtil.isRecycleBinEnabled %s, %s", domainName, e));
			e.printStackTrace();
			return false;
		}
	}

	public static String GetExchangeServerVersions(String domainName) {

		try {

			Properties properties = RMPDomainHandler.getDomainDetailsByName(domainName);

			// The search base is the Services container under "CN=Configuration," plus the
			// domain's default naming context.
			ArrayList versionsArrayList = ADSNativeHandler.executeADQuery(properties, new String[]{"serialNumber" }, "(&(objectClass=msExchExchangeServer))", "CN=Services,CN=Configuration," + LdapUtil.GetDomainComponents(domainName));

			String versionsString = "";

			if (versionsArrayList.isEmpty()) {
			    return null;
            }

			for (int i=0; i < versionsArrayList.size(); i++) {
				String searchResult = String.valueOf(versionsArrayList.get(i));
				if (!searchResult.isEmpty() && searchResult.contains("[")) {
					// Takes the text between the first "[" and "]" of each result and prefixes
					// each with a comma, so two servers give ",a,b". Results without "[" are
					// skipped, so the output can be "" as well as null.
					versionsString = versionsString + "," + searchResult.substring(searchResult.indexOf("[") + 1, searchResult.indexOf("]"));
				}
			}
			return versionsString;
		}
		catch(Exception e) {
			LogWriter.general.severe(String.format("LdapUtil.GetExchangeServerVersions %s, %s", domainName, e));
			e.printStackTrace();
			return null;
		}
	}

	public static int GetMailboxCount(String domainName){
		try {
			Properties properties = RMPDomainHandler.getDomainDetailsByName(domainName);

			// Counts users with homeMDB set, excluding HealthMailbox and SystemMailbox names. A
			// failure also returns 0, the same as an empty domain.
			int count = ADSNativeHandler.getObjectCount(properties, LdapUtil.GetDomainComponents(domainName), domainName, "(&(objectClass=user)(homemdb=*)(!(cn=HealthMailbox*))(!(cn=SystemMailbox*)))");
			return count;
		}
		catch(Exception e) {
			LogWriter.general.severe(String.format("LdapUtil.GetMailboxCount %s, %s", domainName, e));
			e.printStackTrace();
			return 0;
		}
	}

	public static int GetArchivedMailboxCount(String domainName) {
		try {
			Properties properties = RMPDomainHandler.getDomainDetailsByName(domainName);
			// Counts users that have msExchArchiveGUID set, across the default naming context.
			int count = ADSNativeHandler.getObjectCount(properties, LdapUtil.GetDomainComponents(domainName), domainName, "(&(objectClass=user)(msExchArchiveGUID=*))");
			return count;
		}
		catch(Exception e) {
			LogWriter.general.severe(String.format("LdapUtil.GetArchivedMailboxCount %s, %s", domainName, e));
			e.printStackTrace();
			return 0;
		}
	}

	public static int GetExchangeDBCount(String domainName) {

		try {
			Properties properties = RMPDomainHandler.getDomainDetailsByName(domainName);
			// Counts msExchMDB objects from the domain's default naming context.
			int count = ADSNativeHandler.getObjectCount(properties, LdapUtil.GetDomainComponents(domainName), domainName, "(&(objectClass=msexchmdb))");
			return count;
		}
		catch(Exception e) {
			LogWriter.general.severe(String.format("LdapUtil.GetExchangeDBCount %s, %s", domainName, e));
			e.printStackTrace();
			return 0;
		}
	}

	/**
	 * Both markers must appear, ignoring case, and the test looks for the escaped "\0ADEL:" form
	 * of a raw DN, not an unescaped value.
	 */
	public static boolean isObjectDeleted(String distinguishedName){
		if (distinguishedName != null && (StringUtils.containsIgnoreCase(distinguishedName, "\\0ADEL:") && StringUtils.containsIgnoreCase(distinguishedName, "CN=Deleted Objects"))) {
		    return true;
        }else{
		    return false;
        }
	}

	public static String getGuidFromDeletedObjectDN(String distinguishedName){
		try {
			int index = StringUtils.lastIndexOfIgnoreCase(distinguishedName, "DEL:");
			if (index > -1){
                // Takes the 36 characters after the last "DEL:", the length of a hyphenated GUID.
                // Too short a tail throws, and null is returned.
                String guid = distinguishedName.substring(index + 4, index + 40);
                return guid;
			}else{
			    return null;
            }
		}
		catch(Exception e) {
			LogWriter.general.severe(String.format("LdapUtil.GetGuidFromDeletedObjectDN %s, %s", distinguishedName, e));
			e.printStackTrace();
			return null;
		}
	}
	
	public static String getObjectAttributeValue(String name){

		try {
			// Tests for the unescaped tombstone form, where a newline precedes "DEL:".
			// "Bob\nDEL:g" gives "Bob"; other names come back unchanged.
			int index = name.indexOf("\nDEL:");
			if(index > -1) {
				String[] details = name.split("\n");
				return details[0];
			}
			return name;
		}
		catch(Exception e) {
			LogWriter.general.severe(String.format("LdapUtil.getObjectAttributeValue %s, %s", name, e));
			e.printStackTrace();
			return null;
		}
	}

	public static ObjectType getObjectTypeFromMetaVer(Long domainId, String objGuid) {

		try {
			// Each domain has its own table, named by suffixing the domain id.
			SelectQuery query = new SelectQueryImpl(Table.getTable("RMPObjMetaVerInfo_" + domainId));
			// EQUAL asks for an exact match on OBJECT_GUID. Only the first matching row is
			// used.
			Criteria criteria = new Criteria(Column.getColumn("RMPObjMetaVerInfo_" + domainId, "OBJECT_GUID"), objGuid, QueryConstants.EQUAL);
			query.setCriteria(criteria);
			query.addSelectColumn(Column.getColumn("RMPObjMetaVerInfo_" + domainId, "*"));

			DataObject dataObject = DataAccess.get(query);

			if (dataObject.isEmpty()) {
				return null;
			}

			Iterator iterator = dataObject.getRows("RMPObjMetaVerInfo_" + domainId);

			if (!iterator.hasNext()) {
				return null;
			}

			Row row = (Row) iterator.next();
			// OBJECT_TYPE is read as text, parsed to a Long and mapped through ObjectType.parse.
			return ObjectType.parse(Long.valueOf(row.get("OBJECT_TYPE").toString()));
		}
		catch(Exception e) {
			LogWriter.general.severe(String.format("LdapUtil.getObjectTypeFromMetaVer %s", e));
			e.printStackTrace();
			return null;
		}
	}
	
	public static String getADPropFromDn(String dName,Properties domainProp,String propertyName) {
		try {
			ArrayList properties = new ArrayList();
			properties.add(propertyName);
			// Reads one attribute from the object at dName with a catch-all objectClass filter.
			// Braces are stripped from the value whatever the attribute is.
			ArrayList<Properties> versionsArrayList = ADSNativeHandler.getObjectsWithOutListener(domainProp, dName, properties, "(objectClass=*)");
			
			if(versionsArrayList.size()==0) {
				return null;
			}			
			String objGuid = GeneralUtil.getADProperty(versionsArrayList.get(0), propertyName).replace("{", "").replace("}", "");						
			return objGuid; 
		}
		catch(Exception e) {
			LogWriter.general.severe(String.format("LdapUtil.getPropertyFromSid %s, %s %s", propertyName,  e, LogWriter.getStackTrace(e)));
			return null;
		}
	}

	public static String getPropertyFromSid(String sID, Properties domainProp, String propertyName) {

		try {
			ArrayList properties = new ArrayList();
			properties.add(propertyName);
			// The "<SID=...>" form addresses the object by its SID instead of a DN. An empty
			// result throws at get(0), and null is returned.
			ArrayList versionsArrayList = ADSNativeHandler.getObjectsWithOutListener(domainProp, String.format("<SID=%s>", sID), properties, "(objectClass=*)");

			if (propertyName.equals("objectGuid")) {
				String objGuid = GeneralUtil.getADProperty((Properties) versionsArrayList.get(0), propertyName);
				// Braces are removed so the GUID value comes back bare.
				return objGuid.replace("{", "").replace("}", "");
			}else {
				return GeneralUtil.getADProperty((Properties) versionsArrayList.get(0), propertyName);
			}
		}
		catch(Exception e) {
			LogWriter.general.severe(String.format("LdapUtil.getPropertyFromSid %s, %s", propertyName, e));
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Unlike the other overload, this one has no catch, so an exception from the domain lookup
	 * reaches the caller.
	 */
	public static String getPropertyFromSid(String sID, String domainName, String propertyName) {

		Properties domainProp = RMPDomainHandler.getDomainDetailsByName(domainName);
		return getPropertyFromSid(sID, domainProp, propertyName);
	}
	
	/**
	 * Turns a hyphenated 8-4-4-4-12 GUID into the byte-escaped form used in objectGUID filters.
	 * The first three groups are byte-reversed and the last two kept in order, so
	 * "01234567-89ab-cdef-0123-456789abcdef" gives
	 * "\67\45\23\01\ab\89\ef\cd\01\23\45\67\89\ab\cd\ef". Any other shape throws to the caller.
	 */
	public static String encodeObjectGUID(String objectGUID){
		
		StringBuffer sbuffer = new StringBuffer();		
		StringTokenizer sTokenizer = new StringTokenizer(objectGUID,"-");
		
		String tokens[] = new String[sTokenizer.countTokens()];
		int i=0;
		while (sTokenizer.hasMoreTokens()) {
			tokens[i] = sTokenizer.nextToken();
			i++;
		}
 
		sbuffer.append("\\"+tokens[0].substring(6, 8));
		sbuffer.append("\\"+tokens[0].substring(4, 6));
		sbuffer.append("\\"+tokens[0].substring(2, 4));
		sbuffer.append("\\"+tokens[0].substring(0, 2));
		sbuffer.append("\\"+tokens[1].substring(2, 4));
		sbuffer.append("\\"+tokens[1].substring(0, 2));
		sbuffer.append("\\"+tokens[2].substring(2, 4));
		sbuffer.append("\\"+tokens[2].substring(0, 2));
		sbuffer.append("\\"+tokens[3].substring(0, 2));
		sbuffer.append("\\"+tokens[3].substring(2, 4));
		sbuffer.append("\\"+tokens[4].substring(0, 2));
		sbuffer.append("\\"+tokens[4].substring(2, 4));
		sbuffer.append("\\"+tokens[4].substring(4, 6));
		sbuffer.append("\\"+tokens[4].substring(6, 8));
		sbuffer.append("\\"+tokens[4].substring(8, 10));
		sbuffer.append("\\"+tokens[4].substring(10, 12));
		
		return sbuffer.toString();
	}
	
	public static String decodeObjectGUID(String eGuid){
		
		String decodedGuid = "";
		return decodedGuid;
	}
	
	/**
	 * Drops the leftmost RDN, so "CN=John,OU=Sales,DC=example,DC=com" gives
	 * "OU=Sales,DC=example,DC=com". Empty or unparsable input gives "".
	 */
	public static String getParentDNFromDN(String distinguishedName){

		try {
			LdapName ldapName = new LdapName(distinguishedName);
			return ldapName.getPrefix(ldapName.size()-1).toString();
		}
		catch (Exception e) {
			return "";
		}
	}
	/**
	 * Swaps the leftmost value for commonName while keeping an OU or CN type. The prefix test is
	 * case-sensitive, any other type returns the DN unchanged, and commonName is inserted
	 * unescaped.
	 */
	public static String getDN (String commonName, String distinguishedName){
		if(distinguishedName.startsWith("OU")){
			return "OU=" + commonName + ","+ getParentDNFromDN(distinguishedName);
		}
		else if(distinguishedName.startsWith("CN")){
			return "CN=" + commonName + ","+ getParentDNFromDN(distinguishedName);
		}
		return distinguishedName;
	}
	
	public static String getDistinguishedNameFromDeletedDN(String distinguishedName){

		try {
			if (!isObjectDeleted(distinguishedName)) {
			    return distinguishedName;
			}
			LdapName ldapName = new LdapName(distinguishedName);
			// The first three characters of the leftmost RDN (such as "CN=") go before the name
			// with its DEL suffix removed.
			String newDistinguishedName = ldapName.get(ldapName.size()-1).substring(0,3)+getCommonNameFromDeletedObjectDN(distinguishedName);
			// Walking from index size-2 down to 0 appends the remaining RDNs left to right.
			// "CN=Bob\0ADEL:<guid>,CN=Deleted Objects,DC=example,DC=com" gives "CN=Bob,CN=Deleted
			// Objects,DC=example,DC=com".
			for(int i = ldapName.size()-2; i >= 0; i--){
				newDistinguishedName = newDistinguishedName +","+ ldapName.get(i);
			}
			return newDistinguishedName;
		}
		catch (Exception e) {
			return distinguishedName;
		}
	}

	public static String getDistinguishedNameFromAD(Properties domainDetails,String objectGuid,ObjectType objectType) {

		try {
			String searchString;
			if (objectType != ObjectType.GroupPolicy) {
				searchString = "(objectGUID=" + LdapUtil.encodeObjectGUID(objectGuid) + ")";
			}
			else {
				// For group policies, the given GUID is first mapped through GpoUtil to the GUID
				// that is searched for.
				String guid = GpoUtil.getGpoGuid(objectGuid, domainDetails);
				searchString = "(objectGUID=" + LdapUtil.encodeObjectGUID(guid) + ")";
			}
			// Searches the default naming context and returns the distinguishedName of the first
			// hit only.
			ArrayList keyList = ADSNativeHandler.executeADQuery(domainDetails, new String[]{"distinguishedName" }, searchString, domainDetails.get("DEFAULT_NAMING_CONTEXT").toString());
			if (keyList.size() > 0) {
				Properties prop = (Properties) keyList.get(0);
				return BackupUtil.getString(prop, "distinguishedName");
			} else {
				return null;
			}
		}
		catch(Exception e) {
			e.printStackTrace();
			return null;
		}

	}
	
	public static String getDomainNameFromDomainDN(String domainDN){
		try{
			String domainName ="";
			String[] splittedDN ;
			splittedDN = domainDN.split(",");
			for(String dn :splittedDN){
				// Takes the text after "DC=" in each comma-separated part, ignoring case, and
				// joins the parts with dots, so "DC=example,DC=com" gives "example.com". A part
				// without "DC=" keeps all but its first two characters.
				domainName =domainName+ dn.substring(dn.toUpperCase().indexOf("DC=")+3) + ".";
			}
			return domainName.substring(0,domainName.lastIndexOf('.'));
		}
		catch (Exception e) {
			e.printStackTrace();
			return domainDN;
		}		
	}
	
	public static String filterUsername(String userLogonName) {
		
		String username = "";
		try {
			if(userLogonName != null) {

				if(userLogonName.contains("@")) {
					int pos = userLogonName.indexOf('@');
					username = userLogonName.substring(0, pos);
				}
				
				else if(userLogonName.contains("\\")) {
					int pos = userLogonName.indexOf('\\');
					username = userLogonName.substring(pos + 1, userLogonName.length());
				}
				
				else {
					username = userLogonName;
				}
			}
		}
		catch(Exception ex) {
			ex.printStackTrace();
		}
			
		return username;
	}

	// Escapes the characters that have a special meaning inside an LDAP search filter value.
	private static String escapeLdapFilterValue(String value) {
		// Each special character becomes a backslash and two hex digits in a single pass, so "a*b"
		// gives "a\2ab" and an inserted backslash is never escaped twice.
		StringBuilder escaped = new StringBuilder();
		for (char c : value.toCharArray()) {
			switch (c) {
				case '\\': escaped.append("\\5c"); break;
				case '*': escaped.append("\\2a"); break;
				case '(': escaped.append("\\28"); break;
				case ')': escaped.append("\\29"); break;
				case '\0': escaped.append("\\00"); break;
				default: escaped.append(c);
			}
		}
		return escaped.toString();
	}
	
	public static boolean hasDomainAdminPrivilege(Long domainId, String username) {
		
		boolean isDomainAdmin = false;
		
		try {
			Properties domainDetails = RMPDomainHandler.getDomainDetailsById(domainId);
			String defaultNamingContext = domainDetails.get("DEFAULT_NAMING_CONTEXT").toString();
			// With no username, the account stored in the domain details is checked.
			if(username == null) {
				username = domainDetails.get("USER_NAME").toString();//Get username from domain
			}
			
			username = filterUsername(username);
			
			String filter = "(distinguishedName=" + defaultNamingContext + ")";
			ArrayList<String> attributesList = new ArrayList<String>();
			attributesList.add("objectSid");
			ArrayList result = ADSNativeHandler.getObjectsWithOutListener(domainDetails, defaultNamingContext, attributesList, filter);
			// The domain SID is read from the object at the root of the default naming context.
			String domainSid = ((Properties)result.get(0)).get("objectSid").toString();
			
			// The Domain Admins group SID is the domain SID plus "-512".
			String domainAdminGrpSid = domainSid.substring(1, domainSid.length() - 1) + "-512"; //Remove first and last characters from Sid and add "-512"
			filter = "(objectSid=" + domainAdminGrpSid + ")";
			// The attribute list is shared, so this query and the next request both objectSid and
			// distinguishedName.
			attributesList.add("distinguishedName");
			result = ADSNativeHandler.getObjectsWithOutListener(domainDetails, defaultNamingContext, attributesList, filter);
			String domainAdminGrpDn = ((Properties)result.get(0)).get("distinguishedName").toString();
			
			// The in-chain matching rule also matches users who belong to the group through nested
			// groups. Only the username is escaped. The group DN loses its first and last
			// characters, as the SID did above.
			filter = "(&(memberOf:1.2.840.113556.1.4.1941:=" + domainAdminGrpDn.substring(1, domainAdminGrpDn.length() - 1) + ")(sAMAccountName=" + escapeLdapFilterValue(username) + "))";
			result = ADSNativeHandler.getObjectsWithOutListener(domainDetails, defaultNamingContext, attributesList, filter);
			if(!result.isEmpty()) {//When user is present in "Domain Admin" group
				isDomainAdmin = true;
			}
		}
		catch(Exception ex) {
			// Any failure, including an empty result at get(0), leaves the answer false and logs
			// no exception detail.
			LogWriter.general.info("Exception at hasDomainAdminPrivilege()");
		}
		
		LogWriter.general.info("isDomainAdmin[" + username + "]: " + isDomainAdmin);
		return isDomainAdmin;
	}

}
