/*
 * Holds the shared numeric codes, recipient-type groupings, index name prefixes and endpoint
 * lookups for the Office 365 backup module, plus three tunables that system parameters can
 * override. Loading the class runs applyCustomizations, which copies those parameters into atomic
 * fields and, when the worker-pool size changes, rebuilds the O365ThreadPool singleton. Status
 * integers become log names through getStatus and resource keys through getBackupStatus, while
 * mailbox-type numbers become localized labels through getI18NString.
 */
package com.calvodex.rmp.office365;

import com.calvodex.ads.fw.common.i18n.I18NUtil;
import com.calvodex.rmp.common.LogWriter;
import com.calvodex.rmp.common.i18n.ResourceBundleMgr;
import com.calvodex.rmp.util.GeneralUtil;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;

public class O365Constants {

    /**
     * Static and synchronized, so two reapplications cannot interleave. Each parameter is applied
     * only when it is present and differs from the current value. One try block covers all three
     * reads, so a non-numeric value such as "abc" for the pool size throws NumberFormatException.
     * That exception is logged, and the mailbox pool size after it is not read in that pass.
     */
    public static synchronized void applyCustomizations() {
        LogWriter.office365.info("API called: O365Constants.applyCustomizations()");

        try {
            String customizedValue;
            customizedValue = GeneralUtil.getSystemParamsValue("O365_ENABLEMAILBOXENUMERATIONDEBUGGING");
            // The flag changes only for text that Boolean.parseBoolean reads as true or false; any
            // other non-null text parses as false.
            if (customizedValue != null && Boolean.parseBoolean(customizedValue) != ENABLE_MAILBOX_ENUMERATION_DEBUGGING.get()) {
                ENABLE_MAILBOX_ENUMERATION_DEBUGGING.set(Boolean.parseBoolean(customizedValue));
            }

            customizedValue = GeneralUtil.getSystemParamsValue("O365_O365THREADPOOLSIZE");
            // Example: a stored "5" against the default 3 sets 5 and rebuilds the pool, while a
            // stored "3" changes nothing and keeps the running pool.
            if (customizedValue != null && Integer.parseInt(customizedValue) != O365_THREAD_POOL_SIZE.get()) {
                O365_THREAD_POOL_SIZE.set(Integer.parseInt(customizedValue));
                // Reads O365_THREAD_POOL_SIZE after the set above, so the new pool gets the new
                // thread count; later getInstance calls return that pool.
                O365ThreadPool.updateInstance();
            }

            customizedValue = GeneralUtil.getSystemParamsValue("O365_MAILBOXTHREADPOOLSIZE");
            // Only the stored number changes here; no executor is rebuilt for this value.
            if (customizedValue != null && Integer.parseInt(customizedValue) != MAILBOX_THREAD_POOL_SIZE.get()) {
                MAILBOX_THREAD_POOL_SIZE.set(Integer.parseInt(customizedValue));
            }
        }
        catch (final Exception e) {
            // Failures are logged rather than thrown, so a bad parameter never stops this class
            // from loading.
            LogWriter.office365.severe(LogWriter.getStackTrace(e));
        }
        finally {
            LogWriter.office365.info("O365Constants.applyCustomizations() completed");
        }
    }

    /**
     * Atomic holders let applyCustomizations change these values at runtime while other threads
     * read them with get().
     */
    public static final AtomicBoolean ENABLE_MAILBOX_ENUMERATION_DEBUGGING = new AtomicBoolean(false);

    public static final AtomicInteger O365_THREAD_POOL_SIZE = new AtomicInteger(3);
    public static final AtomicInteger MAILBOX_THREAD_POOL_SIZE = new AtomicInteger(5);

    /**
     * Status codes for backup and repository runs; getStatus and getBackupStatus switch on these
     * same literal numbers, so a renumbered constant must be changed there as well.
     */
    public static final int NOBACKUPS = -2;

