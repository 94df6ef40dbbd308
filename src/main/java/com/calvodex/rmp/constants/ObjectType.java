/*
 * Lists the directory object kinds that recovery works with, each with a numeric id and a one-bit
 * mask derived from that id. Three parse overloads turn a name, a mask or an id back into a
 * constant, and each falls back to Other. Attribute masks place each type in its own block of 2048
 * values: getAttrMask builds them and getObjectTypeFromMask decodes them. The remaining lookups
 * turn an id into a resource key, a display label or an icon class, or test for the schema types.
 */
package com.calvodex.rmp.constants;

public enum ObjectType
{
	
	/**
	 * Other has id 0 and mask 0, and is what every parse overload returns when nothing matches.
	 */
	Other(0),
	User(1),
	Computer(2),
	Contact(3),
	Group(4),
	OU(5),
	DnsNode(6),
	DnsZone(7),
	GroupPolicy(8),
	Site (9),
	DynamicDistributionGroup (10),
	attributeSchema (11),
	/**
	 * Ids run from 0 to 12 in declaration order, and the static block reads the last constant, so
	 * a new type must go at the end with the next id to keep highValue the largest id.
	 */
	classSchema (12);
	
	

	/**
	 * Set once by the constructor from the declared number; every id-based lookup below compares
	 * against it.
	 */
	public Long id;
	public Long maskValue;
	
	/**
	 * Holds the last constant's id, 12 with the current list; the -1 initializer is replaced when
	 * the class loads.
	 */
	public static int highValue = -1;
	static
	{
		highValue = (int) values()[values().length - 1].id.longValue();
	}
	
	ObjectType(Integer id)
	{
		this.id = id.longValue();
		// One bit per type, at position id minus 1: User gives 1, Group (id 4) gives 8 and
		// classSchema (id 12) gives 2048, while Other keeps 0 so it never overlaps a real bit.
		this.maskValue = id == 0 ? 0L : 1L << (id - 1);
	}
	/**
	 * Resource keys returned by getObjectTypeName, one for each type except Other.
	 */
	private static String user = "rmp.recovery.Total_User";
	private static String computer = "rmp.recovery.Computer";
	private static String contact = "rmp.recovery.Contact";
	private static String group = "rmp.recovery.Group";
	private static String organisationalUnit = "rmp.recovery.Container_OU";
	private static String dnsNode = "rmp.recovery.DNS_Node";
	private static String dnsZone = "rmp.recovery.DNS_Zone";
	private static String groupPolicy = "rmp.recovery.Group_Policy";
	private static String site = "rmp.recovery.Site";
	private static String dynamicDistributionGroup = "rmp.recovery.DynamicDistributionGroup";
	private static String attributeschema  = "rmp.recovery.attributeSchema";
	private static String classschema = "rmp.recovery.classSchema";

	public static ObjectType parse(String objectName)
	{
		//custom objects are parsed by their base object name
		objectName = objectName.replace("custom_", "");
		
		// Tests ignore case, so "USER" and "User" both give User, and the first branch that
		// matches wins.
		if ("user".equalsIgnoreCase(objectName))
		{
			return User;
		}
		else if ("organizationalunit".equalsIgnoreCase(objectName))
		{
			return OU;
		}
		else if ("ou".equalsIgnoreCase(objectName))
		{
			return OU;
		}
		else if ("contact".equalsIgnoreCase(objectName))
		{
			return Contact;
		}
		else if ("computer".equalsIgnoreCase(objectName))
		{
			return Computer;
		}
		else if ("group".equalsIgnoreCase(objectName))
		{
			return Group;
		}
		else if ("dnsNode".equalsIgnoreCase(objectName))
		{
			return DnsNode;
		}
		else if ("dnsZone".equalsIgnoreCase(objectName))
		{
			return DnsZone;
		}
		else if ("grouppolicy".equalsIgnoreCase(objectName))
		{
			return GroupPolicy;
		}
		else if("site".equalsIgnoreCase(objectName))
		{
			return Site;
		}
		else if("rangedAttr".equalsIgnoreCase(objectName) || "bitlocker".equalsIgnoreCase(objectName) || objectName.endsWith("GPLinksAttr"))
		{
			return Other;
		}
		else if("dynamicDistributionGroup".equalsIgnoreCase(objectName))
		{
			return DynamicDistributionGroup;
		}
		else if("attributeSchema".equalsIgnoreCase(objectName))
		{
			return attributeSchema;
		}
		else if("classSchema".equalsIgnoreCase(objectName))
		{
			return classSchema;
		}
		else if("tech_user".equalsIgnoreCase(objectName))
		{
			return User;
		}
		else if("tech_group".equalsIgnoreCase(objectName))
		{
			return Group;
		}
		return Other;
	}
	
