/*
 * Holds the shared enums and constants for Microsoft Graph object types, their relations, change
 * and attribute types, operations and restore modes. Many methods turn integers back into
 * constants by ordinal or by a fixed id, so the declaration order and the ids are part of what
 * those integers mean. Forward and backward relations point at each other: a forward relation
 * lives on the owning object, and its backward twin lives on the related object. A static block
 * fills OBJECT_TYPE_VS_RECREATE_ATTRS at class load, and getErrorMessage swaps two bare host-name
 * messages for a localized no-internet text.
 */
package com.calvodex.rmp.azure;

import com.calvodex.ads.fw.i18n.I18NUtil;
import com.calvodex.rmp.common.LogWriter;
import com.calvodex.rmp.common.i18n.ResourceBundleMgr;
import com.calvodex.rmp.common.i18n.RmpResourceBundle;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.ResourceBundle;

public class AzureConstants {
	/**
	 * The first nine ordinals (OTHER through DOMAIN, 0 to 8) match AzureObjectType, but from 9 on
	 * they differ: USER_MANAGERS is 9 here, while ordinal 9 in AzureObjectType is HYBRID_USER.
	 */
	public enum BackupEntity {
		OTHER,
		USER,
		GROUP,
		DEVICE,
		APPLICATION,
		SERVICE_PRINCIPAL,
		DIRECTORY_ROLE,
		SUBSCRIBED_SKU,
		DOMAIN,
		USER_MANAGERS,
		USER_LICENSES,
		GROUP_LICENSES,
		GROUP_MEMBERS_USER,
		GROUP_MEMBERS_GROUP,
		GROUP_MEMBERS_DEVICE,
		GROUP_OWNERS,
		DIRECTORY_ROLE_MEMBERS_USER,
		DIRECTORY_ROLE_MEMBERS_GROUP,
		APP_OWNERS,
		ADMINISTRATIVE_UNIT,
		GROUP_LIFECYCLE_POLICY,
		CONDITIONAL_ACCESS_POLICY,
		CLAIMS_MAPPING_POLICY,
		HOME_REALM_DISCOVERY_POLICY,
		ACTIVITY_BASED_TIMEOUT_POLICY,
		TOKEN_LIFETIME_POLICY,
		SERVICEPRINCIPAL_CLAIMSMAPPINGPOLICY,
		ADMINUNIT_MEMBERS_USER,
		ADMINUNIT_MEMBERS_GROUP,
		ADMINUNIT_MEMBERS_DEVICE,
		APP_OWNERS_SERVICE_PRINCIPAL
	}

	/**
	 * The ordinal is the object type id used throughout: OTHER 0, USER 1, GROUP 2, DEVICE 3,
	 * APPLICATION 4, SERVICE_PRINCIPAL 5, DIRECTORY_ROLE 6, SUBSCRIBED_SKU 7, DOMAIN 8,
	 * HYBRID_USER 9, GUEST_USER 10, the six policies 11 to 16 and ADMINISTRATIVE_UNIT 17.
	 * Inserting or moving a constant shifts every id after it.
	 */
	public enum AzureObjectType
	{
		OTHER("other"),
		USER("users"),
		GROUP("groups"),
		DEVICE("devices"),
		APPLICATION("applications"),
		SERVICE_PRINCIPAL("servicePrincipals"),
		DIRECTORY_ROLE("directoryRoles"),
		SUBSCRIBED_SKU("subscribedSkus"),
		DOMAIN("domains"),
		HYBRID_USER("users"),
		GUEST_USER("users"),
		CONDITIONAL_ACCESS_POLICY("identity/conditionalAccess/policies"),
		CLAIMS_MAPPING_POLICY("policies/claimsMappingPolicies"),
		HOME_REALM_DISCOVERY_POLICY("policies/homeRealmDiscoveryPolicies"),
		ACTIVITY_BASED_TIMEOUT_POLICY("policies/activityBasedTimeoutPolicies"),
		TOKEN_LIFETIME_POLICY("policies/tokenLifetimePolicies"),
		GROUP_LIFECYCLE_POLICY("groupLifecyclePolicies"),
		ADMINISTRATIVE_UNIT("directory/administrativeUnits");
		