    public static final int RUNNING = -1;
    public static final int FAILED = 0;
    public static final int SUCCESSFUL = 1;
    public static final int WARNING = 2;
    public static final int INTERRUPTED = 3;
    public static final int FAILED_BEFORE_MAILBOX_ENUMERATION = 4;
    public static final int FAILED_BEFORE_MAILBOX_ENUMERATION_AND_INTERRUPTED = 5;
    public static final int IN_QUEUE = 6;
    public static final int INTERRUPTED_IN_QUEUE = 7;
    public static final int CHANGE_REPOSITORY_IN_QUEUE = 8;
    public static final int REPOSITORY_DELETED = 9;
    public static final int CHANGE_REPOSITORY_SUCCESS = 10;
    public static final int CHANGE_REPOSITORY_FAILED = 11;
    public static final int CHANGE_REPOSITORY_INTERRUPTED = 12;
    public static final int RESUMED_STEP = 13;
    public static final int MAILBOXES_ENUMERATED_STEP = 14;
    public static final int REPOSITORY_CHANGED = 15;

    /**
     * Sits well above the run-status range; both status lookups map it to its own name.
     */
    public static final int OLD_FORMAT_BACKUP = 1000;

    /**
     * Statuses that count as a successful step for backups; restores in the next list accept the
     * same values except RESUMED_STEP (13).
     */
    public static final List<Integer> BACKUP_SUCCESS_STEPS = Arrays.asList(SUCCESSFUL, RESUMED_STEP, MAILBOXES_ENUMERATED_STEP);
    public static final List<Integer> RESTORE_SUCCESS_STEPS = Arrays.asList(SUCCESSFUL, MAILBOXES_ENUMERATED_STEP);

    /**
     * The ordinals of these constants are the stored mailbox-type numbers: the lists below hold
     * ordinals, and geMailboxTypeDisplayName switches on them. Inserting or reordering constants
     * shifts every later ordinal; appending at the end keeps existing numbers.
     */
    public static enum RecipientType {
        UserMailbox,
        ArchiveMailbox,
        SharedMailbox,
        EquipmentMailbox,
        RoomMailbox,
        DiscoveryMailbox,
        GuestMailUser,
        User,
        MailUser,
        GroupMailbox,                       //office365 group
        MailUniversalDistributionGroup,     //Distribution group
        MailUniversalSecurityGroup,         //mail enabled security group
        RoleGroup,
        DynamicDistributionGroup,
        Other,
        Unknown,
        SecurityGroup                      //security group
    }

    /**
     * Holds ordinals 1, 2, 3, 4, 5, 9 and 14; UserMailbox (0) is not in the list.
     */
    public static final List<Integer> LICENSING_MAILBOXES = Arrays.asList(RecipientType.ArchiveMailbox.ordinal(),
            RecipientType.SharedMailbox.ordinal(),
            RecipientType.EquipmentMailbox.ordinal(),
            RecipientType.RoomMailbox.ordinal(),
            RecipientType.DiscoveryMailbox.ordinal(),
            RecipientType.GroupMailbox.ordinal(),                      // office365 group
            RecipientType.Other.ordinal());

    // Load overrides of the tunable values from the system parameters
    static {
        // This block must stay after the atomic fields above. Static initializers run in text
        // order, so an earlier position would call get() on a null field; the catch would then log
        // the NullPointerException and drop every override.
        applyCustomizations();
    }

    /**
     * Repository change and deletion statuses (8 to 12 and 15) apart from RESUMED_STEP and
     * MAILBOXES_ENUMERATED_STEP, kept as a separate set from the backup outcome codes.
     */
    public static final int[] NON_BACKUP_STATUS_IDS = {
            CHANGE_REPOSITORY_IN_QUEUE,
            CHANGE_REPOSITORY_SUCCESS,
            CHANGE_REPOSITORY_FAILED,
            CHANGE_REPOSITORY_INTERRUPTED,
            REPOSITORY_DELETED,
            REPOSITORY_CHANGED
    };

    /**
     * Unit codes for retention periods, with FOREVER as its own code rather than a count.
     */
    public static final int DAYS = 1;
    public static final int MONTHS = 2;
    public static final int YEARS = 3;
    public static final int FOREVER = 4;

