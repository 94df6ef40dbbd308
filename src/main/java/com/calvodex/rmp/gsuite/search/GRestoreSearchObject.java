/*
 * Enumerates the items selected for a restore and writes their identifiers, each with its parent,
 * into temporary tables through a GRestoreTempTableDumper. Each enumerate method pages through a
 * composite aggregation and takes the first top hit of every bucket. It buffers
 * identifier-to-parent pairs and hands both buffers to the dumper whenever either holds 500
 * entries, and once more after the last page. Mail, contacts and calendar also record their
 * distinct parents, and calendar also records dependent items, while drive records rows only.
 * terminate sets an atomic flag that stops paging before the next page, and every failure only
 * sets the failed flag that the returned map reports.
 */
package com.calvodex.rmp.gsuite.search;

import com.calvodex.rmp.es.ESRetriever;
import com.calvodex.rmp.gsuite.restore.GRestoreTempTableDumper;
import com.calvodex.rmp.gsuite.util.GConstants;
import com.calvodex.rmp.gsuite.util.GUtil;
import com.calvodex.rmp.util.collection.CollectionUtil;
import com.calvodex.rmp.util.tuple.Tuple;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.elasticsearch.search.SearchHit;
import org.elasticsearch.search.aggregations.Aggregations;
import org.elasticsearch.search.aggregations.bucket.composite.ParsedComposite;
import org.elasticsearch.search.aggregations.metrics.tophits.TopHits;
import org.json.JSONObject;

public class GRestoreSearchObject extends GSearchObject
{

	/**
	 * Receives all buffered rows. Its flush is called at the end of every enumerate method.
	 */
	private final GRestoreTempTableDumper tempTableDumper;

	/**
	 * Pending rows keyed by identifier, with the parent text as the value. A repeated identifier
	 * overwrites its entry and does not grow the buffer.
	 */
	private final HashMap<String,String> dependentItemIdentifiers = CollectionUtil.newHashMapWithExpectedSize(500),
			identifiers = CollectionUtil.newHashMapWithExpectedSize(500);

	/**
	 * Checked before each page request. Once set, paging stops and the run is marked failed.
	 */
	private final AtomicBoolean forceTerminated = new AtomicBoolean(false);

	public GRestoreSearchObject(JSONObject params, GRestoreTempTableDumper tempTableDumper)
	{
		super(params);
		this.tempTableDumper = tempTableDumper;
	}

	public void terminate()
	{
		forceTerminated.set(true);
	}

	public boolean isForceTerminated()
	{
		return forceTerminated.get();
	}

	/**
	 * Buffers a dependent item against its parent. The 500th distinct entry sends both buffers,
	 * not only this one.
	 */
	private boolean addDependentRow(String identifier, String parent)
	{
		dependentItemIdentifiers.put(identifier, parent);

		if(dependentItemIdentifiers.size() >= 500)
		{
			return addRows();
		}
		return true;
	}

	/**
	 * For example, the 500th distinct identifier brings the size to 500 and triggers addRows. A
	 * false result from the dumper is returned so the caller marks failure.
	 */
	private boolean addRow(String identifier, String parent)
	{
		identifiers.put(identifier, parent);
		if(identifiers.size() >= 500)
		{
			return addRows();
		}
		return true;
	}

	/**
	 * Always sends rows for the first user in the filter. Services 0 and 1 use checkAndAddRows and
	 * other services use addRows, while dependent rows always go through checkAndAddDepRows.
	 */
	private boolean addRows()
	{
		boolean result;
		long userUniqueId = searchFilter.userUniqueId.get(0);
		if(searchFilter.service == 0 || searchFilter.service == 1)
		{
			result = tempTableDumper.checkAndAddRows(userUniqueId, searchFilter.service, searchFilter.itemType, identifiers);
		}
		else
		{
			result = tempTableDumper.addRows(userUniqueId, searchFilter.service, searchFilter.itemType, identifiers);
		}
		// Because of &&, dependent rows are not sent when the main rows fail.
		return result && tempTableDumper.checkAndAddDepRows(userUniqueId, searchFilter.service, searchFilter.itemType, dependentItemIdentifiers);
	}

