/*
 * Holds shared constants: response content types, LDAP search filters, escape-character lists,
 * outbound links, and groups of NotificationType ordinals per backup product. AssignConstantValues
 * is the only code that runs. It fills slots 0 to 35 of the 256-slot array U, so until it is
 * called every slot of U reads null. The int arrays store enum ordinals, so their values follow
 * the declaration order of NotificationType and change if that enum is reordered.
 */
package com.calvodex.rmp.constants;

import com.calvodex.rmp.admin.constants.NotificationType;

public class RmpConstants
{

    /**
     * Both content types name the UTF-8 charset, one for JSON responses and one for HTML.
     */
    public static final String CONTENT_TYPE = "application/json;charset=utf-8";
    public static final String CONTENT_TYPE_HTML = "text/html;charset=utf-8";
    public static final String RMP_GROUP_MEMBER = "GroupMember";
    public static final String RMP_NO_CHANGE = "nochange";

    /**
     * The slash is the only entry here, and USERNAME_ESCAPE_CHARECTERS below does not include it,
     * so the two lists cover different characters.
     */
    public static final String[] DN_ESCAPE_CHARECTERS = {
            "/"
    };

    /**
     * Index 0 matches any object with a category and class. Indexes 1 to 8 each select one kind of
     * object and drop entries marked isDeleted=true. Index 1 also leaves out computers and one
     * sAMAccountType value. Index 5 groups several container classes but excludes group policy
     * containers, which index 8 selects instead. Index 6 also drops tombstoned DNS records. A
     * filter is picked by its position, so inserting or reordering entries changes what an index
     * selects.
     */
    public static final String[] ADOBJECTS_SEARCH_STRING = new String[] {
            "(&(objectCategory=*)(objectClass=*))",
            "(&(objectClass=user)(!(isDeleted=true))(!(objectClass=computer))(!(sAMAccountType=805306370)))",
            "(&(objectClass=computer)(!(isDeleted=true)))",
            "(&(objectClass=contact)(!(isDeleted=true)))",
            "(&(objectClass=group)(!(isDeleted=true)))",
            "(&(|(objectClass=organizationalUnit)(objectClass=container)(objectclass=builtIndomain)(objectClass=lostAndFound)(objectClass=domainDNS)(objectClass=domain))(!(isDeleted=true))(!(objectClass=groupPolicyContainer)))",
            "(&(objectClass=dnsNode)(!(isDeleted=true))(!(dNSTombstoned=TRUE)))",
            "(&(objectClass=dnsZone)(!(isDeleted=true)))",
            "(&(objectClass=groupPolicyContainer)(!(isDeleted=true)))"
            
    };

