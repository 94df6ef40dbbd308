/*
 * Collects the task engine's scheduler log records and LogWriter.office365's records into one
 * list. It saves a daily automatic update, leaves a file for the Google Workspace daily task to
 * clear, and makes four tasks due by moving their schedule time a minute back. It polls for up to
 * 90 seconds, until the file is gone and the three awaited messages appear. The assertions then
 * check the outcome. The handler is removed in finally, so records from later tests are not
 * collected.
 */
package com.calvodex.rmp.scheduler;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calvodex.rmp.ProgramUnderTest;
import com.calvodex.rmp.common.LogWriter;
import com.calvodex.rmp.util.RmpPaths;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.jupiter.api.Test;

/**
 * The tasks a fresh install schedules (the discoveries, daily) and the automatic update saved through AutoUpdateAPI,
 * run by the task engine once their next time is moved into the past (SQL), each as far as this host lets it go.
 */
class InstalledTasksTest {

    @Test
    void theEngineRunsTheDiscoveriesAndTheUpdateTask() throws Exception {
        // A copy-on-write list, because engine threads add records while the test thread streams
        // over them.
        List<LogRecord> records = new CopyOnWriteArrayList<>();
        Handler handler = new Handler() {
            public void publish(LogRecord record) {
                records.add(record);
            }
            public void flush() {
            }
            public void close() {
            }
        };
        Logger engine = Logger.getLogger("com.adventnet.taskengine.Scheduler");
        engine.addHandler(handler);
        LogWriter.office365.addHandler(handler);
        try {
            // Daily at 4:00, with -1 for the unused day of week and date of month, is the schedule
            // that creates PatchUpdateTask.
            ProgramUnderTest.admin().post("/AutoUpdateAPI.do", "methodToCall", "saveAutoUpdateDetails", "AUTO_UPDATE", "true",
                    "REPEAT_FREQUENCY", "Daily", "HOURS", "4", "MINUTES", "0", "DAY_OF_WEEK", "-1", "DATE_OF_MONTH", "-1");
            // The file left here shows that GDailyTask ran, since that task deletes it.
            Path attachment = Path.of(RmpPaths.GSUITE_TEMP_ATTACHMENTS, "left-over.eml");
            Files.createDirectories(attachment.getParent());
            Files.writeString(attachment, "left over");
            String[] tasks = {"PatchUpdateTask", "MailboxDiscovery", "SiteDiscoveryTask", "GDailyTask"};
            // Exactly 4 rows must change, one per named task; a lower count means a task was never
            // scheduled. The cast passes the four names as the four parameters.
            assertEquals(4, ProgramUnderTest.update("UPDATE Task_Input SET SCHEDULE_TIME = now() - interval '1 minute' WHERE SCHEDULE_ID IN"
                    + " (SELECT st.SCHEDULE_ID FROM Scheduled_Task st JOIN Task t ON t.TASK_ID = st.TASK_ID WHERE t.TASK_NAME IN (?, ?, ?, ?))", (Object[]) tasks));

            long deadline = System.currentTimeMillis() + 90_000;
            // The wait ends early only once the attachment is gone and all three messages are
            // logged. Otherwise it stops at the 90-second deadline and the assertions report what
            // is missing.
            while (System.currentTimeMillis() < deadline && (Files.exists(attachment) || !logged("Mailbox Discovery Schedule", records)
                    || !logged("Task SiteDiscoveryTask failed", records) || !logged("Running task PatchUpdateTask", records))) {
                Thread.sleep(1000);
            }
            for (String task : tasks) {
                // The trailing space keeps a task name from matching a longer name that starts
                // with it.
                assertTrue(logged("Running task " + task + " ", records), task);
            }
            assertFalse(logged("could not start", records));
            // the site discovery goes as far as the internet check, which asks the Windows host
            assertTrue(records.stream().anyMatch(r -> r.getThrown() instanceof UnsatisfiedLinkError && r.getMessage().contains("SiteDiscoveryTask")));
            assertFalse(Files.exists(attachment), "the daily Google Workspace task clears the temporary attachments");
            // and is due again at its next time
            assertEquals(0L, ProgramUnderTest.value("SELECT count(*) FROM Task_Input WHERE SCHEDULE_TIME <= now() AND SCHEDULE_ID IN"
                    + " (SELECT SCHEDULE_ID FROM Schedule WHERE SCHEDULE_NAME IN ('MailboxDiscovery', 'SiteDiscoveryTask', 'GDailyTask'))"));
        } finally {
            engine.removeHandler(handler);
            LogWriter.office365.removeHandler(handler);
        }
    }

    private static boolean logged(String text, List<LogRecord> records) {
        // Records without a message are skipped, and the raw message is searched without its
        // parameters filled in.
        return records.stream().anyMatch(r -> r.getMessage() != null && r.getMessage().contains(text));
    }
}
