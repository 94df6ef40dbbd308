/*
 * Looks up and stores per-account endpoint URIs, turns stored step descriptions into localized
 * text, enforces a license limit by disabling accounts, serves sample CSV downloads, writes CSV
 * data to a stream, and reads certificate settings for an account. Every method is static and
 * keeps no state between calls. The two endpoint getters share the RMPO365EndPointUriDetails table
 * and seed it through addConnectionUriToTable when a lookup fails. getStep and parseJSONToString
 * together resolve a JSON array of resource keys and arguments into message text.
 */
package com.calvodex.rmp.office365;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.rmp.common.LogWriter;
import com.calvodex.rmp.common.i18n.ResourceBundleMgr;
import com.calvodex.rmp.common.i18n.RmpResourceBundle;
import com.calvodex.rmp.es.security.ESSecurityUtil;
import com.calvodex.rmp.office365.configuration.TenantConfigurationServer;
import com.calvodex.rmp.tenants.TenantConfigUtil;
import com.calvodex.rmp.util.RmpPaths;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;

public class O365Util {

	/**
	 * Reads PS_END_POINT from the account's first RMPO365EndPointUriDetails row; any exception,
	 * such as no row for the account, falls through to the catch block.
	 */
	public static String getPSEndPoint(Long o365AccountID, Integer azureEnvironment) {

		String endPointUri = "";
		try {
			SelectQuery query = new SelectQueryImpl(Table.getTable("RMPO365EndPointUriDetails"));
			query.addSelectColumn(Column.getColumn("RMPO365EndPointUriDetails", "*"));

			query.setCriteria(
					new Criteria(Column.getColumn("RMPO365EndPointUriDetails", "O365_ACCOUNT_ID"), o365AccountID, QueryConstants.EQUAL));
			DataObject dataObject = CommonUtil.getPersistence().get(query);

			endPointUri = dataObject.getFirstRow("RMPO365EndPointUriDetails").get("PS_END_POINT").toString();
		} catch (Exception e) {
			LogWriter.office365.severe("Exception in O365Util.getPSEndPoint(): " + e);
			// Seeds the table with the environment defaults so later lookups can find a row, then
			// returns the same default that was just stored.
			addConnectionUriToTable(o365AccountID, azureEnvironment);
			endPointUri = O365Constants.getPSEndPoint(azureEnvironment);
		}

		return endPointUri;
	}

	/**
	 * Same lookup and fallback as getPSEndPoint, but for EWS_END_POINT.
	 */
	public static String getEWSEndPoint(Long o365AccountID, Integer azureEnvironment) {
		String endPointUri = "";
		try {
			SelectQuery query = new SelectQueryImpl(Table.getTable("RMPO365EndPointUriDetails"));
			query.addSelectColumn(Column.getColumn("RMPO365EndPointUriDetails", "*"));

			query.setCriteria(
					new Criteria(Column.getColumn("RMPO365EndPointUriDetails", "O365_ACCOUNT_ID"), o365AccountID, QueryConstants.EQUAL));
			DataObject dataObject = CommonUtil.getPersistence().get(query);

			endPointUri = dataObject.getFirstRow("RMPO365EndPointUriDetails").get("EWS_END_POINT").toString();
		} catch (Exception e) {
			LogWriter.office365.severe("Exception in O365Util.getEWSEndPoint(): " + e);
			addConnectionUriToTable(o365AccountID, azureEnvironment);
			endPointUri = O365Constants.getEwsEndPoint(azureEnvironment);
		}

		return endPointUri;
	}

	/**
	 * Inserts one row holding both default URIs for the environment; a failed insert is logged and
	 * swallowed, so callers cannot tell whether the row was stored.
	 */
	public static void addConnectionUriToTable(Long o365AccountID, int azureEnvironment) {
		try {
			String psEndPointUri = O365Constants.getPSEndPoint(azureEnvironment);
			String ewsEndPointUri = O365Constants.getEwsEndPoint(azureEnvironment);
			DataObject dObj = new WritableDataObject();

			Row row = new Row("RMPO365EndPointUriDetails");
			row.set("O365_ACCOUNT_ID", o365AccountID);
			row.set("PS_END_POINT", psEndPointUri);
			row.set("EWS_END_POINT", ewsEndPointUri);

			dObj.addRow(row);

			CommonUtil.getPersistence().add(dObj);
		} catch (Exception e) {
			LogWriter.office365.severe("Exception in O365Util.addConnectionUriToTable(): " + LogWriter.getStackTrace(e));
		}
	}
	
