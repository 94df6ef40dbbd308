package com.calvodex.rmp.licensing;

/**
 * Editions of the product. The ordinal is the subscription type held in
 * ProductSubscriptionInfo.subscriptionType and is also the LICENSE_TYPE_CODE that
 * LicenseUtil.getDetails sends to the client (0 free, 1 trial, 2 standard, 3 extended trial), so
 * the order must stay.
 */
public enum EditionType
{
	/**
	 * Append new editions at the end. Reordering changes stored and sent codes.
	 */
	Free, Trial, Standard, ExtendedTrial;
}
