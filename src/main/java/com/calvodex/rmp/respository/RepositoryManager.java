/*
 * Wraps one repository and its meta repository for a session of storage use. The constructor looks
 * up the meta repository. connectToStorage connects both and may replace pathId. disconnectStorage
 * then releases both, using the pathId as it stands after connecting, so the calls must come in
 * that order.
 */
package com.calvodex.rmp.respository;

import com.calvodex.rmp.common.LogWriter;
import com.calvodex.rmp.respository.onpremises.OnPremStorageUtil;

import java.util.ArrayList;

import org.json.JSONObject;

public class RepositoryManager {

	Long repositoryId;
	Long metaRepositoryId;
	int repositoryType;
	int metaRepositoryType;
	Long pathId;
	String connectionPath;

	/**
	 * Defaults the path id to DefaultPathIds.ALL (-2).
	 */
	public RepositoryManager(Long repositoryId, int repositoryType) {
		this.repositoryId = repositoryId;
		this.repositoryType = repositoryType;
		this.pathId = RepositoryConstants.DefaultPathIds.ALL.pathId;
		setMetaRepositoryDetails();
	}

	public RepositoryManager(Long repositoryId, int repositoryType, Long pathId) {
		this.repositoryId = repositoryId;
		this.repositoryType = repositoryType;
		this.pathId = pathId;
		setMetaRepositoryDetails();
	}

	/**
	 * If the lookup fails, the error is only logged and the meta fields keep their defaults: a
	 * null id and type 0.
	 */
	private void setMetaRepositoryDetails() {
		try {
			JSONObject metaRepositoryDetails = RepositoryUtil.getMetaRepositoryDetails(this.repositoryId);
			this.metaRepositoryId = metaRepositoryDetails.getLong("REPOSITORY_ID");
			this.metaRepositoryType = metaRepositoryDetails.getInt("REPOSITORY_TYPE");
		} catch(Exception ex) {
			LogWriter.general.severe("Exception in RepositoryManager.setMetaRepositoryDetails : "+LogWriter.getStackTrace(ex));
		}
	}

	public JSONObject connectToStorage() {
		JSONObject response = new JSONObject();

		try {
			// status starts as false, so a deleted repository or an exception still gives a reply
			// with status false.
			response.put("status", false);
			JSONObject repositoryDetails = RepositoryUtil.getRepositoryDetails(this.repositoryId, this.repositoryType, false);

			if (repositoryDetails.getBoolean("IS_DELETED")) {
				response.put("message", "rmp.common.repository_deleted");
			} else {
				JSONObject connectionStatus = RepositoryUtil.connectToStorage(this.repositoryId, this.repositoryType, this.pathId);
				response.put("status", connectionStatus.getBoolean("status"));
				response.put("message", connectionStatus.optString("message",""));
				// A non-null path id is replaced by the one returned, if any. For example, -2
				// becomes 7 when the connection reports pathId 7. A null path id is set only when
				// the connection returns one.
				if (this.pathId != null) {
					this.pathId = connectionStatus.optLong("pathId",this.pathId.longValue());
				} else if (connectionStatus.has("pathId")) {
					this.pathId = connectionStatus.optLong("pathId");
				}

				// A repository that is its own meta repository is connected once. Otherwise the
				// meta repository is connected on every path, and its result goes under
				// "metastatus" and "metamessage".
				if (this.repositoryId.compareTo(this.metaRepositoryId) != 0) {
					connectionStatus = RepositoryUtil.connectToStorage(this.metaRepositoryId, this.metaRepositoryType,RepositoryConstants.DefaultPathIds.ALL.pathId);
					response.put("metastatus", connectionStatus.getBoolean("status"));
					response.put("metamessage", connectionStatus.optString("message",""));
				}
			}
		} catch (Exception ex) {
			LogWriter.general.severe("Exception in RepositoryManager.connectToStorage : " +LogWriter.getStackTrace(ex));
		}
		return response;
	}

	public void disconnectStorage() {
		// With no path id, disconnects by connectionPath instead.
		if (this.pathId == null) {
			RepositoryUtil.disconnectStorage(this.repositoryId, this.repositoryType, this.connectionPath);
		} else {
			RepositoryUtil.disconnectStorage(this.repositoryId, this.repositoryType, this.pathId);
		}

		// Mirrors the meta connection made in connectToStorage.
		if (this.repositoryId.compareTo(this.metaRepositoryId) != 0) {
			RepositoryUtil.disconnectStorage(this.metaRepositoryId, this.metaRepositoryType,RepositoryConstants.DefaultPathIds.ALL.pathId);
		}
	}

	public ArrayList<String> getInactiveDataPaths() {
		// Looks up inactive paths by the meta repository's id, not the repository's own id.
		return OnPremStorageUtil.getInactiveDataPaths(this.metaRepositoryId);
	}


	public void createDirectory(String path) {
		RepositoryUtil.createDirectory(this.repositoryId, this.repositoryType, path);
	}

	public int getRepositoryType() {
		return this.repositoryType;
	}

	public Long getPathId() {
		return this.pathId;
	}

}
