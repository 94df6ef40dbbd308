/*
 * Turns stored Group Policy Preference XML into display-ready JSON, and edits a GPO's extension
 * GUID lists and backup file-object entries. doGet loads a preference blob from the current state
 * or from a backup, parses its XML with org.json and loads two label tables. It then walks the
 * tree so that each leaf preference becomes one flat element with its path, translated attributes
 * and filters. singlePreferenceElement sets two static fields under its lock, and getPropertyJSON
 * reads them, so special rendering depends on that call order. The extension-editing methods read
 * the PolicyModifier lists and GPO properties given to the three-argument constructor.
 */
package com.calvodex.rmp.ad.gpo.manager;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.i18n.I18NUtil;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.me.util.RowHelper;
import com.calvodex.rmp.ad.backup.BackupRetriever;
import com.calvodex.rmp.ad.gpo.constants.GpoAddRem;
import com.calvodex.rmp.ad.gpo.policies.PolicyModifier;
import com.calvodex.rmp.common.LogWriter;
import com.calvodex.rmp.common.i18n.ResourceBundleMgr;
import com.calvodex.rmp.common.i18n.RmpResourceBundle;
import com.calvodex.rmp.constants.PreferenceSettingsConstants;
import com.calvodex.rmp.restore.Search;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.regex.Pattern;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.XML;

/**
 * Instances the servlet container makes through the no-argument constructor leave policyModifier,
 * gpoProp and gpoId null, so only doGet and the static helpers apply to them. The
 * extension-editing methods need an instance built with the three-argument constructor.
 */
public class GpoPreferenceHandler extends HttpServlet {
	/**
	 * True while the element being built by singlePreferenceElement has a setting name that needs
	 * a custom Properties renderer. It is shared by all threads and read by getPropertyJSON.
	 */
	private static boolean specialHandle = false;
	/**
	 * Setting name used as the key into specialHandlePreferenceObject when specialHandle is true;
	 * otherwise empty.
	 */
	private static String specialHandlePreference = "";
	/**
	 * Holds the custom Properties renderers only while one special Properties block is being
	 * rendered. getPropertyJSON creates the map, fills it through initializeSpecialHandlerBlock
	 * and then sets it back to null.
	 */
	private static HashMap<String,SpecialPreferenceHandler> specialHandlePreferenceObject = null;

	/**
	 * Supplies the lists of preference names to add or remove for the machine and user sides, read
	 * by every extension-editing method.
	 */
	private PolicyModifier policyModifier = null;
	/**
	 * Supplies the DC name and domain name used to build the sysvol source paths in
	 * addRemoveGroupPolicyExtensionPath.
	 */
	private GpoProp gpoProp = null;
	private String gpoId = null;

	/**
	 * Closing tags that mark where new file-object entries are inserted. Add mode in
	 * validateAndUpdateExtensions cuts the text at the first occurrence, so the extension text
	 * must contain this string.
	 */
	private String extensionEndingTag = "</GroupPolicyExtension></GroupPolicyObject>";

	/**
	 * Each path prefix starts with a double quote because it is placed right after an attribute
	 * name ending in '=', where it opens the attribute value. The sysvol prefixes become
	 * bkp:Location values and the FSPath prefixes become bkp:Path values.
	 */
	private String machineSysvol = "\"DomainSysvol\\GPO\\Machine\\Preferences";
	private String userSysvol = "\"DomainSysvol\\GPO\\User\\Preferences";
	/**
	 * Appended to a GPO root path to form the bkp:SourceExpandedPath prefix for the machine or
	 * user side.
	 */
	private String machinePreference = "\\Machine\\Preferences";
	private String userPreference = "\\User\\Preferences";
	private String machineFSPath = "\"%GPO_MACH_FSPATH%\\Preferences";
	private String userFSPath = "\"%GPO_USER_FSPATH%\\Preferences";
	/**
	 * Wrappers that updatePreferenceExtension puts around the rebuilt GUID lists for the machine
	 * and user sides.
	 */
	private String machineExtGuidOpenTag = "<MachineExtensionGuids><![CDATA[";
	private String machineExtGuidCloseTag = "]]></MachineExtensionGuids>";
	private String userExtGuidOpenTag = "<UserExtensionGuids><![CDATA[";
	private String userExtGuidCloseTag = "]]></UserExtensionGuids>";
	/**
	 * Fragments that validateAndUpdateExtensions joins with a preference name to build FSObjectDir
	 * and FSObjectFile elements.
	 */
	private String fsObjDirTag = "<FSObjectDir";
	private String fsObjFileTag = "<FSObjectFile";
	private String backupPathTag = "bkp:Path=";
	private String backupSrcExpandedPathTag = "bkp:SourceExpandedPath=";
	private String backupLocationTag = "bkp:Location=";

	public GpoPreferenceHandler() {}
	
	public GpoPreferenceHandler(PolicyModifier policyModifier, GpoProp gpoProp, String gpoId) {
		this.policyModifier = policyModifier;
		this.gpoProp = gpoProp;
		this.gpoId = gpoId;
	}

	/**
	 * Reads a JSON 'req' parameter holding each, domainId, objectId, backupId and preferenceId,
	 * and always answers with JSON. Any failure is logged and yields backupData as an empty array;
	 * 'each' is echoed only if it was read before the failure.
	 */
	protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		JSONObject response = new JSONObject();
		JSONObject preferenceDataObject = new JSONObject(); //holds preference related attributes
		JSONObject preferenceDataValueObject = new JSONObject(); //holds preference status id and status values
		try {
            JSONObject reqParams = new JSONObject(req.getParameter("req"));
			response.put("each",reqParams.get("each"));
			Long domainId = reqParams.getLong("domainId");
			String objectId = reqParams.get("objectId").toString();
			String backupId = reqParams.getString("backupId");
			int preferenceId = reqParams.getInt("preferenceId");
			// Key of this preference type inside the stored preference data; for example,
			// preferenceId 7 gives 'b7'.
			String attrId = "b"+preferenceId;
			String preferenceSettingName = PreferenceSettingsConstants.getPreferenceSettingName(preferenceId);
			JSONObject data;
			// backupId 0 selects the live state. A backupId that is not an integer throws and ends
			// in the empty-result path.
			if(Integer.parseInt(backupId) == 0) {
				// getCurrentPreferenceData returns an empty object when no row exists, so
				// get(attrId) then throws and the response carries an empty backupData.
				data = new JSONObject(getCurrentPreferenceData(domainId, objectId).get(attrId).toString());
			}else {
				data = new JSONObject(Search.getBackupEntity(domainId, backupId, objectId, false).getJSONObject("preferenceData").get(attrId).toString());
			}
			// Index 0 of preferenceXMLHandler's result is the parsed XML, and its root element
			// must be named by the setting name for this preferenceId.
			JSONObject insideObject = preferenceXMLHandler(data).getJSONObject(0).getJSONObject(preferenceSettingName);
			String[] options = PreferenceSettingsConstants.getPreferenceSettings(preferenceId);
			// Must run before getStructuredPreference, which reads the display names and status
			// labels this call loads into the two objects.
			initializePreferenceDataRow(preferenceSettingName,preferenceDataObject,preferenceDataValueObject);
			response.put("backupData",getStructuredPreference(insideObject, "", options,preferenceDataObject,preferenceDataValueObject));
			resp.setContentType("application/json;charset=utf-8");
			resp.getWriter().write(response.toString());
		} catch (Exception e) {
			LogWriter.general.info("GpoPreferenceHandler failed " + e);
			try {
				// An empty list is written as an empty JSON array, so the client still receives a
				// backupData field.
				response.put("backupData",new ArrayList());
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
			resp.setContentType("application/json;charset=utf-8");
			resp.getWriter().write(response.toString());
		}finally {
			preferenceDataObject = null;
			preferenceDataValueObject = null;
		}
	}

