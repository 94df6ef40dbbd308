/*
 * Checks the node pages of ESClusterClient.do: the configured nodes start with the local node
 * RMP-NODE1 and its repository of the same name, the repository lookup by node name gives the same
 * id, and adding this machine as a node is refused.
 */
package com.calvodex.rmp.es.cluster;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.calvodex.rmp.ProgramUnderTest;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class ESClusterClientTest {

	static String call(String method, JSONObject req) throws Exception {
		// The method name travels in the query string and the request JSON as the req form field,
		// each call on a new admin session.
		return ProgramUnderTest.admin().post("/ESClusterClient.do?methodToCall=" + method, "req", req.toString()).body();
	}

	@Test
	void theNodePagesListTheLocalNodeAndRefuseToAddItAgain() throws Exception {
		JSONArray nodes = new JSONArray(call("getConfiguredNodes", new JSONObject()));
		assertEquals("RMP-NODE1", nodes.getJSONObject(0).getString("NODE_NAME"), nodes.toString());
		assertEquals("RMP-NODE1", nodes.getJSONObject(0).getString("REPOSITORY_NAME"));

		JSONObject details = new JSONObject(call("getESRepositories", new JSONObject().put("NODE_NAME", "RMP-NODE1")));
		assertEquals(nodes.getJSONObject(0).getLong("REPOSITORY_ID"), details.getLong("REPOSITORY_ID"), details.toString());

		// this machine already runs the installation: adding it as a node is refused before anything is installed
		JSONObject added = new JSONObject(call("validateRequest", new JSONObject().put("ACTION", "ADD_NODE").put("REPOSITORY_NAME", "test-node")
				.put("HOST_NAME", "localhost").put("USERNAME", "admin").put("PASSWORD", "admin")));
		assertEquals("Failed", added.getString("Status"), added.toString());
		assertEquals("rmp.admin.dm.failed_error_installation_already_exists", added.getString("Message"));
	}
}
