package com.calvodex.rmp.respository;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.rmp.common.LogWriter;
import com.calvodex.rmp.es.ESConstants;
import com.calvodex.rmp.es.cluster.ESClusterDetails;
import com.calvodex.rmp.jni.StorageManagedNative;
import com.calvodex.rmp.respository.RepositoryConstants.RepositoryTypes;
import com.calvodex.rmp.respository.cloud.azure.AzStorageUtil;
import com.calvodex.rmp.respository.ls.LSStorageUtil;
import com.calvodex.rmp.respository.onpremises.OnPremStorageUtil;
import com.calvodex.rmp.util.GeneralUtil;
import com.calvodex.rmp.util.ResourceBundleUtil;
import com.calvodex.rmp.util.RmpPaths;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.logging.Logger;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * The storage repositories that the backup modules write to (RMPStorageRepository). Each call is
 * handed to the utility of the repository's kind: local and shared folders (LSStorageUtil), the
 * data paths of the Elasticsearch nodes (OnPremStorageUtil, "on-premises") and Azure storage
 * (AzStorageUtil). The native storage layer finds every repository in the storage configuration
 * (RmpPaths.STORAGE_CONFIG_XML): one Repository element a repository data path, whose attributes
 * are the xmlAttributes the utilities return (ID, META_ID: the Elasticsearch repository that
 * holds its metadata, PATH_ID, TYPE, LOCATION, ACTIVE, ...).
 */
public class RepositoryUtil {

	private static final Logger logger = LogWriter.general;
	/**
	 * This serializes each read or read-modify-write of the storage configuration, but only within
	 * this JVM.
	 */
	private static final Object CONFIG_LOCK = new Object();
	private static final String ROOT_ELEMENT = "StorageConfig";
	private static final String REPOSITORY_ELEMENT = "Repository";

	/**
	 * On-premises repositories are not added, updated or deleted here; they get the unsupported
	 * response.
	 */
	public static JSONObject addRepository(int repositoryType, JSONObject params) {
		switch (type(repositoryType)) {
		case LOCAL:
		case SHARED:
			return LSStorageUtil.addStorage(params);
		case AZURE_BLOB:
		case AZURE_FILES:
			return AzStorageUtil.addStorage(params);
		default:
			return unsupported(repositoryType);
		}
	}

	public static JSONObject updateRepository(int repositoryType, JSONObject params) {
		switch (type(repositoryType)) {
		case LOCAL:
		case SHARED:
			return LSStorageUtil.updateStorage(params);
		case AZURE_BLOB:
		case AZURE_FILES:
			return AzStorageUtil.updateStorage(params);
		default:
			return unsupported(repositoryType);
		}
	}

	public static JSONObject deleteRepository(int repositoryType, JSONObject params) {
		JSONObject response;
		switch (type(repositoryType)) {
		case LOCAL:
		case SHARED:
			response = LSStorageUtil.deleteStorage(params);
			break;
		case AZURE_BLOB:
		case AZURE_FILES:
			response = AzStorageUtil.deleteStorage(params);
			break;
		default:
			return unsupported(repositoryType);
		}
		// Config elements are removed only when the delete reports status true and an id was
		// given. All elements of that ID go, for every path.
		if (response.optBoolean("status", false) && params.has("repositoryId")) {
			removeConfigXML(params.optLong("repositoryId"));
		}
		return response;
	}

	public static JSONObject refreshRepository(int repositoryType, JSONObject params) {
		switch (type(repositoryType)) {
		case LOCAL:
		case SHARED:
			return LSStorageUtil.refreshStorage(params);
		case ONPREMISES:
			return OnPremStorageUtil.refreshStorage(params);
		case AZURE_BLOB:
		case AZURE_FILES:
			return AzStorageUtil.refreshStorage(params);
		default:
			return unsupported(repositoryType);
		}
	}

	/**
	 * Connects to the repository (an on-premises one through the given data path); the result
	 * holds status, message and, when one was resolved, pathId.
	 */
	public static JSONObject connectToStorage(Long repositoryId, int repositoryType, Long pathId) {
		switch (type(repositoryType)) {
		case LOCAL:
		case SHARED:
			return LSStorageUtil.connectToStorage(repositoryId);
		case ONPREMISES:
			// pathId is used only by on-premises repositories.
			return OnPremStorageUtil.connectToStorage(repositoryId, pathId);
		case AZURE_BLOB:
		case AZURE_FILES:
			return AzStorageUtil.connectToStorage(repositoryId);
		default:
			return unsupported(repositoryType);
		}
	}

