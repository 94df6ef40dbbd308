/* Stand-in for the maker's community client class com.zoho.za.communityclient.util.CommunityUtil
 * (not served by any registry): hands the user's resource bundle to the support page's community
 * view through the session. */
package com.zoho.za.communityclient.util;

import javax.servlet.http.HttpSession;

import com.calvodex.ads.fw.common.i18n.ADSResourceBundle;

public class CommunityUtil {

    private static final String RESOURCE_BUNDLE_ATTRIBUTE = "COMMUNITY_RESOURCE_BUNDLE";

    public static void initCommunityResourceBundle(ADSResourceBundle resourceBundle, HttpSession session) {
        session.setAttribute(RESOURCE_BUNDLE_ATTRIBUTE, resourceBundle);
    }
}