	public HashMap<String,Object> enumerateSelectionInfoMail()
	{
		HashMap<String,Object> result = new HashMap<>();
		Tuple<String,String> parentDetails = GConstants.getParentTypeAndFieldName(searchFilter.itemType);
		// Only the parent field is fetched from the source. The row identifier comes from the
		// hit's document id.
		searchFilter.includeFields = new ArrayList<>();
		searchFilter.includeFields.add(parentDetails.getSecond());
		try
		{
			HashSet<String> parents = new HashSet<>();
			ArrayList<String> parent;
			HashMap<String,String> parentsMap;
			Aggregations aggregations;
			ParsedComposite composite;
			List<ParsedComposite.ParsedBucket> buckets;
			TopHits topHits;
			Map<String,Object> searchHitMap;
			SearchHit searchHit;
			ESRetriever retriever;
			long userUniqueId = searchFilter.userUniqueId.get(0);
			do
			{
				// A termination still falls through to the final addRows and flush below, so the
				// rows buffered so far are written.
				if(isForceTerminated())
				{
					setFailed();
					break;
				}
				retriever = getRetriever(userUniqueId);
				retriever.executeWithRetry();
				if(retriever.isFailed())
				{
					// A failed request marks the run failed, but the page is still read.
					setFailed();
				}
				aggregations = retriever.getAggregations();
				composite = aggregations.get("COMPOSITE");
				// The loop repeats until the composite aggregation reports no afterKey, which
				// means the last page has been read.
				searchFilter.afterKey = composite.afterKey();
				buckets = composite.getBuckets();
				for(ParsedComposite.ParsedBucket bucket : buckets)
				{
					topHits = bucket.getAggregations().get("TOP_HITS");
					// Only the first top hit of each bucket represents that bucket.
					searchHit = topHits.getHits().getHits()[0];
					searchHitMap = searchHit.getSourceAsMap();
					parent = (ArrayList<String>) searchHitMap.get(parentDetails.getSecond());
					if(parent == null)
					{
						// A missing parent list becomes empty, so the row is stored with the text
						// "[]" and no parent is collected.
						parent = new ArrayList<>();
					}
					parents.addAll(parent);
					// The parent is a list here, so the row stores that list's toString text, such
					// as "[a, b]", while each element goes separately into parents.
					if(!addRow(searchHit.getId(),parent.toString()))
					{
						setFailed();
					}
				}
			}
			while(searchFilter.afterKey != null);
			// Sends the rows left below the 500 threshold.
			if(!addRows())
			{
				setFailed();
			}
			parentsMap = CollectionUtil.newHashMapWithExpectedSize(parents.size());
			for(String parentItem : parents)
			{
				// Parents get an empty value and are written under the parent type returned by
				// GConstants.getParentTypeAndFieldName.
				parentsMap.put(parentItem,"");
			}
			if(!tempTableDumper.checkAndAddRows(userUniqueId, searchFilter.service, parentDetails.getFirst(), parentsMap))
			{
				setFailed();
			}
		}
		catch (Exception e)
		{
			setFailed();
			GUtil.getLogger().logExceptionStackTrace(e);
		}
		finally
		{
			// Runs even after an exception, so the dumper is always flushed, and a failed flush is
			// also reported.
			if(!tempTableDumper.flush())
			{
				setFailed();
			}
		}
		result.put("isFailed",isFailed());
		return result;
	}

	public HashMap<String,Object> enumerateSelectionInfoContacts()
	{
		// Contacts use the same list-valued parent handling as mail.
		return enumerateSelectionInfoMail();
	}

