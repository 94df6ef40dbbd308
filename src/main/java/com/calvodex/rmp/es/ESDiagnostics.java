/*
 * Serves admin diagnostic actions over HTTP, chosen by the request's path info. Most actions work
 * on an Elasticsearch index: list statistics, open, close, delete, or drop one field by copying
 * the index into a new version. Others pass an account id to RemoveDuplicates. Everything runs
 * only when the RUN_DIAGNOSTICS system parameter is true. The public static helpers wrap REST
 * calls for reindexing and index statistics. Any exception is logged, and the response keeps
 * whatever was already written.
 */
package com.calvodex.rmp.es;

import com.calvodex.rmp.common.LogWriter;
import com.calvodex.rmp.office365.RemoveDuplicates;
import com.calvodex.rmp.util.GeneralUtil;

import java.io.IOException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collections;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.entity.ContentType;
import org.apache.http.nio.entity.NStringEntity;
import org.apache.http.util.EntityUtils;
import org.elasticsearch.action.admin.indices.close.CloseIndexRequest;
import org.elasticsearch.action.admin.indices.open.OpenIndexRequest;
import org.elasticsearch.action.admin.indices.open.OpenIndexResponse;
import org.elasticsearch.action.support.master.AcknowledgedResponse;
import org.elasticsearch.client.RequestOptions;
import org.elasticsearch.client.Response;
import org.json.JSONArray;
import org.json.JSONObject;

public class ESDiagnostics extends HttpServlet
{
	@Override
	protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException
	{
		// POST is handled exactly like GET, so both verbs share the routing and parameter handling
		// below.
		doGet(req, resp);
	}
	