	public static void disconnectStorage(Long repositoryId, int repositoryType, Long pathId) {
		switch (type(repositoryType)) {
		case LOCAL:
		case SHARED:
			LSStorageUtil.disconnectStorage(repositoryId);
			break;
		case ONPREMISES:
			OnPremStorageUtil.disconnectStorage(repositoryId, pathId);
			break;
		default:
			// Azure storage is reached over its REST API and keeps no connection.
			break;
		}
	}

	public static void disconnectStorage(Long repositoryId, int repositoryType, String dataPath) {
		if (type(repositoryType) == RepositoryTypes.ONPREMISES) {
			OnPremStorageUtil.disconnectStorage(repositoryId, dataPath);
		} else {
			// Every type but on-premises is disconnected by id, with the ALL path id.
			disconnectStorage(repositoryId, repositoryType, RepositoryConstants.DefaultPathIds.ALL.pathId);
		}
	}

	/** Creates the folder path under the repository's root. */
	public static void createDirectory(Long repositoryId, int repositoryType, String path) {
		try {
			switch (type(repositoryType)) {
			case AZURE_BLOB:
			case AZURE_FILES:
				AzStorageUtil.createDirectory(repositoryId, path);
				break;
			default:
				// This covers local, shared, on-premises and unknown types. Their details must
				// hold REPOSITORY_PATH, or getString throws and only a log entry results.
				JSONObject details = getRepositoryDetails(repositoryId, repositoryType, false);
				File directory = new File(details.getString("REPOSITORY_PATH").replace('\\', File.separatorChar), path);
				if (!directory.isDirectory() && !directory.mkdirs()) {
					logger.severe("RepositoryUtil.createDirectory: cannot create " + directory);
				}
			}
		} catch (Exception ex) {
			logger.severe("Exception in RepositoryUtil.createDirectory : " + LogWriter.getStackTrace(ex));
		}
	}

	/** Deletes pathSuffix (a module's backup folder) from the repository. */
	public static JSONObject deleteBackupData(Long repositoryId, String pathSuffix) {
		// An Elasticsearch storage is checked first and goes to OnPremStorageUtil whatever its
		// REPOSITORY_TYPE.
		if (isESStorage(repositoryId)) {
			return OnPremStorageUtil.deleteStorageData(repositoryId, pathSuffix);
		}
		switch (type(getRepositoryType(repositoryId))) {
		case AZURE_BLOB:
		case AZURE_FILES:
			return AzStorageUtil.deleteStorageData(repositoryId, pathSuffix);
		case ONPREMISES:
			return OnPremStorageUtil.deleteStorageData(repositoryId, pathSuffix);
		default:
			// Local, shared and unknown types end here.
			return LSStorageUtil.deleteStorageData(repositoryId, pathSuffix);
		}
	}

	/**
	 * A local path as the share through which the host reaches it: C:\data on host becomes
	 * \\host\C$\data. Without a host, or for a path that is already a share, the path stays.
	 */
	public static String formatCanonicalToShared(String canonicalPath, String hostName) {
		if (canonicalPath == null || hostName == null || hostName.isEmpty() || canonicalPath.startsWith("\\\\")) {
			return canonicalPath;
		}
		String path = canonicalPath.replace('/', '\\');
		int colon = path.indexOf(':');
		// Only a colon after the first character is a drive; "D:\x" becomes "D$\x".
		if (colon > 0) {
			path = path.substring(0, colon) + "$" + path.substring(colon + 1);
		}
		// For "/data/x" on host, the slashes become backslashes and the leading one is dropped,
		// giving \\host\data\x.
		while (path.startsWith("\\")) {
			path = path.substring(1);
		}
		return "\\\\" + hostName + "\\" + path;
	}

	/** "Success" when the connection was made, else the reason the native layer gave. */
	public static String getConnectionMessage(Properties connectionStatus) {
		if (connectionStatus == null) {
			return "rmp.admin.repo.connect_node_failed";
		}
		// "Success" wins over any other key. After it, the keys are tried in this order.
		if (connectionStatus.get("Success") != null) {
			return "Success";
		}
		for (String key : new String[] {"Failure", "Error", "ErrorMessage", "Message"}) {
			if (connectionStatus.get(key) != null) {
				return connectionStatus.get(key).toString();
			}
		}
		// A Properties is a Hashtable, so which value comes first is not defined.
		return connectionStatus.isEmpty() ? "rmp.admin.repo.connect_node_failed" : connectionStatus.values().iterator().next().toString();
	}

