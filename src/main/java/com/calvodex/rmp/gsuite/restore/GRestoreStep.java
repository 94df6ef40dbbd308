/*
 * Restore-specific step that saves itself through GRestoreUtil, optionally tied to one user's
 * restore thread.
 */
package com.calvodex.rmp.gsuite.restore;

import com.calvodex.rmp.gsuite.util.GStep;

public class GRestoreStep extends GStep
{
    GUserRestoreThread userRestoreThread = null;
    
    
    GRestoreStep(long identifier, int stepType, int stepStatus)
    {
        super(identifier, stepType, stepStatus);
    }
    
    
    GRestoreStep(long identifier, int stepType, int stepStatus, GUserRestoreThread userRestoreThread)
    {
        super(identifier, stepType, stepStatus);
        this.userRestoreThread = userRestoreThread;
    }
    
    
    /**
     * First call inserts the step and keeps its id; every later call updates that stored row.
     */
    @Override
    public GStep update()
    {
        super.update();
        if(stepId == null)
        {
            stepId = GRestoreUtil.addNewStep(this, this.userRestoreThread);
        }
        else
        {
            GRestoreUtil.updateStep(this, this.userRestoreThread);
        }
        return this;
    }
}
