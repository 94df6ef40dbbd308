/*
 * Holds the current state of one Azure object: its ID, GUID, display name, type and change type,
 * plus two change masks and two sets of changed-attribute data. The aggregated pair can be loaded
 * from a database row, while the plain pair starts empty in the copy constructor and the JSON
 * constructor. addChangedAttribute and addToChangeMask write to both pairs. Each constructor fills
 * a different subset of fields, so which fields are null depends on how the record was built.
 */
package com.calvodex.rmp.azure;

import com.adventnet.persistence.Row;
import com.calvodex.me.util.RowHelper;
import com.calvodex.rmp.azure.AzureConstants.AzureObjectType;
import com.calvodex.rmp.azure.AzureConstants.ChangeType;
import com.calvodex.rmp.common.LogWriter;

import java.sql.ResultSet;
import java.util.BitSet;

import org.json.JSONException;
import org.json.JSONObject;

public class ObjCurrentInfoRecord implements Cloneable{
	private long objectId;
	private String objectGuid;
	private String objectDisplayName;
	private AzureObjectType objectType;
	private AzureConstants.ChangeType changeType;
	private BitSet aggregatedChangeMask;
	private BitSet changeMask;
	private JSONObject aggregatedChangeData;
	private JSONObject changeData;
	
	public ObjCurrentInfoRecord() {
	}
	
	public void setObjectId(long objectId) {
		this.objectId=objectId;
	}
	public ChangeType getChangeType() {
		return changeType;
	}

	public void setAggregatedChangeMask(BitSet aggregatedChangeMask) {
		this.aggregatedChangeMask = aggregatedChangeMask;
	}
	public BitSet getChangeMask() {
		return changeMask;
	}
	
	public void setChangeMask(BitSet changeMask) {
		this.changeMask = changeMask;
	}
	public void setAggregatedChangeData(JSONObject aggregatedChangeData) {
		this.aggregatedChangeData = aggregatedChangeData;
	}
	
	public JSONObject getChangeData() {
		return changeData;
	}
	
	public void setChangeData(JSONObject changeData) {
		this.changeData = changeData;
	}
	
	/**
	 * Fills only the identity fields; both masks and both data objects stay null, so set them
	 * before calling addChangedAttribute or addToChangeMask.
	 */
	public ObjCurrentInfoRecord(ResultSet resultSet) throws Exception {
		this.objectId = resultSet.getLong("OBJECT_ID");
		this.objectGuid = resultSet.getString("OBJECT_GUID");
		this.objectType = AzureObjectType.parse(resultSet.getInt("OBJECT_TYPE"));
		this.objectDisplayName = resultSet.getString("OBJECT_NAME");
		this.changeType = ChangeType.parse(resultSet.getInt("CHANGE_TYPE"));
	}

	public ObjCurrentInfoRecord objectId(long objectId) {
		this.objectId = objectId;
		return this;
	}
	
	public ObjCurrentInfoRecord changeType(ChangeType changeType) {
		this.changeType = changeType;
		return this;
	}

	public ObjCurrentInfoRecord objectGuid(String objectGuid) {
		this.objectGuid = objectGuid;
		return this;
	}

	public ObjCurrentInfoRecord objectType(AzureObjectType azureObjectType) {
		this.objectType = azureObjectType;
		return this;
	}
	public ObjCurrentInfoRecord objectName(String objectDisplayName) {
		this.objectDisplayName = objectDisplayName;
		return this;
	}

	/**
	 * Loads the aggregated data and mask but leaves changeData and changeMask null. Any failure is
	 * logged, and the fields after the failing one stay unset.
	 */
	public ObjCurrentInfoRecord(Row row) {
		try {
			RowHelper rowHelper = new RowHelper(row);
			this.objectId = rowHelper.getLong("OBJECT_ID");
			this.objectGuid = rowHelper.getString("OBJECT_GUID");
			this.objectType = AzureObjectType.parse(rowHelper.getInteger("OBJECT_TYPE"));
			this.changeType = ChangeType.parse(rowHelper.getInteger("CHANGE_TYPE"));
			this.aggregatedChangeData = new JSONObject(rowHelper.getString("CHANGE_DATA"));
			this.aggregatedChangeMask = rowHelper.getBitSet("CHANGE_MASK");
			this.objectDisplayName = rowHelper.getString("OBJECT_NAME");
		} catch (Exception e) {
			LogWriter.azure.severe(LogWriter.getStackTrace(e));
		}
	}

