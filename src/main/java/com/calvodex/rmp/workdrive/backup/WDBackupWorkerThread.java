/*
 * Empty abstract base that places backup workers under WDWorkerThread.
 */
package com.calvodex.rmp.workdrive.backup;

import com.calvodex.rmp.util.workerthreadutil.WDWorkerThread;

public abstract class WDBackupWorkerThread extends WDWorkerThread 
{
}