    // Prefixes of the mailbox index names
    public static final String MAIL_BOX_PREFIX = "o365mailbox_";
    /**
     * Each prefix is joined with an identifier to form an index name; TEMP_MAIL_BOX_PREFIX begins
     * with "temp_" ahead of the plain mailbox prefix.
     */
    public static final String MAIL_BOX_DATA_PREFIX = "o365mailboxdata_";
    public static final String MAIL_BOX_CONTENT_PREFIX = "o365mailboxcontent_";
    public static final String MAIL_BOX_TREE_PREFIX = "o365mailboxtree_";
    public static final String RESTORED_MAIL_BOX_PREFIX = "o365restoremailbox_";
    public static final String TEMP_MAIL_BOX_PREFIX = "temp_o365mailbox_";

    public static final int INDEX_DOCS_LIMIT = 5000000;

    public static final int FREE_LICENSE_LIMIT = 10;

    /**
     * Cloud environment codes; getPSEndPoint and getEwsEndPoint switch on them.
     */
    public static final int DEFAULT = 1;
    public static final int CHINA = 2;
    public static final int GERMANY = 3;
    public static final int US_GOVT = 4;
    public static final int US_DOD = 5;

    /**
     * Deployment kinds; the server role and account action codes below each restart at 1, so codes
     * from different groups overlap.
     */
    public static final int EXCHANGE_ONLINE = 1;
    public static final int EXCHANGE_ONPREMISE = 2;
    public static final int EXCHANGE_HYBRID = 3;

    public static final int EXCH_SERVER = 1;
    public static final int GLOBAL_CATALOG = 2;

    public static final int NEW_ACCOUNT = 1;
    public static final int UPDATE_ACCOUNT = 2;
    public static final int REFRESH_ACCOUNT = 3;

    /**
     * Selects which root folder is walked: the normal message root (0) or the recoverable items
     * root (1).
     */
    public static final int MSG_FOLDER_ROOT = 0;
    public static final int RECOVERABLE_ITEMS_ROOT = 1;

    /**
     * The names follow the authentication options used for remote PowerShell sessions.
     */
    public enum AuthenticationMechanism {
        Default,
        Basic,
        Negotiate,
        NegotiateWithImplicitCredential,
        Credssp,
        Digest,
        Kerberos,
    }

    public static final String LAST_7_DAYS = "LAST_7_DAYS";
    public static final String LAST_15_DAYS = "LAST_15_DAYS";
    public static final String LAST_30_DAYS = "LAST_30_DAYS";

    /**
     * Filter codes for listing steps, 0 meaning no filter.
     */
    public static final int STEPS_SHOWING_ALL = 0;
    public static final int STEPS_SHOWING_SUCCESS = 1;
    public static final int STEPS_SHOWING_WARNING = 2;
    public static final int STEPS_SHOWING_FAILED = 3;

    /**
     * Returns the remote PowerShell endpoint for an environment code; any code outside 1 to 5
     * yields an empty string.
     */
    public static String getPSEndPoint(int azureEnv) {
        switch (azureEnv) {
            case DEFAULT:
                return "https://outlook.office365.com/powershell-liveid/";
            case CHINA:
                return "https://partner.outlook.cn/PowerShell-LiveID";
            case GERMANY:
                return "https://outlook.office.de/powershell-liveid/";
            case US_GOVT:
                return "https://outlook.office365.us/powershell-liveid/";
            case US_DOD:
                return "https://webmail.apps.mil/powershell-liveid/";
        } // end of switch
        return "";
    }

    /**
     * Same environment mapping as getPSEndPoint but for the EWS service address, with an empty
     * string for unknown codes.
     */
    public static String getEwsEndPoint(int azureEnv) {
        switch (azureEnv) {
            case DEFAULT:
                return "https://outlook.office365.com/EWS/Exchange.asmx";
            case CHINA:
                return "https://partner.outlook.cn/EWS/Exchange.asmx";
            case GERMANY:
                return "https://outlook.office.de/EWS/Exchange.asmx";
            case US_GOVT:
                return "https://outlook.office365.us/EWS/Exchange.asmx";
            case US_DOD:
                return "https://webmail.apps.mil/EWS/Exchange.asmx";
        } // end of switch
        return "";
    }