	@Override
	protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException
	{
	  try
	  {
	    
		String path = req.getPathInfo();  
		
		// The gate is a global system parameter, not a per-user check, and is read on every
		// request; any value other than "true" (case-insensitive) refuses every action.
		Boolean havePermission = Boolean.parseBoolean(GeneralUtil.getSystemParamsValue("RUN_DIAGNOSTICS"));  
	    if(!havePermission)
	    {
	      resp.getWriter().print("Sorry you do not have permission!");
	      return;
	    }
	    
	    resp.setContentType("application/json;charset=utf-8");
	    
	    // A "req" parameter holding URL-encoded JSON overrides the plain indexName parameter. For
	    // example, req={"indexName":"a"} wins over indexName=b.
	    String indexName=req.getParameter("indexName");
	    if(req.getParameter("req")!=null)
	    {
	      JSONObject params=new JSONObject(URLDecoder.decode(req.getParameter("req"),"utf-8"));
	      if(params.has("indexName"))
	      {
	        indexName=params.get("indexName").toString();
	      }
	    }
	    
	    JSONArray result=new JSONArray();
	    
	    // Paths must match exactly; an unmatched path returns an empty body with the JSON content
	    // type already set.
	    if(path.equals("/diagnostics/close"))
	    {
	      boolean acknowledged=closeIndex(indexName);
	      
	      String whetherClosed=acknowledged?"Success":"Failed";
	      // The client receives a one-element array, ["Success"] or ["Failed"], built from the
	      // acknowledgement flag.
	      result.put(0,whetherClosed);
	      
	      LogWriter.elasticsearch.info(indexName+"-Close Index API-acknowledged"+acknowledged);
	      
	      resp.getWriter().print(result);
	    }
	    else if(path.equals("/diagnostics/removeDuplicates"))
	    {
	    	String o365accountId = req.getParameter("o365accountId");
	    	if(o365accountId == null)
	    	{
	    		resp.getWriter().print("Please provide o365accountId!"); 
	    	}
	    	else
	    	{
	    		// The account id must parse as a long; otherwise NumberFormatException reaches the
	    		// outer catch and nothing more is written.
	    		RemoveDuplicates.removeDuplicates(Long.parseLong(o365accountId), new ArrayList<>());
	    		resp.getWriter().print("Success");  
	    	}
	    }
	    else if(path.equals("/diagnostics/findAndPrintDuplicates"))
	    {
	    	String o365accountId = req.getParameter("o365accountId");
	    	if(o365accountId == null)
	    	{
	    		resp.getWriter().print("Please provide o365accountId!"); 
	    	}
	    	else
	    	{
	    		RemoveDuplicates.findAndPrintDuplicates(Long.parseLong(o365accountId));
	    		resp.getWriter().print("Success");  
	    	}
	    }
	    else if(path.equals("/diagnostics/removeUnshowableMailboxesFromBackupSchedules"))
	    {
	    	RemoveDuplicates.removeUnshowableMailboxesFromBackupSchedules();
    		resp.getWriter().print("Success");
	    }
	    else if(path.equals("/diagnostics/addAllMailboxesToBackup"))
	    {
	    	String o365accountId = req.getParameter("o365accountId");
	    	if(o365accountId == null)
	    	{
	    		resp.getWriter().print("Please provide o365accountId!"); 
	    	}
	    	else
	    	{
	    		RemoveDuplicates.addAllMailboxesToBackup(Long.parseLong(o365accountId));
	    		resp.getWriter().print("Success"); 
	    	}
	    }
	    else if(path.equals("/diagnostics"))
	    {
	      // Without an index name, statistics cover every index; with one, only the named index or
	      // pattern is queried.
	      if(indexName==null)
	      {
	        result=getShowablePropertiesOnly(getAllIndexStatistics());
	      }
	      else
	      {
	        result=getShowablePropertiesOnly(getIndexStatistics(indexName));
	      }
          resp.getWriter().print(result);
	    }
	    else if(path.equals("/diagnostics/open"))
	    {
	      boolean acknowledged=openIndex(indexName);
	      
	      String whetherOpened=acknowledged?"Success":"Failed";
	      result.put(0,whetherOpened);
	      
	      LogWriter.elasticsearch.info(indexName+"-Open Index API-acknowledged"+acknowledged);
	      resp.getWriter().print(result);
	    }
	    else if(path.equals("/diagnostics/removePropertyFromIndex"))
	    {
	      String propertyName=req.getParameter("propertyName");
	      // backupId is required here; if it is missing or not numeric, parsing throws before any
	      // index is touched.
	      boolean acknowledged=removePropertyFromES(indexName,propertyName,Long.parseLong(req.getParameter("backupId")));
	      
	      String whetherOpened=acknowledged?"Success":"Failed";
	      result.put(0,whetherOpened);
	      
	      LogWriter.elasticsearch.info(indexName+"-Removed Property From Index-acknowledged"+acknowledged);
	      resp.getWriter().print(result);
	    }
	    else if(path.equals("/diagnostics/delete"))
	    {
	      ESIndexer.deleteIndex(indexName);
	      // The success message is written whenever deleteIndex returns without throwing, since
	      // its result is not inspected.
	      result.put(0, "Deleted index successfully");
	      
	      LogWriter.elasticsearch.info(indexName+"-Deleted index succesfully");
	      resp.getWriter().print(result);  
	    }
	    
      }
	  catch(Exception e)
	  {
	    // Failures are only logged, so a client may receive an empty or partial body.
	    LogWriter.elasticsearch.severe(LogWriter.getStackTrace(e));
	  }
	}
	
	/**
	 * Starts a reindex as a background task and blocks until it finishes. It polls the task every
	 * 5 seconds, then inspects the finished task for errors or failures. It returns false on any
	 * exception, including one from the status call, or when the task reports problems.
	 */
	public static boolean reindexES(JSONObject template)
    {
		try
		{
			HttpEntity entity = new NStringEntity(template.toString(), ContentType.APPLICATION_JSON);
			// wait_for_completion=false makes Elasticsearch answer at once with a task id instead
			// of holding the connection for the whole copy.
			Response response = ESUtil.getRestClient().performRequest("POST", "_reindex", Collections.singletonMap("wait_for_completion", "false"), entity, new Header[0]);
			String responseStr=EntityUtils.toString(response.getEntity());
			JSONObject responseObj=new JSONObject(responseStr);
			while(!getStatusOfTask(responseObj.get("task").toString()))
				Thread.sleep(5000);
			if(!taskSucceeded(responseObj.get("task").toString()))
			{
				LogWriter.elasticsearch.severe("Reindex task finished with failures or an error");
				return false;
			}
		}
		catch(Exception e)
		{
			LogWriter.elasticsearch.severe("Exception while reindexing index "+e.getMessage());
			return false;
		}
		return true;
    }
	