	/**
	 * Maps each XML attribute of this setting type, plus those of the shared 'Common' type, to its
	 * localized display name in preferenceDataObject, then loads status labels for the same
	 * attributes. On failure the objects stay partly filled, and getPropertyJSON shows raw names
	 * for the rest.
	 */
	private void initializePreferenceDataRow(String preferenceSettingName, JSONObject preferenceDataObject, JSONObject preferenceDataValueObject) {
		try {
			ArrayList<String> xmlAttributes = new ArrayList<>();
			RmpResourceBundle resBundle = ResourceBundleMgr.getInstance().getBundle();
			String tableName = "RMPGPOPreferenceDetails";
			SelectQueryImpl query = new SelectQueryImpl(Table.getTable(tableName));
			query.addSelectColumn(Column.getColumn(tableName,"*"));
			Criteria criteria = new Criteria(Column.getColumn(tableName, "SETTING_TYPE"), preferenceSettingName, QueryConstants.EQUAL);
			query.setCriteria(criteria.or(new Criteria(Column.getColumn(tableName, "SETTING_TYPE"), "Common", QueryConstants.EQUAL)));
			DataObject dataObject = CommonUtil.getCachedPersistence().get(query);
			Iterator iterator = dataObject.getRows(tableName);
			while (iterator.hasNext()) {
				Row row = (Row) iterator.next();
				// If an attribute appears under both the specific type and the Common type,
				// whichever row is read last decides its display name.
				preferenceDataObject.put(String.valueOf(row.get("XML_ATTRIBUTE")), resBundle.getString(row.get("DISPLAY_NAME").toString()));
				xmlAttributes.add((String)row.get("XML_ATTRIBUTE"));
			}
			// Passing only the attributes found here limits the status query to attributes that
			// also have a display name.
			initializePreferenceDataValues(xmlAttributes,preferenceSettingName,resBundle,preferenceDataValueObject);
		} catch (Exception e) {
			LogWriter.general.severe("initializePreferenceDataRow failed "+e);
			e.printStackTrace();
		}
	}

	/**
	 * Builds, for each attribute, a map from STATUS_ID to localized STATUS_VALUE text;
	 * getPropertyJSON uses it to replace a raw value with its text. For example, rows (attrX, 1,
	 * keyA) and (attrX, 2, keyB) give {attrX:{'1':textA,'2':textB}}.
	 */
	private void initializePreferenceDataValues(ArrayList<String> xmlAttributes, String preferenceSettingName, RmpResourceBundle resBundle, JSONObject preferenceDataValueObject) {
		try {
			String tableName = "RMPGPOPreferenceData";
			SelectQueryImpl query = new SelectQueryImpl(Table.getTable(tableName));
			query.addSelectColumn(Column.getColumn(tableName,"*"));
			Criteria criteria = new Criteria(Column.getColumn(tableName, "SETTING_TYPE"), "Common", QueryConstants.EQUAL);
			criteria = criteria.or(new Criteria(Column.getColumn(tableName, "SETTING_TYPE"), preferenceSettingName, QueryConstants.EQUAL));
			Criteria criteria2 = criteria.and(new Criteria(Column.getColumn(tableName, "XML_ATTRIBUTE"), xmlAttributes.toArray(), QueryConstants.IN));
			query.setCriteria(criteria2);
			DataObject dataObject = CommonUtil.getCachedPersistence().get(query);
			Iterator iterator = dataObject.getRows(tableName);
			while (iterator.hasNext()) {
				Row row = (Row) iterator.next();
				String xmlKey = row.get("XML_ATTRIBUTE").toString();
				// Reuses the map already stored for this attribute, so several status rows
				// accumulate instead of replacing one another.
				JSONObject valuesMap = preferenceDataValueObject.has(xmlKey) ? preferenceDataValueObject.getJSONObject(xmlKey) : new JSONObject();
				valuesMap.put((String)row.get("STATUS_ID"), resBundle.getString(row.get("STATUS_VALUE").toString()));
				preferenceDataValueObject.put(xmlKey, valuesMap);
			}
		} catch (Exception e) {
			LogWriter.general.severe("initializePreferenceDataValues failed "+e);
			e.printStackTrace();
		}
	}

	/**
	 * Walks the parsed XML and returns a flat list with one element per leaf preference, in the
	 * order of the options array. An object holding any option key is a container and is descended
	 * into with the option added to the path; any other object is a leaf. For example, with
	 * options [A, B] and {A:{B:[{x},{y}]}}, A is a container giving path 'A', and each entry of B
	 * is a leaf, giving two elements with path 'A'. An exception stops the walk and returns what
	 * was collected so far.
	 */
	private static ArrayList getStructuredPreference(JSONObject insideObject,String treePath, String[] options, JSONObject preferenceDataObject, JSONObject preferenceDataValueObject) {
		ArrayList<JSONObject> returnArray = new ArrayList<>();
		try {
			for(String option : options) {
				if(insideObject.has(option)) {
					Object json = insideObject.get(option);
					if(json instanceof JSONArray) {
						for(int i=0; i < ((JSONArray)json).length(); i++) {
							if(checkKeyInOptions(((JSONArray)json).getJSONObject(i), options)) {
								// Each sibling gets its own extended path; treePath itself stays
								// unchanged for the next sibling.
								returnArray.addAll(getStructuredPreference(((JSONArray)json).getJSONObject(i), treePath+(treePath.equalsIgnoreCase("") ? option : "\\"+option), options,preferenceDataObject,preferenceDataValueObject));
							}else {
								// A leaf inside an array keeps the parent's path; the option name
								// is not added to it.
								returnArray.add(singlePreferenceElement(((JSONArray)json).getJSONObject(i), treePath,option,preferenceDataObject,preferenceDataValueObject));
							}
						}
					}else if(checkKeyInOptions((JSONObject)json, options)) {
						treePath+=(treePath.equalsIgnoreCase("") ? option : "\\"+option);
						returnArray.addAll(getStructuredPreference((JSONObject) json,treePath, options,preferenceDataObject,preferenceDataValueObject));
					}else {
						// A single leaf object likewise keeps the current path and is rendered
						// through singlePreferenceElement.
						returnArray.add(singlePreferenceElement((JSONObject)json,treePath,option,preferenceDataObject,preferenceDataValueObject));
					}
				}
			}
		} catch (Exception e) {
			LogWriter.general.severe("getStructuredPreference exception "+e);
			e.printStackTrace();
		}
		return returnArray;
	}