    /**
     * Maps a mailbox-type number to a localized label. Cases 0 to 13 are handled; anything else,
     * including Other (14), Unknown (15) and SecurityGroup (16), takes the default "others" label.
     */
    public static String geMailboxTypeDisplayName(int mailboxType) {
        switch (mailboxType) {
            case 0:
                return getI18NString("rmp.o365.backup.user_mailbox");
            case 1:
                return getI18NString("rmp.o365.backup.archive_mailbox");
            case 2:
                return getI18NString("rmp.o365.backup.shared_mailbox");
            case 3:
                return getI18NString("rmp.o365.backup.equipment_mailbox");
            case 4:
                return getI18NString("rmp.o365.backup.room_mailbox");
            case 5:
                return getI18NString("rmp.o365.backup.discovery_mailbox");
            case 6:
                return getI18NString("rmp.o365.backup.guest_mail_user");
            case 7:
                return getI18NString("rmp.o365.backup.user");
            case 8:
                return getI18NString("rmp.o365.backup.mail_user");
            case 9:
                return getI18NString("rmp.o365.backup.office365_group");
            case 10:
                return getI18NString("rmp.o365.backup.distribution_list");
            case 11:
                return getI18NString("rmp.o365.backup.mail_enabled_security");
            case 12:
                return getI18NString("rmp.o365.backup.security_group");
            case 13:
                return getI18NString("rmp.o365.backup.dynamic_distribution_group");
            default:
                return getI18NString("rmp.o365.backup.others");
        }
    }

    /**
     * Builds eight labels in a fixed order for selection lists. Positions are not RecipientType
     * ordinals; for example the Office 365 group label is at index 6, while GroupMailbox has
     * ordinal 9.
     */
    public static JSONArray getRecipientTypes() {
        JSONArray options = new JSONArray();
        options.put(getI18NString("rmp.o365.backup.user_mailbox"));
        options.put(getI18NString("rmp.o365.backup.archive_mailbox"));
        options.put(getI18NString("rmp.o365.backup.shared_mailbox"));
        options.put(getI18NString("rmp.o365.backup.equipment_mailbox"));
        options.put(getI18NString("rmp.o365.backup.room_mailbox"));
        options.put(getI18NString("rmp.o365.backup.discovery_mailbox"));
        options.put(getI18NString("rmp.o365.backup.office365_group"));
        options.put(getI18NString("rmp.o365.backup.others"));
        return options;
    }

    /**
     * Users, groups and Unknown; every type here is also in the target list below, which adds
     * GroupMailbox.
     */
    public static final int[] UNSHOWABLE_MAILBOX_TYPES = {
            RecipientType.User.ordinal(),
            RecipientType.MailUser.ordinal(),
            RecipientType.GuestMailUser.ordinal(),
            RecipientType.MailUniversalDistributionGroup.ordinal(),
            RecipientType.MailUniversalSecurityGroup.ordinal(),
            RecipientType.RoleGroup.ordinal(),
            RecipientType.DynamicDistributionGroup.ordinal(),
            RecipientType.Unknown.ordinal(),
            RecipientType.SecurityGroup.ordinal(),
    };

    /**
     * Same members as UNSHOWABLE_TARGET_MAILBOX_TYPES in a different order, so code that only
     * checks membership gets the same result from either array.
     */
    public static final int[] USERS_AND_GROUPS_ONLY = {
            RecipientType.User.ordinal(),
            RecipientType.MailUser.ordinal(),
            RecipientType.GuestMailUser.ordinal(),
            RecipientType.MailUniversalDistributionGroup.ordinal(),
            RecipientType.MailUniversalSecurityGroup.ordinal(),
            RecipientType.RoleGroup.ordinal(),
            RecipientType.GroupMailbox.ordinal(),
            RecipientType.DynamicDistributionGroup.ordinal(),
            RecipientType.Unknown.ordinal(),
            RecipientType.SecurityGroup.ordinal()
    };