    // URL constants
    public static final String DOWNLOAD_LINK                = "//www.product-vendor.example/ad-recovery-manager/download.html?demo-site=true";
    /**
     * Links starting with "//" carry no scheme, so a browser loads them with the scheme of the
     * current page. The help links below that start with a single "/" resolve against the
     * product's own server.
     */
    public static final String PURCHASE_LINK                = "//store.product-vendor.example/ad-recovery-manager/index.html";
    public static final String HELP_LINK                    = "/help/index.html";
    public static final String HELP_LINK_OLD                = "/help_old/index.html";
    /**
     * These two absolute https links are the online counterparts of the two local help paths
     * above.
     */
    public static final String HELP_LINK_ONLINE             = "https://www.product-vendor.example/ad-recovery-manager/help/";
    public static final String HELP_LINK_ONLINE_OLD         = "https://www.product-vendor.example/ad-recovery-manager/rmp-help/";
    public static final String DOCUMENTS_LINK               = "https://www.product-vendor.example/ad-recovery-manager/document.html?topMenu";
    public static final String VIDEOS_LINK                  = "https://www.product-vendor.example/ad-recovery-manager/recovery-manager-plus-videos.html?topMenu";
    public static final String PRIVACY_POLICY               = "//www.product-vendor.example/ad-recovery-manager/privacy.html";
    public static final String TERMS_OF_SERVICE             = "//www.product-vendor.example/ad-recovery-manager/license-agreement.html";
    public static final String SUPPORT_FORM                 = "//www.product-vendor.example/ad-recovery-manager/request-support.html";
    public static final String DEMO_FORM                    = "//www.product-vendor.example/ad-recovery-manager/demo.html";
    public static final String FEATURE_REQUEST_FORM         = "//www.product-vendor.example/ad-recovery-manager/need-features.html";
    public static final String PRICING_LINK                 = "//www.product-vendor.example/ad-recovery-manager/pricing-details.html";
    /**
     * The path parameter holds the token ##UserHostAddress## instead of a real host, and this
     * class does no substitution on it.
     */
    public static final String REGISTER_LINK                = "//product-vendor.example/ad-recovery-manager/extend-trial.html?path=##UserHostAddress##/License.do?methodToCall=register";
    public static final String GET_QUOTE_LINK               = "https://store.product-vendor.example/ad-recovery-manager/get-quote.html#tabs";
    public static final String ADMP_ADDON_GET_QUOTE         = "https://www.product-vendor.example/products/ad-manager/get-quote.html?src=admanagerplusproduct";
    /**
     * This is an alternative to ADMP_ADDON_GET_QUOTE that points to a reseller contact page rather
     * than the vendor quote page.
     */
    public static final String ADMP_ADDON_GET_QUOTE_ZMONIT  = "https://www.partner-reseller.example/contact.html";
    public static final String ADMP_ADDON_FAQ               = "https://www.product-vendor.example/products/ad-manager/admanager-kb/admanager-plus-backup-add-on-faq.html";
    public static final String SUPPORT_MAIL                 = "support@product-support.example";
    public static final String TOLL_FREE_NUMBER             = "+1-800-555-0100";
    public static final String DIRECT_DIALLING_NUMBER       = "US : +1-202-555-0147";
    public static final String COMPARE_EDITIONS             = "https://www.product-vendor.example/ad-recovery-manager/compare-editions.html";
    public static final String FORUM_URL                    = "https://forums.product-vendor.example/recoverymanager-plus";
    /**
     * The two forum API URLs differ only by topicfilter=announcement, which narrows the same topic
     * list to announcements.
     */
    public static final String FORUM_POSTS_URL              = "https://zohodiscussions.com/api/json/gettopiclist?portalurl=product-vendor&forumurl=recoverymanager-plus";
    public static final String FORUM_ANNOUNCEMENTS_URL      = "https://zohodiscussions.com/api/json/gettopiclist?portalurl=product-vendor&forumurl=recoverymanager-plus&topicfilter=announcement";
    public static final String LIVE_CHAT_URL                = "https://livedesk.zoho.com/adsolutions/drawchat.ls?embedname=recoverymanagerplus";
    public static final String SERVICE_PACK_LINK            = "https://www.product-vendor.example/ad-recovery-manager/service-pack.html";

    // Domainwise splitup
    public static final String DOMAIN_WISE_SPLIT = "Domain_wise_Split";

    /**
     * These are characters with special meaning in LDAP distinguished-name values. Backslash comes
     * first. If the list is applied in order by prefixing a backslash, escaping it first stops the
     * backslashes added for later characters from being escaped again.
     */
    public static final String[] USERNAME_ESCAPE_CHARECTERS = {
            "\\",
            "<",
            ">",
            "=",
            ",",
            ";",
            "#",
            "\"",
            "+"
    };

    /**
     * The two single-letter prefixes must stay distinct, or a prefixed key could not tell a backup
     * value from an old value.
     */
    public static final String BACKUP_VALUE_PREFIX              = "b";
    public static final String OLD_VALUE_PREFIX                 = "o";

    // DASHBOARD NOTIFICATION

    public static final int[] AD_OPERATIONS                     = new int[] {
            NotificationType.ADBackup.ordinal(),
            NotificationType.ADRestore.ordinal(),
            NotificationType.ADRecycle.ordinal(),
            NotificationType.ADRollback.ordinal()

    };