	/**
	 * Separates containers from leaves: returns true as soon as the object has any of the option
	 * keys, and false for an empty options array.
	 */
	private static boolean checkKeyInOptions(JSONObject object, String[] options) {
		try {
			for(String option : options) {
				if(object.has(option)) {
					return true;
				}
			}
		} catch (Exception e) {
			LogWriter.general.severe("checkKeyinOptions exception "+e);
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Sets the static specialHandle flag and specialHandlePreference name before the properties
	 * are walked. These statics are shared by all requests, so the method is synchronized to keep
	 * another request from changing them between here and getPropertyJSON.
	 */
	private static synchronized JSONObject singlePreferenceElement(JSONObject object,String treePath,String option,JSONObject preferenceDataObject, JSONObject preferenceDataValueObject) {
		JSONObject returnObject = new JSONObject();
		try {
			// Set for each element before getPropertyJSON runs, so the Properties block of this
			// element picks the matching renderer.
			specialHandle = PreferenceSettingsConstants.isSpecialHandlingNeeded(option);
			specialHandlePreference = specialHandle ? option : "";
			// The name falls back to the option name when the element has no name attribute.
			if(object.has("name")) {
				returnObject.put("name", object.get("name"));
			}else{
				returnObject.put("name", option);
			}
			// action is read only from a Properties object; when Properties is missing or is not
			// an object, the element is marked 'N'.
			returnObject.put("action", object.has("Properties") && object.get("Properties") instanceof JSONObject && object.getJSONObject("Properties").has("action") ? object.getJSONObject("Properties").get("action") : "N");
			returnObject.put("path", treePath);
			// Created before getPropertyJSON so that the element's own scalar attributes are
			// gathered under 'general'. Nested objects have no such key and take their scalars
			// directly.
			returnObject.put("general", new JSONObject());
			getPropertyJSON(object,returnObject,object.keys(),preferenceDataObject, preferenceDataValueObject);
			if(object.has("Filters")) {
				// The presence of FilterRunOnce alone adds the apply-once flag, whatever its
				// content.
				if(object.getJSONObject("Filters").has("FilterRunOnce")) {
					returnObject.getJSONObject("general").put("Apply Once and do not reapply","Enabled");
				}
				// Replaces any Filters entry that getPropertyJSON already copied with the
				// item-targeting values built from the same block.
				returnObject.put("Filters",PreferenceFilterHandler.getItemTargetingValues(object.getJSONObject("Filters")) );
			}

		} catch (Exception e) {
			LogWriter.general.severe("getStructuredPreference exception "+e);
			e.printStackTrace();
		}
		return returnObject;
	}

	/**
	 * Copies every key of object into returnObject, recursing into objects and arrays. Keys and
	 * values are translated through the two lookup objects, and Properties blocks may go to a
	 * special renderer. The caller supplies the keys iterator, which this loop draws down. An
	 * exception ends the loop, so keys after the failing one are not copied.
	 */
	private static void getPropertyJSON(JSONObject object,JSONObject returnObject,Iterator keys, JSONObject preferenceDataObject, JSONObject preferenceDataValueObject) {
		try {
			int length,inArray;
			while(keys.hasNext()) {
				String key = keys.next().toString();
				// Excluded attribute names are dropped from the output entirely, together with
				// their subtrees.
				if(PreferenceSettingsConstants.checkGPPExcludeAttributess(key)) {
					continue;
				}
				// Properties is written under the lowercase key 'properties' and never lands in
				// 'general'.
				if(key.equalsIgnoreCase("Properties") && object.get(key) instanceof JSONObject) {
					returnObject.put("properties",new JSONObject());
					// specialHandle describes the element that singlePreferenceElement is
					// building, so this branch also applies to a Properties key nested deeper in
					// the same element.
					if(specialHandle) {
						// The handler map is rebuilt and then cleared to null for every special
						// Properties block, under the lock that singlePreferenceElement holds.
						specialHandlePreferenceObject = new HashMap<>();
						initializeSpecialHandlerBlock();
						// The renderer writes straight into the fresh 'properties' object instead
						// of copying keys one by one.
						specialHandlePreferenceObject.get(specialHandlePreference).handleSpecialPreference(object.getJSONObject(key),returnObject.getJSONObject("properties"));
						specialHandlePreferenceObject = null;
					}else {
						// The 'properties' object has no 'general' key, so scalar attributes here
						// are written into it directly.
						getPropertyJSON(object.getJSONObject(key),returnObject.getJSONObject("properties"),object.getJSONObject(key).keys(),preferenceDataObject, preferenceDataValueObject);
					}
				}else if(object.get(key) instanceof JSONArray) {
					// stored as a raw list so it can be read back as an ArrayList below
					returnObject.put(key, (Object) new ArrayList<JSONObject>());
					((ArrayList<JSONObject>) returnObject.get(key)).add(new JSONObject());
					// The output list starts with one empty object. Each source entry is copied
					// into the last object and a new empty object is appended, so a source array
					// of 2 entries ends as a list of 3 with the last one empty.
					length = ((ArrayList<JSONObject>) returnObject.get(key)).size(); 
					for(inArray=0;inArray< ((JSONArray)object.get(key)).length(); inArray++) {
						// getJSONObject throws if a source entry is not an object, which ends the
						// whole key loop through the outer catch.
						getPropertyJSON(((JSONArray)object.get(key)).getJSONObject(inArray),((ArrayList<JSONObject>) returnObject.get(key)).get(length-1),((JSONArray)object.get(key)).getJSONObject(inArray).keys(),preferenceDataObject, preferenceDataValueObject);
						((ArrayList<JSONObject>) returnObject.get(key)).add(new JSONObject());
						length = ((ArrayList<JSONObject>) returnObject.get(key)).size();
					}
				}else if(object.get(key) instanceof JSONObject) {
					// Nested objects keep their key and get their own translated copy.
					returnObject.put(key, new JSONObject());
					getPropertyJSON(object.getJSONObject(key),returnObject.getJSONObject(key),object.getJSONObject(key).keys(),preferenceDataObject, preferenceDataValueObject);
				}else{
					if(returnObject.has("general")) {
						// The key is shown by its display name when one is known. The value is
						// swapped for its status text only when a status entry exists for it. A value
						// the XML parser made a number is looked up by its text.
						returnObject.getJSONObject("general").put(preferenceDataObject.has(key) ? preferenceDataObject.get(key).toString() : key,preferenceDataValueObject.has(key) && preferenceDataValueObject.getJSONObject(key).has(object.get(key).toString()) ? preferenceDataValueObject.getJSONObject(key).get(object.get(key).toString()) : object.get(key));
					}else {
						// Inside nested objects the translated key and value are stored directly
						// rather than under 'general'.
						returnObject.put(preferenceDataObject.has(key) ? preferenceDataObject.get(key).toString() : key, preferenceDataValueObject.has(key) && preferenceDataValueObject.getJSONObject(key).has(object.get(key).toString()) ? preferenceDataValueObject.getJSONObject(key).get(object.get(key).toString()) : object.get(key));
					}
				}
			}
		}catch(Exception e) {
			LogWriter.general.severe("getPropertyJSON exception "+e);
			e.printStackTrace();
		}
	}

	/**
	 * Returns the PREFERENCE_DATA object of the current entity, or an empty object when no row
	 * exists or the lookup throws. The failure log carries only the two ids.
	 */
	private static JSONObject getCurrentPreferenceData(Long domainId, String currentinfoId) {
		try {
			RowHelper row = BackupRetriever.getCurrentEntity(domainId, currentinfoId);
			if(row != null) {
				return row.getJSONObject("PREFERENCE_DATA");
			}
		} catch(Exception e) {
			LogWriter.general.severe(String.format("GpoPreferenceHandler.getCurrentPreferenceData domainId:%1$s objectId:%2$s", domainId, currentinfoId));
		}
		return new JSONObject();
	}

	/**
	 * Returns a two-entry array: index 0 is xmlData parsed by org.json's XML converter, and index
	 * 1 is the gpoAddRem value. The converter turns attributes into keys, repeated elements into
	 * arrays and numeric text into numbers. A missing key or bad XML is logged and the array is
	 * returned with fewer entries, so callers that index it then throw.
	 */
	public static JSONArray preferenceXMLHandler(JSONObject preferenceXMLString) {
		String changeData;
		JSONObject resultJSONObj;
		JSONArray resultJSON = new JSONArray();
		try {
			changeData = preferenceXMLString.getString("xmlData");
			resultJSONObj = XML.toJSONObject(changeData);
			resultJSON.put(resultJSONObj);
			resultJSON.put(preferenceXMLString.get("gpoAddRem"));
		}catch(Exception e) {
			LogWriter.general.severe("GpoPreferenceHandler preferenceXMLHandler failed "+e);
			e.printStackTrace();
		}
		return resultJSON;
	}

	/**
	 * Counts leaves by the same container-or-leaf rule as getStructuredPreference, so it matches
	 * the number of elements that method returns for the same input. For example,
	 * {A:{B:[{x},{y}]}} with options [A, B] counts 2.
	 */
	private static int getTotalCount(JSONObject insideObject, String[] options) {
		int count = 0;
		try {
			for(String option : options) {
				if(insideObject.has(option)) {
					Object json = insideObject.get(option);
					if(json instanceof JSONArray) {
						for(int i=0; i < ((JSONArray)json).length(); i++) {
							if(checkKeyInOptions(((JSONArray)json).getJSONObject(i), options)) {//key found in options
								count+=getTotalCount(((JSONArray)json).getJSONObject(i), options);
							}else {//last child
								count++;
							}
						}
					}else if(checkKeyInOptions((JSONObject)json, options)) {
						count+=getTotalCount((JSONObject)json, options);
					}else {
						count++;
					}
				}
			}
		} catch (Exception e) {
			LogWriter.general.severe("getTotalCount exception "+e);
			e.printStackTrace();
		}
		return count;
	}

	/**
	 * attributeId is the decimal preference type id, and preferenceString is the stored JSON
	 * holding xmlData and gpoAddRem. Any parse or lookup failure returns 0.
	 */
	public static int getPreferenceSettingsCount(String preferenceString, String attributeId) {
		int count = 0;
		try {
			int attributeMask = Integer.parseInt(attributeId);
			JSONObject preferenceXMLString = new JSONObject(preferenceString);
			JSONArray result = preferenceXMLHandler(preferenceXMLString);
			// Throws JSONException when the parsed XML lacks the root element for this type or the
			// handler result is short; that exception is logged without a stack trace.
			JSONObject preferenceObject = result.getJSONObject(0).getJSONObject(PreferenceSettingsConstants.getPreferenceSettingName(attributeMask));
			String preferenceAddOrRem = result.getString(1);
			String[] allPreferenceSettigs = PreferenceSettingsConstants.getPreferenceSettings(attributeMask);
			// The removal marker is compared case-insensitively with GpoAddRem.Rem; when it
			// matches, 0 is returned and the tree is not walked.
			if(preferenceAddOrRem.equalsIgnoreCase(GpoAddRem.Rem.toString()))
				return count;
			count = getTotalCount(preferenceObject, allPreferenceSettigs);
		} catch (JSONException e) {
			LogWriter.general.severe("GpoPreferenceHandler getPreferenceSettingsCount exception "+e);
		} catch (Exception e) {
			LogWriter.general.severe("GpoPreferenceHandler getPreferenceSettingsCount exception "+e);
			e.printStackTrace();
		}
		return count;
	}

	/**
	 * Registers the two custom Properties renderers, keyed by setting name, in
	 * specialHandlePreferenceObject, which must already be a map. Each renderer reads integer
	 * flags and strings from the Properties object and writes localized labels with 'Enabled' or a
	 * localized choice. getInt or getString throws on a missing key, and the catch inside each
	 * renderer then leaves the remaining labels unwritten.
	 */
	private static void initializeSpecialHandlerBlock() {
		try {
			specialHandlePreferenceObject.put("GlobalFolderOptions", (object, returnObject) -> {
				try{
				// The bundle for the default locale is fetched on every call of the renderer.
				RmpResourceBundle resBundle = ResourceBundleMgr.getInstance().getBundle(I18NUtil.getDefaultLocale());
				if(object.getInt("fullPath") == 1) {
					returnObject.put(resBundle.getString("rmp.adAttr.gpp.folder_options_display_full_title_path"),"Enabled");
				}
				if(object.getInt("fullPathAddress") == 1) {
					returnObject.put(resBundle.getString("rmp.adAttr.gpp.folder_options_display_full_address_path"),"Enabled");
				}
				if(object.getInt("friendlyTree") == 1) {
					returnObject.put(resBundle.getString("rmp.adAttr.gpp.folder_options_display_folder_view"),"Enabled");
				}
				if(object.getInt("folderContentsInfoTip") == 1) {
					returnObject.put(resBundle.getString("rmp.adAttr.gpp.folder_options_display_file_size"),"Enabled");
				}
				if(object.getInt("showInfoTip") == 1) {
					returnObject.put(resBundle.getString("rmp.adAttr.gpp.folder_options_show_popup"),"Enabled");
				}
				if(object.getInt("disableThumbnailCache") == 1) {
					returnObject.put(resBundle.getString("rmp.adAttr.gpp.folder_options_not_cache"),"Enabled");
				}
				if(object.getInt("persistBrowsers") == 1) {
					returnObject.put(resBundle.getString("rmp.adAttr.gpp.folder_options_restore_pre_folder"),"Enabled");
				}
				// This label needs both webViewBarricade and fullPathAddress set to 1.
				if(object.getInt("webViewBarricade") == 1 && object.getInt("fullPathAddress") == 1) {
					returnObject.put(resBundle.getString("rmp.adAttr.gpp.folder_options_display_contents"),"Enabled");
				}
				if(object.getInt("separateProcess") == 1) {
					returnObject.put(resBundle.getString("rmp.adAttr.gpp.folder_options_launch_folder"),"Enabled");
				}
				if(object.getInt("forceGuest") == 1) {
					returnObject.put(resBundle.getString("rmp.adAttr.gpp.folder_options_use_simple_file"),"Enabled");
				}
				if(object.getInt("showCompColor") == 1) {
					returnObject.put(resBundle.getString("rmp.adAttr.gpp.folder_options_show_encrypt_file"),"Enabled");
				}
				if(object.getInt("hideFileExt") == 1) {
					returnObject.put(resBundle.getString("rmp.adAttr.gpp.folder_options_hide_extn"),"Enabled");
				}
				// Read the flags as (showControlPanel, classicViewState, showSuperHidden,
				// noNetCrawling). The chain amounts to this: each flag that is 0 adds one label.
				// noNetCrawling adds auto-search, showSuperHidden adds hide-protected-files,
				// classicViewState adds remember-view and showControlPanel adds control-panel. For
				// example, (1,0,0,1) hits the branch that adds hide-protected-files and
				// remember-view. With all four at 1, no branch matches and no label is added.
				if(object.getInt("showControlPanel") == 1 && object.getInt("classicViewState") == 1 && object.getInt("showSuperHidden") == 1 && object.getInt("noNetCrawling") == 0) {
					returnObject.put(resBundle.getString("rmp.adAttr.gpp.folder_options_auto_search"),"Enabled");
				}else if(object.getInt("showControlPanel") == 1 && object.getInt("classicViewState") == 1 && object.getInt("showSuperHidden") == 0 && object.getInt("noNetCrawling") == 1) {
					returnObject.put(resBundle.getString("rmp.adAttr.gpp.folder_options_hide_protected_os_files"),"Enabled");
				}else if(object.getInt("showControlPanel") == 1 && object.getInt("classicViewState") == 0 && object.getInt("showSuperHidden") == 1 && object.getInt("noNetCrawling") == 1) {
					returnObject.put(resBundle.getString("rmp.adAttr.gpp.folder_options_remember_folder_view"),"Enabled");
				}else if(object.getInt("showControlPanel") == 0 && object.getInt("classicViewState") == 1 && object.getInt("showSuperHidden") == 1 && object.getInt("noNetCrawling") == 1) {
					returnObject.put(resBundle.getString("rmp.adAttr.gpp.folder_options_show_control_panel"),"Enabled");
				}else if(object.getInt("showControlPanel") == 1 && object.getInt("classicViewState") == 1 && object.getInt("showSuperHidden") == 0 && object.getInt("noNetCrawling") == 0) {
					returnObject.put(resBundle.getString("rmp.adAttr.gpp.folder_options_auto_search"),"Enabled");
					returnObject.put(resBundle.getString("rmp.adAttr.gpp.folder_options_hide_protected_os_files"),"Enabled");
				}else if(object.getInt("showControlPanel") == 1 && object.getInt("classicViewState") == 0 && object.getInt("showSuperHidden") == 1 && object.getInt("noNetCrawling") == 0) {
					returnObject.put(resBundle.getString("rmp.adAttr.gpp.folder_options_auto_search"),"Enabled");
					returnObject.put(resBundle.getString("rmp.adAttr.gpp.folder_options_remember_folder_view"),"Enabled");
				}else if(object.getInt("showControlPanel") == 0 && object.getInt("classicViewState") == 1 && object.getInt("showSuperHidden") == 1 && object.getInt("noNetCrawling") == 0) {
					returnObject.put(resBundle.getString("rmp.adAttr.gpp.folder_options_auto_search"),"Enabled");
					returnObject.put(resBundle.getString("rmp.adAttr.gpp.folder_options_show_control_panel"),"Enabled");
				}else if(object.getInt("showControlPanel") == 1 && object.getInt("classicViewState") == 0 && object.getInt("showSuperHidden") == 0 && object.getInt("noNetCrawling") == 1) {
					returnObject.put(resBundle.getString("rmp.adAttr.gpp.folder_options_hide_protected_os_files"),"Enabled");
					returnObject.put(resBundle.getString("rmp.adAttr.gpp.folder_options_remember_folder_view"),"Enabled");
				}else if(object.getInt("showControlPanel") == 0 && object.getInt("classicViewState") == 1 && object.getInt("showSuperHidden") == 0 && object.getInt("noNetCrawling") == 1) {
					returnObject.put(resBundle.getString("rmp.adAttr.gpp.folder_options_hide_protected_os_files"),"Enabled");
					returnObject.put(resBundle.getString("rmp.adAttr.gpp.folder_options_show_control_panel"),"Enabled");
				}else if(object.getInt("showControlPanel") == 0 && object.getInt("classicViewState") == 0 && object.getInt("showSuperHidden") == 1 && object.getInt("noNetCrawling") == 1) {
					returnObject.put(resBundle.getString("rmp.adAttr.gpp.folder_options_remember_folder_view"),"Enabled");
					returnObject.put(resBundle.getString("rmp.adAttr.gpp.folder_options_show_control_panel"),"Enabled");
				}else if(object.getInt("showControlPanel") == 1 && object.getInt("classicViewState") == 0 && object.getInt("showSuperHidden") == 0 && object.getInt("noNetCrawling") == 0) {
					returnObject.put(resBundle.getString("rmp.adAttr.gpp.folder_options_auto_search"),"Enabled");
					returnObject.put(resBundle.getString("rmp.adAttr.gpp.folder_options_hide_protected_os_files"),"Enabled");
					returnObject.put(resBundle.getString("rmp.adAttr.gpp.folder_options_remember_folder_view"),"Enabled");
				}else if(object.getInt("showControlPanel") == 0 && object.getInt("classicViewState") == 1 && object.getInt("showSuperHidden") == 0 && object.getInt("noNetCrawling") == 0) {
					returnObject.put(resBundle.getString("rmp.adAttr.gpp.folder_options_auto_search"),"Enabled");
					returnObject.put(resBundle.getString("rmp.adAttr.gpp.folder_options_hide_protected_os_files"),"Enabled");
					returnObject.put(resBundle.getString("rmp.adAttr.gpp.folder_options_show_control_panel"),"Enabled");
				}else if(object.getInt("showControlPanel") == 0 && object.getInt("classicViewState") == 0 && object.getInt("showSuperHidden") == 1 && object.getInt("noNetCrawling") == 0) {
					returnObject.put(resBundle.getString("rmp.adAttr.gpp.folder_options_auto_search"),"Enabled");
					returnObject.put(resBundle.getString("rmp.adAttr.gpp.folder_options_remember_folder_view"),"Enabled");
					returnObject.put(resBundle.getString("rmp.adAttr.gpp.folder_options_show_control_panel"),"Enabled");
				}else if(object.getInt("showControlPanel") == 0 && object.getInt("classicViewState") == 0 && object.getInt("showSuperHidden") == 0 && object.getInt("noNetCrawling") == 1) {
					returnObject.put(resBundle.getString("rmp.adAttr.gpp.folder_options_hide_protected_os_files"),"Enabled");
					returnObject.put(resBundle.getString("rmp.adAttr.gpp.folder_options_remember_folder_view"),"Enabled");
					returnObject.put(resBundle.getString("rmp.adAttr.gpp.folder_options_show_control_panel"),"Enabled");
				}else if(object.getInt("showControlPanel") == 0 && object.getInt("classicViewState") == 0 && object.getInt("showSuperHidden") == 0 && object.getInt("noNetCrawling") == 0) {
					returnObject.put(resBundle.getString("rmp.adAttr.gpp.folder_options_auto_search"),"Enabled");
					returnObject.put(resBundle.getString("rmp.adAttr.gpp.folder_options_hide_protected_os_files"),"Enabled");
					returnObject.put(resBundle.getString("rmp.adAttr.gpp.folder_options_remember_folder_view"),"Enabled");
					returnObject.put(resBundle.getString("rmp.adAttr.gpp.folder_options_show_control_panel"),"Enabled");
				}
				// Any value other than SHOW, in any letter case, selects the do-not-show label.
				if(object.getString("hidden").equalsIgnoreCase("SHOW")) {
					returnObject.put(resBundle.getString("rmp.adAttr.gpp.folder_options_hidden_files_folders"),resBundle.getString("rmp.adAttr.gpp.folder_options_show_files_folders"));
				}else {
					returnObject.put(resBundle.getString("rmp.adAttr.gpp.folder_options_hidden_files_folders"),resBundle.getString("rmp.adAttr.gpp.folder_options_not_show_files_folders"));
				}
				}catch(Exception e) {
					LogWriter.general.severe("initializeSpecialHandlerBlock  GlobalFolderOptions exception "+e);
					e.printStackTrace();
				}
			});
			// Second renderer, following the same pattern with its own flag set plus a list-view
			// typing choice.
			specialHandlePreferenceObject.put("GlobalFolderOptionsVista", (object, returnObject) -> {
				try {
				RmpResourceBundle resBundle = ResourceBundleMgr.getInstance().getBundle(I18NUtil.getDefaultLocale());
				if(object.getInt("fullPath") == 1) {
					returnObject.put(resBundle.getString("rmp.adAttr.gpp.folder_options_display_full_path_classic"),"Enabled");
				}
				if(object.getInt("useCheckBoxes") == 1) {
					returnObject.put(resBundle.getString("rmp.adAttr.gpp.folder_options_use_checkbox"),"Enabled");
				}
				if(object.getInt("showPreviewHandlers") == 1) {
					returnObject.put(resBundle.getString("rmp.adAttr.gpp.folder_options_show_pre_handlers"),"Enabled");
				}
				if(object.getInt("showInfoTip") == 1) {
					returnObject.put(resBundle.getString("rmp.adAttr.gpp.folder_options_show_popup"),"Enabled");
				}
				if(object.getInt("separateProcess") == 1) {
					returnObject.put(resBundle.getString("rmp.adAttr.gpp.folder_options_launch_folder"),"Enabled");
				}
				if(object.getInt("persistBrowsers") == 1) {
					returnObject.put(resBundle.getString("rmp.adAttr.gpp.folder_options_restore_pre_folder"),"Enabled");
				}
				if(object.getInt("useSharingWizard") == 1) {
					returnObject.put(resBundle.getString("rmp.adAttr.gpp.folder_options_use_share_wiz"),"Enabled");
				}
				if(object.getInt("alwaysShowIcons") == 1) {
					returnObject.put(resBundle.getString("rmp.adAttr.gpp.folder_options_always_show_icon"),"Enabled");
				}
				if(object.getInt("displaySimpleFolders") == 1) {
					returnObject.put(resBundle.getString("rmp.adAttr.gpp.folder_options_display_simple_folder"),"Enabled");
				}
				if(object.getInt("displayIconThumb") == 1) {
					returnObject.put(resBundle.getString("rmp.adAttr.gpp.folder_options_display_file_icons"),"Enabled");
				}
				if(object.getInt("displayFileSize") == 1) {
					returnObject.put(resBundle.getString("rmp.adAttr.gpp.folder_options_display_file_size"),"Enabled");
				}
				if(object.getInt("alwaysShowMenus") == 1) {
					returnObject.put(resBundle.getString("rmp.adAttr.gpp.folder_options_always_show_menu"),"Enabled");
				}
				if(object.getInt("showCompColor") == 1) {
					returnObject.put(resBundle.getString("rmp.adAttr.gpp.folder_options_show_encrypt_file"),"Enabled");
				}
				if(object.getInt("hideFileExt") == 1) {
					returnObject.put(resBundle.getString("rmp.adAttr.gpp.folder_options_hide_extn"),"Enabled");
				}
				// Same pattern over three flags. showDriveLetter 0 adds the drive-letters label,
				// showSuperHidden 0 adds hide-protected-files and classicViewState 0 adds
				// remember-view; all three at 1 add nothing.
				if(object.getInt("showDriveLetter") == 1 && object.getInt("showSuperHidden") == 1 && object.getInt("classicViewState") == 0) {
					returnObject.put(resBundle.getString("rmp.adAttr.gpp.folder_options_remember_folder_view"),"Enabled");
				}else if(object.getInt("showDriveLetter") == 1 && object.getInt("showSuperHidden") == 0 && object.getInt("classicViewState") == 1) {
					returnObject.put(resBundle.getString("rmp.adAttr.gpp.folder_options_hide_protected_os_files"),"Enabled");
				}else if(object.getInt("showDriveLetter") == 0 && object.getInt("showSuperHidden") == 1 && object.getInt("classicViewState") == 1) {
					returnObject.put(resBundle.getString("rmp.adAttr.gpp.folder_options_show_drive_letters"),"Enabled");
				}else if(object.getInt("showDriveLetter") == 1 && object.getInt("showSuperHidden") == 0 && object.getInt("classicViewState") == 0) {
					returnObject.put(resBundle.getString("rmp.adAttr.gpp.folder_options_remember_folder_view"),"Enabled");
					returnObject.put(resBundle.getString("rmp.adAttr.gpp.folder_options_hide_protected_os_files"),"Enabled");
				}else if(object.getInt("showDriveLetter") == 0 && object.getInt("showSuperHidden") == 1 && object.getInt("classicViewState") == 0) {
					returnObject.put(resBundle.getString("rmp.adAttr.gpp.folder_options_remember_folder_view"),"Enabled");
					returnObject.put(resBundle.getString("rmp.adAttr.gpp.folder_options_show_drive_letters"),"Enabled");
				}else if(object.getInt("showDriveLetter") == 0 && object.getInt("showSuperHidden") == 0 && object.getInt("classicViewState") == 1) {
					returnObject.put(resBundle.getString("rmp.adAttr.gpp.folder_options_hide_protected_os_files"),"Enabled");
					returnObject.put(resBundle.getString("rmp.adAttr.gpp.folder_options_show_drive_letters"),"Enabled");
				}else if(object.getInt("showDriveLetter") == 0 && object.getInt("showSuperHidden") == 0 && object.getInt("classicViewState") == 0) {
					returnObject.put(resBundle.getString("rmp.adAttr.gpp.folder_options_remember_folder_view"),"Enabled");
					returnObject.put(resBundle.getString("rmp.adAttr.gpp.folder_options_hide_protected_os_files"),"Enabled");
					returnObject.put(resBundle.getString("rmp.adAttr.gpp.folder_options_show_drive_letters"),"Enabled");
				}
				if(object.getString("hidden").equalsIgnoreCase("SHOW")) {
					returnObject.put(resBundle.getString("rmp.adAttr.gpp.folder_options_hidden_files_folders"),resBundle.getString("rmp.adAttr.gpp.folder_options_show_files_folders"));
				}else {
					returnObject.put(resBundle.getString("rmp.adAttr.gpp.folder_options_hidden_files_folders"),resBundle.getString("rmp.adAttr.gpp.folder_options_not_show_files_folders"));
				}
				// AUTO, in any letter case, selects the auto-type label; any other value selects
				// the select-typed-item label.
				if(object.getString("listViewTyping").equalsIgnoreCase("AUTO")) {
					returnObject.put(resBundle.getString("rmp.adAttr.gpp.folder_options_typing_list_view"),resBundle.getString("rmp.adAttr.gpp.folder_options_auto_type_search"));
				}else {
					returnObject.put(resBundle.getString("rmp.adAttr.gpp.folder_options_typing_list_view"),resBundle.getString("rmp.adAttr.gpp.folder_options_select_typed_item"));
				}
				}catch(Exception e) {
					LogWriter.general.severe("initializeSpecialHandlerBlock  GlobalFolderOptionsVista exception "+e);
					e.printStackTrace();
				}
			});

		}catch(Exception e) {
			LogWriter.general.severe("getPropertyJSON exception "+e);
			e.printStackTrace();
		}
	}

	/**
	 * True when any of the four preference-extension lists is non-empty, which is when
	 * updatePreferenceExtension and addRemoveGroupPolicyExtensionPath have entries to apply.
	 */
	public boolean updatePreferenceExtensionRequired() {
		return !policyModifier.addPrefMachineExtension.isEmpty() || !policyModifier.removePrefMachineExtension.isEmpty() || !policyModifier.addPrefUserExtension.isEmpty() || !policyModifier.removePrefUserExtension.isEmpty();
	}

	/**
	 * Rebuilds a MachineExtensionGuids or UserExtensionGuids element. The first bracketed group of
	 * the CDATA content, without brackets, becomes the single list, and everything after its first
	 * ']' becomes the pair list. For example, '[{Z}{A}][{B}{C}]' gives single '{Z}{A}' and pair
	 * '[{B}{C}]', while empty input gives two empty lists. The result joins the open tag, the
	 * bracketed single list or a lone space, the pair list and the close tag.
	 */
	public String updatePreferenceExtension(String extensionString, boolean isMachine) {
		String modifiedExtension = null;
		// +9 skips the nine characters of '<![CDATA['. The last ']]' belongs to the CDATA end, so
		// a group's closing bracket just before it stays in the content.
		String originalExtension = extensionString.equalsIgnoreCase("") ? "" : extensionString.substring(extensionString.indexOf("<![CDATA[")+9, extensionString.lastIndexOf("]]")).trim();
		String singleExtensionGuids = originalExtension.equalsIgnoreCase("") ? "" : originalExtension.substring(originalExtension.indexOf("[")+1, originalExtension.indexOf("]")).trim();
		String pairExtensionGuids = originalExtension.equalsIgnoreCase("") ? "" : originalExtension.substring(originalExtension.indexOf("]")+1);
		// The all-zero GUID is kept in the single list and is appended when absent, including for
		// empty input.
		if(!singleExtensionGuids.contains("{00000000-0000-0000-0000-000000000000}"))
			singleExtensionGuids+="{00000000-0000-0000-0000-000000000000}";
		if(isMachine) {
			if(!policyModifier.addPrefMachineExtension.isEmpty()) {
				// Additions run before removals, so a name listed in both ends up removed.
				singleExtensionGuids = addRemovePreferenceExtensions(policyModifier.addPrefMachineExtension,singleExtensionGuids,true);
				pairExtensionGuids = addRemovePairPreferenceExtensions(policyModifier.addPrefMachineExtension,pairExtensionGuids,true);
			}
			if(!policyModifier.removePrefMachineExtension.isEmpty()) {
				singleExtensionGuids = addRemovePreferenceExtensions(policyModifier.removePrefMachineExtension,singleExtensionGuids,false);
				pairExtensionGuids = addRemovePairPreferenceExtensions(policyModifier.removePrefMachineExtension,pairExtensionGuids,false);
			}
			// A single list holding only the all-zero GUID, or one reduced to a space, is written
			// as one space with no brackets; otherwise it is wrapped in brackets.
			singleExtensionGuids = singleExtensionGuids.equalsIgnoreCase("{00000000-0000-0000-0000-000000000000}") || singleExtensionGuids.equalsIgnoreCase(" ") ? " " : "["+singleExtensionGuids+"]";
			modifiedExtension = machineExtGuidOpenTag+singleExtensionGuids+pairExtensionGuids+machineExtGuidCloseTag;
		}else {
			if(!policyModifier.addPrefUserExtension.isEmpty()) {
				singleExtensionGuids = addRemovePreferenceExtensions(policyModifier.addPrefUserExtension,singleExtensionGuids,true);
				pairExtensionGuids = addRemovePairPreferenceExtensions(policyModifier.addPrefUserExtension,pairExtensionGuids,true);
			}
			if(!policyModifier.removePrefUserExtension.isEmpty()) {
				singleExtensionGuids = addRemovePreferenceExtensions(policyModifier.removePrefUserExtension,singleExtensionGuids,false);
				pairExtensionGuids = addRemovePairPreferenceExtensions(policyModifier.removePrefUserExtension,pairExtensionGuids,false);
			}
			singleExtensionGuids = singleExtensionGuids.equalsIgnoreCase("{00000000-0000-0000-0000-000000000000}") || singleExtensionGuids.equalsIgnoreCase(" ") ? " " : "["+singleExtensionGuids+"]";
			modifiedExtension = userExtGuidOpenTag+singleExtensionGuids+pairExtensionGuids+userExtGuidCloseTag;
		}
		return modifiedExtension;
	}

	/**
	 * Adding appends each name's GUID text with no check for one already present; removing deletes
	 * every occurrence with String.replace. A result equal to the all-zero GUID alone becomes a
	 * single space.
	 */
	private String addRemovePreferenceExtensions(ArrayList extensionsRequired, String singleExtensionGuids, boolean isAdd) {
		Iterator iterator = extensionsRequired.iterator();
		if(isAdd) {
			while(iterator.hasNext()) {
				singleExtensionGuids+=PreferenceSettingsConstants.getSingleGuidExtension(iterator.next().toString());
			}
		}else {
			while(iterator.hasNext()) {
				singleExtensionGuids=singleExtensionGuids.replace(PreferenceSettingsConstants.getSingleGuidExtension(iterator.next().toString()),"");
			}
		}
		if(singleExtensionGuids.equalsIgnoreCase("{00000000-0000-0000-0000-000000000000}")) {
			singleExtensionGuids = " ";
		}
		return singleExtensionGuids;
	}

	/**
	 * Works the same way on the pair list, but without the single-space collapse.
	 */
	private String addRemovePairPreferenceExtensions(ArrayList extensionsRequired, String pairExtensionGuids,boolean isAdd) {
		Iterator iterator = extensionsRequired.iterator();
		if(isAdd) {
			while(iterator.hasNext()) {
				pairExtensionGuids+=PreferenceSettingsConstants.getPairGuidExtension(iterator.next().toString());
			}
		}else {
			while(iterator.hasNext()) {
				pairExtensionGuids=pairExtensionGuids.replace(PreferenceSettingsConstants.getPairGuidExtension(iterator.next().toString()),"");
			}
		}
		return pairExtensionGuids;
	}

	/**
	 * Builds the GPO's sysvol root in two forms, after an opening quote. For example, dcName dc1,
	 * domainName dom and gpoId X give \\DC1\sysvol\dom\Policies\{X} and
	 * \\DC1.dom\sysvol\dom\Policies\{X}.
	 */
	public String addRemoveGroupPolicyExtensionPath(String extension) {
		String gpoSourcePath1 = "\"\\\\"+gpoProp.dcName.toUpperCase()+"\\sysvol\\"+gpoProp.domainName+"\\Policies\\{"+gpoId+"}";
		String gpoSourcePath2 = "\"\\\\"+gpoProp.dcName.toUpperCase()+"."+gpoProp.domainName+"\\sysvol\\"+gpoProp.domainName+"\\Policies\\{"+gpoId+"}";
		String machineSourcePath1 = gpoSourcePath1+machinePreference;
		String userSourcePath1 = gpoSourcePath1+userPreference;
		String machineSourcePath2 = gpoSourcePath2+machinePreference;
		String userSourcePath2 = gpoSourcePath2+userPreference;
		String machineBackupLocation = machineSysvol;
		String userBackupLocation = userSysvol;
		// Order is machine additions, user additions, machine removals, user removals; each step
		// works on the text the previous step left.
		extension = policyModifier.addPrefMachineExtension.isEmpty() ? extension : validateAndUpdateExtensions(policyModifier.addPrefMachineExtension, extension,true,machineFSPath,machineSourcePath1,machineSourcePath2,machineBackupLocation);
		extension = policyModifier.addPrefUserExtension.isEmpty() ? extension : validateAndUpdateExtensions(policyModifier.addPrefUserExtension, extension,true,userFSPath,userSourcePath1,userSourcePath2,userBackupLocation);
		extension = policyModifier.removePrefMachineExtension.isEmpty() ? extension : validateAndUpdateExtensions(policyModifier.removePrefMachineExtension, extension,false,machineFSPath,machineSourcePath1,machineSourcePath2,machineBackupLocation);
		extension = policyModifier.removePrefUserExtension.isEmpty() ? extension : validateAndUpdateExtensions(policyModifier.removePrefUserExtension, extension,false,userFSPath,userSourcePath1,userSourcePath2,userBackupLocation);
		return extension;
	}

	/**
	 * For each preference name P, builds the Dir and File entries for both root forms. The Dir
	 * points at ...\Preferences\P and the File at ...\Preferences\P\P.xml, each with bkp:Path,
	 * bkp:SourceExpandedPath and bkp:Location values.
	 */
	private String validateAndUpdateExtensions(ArrayList preferenceList, String extension, boolean add, String backupPath, String sourcePath1, String sourcePath2, String backupLocation) {
		String prefName,fsObjDir1;String fsObjFile1; String fsObjDir2; String fsObjFile2;
		Iterator iterator = preferenceList.iterator();
		while(iterator.hasNext()) {
			prefName = iterator.next().toString();
			fsObjDir1 = fsObjDirTag+" "+backupPathTag+backupPath+"\\"+prefName+"\" "+backupSrcExpandedPathTag+sourcePath1+"\\"+prefName+"\" "+backupLocationTag+backupLocation+"\\"+prefName+"\"/>";
			fsObjFile1 = fsObjFileTag+" "+backupPathTag+backupPath+"\\"+prefName+"\\"+prefName+".xml\" "+backupSrcExpandedPathTag+sourcePath1+"\\"+prefName+"\\"+prefName+".xml\" "+backupLocationTag+backupLocation+"\\"+prefName+"\\"+prefName+".xml\"/>";
			fsObjDir2 = fsObjDirTag+" "+backupPathTag+backupPath+"\\"+prefName+"\" "+backupSrcExpandedPathTag+sourcePath2+"\\"+prefName+"\" "+backupLocationTag+backupLocation+"\\"+prefName+"\"/>";
			fsObjFile2 = fsObjFileTag+" "+backupPathTag+backupPath+"\\"+prefName+"\\"+prefName+".xml\" "+backupSrcExpandedPathTag+sourcePath2+"\\"+prefName+"\\"+prefName+".xml\" "+backupLocationTag+backupLocation+"\\"+prefName+"\\"+prefName+".xml\"/>";
			if(add) {
				// In add mode, a Dir entry found without its File entry is removed first, checking
				// the short-name form before the domain-qualified form. The text is then cut at
				// the first ending tag, and the domain-qualified Dir and File are appended before
				// the tag.
				if(extension.toLowerCase().contains(fsObjDir1.toLowerCase())) {
					if(!extension.toLowerCase().contains(fsObjFile1.toLowerCase())) {
						// (?i) with Pattern.quote makes the replacement a literal,
						// case-insensitive match, in line with the lowercase contains checks; the
						// paths hold backslashes and braces that would otherwise be read as regex
						// syntax.
						extension = extension.replaceAll("(?i)"+Pattern.quote(fsObjDir1),"");
					}
				}else if(extension.toLowerCase().contains(fsObjDir2.toLowerCase())) {
					if(!extension.toLowerCase().contains(fsObjFile2.toLowerCase())) {
						extension = extension.replaceAll("(?i)"+Pattern.quote(fsObjDir2),"");
					}
				}
				// indexOf returns -1 when the ending tag is absent, and substring then throws.
				// Anything after the first ending tag is dropped before the tag is added back.
				extension = extension.substring(0,extension.indexOf(extensionEndingTag));
				extension = extension+fsObjDir2+fsObjFile2+extensionEndingTag;
			}else {
				// In remove mode the short-name form is tried first. When its File entry is
				// present, the Dir and File are removed as one adjacent Dir-then-File run;
				// otherwise only the Dir is removed.
				if(extension.toLowerCase().contains(fsObjDir1.toLowerCase())) {
					if(extension.toLowerCase().contains(fsObjFile1.toLowerCase())) {
						extension = extension.replaceAll("(?i)"+Pattern.quote(fsObjDir1+fsObjFile1),"");
					}else {
						extension = extension.replaceAll("(?i)"+Pattern.quote(fsObjDir1),"");
					}
				}else if(extension.toLowerCase().contains(fsObjDir2.toLowerCase())) {
					if(extension.toLowerCase().contains(fsObjFile2.toLowerCase())) {
						extension = extension.replaceAll("(?i)"+Pattern.quote(fsObjDir2+fsObjFile2),"");
					}else {
						extension = extension.replaceAll("(?i)"+Pattern.quote(fsObjDir2),"");
					}
				}
			}
		}
		return extension;
	}
}
