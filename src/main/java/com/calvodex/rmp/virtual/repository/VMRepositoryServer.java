package com.calvodex.rmp.virtual.repository;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.rmp.common.LogWriter;
import com.calvodex.rmp.respository.RepositoryConstants.RepositoryTypes;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.stream.Stream;

import org.json.JSONObject;

/**
 * Storage folders of RMPStorageRepository: checking that a folder can be used (and how much room
 * it has and holds), adding, reading, marking and deleting the repository rows. A folder on
 * another machine is reached through the path as given (a share or mount seen from here), with the
 * machine's own separators.
 */
public class VMRepositoryServer {

	public static final String CONNECTED = "rmp.admin.repo.connected";

	public static JSONObject validateBackupRepository(String path, String userName, String password, boolean isLocal) {
		return validateBackupRepositoryWithSize(path, userName, password, isLocal, true);
	}

	/**
	 * Checks that the folder exists (a local one is created) and can be written, and reports its
	 * capacity and free space in bytes; with needSize also the bytes it holds. retVal is "Success"
	 * or the reason, retCode the status key to store for the repository.
	 */
	public static JSONObject validateBackupRepositoryWithSize(String path, String userName, String password, boolean isLocal, boolean needSize) {
		JSONObject result = new JSONObject();
		try {
			// stored paths use Windows separators; the folder is reached here by its local form
			File folder = new File(path.replace('\\', File.separatorChar));
			// Only a local folder is created; a remote one must already exist.
			if (!folder.exists() && isLocal && !folder.mkdirs()) {
				return result.put("retVal", "The folder " + path + " could not be created").put("retCode", "rmp.admin.repo.path_not_accessible");
			}
			// Catches both a missing path and a path that names a file.
			if (!folder.isDirectory()) {
				return result.put("retVal", "The folder " + path + " is not reachable").put("retCode", "rmp.admin.repo.path_not_accessible");
			}
			// userName and password take no part in these checks; access is that of this process.
			if (!Files.isWritable(folder.toPath())) {
				return result.put("retVal", "The folder " + path + " cannot be written").put("retCode", "rmp.admin.repo.access_denied");
			}
			// Usable space is reported under both freespaceBytes and freespaceAvailableBytes.
			long freeSpace = folder.getUsableSpace();
			result.put("retVal", "Success").put("retCode", CONNECTED)
					.put("capacityBytes", folder.getTotalSpace())
					.put("freespaceBytes", freeSpace)
					.put("freespaceAvailableBytes", freeSpace)
					.put("backupSize", needSize ? getFolderSize(folder.toPath()) : 0L);
		} catch (Exception ex) {
			LogWriter.general.severe("Exception in VMRepositoryServer.validateBackupRepository: " + LogWriter.getStackTrace(ex));
			// A null message is stored as the text "null".
			result.put("retVal", String.valueOf(ex.getMessage())).put("retCode", "rmp.admin.repo.path_not_accessible");
		}
		return result;
	}

	private static long getFolderSize(Path folder) throws IOException {
		try (Stream<Path> files = Files.walk(folder)) {
			// Only regular files add to the sum; Files.walk is given no options, so links are not
			// followed.
			return files.filter(Files::isRegularFile).mapToLong(file -> file.toFile().length()).sum();
		}
	}

	/**
	 * Adds a repository row and returns its id as repositoryid.
	 */
	public static JSONObject createBackupRepository(String name, String path, String userName, String password, String freeSpace, String capacity, long backupSize, boolean isLocal, boolean isESStorage) {
		JSONObject result = new JSONObject();
		try {
			DataObject dataObject = CommonUtil.getPersistence().constructDataObject();
			Row row = new Row("RMPStorageRepository");
			DataAccess.generateValues(row);
			row.set("REPOSITORY_NAME", name);
			// The path is stored as given; readers swap its separators when they use it.
			row.set("REPOSITORY_PATH", path);
			row.set("REPOSITORY_USERNAME", userName);
			row.set("REPOSITORY_PASSWORD", password);
			row.set("REPOSITORY_FREE_SPACE", freeSpace);
			row.set("REPOSITORY_CAPACITY", capacity);
			row.set("BACKUP_SIZE", backupSize);
			// Only the LOCAL and ONPREMISES types are set here.
			row.set("REPOSITORY_TYPE", (isLocal ? RepositoryTypes.LOCAL : RepositoryTypes.ONPREMISES).repositoryType);
			row.set("IS_ES_STORAGE", isESStorage);
			row.set("IS_DELETED", false);
			// A new row starts as connected, with no check made here.
			row.set("REPOSITORY_STATUS", CONNECTED);
			dataObject.addRow(row);
			CommonUtil.getPersistence().add(dataObject);
			result.put("repositoryid", row.get("REPOSITORY_ID"));
		} catch (Exception ex) {
			LogWriter.general.severe("Exception in VMRepositoryServer.createBackupRepository: " + LogWriter.getStackTrace(ex));
			result.put("errorMsg", String.valueOf(ex.getMessage()));
		}
		return result;
	}

	/**
	 * The repository's row as selectedValue, with IS_LOCAL.
	 */
	public static JSONObject getBackupRepository(Long repositoryId) {
		JSONObject result = new JSONObject();
		try {
			DataObject dataObject = CommonUtil.getPersistence().get("RMPStorageRepository", new Criteria(Column.getColumn("RMPStorageRepository", "REPOSITORY_ID"), repositoryId, QueryConstants.EQUAL));
			if (!dataObject.isEmpty()) {
				Row row = dataObject.getFirstRow("RMPStorageRepository");
				// A null REPOSITORY_TYPE throws here, leaving the result empty.
				int type = ((Number) row.get("REPOSITORY_TYPE")).intValue();
				result.put("selectedValue", new JSONObject().put("REPOSITORY_ID", repositoryId)
						.put("REPOSITORY_NAME", String.valueOf(row.get("REPOSITORY_NAME")))
						.put("REPOSITORY_PATH", String.valueOf(row.get("REPOSITORY_PATH")))
						.put("REPOSITORY_USERNAME", row.get("REPOSITORY_USERNAME") == null ? "" : row.get("REPOSITORY_USERNAME").toString())
						.put("REPOSITORY_TYPE", type)
						.put("IS_LOCAL", type == RepositoryTypes.LOCAL.repositoryType)
						.put("IS_ES_STORAGE", Boolean.TRUE.equals(row.get("IS_ES_STORAGE")))
						.put("IS_DELETED", Boolean.TRUE.equals(row.get("IS_DELETED"))));
			}
		} catch (Exception ex) {
			LogWriter.general.severe("Exception in VMRepositoryServer.getBackupRepository: " + LogWriter.getStackTrace(ex));
		}
		return result;
	}

	public static void updateStatus(Long repositoryId, String status) {
		update(repositoryId, "REPOSITORY_STATUS", status);
	}

	/**
	 * Only marks the row; getBackupRepository still returns it, with IS_DELETED true.
	 */
	public static void deleteBackupRepository(long repositoryId) {
		update(repositoryId, "IS_DELETED", true);
	}

	private static void update(Long repositoryId, String column, Object value) {
		try {
			UpdateQuery update = new UpdateQueryImpl("RMPStorageRepository");
			update.setUpdateColumn(column, value);
			update.setCriteria(new Criteria(Column.getColumn("RMPStorageRepository", "REPOSITORY_ID"), repositoryId, QueryConstants.EQUAL));
			CommonUtil.getPersistence().update(update);
		} catch (Exception ex) {
			LogWriter.general.severe("Exception in VMRepositoryServer.update: " + LogWriter.getStackTrace(ex));
		}
	}
}
