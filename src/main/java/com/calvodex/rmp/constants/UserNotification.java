package com.calvodex.rmp.constants;

public class UserNotification
{
	/**
	 * Each ID carries a fixed int code; code that stores or compares notifications should use
	 * getID(), not ordinal(), because the declaration order does not follow the codes.
	 */
	public enum UserNotificationID
	{
		None(0), 
			
		// admin notification
		trialExpire(100), 
		upgradeObjectCt(101), 
		freeUpgradeObjectCt(102), 
					
		trialAboutToExpire(103),
		subscribeExpireWarn(104), 
		perpetualExpireWarn(105),
		trialFirst5Days(106),
		registerForTrial(107),
		extendedTrial(108),
		trialRegisterToExtend(109),
		
		countExceedDisabledObjects(110),
		countExceedChangeOu(111),
		countExceedChangeAny(112),
		
		/**
		 * The declaration order is not the numeric order here: 114 comes before 113. Sorting by
		 * ordinal() would therefore differ from sorting by ID.
		 */
		amsRenewalExpireWarn(114),
		amsRenewalTodayWarn(113),
		amsRenewalTomorrowWarn(115),
		amsRenewalDaysWarn(116),
		
		upgradeAzureObjectCt(117),
		
		// generic notification
		licDowngrade(501),
		
		// notification for local action
		licApplyFailed(701),
		licDowngradeFailed(702),
		
		
		licApplySuccess(801);	
		
		
		/**
		 * This field is public and not final, so a write through any reference changes the code
		 * for that constant everywhere.
		 */
		public int id;
		
		UserNotificationID(int id)
		{
			this.id = id;
		}
		
		public int getID()
		{
			return id;
		}
	}
	
	/**
	 * notifyOther has no described behaviour in the note above.
	 */
	public enum UserNotificationType
	{
		/*
		 * NotifyAlways : will send notification every time
		 * Notify Once: send notification if it doesn't exist in system DB
		 * NotifyDisappear : Same as notify once, but will remove the notification if it doesn't exist. 
		 */
		notifyAlways,   
		notifyOnce,
		notifyDisappear,
		notifyOther
	}
}
