package com.calvodex.rmp.constants;

/**
 * Common flags of the AD module. value is the stored number of an operation type or status
 * (RMPCommonOperationInfo, RMPProductConfig); maskValue is the bit a flag takes in the bit-field
 * columns of RMPObjCurrentInfo_&lt;domainId&gt; (IS_BACKUP_SET, SYNC_STATUS).
 */
public enum RMPCommonFlags
{
	// Operation status of RMPCommonOperationInfo.OPERATION_STATUS: a missing row reads as completed.
	OperationCompleted(0),
	OperationStarted(1),

	// Operation types of RMPCommonOperationInfo.OPERATION_TYPE
	InitialOUSync(1),
	InitialObjectCount(2),

	// Kind of write that RMPCommonUtil.batchCommit makes
	AddDataObject(1),
	UpdateDataObject(2),

	// RMPProductConfig.DOMAIN_DISCOVERY_STATUS and the bounds of its COUNTER of attempts
	DomainDiscoveryYetToStart(0),
	DomainDiscoveryCompleted(1),
	RepeatMinCounter(0),
	RepeatMaxCounter(3),

	// Object count not yet stored in the database
	NoObjectCountinDB(-1),

	// Bit of RMPObjCurrentInfo_<domainId>.IS_BACKUP_SET
	IsBackupSet(0, 1),

	// Bits of RMPObjCurrentInfo_<domainId>.SYNC_STATUS
	IsDeleted(0, 1),
	/**
	 * Each mask is its own power of two so flags combine: deleted and disabled give 1 | 4 = 5.
	 */
	IsNotPresentInDC(0, 2),
	IsDisabled(0, 4),
	HasHistory(0, 8);

	/**
	 * Values repeat across groups (OperationStarted and InitialOUSync are both 1), so compare a
	 * value only within its own group.
	 */
	public final int value;
	/**
	 * 0 for flags made with one number; they take no bit.
	 */
	public final int maskValue;

	RMPCommonFlags(int value)
	{
		this(value, 0);
	}

	RMPCommonFlags(int value, int maskValue)
	{
		this.value = value;
		this.maskValue = maskValue;
	}
}
