package com.calvodex.rmp.constants;

/**
 * Ids of the built-in rows of ADSRoles.
 */
public enum RoleIds
{
	/**
	 * Must match the ids of the built-in ADSRoles rows.
	 */
	Admin(1L),
	Auditor(2L);

	public final Long id;

	RoleIds(Long id)
	{
		this.id = id;
	}
}
