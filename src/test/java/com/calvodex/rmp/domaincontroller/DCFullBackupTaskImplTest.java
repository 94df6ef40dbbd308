/*
 * Configures a DC through the servlet, runs the scheduled DC full backup task once with its dcId
 * and isPaused false, waits for the domain's newest operation to fail, and checks that the DC
 * backup record of that operation points at the DC.
 */
package com.calvodex.rmp.domaincontroller;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.adventnet.persistence.Row;
import com.adventnet.taskengine.TaskContext;
import com.calvodex.rmp.constants.OperationStatus;
import com.calvodex.rmp.settings.ADTestDomains;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class DCFullBackupTaskImplTest {

    /**
     * One Default_Task_Input row, the form in which the task reads its variables, with the value
     * as a string.
     */
    static Row input(String name, String value) {
        Row row = new Row("Default_Task_Input");
        row.set("VARIABLE_NAME", name);
        row.set("VARIABLE_VALUE", value);
        return row;
    }

    /** The scheduled full backup of a configured DC runs and, with no agent reachable on the DC, ends failed. */
    @Test
    void aScheduledDCBackupFailsWithoutTheDC() throws Exception {
        long id = ADTestDomains.add("dctask.example.test");
        long dc = DCBackupServletTest.dc(id, "dc1.dctask.example.test");
        ADTestDomains.post("/DCBackupServlet/saveBackupSettings", new JSONObject().put("dcSettings", new JSONArray().put(DCBackupServletTest.settings(dc))));
        new DCFullBackupTaskImpl().executeTask(new TaskContext(1L, new Row("Task"), List.of(input("dcId", String.valueOf(dc)), input("isPaused", "false"))));
        Object status = null;
        // Up to 100 waits of 100 ms; status is read after each wait, so the first check sees null
        // and the loop always waits at least once.
        for (int i = 0; i < 100 && !Integer.valueOf(OperationStatus.Failed.ordinal()).equals(status); i++) {
            Thread.sleep(100);
            status = ADTestDomains.value("SELECT status FROM rmpoperationinfo WHERE domain_id = ? ORDER BY operation_id DESC", id);
        }
        assertEquals(OperationStatus.Failed.ordinal(), status);
        // The DC id comes back boxed, so it must be a Long to equal dc.
        assertEquals(dc, ADTestDomains.value("SELECT dc_id FROM rmpdcbackupinfo WHERE operation_id = (SELECT max(operation_id) FROM rmpoperationinfo WHERE domain_id = ?)", id));
    }
}
