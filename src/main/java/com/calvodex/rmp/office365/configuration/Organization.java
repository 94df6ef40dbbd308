package com.calvodex.rmp.office365.configuration;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * An on-premises Exchange organization as the directory reports it: its name and GUID, filled in
 * by ExchangeUnmanagedNative.getOrganizations, and the Exchange servers that
 * ExchangeUnmanagedNative.getExchangeServers adds to it.
 */
public class Organization {

	private String commonName;
	private String objectGUID;
	/**
	 * Both ids stay -1 until their setter is called.
	 */
	private long organizationID = -1;
	private long o365AccountId = -1;
	private final List<JSONObject> servers = new ArrayList<>();

	public String getCommonName() {
		return commonName;
	}

	public void setCommonName(String commonName) {
		this.commonName = commonName;
	}

	public String getObjectGUID() {
		return objectGUID;
	}

	public void setObjectGUID(String objectGUID) {
		this.objectGUID = objectGUID;
	}

	public long getOrganizationID() {
		return organizationID;
	}

	public void setOrganizationID(long organizationID) {
		this.organizationID = organizationID;
	}

	public long getO365AccountId() {
		return o365AccountId;
	}

	public void setO365AccountId(long o365AccountId) {
		this.o365AccountId = o365AccountId;
	}

	/**
	 * Called for each Exchange server found; the EWS and remote PowerShell addresses follow from
	 * its host name.
	 */
	public void addServer(String serverName, String serverGuid) {
		// Every access to the list holds its lock, so a server added on another thread cannot
		// break a copy being taken.
		synchronized (servers) {
			servers.add(new JSONObject().put("SERVER_NAME", serverName).put("SERVER_ID", serverGuid)
					.put("EWS_URL", "https://" + serverName + "/EWS/Exchange.asmx")
					.put("CONNECTION_URI", "http://" + serverName + "/PowerShell/"));
		}
	}

	public void clearServers() {
		synchronized (servers) {
			servers.clear();
		}
	}

	public List<JSONObject> getServers() {
		synchronized (servers) {
			// Callers get a copy, so they can iterate it without the lock and cannot change the
			// stored list.
			return new ArrayList<>(servers);
		}
	}

	/**
	 * The servers for the UI, with CHECKED set for the ids in selectedServerIds; all are checked
	 * when it is null.
	 */
	public JSONArray getServersJSON(ArrayList selectedServerIds) {
		JSONArray serversJSON = new JSONArray();
		for (JSONObject server : getServers()) {
			// The match is on the SERVER_ID string, the GUID given to addServer.
			boolean checked = selectedServerIds == null || selectedServerIds.contains(server.getString("SERVER_ID"));
			// The server is copied through its text, so CHECKED is never written into the stored
			// server.
			serversJSON.put(new JSONObject(server.toString()).put("CHECKED", checked));
		}
		return serversJSON;
	}
}
