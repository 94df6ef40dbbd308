package com.calvodex.rmp.workdrive.util;

import com.calvodex.rmp.util.GeneralUtil;

/**
 * The data centre a WorkDrive team lives in (RMPWDAccountConfiguration.DATA_CENTER). Each data
 * centre's service domain is a setting, SystemParams WD_DOMAIN_&lt;NAME&gt; (for example
 * WD_DOMAIN_EU); the REST, download, upload and accounts hosts are sub-domains of it.
 */
public enum WDDataCenter {
    /**
     * The numbers are stored as DATA_CENTER, so an existing constant's id must not change.
     */
    US(1), EU(2), IN(3), AU(4), CN(5), JP(6);

    private final int id;

    WDDataCenter(int id) {
        this.id = id;
    }

    /**
     * An id that matches no constant throws, rather than falling back to a default.
     */
    public static WDDataCenter getDCFromId(int id) {
        for (WDDataCenter dataCenter : values()) {
            if (dataCenter.id == id) {
                return dataCenter;
            }
        }
        throw new IllegalArgumentException("Unknown WorkDrive data center " + id);
    }

    private String getUrl(String host) {
        // The setting is read on every call, so a change takes effect on the next URL built. A
        // missing or blank value throws.
        String domain = GeneralUtil.getSystemParamsValue("WD_DOMAIN_" + name());
        if (domain == null || domain.trim().isEmpty()) {
            throw new IllegalStateException("SystemParams WD_DOMAIN_" + name() + " is not set");
        }
        return "https://" + host + "." + domain.trim() + "/";
    }

    public String getBaseUrl() {
        return getUrl("workdrive");
    }

    public String getDownloadUrl() {
        return getUrl("download");
    }

    public String getUploadUrl() {
        return getUrl("upload");
    }

    public String getAccountsUrl() {
        return getUrl("accounts");
    }
}
