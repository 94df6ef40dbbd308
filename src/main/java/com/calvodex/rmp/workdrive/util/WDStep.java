package com.calvodex.rmp.workdrive.util;

import com.calvodex.rmp.util.ResourceBundleUtil;

import org.json.JSONArray;

/**
 * The {@code WDStep} represents a specific step of the job processing operation.
 * <p>Provides information on the name of the step and the time taken to process the step along with status of that step.
 * <p>Each {@code WDStep} can display information specific to that step.</p>
 *
 * @see WDConstants
 */
public class WDStep {

    /** Value representing the step is the starting step. */
    public static final int JOB_START = 0;

    /** Value representing the step is the license verification step. */
    public static final int LICENSE_VERIFICATION = 1;

    /** Value representing the step is the account validation or enumeration validation step. */
    public static final int ACCOUNT_VALIDATION = 2;

    /** Value representing the step is the users refresh step. */
    public static final int USERS_REFRESH = 3;

    /** Value representing the step is the repository connection step. */
    public static final int CONNECT_REPOSITORY = 4;

    /** Value representing the step is the Team Folder backup related step. */
    public static final int TEAM_FOLDER_BACKUP = 5;

    /** Value representing the step is the Users enumeration related step. */
    public static final int USERS_ENUMERATION = 6;

    /** Value representing the step is the My Folder backup related step. */
    public static final int MY_FOLDER_BACKUP = 7;

    /** Value representing the step is the post processing related step. */
    public static final int POST_PROCESSING = 8;

    /** Value representing the step is the restore selection enumeration related step. */
    public static final int RESTORE_SELECTION_ENUMERATION = 9;

    /** Value representing the step is the Team Folder restore related step. */
    public static final int TEAM_FOLDER_RESTORE = 10;

    /** Value representing the step is the My Folder restore related step. */
    public static final int MY_FOLDER_RESTORE = 11;

    /** This value represents the step's folder download step. */
    public static final int FOLDER_DOWNLOAD = 12;

    /** Instance variable to hold the entity's identifier that is associated with this step. */
    private final long identifier;

    /** Instance variable to hold the type of the step that is currently processing. */
    private final int stepType;

    /**
     * The status is not final because it changes as the step runs, unlike the identifier and type.
     */
    private int stepStatus;

    /** Instance variable to hold the current step*/
    private JSONArray step;

    private JSONArray stepMessage;

    private Long startTime = null;

    /** The primary key reference number of a step entry in the database; may be null. */
    protected Long stepId = null;

    /**
     * Instantiates a new WDStep object using the given identifier and step type variables representing the current step of WorkDriveBackup or WorkDriveRestore.
     *
     * @param id     the identifier of the current step.
     * @param type   the type of the current step.
     * @param status the status of the step
     */
    public WDStep(long id, int type, int status) {
        identifier = id;
        stepType = type;
        stepStatus = status;
    }

    public Long getStepId() {
        return stepId;
    }

    /**
     * Returns the identifier of the current Step.
     *
     * @return the identifier of the current step.
     */
    public long getIdentifier() {
        return identifier;
    }

    /**
     * Gives the type of the current step which is currently processed.
     *
     * @return the type of the current step which is currently processed.
     */
    public int getStepType() {
        return stepType;
    }

    public WDStep setStep(String... step){
        // The strings are turned into an i18n JSON array before being stored.
        return setStep(ResourceBundleUtil.formI18NJSONArray(step));
    }

    public WDStep setStep(JSONArray step){
        this.step = step;
        return this;
    }

    public JSONArray getStep() {
        return  step;
    }

    public JSONArray getStepMessage() {
        return stepMessage;
    }

    /**
     * Provides the current status of the step
     *
     * @return the status of the current step
     */
    public int getStepStatus() {
        return stepStatus;
    }

    public long getStartTime() {
        // Unboxing throws a NullPointerException if neither update nor resetStartTime has run yet.
        return startTime;
    }

    /**
     * Fills the specified status for the step
     * @param stepStatus the given status to be filled for the step
     * @return the current step after setting the status
     */
    public WDStep setStepStatus(int stepStatus) {
        this.stepStatus = stepStatus;
        return this;
    }

    /**
     * Fills the specified message for the current step
     * @param stepsMessage the message to be filled for the current step
     * @return the current step after setting the message
     */
    public WDStep setStepMessage(String... stepsMessage) {
        // Format the messages with I18N keys and return
        return setStepMessage(ResourceBundleUtil.formI18NJSONArray(stepsMessage));
    }

    public WDStep setStepMessage(JSONArray stepMessage) {
        this.stepMessage = stepMessage;
        return this;
    }

    public WDStep resetStartTime() {
        this.startTime = System.currentTimeMillis();
        return this;
    }

    public WDStep update() {
        // Only the first call sets the start time, so repeated updates keep the original time;
        // resetStartTime restarts it.
        if ( this.startTime == null ) {
            this.startTime = System.currentTimeMillis();
        }
        return this;
    }

    // Status 6 marks an interrupted operation
    public static String getStepMessage(int stepStatus, Object message) {
        // A null message throws here; an empty message means only the interrupted text is shown,
        // or nothing for other statuses.
        if (message.equals("")) {
            return (stepStatus == 6) ? ResourceBundleUtil.parseI18NKey("rmp.mail.common.operation_interrupted"): "";
        }
        // For status 6 the parsed message is followed by "; " and the interrupted text, for
        // example "Copy failed; Operation interrupted".
        return stepStatus == 6 ? ResourceBundleUtil.parseI18NJSONArray(message) +"; "+ ResourceBundleUtil.parseI18NKey("rmp.mail.common.operation_interrupted") : ResourceBundleUtil.parseI18NJSONArray(message);
    }
}
