/*
 * Persists a backup step each time it is updated. The first update inserts it through
 * WDBackupUtil.addNewStep and keeps the returned id, and later updates rewrite that same record.
 */
package com.calvodex.rmp.workdrive.backup;

import com.calvodex.rmp.workdrive.util.WDStep;

public class WDBackupStep extends WDStep
{
    WDBackupStep(long identifier, int stepType, int stepStatus)
    {
        super(identifier, stepType, stepStatus);
    }
    @Override
    public WDStep update()
    {
        super.update();
        if (stepId == null)
        {
            this.stepId = WDBackupUtil.addNewStep(this);
        }
        else
        {
           WDBackupUtil.updateStep(this);
        }
        return this;
    }
}
