/*
 * Keeps an in-memory map from account ID to an ordered list of EWS endpoint URLs, which
 * registerExchangeServers loads from the RMPExchangeConfiguration and RMPExchangeServers tables.
 * Lookups find nothing for an account until that load has run. getExchangeServer hands out the
 * head of an account's list, and deprioritizeExchangeServer moves a URL to the tail so the next
 * lookup yields another server. Every method that touches the map synchronizes on the map itself.
 * getExchangeServers bypasses the map: it queries the server table directly and returns JSON.
 */
package com.calvodex.rmp.office365.flowhandler;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.rmp.common.LogWriter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.json.JSONArray;
import org.json.JSONObject;

public class ExchangeServerManager
{

	/**
	 * Serves both as the cache and as the lock object for every method in this class.
	 */
	private static Map<Long, List<String>> accountsAndES = new HashMap<Long, List<String>>();

	public static void registerExchangeServers()
	{
		try
		{
			synchronized (accountsAndES)
			{
				// Each configuration row yields one map entry keyed by O365_ACCOUNT_ID, so running
				// this again replaces the list of each account still in the table.
				SelectQuery o365AccountQuery = new SelectQueryImpl(Table.getTable("RMPExchangeConfiguration"));
				o365AccountQuery.addSelectColumn(Column.getColumn("RMPExchangeConfiguration", "*"));

				DataObject dObj = CommonUtil.getPersistence().get(o365AccountQuery);
				if (!dObj.isEmpty())
				{
					Iterator rowIterator = dObj.getRows("RMPExchangeConfiguration");
					while (rowIterator.hasNext())
					{
						Row row = (Row) rowIterator.next();
						long accountID = (long) row.get("O365_ACCOUNT_ID");
						List<String> exchangeServers = new ArrayList<String>();
						// The list is stored before it is filled; readers cannot see it
						// half-filled because they need the lock held here.
						accountsAndES.put(accountID, exchangeServers);
						// Rows with SERVER_TYPE 2 take their URLs from the RMPExchangeServers rows
						// of the same organization that are marked IS_SELECTED; any other type
						// yields a single URL built from SERVER_NAME.
						if ((int) row.get("SERVER_TYPE") == 2)
						{
							SelectQuery serverSelQuery = new SelectQueryImpl(Table.getTable("RMPExchangeServers"));
							serverSelQuery.addSelectColumn(Column.getColumn("RMPExchangeServers", "*"));

							Criteria accountIdCriteria = new Criteria(Column.getColumn("RMPExchangeServers", "ORGANIZATION_ID"), (long) row.get("ORGANIZATION_ID"), QueryConstants.EQUAL);
							Criteria isSelectedCriteria = new Criteria(Column.getColumn("RMPExchangeServers", "IS_SELECTED"), true, QueryConstants.EQUAL);

							serverSelQuery.setCriteria(accountIdCriteria.and(isSelectedCriteria));

							DataObject serverDobj = CommonUtil.getPersistence().get(serverSelQuery);
							if (!serverDobj.isEmpty())
							{
								Iterator serverIterator = serverDobj.getRows("RMPExchangeServers");
								while (serverIterator.hasNext())
								{
									Row serverRow = (Row) serverIterator.next();
									// A selected server with no EWS_URL is skipped, so the
									// account's list can end up empty.
									if (serverRow.get("EWS_URL") != null) {
										exchangeServers.add(serverRow.get("EWS_URL").toString());
									}
								}
							}
						}
						else
						{
							// Builds the URL from the server name with the https scheme and the
							// /EWS/Exchange.asmx path.
							String ewsUrl = "https://" + row.get("SERVER_NAME").toString() + "/EWS/Exchange.asmx";
							exchangeServers.add(ewsUrl);
						}

					}
				}
			}

		}
		catch (Exception e)
		{
			// Any failure, such as a null column in one of the casts above, ends the load;
			// accounts handled before the failure keep their entries.
			LogWriter.office365.info("Exception in registerExchangeServers : " + LogWriter.getStackTrace(e));
		}
	}

	public static int getNumberOfExchangeServers(long accountID)
	{
		int i = 0;
		synchronized (accountsAndES)
		{
			// An accountID of -1, or any other account missing from the map, gives 0.
			List<String> exchangeServers = accountID == -1 ? null : accountsAndES.get(accountID);
			i = exchangeServers == null ? 0 : exchangeServers.size();
		}

		return i;
	}

