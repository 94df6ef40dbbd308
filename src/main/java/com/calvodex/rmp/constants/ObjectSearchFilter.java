package com.calvodex.rmp.constants;

/**
 * LDAP filters that find the schema class of each object type that can carry custom attributes.
 * Ids are the ObjectType ids, 1 to highValue.
 */
public enum ObjectSearchFilter
{
	User(1, "user"),
	Computer(2, "computer"),
	Contact(3, "contact"),
	Group(4, "group"),
	OU(5, "organizationalUnit");

	public final int id;
	public final String className;

	/**
	 * Must equal the largest id above; raise it when a type is added.
	 */
	public static final int highValue = 5;

	ObjectSearchFilter(int id, String className)
	{
		this.id = id;
		this.className = className;
	}

	/**
	 * The classSchema filter of the object type with this id, or null for any other id.
	 */
	public static String getSearchFilter(int objectTypeId)
	{
		for(ObjectSearchFilter filter : values())
		{
			if(filter.id == objectTypeId)
			{
				// For Group: (&(objectClass=classSchema)(lDAPDisplayName=group)).
				return String.format("(&(objectClass=classSchema)(lDAPDisplayName=%1$s))", filter.className);
			}
		}
		return null;
	}
}