	/**
	 * The repositories of a type (0 all): params pageNo (from 0) and tableLimit (-1 all),
	 * backupRepositories (the Elasticsearch storages) and otherRepositories (the rest), both
	 * true when absent. The result holds "repositories" and their total "count".
	 */
	public static JSONObject getAllRepositories(JSONObject params) {
		JSONObject response = new JSONObject();
		JSONArray repositories = new JSONArray();
		int count = 0;
		try {
			int repositoryType = params.optInt("repositoryType", 0);
			// A negative page is treated as page 0.
			int pageNo = Math.max(params.optInt("pageNo", 0), 0);
			int tableLimit = params.optInt("tableLimit", -1);
			boolean backupRepositories = params.optBoolean("backupRepositories", true);
			boolean otherRepositories = params.optBoolean("otherRepositories", true);
			// For pageNo 2 and tableLimit 10, first is 20 and entries 20 to 29 are returned. A
			// tableLimit of 0 or less returns all.
			int first = tableLimit > 0 ? pageNo * tableLimit : 0;
			for (Row row : getRepositoryRows(repositoryType)) {
				boolean isESStorage = Boolean.TRUE.equals(row.get("IS_ES_STORAGE"));
				// The filter comes before counting, so "count" is the total after filtering, not
				// the page size.
				if ((isESStorage && !backupRepositories) || (!isESStorage && !otherRepositories)) {
					continue;
				}
				if (count >= first && (tableLimit <= 0 || repositories.length() < tableLimit)) {
					repositories.put(toJSON(row));
				}
				// Every repository that passes the filter is counted, including those outside the
				// page.
				count++;
			}
		} catch (Exception ex) {
			logger.severe("Exception in RepositoryUtil.getAllRepositories : " + LogWriter.getStackTrace(ex));
		}
		response.put("repositories", repositories);
		response.put("count", count);
		return response;
	}

	/** The repositories an archive can be written to: the local and shared folders. */
	public static JSONArray getArchiveRepositories() {
		JSONArray repositories = new JSONArray();
		try {
			for (Row row : getRepositoryRows(0)) {
				// Read as Number, so any numeric column type works.
				int type = ((Number) row.get("REPOSITORY_TYPE")).intValue();
				// Elasticsearch storages are left out even when their type is local or shared.
				if (!Boolean.TRUE.equals(row.get("IS_ES_STORAGE")) && (type == RepositoryTypes.LOCAL.repositoryType || type == RepositoryTypes.SHARED.repositoryType)) {
					repositories.put(toJSON(row));
				}
			}
		} catch (Exception ex) {
			logger.severe("Exception in RepositoryUtil.getArchiveRepositories : " + LogWriter.getStackTrace(ex));
		}
		return repositories;
	}

	/**
	 * The repositories whose metadata the Elasticsearch repository holds, itself included.
	 */
	public static List<Long> getBackupReposForESRepoId(Long esRepositoryId) {
		List<Long> repositoryIds = new ArrayList<>();
		// The Elasticsearch repository is always included, even with no configuration entry.
		repositoryIds.add(esRepositoryId);
		for (JSONObject attributes : readConfigXML()) {
			Long id = attributes.optLong("ID", -1L);
			// esRepositoryId is unboxed here, so it must not be null. id > 0 drops entries without
			// an ID. A repository with several path elements is listed once.
			if (attributes.optLong("META_ID", -1L) == esRepositoryId && !repositoryIds.contains(id) && id > 0) {
				repositoryIds.add(id);
			}
		}
		return repositoryIds;
	}

	/** The first local folder repository, where downloads are written; -1 when there is none. */
	public static Long getLocalRepositoryId() {
		try {
			for (Row row : getRepositoryRows(RepositoryTypes.LOCAL.repositoryType)) {
				if (!Boolean.TRUE.equals(row.get("IS_ES_STORAGE"))) {
					return (Long) row.get("REPOSITORY_ID");
				}
			}
		} catch (Exception ex) {
			logger.severe("Exception in RepositoryUtil.getLocalRepositoryId : " + LogWriter.getStackTrace(ex));
		}
		return -1L;
	}