		/**
		 * The Graph path segment for this type; HYBRID_USER and GUEST_USER share "users" with
		 * USER, so all three query the same resource.
		 */
		private String graphResourceName;

		AzureObjectType(String graphResourceName)  {
			this.graphResourceName = graphResourceName;
		}

		/**
		 * Builds a new array on each call, in the same order as values().
		 */
		public static AzureObjectType[] getValues()
		{
			return new AzureObjectType[]{OTHER, USER, GROUP, DEVICE, APPLICATION, SERVICE_PRINCIPAL, DIRECTORY_ROLE, SUBSCRIBED_SKU, DOMAIN, HYBRID_USER, GUEST_USER, CONDITIONAL_ACCESS_POLICY, CLAIMS_MAPPING_POLICY, HOME_REALM_DISCOVERY_POLICY, ACTIVITY_BASED_TIMEOUT_POLICY, TOKEN_LIFETIME_POLICY, GROUP_LIFECYCLE_POLICY, ADMINISTRATIVE_UNIT};
		}
		/**
		 * Matches the id against each ordinal, so a null id throws NullPointerException on
		 * unboxing. Hybrid and guest users collapse to USER, so parse(9) and parse(10) both return
		 * USER, and an unmatched id such as 18 or -1 returns OTHER.
		 */
		public static AzureObjectType parse(Integer objectTypeId)
		{
			for(AzureObjectType value : values())
			{
				if(value.ordinal() == objectTypeId)
				{
					if(value == AzureObjectType.HYBRID_USER || value == AzureObjectType.GUEST_USER){
						return AzureObjectType.USER;
					}
					return value;
				}
			}
			return AzureObjectType.OTHER;
		}
		/**
		 * Lists only the six policy types; ADMINISTRATIVE_UNIT is not among them even though it is
		 * declared right after them.
		 */
		public static AzureObjectType[] getPolicies(){
			return new AzureObjectType[]{CONDITIONAL_ACCESS_POLICY,CLAIMS_MAPPING_POLICY,HOME_REALM_DISCOVERY_POLICY,ACTIVITY_BASED_TIMEOUT_POLICY,TOKEN_LIFETIME_POLICY,GROUP_LIFECYCLE_POLICY};
		}
		/**
		 * Returns a raw list of the boxed ordinals 11, 12, 13, 14, 15, 16, in that order.
		 */
		public static ArrayList getPoliciesId(){
			ArrayList policies = new ArrayList();
			policies.add(CONDITIONAL_ACCESS_POLICY.ordinal());
			policies.add(CLAIMS_MAPPING_POLICY.ordinal());
			policies.add(HOME_REALM_DISCOVERY_POLICY.ordinal());
			policies.add(ACTIVITY_BASED_TIMEOUT_POLICY.ordinal());
			policies.add(TOKEN_LIFETIME_POLICY.ordinal());
			policies.add(GROUP_LIFECYCLE_POLICY.ordinal());
			return policies;
		}
		public static boolean isPolicy(Integer objectTypeId){
			// A range test rather than a list lookup, so it holds only while the six policies stay
			// declared side by side from CONDITIONAL_ACCESS_POLICY (11) to GROUP_LIFECYCLE_POLICY
			// (16). A null id throws on unboxing.
			if((objectTypeId >= CONDITIONAL_ACCESS_POLICY.ordinal()) && (objectTypeId <= GROUP_LIFECYCLE_POLICY.ordinal())){
				return true;
			}
			return false;
		}
		/**
		 * Maps hard-coded ordinals to localized labels. Ids 9 and 10 (hybrid and guest users) and
		 * any unknown id fall to the default and give an empty string, so callers should parse
		 * first if they want the USER label.
		 */
		public static String getName(Integer objectTypeId)
		{
			RmpResourceBundle resBundle = ResourceBundleMgr.getInstance().getBundle();
			switch(objectTypeId)
			{
				case 0:
					return resBundle.getString("rmp.dashboard.ad.other");
				case 1:
					return resBundle.getString("rmp.dashboard.ad.users");
				case 2:
					return resBundle.getString("rmp.dashboard.ad.groups");
				case 3:
					return resBundle.getString("rmp.dashboard.ad.devices");
				case 4:
					return resBundle.getString("rmp.dashboard.ad.applications");
				case 5:
					return resBundle.getString("rmp.dashboard.ad.enterprise_application");
				case 6:
					return resBundle.getString("rmp.dashboard.ad.dir_role");
				case 7:
					return resBundle.getString("rmp.dashboard.ad.sub_skus");
				case 8:
					return resBundle.getString("rmp.dashboard.ad.domains");
				case 11:
					return resBundle.getString("rmp.dashboard.ad.conditional_access_policies");
				case 12:
					return resBundle.getString("rmp.dashboard.ad.claims_mapping_policies");
				case 13:
					return resBundle.getString("rmp.dashboard.ad.home_realm_discovery_policies");
				case 14:
					return resBundle.getString("rmp.dashboard.ad.activity_based_timeout_policies");
				case 15:
					return resBundle.getString("rmp.dashboard.ad.token_lifetime_policies");
				case 16:
					return resBundle.getString("rmp.dashboard.ad.group_lifecycle_policy");
				case 17:
					return resBundle.getString("rmp.dashboard.ad.administrative_unit");				
				default:
					return "";
			}
		}
		/**
		 * Returns fixed, non-localized keys that mix Graph resource names with underscore names.
		 * Like getName, it gives an empty string for 9, 10 and unknown ids.
		 */
		public static String getMetrackName(Integer objectTypeId)
		{
			switch(objectTypeId)
			{
				case 0:
					return "other";
				case 1:
					return "users";
				case 2:
					return "groups";
				case 3:
					return "devices";
				case 4:
					return "applications";
				case 5:
					return "servicePrincipals";
				case 6:
					return "directoryRoles";
				case 7:
					return "subscribedSkus";
				case 8:
					return "domains";
				case 11:
					return "conditional_access_policies";
				case 12:
					return "claims_mapping_policies";
				case 13:
					return "home_realm_discovery_policies";
				case 14:
					return "activity_based_timeout_policies";
				case 15:
					return "token_lifetime_policies";
				case 16:
					return "groupLifecyclePolicies";
				case 17:
					return "administrativeUnits";
				default:
					return "";
			}
		}
		/**
		 * True only for ordinals 9 and 10; the result is boxed into a Boolean.
		 */
		public static Boolean isHybridOrGuestUser(int objectType){
			return ((objectType == AzureObjectType.HYBRID_USER.ordinal() || (objectType == AzureObjectType.GUEST_USER.ordinal())));
		}
		public String getGraphResourceName()
		{
			return graphResourceName;
		}
	}