	/**
	 * A linear scan that compares single-bit masks: 8 gives Group and 0 gives Other, while a value
	 * with several bits set, such as 3, matches nothing and also gives Other. A null argument
	 * throws on unboxing.
	 */
	public static ObjectType parse(Long objectTypeMaskValue)
	{
		for (Integer i = 0; i < values().length; i++)
		{
			if (values()[i].maskValue.longValue() == objectTypeMaskValue.longValue())
			{
				return values()[i];
			}
		}

		return Other;
	}
	
	/**
	 * The same scan by id: 4 gives Group, and an unknown id such as 99 gives Other.
	 */
	public static ObjectType parse(Integer objectTypeId)
	{
		for (Integer i = 0; i < values().length; i++)
		{
			if (values()[i].id.intValue() == objectTypeId.intValue())
			{
				return values()[i];
			}
		}

		return Other;
	}


	/**
	 * Decodes a mask built by getAttrMask, where each type owns a block of 2048 values starting
	 * with User. The result is that type's bit mask, not its id: 5000 lies in 4096..6143, so it
	 * returns Contact.maskValue, which is 4. Negative values and values from 24576 up return 0.
	 */
	public static long getObjectTypeFromMask(int mask)   
	{       
		if(mask>=0 && mask<2048)
			return User.maskValue;
		else if(mask>=2048 && mask<4096)
			return Computer.maskValue;
		else if(mask>=4096 && mask<6144)
			return Contact.maskValue;
		else if(mask>=6144 && mask<8192)
			return Group.maskValue;
		else if(mask>=8192 && mask<10240)
			return OU.maskValue;
		else if(mask>=10240 && mask<12288)
			return DnsNode.maskValue;
		else if(mask>=12288 && mask<14336)
			return DnsZone.maskValue;
		else if(mask>=14336 && mask<16384)
			return GroupPolicy.maskValue;
		else if(mask>=16384 && mask<18432)
			return Site.maskValue;
		else if(mask>=18432 && mask<20480)
			return DynamicDistributionGroup.maskValue;
		else if(mask>=20480 && mask<22528)
			return attributeSchema.maskValue;
		else if(mask>=22528 && mask<24576)
			return classSchema.maskValue;
		else
			return Other.maskValue;
	}
	
	/**
	 * Only 64, which equals DnsZone.maskValue, gets a non-zero offset; any other input gives 0.
	 */
	public static int getOffsetforJsTypes(int objecttype)
	{
		if(objecttype==64)
		{
			return 1280;
		}
		return 0;
	}
	
	/**
	 * Returns 7, which is DnsZone's id, for the input 64, and 0 for anything else.
	 */
	public static int getTypeforJsTypes(int objecttype)
	{
		if(objecttype==64)
		{
			return 7;
		}
		return 0;
	}
	
	/**
	 * The inverse of getObjectTypeFromMask: it places moduloMask inside the type's 2048-wide
	 * block. Group (id 4) with moduloMask 10 gives 6154, which decodes back to Group's mask 8 as
	 * long as moduloMask stays within 0..2047. Null arguments throw on unboxing.
	 */
	public static Integer getAttrMask(Integer objectType,Integer moduloMask) {
		return ((objectType-1) * 2048) + moduloMask;
	}
	
