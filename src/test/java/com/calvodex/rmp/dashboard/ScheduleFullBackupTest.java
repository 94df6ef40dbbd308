/*
 * Checks that the scheduled full backup task, given isPaused true through the shared context
 * helper, creates no operation for the domain within half a second.
 */
package com.calvodex.rmp.dashboard;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.calvodex.rmp.settings.ADTestDomains;

import org.junit.jupiter.api.Test;

class ScheduleFullBackupTest {

    @Test
    void aPausedScheduleStartsNoBackup() throws Exception {
        long id = ADTestDomains.add("pausedfull.example.test");
        new ScheduleFullBackup().executeTask(ScheduleBackupTest.context(id, true));
        Thread.sleep(500);
        assertEquals(0L, ADTestDomains.value("SELECT count(*) FROM rmpoperationinfo WHERE domain_id = ?", id));
    }
}