	public enum RelationChangeType
	{
		ADDED,
		REMOVED
	}

	/**
	 * Each id is an attribute id, unrelated to the ordinal. Several constants share one attribute
	 * name such as "members@delta", so the id, not the name, tells them apart.
	 */
	public enum ForwardRelation {
	//ID, MS graph relation attribute name, select value, AzureObjectType
		USER_MANAGERS(60, "manager@delta", "id, manager", AzureObjectType.USER),
		USER_LICENSES(62, "assignedLicenses", "id, assignedLicenses", AzureObjectType.USER),
		GROUP_LICENSES(142, "assignedLicenses", "id, assignedLicenses", AzureObjectType.GROUP),
		GROUP_MEMBERS_USER(137, "members@delta", "members", AzureObjectType.GROUP),
		GROUP_MEMBERS_GROUP(139, "members@delta", "members", AzureObjectType.GROUP),
		GROUP_MEMBERS_DEVICE(140, "members@delta", "members", AzureObjectType.GROUP),
	
		GROUP_OWNERS(138, "owners@delta", "owners", AzureObjectType.GROUP),
		DIRECTORY_ROLE_MEMBERS_USER(504, "members@delta", "members", AzureObjectType.DIRECTORY_ROLE),
		DIRECTORY_ROLE_MEMBERS_GROUP(505, "members@delta", "members", AzureObjectType.DIRECTORY_ROLE),
	
		SERVICEPRINCIPAL_CLAIMSMAPPINGPOLICY(431, "claimsMappingPolicies@delta", "claimsMappingPolicies", AzureObjectType.SERVICE_PRINCIPAL),