	/**
	 * Builds a reindex body. For example, ("a_5","a_6",{"x"}) yields source index a_5, batch size
	 * 10000, _source excludes [x], and dest index a_6. A null exclude array copies documents
	 * whole.
	 */
	public static JSONObject createJObjectForReindex(String sourceIndexName,String destinationIndexName, String exclude[])
    {
    	JSONObject toReturn = new JSONObject();
    	JSONObject forSource = new JSONObject();
    	forSource.put("index",sourceIndexName);
    	forSource.put("size",10000);
    	if (exclude!=null){
    	    JSONObject temp=new JSONObject();
    	    temp.put("excludes",exclude);
    	    forSource.put("_source",temp);
    	}
    	toReturn.put("source",forSource);
    	toReturn.put("dest",new JSONObject().put("index",destinationIndexName));
    	return toReturn;
    }
	
	/**
	 * The task counts as failed when the task record has a top-level "error" or a non-empty
	 * response.failures array. A missing response or missing failures list counts as success.
	 */
	private static boolean taskSucceeded(String taskId) throws IOException
    {
		Response response = ESUtil.getRestClient().performRequest("GET", "_tasks/"+taskId, new Header[0]);
		JSONObject taskDetails=new JSONObject(EntityUtils.toString(response.getEntity()));
		if(taskDetails.has("error"))
			return false;
		JSONObject taskResponse=taskDetails.optJSONObject("response");
		JSONArray failures=taskResponse==null?null:taskResponse.optJSONArray("failures");
		return failures==null || failures.length()==0;
    }
	
	/**
	 * Returns the task's "completed" flag. Exceptions are logged at info level and rethrown so
	 * that reindexES stops polling.
	 */
	private static boolean getStatusOfTask(String taskId) throws IOException
    {
		try
		{
			Response response = ESUtil.getRestClient().performRequest("GET", "_tasks/"+taskId, new Header[0]);
			String responseStr=EntityUtils.toString(response.getEntity());
			JSONObject taskDetails=new JSONObject(responseStr);
			return Boolean.parseBoolean(taskDetails.get("completed").toString());
		}
		catch(Exception e)
		{
			LogWriter.elasticsearch.info("Exception while getting status:"+e.getMessage());
			throw e;
		}
    }
	
	/**
	 * Removes a field by copying the index into the next version with that field excluded from
	 * _source. Names containing "content" use version type 1; all others use type 0. The new name
	 * keeps everything up to the first occurrence of the backup id. For example, "mail_123_2" with
	 * id 123 and stored version 2 becomes "mail_123_3". The stored version is bumped only after
	 * the reindex succeeds, and the source index is left in place.
	 */
	private static boolean removePropertyFromES(String indexName, String propertyName, Long backupId)
    {
      try
      {
        int indexType=0;
        if(indexName.contains("content"))
          indexType=1;
        
        int newVersionId=ESIndexUtil.getVersionId(backupId,indexType)+1;
        String newIndexName=indexName.substring(0,indexName.indexOf(backupId.toString())+backupId.toString().length())+"_"+newVersionId;
        
        ESIndexer.createIndexWithRetry(newIndexName, null);
        ESIndexer.refreshIndex(newIndexName);
        
        JSONObject param=createJObjectForReindex(indexName,newIndexName, new String[]{propertyName});
        
        if(!reindexES(param))
          return false;
        ESIndexUtil.updateIndexVersionId(backupId,indexType);
        
      }
      catch(Exception e)
      {
        LogWriter.elasticsearch.severe("Exception while removing property index:"+LogWriter.getStackTrace(e));
        return false;
      }
      return true;
    }
	
