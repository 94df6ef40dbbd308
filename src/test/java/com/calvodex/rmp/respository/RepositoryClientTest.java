/*
 * Exercises the repository client's actions for local folders, network shares and Azure Blob
 * storage: adding, listing, renaming, deleting and refreshing repositories, and refusing
 * duplicates. Three helpers wrap the calls: call returns the raw HTTP response, json parses it as
 * an object, and listed scans getAllRepositories for a name and returns null when the name is
 * absent. Each test works in its own subfolder of one shared temporary directory.
 */
package com.calvodex.rmp.respository;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calvodex.rmp.ProgramUnderTest;

import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class RepositoryClientTest {

	/**
	 * The field is static, so one directory serves the whole class; the tests keep to distinct
	 * subfolder names because the duplicate check compares folders.
	 */
	@TempDir
	static Path temp;

	/**
	 * Posts req as the form field "req" through the admin session and returns the response
	 * unparsed, for answers that are not JSON.
	 */
	static HttpResponse<String> call(String method, JSONObject req) throws Exception {
		return ProgramUnderTest.admin().post("/RepositoryClient.do?methodToCall=" + method, "req", req.toString());
	}

	static JSONObject json(String method, JSONObject req) throws Exception {
		return new JSONObject(call(method, req).body());
	}

	/**
	 * Request body for a folder repository: type 1, with no authentication. The folder need not
	 * exist yet, because adding the repository creates it.
	 */
	static JSONObject local(String name, Path path) {
		return new JSONObject().put("repositoryType", 1).put("name", name).put("path", path.toString()).put("authEnabled", false);
	}

	/**
	 * Scans the listed folder repositories for an exact name and returns the first match or null;
	 * deleted repositories are expected to be absent from this list.
	 */
	static JSONObject listed(String name) throws Exception {
		JSONArray repositories = json("getAllRepositories", new JSONObject().put("repositoryType", 1)).getJSONArray("repositories");
		for (int i = 0; i < repositories.length(); i++) {
			if (repositories.getJSONObject(i).getString("REPOSITORY_NAME").equals(name)) {
				return repositories.getJSONObject(i);
			}
		}
		return null;
	}

	@Test
	void aLocalFolderRepositoryIsAddedListedRenamedAndDeleted() throws Exception {
		Path folder = temp.resolve("repo");
		JSONObject added = json("addRepository", local("test-local", folder));
		assertTrue(added.getBoolean("status"), added.toString());
		long id = added.getLong("repositoryId");
		// Adding creates the folder, since temp.resolve only named it.
		assertTrue(Files.isDirectory(folder), "the folder is made");

		JSONObject row = listed("test-local");
		assertEquals(id, row.getLong("REPOSITORY_ID"));
		// The stored path uses backslashes, so the expected value converts the platform path the
		// same way.
		assertEquals(folder.toString().replace('/', '\\'), row.getString("REPOSITORY_PATH"));
		assertFalse(row.getBoolean("IS_ES_STORAGE"));

		// its metadata lives in the built-in Elasticsearch node's repository
		long meta = added.getLong("metaRepositoryId");
		// The meta repository id from the add answer is recognised as a meta repository, while the
		// folder repository itself is not.
		assertTrue(json("isMetaRepository", new JSONObject().put("repositoryId", meta)).getBoolean("isMetaRepository"));
		assertFalse(json("isMetaRepository", new JSONObject().put("repositoryId", id)).getBoolean("isMetaRepository"));

		JSONObject updated = json("updateRepository", local("test-renamed", folder).put("repositoryId", id));
		assertTrue(updated.getBoolean("status"), updated.toString());
		// Renaming keeps the id, and the details lookup by that id shows the new name.
		assertEquals("test-renamed", json("getRepositoryDetails", new JSONObject().put("repositoryId", id)).getString("REPOSITORY_NAME"));

		// Deletion takes the same body as adding, plus the id.
		JSONObject deleted = json("deleteRepository", local("test-renamed", folder).put("repositoryId", id));
		assertTrue(deleted.getBoolean("status"), deleted.toString());
		assertEquals(null, listed("test-renamed"));
		// The row stays readable by id with IS_DELETED true, while listed no longer finds it.
		assertTrue(json("getRepositoryDetails", new JSONObject().put("repositoryId", id)).getBoolean("IS_DELETED"));
	}

	@Test
	void aRefreshRecordsWhetherTheFolderCanBeReached() throws Exception {
		Path folder = temp.resolve("refreshed");
		long id = json("addRepository", local("test-refresh", folder)).getLong("repositoryId");
		JSONObject refresh = new JSONObject().put("repositoryType", 1).put("repositoryId", id);

		// Replacing the folder with a plain file of the same name makes the path unusable as a
		// folder for the refresh.
		Files.delete(folder);
		Files.writeString(folder, "not a folder");
		JSONObject failed = json("refreshRepository", refresh);
		assertFalse(failed.getBoolean("status"), failed.toString());
		// A failed refresh still records its status on the row.
		assertEquals("rmp.admin.repo.path_not_accessible", listed("test-refresh").getString("REPOSITORY_STATUS"));

		Files.delete(folder);
		Files.createDirectory(folder);
		// One file is written so the refreshed size can be checked: "12345" is five bytes, which
		// BACKUP_SIZE must report.
		Files.writeString(folder.resolve("backup.dat"), "12345");
		assertTrue(json("refreshRepository", refresh).getBoolean("status"));
		JSONObject row = listed("test-refresh");
		assertEquals("rmp.admin.repo.connected", row.getString("REPOSITORY_STATUS"));
		assertEquals(5, row.getLong("BACKUP_SIZE"));
	}

	@Test
	void aSecondRepositoryOfTheSameNameOrFolderIsRefused() throws Exception {
		// Names and folders are checked separately: the second add reuses only the name, and the
		// third reuses only the folder.
		assertTrue(json("addRepository", local("test-dup", temp.resolve("dup"))).getBoolean("status"));
		JSONObject sameName = json("addRepository", local("test-dup", temp.resolve("other")));
		assertFalse(sameName.getBoolean("status"));
		assertEquals("rmp.common.repository_name_exists", sameName.getString("msg"));
		JSONObject sameFolder = json("addRepository", local("test-dup2", temp.resolve("dup")));
		assertFalse(sameFolder.getBoolean("status"));
		assertEquals("rmp.common.repository_path_exists", sameFolder.getString("msg"));
	}

	@Test
	void aShareThatCannotBeReachedIsNotAdded() throws Exception {
		// Type 2 is used with a UNC path and credentials; the server can't be reached here, so the
		// access check fails and no row is kept.
		JSONObject share = new JSONObject().put("repositoryType", 2).put("name", "test-share").put("path", "\\\\fileserver\\backups")
				.put("authEnabled", true).put("username", "CORP\\backup").put("password", "secret");
		JSONObject answer = json("addRepository", share);
		assertFalse(answer.getBoolean("status"));
		assertEquals("rmp.admin.repo.path_not_accessible", answer.getString("msg"));
		assertEquals(null, listed("test-share"));
	}

	@Test
	void anAzureBlobRepositoryIsNotAddedWithoutTheNativeStorageLayer() throws Exception {
		JSONObject blob = new JSONObject().put("repositoryType", 4).put("name", "test-blob").put("account", "testaccount")
				.put("key", "a2V5").put("rootfolder", "backups");
		// The response is read raw because the body is empty and could not be parsed as JSON.
		HttpResponse<String> answer = call("addRepository", blob);
		// the native layer's load error is not caught by the action; the product's filter ends the request empty
		assertEquals("", answer.body());
		// The failed add leaves no row among all repositories of any type.
		JSONArray all = json("getAllRepositories", new JSONObject()).getJSONArray("repositories");
		assertFalse(all.toString().contains("test-blob"));
	}
}
