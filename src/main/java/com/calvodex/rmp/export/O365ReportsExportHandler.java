/*
 * Turns JSON report payloads into exported report files through AbstractReportExporter, with
 * header properties built from a per-table parameter list read by ExportReportParser. exportReport
 * exports one table after picking a usable repository. exportScheduledReport writes every table in
 * its Data array through one export config and completes it once at the end. Both methods set the
 * shared exportData field to the current table's rows and attach o365DataProvider and
 * o365DataHandler to the config before calling export(), so both callbacks read whichever rows
 * were set last. On success each method returns an attachment descriptor for the generated file;
 * on a caught error it logs and returns null.
 */
package com.calvodex.rmp.export;

import com.calvodex.rmp.common.LogWriter;
import com.calvodex.rmp.common.i18n.RmpResourceBundle;
import com.calvodex.rmp.jni.RMPNativeManager;

import java.sql.Timestamp;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Properties;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class O365ReportsExportHandler 
{
	/**
	 * Rows of the table currently being exported. Each export call reassigns it, and both
	 * callbacks read it, so a second export started on the same instance would replace the rows
	 * the first one is still using.
	 */
	private JSONArray exportData;
	
	/**
	 * Feeds exportData to the exporter row by row, with values in the same order as the config's
	 * export columns.
	 */
	public ExportInterface.DataProvider o365DataProvider = new ExportInterface.DataProvider() {
	
		@Override
		public void onStart(AbstractReportExporter.ExportConfig exportConfig) throws Exception {
			AbstractReportExporter reportExporter = exportConfig.getReportExporter();
			if(exportData != null){
				List<AbstractReportExporter.ExportColumn> exportColumns = exportConfig.exportColumns;
				
				for (int j = 0; j < exportData.length(); j++) {
					JSONObject rowObj = exportData.getJSONObject(j);
					
					Object[] values = new Object[exportColumns.size()];
					for(int i = 0 ; i < exportColumns.size() ; i++) {
						AbstractReportExporter.ExportColumn exportColumn = exportColumns.get(i);
						// A Timestamp is formatted with the config's date format, and any other
						// present value is passed through unchanged. A missing key becomes "-",
						// which handleValue later treats as the sign that a row has no countInfo.
						if (rowObj.has(exportColumn.columnName) && rowObj.get(exportColumn.columnName) instanceof Timestamp){
								values[i] = exportConfig.getSdf().format( (Timestamp)rowObj.get(exportColumn.columnName));
						} else if (rowObj.has(exportColumn.columnName)){
							values[i] = rowObj.get(exportColumn.columnName);
						}else{
							values[i] = "-";
						}
					}
					// Each row is handed to the exporter on its own.
					reportExporter.onNext(values);
				}
				// Called once, after every row of the current table has been passed to onNext.
				// When exportData is null, no rows are sent and this call is skipped too.
				reportExporter.constructJasperForCurrentBatch();
			}
			
		}	    	

		@Override
		public void onException(Exception exception, AbstractReportExporter.ExportConfig exportConfig) {
			AbstractReportExporter reportExporter = exportConfig.getReportExporter();
			LogWriter.general.severe(exception.toString());
			// Besides logging, removes the JR files already produced so a failed export leaves
			// none behind.
			reportExporter.jrExportList.deleteJRFiles();
		}
	};
	
	/**
	 * Formats one cell for output. For the title and countInfo columns it reads the row at index
	 * row in exportData, so row must index the same rows onStart sent.
	 */
	public ExportInterface.DataHandler o365DataHandler = new ExportInterface.DataHandler() {
		
		@Override
		public String handleValue(String columnName, String columnDisplayName, Object value, AbstractReportExporter.ExportConfig exportConfig,
				int row) {
			try {
				RmpResourceBundle rbundle = exportConfig.getRmpResourceBundle();
				if(value == null){
					// A null value is shown as a single space, which also keeps the final toString
					// call from running on null.
					return " ";
				}else {
					if(columnName.equals("title")) {
						// optString yields an empty string for a missing key. For example, title
						// "Mailbox" and subtitle "Daily" give "Mailbox\nDaily".
						String val = (exportData.getJSONObject(row).optString("title")+"\n"+exportData.getJSONObject(row).optString("subtitle"));
						return val;
					}else if(columnName.equals("countInfo")) {
						// "-" is the placeholder onStart writes when the row has no countInfo key.
						// The text then comes from the first reportdata entry's data, or is a
						// space when reportdata is empty.
						if(value.equals("-")) {
						JSONArray temp=exportData.getJSONObject(row).getJSONArray("reportdata");
						String val = temp.length()>0 ? temp.getJSONObject(0).get("data").toString():" ";
						return val;
						}
						JSONObject countInfo =exportData.getJSONObject(row).getJSONObject("countInfo");
						// With counts 5, 0 and 1 this yields "success(5) skipped(0) failure(1)".
						String val = "success("+countInfo.get("SUCCESS_COUNT")+") "+
									"skipped("+countInfo.get("SKIPPED_COUNT")+")"+
									" failure("+countInfo.get("FAILURE_COUNT")+")";
						return val;
					}else if(columnName.equals("status")) {
						String val = value.toString();
						// An Integer outside the listed codes keeps its digits as the bundle key,
						// so 5 looks up "5". A non-Integer status falls through to the final
						// return.
						if(value instanceof Integer) {
							// status codes 1, 14 and -1 are shown as success
							if((int)value == 1 || (int)value == 14  || (int)value== -1) {
								val = "rmp.common.text.success";
							}else if((int)value == 2) {
								val = "rmp.common.text.warning";
							}else if((int)value == 3) {
								val = "rmp.common.text.interrupted";
							}else if ((int)value == 0) {
								val = "rmp.common.text.failure";
							}
							return rbundle.getString(val);
						}
					}
					
				}
			} catch (JSONException e) {
				LogWriter.general.severe("error at ReportsExportHandler ");
				LogWriter.general.severe(String.valueOf(e));
			}
			// Reached by every other column, by a non-Integer status, and after a JSONException,
			// so the raw value is still printed when lookups fail.
			return value instanceof String ? (String)value : value.toString();
		}
	};

	/**
	 * Exports every entry in Data into one file. It returns null when Data is missing or empty, or
	 * when any required key is absent.
	 */
	public JSONObject exportScheduledReport(JSONObject report) {
		LogWriter.general.info("API Called: O365ReportsExportHandler.exportScheduledReport()");
		JSONObject attachment = null;
		try {
			String fileName = report.get("File_Name").toString();
			// the date range keys must be present
			report.get("from_date").toString();
			report.get("to_date").toString();
			// A missing Data key counts as empty, so the method returns before any export config
			// is created.
			JSONArray data = report.has("Data") ? report.getJSONArray("Data") : new JSONArray();
			if (data.length() <= 0) {
				return null;
			}
			// One config with no table name is shared by all tables, so their output collects into
			// the single file named fileName.
			AbstractReportExporter.ExportConfig exportConfig = new AbstractReportExporter.ExportConfig(null, fileName);
			exportConfig.dataProvider = o365DataProvider;
			exportConfig.dataHandler = o365DataHandler;
			RmpResourceBundle rbundle = exportConfig.getRmpResourceBundle();
			
			for (int i = 0; i < data.length(); i++) {
				JSONObject reportDetails = new JSONObject();
				LinkedHashMap <String,String> properties = new LinkedHashMap <String,String> (); 

				reportDetails = data.getJSONObject(i);
				String tableName = reportDetails.get("Table_Name").toString();
				exportConfig.setTitle(tableName);
				// optJSONArray gives null when the key is absent; onStart then writes no rows for
				// this table, but its title and headers are still exported.
				exportData = reportDetails.optJSONArray("exportColumnList");
				
				JSONObject prop = reportDetails.getJSONObject("parameter");
				ExportReportParser expo = new ExportReportParser();
				List<AbstractReportExporter.ExportColumn> exportColumnList = expo.getColumnsForTable(tableName);
				
				// Columns are replaced for each table before export(), because onStart sizes each
				// row from them.
				exportConfig.setExportColumns(exportColumnList);		
				JSONArray parameter=expo.getProperties(tableName);
				for(int j=0;j<parameter.length();j++) {

					JSONObject prms = parameter.getJSONObject(j);
					if(prms.get("TYPE").toString().equals("STATUS")) {
						// Only 1 and 14 map to success here. Codes 0, 2 and 3 map to failure,
						// warning and interrupted, and any other code is shown as its raw value.
						if(prop.getInt(prms.get("KEY").toString())==1 || prop.getInt(prms.get("KEY").toString())==14) {
							properties.put(rbundle.getString(prms.get("NAME").toString()),rbundle.getString("rmp.common.text.success"));
						}else if(prop.getInt(prms.get("KEY").toString())==0) {
							properties.put(rbundle.getString(prms.get("NAME").toString()),rbundle.getString("rmp.common.text.failure"));
						}
						else if(prop.getInt(prms.get("KEY").toString())==2) {
							properties.put(rbundle.getString(prms.get("NAME").toString()),rbundle.getString("rmp.common.text.warning"));
						}
						else if(prop.getInt(prms.get("KEY").toString())==3) {
							properties.put(rbundle.getString(prms.get("NAME").toString()),rbundle.getString("rmp.common.text.interrupted"));
						}else {
							properties.put(rbundle.getString(prms.get("NAME").toString()),prop.get(prms.get("KEY").toString()).toString());

						}
					}else if(prms.get("TYPE").toString().equals("KEYWORD")) {
						// KEYWORD parameters copy the raw value of their key from the parameter
						// object under the localized name.
						properties.put(rbundle.getString(prms.get("NAME").toString()),prop.get(prms.get("KEY").toString()).toString());

					}	
					
				}
				// The headers are set fresh for each table, then that table is exported into the
				// shared config.
				exportConfig.setHeaderProperties(properties);
				exportConfig.export();
			}
			
			AbstractReportExporter reportExporter = exportConfig.getReportExporter();
			// Completion happens once, after all tables have been exported, and only then is the
			// repository disconnected.
			reportExporter.onComplete();
			exportConfig.disconnectRepository();
			 attachment = new JSONObject();
			// The server file name is the config's file name with ".PDF" appended; the alias keeps
			// the bare name.
			attachment.put("SERVER_FILE_NAME", exportConfig.fileName+".PDF");
			attachment.put("ATTACHMENT_TYPE", "FILE");
			attachment.put("ATTACHMENT_NAME", exportConfig.fileName); //Alias Name
			attachment.put("DIRECTORY_PATH", exportConfig.storagePath);
			attachment.put("FILE_PATH", exportConfig.responseFile);

		} catch(JSONException e){
			LogWriter.general.severe("ERROR: O365ReportsExportHandler.exportScheduledReport()");
			LogWriter.general.severe("JSONException:" + LogWriter.getStackTrace(e));
			return null;
		}catch (Exception e) {
			LogWriter.general.severe("ERROR: O365ReportsExportHandler.exportScheduledReport()");
			LogWriter.general.severe("Exception:" + LogWriter.getStackTrace(e));
			return null;
		}
			
		
		
		return attachment;
	}

	/**
	 * Exports one table into a repository chosen from repoInfo. It returns the attachment
	 * descriptor, or null when no repository is usable or any step throws.
	 */
	public JSONObject exportReport(JSONObject reportDetails) {
		LogWriter . general .info( "API Called: ReportExportHandler.exportReport()");
		LinkedHashMap <String,String> properties = new LinkedHashMap <String,String> (); 
		String tableName = null;
		JSONObject attachment = null;
		AbstractReportExporter.ExportConfig exportConfig = null;
		try {
			tableName= reportDetails.get("Table_Name").toString();
			String fileName = reportDetails.get("File_Name").toString();
			JSONObject prop = reportDetails.getJSONObject("parameter");
			
			JSONObject repoInfo = new JSONObject();
			JSONArray reposit =reportDetails.getJSONArray("repoInfo");
			// An empty repository list counts as found; repoInfo then stays the empty object
			// created above and is passed to the config as is.
			boolean repoFound = reposit.length() == 0;
			for(int i = 0; i < reposit.length(); i++) {
				repoInfo = reposit.getJSONObject(i);
				// The first repository that is neither deleted nor disabled and is either local or
				// accepts the credentials ends the loop. If none does, the export stops and null
				// is returned.
				if((Boolean) repoInfo.get("IS_DELETED")) {
					LogWriter.general.severe("Failed (Repository deleted)"+repoInfo.get("REPOSITORY_NAME"));
				} else if(!(Boolean) repoInfo.get("IS_ENABLED")) {
					LogWriter.general.severe("Failed (Repository disabled)"+repoInfo.get("REPOSITORY_NAME"));
				} else if((Boolean) repoInfo.get("IS_LOCAL")) {
					repoFound = true;
					break;
				} else {
					// The connection counts as working only when the returned properties contain a
					// Success key.
					Properties props = RMPNativeManager.checkCredentials((String) repoInfo.get("REPOSITORY_PATH"),(String) repoInfo.get("USERNAME"),(String) repoInfo.get("PASSWORD"),"connect");
					if(props.get("Success") != null) {
						repoFound = true;
						break;
					}else {
						LogWriter.general.severe("Failed (Unable to connect to Repository)"+repoInfo.get("REPOSITORY_NAME"));
					}
				}
			}
			if(!repoFound) {
				LogWriter.general.severe("ERROR: O365ReportsExportHandler.exportReport() no usable repository");
				return null;
			}
			
			// repoInfo is the entry that ended the loop with break, or the empty object when the
			// list was empty.
			exportConfig = new AbstractReportExporter.ExportConfig(tableName, fileName, repoInfo);//ExportReportParser file, repoinfo details
			exportConfig.dataProvider = o365DataProvider;
			exportConfig.dataHandler = o365DataHandler;
			// Unlike the scheduled path, a missing exportColumnList throws here, and the method
			// returns null.
			exportData = reportDetails.getJSONArray("exportColumnList");//json array
			
			RmpResourceBundle rbundle = exportConfig.getRmpResourceBundle();
			ExportReportParser expo = new ExportReportParser();
			JSONArray parameter=expo.getProperties(tableName);
			for(int i=0;i<parameter.length();i++) {

				JSONObject prms = parameter.getJSONObject(i);
				if(prms.get("TYPE").toString().equals("STATUS")) {
					int statuss = prop.getInt(prms.get("KEY").toString());
					// AD module reports use their own status codes
					if(reportDetails.has("module")&&"AD".equals(reportDetails.getString("module"))) {
						// The same code differs by module. For example, 3 gives success for AD but
						// interrupted otherwise, and 2 gives interrupted for AD but warning
						// otherwise.
						switch(statuss) {
							case 0: case 1:case 2:case 6:
								properties.put(rbundle.getString(prms.get("NAME").toString()),rbundle.getString("rmp.common.text.interrupted"));break;
							case 3: case 7:
								properties.put(rbundle.getString(prms.get("NAME").toString()),rbundle.getString("rmp.common.text.success"));break;
							case 5:
								properties.put(rbundle.getString(prms.get("NAME").toString()),rbundle.getString("rmp.common.text.failure"));break;
							default : 
								properties.put(rbundle.getString(prms.get("NAME").toString()),prop.get(prms.get("KEY").toString()).toString());break;
						}
					}else {
						switch(statuss) {
							case 1: case 14: case 7:
								properties.put(rbundle.getString(prms.get("NAME").toString()),rbundle.getString("rmp.common.text.success"));break;
							case 0: case 5:
								properties.put(rbundle.getString(prms.get("NAME").toString()),rbundle.getString("rmp.common.text.failure"));break;
							case 2:
								properties.put(rbundle.getString(prms.get("NAME").toString()),rbundle.getString("rmp.common.text.warning"));break;
							case 3:
								properties.put(rbundle.getString(prms.get("NAME").toString()),rbundle.getString("rmp.common.text.interrupted"));break;
							default : 
								properties.put(rbundle.getString(prms.get("NAME").toString()),prop.get(prms.get("KEY").toString()).toString());break;
						}
					}
				}else if(prms.get("TYPE").toString().equals("KEYWORD")) {
					properties.put(rbundle.getString(prms.get("NAME").toString()),prop.get(prms.get("KEY").toString()).toString());

				}else if(prms.get("TYPE").toString().equals("BACKUP_TYPE")) {
					// BACKUP_TYPE maps 0 through 5 to localized operation names; any other value
					// is shown raw.
					int type = prop.getInt(prms.get("KEY").toString());
					switch(type) {
						case 0:
							// For 0, an AD_backupType of "IB" (any case) gives incremental, any
							// other value gives full, and an absent key defaults to incremental.
							if(reportDetails.has("AD_backupType")) {
								if(reportDetails.getString("AD_backupType").equalsIgnoreCase("IB")) {
									properties.put(rbundle.getString(prms.get("NAME").toString()),rbundle.getString("rmp.common.text.incremental_backup"));
								}else {
									properties.put(rbundle.getString(prms.get("NAME").toString()),rbundle.getString("rmp.common.text.FullBackup"));
								}
							}else {
								properties.put(rbundle.getString(prms.get("NAME").toString()),rbundle.getString("rmp.common.text.incremental_backup"));}break;
						case 1:
								properties.put(rbundle.getString(prms.get("NAME").toString()),rbundle.getString("rmp.common.text.Restore"));break;
						case 2:
								properties.put(rbundle.getString(prms.get("NAME").toString()),rbundle.getString("rmp.common.text.Rollback"));break;
						case 3:
								properties.put(rbundle.getString(prms.get("NAME").toString()),rbundle.getString("rmp.common.text.Recycle"));break;
						case 4:
								properties.put(rbundle.getString(prms.get("NAME").toString()),rbundle.getString("rmp.common.text.Revert"));break;
						case 5:
								properties.put(rbundle.getString(prms.get("NAME").toString()),rbundle.getString("rmp.common.text.FullBackup"));break;
						default : 
							properties.put(rbundle.getString(prms.get("NAME").toString()),prop.get(prms.get("KEY").toString()).toString());break;
						}
					}
			}
			exportConfig.setExportColumns(expo.getColumnsForTable(tableName));
			// The header properties are added only after all parameters are mapped and the columns
			// are set, then the export runs.
			exportConfig.addHeaderProperty(properties);
			exportConfig.export();
			
			AbstractReportExporter reportExporter = exportConfig.getReportExporter();
			reportExporter.onComplete();
			attachment = new JSONObject();
			attachment.put("SERVER_FILE_NAME", exportConfig.fileName+".PDF");
			attachment.put("ATTACHMENT_TYPE", "FILE");
			attachment.put("ATTACHMENT_NAME", exportConfig.fileName); //Alias Name
			attachment.put("DIRECTORY_PATH", exportConfig.storagePath);
			attachment.put("FILE_PATH", exportConfig.responseFile);
			// The finally block still runs after this return, so the repository is disconnected on
			// success as well.
			return attachment;
		} catch(JSONException e){
			LogWriter.general.severe("ERROR: O365ReportsExportHandler.exportReport()");
			LogWriter.general.severe("JSONException:" + LogWriter.getStackTrace(e));
		} catch (Exception e) {
			LogWriter.general.severe("ERROR: O365ReportsExportHandler.exportReport()");
			LogWriter.general.severe("Exception:" + LogWriter.getStackTrace(e));
		} finally {
			// Skipped only when the failure happened before the config was created, for example
			// while reading keys or checking repositories.
			if(exportConfig != null) {
				try {
					exportConfig.disconnectRepository();
				} catch (Exception e) {
					LogWriter.general.severe("Exception:" + LogWriter.getStackTrace(e));
				}
			}
		}
		
		// Reached only after a caught exception, since the success path returns inside the try.
		return null;
	}
	
	

}
