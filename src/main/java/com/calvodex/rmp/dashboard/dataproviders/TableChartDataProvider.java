/*
 * Builds the JSON model for a dashboard table widget that lists recent backup, restore and related
 * operations. It picks one of three row builders by matching the request's tabId against the tab
 * ids looked up for the layout: Active Directory, Azure AD or Exchange. A branch fills the table
 * only when the container's name is the operation summary key. Each branch reads paging from the
 * "type" parameter, fetches a count and a page of operations from its product's utility, and emits
 * column widths, header cells and body rows made of "rowValue" arrays. Any exception is logged and
 * replaced by a no-data message, and the result is wrapped under DATA with a fixed template NAME.
 */
package com.calvodex.rmp.dashboard.dataproviders;

import com.calvodex.ads.fw.common.layout.ComponentDataProvider;
import com.calvodex.ads.fw.common.layout.Container;
import com.calvodex.rmp.azure.AzureConstants;
import com.calvodex.rmp.azure.azureconfiguration.AzureConfigurationServer;
import com.calvodex.rmp.azure.backup.AzureBackupUtil;
import com.calvodex.rmp.common.LogWriter;
import com.calvodex.rmp.constants.BackupType;
import com.calvodex.rmp.constants.OperationStatus;
import com.calvodex.rmp.constants.OperationType;
import com.calvodex.rmp.dashboard.DashboardUtil;
import com.calvodex.rmp.office365.O365Constants;
import com.calvodex.rmp.office365.dashboard.ExchangeDashboardServer;
import com.calvodex.rmp.util.DateTimeUtil;
import com.calvodex.rmp.util.GeneralUtil;
import com.calvodex.rmp.util.RMPDomainHandler;

import java.sql.Timestamp;
import java.util.HashMap;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stateless provider with no fields; every call to getDataModel builds its JSON objects from
 * scratch, so concurrent calls share nothing here.
 */
public class TableChartDataProvider implements ComponentDataProvider {

  /**
   * Reports false for every call; nothing in this class changes that answer.
   */
  @Override
  public boolean isDataAvailable() {
    return false;
  }

