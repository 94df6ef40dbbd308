/*
 * A GWorkerThread variant whose failures go through GErrorHandlerAPI.RestoreErrorsList, so each
 * exception sets the status and message used for restores.
 */
package com.calvodex.rmp.util.workerthreadutil;

import com.calvodex.rmp.gsuite.util.GErrorHandlerAPI;

public abstract class GRestoreWorkerThread extends GWorkerThread
{
    @Override
    public GErrorHandlerAPI.ErrorsList getErrorsList(Throwable exception)
    {
        return new GErrorHandlerAPI.RestoreErrorsList(exception);
    }
}
