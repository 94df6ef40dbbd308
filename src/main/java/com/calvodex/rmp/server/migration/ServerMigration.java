/*
 * Rewrites stored local repository paths after the product's data is moved from one Windows folder
 * to another, run from the command line with the old path and the new path as its two arguments.
 * main passes both to updateRepositoryPath, which checks the old path's form and starts an
 * embedded database. It then rewrites matching repository rows and Elasticsearch data-path rows,
 * sending each new location to the repository config XML, and finally adjusts path.repo in
 * elasticsearch.yml. isUnderPath drops rows that only share a text prefix with the old path, and
 * the database is stopped at the end whatever happens.
 */
package com.calvodex.rmp.server.migration;

import com.adventnet.customview.CustomViewManager;
import com.adventnet.customview.CustomViewRequest;
import com.adventnet.customview.ViewData;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.mfw.bean.BeanUtil;
import com.adventnet.model.table.CVTableModel;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.StandAlonePersistence;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.rmp.admin.ProductConfiguration;
import com.calvodex.rmp.common.LogWriter;
import com.calvodex.rmp.es.ESFileUtil;
import com.calvodex.rmp.respository.RepositoryConstants;
import com.calvodex.rmp.respository.RepositoryUtil;
import com.calvodex.rmp.util.GeneralUtil;
import com.calvodex.rmp.util.RmpPaths;

