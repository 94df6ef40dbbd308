package com.calvodex.rmp.constants;

/**
 * Client sync stores. A per-domain store takes the id of its type plus the domain id, so the
 * per-domain types start far above the single stores.
 */
public enum DataStoreType
{
	DomainInfo(1, 100),
	/**
	 * Domain 7 gets store 1007; ids below 1000 stay free for single stores.
	 */
	RecentOperationInfo(1000, 50);

	public final int id;
	public final int defaultSize;

	DataStoreType(int id, int defaultSize)
	{
		this.id = id;
		this.defaultSize = defaultSize;
	}
}