		ADMINUNIT_MEMBERS_USER(1410, "members@delta", "members", AzureObjectType.ADMINISTRATIVE_UNIT),
		ADMINUNIT_MEMBERS_GROUP(1411, "members@delta", "members", AzureObjectType.ADMINISTRATIVE_UNIT),
		ADMINUNIT_MEMBERS_DEVICE(1412, "members@delta", "members", AzureObjectType.ADMINISTRATIVE_UNIT),
		
		APP_OWNERS(321, "owners@delta", "owners", AzureObjectType.APPLICATION),
		//service principal's application owner
		APP_OWNERS_SERVICE_PRINCIPAL(424, "owners@delta", "owners", AzureObjectType.SERVICE_PRINCIPAL);
		
		
		private int id;
		private AzureObjectType azureObjectType;
		private String relationAttributeName;
		private String selectValue;
		private BackwardRelation backwardRelation;

		public int getId()
		{
			return id;
		}
		public String getRelationAttributeName()
		{
			return relationAttributeName;
		}
		public String getSelectValue() {
			return selectValue;
		}

		ForwardRelation(int id, String relationAttributeName, String selectValue, AzureObjectType azureObjectType)
		{
			this.id = id;
			this.relationAttributeName = relationAttributeName;
			this.selectValue = selectValue;
			this.azureObjectType = azureObjectType;
		}
		/**
		 * A linear scan over the constants that returns null for an unknown id, so callers must
		 * check the result.
		 */
		public static ForwardRelation parse(long id)
		{
			for(ForwardRelation forwardRelation : values())
			{
				if(forwardRelation.getId() == id)
				{
					return forwardRelation;
				}
			}
			return null;
		}
		/**
		 * A backward-relational attribute carries a BackwardRelation id, which is resolved and
		 * then mapped to its forward twin; for example, id 66 becomes DIRECT_REPORTS and then
		 * USER_MANAGERS. An unknown backward id makes the inner parse return null, and the chained
		 * call then throws NullPointerException. Any other attribute id is looked up directly, so
		 * 137 gives GROUP_MEMBERS_USER and an unknown id gives null.
		 */
		public static ForwardRelation parse(AzureAttribute azureAttribute)
		{
			if(azureAttribute.isBackwardRelational())
			{
				return BackwardRelation.parse(azureAttribute.getAttributeId().intValue()).getForwardRelation();
			}
			else
			{
				return parse(azureAttribute.getAttributeId().intValue());
			}
		}
		public AzureObjectType getAzureObjectType() {
			return azureObjectType;
		}
		/**
		 * The inverse of BackwardRelation.getForwardRelation. Both license relations return null,
		 * and SERVICEPRINCIPAL_CLAIMSMAPPINGPOLICY reaches the default and returns null too,
		 * because these have no backward counterpart.
		 */
		public BackwardRelation getBackwardRelation() {
			switch(this)
			{
				case USER_MANAGERS:
				return BackwardRelation.DIRECT_REPORTS;
				case GROUP_MEMBERS_USER:
				return BackwardRelation.USER_MEMBER_OF;
				case GROUP_MEMBERS_GROUP:
				return BackwardRelation.GROUP_MEMBER_OF;
				case GROUP_MEMBERS_DEVICE:
				return BackwardRelation.DEVICE_MEMBER_OF;
				case GROUP_OWNERS:
				return BackwardRelation.GROUP_OWNER_OF;
				case USER_LICENSES:
				return null;
				case GROUP_LICENSES:
				return null;
				case DIRECTORY_ROLE_MEMBERS_USER:
				return BackwardRelation.DIRECTORY_ROLES_ASSIGNED_USER;
				case DIRECTORY_ROLE_MEMBERS_GROUP:
				return BackwardRelation.DIRECTORY_ROLES_ASSIGNED_GROUP;
				case APP_OWNERS:
				return BackwardRelation.APP_OWNER_OF;
				case ADMINUNIT_MEMBERS_USER:
				return BackwardRelation.USER_MEMBER_OF_ADMINUNIT;
				case ADMINUNIT_MEMBERS_GROUP:
				return BackwardRelation.GROUP_MEMBER_OF_ADMINUNIT;
				case ADMINUNIT_MEMBERS_DEVICE:
				return BackwardRelation.DEVICE_MEMBER_OF_ADMINUNIT;
				case APP_OWNERS_SERVICE_PRINCIPAL:
				return BackwardRelation.APP_OWNER_OF_SERVICE_PRINCIPAL;
				default:
				return null;
			}
		}
	}