	/**
	 * The int is compared numerically with the unboxed id; Other and unknown ids give an empty
	 * string.
	 */
	public static String getObjectTypeName(int objectType)
	{
		if (objectType == User.id) {
			return user;
		} else if (objectType == Computer.id) {
			return computer;
		} else if (objectType == Contact.id) {
			return contact;
		} else if (objectType == Group.id) {
			return group;
		} else if (objectType == OU.id) {
			return organisationalUnit;
		} else if (objectType == DnsNode.id) {
			return dnsNode;
		} else if (objectType == DnsZone.id) {
			return dnsZone;
		} else if (objectType == GroupPolicy.id) {
			return groupPolicy;
		} else if (objectType == Site.id) {
			return site;
		} else if (objectType == DynamicDistributionGroup.id) {
			return dynamicDistributionGroup;
		} else if (objectType == attributeSchema.id) {
			return attributeschema;
		} else if (objectType == classSchema.id) {
			return classschema;
		}
		return "";
	}
	/**
	 * Long variant of the key lookup; it returns an empty string when no branch matches.
	 */
	public static String getObjectTypeName(Long objectType) {
		if (objectType == User.id) {
			return user;
		} else if (objectType == Computer.id) {
			return computer;
		} else if (objectType == Contact.id) {
			return contact;
		} else if (objectType == Group.id) {
			return group;
		} else if (objectType == OU.id) {
			return organisationalUnit;
		} else if (objectType == DnsNode.id) {
			return dnsNode;
		} else if (objectType == DnsZone.id) {
			return dnsZone;
		} else if (objectType == GroupPolicy.id) {
			return groupPolicy;
		} else if (objectType == Site.id) {
			return site;
		} else if (objectType == DynamicDistributionGroup.id) {
			return dynamicDistributionGroup;
		} else if (objectType == attributeSchema.id) {
			return attributeschema;
		} else if (objectType == classSchema.id) {
			return classschema;
		}
		return "";
	}
	
	/**
	 * Display labels keyed by id: OU is shown as "Container/OU", and the schema names are
	 * capitalised, unlike their constant names.
	 */
	public static String getObjectName(int objectType)
	{
		if (objectType == User.id) {
			return "User";
		} else if (objectType == Computer.id) {
			return "Computer";
		} else if (objectType == Contact.id) {
			return "Contact";
		} else if (objectType == Group.id) {
			return "Group";
		} else if (objectType == OU.id) {
			return "Container/OU";
		} else if (objectType == DnsNode.id) {
			return "DNSNode";
		} else if (objectType == DnsZone.id) {
			return "DNSZone";
		} else if (objectType == GroupPolicy.id) {
			return "GroupPolicy";
		} else if (objectType == Site.id) {
			return "Site";
		} else if (objectType == DynamicDistributionGroup.id) {
			return "DynamicDistributionGroup";
		} else if (objectType == attributeSchema.id) {
			return "AttributeSchema";
		} else if (objectType == classSchema.id) {
			return "ClassSchema";
		}
		return "";
	}
	public static String getObjectName(Long objectType) {
		if (objectType == User.id) {
			return "User";
		} else if (objectType == Computer.id) {
			return "Computer";
		} else if (objectType == Contact.id) {
			return "Contact";
		} else if (objectType == Group.id) {
			return "Group";
		} else if (objectType == OU.id) {
			return "Container/OU";
		} else if (objectType == DnsNode.id) {
			return "DNSNode";
		} else if (objectType == DnsZone.id) {
			return "DNSZone";
		} else if (objectType == GroupPolicy.id) {
			return "GroupPolicy";
		} else if (objectType == Site.id) {
			return "Site";
		} else if (objectType == DynamicDistributionGroup.id) {
			return "DynamicDistributionGroup";
		} else if (objectType == attributeSchema.id) {
			return "AttributeSchema";
		} else if (objectType == classSchema.id) {
			return "ClassSchema";
		}
		return "";
	}
	
	/**
	 * Only the first eight types have an icon class; Site, DynamicDistributionGroup, the schema
	 * types, Other and unknown ids all get an empty string.
	 */
	public static String getObjectIcon(int objectType)
	{
		if (objectType == User.id) {
			return "icn-home-users";
		} else if (objectType == Computer.id) {
			return "icn-home-computers";
		} else if (objectType == Contact.id) {
			return "icn-home-contacts";
		} else if (objectType == Group.id) {
			return "icn-home-group";
		} else if (objectType == OU.id) {
			return "icn-home-ou";
		} else if (objectType == DnsNode.id) {
			return "icn-home-dnsnode";
		} else if (objectType == DnsZone.id) {
			return "icn-home-dnszone";
		} else if (objectType == GroupPolicy.id) {
			return "icn-home-grouppolicy";
		} else if (objectType == Site.id) {
			return "";
		} else if (objectType == DynamicDistributionGroup.id) {
			return "";
		}
		return "";
	}

	/**
	 * True only for attributeSchema and classSchema; null and every other constant give false.
	 */
	public static boolean isSchemaAtrribute(ObjectType obj) {
		
		if(obj == attributeSchema || obj == classSchema)
		{
			return true;
		}
		else
		{
			return false;
		}
	}
}
