package com.calvodex.rmp.common;

/**
 * Group policy operations run on a domain controller; operId is the operation number handed to
 * the native groupPolicy call.
 */
public enum PsOperations
{
	/**
	 * These numbers are what the native call receives; keep them fixed.
	 */
	GpoBackup(1),
	GpoRestore(2),
	GpoDelete(3);

	public final int operId;

	PsOperations(int operId)
	{
		this.operId = operId;
	}
}