	/**
	 * Status 3 appends the localized operation-interrupted text, for example ["k"] with status 3
	 * gives "<text of k>. <interrupted text>".
	 */
	public static String getStep(String stepDetails, Integer status) {
		RmpResourceBundle resBundle = ResourceBundleMgr.getInstance().getBundle();
		try {
			JSONArray stepDetailsJSON = new JSONArray(stepDetails);
			return parseJSONToString(stepDetailsJSON) + ((status != null && status == 3) ? (". "+ resBundle.handleGetObject("rmp.mail.common.operation_interrupted").toString()) : "");
			
		}catch(Exception e) {
			// Reached when stepDetails is not a JSON array: plain "Copying" with a null status
			// becomes "Copying. " and is trimmed to "Copying."; a null or empty string with status
			// 3 yields just the interrupted text.
			return ((stepDetails != null && !stepDetails.equalsIgnoreCase("") ? (stepDetails + ". ") : "") + ((status != null && status == 3) ? (resBundle.handleGetObject("rmp.mail.common.operation_interrupted").toString()) : "")).trim();
		}
	}
	/**
	 * Element 0 is a resource key and the remaining elements are its arguments. For example ["k",
	 * "a", ["k2"]] resolves to handleGetObject("k", {"a", text of k2}). An empty array or any
	 * exception gives "".
	 */
	public static String parseJSONToString(JSONArray array) {
		try {
			int arrayLength = array.length();
			if(arrayLength <= 0) {
				return "";
			}
			
			String key = array.getString(0);
			RmpResourceBundle resBundle = ResourceBundleMgr.getInstance().getBundle();
			if(arrayLength == 1) {
				return resBundle.handleGetObject(key).toString();
			}else {
				String[] values = new String[arrayLength-1];
				for(int i=1; i<arrayLength; i++) {
					if(array.get(i) instanceof JSONArray) {
						// Nested arrays are resolved recursively before being passed as arguments,
						// so an argument can itself be a localized message.
						values[i-1] = parseJSONToString(array.getJSONArray(i));
					}else {
						values[i-1] = array.get(i).toString();
					}
				}
				return resBundle.handleGetObject(key, values);
			}
		}catch(Exception e) {
			LogWriter.office365.severe("Exception in O365Util.parseJSONToString(): " + LogWriter.getStackTrace(e));
		}
		return "";
	}
	