    public static final int[] UNSHOWABLE_TARGET_MAILBOX_TYPES = {
            RecipientType.User.ordinal(),
            RecipientType.MailUser.ordinal(),
            RecipientType.GuestMailUser.ordinal(),
            RecipientType.MailUniversalDistributionGroup.ordinal(),
            RecipientType.MailUniversalSecurityGroup.ordinal(),
            RecipientType.RoleGroup.ordinal(),
            RecipientType.DynamicDistributionGroup.ordinal(),
            RecipientType.GroupMailbox.ordinal(),
            RecipientType.Unknown.ordinal(),
            RecipientType.SecurityGroup.ordinal()
    };

    /**
     * Each link kind carries a fixed number (owner 1, member 2) so the stored value stays the same
     * even if the constants are reordered.
     */
    public enum GroupLinkType {
        OWNER(1), MEMBER(2);

        private int identifier;

        GroupLinkType(int identifier) {
            this.identifier = identifier;
        }

        public int getIdentifier() {
            return this.identifier;
        }
    }

    /**
     * Turns a status code into a readable name for logs. Example: 4 gives
     * "FAILED_BEFORE_MAILBOX_ENUMERATION"; a code that matches no case falls through to "UNHANDLED
     * STATUS".
     */
    public static String getStatus(int statusVal) {
        switch (statusVal) {
            case 0:
                return "FAILED";
            case 1:
                return "SUCCESSFULL";
            case 2:
                return "WARNING";
            case 3:
                return "INTERRUPTED";
            case -1:
                return "RUNNING";
            case -2:
                return "NOBACKUPS";
            case 4:
                return "FAILED_BEFORE_MAILBOX_ENUMERATION";
            case 5:
                return "FAILED_BEFORE_MAILBOX_ENUMERATION_AND_INTERRUPTED";
            case 6:
                return "IN_QUEUE";
            case 7:
                return "INTERRUPTED_IN_QUEUE";
            case 8:
                return "CHANGE_REPOSITORY_IN_QUEUE";
            case 9:
                return "REPOSITORY_DELETED";
            case 10:
                return "CHANGE_REPOSITORY_SUCCESS";
            case 11:
                return "CHANGE_REPOSITORY_FAILED";
            case 12:
                return "CHANGE_REPOSITORY_INTERRUPTED";
            case 13:
                return "RESUMED_STEP";
            case 14:
                return "MAILBOXES_ENUMERATED_STEP";
            case 15:
                return "REPOSITORY_CHANGED";
            case 1000:
                return "OLD_FORMAT_BACKUP";
        }
        return "UNHANDLED STATUS";
    }

    /**
     * Returns a resource key rather than display text, and several codes share one key. Example:
     * 0, 4 and 5 all give the failed key, and 3 and 7 give the interrupted key.
     */
    public static String getBackupStatus(int statusVal) {
        switch (statusVal) {
            case 1:
                return "rmp.o365.backup.success";
            case 2:
                return "rmp.o365.backup.warning";
            case 0:
            case 4:
            case 5:
                return "rmp.o365.backup.failed";
            case 3:
            case 7:
                return "rmp.o365.backup.interrupted";
            case -1:
                return "rmp.o365.backup.running";
            case -2:
                return "rmp.o365.backup.no_backups_triggered";
            case 6:
                return "rmp.o365.backup.backup_in_queue";
            case 8:
                return "rmp.o365.backup.change_repository_progress";
            case 9:
                return "rmp.o365.backup.repository_deleted";
            case 10:
                return "rmp.o365.backup.change_repository_success";
            case 11:
                return "rmp.o365.backup.change_repository_failed";
            case 12:
                return "rmp.o365.backup.change_repository_interrupted";
            case 13:
                // Codes 13, 14, 15 and 1000 return their plain names rather than keys under the
                // rmp.o365.backup prefix.
                return "RESUMED_STEP";
            case 14:
                return "MAILBOXES_ENUMERATED_STEP";
            case 15:
                return "REPOSITORY_CHANGED";
            case 1000:
                return "OLD_FORMAT_BACKUP";
        }
        return "UNHANDLED STATUS";
    }

    public static String getI18NString(String key) {
        // Always uses the default locale from I18NUtil, so every label comes from one bundle
        // regardless of the caller.
        return ResourceBundleMgr.getInstance().getBundle(I18NUtil.getDefaultLocale()).getString(key);
    }
}