	public HashMap<String,Object> enumerateSelectionInfoCalendar()
	{
		HashMap<String,Object> result = new HashMap<>();
		Tuple<String,String> parentDetails = GConstants.getParentTypeAndFieldName(searchFilter.itemType), dependentDetails = GConstants.getDependentTypeAndFieldName(searchFilter.itemType);
		searchFilter.includeFields = new ArrayList<>();
		// The row id is read from the source id field rather than from the hit's document id,
		// which is why id is fetched.
		searchFilter.includeFields.add("id");
		searchFilter.includeFields.add(parentDetails.getSecond());
		searchFilter.includeFields.add(dependentDetails.getSecond());
		try
		{
			HashMap<String,String> parents = new HashMap<>();
			Aggregations aggregations;
			ParsedComposite composite;
			List<ParsedComposite.ParsedBucket> buckets;
			TopHits topHits;
			String parent, dependent;
			Map<String,Object> searchHitMap;
			SearchHit searchHit;
			ESRetriever retriever;
			long userUniqueId = searchFilter.userUniqueId.get(0);
			do
			{
				if(isForceTerminated())
				{
					setFailed();
					break;
				}
				retriever = getRetriever(userUniqueId);
				retriever.executeWithRetry();
				if(retriever.isFailed())
				{
					setFailed();
				}
				aggregations = retriever.getAggregations();
				composite = aggregations.get("COMPOSITE");
				searchFilter.afterKey = composite.afterKey();
				buckets = composite.getBuckets();
				for(ParsedComposite.ParsedBucket bucket : buckets)
				{
					topHits = bucket.getAggregations().get("TOP_HITS");
					searchHit = topHits.getHits().getHits()[0];
					searchHitMap = searchHit.getSourceAsMap();
					parent = (String) searchHitMap.get(parentDetails.getSecond());
					// The parent is a single string here. The map keeps each parent once,
					// including a null parent when the field is absent.
					parents.put(parent,"");
					dependent = (String) searchHitMap.get(dependentDetails.getSecond());
					// Hits without the dependent field add no dependent row. Otherwise the
					// dependent is tied to the same parent as its row.
					if(dependent != null && !addDependentRow(dependent,parent))
					{
						setFailed();
					}
					if(!addRow((String) searchHitMap.get("id"), parent))
					{
						setFailed();
					}
				}
			}
			while(searchFilter.afterKey != null);
			if(!addRows())
			{
				setFailed();
			}
			if(!tempTableDumper.checkAndAddRows(userUniqueId, searchFilter.service, parentDetails.getFirst(), parents))
			{
				setFailed();
			}
		}
		catch (Exception e)
		{
			setFailed();
			GUtil.getLogger().logExceptionStackTrace(e);
		}
		finally
		{
			if(!tempTableDumper.flush())
			{
				setFailed();
			}
		}
		result.put("isFailed",isFailed());
		return result;
	}

	public HashMap<String,Object> enumerateSelectionInfoDrive()
	{
		HashMap<String,Object> result = new HashMap<>();
		// Pages the same way as mail, but with one string parent per row and no separate parent
		// rows.
		Tuple<String,String> parentDetails = GConstants.getParentTypeAndFieldName(searchFilter.itemType);
		searchFilter.includeFields = new ArrayList<>();
		searchFilter.includeFields.add(parentDetails.getSecond());
		try
		{
			Aggregations aggregations;
			ParsedComposite composite;
			List<ParsedComposite.ParsedBucket> buckets;
			TopHits topHits;
			String parent;
			Map<String,Object> searchHitMap;
			SearchHit searchHit;
			ESRetriever retriever;
			long userUniqueId = searchFilter.userUniqueId.get(0);
			do
			{
				if(isForceTerminated())
				{
					setFailed();
					break;
				}
				retriever = getRetriever(userUniqueId);
				retriever.executeWithRetry();
				if(retriever.isFailed())
				{
					setFailed();
				}
				aggregations = retriever.getAggregations();
				composite = aggregations.get("COMPOSITE");
				searchFilter.afterKey = composite.afterKey();
				buckets = composite.getBuckets();
				for(ParsedComposite.ParsedBucket bucket : buckets)
				{
					topHits = bucket.getAggregations().get("TOP_HITS");
					searchHit = topHits.getHits().getHits()[0];
					searchHitMap = searchHit.getSourceAsMap();
					parent = (String) searchHitMap.get(parentDetails.getSecond());
					if(!addRow(searchHit.getId(), parent))
					{
						setFailed();
					}
				}
			}
			while(searchFilter.afterKey != null);
			if(!addRows())
			{
				setFailed();
			}
		}
		catch (Exception e)
		{
			setFailed();
			GUtil.getLogger().logExceptionStackTrace(e);
		}
		finally
		{
			if(!tempTableDumper.flush())
			{
				setFailed();
			}
		}
		result.put("isFailed",isFailed());
		return result;
	}
}
