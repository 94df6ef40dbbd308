package com.calvodex.rmp.ad.rangedattributes;

/**
 * Linked attributes kept on the referring object, with the link id of their back link (the
 * attribute ids of LdapAttribute).
 */
public enum ForwardLink {
	/**
	 * backLinkId pairs with BackwardLink.linkId. For example, member (74) has memberOf (12) as its
	 * back link.
	 */
	manager(44, 14), managedBy(61, 13), member(74, 12), gPLink(77, 100), msExchModeratedByLink(162, 163);

	public int linkId;
	public int backLinkId;

	ForwardLink(int linkId, int backLinkId) {
		this.linkId = linkId;
		this.backLinkId = backLinkId;
	}

	/**
	 * True only for the forward link ids here. A back link id such as 12 gives false.
	 */
	public static boolean isForwardLink(int linkId) {
		for (ForwardLink link : values()) {
			if (link.linkId == linkId) {
				return true;
			}
		}
		return false;
	}

	/** The forward link whose back link is backLinkId, or null. */
	public static ForwardLink getForwardLink(int backLinkId) {
		// This is a linear scan over five values. Any id that is not a listed back link gives
		// null.
		for (ForwardLink link : values()) {
			if (link.backLinkId == backLinkId) {
				return link;
			}
		}
		return null;
	}
}