  /**
   * The params object must carry LAYOUT_ID, containerId and tabId. A missing or non-numeric value
   * makes getLong or getInt throw, which the catch block turns into the internal-error
   * placeholder. domainName is optional.
   */
  public JSONObject getDataModel(HttpServletRequest request, JSONObject params) {

    JSONObject dataModel = new JSONObject();
    JSONObject data = new JSONObject();
    // Used only to look up the container's details by containerId, so the widget can tell which
    // kind of table was asked for.
    Container container = new Container();

    try {
      Long layoutId = params.getLong("LAYOUT_ID");
      // Maps tab label keys to numeric tab ids for this layout. The branches below test both that
      // a key exists and that its id equals tabId, so a layout without a given tab never enters
      // that branch.
      HashMap<String, Integer> tabIds = DashboardUtil.getTabIdsMap(layoutId);
      Long contId = params.getLong("containerId");
      int tabId = params.getInt("tabId");
      String domainName = null;
      // An empty domainName string is treated the same as an absent one: both leave domainName
      // null and lead to the no-data placeholder.
      if (params.has("domainName") && !params.getString("domainName").equalsIgnoreCase(""))
      {
        domainName = params.getString("domainName");
      }
      // CONTAINER_NAME selects the widget. In every branch, only "rmp.dashboard.operation_summary"
      // produces a table. Any other name leaves data holding just hideMaximize and
      // refreshInterval.
      JSONObject containerDetails = container.getDataModel(contId);
      String containerName = containerDetails.getString("CONTAINER_NAME");

      // Without a domain no tab branch runs, so no product utility is called at all.
      if (domainName == null) {
        JSONObject noDataErrorInfo = new JSONObject();
        noDataErrorInfo.put("icon","fw-inline-icon fw-icn-info-lg fw-valign-top fw-mr-10");
        noDataErrorInfo.put("message","rmp.dashboard.no_data_available");

        data.put("noDataErrorInfo",noDataErrorInfo);
      } else if (tabIds.containsKey("rmp.dashboard.active_directory")
          && tabId == tabIds.get("rmp.dashboard.active_directory")) {
        // Active Directory tab: pages hold 15 rows and start at page 1 unless the request says
        // otherwise.
        int page = 1, pageSize = 15;

        if (containerName.equalsIgnoreCase("rmp.dashboard.operation_summary")) {

          // "type" is itself a JSON string and is parsed only when it contains "page". For
          // example, {"page":3} gives page 3. Text that contains "page" but is not valid JSON with
          // an int page throws, and the catch block handles it.
          if (params.has("type") && params.getString("type").contains("page")) {
            page = new JSONObject(params.getString("type")).getInt("page");
            data.put("page", page);
          } else {
            data.put("page", page);
          }

          data.put("pageSize", pageSize);

          // The domain's properties supply DOMAIN_ID as a string. It is parsed to a long here and
          // again for the page query below.
          Properties domainDetails = RMPDomainHandler.getDomainDetailsByName(domainName);

          // The total row count drives both the empty check and the pager's totalRows.
          long totalRows = DashboardUtil.getTotalOperationsCount(Long.parseLong(domainDetails.getProperty("DOMAIN_ID")));

          if (totalRows == 0) {
            JSONObject noDataErrorInfo = new JSONObject();
            noDataErrorInfo.put("icon","fw-inline-icon fw-icn-info-lg fw-valign-top fw-mr-10");
            noDataErrorInfo.put("message","rmp.dashboard.no_data_available");

            data.put("noDataErrorInfo", noDataErrorInfo);
          } else {
            data.put("totalRows", totalRows);

            // The row offset is 1-based: page 3 with pageSize 15 gives (2 * 15) + 1 = 31, so rows
            // 31 to 45 are requested.
            int rangeStart = ((page - 1) * pageSize) + 1;

            JSONArray operationInfo = DashboardUtil.getOperationInfoData(Long.parseLong(domainDetails.getProperty("DOMAIN_ID")), rangeStart, pageSize);

            // The chart, header and body ids all embed the container id, so two operation-summary
            // containers on one layout get distinct element ids.
            String chartId = "table_" + contId;
            // Six widths, one per header column, summing to 100% (20+12+15+15+18+20). They must
            // stay in step with the six header cells and the six cells of each row.
            JSONArray colgroup = new JSONArray();
            colgroup.put("20%");
            colgroup.put("12%");
            colgroup.put("15%");
            colgroup.put("15%");
            colgroup.put("18%");
            colgroup.put("20%");

            JSONObject header = new JSONObject();
            header.put("id", "operationSummaryHeader_" + contId);
            header.put("class", "table-style-19");

            // Column names are i18n keys. Their order must match the order in which the loop below
            // appends cells to each row.
            JSONArray thArr = new JSONArray();
            thArr.put(new JSONObject().put("columnName", "rmp.dashboard.Operations"));
            thArr.put(new JSONObject().put("columnName", "rmp.dashboard.ad.no_of_objects"));
            thArr.put(new JSONObject().put("columnName", "rmp.dashboard.started"));
            thArr.put(new JSONObject().put("columnName", "rmp.dashboard.Time_Taken"));
            thArr.put(new JSONObject().put("columnName", "rmp.common.initiated_by"));
            thArr.put(new JSONObject().put("columnName", "rmp.common.status"));

            // The header's single row wraps the th array. trArr is later reassigned for the body,
            // so the header keeps its own array.
            JSONArray trArr = new JSONArray();
            trArr.put(new JSONObject().put("th", thArr));

            JSONObject thead = new JSONObject();
            thead.put("tr", trArr);

            header.put("thead", thead);

            JSONObject row = new JSONObject();
            row.put("id", "operationSummaryRows_" + contId);
            row.put("class", "table-style-19");
            // A fresh array for body rows. Reusing the header's array would mix header and body
            // rows.
            trArr = new JSONArray();

            // Each operation is a positional array. Index 0 is the type id, 1 the object count, 2
            // the status, 3 the start time, 4 the time taken, 5 the initiator, 6 the operation id,
            // 7 is read as backupsBasedOn, and 9 is the backup type.
            for (int i = 0; i < operationInfo.length(); i++) {
              thArr = new JSONArray();
              JSONArray operation = operationInfo.getJSONArray(i);

              JSONObject operationRowVal = new JSONObject();
              // Type and status ids are compared with enum ordinals, so the declaration order of
              // OperationType, BackupType and OperationStatus must match the stored numbers.
              int operationTypeId = operation.getInt(0);
              // These rows are dropped with continue after the page was fetched, so a page can
              // show fewer than pageSize rows.
              if (operationTypeId == OperationType.DCFullBackup.ordinal()) //DC change full backup operations are not shown in the dashboard
              {
                continue;
              }
              else if (operationTypeId == OperationType.Backup.ordinal()) {
                // The backup type at index 9 is read only for Backup operations. Other operation
                // types never touch that index.
                int backupTypeId = operation.getInt(9);
                // Init, full and DC-change full backups all get the same Full Backup label and
                // icon. Sync becomes Incremental Backup. Any other backup type leaves the
                // operation cell object empty.
                if (backupTypeId == BackupType.InitBackup.ordinal()
                  || backupTypeId == BackupType.Fullbackup.ordinal()
                  || backupTypeId == BackupType.DCchangeFullBackup.ordinal()) {	//Initial Backup,FullBackup were treated as same.
                  operationRowVal.put("value", "Full Backup");
                  operationRowVal.put("icon", "fw-inline-icon fw-mr-10 fw-icn-backup-full");
                  operationRowVal.put("style", "display: inline-block;");
                } else if (backupTypeId == BackupType.Sync.ordinal()) {
                  operationRowVal.put("value", "Incremental Backup");
                  operationRowVal.put("icon", "fw-inline-icon fw-icn-backup-incre fw-mr-10");
                  operationRowVal.put("style", "display: inline-block;");
                }
              } else if (operationTypeId == OperationType.Restore.ordinal() || operationTypeId == OperationType.Revert.ordinal()) {
                operationRowVal.put("value", "Restore");
                operationRowVal.put("icon", "fw-inline-icon fw-mr-10 fw-icn-restore");
                operationRowVal.put("style", "display: inline-block;");
              } else if (operationTypeId == OperationType.Recycle.ordinal()) {
                operationRowVal.put("value", "Recycle");
                operationRowVal.put("icon", "fw-inline-icon fw-mr-10 fw-icn-recycle");
                operationRowVal.put("style", "display: inline-block;");
              } else if (operationTypeId == OperationType.Rollback.ordinal()) {
                operationRowVal.put("value", "Rollback");
                operationRowVal.put("icon", "fw-inline-icon fw-mr-10 fw-icn-rollback");
                operationRowVal.put("style", "display: inline-block;");
              }

              JSONObject countRowVal = new JSONObject();
              int objectsCount = operation.getInt(1);
              String countRowClasses = "";
              int status = operation.getInt(2);
              // The object count becomes a clickable link only when there is at least one object
              // and the operation has finished (Completed, Failed, PartiallyCompleted or
              // Interrupted). For example, 4 objects still running gives an empty class.
              if (objectsCount > 0 && (status == OperationStatus.Completed.ordinal()
                || status == OperationStatus.Failed.ordinal()
                || status == OperationStatus.PartiallyCompleted.ordinal()
                || status == OperationStatus.Interrupted.ordinal())) {
                countRowClasses += "fw-link cursor-pointer";
              }
              countRowVal.put("value", objectsCount + " Objects");
              countRowVal.put("class", countRowClasses);
              countRowVal.put("style", "display: inline-block;");
              // The id embeds the operation id from index 6 and is paired with the
              // getOperationData action name. The same id appears in the Details link and the row
              // class.
              countRowVal.put("id", "operation_" + operation.getInt(6));
              countRowVal.put("divAction", "getOperationData");

              JSONObject startTimeRowVal = new JSONObject();
              // The start time string is passed through untouched, flagged so the template applies
              // its own date-time-zone formatting.
              startTimeRowVal.put("isDateTimeZoneFormat", true);
              startTimeRowVal.put("value", operation.getString(3));

              JSONObject timeTakenRowVal = new JSONObject();
              timeTakenRowVal.put("value", operation.getString(4));

              JSONObject initByRowVal = new JSONObject();
              initByRowVal.put("value", operation.getString(5));
              initByRowVal.put("title", operation.getString(5));
              initByRowVal.put("class", "text-ellipsis");

              // The status column holds two entries: the status label with its bullet, then a
              // Details link.
              JSONArray statusRowArr = new JSONArray();
              JSONObject statusMsgRowVal = new JSONObject();
              String statusMsg = "";
              String statusIcnClass = "";
              int backupsBasedOn = operation.getInt(7);
              // PartiallyCompleted is shown as Success alongside Completed. Failed and Interrupted
              // share the red bullet but keep distinct labels. Every other status falls to Running
              // with the loading dot.
              if (status == OperationStatus.Completed.ordinal() || status == OperationStatus.PartiallyCompleted.ordinal()) {
                statusMsg = "Success";
                statusIcnClass = "fw-inline-icon fw-icn-green-bullet";
              } else if (status == OperationStatus.Failed.ordinal() || status == OperationStatus.Interrupted.ordinal()) {
                statusMsg = "Failed";
                if (status == OperationStatus.Interrupted.ordinal()) {
                  statusMsg = "Interrupted";
                }
                statusIcnClass = "fw-inline-icon fw-icn-red-bullet";
              } else {
                statusMsg = "Running";
                statusIcnClass = "loading-dot";
              }
              statusMsgRowVal.put("value", statusMsg);
              // The shared margin class is appended to whichever icon class was chosen above.
              statusMsgRowVal.put("icon", statusIcnClass + " fw-ml-m8");
              statusMsgRowVal.put("style", "display: inline-block;");

              JSONObject stepsDetailsRowVal = new JSONObject();
              stepsDetailsRowVal.put("value", "Details");
              stepsDetailsRowVal.put("class", "fw-link cursor-pointer");
              stepsDetailsRowVal.put("style", "display: inline-block;");
              stepsDetailsRowVal.put("divAction", "loadBackupSteps");
              // The Details link id is "backup_" plus the operation id, paired with the
              // loadBackupSteps action.
              stepsDetailsRowVal.put("id", "backup_" + operation.getInt(6));

              statusRowArr.put(statusMsgRowVal);
              statusRowArr.put(stepsDetailsRowVal);

              // Six cells appended in header order. Each cell's rowValue is an array, so the
              // status column can hold more than one entry.
              thArr.put(new JSONObject().put("rowValue", new JSONArray().put(operationRowVal)));
              thArr.put(new JSONObject().put("rowValue", new JSONArray().put(countRowVal)));
              thArr.put(new JSONObject().put("rowValue", new JSONArray().put(startTimeRowVal)));
              thArr.put(new JSONObject().put("rowValue", new JSONArray().put(timeTakenRowVal)));
              thArr.put(new JSONObject().put("rowValue", new JSONArray().put(initByRowVal)));
              thArr.put(new JSONObject().put("rowValue", statusRowArr));

              JSONObject thObj = new JSONObject();
              thObj.put("th", thArr);
              // The row class carries the operation id, and attr holds the whole raw operation
              // array serialized under backupDetails, so the row keeps every positional field for
              // the client.
              thObj.put("class", "infoNode " + operation.getInt(6));
              thObj.put("attr", new JSONObject().put("backupDetails",operation).toString());

              trArr.put(thObj);

            }
            JSONObject tbody = new JSONObject();
            tbody.put("tr", trArr);
            row.put("tbody", tbody);

            data.put("chartId",chartId);
            data.put("colgroup",colgroup);
            data.put("header",header);
            data.put("row",row);

          }
        }
      } else if (tabIds.containsKey("rmp.dashboard.azure_ad")
        && tabId == tabIds.get("rmp.dashboard.azure_ad")) {
        // Azure AD tab: pages hold 10 rows here, unlike the 15 used for the other tabs.
        int page = 1, pageSize = 10;

        if (containerName.equalsIgnoreCase("rmp.dashboard.operation_summary")) {

          // The first account entry for the domain supplies TENANT_ID as ACCOUNT_ID. An empty
          // array makes getJSONObject(0) throw, which ends in the internal-error placeholder.
          JSONArray azureO365AccountInfo = AzureConfigurationServer.getAzureO365AccountsDetailsByName(domainName);

          // Same paging rule as the Active Directory branch: a page number is taken only when the
          // "type" text contains "page".
          if (params.has("type") && params.getString("type").contains("page")) {
            page = new JSONObject(params.getString("type")).getInt("page");
            data.put("page", page);
          } else {
            data.put("page", page);
          }

          data.put("pageSize", pageSize);

          // PAGE_NO is zero-based here, so page 1 becomes 0. The same params object is passed to
          // both the count and the list call, so they see identical filters.
          JSONObject azureOperationsListParams = new JSONObject()
            .put("ACCOUNT_ID", azureO365AccountInfo.getJSONObject(0).getLong("TENANT_ID"))
            .put("PAGE_NO", page - 1)
            .put("IS_ASCENDING", false)
            .put("OPERATION_TYPE", -1)
            .put("ONLY_SUCCESS", false)
            .put("FROM_DASHBOARD", true)
            .put("PAGE_LIMIT", pageSize)
          	.put("SHOULD_CONTAIN_OBJECTS", false);

          // A count of either 0 or -1 is shown as no data. Only a positive count builds the table.
          int totalRows = AzureBackupUtil.getOperationsCount(azureOperationsListParams);

          if (totalRows == 0 || totalRows == -1) {
            JSONObject noDataErrorInfo = new JSONObject();
            noDataErrorInfo.put("icon", "fw-inline-icon fw-icn-info-lg fw-valign-top fw-mr-10");
            noDataErrorInfo.put("message", "rmp.dashboard.no_data_available");
            data.put("noDataErrorInfo", noDataErrorInfo);
          } else {
            data.put("totalRows", totalRows);

            // The page of operations is read from the BACKUP_OPERATIONS key of the returned
            // object.
            JSONArray operationInfo = AzureBackupUtil.getOperations(azureOperationsListParams).getJSONArray("BACKUP_OPERATIONS");

            String chartId = "table_" + contId;
            // Six widths again summing to 100% (20+15+20+15+15+15), matching the six header cells.
            JSONArray colgroup = new JSONArray();
            colgroup.put("20%");
            colgroup.put("15%");
            colgroup.put("20%");
            colgroup.put("15%");
            colgroup.put("15%");
            colgroup.put("15%");

            JSONObject header = new JSONObject();
            header.put("id", "operationSummaryHeader_" + contId);
            header.put("class", "table-style-19");

            JSONArray thArr = new JSONArray();
            thArr.put(new JSONObject().put("columnName", "rmp.dashboard.Operations"));
            thArr.put(new JSONObject().put("columnName", "rmp.dashboard.ad.no_of_objects"));
            thArr.put(new JSONObject().put("columnName", "rmp.dashboard.started"));
            thArr.put(new JSONObject().put("columnName", "rmp.dashboard.Time_Taken"));
            thArr.put(new JSONObject().put("columnName", "rmp.common.initiated_by"));
            thArr.put(new JSONObject().put("columnName", "rmp.common.status"));

            JSONArray trArr = new JSONArray();
            trArr.put(new JSONObject().put("th", thArr));

            JSONObject thead = new JSONObject();
            thead.put("tr", trArr);

            header.put("thead", thead);

            JSONObject row = new JSONObject();
            row.put("id", "operationSummaryRows_" + contId);
            row.put("class", "table-style-19");

            trArr = new JSONArray();

            for (int i = 0; i < operationInfo.length(); i++) {
              thArr = new JSONArray();
              // Azure operations are objects with named keys rather than positional arrays.
              JSONObject operation = operationInfo.getJSONObject(i);

              JSONObject operationRowVal = new JSONObject();
              JSONObject countRowVal = new JSONObject();
              JSONObject startTimeRowVal = new JSONObject();
              JSONObject timeTakenRowVal = new JSONObject();
              JSONObject initByRowVal = new JSONObject();
              JSONObject statusRowVal = new JSONObject();

              int operationTypeId = operation.getInt("OPERATION_TYPE");
              // Initial and full backups share the Full Backup label. Operation types not listed
              // here leave the operation cell empty.
              if (operationTypeId == AzureConstants.AzureOperationType.INIT_BACKUP.ordinal()
                || operationTypeId == AzureConstants.AzureOperationType.FULL_BACKUP.ordinal()) {
                operationRowVal.put("value", "Full Backup");
                operationRowVal.put("icon", "fw-inline-icon fw-mr-10 fw-icn-backup-full");
                operationRowVal.put("style", "display: inline-block;");
              } else if (operationTypeId == AzureConstants.AzureOperationType.INCREMENTAL_BACKUP.ordinal()) {
                operationRowVal.put("value", "Incremental Backup");
                operationRowVal.put("icon", "fw-inline-icon fw-icn-backup-incre fw-mr-10");
                operationRowVal.put("style", "display: inline-block;");
              } else if (operationTypeId == AzureConstants.AzureOperationType.RESTORE.ordinal()) {
                operationRowVal.put("value", "Restore");
                operationRowVal.put("icon", "fw-inline-icon fw-mr-10 fw-icn-restore");
                operationRowVal.put("style", "display: inline-block;");
              } else if (operationTypeId == AzureConstants.AzureOperationType.ROLLBACK.ordinal()) {
                operationRowVal.put("value", "Rollback");
                operationRowVal.put("icon", "fw-inline-icon fw-mr-10 fw-icn-rollback");
                operationRowVal.put("style", "display: inline-block;");
              }

              // The count links only when there are objects and the status is neither RUNNING nor
              // QUEUED. Backup types navigate to the restore page, and other types open the
              // restore modal. A zero count gets only an inline style.
              countRowVal.put("value", operation.getLong("OBJECT_COUNT") + " Objects");
              if (operation.getLong("OBJECT_COUNT") > 0) {
                if (operation.getInt("STATUS") != AzureConstants.AzureOperationStatus.RUNNING.ordinal() && operation.getInt("STATUS") != AzureConstants.AzureOperationStatus.QUEUED.ordinal()) {
                  countRowVal.put("class", "fw-link");
                  countRowVal.put("style", "display: inline-block; cursor: pointer;");
                  if (operationTypeId == AzureConstants.AzureOperationType.INIT_BACKUP.ordinal()
                    || operationTypeId == AzureConstants.AzureOperationType.FULL_BACKUP.ordinal()
                    || operationTypeId == AzureConstants.AzureOperationType.INCREMENTAL_BACKUP.ordinal()) {
                    countRowVal.put("divAction", "navigateToRestorePage");
                  } else {
                    countRowVal.put("divAction", "navigateToRestoreModalPopup");
                  }
                }
              } else {
                countRowVal.put("style", "display: inline-block; ");
              }
              // Unlike the Active Directory rows, the id is the bare operation id with no prefix.
              countRowVal.put("id", operation.getLong("OPERATION_ID"));

              startTimeRowVal.put("value", operation.getString("START_TIME"));

              timeTakenRowVal.put("value", operation.getString("DURATION"));

              initByRowVal.put("value", operation.getString("INITIATOR"));

              // Completed and completed-with-warnings show Success. Failed and interrupted keep
              // their own labels. Running and queued both show Running. Any other status leaves
              // the label empty and the icon as just the margin class.
              int status = operation.getInt("STATUS");
              String statusMsg = "", statusIcnClass = "";
              if (status == AzureConstants.AzureOperationStatus.COMPLETED.ordinal() || status == AzureConstants.AzureOperationStatus.COMPLETED_WITH_WARNINGS.ordinal()) {
                statusMsg = "Success";
                statusIcnClass = "fw-inline-icon fw-icn-green-bullet";
              } else if (status == AzureConstants.AzureOperationStatus.FAILED.ordinal() || status == AzureConstants.AzureOperationStatus.INTERRUPTED.ordinal()) {
                statusMsg = status == AzureConstants.AzureOperationStatus.FAILED.ordinal() ? "Failed" : "Interrupted";
                statusIcnClass = "fw-inline-icon fw-icn-red-bullet";
              } else if (status == AzureConstants.AzureOperationStatus.RUNNING.ordinal() || status == AzureConstants.AzureOperationStatus.QUEUED.ordinal()) {
                statusMsg = "Running";
                statusIcnClass = "loading-dot";
              }
              statusRowVal.put("value", statusMsg);
              statusRowVal.put("icon", statusIcnClass + " fw-ml-m8");
              statusRowVal.put("style", "display: inline-block;");

              JSONArray statusRowValArray = new JSONArray();
              statusRowValArray.put(statusRowVal);

              JSONObject errorMsgRowVal = new JSONObject();
              // When the operation carries STATUS_MSG, a popover entry with that text is appended
              // after the status label in the same cell.
              if (operation.has("STATUS_MSG")) {
                errorMsgRowVal.put("errorMsgPopOver", true);
                errorMsgRowVal.put("azureErrorMsg", operation.getString("STATUS_MSG"));

                statusRowValArray.put(errorMsgRowVal);
              }

              thArr.put(new JSONObject().put("rowValue", new JSONArray().put(operationRowVal)));
              thArr.put(new JSONObject().put("rowValue", new JSONArray().put(countRowVal)));
              thArr.put(new JSONObject().put("rowValue", new JSONArray().put(startTimeRowVal)));
              thArr.put(new JSONObject().put("rowValue", new JSONArray().put(timeTakenRowVal)));
              thArr.put(new JSONObject().put("rowValue", new JSONArray().put(initByRowVal)));
              thArr.put(new JSONObject().put("rowValue", statusRowValArray));

              // Azure rows carry only their cells, with no class or attr, unlike the Active
              // Directory rows.
              trArr.put(new JSONObject().put("th", thArr));
            }
            JSONObject tbody = new JSONObject();
            tbody.put("tr", trArr);
            row.put("tbody", tbody);

            data.put("chartId", chartId);
            data.put("colgroup", colgroup);
            data.put("header", header);
            data.put("row", row);
          }
        }
      } else if (tabIds.containsKey("rmp.dashboard.exchange")
        && tabId == tabIds.get("rmp.dashboard.exchange")) {

        // Exchange tab: the page size and the operation type filter come from the "type"
        // parameter. No count check decides between a table and the placeholder, because an empty
        // list is handled inside the table.
        if (containerName.equalsIgnoreCase("rmp.dashboard.operation_summary")) {

          // optString yields "" when type is absent, so the contains check below simply fails.
          String type = params.optString("type", "");

          String opType = "Backup";

          JSONObject queryParams = new JSONObject();
          queryParams.put("limit", 15);

          // When "type" names an opType, the same JSON supplies the page (default 1) and opName
          // (default ""). Otherwise the query defaults to Backup on page 1. The chosen opType is
          // echoed to data and reused for the dropdown selection and the view-details link.
          if (type.contains("opType")) {
            JSONObject typeObj = new JSONObject(type);
            opType = typeObj.getString("opType");
            queryParams.put("opType", opType);
            queryParams.put("pageNo", typeObj.optInt("page", 1));
            queryParams.put("opName", typeObj.optString("opName", ""));
            data.put("opType", opType);
          } else {
            queryParams.put("pageNo", 1);
            queryParams.put("opType", "Backup");
            data.put("opType", "Backup");
          }

          // The reply must hold OPERATIONS, totalRows and pageNo. A missing key throws and ends in
          // the internal-error placeholder.
          JSONObject operationInfo = ExchangeDashboardServer.getOperationInfo(domainName, queryParams);

          JSONArray operations = operationInfo.getJSONArray("OPERATIONS");

          String chartId = "table_" + contId;

          // Four columns summing to 100% (20+20+15+45). The wide last column holds the status
          // breakdown and the absolutely positioned details link.
          JSONArray colgroup = new JSONArray();
          colgroup.put("20%");
          colgroup.put("20%");
          colgroup.put("15%");
          colgroup.put("45%");

          JSONObject header = new JSONObject();
          header.put("id", "operationSummaryHeader_" + contId);
          header.put("class", "table-style-19");

          JSONArray thArr = new JSONArray();
          thArr.put(new JSONObject().put("columnName", "rmp.dashboard.Operations"));
          thArr.put(new JSONObject().put("columnName", "rmp.dashboard.started"));
          thArr.put(new JSONObject().put("columnName", "rmp.o365.restore.duration"));
          thArr.put(new JSONObject().put("columnName", "rmp.o365.restore.status"));

          JSONArray trArr = new JSONArray();
          trArr.put(new JSONObject().put("th", thArr));

          JSONObject thead = new JSONObject();
          thead.put("tr", trArr);

          header.put("thead", thead);

          JSONObject row = new JSONObject();
          row.put("id", "operationSummaryRows_" + contId);
          // The body adds hover and fixed-layout classes, so long operation names are clipped by
          // the text-ellipsis cells.
          row.put("class", "table-style-19 table-hover rmp-fixed-layout");

          trArr = new JSONArray();

          if (operations.length() != 0) {
            for (int i = 0; i < operations.length(); i++) {
              thArr = new JSONArray();
              JSONObject operation = operations.getJSONObject(i);
              // A missing STATUS becomes -2. That value later suppresses the view-details link,
              // and here it falls into the danger-styled status branch.
              int status = operation.optInt("STATUS", -2);

              JSONObject operationRowVal = new JSONObject();
              JSONObject startTimeRowVal = new JSONObject();
              JSONObject durationRowVal = new JSONObject();
              JSONArray statusRowArr = new JSONArray();

              operationRowVal.put("value", operation.getString("OPERATION_NAME"));
              operationRowVal.put("title", operation.getString("OPERATION_NAME"));
              operationRowVal.put("class", "text-ellipsis");

              // TIME must hold a java.sql.Timestamp object rather than a string. Any other value
              // throws ClassCastException, which ends in the internal-error placeholder.
              startTimeRowVal.put("value", DateTimeUtil.formatDate((Timestamp) operation.get("TIME")));
              // A duration that formats to an empty string is shown as "-".
              String duration = GeneralUtil.formatTimeUnit(operation.getLong("DURATION"));
              durationRowVal.put("value", duration.equals("") ? "-" : duration);

              // Operations without TOTAL_COUNT get a per-outcome breakdown. Those with it get a
              // single completed-of-total summary.
              if (!operation.has("TOTAL_COUNT")) {


                // For status 0 or 1, the cell lists success, then warning or skipped, then
                // failure, each label followed by its count in parentheses.
                if (status == 0 || status == 1) {
                  JSONObject statusRowValue = new JSONObject();
                  statusRowValue.put("class", "fw-make-inline-block fw-mt-0");
                  statusRowValue.put("icon", "fw-inline-icon fw-icn-tick-circle fw-mr-4");
                  statusRowValue.put("i18nText", true);
                  statusRowValue.put("value", "rmp.o365.backup.success");
                  statusRowArr.put(statusRowValue);

                  statusRowValue = new JSONObject();
                  statusRowValue.put("class", "queue-list seperator fw-make-inline-block fw-pr-5");
                  statusRowValue.put("value", "(" + operation.getInt("SUCCESS_COUNT") + ")");
                  statusRowArr.put(statusRowValue);


                  statusRowValue = new JSONObject();

                  statusRowValue.put("icon", "fw-inline-icon fw-icn-warning-info fw-mr-4 fw-mt-m2 fw-pl-10");
                  statusRowValue.put("class", "fw-make-inline-block fw-pt-0 fw-pb-0");
                  statusRowValue.put("i18nText", true);
                  // The icon and class set just above serve both labels. WARNING_COUNT, when
                  // present, replaces the skipped count entirely.
                  if (operation.has("WARNING_COUNT")) {
                    statusRowValue.put("value", "rmp.o365.backup.warning");
                    statusRowArr.put(statusRowValue);

                    statusRowValue = new JSONObject();
                    statusRowValue.put("class", "queue-list seperator fw-make-inline-block fw-pr-5");
                    statusRowValue.put("value", "(" + operation.getInt("WARNING_COUNT") + ")");

                    statusRowArr.put(statusRowValue);
                  } else {
                    statusRowValue.put("value", "rmp.o365.backup.skipped");
                    statusRowArr.put(statusRowValue);

                    statusRowValue = new JSONObject();
                    statusRowValue.put("class", "queue-list seperator fw-make-inline-block fw-pr-5");
                    statusRowValue.put("value", "(" + operation.getInt("SKIPPED_COUNT") + ")");

                    statusRowArr.put(statusRowValue);
                  }

                  statusRowValue = new JSONObject();

                  statusRowValue.put("icon", "fw-inline-icon fw-icn-circle-danger fw-mr-4 fw-pl-10");
                  statusRowValue.put("class", "fw-make-inline-block fw-pt-0 fw-pb-0");
                  statusRowValue.put("i18nText", true);
                  statusRowValue.put("value", "rmp.o365.backup.failed");
                  statusRowArr.put(statusRowValue);

                  // The final failure count omits the separator class that the earlier counts use.
                  statusRowValue = new JSONObject();
                  statusRowValue.put("class", "fw-make-inline-block");
                  statusRowValue.put("value", "(" + operation.getInt("FAILURE_COUNT") + ")");
                  statusRowArr.put(statusRowValue);
                } else {
                  JSONObject statusRowValue = new JSONObject();

                  // Statuses -1, 6 and 8 show a loading dot, and every other status is styled as
                  // danger. Both map the status to a display string through O365Constants.
                  if (status == -1 || status == 6 || status == 8) {
                    statusRowValue.put("icon", "loading-dot pull-left rmp-mr-5");
                    statusRowValue.put("class", "pull-left rmp-mr-10");
                    statusRowValue.put("i18nText", true);

                    statusRowValue.put("value", O365Constants.getI18NString(O365Constants.getBackupStatus(status)));
                  } else {
                    statusRowValue.put("class", "text-danger pull-left rmp-mr-10");
                    statusRowValue.put("i18nText", true);
                    statusRowValue.put("value", O365Constants.getI18NString(O365Constants.getBackupStatus(status)));
                  }

                  statusRowArr.put(statusRowValue);
                }
              } else {
                JSONObject statusRowValue = new JSONObject();

                // For example, SUCCESS_COUNT 3 and TOTAL_COUNT 5 give "3/5 Mailboxes completed".
                // The remaining statuses are split as above, with -1, 6 and 8 spinning and the
                // rest danger-styled.
                if (status == 0 || status == 1) {
                  statusRowValue.put("value", operation.getInt("SUCCESS_COUNT") + "/" + operation.get("TOTAL_COUNT") + " Mailboxes completed");
                } else if (status != -1 && status != 6 && status != 8) {
                  statusRowValue.put("class", "text-danger pull-left rmp-mr-10");
                  statusRowValue.put("i18nText", true);
                  statusRowValue.put("value", O365Constants.getI18NString(O365Constants.getBackupStatus(status)));
                } else {
                  statusRowValue.put("icon", "loading-dot pull-left rmp-mr-5");
                  statusRowValue.put("class", "pull-left rmp-mr-10");
                  statusRowValue.put("i18nText", true);
                  statusRowValue.put("value", O365Constants.getI18NString(O365Constants.getBackupStatus(status)));
                }

                statusRowArr.put(statusRowValue);

              }

              // The view-details link is appended unless the status is one of -2, 6, 7, 8, 9, 10,
              // 11, 12 or 15. Status -1 is not excluded, so it still gets a link. The link carries
              // opType as attr and IDENTIFIER as id.
              if (status != -2 && status != 6 && status != 7 && status != 8 && status != 9 && status != 10 && status != 11 && status != 12 && status != 15) {
                JSONObject statusRowValue = new JSONObject();
                statusRowValue.put("class", "fw-bg-f5 fw-pt-4 fw-pb-4 fw-pr-30 fw-pl-30 fw-make-absolute fw-t-0 fw-r-0 fw-align-right fw-w-20p target rmp-mt-9");
                statusRowValue.put("value", "<a>view details</a>");
                statusRowValue.put("divAction", "loadSteps");
                statusRowValue.put("attr", opType);
                statusRowValue.put("id", operation.getLong("IDENTIFIER"));
                statusRowArr.put(statusRowValue);
              }


              thArr.put(new JSONObject().put("rowValue", new JSONArray().put(operationRowVal)));
              thArr.put(new JSONObject().put("rowValue", new JSONArray().put(startTimeRowVal)));
              thArr.put(new JSONObject().put("rowValue", new JSONArray().put(durationRowVal)));
              // The status cell stores BACKUP_ID, or -1 when absent, as attr. Its relative
              // positioning anchors the absolutely placed details link.
              thArr.put(new JSONObject().put("attr", operation.optLong("BACKUP_ID", -1)).put("rowValue", statusRowArr).put("class", "fw-mb-m2 fw-mt-3 fw-make-relative"));


              // Each row exposes IDENTIFIER directly, the same value the details link uses as its
              // id.
              trArr.put(new JSONObject().put("th", thArr).put("IDENTIFIER", operation.getLong("IDENTIFIER")).put("class", "hover-type-1"));
            }
          } else {
            // With no operations, the body gets one centred no-data cell with colspan 9, and the
            // header is still emitted.
            JSONArray thArr1 = new JSONArray();
            thArr1.put(new JSONObject().put("rowValue", new JSONArray().put(new JSONObject().put("value", "rmp.common.no_data_available").put("i18nText", true))).put("class", "rmp-align-center").put("colspan", 9));
            trArr.put(new JSONObject().put("th", thArr1).put("class", "hover-type-1"));
          }

          JSONObject tbody = new JSONObject();
          tbody.put("tr", trArr);
          row.put("tbody", tbody);

          JSONObject summaryDropDownData = new JSONObject();

          // Paging values come from the server's reply rather than the request, so the pager
          // reflects the page actually returned. pageSize 15 matches the query limit.
          data.put("totalRows", operationInfo.getInt("totalRows"));
          data.put("page", operationInfo.getInt("pageNo"));
          data.put("pageSize", 15);
          // The dropdown offers Backup, Restore and Export, preselects the current opType, and
          // fires operationTypeChange on change. That action presumably resends "type" with a new
          // opType.
          summaryDropDownData.put("id", "operationTypeDropdown");
          summaryDropDownData.put("selected", opType);
          summaryDropDownData.put("btnClass", "btn btn-default dropdown-toggle btn-white");
          summaryDropDownData.put("changedAction", "operationTypeChange");
          summaryDropDownData.put("ulClass", "dropdown-menu text-md fw-w-66 fw-mt-0 fw-pt-5 fw-pb-5");

          JSONArray options = new JSONArray();
          options.put(new JSONObject().put("id", 1).put("value", "Backup"));
          options.put(new JSONObject().put("id", 2).put("value", "Restore"));
          options.put(new JSONObject().put("id", 3).put("value", "Export"));

          summaryDropDownData.put("dropdownList", options);

          data.put("chartId", chartId);
          data.put("summarySelectDD", summaryDropDownData);
          // Search is enabled only for the Exchange table.
          data.put("isSearchEnabled", true);
          data.put("colgroup", colgroup);
          data.put("header", header);
          data.put("row", row);

        }

      }
      // These two keys are added on every path that finishes the try block, including the no-data
      // cases, but not after an exception.
      data.put("hideMaximize", true);
      data.put("refreshInterval", 15);

    } catch (Exception ex) {
      // The full stack trace is logged. The placeholder message here is literal text rather than
      // an i18n key like the other no-data messages.
      LogWriter.dashboard.severe("Exception at TableChartDataProvider: " + LogWriter.getStackTrace(ex));

      JSONObject noDataErrorInfo = new JSONObject();
      noDataErrorInfo.put("icon", "fw-inline-icon fw-icn-info-lg fw-valign-top fw-mr-10");
      noDataErrorInfo.put("message", "No data available [INT. ERROR]");

      data.put("noDataErrorInfo", noDataErrorInfo);
    }

    // The wrapper is built after the try block, so both the normal and the error path return the
    // same template name and response type.
    dataModel.put("DATA", data);
    dataModel.put("NAME", "dashboard/table-chart");
    dataModel.put("responseType", "JSON");

    return dataModel;

  }

}
