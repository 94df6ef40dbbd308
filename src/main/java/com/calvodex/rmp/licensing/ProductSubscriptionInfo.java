/*
 * Holds subscription and license state as mutable static fields shared process-wide, with no
 * instances needed.
 */
package com.calvodex.rmp.licensing;

import java.util.Date;

public class ProductSubscriptionInfo {
    public static int subscriptionType;
    /**
     * A value of -1 means no object limit in SubscriptionModel's exceeded check.
     */
    public static int subscribedObjectCt;
    public static int trackedObjectCt;
    public static Boolean isRegistered;
    public static Date registeredDate;
    public static Date installedDate;
    public static int checkingPPM;
    public static int subscribedSocketCount;
    public static Boolean isRmpLicensed;
    public static boolean isObjectLimitExceeded = false;
    public static Boolean isADMPBackupAddon = false;
}