	/**
	 * The object type is the one that holds the backward attribute; GROUP_OWNER_OF, for example,
	 * sits on USER even though it is the twin of a GROUP relation.
	 */
	public enum BackwardRelation {
		//ID, forward relation, Azure object type
		DIRECT_REPORTS(66, ForwardRelation.USER_MANAGERS, AzureObjectType.USER),
		USER_MEMBER_OF(61, ForwardRelation.GROUP_MEMBERS_USER, AzureObjectType.USER),
		GROUP_MEMBER_OF(136, ForwardRelation.GROUP_MEMBERS_GROUP, AzureObjectType.GROUP),
		DEVICE_MEMBER_OF(214, ForwardRelation.GROUP_MEMBERS_DEVICE, AzureObjectType.DEVICE),
		GROUP_OWNER_OF(65, ForwardRelation.GROUP_OWNERS, AzureObjectType.USER),
		DIRECTORY_ROLES_ASSIGNED_USER(63, ForwardRelation.DIRECTORY_ROLE_MEMBERS_USER, AzureObjectType.USER),
		DIRECTORY_ROLES_ASSIGNED_GROUP(143, ForwardRelation.DIRECTORY_ROLE_MEMBERS_GROUP, AzureObjectType.GROUP),
		USER_MEMBER_OF_ADMINUNIT(77, ForwardRelation.ADMINUNIT_MEMBERS_USER, AzureObjectType.USER),
		GROUP_MEMBER_OF_ADMINUNIT(163, ForwardRelation.ADMINUNIT_MEMBERS_GROUP, AzureObjectType.GROUP),
		DEVICE_MEMBER_OF_ADMINUNIT(215, ForwardRelation.ADMINUNIT_MEMBERS_DEVICE, AzureObjectType.DEVICE),
		APP_OWNER_OF(64, ForwardRelation.APP_OWNERS, AzureObjectType.USER),	
		// service principal application ownership
		APP_OWNER_OF_SERVICE_PRINCIPAL(78, ForwardRelation.APP_OWNERS_SERVICE_PRINCIPAL, AzureObjectType.USER);

		private long id;
		private ForwardRelation forwardRelation;
		private AzureObjectType objectType;

		public long getId()
		{
			return id;
		}
		public AzureObjectType getAzureObjectType()
		{
			return objectType;
		}
		BackwardRelation(long id, ForwardRelation forwardRelation, AzureObjectType objectType){
			this.id=id;
			this.forwardRelation=forwardRelation;
			this.objectType = objectType;
		}

		/**
		 * Returns null when no constant carries the id.
		 */
		public static BackwardRelation parse(long id)
		{
			for(BackwardRelation backwardRelation : values())
			{
				if(backwardRelation.getId() == id)
				{
					return backwardRelation;
				}
			}
			return null;
		}
		public ForwardRelation getForwardRelation() {
			return forwardRelation;
		}
	}

	/**
	 * The id is the ordinal: CREATED 0, UPDATED 1, DELETED 2.
	 */
	public enum ChangeType {
		CREATED, UPDATED, DELETED;
		public int getId()
		{
			return ordinal();
		}
		public static ChangeType parse(int changeType)
		{
			// Indexes values() directly, so an id outside 0 to 2 throws
			// ArrayIndexOutOfBoundsException.
			return values()[changeType];
		}
	}

