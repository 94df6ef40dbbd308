/*
 * Pages through a composite aggregation for the first user in the filter and takes the first top
 * hit of each bucket. Each hit's id and parent_folder_id go into identifiers, which are passed to
 * WDRestoreTempTableDumper as "file" rows once 500 have built up and again after the last page.
 * The dumper is flushed in finally. terminate may be called from another thread, and the loop
 * checks it before each page. Other errors only mark the search failed, and paging goes on until
 * the after key is null.
 */
package com.calvodex.rmp.workdrive.search;

import com.calvodex.rmp.es.ESRetriever;
import com.calvodex.rmp.util.collection.CollectionUtil;
import com.calvodex.rmp.workdrive.restore.WDRestoreTempTableDumper;
import com.calvodex.rmp.workdrive.util.WDUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.elasticsearch.search.SearchHit;
import org.elasticsearch.search.aggregations.Aggregations;
import org.elasticsearch.search.aggregations.bucket.composite.ParsedComposite;
import org.elasticsearch.search.aggregations.metrics.tophits.TopHits;
import org.json.JSONObject;

/**
 * Collects the selected items with their parent folder ids into the restore temp table.
 */
public class WDRestoreSearchObject extends WDSearchObject 
{
    private final WDRestoreTempTableDumper tempTableDumper;
    /**
     * Maps hit id to parent folder id; a repeated id overwrites its earlier parent.
     */
    private final HashMap<String, String> identifiers = CollectionUtil.newHashMapWithExpectedSize(500);
    /**
     * An AtomicBoolean, so a terminate call from another thread is seen by the paging loop.
     */
    private final AtomicBoolean forceTerminated = new AtomicBoolean(false);

    public WDRestoreSearchObject(JSONObject params, WDRestoreTempTableDumper tempTableDumper)
    {
        super(params);
        this.tempTableDumper = tempTableDumper;
    }

    public void terminate()
    {
        this.forceTerminated.set(true);
    }

    public boolean isForceTerminated()
    {
        return this.forceTerminated.get();
    }
    
    public HashMap<String, Object> enumerateSelectionInfoFolder() 
    {
        HashMap<String,Object> result = new HashMap<String,Object>();
      
        // Replaces the requested fields, so each hit's source holds only parent_folder_id.
        this.searchFilter.includeFields=new ArrayList<>();
        this.searchFilter.includeFields.add("parent_folder_id");
        
        try
        {
            long userUniqueId=this.searchFilter.userUniqueId.get(0);
            while(true)
            {
                // Checked only between pages, so a page already being processed finishes first.
                // Termination marks the search failed and leads to the break below.
                if(this.isForceTerminated()) 
                {
                    this.setFailed();
                }
                else
                {
                    ESRetriever retriever=this.getRetriever(userUniqueId);
                    
                    retriever.executeWithRetry();
                    
                    // Processing of the page continues after a failed retrieval; only the failure
                    // mark is set.
                    if(retriever.isFailed())
                    {
                        this.setFailed();
                    }
                    
                    Aggregations aggregations = retriever.getAggregations();
                    ParsedComposite  composite = (ParsedComposite) aggregations.get("COMPOSITE");
                    // The loop runs again while the after key is non-null, and a null key after
                    // the last page ends it.
                    this.searchFilter.afterKey = composite.afterKey();
                    
                    List<ParsedComposite.ParsedBucket> buckets = composite.getBuckets();
                    Map<String, Object> searchHitMap;
                    for (ParsedComposite.ParsedBucket eachBucket : buckets)
                    {
                        Aggregations subAggregation = eachBucket.getAggregations();
                        TopHits topHits = (TopHits) subAggregation.get("TOP_HITS");
                        // Only the first top hit of each bucket is used; an empty bucket would
                        // throw here and land in the catch.
                        SearchHit searchHit = topHits.getHits().getHits()[0];

                        searchHitMap =searchHit.getSourceAsMap();
                        String parent=(String)searchHitMap.get("parent_folder_id");
                        if(!this.addRow(searchHit.getId(), parent))
                        {
                            this.setFailed();
                        }
                    }
                    if(this.searchFilter.afterKey != null)
                    {
                       continue; 
                    }
                }
                // Reached either on termination or when the last page had a null after key.
                break; 
            }
            // Sends whatever identifiers holds after the last page to the dumper, which may be
            // fewer than 500 rows.
            if(!this.addRows())
            {
                this.setFailed();
            }
        }
        catch(Exception e)
        {
            this.setFailed();
            WDUtil.getLogger().logExceptionStackTrace(e);
        }
        finally {
            // Runs even after an exception or termination; a failed flush also marks the search
            // failed.
            if (!this.tempTableDumper.flush()) {
                this.setFailed();
            }
        }
        // The result holds only the "isFailed" flag.
        result.put("isFailed", isFailed());
        return result;
    }
    
    private boolean addRow(String identifier,String parentId)
    {
        this.identifiers.put(identifier, parentId);
        // addRows clears the map after each batch is written, so each batch holds only new rows.
        if (this.identifiers.size() >= 500){
            return this.addRows();
        }
       return true;
    }
    
    private boolean addRows(){
       
        long userUniqueId=this.searchFilter.userUniqueId.get(0);
        // Every row is tagged "file" under the first user's id, and the dumper's boolean becomes
        // the return value.
        boolean result=this.tempTableDumper.addRows(userUniqueId,"file",this.identifiers);
        return result;
    }
}
