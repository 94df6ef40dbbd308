/*
 * Checks that the diagnostics endpoints answer only while the RUN_DIAGNOSTICS system parameter is
 * set, then lists, closes, opens and deletes a throwaway index through them. Each test removes the
 * parameter in finally, so later tests start with diagnostics off.
 */
package com.calvodex.rmp.es;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.calvodex.rmp.ProgramUnderTest;
import com.calvodex.rmp.util.GeneralUtil;

import org.json.JSONArray;
import org.junit.jupiter.api.Test;

class ESDiagnosticsTest {

	static String get(String path) throws Exception {
		return ProgramUnderTest.admin().get("/ESDiagnostics" + path).body();
	}

	@Test
	void theSupportToolsRunOnlyWhenDiagnosticsAreSwitchedOn() throws Exception {
		ProgramUnderTest.admin();
		// The nanosecond suffix gives each run its own index name.
		String index = "test_diagnostics_" + System.nanoTime();
		ESIndexer.createIndexWithRetry(index, null);
		GeneralUtil.deleteSystemParamsValue("RUN_DIAGNOSTICS");
		// Without the parameter even a delete is refused with this plain text, and the index stays
		// for the steps below.
		assertEquals("Sorry you do not have permission!", get("/diagnostics/delete?indexName=" + index));

		GeneralUtil.setSystemParamsValue("RUN_DIAGNOSTICS", "true");
		try {
			JSONArray stats = new JSONArray(get("/diagnostics?indexName=" + index));
			assertEquals(index, stats.getJSONObject(0).getString("INDEX"));
			assertEquals("open", stats.getJSONObject(0).getString("STATUS"));

			assertEquals("[\"Success\"]", get("/diagnostics/close?indexName=" + index));
			assertEquals("close", new JSONArray(get("/diagnostics?indexName=" + index)).getJSONObject(0).getString("STATUS"));
			assertEquals("[\"Success\"]", get("/diagnostics/open?indexName=" + index));
			assertEquals("open", new JSONArray(get("/diagnostics?indexName=" + index)).getJSONObject(0).getString("STATUS"));

			assertEquals("[\"Deleted index successfully\"]", get("/diagnostics/delete?indexName=" + index));
			// The list without indexName must no longer name the deleted index.
			assertEquals(false, new JSONArray(get("/diagnostics")).toString().contains(index));
		} finally {
			GeneralUtil.deleteSystemParamsValue("RUN_DIAGNOSTICS");
		}
	}

	@Test
	void closingAnIndexThatDoesNotExistFails() throws Exception {
		GeneralUtil.setSystemParamsValue("RUN_DIAGNOSTICS", "true");
		try {
			ProgramUnderTest.admin();
			// An index that was never created gives Failed rather than an error page.
			assertEquals("[\"Failed\"]", get("/diagnostics/close?indexName=test_no_such_index"));
		} finally {
			GeneralUtil.deleteSystemParamsValue("RUN_DIAGNOSTICS");
		}
	}
}