	public enum BackupFrequency {
		HOURLY, DAILY, WEEKLY, MONTHLY
	}
	public enum WeekDay {
		Sunday, Monday, Tuesday, Wednesday, Thursday, Friday, Saturday
	}
	public enum WebRequestType {
		GET, POST, DELETE, PATCH, PUT
	}
	public enum AzureAttributeType {
		//here power of 2 is the id of the type
		NORMAL, FORWARD_RELATIONAL, BACKWARD_RELATIONAL;
		/**
		 * Each id is a single bit: NORMAL 1, FORWARD_RELATIONAL 2, BACKWARD_RELATIONAL 4. The
		 * double returned by Math.pow is exact for these small powers, so the cast loses nothing.
		 */
		private long id = (long)Math.pow(2, ordinal());
		public long getId()
		{
			return id;
		}
		/**
		 * Any id other than 1 or 2 maps to BACKWARD_RELATIONAL, including 0 and combined values
		 * such as 3.
		 */
		public static AzureAttributeType parse(long id)
		{
			if(id == NORMAL.getId())
				return AzureAttributeType.NORMAL;
			else if(id == FORWARD_RELATIONAL.getId())
				return AzureAttributeType.FORWARD_RELATIONAL;
			else 
				return AzureAttributeType.BACKWARD_RELATIONAL;
		}
	}
	
	/**
	 * Holds ordinals 8, 7 and 3 (DOMAIN, SUBSCRIBED_SKU, DEVICE), captured when the class is
	 * initialized.
	 */
	public static final int[] DELTA_UNSUPPORTED_OBJECT_TYPES = new int[]{AzureObjectType.DOMAIN.ordinal(),AzureObjectType.SUBSCRIBED_SKU.ordinal(),AzureObjectType.DEVICE.ordinal()};
	/**
	 * Holds only ordinal 7, SUBSCRIBED_SKU.
	 */
	public static final int[] UI_UNSUPPORTED_OBJECT_TYPES = new int[]{AzureObjectType.SUBSCRIBED_SKU.ordinal()};
	public enum AzureOperationType {INIT_BACKUP,FULL_BACKUP,INCREMENTAL_BACKUP,RESTORE,ROLLBACK}
	
	public enum PowerShellItem {
		NON_POWERSHELL_ITEM,
		MAIL_ENABLED_SECURITY_GROUP,
		DISTRIBUTION_GROUP
	}
	
	/**
	 * Hard-codes the names of AzureOperationType by ordinal 0 to 4 instead of deriving them, so a
	 * new operation constant needs its own case here; any other value returns the fallback text.
	 */
	public static String getOperationType(int value)
	{
		switch(value)
		{
			case 0:
				return "INIT_BACKUP";
			case 1:
				return "FULL_BACKUP";
			case 2:
				return "INCREMENTAL_BACKUP";
			case 3:
				return "RESTORE";
			case 4:
				return "ROLLBACK";
		}
		return "UNHANDLED_OPERATION_TYPE";
	}
	public enum RestoreType {SNAPSHOT_RESTORE,CHANGES_RESTORE, RECYCLE_BIN, ROLLBACK;
		/**
		 * Ids 0, 1 and 2 map to their constants, and every other value, including 3, negatives and
		 * larger ids, maps to ROLLBACK.
		 */
		public static RestoreType parse(long id){
			if(id == SNAPSHOT_RESTORE.ordinal()){
				return SNAPSHOT_RESTORE;
			}
			else if(id == CHANGES_RESTORE.ordinal()){
				return CHANGES_RESTORE;
			}
			else if(id == RECYCLE_BIN.ordinal()){
				return RECYCLE_BIN;
			}
			else{
				return ROLLBACK;
			}
		}
	}
	public enum AzureOperationStatus {
	RUNNING,COMPLETED,COMPLETED_WITH_WARNINGS,FAILED,DELETED_IN_RETENTION,BACKING_UP_CURRENT_STATE,BACKUP_COMPLETED_FOR_ROLLBACK,BACKUP_FAILED_FOR_ROLLBACK,QUEUED, INTERRUPTED
	}
	/**
	 * Holds only the 13 types loaded below; OTHER, DIRECTORY_ROLE, SUBSCRIBED_SKU, HYBRID_USER and
	 * GUEST_USER have no entry, so get returns null for them.
	 */
	public static final Map<AzureConstants.AzureObjectType, AzureAttribute[]> OBJECT_TYPE_VS_RECREATE_ATTRS = new HashMap<AzureConstants.AzureObjectType, AzureAttribute[]>();
	/**
	 * Static initializers run in textual order, so this block must stay below the map's
	 * declaration; if it came first, put would run against a null map.
	 */
	static
	{
		loadRecreateAttributes(AzureObjectType.USER, new String[]{"accountEnabled", "displayName", "mailNickname", "userPrincipalName"});
		loadRecreateAttributes(AzureObjectType.GROUP, new String[]{"isAssignableToRole", "description", "displayName", "groupTypes", "mailEnabled", "mailNickname", "securityEnabled", "membershipRule", "membershipRuleProcessingState"});
		loadRecreateAttributes(AzureObjectType.DEVICE, new String[]{"accountEnabled", "alternativeSecurityIds", "deviceId", "displayName", "id", "operatingSystem", "operatingSystemVersion"});
		loadRecreateAttributes(AzureObjectType.APPLICATION, new String[]{"displayName"});
		loadRecreateAttributes(AzureObjectType.SERVICE_PRINCIPAL, new String[]{"appId"});
		loadRecreateAttributes(AzureObjectType.DOMAIN, new String[]{"id"});//the id uniquely identifies the domain
		loadRecreateAttributes(AzureObjectType.ADMINISTRATIVE_UNIT, new String[]{"displayName"});
		loadRecreateAttributes(AzureObjectType.GROUP_LIFECYCLE_POLICY, new String[]{"alternateNotificationEmails"});
		loadRecreateAttributes(AzureObjectType.CONDITIONAL_ACCESS_POLICY, new String[]{"displayName","conditions","grantControls"});
		loadRecreateAttributes(AzureObjectType.CLAIMS_MAPPING_POLICY, new String[]{"displayName","definition"});
		loadRecreateAttributes(AzureObjectType.HOME_REALM_DISCOVERY_POLICY, new String[]{"displayName","definition"});
		loadRecreateAttributes(AzureObjectType.ACTIVITY_BASED_TIMEOUT_POLICY, new String[]{"displayName","definition"});
		loadRecreateAttributes(AzureObjectType.TOKEN_LIFETIME_POLICY, new String[]{"displayName","definition"});
	}
	