	/**
	 * The Elasticsearch repository (with its NODE_NAME, REPOSITORY_TYPE, ...) that holds the
	 * metadata of the repository: itself when it is one, else the one its configuration names,
	 * else that of this machine's node. Empty when none is known.
	 */
	public static JSONObject getMetaRepositoryDetails(Long repositoryId) {
		try {
			Long metaRepositoryId = null;
			// The meta repository is searched in this order: the repository itself, then its
			// config META_ID, then Azure's META_REPOSITORY_ID, then the local node.
			if (isESStorage(repositoryId)) {
				metaRepositoryId = repositoryId;
			} else {
				for (JSONObject attributes : readConfigXML()) {
					// The first element of the ID that carries META_ID decides; repositoryId is
					// unboxed and must not be null.
					if (attributes.optLong("ID", -1L) == repositoryId && attributes.has("META_ID")) {
						metaRepositoryId = attributes.getLong("META_ID");
						break;
					}
				}
				if (metaRepositoryId == null) {
					JSONObject azureDetails = AzStorageUtil.getStorageDetails(repositoryId);
					if (azureDetails.has("META_REPOSITORY_ID")) {
						metaRepositoryId = azureDetails.getLong("META_REPOSITORY_ID");
					}
				}
			}
			JSONObject details = metaRepositoryId == null ? ESClusterDetails.getESRepositories(ESConstants.LOCALHOST_NODE_NAME, false) : ESClusterDetails.getESRepository(metaRepositoryId);
			if (details != null) {
				return details;
			}
		} catch (Exception ex) {
			logger.severe("Exception in RepositoryUtil.getMetaRepositoryDetails : " + LogWriter.getStackTrace(ex));
		}
		// Empty on failure or when nothing is found, so getNodeName then returns null.
		return new JSONObject();
	}

	/** The Elasticsearch node that holds the repository's metadata. */
	public static String getNodeName(Long repositoryId) {
		return getMetaRepositoryDetails(repositoryId).optString("NODE_NAME", null);
	}

	/** How many repositories there are of each type (by its display name). */
	public static JSONObject getRepositoryCountInfo() {
		JSONObject counts = new JSONObject();
		try {
			for (Row row : getRepositoryRows(0)) {
				// Elasticsearch storages are counted under "Elasticsearch", whatever their type.
				String name = Boolean.TRUE.equals(row.get("IS_ES_STORAGE")) ? "Elasticsearch" : RepositoryTypes.getRepositoryType(((Number) row.get("REPOSITORY_TYPE")).intValue());
				counts.put(name, counts.optInt(name, 0) + 1);
			}
		} catch (Exception ex) {
			logger.severe("Exception in RepositoryUtil.getRepositoryCountInfo : " + LogWriter.getStackTrace(ex));
		}
		return counts;
	}

	/** The repository's details, from the utility of its type. */
	public static JSONObject getRepositoryDetails(Long repositoryId) {
		return getRepositoryDetails(repositoryId, getRepositoryType(repositoryId), false);
	}

	public static JSONObject getRepositoryDetails(Long repositoryId, int repositoryType, boolean needPassword) {
		switch (type(repositoryType)) {
		case ONPREMISES:
			return OnPremStorageUtil.getStorageDetails(repositoryId, needPassword);
		case AZURE_BLOB:
		case AZURE_FILES:
			return AzStorageUtil.getStorageDetails(repositoryId, needPassword);
		default:
			// Local, shared and unknown types end here.
			return LSStorageUtil.getStorageDetails(repositoryId, needPassword);
		}
	}

	/** The REPOSITORY_TYPE of the repository; ALL (0) when it is not known. */
	public static int getRepositoryType(Long repositoryId) {
		Row row = getRepositoryRow(repositoryId);
		// An unknown id gives 0, which type() maps to ALL, so the switches fall to their default.
		return row == null ? RepositoryTypes.ALL.repositoryType : ((Number) row.get("REPOSITORY_TYPE")).intValue();
	}

	/** The repository's own row (sizes and state); empty when it is not known. */
	public static JSONObject getStorageRepositoryDetails(Long repositoryId) {
		Row row = getRepositoryRow(repositoryId);
		return row == null ? new JSONObject() : toJSON(row);
	}

