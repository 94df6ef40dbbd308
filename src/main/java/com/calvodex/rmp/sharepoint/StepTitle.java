/*
 * Names each progress step that a backup or restore job records and ties it to three message keys:
 * one while it runs, one for success and one for failure. StepUtil keeps the chosen step, and its
 * getStepTitleFromEnum picks the key that matches a status and writes it, with the step's
 * arguments, into the TITLE column of a step row. Steps built from a single key show that same key
 * whatever their status.
 */
package com.calvodex.rmp.sharepoint;

public enum StepTitle {

    /**
     * Backup-side steps. BACKUP_JOB_STARTED, LICENSE_VERIFICATION and INSUFFICIENT_STORAGE_SPACE
     * carry one key, so their title text stays the same when the step moves from running to
     * success or failed.
     */
    BACKUP_JOB_STARTED("rmp.sharepoint.step.backup_job_started"),
    LICENSE_VERIFICATION("rmp.sharepoint.step.license_verification"),
    CONNECTING_REPOSITORY("rmp.sharepoint.step.connectiing_repository_running","rmp.sharepoint.step.connectiing_repository_success","rmp.sharepoint.step.connectiing_repository_failed"),
    CONNECTING_REPOSITORY_QUEUED("rmp.sharepoint.step.connectiing_repository_queued_running","rmp.sharepoint.step.connectiing_repository_queued_success","rmp.sharepoint.step.connectiing_repository_queued_failed"),
    INSUFFICIENT_STORAGE_SPACE("rmp.sharepoint.step.insufficeint_storage_space"),
    CONNECTING_ORGANIZATION("rmp.sharepoint.step.connecting_organization_running","rmp.sharepoint.step.connecting_organization_success","rmp.sharepoint.step.connecting_organization_failed"),
    ENUMERATING_SITES("rmp.sharepoint.step.enumerating_sites_running","rmp.sharepoint.step.enumerating_sites_success","rmp.sharepoint.step.enumerating_sites_failed"),
    BACKUP_SITE_COLLECTION_QUEUED("rmp.sharepoint.step.backup_site_collection_queued_running","rmp.sharepoint.step.backup_site_collection_queued_success","rmp.sharepoint.step.backup_site_collection_queued_failed"),
    BACKING_UP_SITE_COLLECTION("rmp.sharepoint.step.backing_up_site_collection_running","rmp.sharepoint.step.backing_up_site_collection_success","rmp.sharepoint.step.backing_up_site_collection_failed"),
    BACKUP_SITE_QUEUED("rmp.sharepoint.step.backup_site_queued_running","rmp.sharepoint.step.backup_site_queued_success",""),
    BACKING_UP_SITE("rmp.sharepoint.step.backing_up_site_running","rmp.sharepoint.step.backing_up_site_success","rmp.sharepoint.step.backing_up_site_failed"),

    /**
     * Restore-side steps; they are recorded in the restore steps table because StepUtil picks its
     * table from the operation type, not from the step.
     */
    RESTORE_JOB_STARTED("rmp.sharepoint.step.restore_job_started"),
    RESTORING_SITE_COLLECTION_DATA_QUEUED("rmp.sharepoint.step.restoring_site_collection_data_queued_running","rmp.sharepoint.step.restoring_site_collection_data_queued_success",""),
    RESTORING_SITE_COLLECTION_DATA("rmp.sharepoint.step.restoring_site_collection_data_running","rmp.sharepoint.step.restoring_site_collection_data_success","rmp.sharepoint.step.restoring_site_collection_data_failed"),
    CREATING_SUBSITES("rmp.sharepoint.step.creating_subsites_running","rmp.sharepoint.step.creating_subsites_success","rmp.sharepoint.step.creating_subsites_failed"),
    RESTORING_SITE_QUEUED("rmp.sharepoint.step.restoring_site_queued_running","rmp.sharepoint.step.restoring_site_queued_success",""),
    RESTORING_SITE_TO_LIST_QUEUED("rmp.sharepoint.step.restoring_site_to_list_queued_running","rmp.sharepoint.step.restoring_site_to_list_queued_success",""),
    RESTORING_SITE("rmp.sharepoint.step.restoring_site_running","rmp.sharepoint.step.restoring_site_success","rmp.sharepoint.step.restoring_site_failed"),
    RESTORING_SITE_TO_LIST("rmp.sharepoint.step.restoring_site_to_list_running","rmp.sharepoint.step.restoring_site_to_list_success","rmp.sharepoint.step.restoring_site_to_list_failed");

    /**
     * Read directly by StepUtil: RUNNING selects runningTitle, SUCCESS selects successTitle, and
     * every other status, warnings included, selects failedTitle.
     */
    public String runningTitle;
    public String successTitle;
    public String failedTitle;

    StepTitle(String runningTitle, String successTitle, String failedTitle) {
        this.runningTitle=runningTitle;
        this.successTitle=successTitle;
        this.failedTitle=failedTitle;
    }

    /**
     * The one-key form copies the key into all three fields, so a lookup for any status finds a
     * value.
     */
    StepTitle(String runningTitle) {
        this.runningTitle=runningTitle;
        this.successTitle=runningTitle;
        this.failedTitle=runningTitle;
    }
}
