package com.calvodex.rmp.virtual.flowhandler.vm;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.rmp.common.LogWriter;
import com.calvodex.rmp.respository.RepositoryConstants.RepositoryTypes;

import java.io.File;
import java.util.Hashtable;

/**
 * Repository lookups for operations that write to or read back from a storage repository.
 */
public class RevertUtil {

	/**
	 * A storage repository's row: REPOSITORY_ID, REPOSITORY_NAME, REPOSITORY_PATH (with the
	 * machine's separators), USERNAME,
	 * PASSWORD, REPOSITORY_TYPE, IS_LOCAL, IS_ES_STORAGE, IS_DELETED and IS_ENABLED (a repository
	 * not deleted is enabled). Empty when there is no such repository.
	 */
	public static Hashtable getRepositoryDetails(long repositoryId) {
		Hashtable<String, Object> details = new Hashtable<>();
		try {
			DataObject dataObject = CommonUtil.getPersistence().get("RMPStorageRepository", new Criteria(Column.getColumn("RMPStorageRepository", "REPOSITORY_ID"), repositoryId, QueryConstants.EQUAL));
			if (dataObject.isEmpty()) {
				return details;
			}
			Row row = dataObject.getFirstRow("RMPStorageRepository");
			// A null type is read as a local repository.
			int type = row.get("REPOSITORY_TYPE") == null ? RepositoryTypes.LOCAL.repositoryType : ((Number) row.get("REPOSITORY_TYPE")).intValue();
			// Only Boolean.TRUE counts as deleted; null or any other value leaves the repository
			// enabled.
			boolean deleted = Boolean.TRUE.equals(row.get("IS_DELETED"));
			details.put("REPOSITORY_ID", repositoryId);
			// text turns null columns into empty strings, so every key is present.
			details.put("REPOSITORY_NAME", text(row.get("REPOSITORY_NAME")));
			// E.g. a stored path a\b\c reads as a/b/c on a machine whose separator is '/'.
			details.put("REPOSITORY_PATH", text(row.get("REPOSITORY_PATH")).replace('\\', File.separatorChar));
			details.put("USERNAME", text(row.get("REPOSITORY_USERNAME")));
			details.put("PASSWORD", text(row.get("REPOSITORY_PASSWORD")));
			details.put("REPOSITORY_TYPE", type);
			details.put("IS_LOCAL", type == RepositoryTypes.LOCAL.repositoryType);
			details.put("IS_ES_STORAGE", Boolean.TRUE.equals(row.get("IS_ES_STORAGE")));
			details.put("IS_DELETED", deleted);
			details.put("IS_ENABLED", !deleted);
		} catch (Exception ex) {
			LogWriter.general.severe("Exception in RevertUtil.getRepositoryDetails: " + LogWriter.getStackTrace(ex));
		}
		return details;
	}

	private static String text(Object value) {
		return value == null ? "" : value.toString();
	}
}