	public static boolean isESStorage(Long repositoryId) {
		Row row = getRepositoryRow(repositoryId);
		return row != null && Boolean.TRUE.equals(row.get("IS_ES_STORAGE"));
	}

	/** True when another live repository keeps its metadata in this one. */
	public static boolean isMetaRepository(Long repositoryId) {
		for (JSONObject attributes : readConfigXML()) {
			long id = attributes.optLong("ID", -1L);
			if (id != repositoryId && attributes.optLong("META_ID", -1L) == repositoryId) {
				Row row = getRepositoryRow(id);
				// A deleted repository that still names this one does not count. The Azure side is
				// asked only when no live one is found.
				if (row != null && !Boolean.TRUE.equals(row.get("IS_DELETED"))) {
					return true;
				}
			}
		}
		return AzStorageUtil.isMetaRepository(repositoryId);
	}

	/**
	 * Whether the repository still has room for backups (FREE_SPACE_AVAILABLE: above the low
	 * watermark), with its FREE_SPACE and CAPACITY in bytes when its folder is reachable from here;
	 * with updateDatabase these are also stored. Room is assumed where it cannot be measured.
	 */
	public static JSONObject updateRepositoryUsage(Long repositoryId, boolean updateDatabase) {
		JSONObject status = new JSONObject();
		// This stays true when nothing can be measured and on any exception.
		status.put("FREE_SPACE_AVAILABLE", true);
		try {
			// An Elasticsearch storage without data paths falls through to its folder.
			if (isESStorage(repositoryId) && !OnPremStorageUtil.getDataPathIds(repositoryId).isEmpty()) {
				status.put("FREE_SPACE_AVAILABLE", OnPremStorageUtil.isFreeSpaceAvailable(repositoryId));
				return status;
			}
			Row row = getRepositoryRow(repositoryId);
			File folder = row == null || row.get("REPOSITORY_PATH") == null ? null : new File(row.get("REPOSITORY_PATH").toString().replace('\\', File.separatorChar));
			if (folder != null && folder.isDirectory()) {
				long freeSpace = folder.getUsableSpace();
				long capacity = folder.getTotalSpace();
				status.put("FREE_SPACE", freeSpace);
				status.put("CAPACITY", capacity);
				// The watermark is in GiB: 5 means 5 × 1024³ = 5,368,709,120 bytes. The 1024L
				// factors keep an integer watermark from overflowing int.
				status.put("FREE_SPACE_AVAILABLE", freeSpace > ESConstants.esWatermarkLow * 1024L * 1024L * 1024L);
				if (updateDatabase) {
					UpdateQuery query = new UpdateQueryImpl("RMPStorageRepository");
					query.setCriteria(new Criteria(Column.getColumn("RMPStorageRepository", "REPOSITORY_ID"), repositoryId, QueryConstants.EQUAL));
					// The table keeps formatted sizes; the status carries raw bytes.
					query.setUpdateColumn("REPOSITORY_FREE_SPACE", GeneralUtil.formatSize(freeSpace));
					query.setUpdateColumn("REPOSITORY_CAPACITY", GeneralUtil.formatSize(capacity));
					CommonUtil.getPersistence().update(query);
				}
			}
		} catch (Exception ex) {
			logger.severe("Exception in RepositoryUtil.updateRepositoryUsage : " + LogWriter.getStackTrace(ex));
		}
		return status;
	}

	/** Adds (or replaces) the repository data path's element of the storage configuration. */
	public static void addConfigXML(JSONObject xmlAttributes) {
		writeConfigXML(xmlAttributes, true);
	}

	/** Changes the given attributes of the repository's elements (of its PATH_ID when given). */
	public static void updateConfigXML(JSONObject xmlAttributes) {
		writeConfigXML(xmlAttributes, false);
	}

	/**
	 * Adds the element while the product runs inside the integrated product, whose storage
	 * configuration is the same file; true when it was written.
	 */
	public static boolean addConfigXMLForRMPIntegADMP(JSONObject xmlAttributes) {
		return writeConfigXML(xmlAttributes, true);
	}

