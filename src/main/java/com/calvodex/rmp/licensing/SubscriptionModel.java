/*
 * Decides whether a FunctionalityModel item is allowed under the current license, from the static
 * ProductSubscriptionInfo fields, the enabled domain count and LicenseUtil. Products whose name
 * lacks "ADManager" use one rule set. Otherwise the license manager is first invoked by reflection
 * and the licensed domain count is read from LicenseManager component details before a second rule
 * set applies. The verdict is logged and returned.
 */
package com.calvodex.rmp.licensing;

import com.calvodex.ads.fw.license.LicenseManager;
import com.calvodex.rmp.common.LogWriter;
import com.calvodex.rmp.settings.DomainSettings;
import com.calvodex.rmp.util.Reflector;

import org.json.JSONObject;

public class SubscriptionModel {

    public SubscriptionModel() {}

    public static Boolean checkSubscription(FunctionalityModel item) {

        int enabledDomainCt = DomainSettings.getEnabledDomainsCount();
        Boolean isTrialVersion = ProductSubscriptionInfo.subscriptionType==EditionType.Trial.ordinal()||(ProductSubscriptionInfo.subscriptionType==EditionType.ExtendedTrial.ordinal());
        Boolean isFreeVersion = ProductSubscriptionInfo.subscriptionType==EditionType.Free.ordinal();
        Boolean isStdVersion = ProductSubscriptionInfo.subscriptionType==EditionType.Standard.ordinal();
        // A subscribed count of -1 disables the limit; for example, 120 tracked against 100
        // subscribed is exceeded, while 120 against -1 never is.
        Boolean isObjLimitExceeded = (ProductSubscriptionInfo.trackedObjectCt > ProductSubscriptionInfo.subscribedObjectCt && ProductSubscriptionInfo.subscribedObjectCt!=-1);
        // Zero days left already counts as expired.
        Boolean isLicenseExpired = LicenseUtil.getDaysToExpire()<=0;
        // Items without a case in the first switch keep this default and are allowed.
        Boolean allowed = true;
        if (!(LicenseUtil.getProductName().contains("ADManager"))){
            switch(item) {
            case InstantBackup:
            case Rollback:
            case Restore:
                allowed = (isFreeVersion ||
                    isLicenseExpired ||
                    isObjLimitExceeded) ? false:true;
                break;
            case EditBackupSettings:
                allowed = (isFreeVersion ||
                isLicenseExpired) ? false:true;
                break;
            case AddDomain:
            case EnableDomain:
                // The block applies only once a domain is enabled; with 0 enabled domains, a free
                // or expired install may still add or enable its first one.
                allowed = ((isFreeVersion ||
                isLicenseExpired ||
                isObjLimitExceeded) &&
                enabledDomainCt!=0) ? false:true;
                break;
            case isFreeEdition:
                // Inverted sense: true means the edition is Free or the license has expired.
                allowed=(ProductSubscriptionInfo.subscriptionType==EditionType.Free.ordinal() ||
                LicenseUtil.getDaysToExpire() <= 0)?true:false;
                break;
            }
        }
        else{
                try{
                    // The return value is ignored, and a failure is printed while the check
                    // carries on.
                    Reflector.licenseMgr.invoke(Reflector.getInstance);
                }catch(Exception e){
                    e.printStackTrace();
                }
                int subscriptionTypeInt = LicenseUtil.getSubscriptionType();
                subscriptionTypeInt = (subscriptionTypeInt == EditionType.Trial.ordinal() || ProductSubscriptionInfo.subscribedObjectCt != 0 )?subscriptionTypeInt:EditionType.Free.ordinal();
                JSONObject license = LicenseManager.getComponentDetails();
                // The "Domains" value is itself a JSON string and is parsed again; a missing key
                // throws JSONException out of the method.
                JSONObject json = new JSONObject(license.getString("Domains"));
                Long noOfDomains = (Long) json.getLong("NumberOfDomains");
                Boolean isADMPBackupAddon = ProductSubscriptionInfo.isADMPBackupAddon;

                switch(item) {
                    case InstantBackup:
                        // Standard needs the backup add-on, no exceeded limit and an unexpired
                        // license; Free is always denied and any other edition is allowed, so
                        // Standard with add-on, 50 of 100 objects and 30 days left gives true.
                        allowed = (isFreeVersion ||
                          (isStdVersion && !isADMPBackupAddon) || 
                          (isStdVersion && isADMPBackupAddon && isObjLimitExceeded) || 
                          (isStdVersion && isADMPBackupAddon && !isObjLimitExceeded && isLicenseExpired)) ? false:true;
                        break;
                    case Restore:
                        allowed = (isFreeVersion ||
                        (isStdVersion && isLicenseExpired)) ? false:true;
                        break;
                    case EditBackupSettings:
                        allowed = (isFreeVersion ||
                        (isStdVersion && !isADMPBackupAddon) ||
                        (isStdVersion && isADMPBackupAddon && isLicenseExpired)) ? false:true;
                        break;
                    case AddDomain:
                        allowed = ((isFreeVersion || 
                        ((isStdVersion && !isADMPBackupAddon) || (isStdVersion && isADMPBackupAddon && isLicenseExpired))) && enabledDomainCt >= noOfDomains) ? false:true;
                        break;
                    case EnableDomain:
                        // Needs room below the licensed count plus either Standard with add-on or
                        // no domain enabled yet; with 3 licensed, Free gives true at 0 enabled and
                        // false at 1.
                        allowed = (enabledDomainCt<noOfDomains && ((isStdVersion && isADMPBackupAddon && !isFreeVersion) || enabledDomainCt < 1)) ? true:false;
                        break;
                    // Rollback, isFreeEdition and any other unlisted item are allowed here.
                    default :
                        allowed = true;
                        break;
                }

                
            }
        LogWriter.general.info(item.name() + ": IsAllowed ? " + allowed );

        return allowed;
    }
}