	/**
	 * Lists every index through the cat API in JSON form; returns null on any failure.
	 */
	public static JSONArray getAllIndexStatistics()
	  {
	    try
	    {
	      Response response = ESUtil.getRestClient().performRequest("GET", "/_cat/indices?format=json", Collections.singletonMap("pretty", "true"), new Header[0]);
	      String responseStr=EntityUtils.toString(response.getEntity());
	      JSONArray indicesData=new JSONArray(responseStr);
	      
	      return indicesData;
	    }
	    catch(Exception e)
	    {
	      LogWriter.elasticsearch.severe("Exception while retrieving index statistics:"+LogWriter.getStackTrace(e));
	      return null;
	    }
	  }
	
	public static JSONArray getIndexStatistics(String indexName)
	  {
	    try
	    {
	      // The index name is placed in the URL path as given, so the cat API's own name matching
	      // applies.
	      Response response = ESUtil.getRestClient().performRequest("GET", "/_cat/indices/"+indexName+"?format=json", Collections.singletonMap("pretty", "true"), new Header[0]);
	      String responseStr=EntityUtils.toString(response.getEntity());
	      JSONArray indicesData=new JSONArray(responseStr);
	      
	      return indicesData;
	    }
	    catch(Exception e)
	    {
	      LogWriter.elasticsearch.severe("Exception while retrieving index statistics:"+LogWriter.getStackTrace(e));
	      return null;
	    }
	  }

	/**
	 * Keeps only six cat fields per index, renamed to upper-case labels. Keys are read with get,
	 * so a row lacking any of them throws JSONException.
	 */
	public static JSONArray getShowablePropertiesOnly(JSONArray indexData)
	{
	  JSONArray convertedIndexData=new JSONArray();
	  for(int i=0;i<indexData.length();i++)
	  {
	    JSONObject innerObj=indexData.getJSONObject(i);
	    
	    JSONObject temporary=new JSONObject();
	    temporary.put("INDEX", innerObj.get("index"));
	    temporary.put("HEALTH", innerObj.get("health"));
	    temporary.put("STATUS", innerObj.get("status"));
	    temporary.put("DOCS_COUNT", innerObj.get("docs.count"));
	    temporary.put("DISK_USAGE", innerObj.get("store.size"));
	    temporary.put("UUID", innerObj.get("uuid"));
	    
	    convertedIndexData.put(temporary);
	  }
	  
	  LogWriter.elasticsearch.info("Index Stats:"+convertedIndexData.toString());
	  return convertedIndexData;
	}
	
	/**
	 * Closes through the high-level client and returns the cluster's acknowledgement; any
	 * exception yields false.
	 */
	public static boolean closeIndex(String indexName)
	{
	  try
	  {
	    CloseIndexRequest request=new CloseIndexRequest(indexName);
	    AcknowledgedResponse closeIndexResponse=ESUtil.getRestHighLevelClient().indices().close(request, RequestOptions.DEFAULT);
	    
	    boolean acknowledged=closeIndexResponse.isAcknowledged();
	    return acknowledged;
	  }
	  catch(Exception e)
	  {
	    LogWriter.elasticsearch.severe("Exception while closing index :"+LogWriter.getStackTrace(e));
        return false;
	  }
	}
	
	/**
	 * Mirrors closeIndex: returns the open acknowledgement, or false on exception.
	 */
	public static boolean openIndex(String indexName)
    {
      try
      {
        OpenIndexRequest request=new OpenIndexRequest(indexName);
        OpenIndexResponse openIndexResponse=ESUtil.getRestHighLevelClient().indices().open(request, RequestOptions.DEFAULT);

        boolean acknowledged=openIndexResponse.isAcknowledged();
        return acknowledged;
      }
      catch(Exception e)
      {
        LogWriter.elasticsearch.severe("Exception while opening index :"+LogWriter.getStackTrace(e));
        return false;
      }
    }

}