	private static boolean writeConfigXML(JSONObject xmlAttributes, boolean add) {
		// An ID is required; without one nothing is written and false is returned.
		if (xmlAttributes == null || !xmlAttributes.has("ID")) {
			return false;
		}
		synchronized (CONFIG_LOCK) {
			try {
				Document document = loadConfigXML();
				// IDs are compared as text, so "7" and "07" are different repositories.
				String id = xmlAttributes.get("ID").toString();
				String pathId = xmlAttributes.has("PATH_ID") ? xmlAttributes.get("PATH_ID").toString() : null;
				NodeList elements = document.getElementsByTagName(REPOSITORY_ELEMENT);
				List<Element> matches = new ArrayList<>();
				for (int i = 0; i < elements.getLength(); i++) {
					Element element = (Element) elements.item(i);
					// Without PATH_ID, every element of the ID matches.
					if (id.equals(element.getAttribute("ID")) && (pathId == null || pathId.equals(element.getAttribute("PATH_ID")))) {
						matches.add(element);
					}
				}
				// Adding replaces all matches with one new element. Without PATH_ID, that means
				// one element for the whole repository. An update that matches nothing also
				// creates one.
				if (add || matches.isEmpty()) {
					for (Element element : matches) {
						element.getParentNode().removeChild(element);
					}
					Element element = document.createElement(REPOSITORY_ELEMENT);
					document.getDocumentElement().appendChild(element);
					matches.clear();
					matches.add(element);
				}
				// A new element gets only these attributes, while updated ones keep their other
				// attributes.
				for (Element element : matches) {
					Iterator<String> keys = xmlAttributes.keys();
					while (keys.hasNext()) {
						String key = keys.next();
						// Values are written with String.valueOf, so JSONObject.NULL is stored as
						// "null".
						element.setAttribute(key, String.valueOf(xmlAttributes.get(key)));
					}
				}
				// The file is saved and reloaded even when nothing changed.
				saveConfigXML(document);
				return true;
			} catch (Exception ex) {
				logger.severe("Exception in RepositoryUtil.writeConfigXML : " + LogWriter.getStackTrace(ex));
			}
		}
		return false;
	}

	private static void removeConfigXML(Long repositoryId) {
		synchronized (CONFIG_LOCK) {
			try {
				Document document = loadConfigXML();
				NodeList elements = document.getElementsByTagName(REPOSITORY_ELEMENT);
				// The NodeList from getElementsByTagName is live, so going backwards keeps
				// removals from skipping elements.
				for (int i = elements.getLength() - 1; i >= 0; i--) {
					Element element = (Element) elements.item(i);
					if (String.valueOf(repositoryId).equals(element.getAttribute("ID"))) {
						element.getParentNode().removeChild(element);
					}
				}
				saveConfigXML(document);
			} catch (Exception ex) {
				logger.severe("Exception in RepositoryUtil.removeConfigXML : " + LogWriter.getStackTrace(ex));
			}
		}
	}

	/** The attributes of every element of the storage configuration. */
	private static List<JSONObject> readConfigXML() {
		List<JSONObject> entries = new ArrayList<>();
		// On failure the elements read so far are returned, and callers see those as the whole
		// configuration.
		synchronized (CONFIG_LOCK) {
			try {
				NodeList elements = loadConfigXML().getElementsByTagName(REPOSITORY_ELEMENT);
				for (int i = 0; i < elements.getLength(); i++) {
					Element element = (Element) elements.item(i);
					JSONObject attributes = new JSONObject();
					for (int j = 0; j < element.getAttributes().getLength(); j++) {
						attributes.put(element.getAttributes().item(j).getNodeName(), element.getAttributes().item(j).getNodeValue());
					}
					entries.add(attributes);
				}
			} catch (Exception ex) {
				logger.severe("Exception in RepositoryUtil.readConfigXML : " + LogWriter.getStackTrace(ex));
			}
		}
		return entries;
	}

	private static Document loadConfigXML() throws Exception {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		// A file with a DOCTYPE declaration fails to parse.
		factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		File file = new File(RmpPaths.STORAGE_CONFIG_XML);
		if (file.isFile()) {
			return factory.newDocumentBuilder().parse(file);
		}
		// A missing file reads as an empty StorageConfig root, which the next save creates.
		Document document = factory.newDocumentBuilder().newDocument();
		document.appendChild(document.createElement(ROOT_ELEMENT));
		return document;
	}

