/*
 * Turns a request's JSON parameters into one set of search settings for explorer queries:
 * mailboxes, folder, paging, sort order, item selection, filters and totals. All parsing happens
 * in the constructor, and the steps depend on order: folderType is normalised before the sort
 * logic reads it, afterKey is built before its sort component is filled in, and reverseSearch
 * flips isAscending only after the explicit or default order is chosen. Required keys such as
 * backupId, backupIdentifier, folderType and advancedSearch throw when absent. That exception is
 * caught and logged, leaving every later field at its default.
 */
package com.calvodex.rmp.office365.explorer;

import com.calvodex.me.util.JSONArrayUtil;
import com.calvodex.rmp.common.LogWriter;
import com.calvodex.rmp.util.GeneralUtil;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class SearchFilter {
    boolean forRestore;
    boolean restorePreview;
    ArrayList<Long> mailboxes = new ArrayList<>();
    long backupId;
    long backupIdentifier;
    String parentId = null;
    String folderType;
    /**
     * Composite paging key holding BY_ITEM_ID and optionally BY_SORT_FIELD; stays null when no
     * afterKey is supplied.
     */
    Map<String, Object> afterKey = null;
    Integer pageNo = null;
    /**
     * Offset derived from pageNo and size; null when no pageNo was sent.
     */
    Integer from = null;
    Integer size = null;
    String sortField;
    /**
     * Sort value used for items without the sort field: "" for keyword, text or taskStatus fields,
     * 0 for date or percent fields, otherwise null.
     */
    Object missingObject = null;
    boolean isAscending;
    boolean reverseSearch = false;
    /**
     * At most one of selectedItems and unselectedItems is set; selectedItems wins when both are
     * sent.
     */
    ArrayList<String> selectedItems = null;
    ArrayList<String> unselectedItems = null;
    JSONArray filter = null;
    boolean advancedSearch;
    JSONArray includeFields = null;
    boolean needSum = false;
    boolean needTotal = true;
    boolean needOnlyTotal = false;
    long totalHits = 0;
    String sumField = null;
    boolean includeOnlyChangesAtBackupPoint = false;
    JSONObject mailboxSpecificBackupIdentifiers = new JSONObject();

    public SearchFilter(JSONObject params){
        try {
            backupId = params.getLong("backupId");
            backupIdentifier = params.getLong("backupIdentifier");
            forRestore = params.has("forRestore") && params.getBoolean("forRestore");
            restorePreview = params.has("restorePreview") && params.getBoolean("restorePreview");
            // mailbox ids
            if (params.has("mailboxId")) {
                // mailboxId may be a JSON array or a single value; the single value goes through
                // toString, so a number or a numeric string both parse.
                if (params.get("mailboxId") instanceof JSONArray) {
                    this.mailboxes.addAll(Arrays.asList(JSONArrayUtil.toLongArray(params.getJSONArray("mailboxId"))));
                } else {
                    this.mailboxes.add(Long.parseLong(params.get("mailboxId").toString()));
                }
            } else {
                // Without mailboxId, the mailbox list is looked up from the backup, and then
                // advmbxIds and mustQuery become required.
                mailboxes.addAll(Arrays.asList(JSONArrayUtil.toLongArray(O365ExplorerServer.getMailboxes(backupId, backupIdentifier, true, JSONArrayUtil.toLongArrayList(params.getJSONArray("advmbxIds")), params.getBoolean("mustQuery")))));
            }
            // parentId
            if (params.has("parentId")) {
                parentId = URLDecoder.decode(GeneralUtil.replaceChar(params, "parentId"),"utf-8");
            }
            // FolderType
            folderType = String.valueOf(params.getString("folderType"));
            // Folder types outside knownFolderTypes become "Unknown", which then takes the same
            // sorting branch as "Mail".
            if (!MailboxExplorerConstants.knownFolderTypes.contains(folderType)) {
                folderType = "Unknown";
            }
            // AfterKey
            if (params.has("afterKey") && params.get("afterKey") instanceof JSONObject) {
                JSONObject afterKeyObj = params.getJSONObject("afterKey");
                // An afterKey without BY_ITEM_ID becomes an empty map, which the sort-field fill
                // below skips because it checks isEmpty.
                if (afterKeyObj.has("BY_ITEM_ID")) {
                    afterKey = new HashMap<>();
                    if (afterKeyObj.has("BY_SORT_FIELD")) {
                        // Only string sort values are URL-decoded; numeric ones, such as dates,
                        // are stored unchanged.
                        afterKey.put("BY_SORT_FIELD", (afterKeyObj.get("BY_SORT_FIELD") instanceof String) ? URLDecoder.decode(GeneralUtil.replaceChar(afterKeyObj, "BY_SORT_FIELD"), "utf-8") : afterKeyObj.get("BY_SORT_FIELD"));
                    }
                    afterKey.put("BY_ITEM_ID", URLDecoder.decode(GeneralUtil.replaceChar(afterKeyObj, "BY_ITEM_ID"), "utf-8"));
                } else {
                    afterKey = new HashMap<>();
                }
            } else if (params.has("afterKey") && params.get("afterKey") instanceof HashMap) {
                // A HashMap already stored under afterKey is reused as is, without decoding.
                this.afterKey = (HashMap) params.get("afterKey");
            }
            // pageNo
            if (params.has("pageNo")) {
                this.pageNo = params.getInt("pageNo");
                // Pages are zero-based: pageNo 2 with size 25 gives from = 50. size is required
                // whenever pageNo is present.
                from = params.getInt("pageNo") * params.getInt("size");
                size = params.getInt("size");
            }
            // sortField & isAscending
            if (folderType.equalsIgnoreCase("Mail") || folderType.equalsIgnoreCase("Unknown")) {
                if (params.has("sortField")) {
                    sortField = params.getString("sortField");
                    // The UI's "Folder" column is sorted on the stored PARENT_FOLDER_NAME field.
                    if(sortField.equalsIgnoreCase("Folder")){
                        sortField = "PARENT_FOLDER_NAME";
                    }
                    else if (MailboxExplorerConstants.fieldsSearchType.has(sortField)) {
                        String fieldType = MailboxExplorerConstants.fieldsSearchType.getString(sortField);
                        if (fieldType.equalsIgnoreCase("keyword") || fieldType.equalsIgnoreCase("text") || fieldType.equalsIgnoreCase("taskStatus")) {
                            missingObject = "";
                        } else if (fieldType.equalsIgnoreCase("date") || fieldType.equalsIgnoreCase("percent")) {
                            missingObject = 0;
                        }
                    }
                    isAscending = params.getBoolean("isAscending");
                } else if (!forRestore) {
                    // Outside restores, the folder's default sort comes from fieldDetails;
                    // getJSONObject throws if there is no entry for this folderType.
                    JSONObject fieldDetails = MailboxExplorerConstants.fieldDetails.getJSONObject(folderType);
                    sortField = fieldDetails.getString("sortField");
                    isAscending = fieldDetails.getBoolean("isAscending");
                }
                // When paging from a key with no sort value, missingObject is filled in so the key
                // has both components, e.g. 0 for a date sort field.
                if (!forRestore && afterKey != null && !afterKey.isEmpty() && !afterKey.containsKey("BY_SORT_FIELD")) {
                    afterKey.put("BY_SORT_FIELD", missingObject);
                }
            }
            //reverseSearch
            if (params.has("reverseSearch")) {
                reverseSearch = params.getBoolean("reverseSearch");
            }
            // reverse search flips the sort order
            if (reverseSearch) {
                // Applies to explicit and default orders alike: a default ascending order becomes
                // descending when reverseSearch is true.
                isAscending = !isAscending;
            }
            // selectedItems
            if (params.has("selectedItems")) {
                // Accepts either a JSONArray or an ArrayList already placed in params; any other
                // type fails the cast and aborts parsing.
                selectedItems = (params.get("selectedItems") instanceof JSONArray) ? JSONArrayUtil.toArrayList(params.getJSONArray("selectedItems")) : (ArrayList<String>) params.get("selectedItems");
            }
            // unselectedItems
            else if (params.has("unselectedItems")) {
                unselectedItems = (params.get("unselectedItems") instanceof JSONArray) ? JSONArrayUtil.toArrayList(params.getJSONArray("unselectedItems")) : (ArrayList<String>) params.get("unselectedItems");
            }
            //Filter
            if (params.has("filter")) {
                filter = params.getJSONArray("filter");
            }
            // advancedSearch
            advancedSearch = params.getBoolean("advancedSearch");
            // includeFields
            if (params.has("includeFields")) {
                includeFields = params.getJSONArray("includeFields");
            }
            //needTotal
            if (params.has("needTotal")) {
                needTotal = params.getBoolean("needTotal");
            }
            //totalHits
            if (params.has("totalHits")) {
                // Read with getInt, so totals beyond the int range cannot be carried in.
                totalHits = params.getInt("totalHits");
            }
            if (params.has("needSum")) {
                needSum = params.getBoolean("needSum");
                // sumField is required whenever needSum is sent, even when needSum is false.
                sumField = params.getString("sumField");
            }
            if(params.has("includeOnlyChangesAtBackupPoint")){
                includeOnlyChangesAtBackupPoint = params.getBoolean("includeOnlyChangesAtBackupPoint");
            }
            if (params.has("needOnlyTotal")) {
                needOnlyTotal = params.getBoolean("needOnlyTotal");
            }
            if(params.has("mailboxSpecificBackupIdentifiers")){
                mailboxSpecificBackupIdentifiers = params.getJSONObject("mailboxSpecificBackupIdentifiers");
            }
        } catch (Exception e) {
            // Fields set before the failure keep their parsed values, and the rest keep their
            // defaults.
            LogWriter.office365.severe("Exception Stack Trace : " + LogWriter.getStackTrace(e));
        }
    }

}