import java.io.File;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.Iterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class ServerMigration {
	/**
	 * Console writer with autoflush on, shared by every method here for progress and error output.
	 */
	static PrintWriter out = new PrintWriter(System.out,true);
	/**
	 * Accepts only paths that start with a drive letter, a colon and a backslash: C:\Data and C:\
	 * pass, while C:/Data, relative paths and \\host\share fail. A null path throws inside the try
	 * and yields false.
	 */
	private static boolean isValidFilePath(String oldPath){
		String windowsPathRegex = "^[A-Za-z]:\\\\.*$"; 
		try {
			Pattern pattern = Pattern.compile(windowsPathRegex);
			Matcher matcher = pattern.matcher(oldPath);
			return matcher.matches();
		} catch (Exception e) {
			out.println("Exception in isValidFilePath : "+LogWriter.getStackTrace(e));
			return false;
		}
	}
	
	/**
	 * True when path equals basePath or continues past it at a separator, so for base C:\Old both
	 * C:\Old and C:\Old\repo qualify but C:\Older does not, even though the STARTS_WITH queries
	 * return it. When basePath itself ends in a backslash, any path is accepted; rows reaching
	 * this check have already been limited to that prefix by the query.
	 */
	private static boolean isUnderPath(String path, String basePath){
		return path.equals(basePath) || basePath.endsWith("\\") || path.startsWith(basePath + "\\");
	}
	
	/**
	 * Returns true once both table passes finish, even if the elasticsearch.yml step later fails,
	 * because that step catches its own errors. Returns false on a badly formed old path or on any
	 * exception in the database work.
	 */
	private static boolean updateRepositoryPath(String oldPath, String newPath){
		out.println("updateRepositoryPath called...");
		boolean isSuccess = false;
		StandAlonePersistence standAlonePersistence = new StandAlonePersistence();
		// Checked before the try, so an invalid path returns without the database ever being
		// started or stopped.
		if(!isValidFilePath(oldPath)){
			out.println("Please enter the path in correct format. Eg: C:\\Folder1\\Folder2 ");
			return isSuccess;
		}
		try {
			ProductConfiguration.loadMsvcrDll();
			// Canonicalising resolves relative input and drops a trailing separator, so a trailing
			// backslash is restored when the old path had one. For example, old C:\Old\ with new
			// D:\New gives D:\New\, which keeps the text after the prefix separated.
			newPath = new File(newPath).getCanonicalPath();
			if(oldPath.endsWith("\\") && !newPath.endsWith("\\")){
				newPath = newPath + "\\";
			}
			out.println("Old Path : "+oldPath);
			out.println("Current Path : "+newPath);
			// The embedded database must be running before the queries below; the finally block
			// stops it.
			standAlonePersistence.startServer();
			
			SelectQuery query = new SelectQueryImpl(Table.getTable("RMPStorageRepository"));
			query.addSelectColumn(Column.getColumn("RMPStorageRepository","REPOSITORY_ID"));
			query.addSelectColumn(Column.getColumn("RMPStorageRepository","REPOSITORY_PATH"));
			// Backslashes are doubled for the pattern criterion (STARTS_WITH). Without this,
			// C:\Old would not match stored values that contain single backslashes.
			Criteria criteria = new Criteria(Column.getColumn("RMPStorageRepository","REPOSITORY_PATH"), oldPath.replace("\\", "\\\\"),QueryConstants.STARTS_WITH);
			// Only live local repositories are touched; deleted and non-local ones keep their
			// paths.
			criteria = criteria.and(new Criteria(Column.getColumn("RMPStorageRepository","REPOSITORY_TYPE"),RepositoryConstants.RepositoryTypes.LOCAL.repositoryType,QueryConstants.EQUAL));
			criteria = criteria.and(new Criteria(Column.getColumn("RMPStorageRepository","IS_DELETED"),false,QueryConstants.EQUAL));
			query.setCriteria(criteria);
			DataObject dataObj = CommonUtil.getPersistence().get(query);
			if(!dataObj.isEmpty()){
				Iterator rows = dataObj.getRows("RMPStorageRepository");
				while(rows.hasNext()){
					Row row = (Row) rows.next();
					Long repositoryId = (Long) row.get("REPOSITORY_ID");
					String repositoryPath = (String) row.get("REPOSITORY_PATH");
					if(!isUnderPath(repositoryPath, oldPath)){
						continue;
					}
					// The old prefix is swapped for the new one, e.g. C:\Old\repo1 becomes
					// D:\New\repo1. The row is updated by its id, and then its config XML entry is
					// given the same location.
					String updatedPath = repositoryPath.replace(oldPath, newPath);
					UpdateQuery updateQuery = new UpdateQueryImpl("RMPStorageRepository");
					criteria = new Criteria(new Column("RMPStorageRepository","REPOSITORY_ID"), repositoryId, QueryConstants.EQUAL);
					updateQuery.setCriteria(criteria);
					updateQuery.setUpdateColumn("REPOSITORY_PATH", updatedPath);
					CommonUtil.getPersistence().update(updateQuery);
					JSONObject xmlAttributes = new JSONObject();
					xmlAttributes.put("ID", repositoryId);
					xmlAttributes.put("LOCATION", updatedPath);
					RepositoryUtil.updateConfigXML(xmlAttributes);
				}
			}
			
			// Second pass over Elasticsearch data paths, reached through each repository's nodes.
			// It filters only on the repository not being deleted and on the data path prefix, so
			// repository type is not checked here.
			query = new SelectQueryImpl(Table.getTable("RMPStorageRepository"));
			Join join = new Join("RMPStorageRepository", "RMPESNodesDetails",new String[] {"REPOSITORY_ID"}, new String[] {"REPOSITORY_ID"},Join.INNER_JOIN);
			query.addJoin(join);
			Join join1 = new Join("RMPESNodesDetails", "RMPESDataPaths", new String[] {"UNIQUE_ID"}, new String[] {"NODE_ID"}, Join.INNER_JOIN);
			query.addJoin(join1);
			criteria = new Criteria(Column.getColumn("RMPStorageRepository", "IS_DELETED"),false,QueryConstants.EQUAL);
			criteria = criteria.and(new Criteria(Column.getColumn("RMPESDataPaths", "DATA_PATH"), oldPath.replace("\\", "\\\\"),QueryConstants.STARTS_WITH));
			query.setCriteria(criteria);
			query.addSelectColumn(Column.getColumn("RMPStorageRepository", "REPOSITORY_ID"));
			query.addSelectColumn(Column.getColumn("RMPESDataPaths", "PATH_ID"));
			query.addSelectColumn(Column.getColumn("RMPESDataPaths", "DATA_PATH"));
			// Rows come back ordered by PATH_ID ascending, and the model's columns follow the
			// select order: repository id, path id, data path.
			query.addSortColumn(new SortColumn(Column.getColumn("RMPESDataPaths", "PATH_ID"), true));
			CustomViewRequest cvRequest = new CustomViewRequest(query);
			CustomViewManager cvManager = (CustomViewManager) BeanUtil.lookup("TableViewManager");
			ViewData viewData = cvManager.getData(cvRequest);
			CVTableModel model = (CVTableModel) viewData.getModel();
			int rowcount = model.getRowCount();
			for(int i=0; i<rowcount; i++){
				Long repositoryId = (Long) model.getValueAt(i, 0);
				Long pathId = (Long) model.getValueAt(i, 1);
				String repositoryPath = (String) model.getValueAt(i, 2);
				if(!isUnderPath(repositoryPath, oldPath)){
					continue;
				}
				String updatedPath = repositoryPath.replace(oldPath, newPath);
				UpdateQuery updateQuery = new UpdateQueryImpl("RMPESDataPaths");
				criteria = new Criteria(new Column("RMPESDataPaths","PATH_ID"), pathId,QueryConstants.EQUAL);
				updateQuery.setCriteria(criteria);
				updateQuery.setUpdateColumn("DATA_PATH", updatedPath);
				CommonUtil.getPersistence().update(updateQuery);
				// Unlike the first pass, the XML entry is identified by both the repository id and
				// the path id.
				JSONObject xmlAttributes = new JSONObject();
				xmlAttributes.put("ID", repositoryId);
				xmlAttributes.put("PATH_ID", pathId);
				xmlAttributes.put("LOCATION", updatedPath);
				RepositoryUtil.updateConfigXML(xmlAttributes); 
			}
			isSuccess = true;
			
			// Called after isSuccess is set, so its outcome never changes the return value.
			updatePathRepoInEsConf(oldPath, newPath);
		} catch (Exception e) {
			out.println("Exception in updateRepositoryPath : "+LogWriter.getStackTrace(e));
		} finally{
			try {
				// Runs on success and on failure alike, so the database is not left running after
				// a failed update.
				standAlonePersistence.stopDB();
				out.println("updateRepositoryPath completed...");
			} catch (Exception e) {
				out.println("Exception while stopping DB in updateRepositoryPath : "+LogWriter.getStackTrace(e));
			}
		}
		return isSuccess;
	}

	/**
	 * Returns early when a remote node is configured. Otherwise each backslash in both paths is
	 * doubled before replacement, so C:\Old is searched for as C:\\Old, matching a path.repo value
	 * stored with escaped backslashes. Every occurrence in the value is replaced. Errors are
	 * logged and not rethrown.
	 */
	private static void updatePathRepoInEsConf(String oldProductPath, String newProductPath){
		try {
			out.println("updatePathRepoInEsConf called.. ");
			
			if (Boolean.parseBoolean(GeneralUtil.getSystemParamsValue("IS_REMOTE_NODE_CONFIGURED"))) {
				out.println("Remote repository configured !!");
				return;
			}
			
			HashMap <String,String> propertiesToBeUpdated = new HashMap <String, String>();
			String existRepoPath = ESFileUtil.readConfFile(RmpPaths.ES_CONF_PATH + File.separator + "elasticsearch.yml", "path.repo");
			oldProductPath = oldProductPath.replace("\\", "\\\\");
			newProductPath = newProductPath.replace("\\", "\\\\");
			out.println("old Product Path : "+oldProductPath);
			out.println("new Product Path : "+newProductPath);
			out.println("old Path.repo : "+existRepoPath);
			existRepoPath= existRepoPath.replace(oldProductPath, newProductPath);
			out.println("new Path.repo : "+existRepoPath);
			// The map value holds the whole line text, key included, and is keyed by the property
			// name.
			propertiesToBeUpdated.put("path.repo", "path.repo: "+ existRepoPath);
			ESFileUtil.editFile(RmpPaths.ES_CONF_PATH + File.separator + "elasticsearch.yml", propertiesToBeUpdated);
			out.println("updatePathRepoInEsConf finished.. ");
		} catch (Exception e) {
			out.println("Exception while updating path.repo in elasticsearch.yml : "+LogWriter.getStackTrace(e));
		}
	}
	
    /**
     * Expects the old path as args[0] and the new path as args[1]. The completion banner prints
     * only when the update reports success.
     */
    public static void main(String args[]) {
        out.println("...............................Updating Repository path after Server Migration...............................");
        if(updateRepositoryPath(args[0], args[1])){
        	out.println("...............................Process completed...............................");
        }
        // The process exits with status 0 whether or not the update succeeded.
        System.exit(0);
    }
}
