package com.calvodex.rmp.sharepoint.sites;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.adventnet.persistence.Row;
import com.adventnet.taskengine.TaskContext;
import com.calvodex.rmp.sharepoint.SPFixture;
import com.calvodex.rmp.sharepoint.beans.manager.SPAccountManager;

import java.util.ArrayList;

import org.junit.jupiter.api.Test;

class SiteDiscoveryTaskTest {

    @Test
    void discoveryStopsAtTheWindowsEnvironmentCheckBeforeEnumeratingAnyTenant() throws Exception {
        long account = SPFixture.tenant("discovery");
        // Not a demo install, so the task goes on to check the internet connection, which reads the Windows
        // registry through the native RMPNativeManager library that this host lacks.
        assertThrows(UnsatisfiedLinkError.class, () -> new SiteDiscoveryTask().executeTask(new TaskContext(-1L, new Row("Task"), new ArrayList<Row>())));
        // The failed run must still leave the tenant's enumeration flag cleared, or the tenant
        // would stay marked as enumerating.
        assertFalse(SPAccountManager.getCollectionManager().getSPTenant(account).isSiteEnumerationInProgress());
    }
}
