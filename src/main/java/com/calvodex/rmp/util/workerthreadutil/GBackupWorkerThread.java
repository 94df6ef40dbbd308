/*
 * A GWorkerThread variant whose failures go through GErrorHandlerAPI.BackupErrorsList, so each
 * exception sets the status and message used for backups.
 */
package com.calvodex.rmp.util.workerthreadutil;

import com.calvodex.rmp.gsuite.util.GErrorHandlerAPI;

public abstract class GBackupWorkerThread extends GWorkerThread
{

    @Override
    public GErrorHandlerAPI.ErrorsList getErrorsList(Throwable exception)
    {
        return new GErrorHandlerAPI.BackupErrorsList(exception);
    }
}
