package com.calvodex.rmp.licensing;

/**
 * Features whose use SubscriptionModel.checkSubscription allows or refuses under the current
 * licence.
 */
public enum FunctionalityModel
{
	/**
	 * Each constant is one check that checkSubscription can be asked about.
	 */
	InstantBackup, Rollback, Restore, EditBackupSettings, AddDomain, EnableDomain, isFreeEdition;
}