	/**
	 * Accounts are read in ascending O365_ACCOUNT_ID order, so the lowest IDs of EXCHANGE_TYPE 1
	 * stay enabled up to licenseCount and every later one is disabled.
	 */
	public static void disableTenantsForOMPLicense(long licenseCount) {
			try {
				Criteria crit = null;
				SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("RMPO365AccountConfiguration"));
				SortColumn sortColumn = new SortColumn(Column.getColumn("RMPO365AccountConfiguration", "O365_ACCOUNT_ID"), true);
				selectQuery.addSortColumn(sortColumn);
				selectQuery.addSelectColumn(Column.getColumn("RMPO365AccountConfiguration", "O365_ACCOUNT_ID"));
				DataObject dataObject = CommonUtil.getPersistenceLite().get(selectQuery);
				
				crit = new Criteria(Column.getColumn("RMPO365AccountConfiguration", "EXCHANGE_TYPE"), 1, 0);
				Iterator row = dataObject.getRows("RMPO365AccountConfiguration", crit);
				while(row.hasNext()) {
					Row dataRow = (Row) row.next();
					// licenseCount is decremented once per row. With licenseCount 2 and IDs 5, 7,
					// 9, IDs 5 and 7 are skipped and 9 is disabled; a count of 0 or less disables
					// all of them.
					if(licenseCount-- > 0) {
						continue;
					}
					
						TenantConfigurationServer.enableDisableAccount((Long) dataRow.get("O365_ACCOUNT_ID"), false, true);
				}
		
				// EXCHANGE_TYPE 2 accounts are disabled regardless of licenseCount.
				crit = new Criteria(Column.getColumn("RMPO365AccountConfiguration", "EXCHANGE_TYPE"), 2, 0);
				Iterator onPremrow = dataObject.getRows("RMPO365AccountConfiguration", crit);
				while(onPremrow.hasNext()) {
					Row dataRow = (Row) onPremrow.next();
					TenantConfigurationServer.enableDisableAccount((Long) dataRow.get("O365_ACCOUNT_ID"), false, true);
				}
		
			} catch (DataAccessException e) {
				LogWriter.general.severe("Exception in disableTenantsForOMPLicense - > " + LogWriter.getStackTrace(e));
			}
		}
	/**
	 * Returns false as soon as any tenant's details contain the AAD_APP_UPDATE_CONSENT key. It
	 * returns true when no tenant does, and also true when fetching the tenants throws.
	 */
	public static boolean isAppPermissionUpdated(long accId) {
		try {
			JSONArray tenantsList = TenantConfigUtil.getTenantsDetails(accId, false, false);
			for(int i=0; i<tenantsList.length(); i++) {
				JSONObject tenantDetails = tenantsList.getJSONObject(i);
				if(tenantDetails.has("AAD_APP_UPDATE_CONSENT")) {
					return false;
				}
			}
			return true;
		}
		catch (Exception exception) {
			exception.printStackTrace();
			LogWriter.general.info("ProductNotifierUtil.getBackupDetails(): " + exception);
		}
		
		return true;
	}
	
	/**
	 * Streams a fixed CSV from the resources/sample_csv folder under RMP_ROOT_DIR, chosen by the
	 * "module" request parameter, and throws when the resolved file does not exist.
	 */
	public static void downloadSampleFile(HttpServletRequest request, HttpServletResponse resp) throws Exception {
		String module = request.getParameter("module");
		String filePath = RmpPaths.RMP_ROOT_DIR + File.separator + "resources" + File.separator + "sample_csv" + File.separator;
		
		// A null module makes the String switch throw NullPointerException; values other than
		// "o365" and "sharepoint" leave the path unchanged.
		switch(module) {
			case "o365":
				filePath += "sampleO365MailboxSelection.csv";
				break;
			case "sharepoint":
				filePath += "sampleSiteSelection.csv";
				break;	
		}
		
	    final File file = new File(filePath);
		
		if (file.exists()) {
			String fileName;
			try {
				// URL-encodes the name and turns "+" into "%20" so spaces survive in the header;
				// if encoding fails, the raw name is used.
				fileName = URLEncoder.encode(file.getName(), "UTF-8").replace("+", "%20");
			} catch (Exception e) {
				fileName = file.getName();
			}
			String extension = filePath.substring(filePath.lastIndexOf('.') + 1);
			switch (extension) {
			case "csv":
				resp.setContentType("application/msexcel-comma");
				resp.setHeader("content-disposition", "attachment;filename=\"" + fileName + "\"");
				break;
			}
			Files.copy(Paths.get(filePath), resp.getOutputStream());
		}else {
			throw new Exception("File Not Found");
		}
	}
	/**
	 * Writes the column names, then each row, ending each line with "\n". Values are written
	 * exactly as given, with no separator or quoting added, so callers must supply any commas.
	 * Header bytes use the platform default charset, while row values use ISO-8859-1.
	 */
	public static void downloadCSV(ArrayList<String> columnNames, ArrayList<ArrayList<String>> data, OutputStream out) throws IOException {
		for (String columnName : columnNames) {
			out.write(columnName.getBytes());
		}
		out.write("\n".getBytes());
		for (ArrayList<String> row : data) {
			for (String columnValue : row) {
				out.write(columnValue.getBytes(Charset.forName("ISO-8859-1")));
			}
			out.write("\n".getBytes());
		}
		out.flush();
		// Closes the caller's stream, so nothing further can be written to it afterwards.
		out.close();
	}
	
	/**
	 * The returned map always has the keys CLIENT_ID, O365_ACCOUNT, PFX_PASSWORD and PFX_PATH,
	 * with "" standing in for values that are missing.
	 */
	public static HashMap<String, String> getCertificateDetails(long o365AccountId) throws DataAccessException{
		
		LogWriter.general.info("Retrieving Certificate Details for EXO connection....");
		
		HashMap<String, String> tenantDetails = new HashMap<String, String>();
			
		final SelectQuery query = new SelectQueryImpl(Table.getTable("RMPO365AccountConfiguration"));
		
		query.addSelectColumn(new Column("RMPO365AccountConfiguration", "O365_ACCOUNT_ID"));
		query.addSelectColumn(new Column("RMPO365AccountConfiguration", "O365_ACCOUNT"));
		query.addSelectColumn(new Column("RMPO365AccountConfiguration", "CLIENT_ID"));	
		query.addSelectColumn(new Column("RMPO365AccountConfiguration", "PFX_PASSWORD"));

		final Criteria crit = new Criteria(Column.getColumn("RMPO365AccountConfiguration","O365_ACCOUNT_ID"), o365AccountId, QueryConstants.EQUAL);
		query.setCriteria(crit);
				
		final DataObject dObj = CommonUtil.getPersistence().get(query);
		
		Row row = dObj.getFirstRow("RMPO365AccountConfiguration");
		
		if (row != null) {
			
			tenantDetails.put("CLIENT_ID", (row.get("CLIENT_ID") != null) ? row.get("CLIENT_ID").toString() : "");	
			tenantDetails.put("O365_ACCOUNT", row.get("O365_ACCOUNT").toString());
			tenantDetails.put("PFX_PASSWORD", (row.get("PFX_PASSWORD") != null) ? row.get("PFX_PASSWORD").toString() : "");
			
			// PFX_PATH is only built when both CLIENT_ID and PFX_PASSWORD are set. It joins
			// AZUREAPP_CERT_PATH, the client ID and azureapp.pfx with backslashes.
			if(row.get("CLIENT_ID") != null && row.get("PFX_PASSWORD") != null) {
				tenantDetails.put("PFX_PATH", (ESSecurityUtil.AZUREAPP_CERT_PATH + "\\" + row.get("CLIENT_ID").toString() + "\\" + "azureapp.pfx"));
			}
			else {
				tenantDetails.put("PFX_PATH", "");
			}
		}
		else {
			
			// No matching account row: all four keys map to "".
			tenantDetails.put("CLIENT_ID", "");		
			tenantDetails.put("O365_ACCOUNT", "");
			tenantDetails.put("PFX_PASSWORD", "");	
			tenantDetails.put("PFX_PATH", "");
		}

		LogWriter.general.info("Retrieved Certificate Details for EXO connection....");
		
		return tenantDetails;		
	}
}