	/** Writes the configuration and has the native storage layer read it again. */
	private static void saveConfigXML(Document document) throws Exception {
		File file = new File(RmpPaths.STORAGE_CONFIG_XML);
		// If the folders cannot be made, the FileOutputStream below throws.
		file.getParentFile().mkdirs();
		// the indentation read back in is dropped, so that it is not added to again on each save
		NodeList children = document.getDocumentElement().getChildNodes();
		for (int i = children.getLength() - 1; i >= 0; i--) {
			if (children.item(i).getNodeType() == Node.TEXT_NODE) {
				document.getDocumentElement().removeChild(children.item(i));
			}
		}
		Transformer transformer = TransformerFactory.newInstance().newTransformer();
		transformer.setOutputProperty(OutputKeys.INDENT, "yes");
		try (OutputStream out = new FileOutputStream(file)) {
			transformer.transform(new DOMSource(document), new StreamResult(out));
		}
		// A failed reload is only a warning; the file stays written.
		try {
			StorageManagedNative.reloadStorageConfig();
		} catch (Throwable t) {
			logger.warning("RepositoryUtil: the native storage layer could not reload its configuration: " + t);
		}
	}

	private static Row getRepositoryRow(Long repositoryId) {
		try {
			DataObject dataObject = CommonUtil.getPersistence().get("RMPStorageRepository", new Criteria(Column.getColumn("RMPStorageRepository", "REPOSITORY_ID"), repositoryId, QueryConstants.EQUAL));
			return dataObject.isEmpty() ? null : dataObject.getFirstRow("RMPStorageRepository");
		} catch (Exception ex) {
			logger.severe("Exception in RepositoryUtil.getRepositoryRow : " + LogWriter.getStackTrace(ex));
		}
		return null;
	}

	/** The live repositories of a type (0 all), by id. */
	private static List<Row> getRepositoryRows(int repositoryType) throws Exception {
		// Deleted repositories are never returned.
		Criteria criteria = new Criteria(Column.getColumn("RMPStorageRepository", "IS_DELETED"), false, QueryConstants.EQUAL);
		if (repositoryType != RepositoryTypes.ALL.repositoryType) {
			criteria = criteria.and(new Criteria(Column.getColumn("RMPStorageRepository", "REPOSITORY_TYPE"), repositoryType, QueryConstants.EQUAL));
		}
		DataObject dataObject = CommonUtil.getPersistence().get("RMPStorageRepository", criteria);
		List<Row> rows = new ArrayList<>();
		if (!dataObject.isEmpty()) {
			Iterator iterator = dataObject.getRows("RMPStorageRepository");
			while (iterator.hasNext()) {
				rows.add((Row) iterator.next());
			}
		}
		// Sorting by id keeps the paging and the "first repository" lookups stable.
		rows.sort((a, b) -> ((Long) a.get("REPOSITORY_ID")).compareTo((Long) b.get("REPOSITORY_ID")));
		return rows;
	}

	private static JSONObject toJSON(Row row) {
		JSONObject repository = new JSONObject();
		for (String column : new String[] {"REPOSITORY_ID", "REPOSITORY_NAME", "REPOSITORY_TYPE", "REPOSITORY_PATH", "REPOSITORY_USERNAME", "REPOSITORY_CAPACITY", "REPOSITORY_FREE_SPACE", "BACKUP_SIZE", "IS_DELETED", "IS_ES_STORAGE"}) {
			// Null columns become JSONObject.NULL, so every key is always present.
			repository.put(column, row.get(column) == null ? JSONObject.NULL : row.get(column));
		}
		Object status = row.get("REPOSITORY_STATUS");
		// The stored status is an i18n key, returned localized, or empty when absent.
		repository.put("REPOSITORY_STATUS", status == null ? "" : ResourceBundleUtil.parseI18NKey(status.toString()));
		return repository;
	}

	private static RepositoryTypes type(int repositoryType) {
		for (RepositoryTypes type : RepositoryTypes.repositoryTypes) {
			if (type.repositoryType == repositoryType) {
				return type;
			}
		}
		// An unknown type maps to ALL, which every switch sends to its default.
		return RepositoryTypes.ALL;
	}

	private static JSONObject unsupported(int repositoryType) {
		JSONObject response = new JSONObject();
		response.put("status", false);
		// The same key goes under "msg" and "message", so callers reading either one get it.
		response.put("msg", "rmp.common.unsupported_repository_type");
		response.put("message", "rmp.common.unsupported_repository_type");
		LogWriter.general.severe("RepositoryUtil: no such operation for repository type " + repositoryType);
		return response;
	}
}
