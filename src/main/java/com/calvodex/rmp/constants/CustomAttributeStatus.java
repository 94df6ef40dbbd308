package com.calvodex.rmp.constants;

/**
 * Result of adding a custom attribute, sent to the client as its status id.
 */
public enum CustomAttributeStatus
{
	/**
	 * Clients read statusId, not the ordinal; keep these numbers fixed.
	 */
	Added(0),
	AlreadyExists(1),
	NotFound(2);

	public final int statusId;

	CustomAttributeStatus(int statusId)
	{
		this.statusId = statusId;
	}
}
