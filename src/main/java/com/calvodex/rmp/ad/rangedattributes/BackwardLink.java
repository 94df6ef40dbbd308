package com.calvodex.rmp.ad.rangedattributes;

/**
 * Back links, computed by AD on the referred object from a forward link.
 */
public enum BackwardLink {
	/**
	 * forwardLinkId must equal the linkId of the ForwardLink that names this linkId as its
	 * backLinkId, e.g. memberOf 12 with member 74.
	 */
	memberOf(12, 74), managedObjects(13, 61), directReports(14, 44), gpBackLinks(100, 77), msExchModeratedObjectsBL(163, 162);

	public int linkId;
	public int forwardLinkId;

	BackwardLink(int linkId, int forwardLinkId) {
		this.linkId = linkId;
		this.forwardLinkId = forwardLinkId;
	}
}