	/**
	 * Copies only the identity fields and starts empty per-change data and an empty per-change
	 * mask; the aggregated fields are not copied and stay null.
	 */
	public ObjCurrentInfoRecord(ObjCurrentInfoRecord objCurrentInfoRecord) {
		try {
			this.objectId = objCurrentInfoRecord.objectId;
			this.objectGuid = objCurrentInfoRecord.objectGuid;
			this.objectType = objCurrentInfoRecord.objectType;
			this.changeType = objCurrentInfoRecord.changeType;
			this.objectDisplayName = objCurrentInfoRecord.objectDisplayName;
			this.changeData = new JSONObject();
			this.changeMask = new BitSet();
		} catch (Exception e) {
			LogWriter.azure.severe(LogWriter.getStackTrace(e));
		}
	}
	
	public ObjCurrentInfoRecord(JSONObject objectData, AzureObjectType objectType) {
		try {
			// The GUID comes from the first key present, in the order skuId, id, displayName; if
			// none is present, a constant GUID string is used.
			if (objectData.has("skuId")) {
				this.objectGuid = objectData.getString("skuId");
			} else {
				if (objectData.has("id")) {
					this.objectGuid = objectData.getString("id");
				} else if(objectData.has("displayName")) {
					this.objectGuid = objectData.getString("displayName");
				} else {
					this.objectGuid = "00000000-0000-0000-0000-000000000000";
				}
			}
			
			// objectId is not set by this constructor and stays 0.
			this.objectType = objectType;
			this.aggregatedChangeData = new JSONObject();
			this.changeData = new JSONObject();
			this.aggregatedChangeMask = new BitSet();
			this.changeMask = new BitSet();
			
			// The display name comes from the first key present, in the order displayName,
			// skuPartNumber, id, else "-". For example, {"id":"a1","displayName":"Sales"} gives
			// GUID "a1" and name "Sales", and {"skuId":"s1","skuPartNumber":"P1"} gives GUID "s1"
			// and name "P1".
			if(objectData.has("displayName")) {
				this.objectDisplayName =  objectData.get("displayName").toString();
			}else if(objectData.has("skuPartNumber")) {
				this.objectDisplayName =objectData.get("skuPartNumber").toString();
			}else if(objectData.has("id")) {
				this.objectDisplayName = objectData.getString("id");
			}else {
				this.objectDisplayName = "-";
			}
			
		} catch (Exception e) {
			// getString throws JSONException when the value is not a string; the catch logs it and
			// leaves the later fields unset.
			LogWriter.azure.severe(LogWriter.getStackTrace(e));
		}
	}

	public long getObjectId() {
		return objectId;
	}

	public String getObjectGuid() {
		return this.objectGuid;
	}

	public void setChangeType(ChangeType changeType) {
		this.changeType = changeType;
	}

	public JSONObject getAggregatedChangeData() {
		return aggregatedChangeData;
	}

	public BitSet getAggregatedChangeMask() {
		return aggregatedChangeMask;
	}
	
	/**
	 * Writes the same value into both data objects, so the aggregated data also gains every change
	 * recorded on this instance; an existing key is overwritten.
	 */
	public void addChangedAttribute(String attributeName, Object attributeValue) {
		try {
			this.aggregatedChangeData.put(attributeName, attributeValue);
			this.changeData.put(attributeName, attributeValue);
		} catch (JSONException e) {
			LogWriter.azure.severe(LogWriter.getStackTrace(e));
		}
	}

	/**
	 * Sets the same bit in both masks; a bit that is already set stays set.
	 */
	public void addToChangeMask(int maskIndex) {
		this.aggregatedChangeMask.set(maskIndex);
		this.changeMask.set(maskIndex);
	}

	public String getObjectDisplayName() {
		return objectDisplayName;
	}

	public void setObjectDisplayName(String objectDisplayName) {
		this.objectDisplayName = objectDisplayName;
	}
	
	public AzureObjectType getObjectType() {
		return objectType;
	}
	
}
