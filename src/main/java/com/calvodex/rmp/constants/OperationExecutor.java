package com.calvodex.rmp.constants;

/**
 * Who starts an operation when no technician does; the name is what the operation history records
 * as the initiator.
 */
public enum OperationExecutor
{
	Scheduler("Scheduler"),
	System("System");

	public final String name;

	OperationExecutor(String name)
	{
		this.name = name;
	}

	/**
	 * executor must not be null.
	 */
	public static String getExecutor(OperationExecutor executor)
	{
		return executor.name;
	}
}
