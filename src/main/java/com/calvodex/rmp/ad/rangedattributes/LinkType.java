package com.calvodex.rmp.ad.rangedattributes;

/**
 * Which linked-attribute members a backup view asks for: all members as of the backup, or the
 * ones added or removed in it.
 */
public enum LinkType {
	Total(0L), Added(1L), Removed(2L);

	/**
	 * memberTypeId is a boxed Long, so compare it with equals, not ==.
	 */
	public Long memberTypeId;

	LinkType(Long memberTypeId) {
		this.memberTypeId = memberTypeId;
	}
}
