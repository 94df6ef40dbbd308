/*
 * Loads one account's team ID, team name, data center and last enumeration status once, at
 * construction, from WDAccountUtil.getAccountDetails, and then only serves them through getters.
 * If any read or cast fails, the error is logged and the fields not yet set keep their defaults
 * (null or 0).
 */
package com.calvodex.rmp.workdrive.account;

import com.calvodex.rmp.workdrive.util.WDDataCenter;
import com.calvodex.rmp.workdrive.util.WDUtil;

import java.util.HashMap;

public class WDAccountProperties {

    private long accountId;
    private String teamName;
    private String teamId;
    private WDDataCenter dataCenter;
    private int lastEnumerationStatus;

    WDAccountProperties(long accountId){
        try {
            this.accountId = accountId;
            HashMap<String, Object> accountDetails = WDAccountUtil.getAccountDetails(accountId);
            // The map holds only the keys getAccountDetails managed to fill, so a missing key
            // makes toString throw here, and the fields after it stay unset.
            this.teamId = accountDetails.get("TEAM_ID").toString();
            this.teamName = accountDetails.get("TEAM_NAME").toString();
            this.dataCenter = WDDataCenter.getDCFromId((Integer) accountDetails.get("DATA_CENTER"));
            this.lastEnumerationStatus = (int) accountDetails.get("LAST_ENUMERATION_STATUS");
        }catch (Exception ex){
            WDUtil.getLogger().logExceptionStackTrace(ex);
        }
    }

    public static WDAccountProperties getProperties(Long accountId) {
        return new WDAccountProperties(accountId);
    }

    long getAccountId() {
        return accountId;
    }

    public String getTeamId() {
        return teamId;
    }

    public String getTeamName() {
        return teamName;
    }

    public WDDataCenter getDataCenter() {
        return dataCenter;
    }

    /**
     * A stored 1 counts as success, the value finishDBUpdate writes on success; the default 0 left
     * by a failed load reads as unsuccessful.
     */
    public boolean isLastEnumerationSuccessful() {
        return this.lastEnumerationStatus == 1;
    }


}