    /**
     * Like AD_OPERATIONS above, each product array holds ordinals rather than enum constants. For
     * example, BMRBackup.ordinal() is its position in NotificationType, so adding a constant
     * before it shifts the stored number.
     */
    public static final int[] BMR_OPERATIONS                    = new int[] {
            NotificationType.BMRBackup.ordinal(),
            NotificationType.BMRRestore.ordinal(),
            NotificationType.BMRNewISOCreation.ordinal()
    };

    /**
     * The arrays are final but their elements are not, so any caller can overwrite an entry in
     * place.
     */
    public static final int[] VMWARE_OPERATIONS                 = new int[] {
            NotificationType.VMWareBackup.ordinal(),
            NotificationType.VMWareRestore.ordinal()
    };

    public static final int[] HYPERV_OPERATIONS                 = new int[] {
            NotificationType.HyperVBackup.ordinal(),
            NotificationType.HyperVRestore.ordinal()
    };

    public static final int[] EXCHANGE_OPERATIONS               = new int[] {
            NotificationType.ExchangeBackup.ordinal(),
            NotificationType.ExchangeRestore.ordinal()
    };

    public static final int[] SHAREPOINT_OPERATIONS             = new int[] {
            NotificationType.SharePointBackup.ordinal(),
            NotificationType.SharePointRestore.ordinal()
    };

    public static final int[] AZURE_OPERATIONS                  = new int[] {
            NotificationType.AzureADBackup.ordinal(),
            NotificationType.AzureADRestore.ordinal(),
            NotificationType.AzureADRollback.ordinal()
    };

    public static final int[] WORKDRIVE_OPERATIONS              = new int[] {
            NotificationType.WorkDriveBackup.ordinal(),
            NotificationType.WorkDriveRestore.ordinal()
    };

    /**
     * The array is sized for 256 entries, but AssignConstantValues writes only indexes 0 to 35, so
     * indexes 36 to 255 stay null.
     */
    public static final String[] U                              = new String[256];

    /**
     * Each call writes the same fixed names to the same indexes, so calling it more than once
     * leaves U unchanged. It has to run before any code reads U.
     */
    public static void AssignConstantValues()
    {
        U[0] = "givenName";
        U[1] = "initials";
        U[2] = "sn";
        U[3] = "displayName";
        U[4] = "description";
        U[5] = "physicalDeliveryOfficeName";
        U[6] = "telephoneNumber";
        // Indexes 7 and 8 hold the same name, so a lookup from name back to index can find only
        // one of them.
        U[7] = "otherTelephone";
        U[8] = "otherTelephone";
        U[9] = "mail";
        U[10] = "wwwHomePage";
        U[11] = "Url";
        // Index 12 holds a combined label rather than a single attribute name.
        U[12] = "name & cn";
        // Indexes 13 to 16 hold placeholder names.
        U[13] = "some1";
        U[14] = "some2";
        U[15] = "some3";
        U[16] = "some4";
        U[17] = "streetAddress";
        U[18] = "postOfficeBox";
        U[19] = "l";
        U[20] = "st";
        U[21] = "postalCode";
        U[22] = "co";
        U[23] = "UserPrincipal";
        // Entries 23 to 28 have an uppercase U inside the word. Directory attribute names compare
        // without regard to case, but exact Java string comparisons against these values will not.
        U[24] = "sAMAccoUntName";
        U[25] = "UserAccoUntControl";
        U[26] = "accoUntExpires";
        U[27] = "logonHoUrs";
        U[28] = "UserWorkstations";
        U[29] = "profilePath";
        U[30] = "scriptPath";
        U[31] = "homeDrive";
        U[32] = "homeDirectory";
        U[33] = "homePhone";
        U[34] = "pager";
        // Index 35 is the last slot this method fills.
        U[35] = "mobile";
    }
}