	/**
	 * Returns a Properties holding only EWS_URL, set to the head of the account's list. If the
	 * account is unknown or its list is empty, the Properties is empty, so a missing key means no
	 * server.
	 */
	public static Properties getExchangeServer(long accountID)
	{

		Properties serverProps;
		
		synchronized (accountsAndES)
		{
			serverProps = new Properties();
			List<String> exchangeServers = accountsAndES.get(accountID);

			// Always picking up the first server.
			if (exchangeServers != null && !exchangeServers.isEmpty())
			{
				for (String ewsUrl : exchangeServers)
				{
					serverProps.put("EWS_URL", ewsUrl);
					break;
				}
			}
		}

		return serverProps;
	}

	// ews url is deprioritized so that while getting new url, deprioritized one will get less priority
	public static void deprioritizeExchangeServer(long accountID, String ewsURLToBeDeprioritized)
	{

		synchronized (accountsAndES)
		{
			List<String> exchangeServers = accountsAndES.get(accountID);
			if (exchangeServers != null && exchangeServers.contains(ewsURLToBeDeprioritized))
			{
				// Removes the URL and appends it to a new copy. For example, deprioritizing B in
				// [A, C, B] gives [A, C, B]... and for [A, B, C] the result is [A, C, B]. A URL
				// not in the list changes nothing, and remove drops only its first occurrence.
				List<String> prioritizedExchangeServers = new ArrayList<String>();
				exchangeServers.remove(ewsURLToBeDeprioritized);
				prioritizedExchangeServers.addAll(exchangeServers);

				// Set the node which is used just now to lower priority by making it last
				prioritizedExchangeServers.add(ewsURLToBeDeprioritized);
				accountsAndES.put(accountID, prioritizedExchangeServers);
			}

		}
	}

	/**
	 * Tests only whether the URL is in the account's cached list; the order is not changed, and an
	 * account that was never registered gives false.
	 */
	public static boolean checkIfServerIsSelected(long accountID, String ewsURLToBeDeprioritized)
	{
		boolean isExchangeServerSelected = false;
		synchronized (accountsAndES)
		{
			List<String> exchangeServers = accountsAndES.get(accountID);
			if (exchangeServers != null && exchangeServers.contains(ewsURLToBeDeprioritized))
			{
				isExchangeServerSelected = true;
			}
		}

		return isExchangeServerSelected;
	}
	
	/**
	 * Selects RMPExchangeServers rows whose ORGANIZATION_ID equals the argument, whether or not
	 * they are selected, and returns one JSON object per row. On an error, the log entry is
	 * written and the objects gathered so far are returned.
	 */
	public static JSONArray getExchangeServers(long accountID)
	{
		JSONArray serverArr = new JSONArray();
		try
		{
			SelectQuery o365AccountQuery = new SelectQueryImpl(Table.getTable("RMPExchangeServers"));
			o365AccountQuery.addSelectColumn(Column.getColumn("RMPExchangeServers", "*"));
			Criteria accountIdCriteria = new Criteria(Column.getColumn("RMPExchangeServers", "ORGANIZATION_ID"), accountID, QueryConstants.EQUAL);
			o365AccountQuery.setCriteria(accountIdCriteria);

			DataObject dObj = CommonUtil.getPersistence().get(o365AccountQuery);
			if (!dObj.isEmpty())
			{
				Iterator rowIterator = dObj.getRows("RMPExchangeServers");
				JSONObject serverObj;
				Row row;
				while(rowIterator.hasNext())
				{
					serverObj = new JSONObject();
					row = (Row) rowIterator.next();
					
					// SERVER_NAME, SERVER_GUID and IS_SELECTED are converted or cast, so a null in
					// any of them throws and ends the loop. CONNECTION_URI and EWS_URL are stored
					// as they are, and org.json omits a key whose value is null.
					serverObj.put("SERVER_NAME", row.get("SERVER_NAME").toString());
					serverObj.put("SERVER_ID", row.get("SERVER_GUID").toString());
					serverObj.put("CHECKED", ((boolean)row.get("IS_SELECTED")));
					serverObj.put("CONNECTION_URI", row.get("CONNECTION_URI"));
					serverObj.put("EWS_URL", row.get("EWS_URL"));
					
					serverArr.put(serverObj);
				}
			}
		}
		catch (Exception ex)
		{
			LogWriter.office365.info(LogWriter.getStackTrace(ex));
		}
		
		return serverArr;
	}
			
}
