/*
 * Abstract base for restore worker threads; adds nothing to WDWorkerThread.
 */
package com.calvodex.rmp.workdrive.restore;

import com.calvodex.rmp.util.workerthreadutil.WDWorkerThread;

public abstract class WDRestoreWorkerThread extends WDWorkerThread{

}
