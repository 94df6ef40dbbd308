/*
 * Persists a restore progress step, either for the whole job or for one user's folder restore
 * thread, whose user id it copies. The first update inserts a record and later updates rewrite it.
 */
package com.calvodex.rmp.workdrive.restore;

import com.calvodex.rmp.workdrive.util.WDStep;

public class WDRestoreStep extends WDStep {
    long userUniqueId = 0l;
    WDFolderRestoreThread folderRestoreThread = null;

    WDRestoreStep(long identifier, int stepType, int stepStatus) {
        super(identifier, stepType, stepStatus);
    }

    WDRestoreStep(long identifier, int stepType, int stepStatus, long userUniqueId) {
        super(identifier, stepType, stepStatus);
        this.userUniqueId = userUniqueId;
    }

    WDRestoreStep(long identifier, int stepType, int stepStatus, WDFolderRestoreThread folderRestoreThread) {
        super(identifier, stepType, stepStatus);
        this.userUniqueId = folderRestoreThread.getUserUniqueId();
        this.folderRestoreThread = folderRestoreThread;
    }

    @Override
    public WDStep update() {
        super.update();
        // The id is null until the first update, which inserts the step and keeps the returned id;
        // a null folderRestoreThread marks a job-level step.
        if (stepId == null) {
            stepId = WDRestoreUtil.addNewStep(this, folderRestoreThread);
        } else {
            WDRestoreUtil.updateStep(this, folderRestoreThread);
        }
        return this;
    }

    public long getUserUniqueId() {
        return userUniqueId;
    }
}
