package com.calvodex.rmp.workdrive.util;

import com.calvodex.rmp.es.ESIndexer;

import java.util.Arrays;

/**
 * Status codes, folder types, change actions and file types used by the WorkDrive backup and
 * restore code. The operation statuses are the same numbers the G Suite module stores.
 */
public class WDConstants {

    /**
     * SKIPPED appears in none of these lists, so getOperationStatusForUIStepsPopupComponent shows
     * it as failed.
     */
    public static final Integer[] RUNNING_OPERATION_STATUSES = new Integer[]{OperationStatus.STOPPING, OperationStatus.NOT_STARTED, OperationStatus.QUEUED, OperationStatus.RUNNING};

    /**
     * An interruption counts as a failure here, not as a warning.
     */
    public static final Integer[] FAILED_OPERATION_STATUSES = new Integer[]{OperationStatus.FAILED, OperationStatus.INTERRUPTED};

    public static final Integer[] WARNING_OPERATION_STATUSES = new Integer[]{OperationStatus.WARNING, OperationStatus.REPOSITORY_CHANGED, OperationStatus.BACKUP_DELETED};

    /**
     * RMPWDUsers.STATUS values of users that hold no licence: invite pending and removed.
     */
    public static final Integer[] INACTIVE_USER_STATUSES = new Integer[]{UserStatus.INVITE_PENDING, UserStatus.DELETED};

    public enum WDOperationType {
        BACKUP, RESTORE, DOWNLOAD
    }

    /**
     * The ordinals are stored as FOLDER_TYPE; the names are the resource types the REST API
     * returns.
     */
    public enum FolderTypes {
        /**
         * The ordinals are stored, so reordering or inserting entries changes the meaning of
         * existing rows. The names stay lower case to match the API's spelling.
         */
        teamfolders, privatespace, folder, workspace
    }

    /**
     * These numbers are stored. The negative values are states in which the operation has not yet
     * finished.
     */
    public abstract static class OperationStatus {
        public static final int STOPPING = -4;
        public static final int NOT_STARTED = -3;
        public static final int QUEUED = -2;
        public static final int RUNNING = -1;
        public static final int FAILED = 0;
        public static final int SUCCESS = 1;
        public static final int WARNING = 2;
        public static final int SKIPPED = 3;
        public static final int REPOSITORY_CHANGED = 4;
        public static final int BACKUP_DELETED = 5;
        public static final int INTERRUPTED = 6;

        /**
         * An unknown status gives an empty string, not an exception.
         */
        public static String getStatusString(int status) {
            switch (status) {
                case STOPPING:
                    return "Stopping";
                case NOT_STARTED:
                    return "Not started";
                case QUEUED:
                    return "Queued";
                case RUNNING:
                    return "Running";
                case FAILED:
                    return "Failed";
                case SUCCESS:
                    return "Success";
                case WARNING:
                    return "Warning";
                case SKIPPED:
                    return "Skipped";
                case REPOSITORY_CHANGED:
                    return "Repository changed";
                case BACKUP_DELETED:
                    return "Backup Deleted";
                case INTERRUPTED:
                    return "Interrupted";
                default:
                    return "";
            }
        }
    }

    /**
     * A team member's status as the REST API spells it, and the number stored for it.
     */
    public abstract static class UserStatus {
        public static final int ACTIVE = 1;
        public static final int INVITE_PENDING = 2;
        public static final int DELETED = 3;

        /**
         * An unknown status gives an empty string.
         */
        public static String getStatusString(int status) {
            switch (status) {
                case ACTIVE:
                    return "ACTIVE";
                case INVITE_PENDING:
                    return "INVITE_PENDING";
                case DELETED:
                    return "DELETED";
                default:
                    return "";
            }
        }
    }

    /**
     * Change-log actions of the REST API, by code: 2 created, 5 moved, 6 renamed, 7 updated,
     * 10 deleted.
     */
    public abstract static class Action {
        /**
         * The array index is the API's action code. For example, 5 is "move" and 10 is "delete",
         * so entries must stay in this order.
         */
        private static final String[] ACTIONS = {"view", "download", "create", "upload", "copy", "move", "rename", "update", "share", "trash", "delete", "restore"};

        public static String getAction(int action) {
            // Negative or too-large codes give an empty string.
            return (action >= 0 && action < ACTIONS.length) ? ACTIONS[action] : "";
        }
    }

    /**
     * Native documents are stored in an exported office format, so they get its extension when
     * written to disk or uploaded; every other type keeps its own name.
     */
    public abstract static class FileExtension {
        /**
         * Matching ignores case, so "Sheet" gives ".xlsx". Null and unknown types give an empty
         * string.
         */
        public static String getFileExtension(String fileType) {
            if (fileType == null) {
                return "";
            }
            switch (fileType.toLowerCase()) {
                case "writer":
                case "document":
                    return ".docx";
                case "spreadsheet":
                case "sheet":
                    return ".xlsx";
                case "presentation":
                case "show":
                    return ".pptx";
                default:
                    return "";
            }
        }
    }

    // All running statuses are shown as running, the warning-like ones as warning, success as
    // success and everything else as failed.
    public static int getOperationStatusForUIStepsPopupComponent(int actualOperationStatus) {
        // Any status not matched below, including SKIPPED, FAILED and INTERRUPTED, is shown as
        // failed.
        int operationStatus = OperationStatus.FAILED;
        if (actualOperationStatus == OperationStatus.SUCCESS) {
            operationStatus = actualOperationStatus;
        } else if (Arrays.asList(RUNNING_OPERATION_STATUSES).contains(actualOperationStatus)) {
            operationStatus = OperationStatus.RUNNING;
        } else if (Arrays.asList(WARNING_OPERATION_STATUSES).contains(actualOperationStatus)) {
            operationStatus = OperationStatus.WARNING;
        }
        return operationStatus;
    }

    public static boolean waitForTemplatesIndexing() {
        return ESIndexer.waitForTemplateIndexing("wdresourcecontent");
    }
}