	/**
	 * Looks up each attribute name for the type and stores the array under that type. The slot
	 * index is evaluated before getByName runs, so a lookup that throws still advances it and
	 * leaves a null in that slot, which keeps each position aligned with its name. For example, if
	 * "mailNickname" failed for USER, the array would be [accountEnabled, displayName, null,
	 * userPrincipalName].
	 */
	private static void loadRecreateAttributes(AzureObjectType azureObjectType, String[] attributeNames)
	{
		AzureAttribute[] azureAttributes = new AzureAttribute[attributeNames.length];
		int index = 0;
		for(String attribute : attributeNames)
		{
			try
			{
				azureAttributes[index++] = AttributeManager.getByName(azureObjectType, attribute);
			}
			catch(Exception e)
			{
				// The failure is logged and not rethrown, so class initialization continues with
				// the remaining names.
				LogWriter.azure.severe(LogWriter.getStackTrace(e));
			}
		}
		// Replaces any earlier entry for the same type.
		OBJECT_TYPE_VS_RECREATE_ATTRS.put(azureObjectType, azureAttributes);
	}
	
	/**
	 * The ".default" scope asks the Microsoft identity platform for the application permissions
	 * already configured on the app.
	 */
	public static final String REQUIRED_GRAPH_SCOPE = "https://graph.microsoft.com/.default";
	/**
	 * The trailing space lets the token be appended directly, giving "Bearer " followed by the
	 * token.
	 */
	public static final String BEARER = "Bearer ";
	public static final String AUTHORIZATION_HEADER = "Authorization";
	
	public static String getErrorMessage(String errorMsg){
		// Only a message exactly equal to one of the two host names is replaced; any other text,
		// even one that contains a host name, is returned unchanged. A null message throws
		// NullPointerException.
		if(errorMsg.equals("graph.microsoft.com") || errorMsg.equals("login.microsoftonline.com")){
			// The text is looked up in the default locale, not in the locale of any request.
			ResourceBundle resourceBundle = ResourceBundleMgr.getInstance().getBundle(I18NUtil.getDefaultLocale());
			return resourceBundle.getString("rmp.azure.no_internet");
		}
		else{
			return errorMsg;
		}
	}
}
