/*
 * Serves the mailbox explorer's JSON endpoints as a Struts DispatchAction. Each handler, apart
 * from getExplorerConstants, URL-decodes the "req" request parameter, parses it as a JSON object,
 * and passes it or selected values to O365ExplorerServer or O365BackupUtil. Where a result is
 * returned, its JSON text is printed straight to the response writer. Failures are caught per
 * handler and only logged, so the client gets an empty or partial body. Every handler returns null
 * because the response is already written and no Struts forward is wanted.
 */
package com.calvodex.rmp.office365.explorer;

import com.calvodex.rmp.common.LogWriter;
import com.calvodex.rmp.es.ESQueryUtil;
import com.calvodex.rmp.office365.backup.O365BackupUtil;

import java.net.URLDecoder;
import java.util.ArrayList;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.actions.DispatchAction;
import org.elasticsearch.index.query.BoolQueryBuilder;
import org.elasticsearch.index.query.IdsQueryBuilder;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * DispatchAction calls the public method whose name matches the request parameter set in the
 * action mapping, so a handler is reachable only if it keeps this exact signature.
 */
public class O365ExplorerClient extends DispatchAction {

    public ActionForward getBackupDetails(ActionMapping mapping, ActionForm actionForm, HttpServletRequest req, HttpServletResponse res) {
        try {
            // A missing "req" parameter or malformed JSON throws here, before any output, so
            // nothing is written and the exception is only logged.
            JSONObject params = new JSONObject(URLDecoder.decode(req.getParameter("req"), "utf-8"));
            // The content type and charset are set before getWriter is called, because the servlet
            // API ignores a charset set after the writer is obtained.
            res.setContentType("application/json;charset=utf-8");
            // backupIdentifier must be numeric; getLong throws if it is absent or not convertible.
            res.getWriter().print(O365BackupUtil.getBackupDetails(params.getLong("backupIdentifier")).toString());
        } catch (Exception e) {
            LogWriter.office365.severe("Exception in O365RestoreClient.getBackupDetails: " + LogWriter.getStackTrace(e));
        }
        // Returning null tells Struts not to forward to a view, since the JSON has already been
        // written to the response.
        return null;
    }

    public ActionForward getMailBoxFolders(ActionMapping mapping, ActionForm actionForm, HttpServletRequest req, HttpServletResponse res) {
        try {
            JSONObject params = new JSONObject(URLDecoder.decode(req.getParameter("req"), "utf-8"));
            res.setContentType("application/json;charset=utf-8");
            res.getWriter().print(O365ExplorerServer.getMailBoxFolders(params).toString());
        } catch (Exception e) {
            LogWriter.office365.severe("Exception in O365RestoreClient.getMailBoxFolders: " + LogWriter.getStackTrace(e));
        }
        return null;
    }

    public ActionForward getMailBoxStatus(ActionMapping mapping, ActionForm actionForm, HttpServletRequest req, HttpServletResponse res) {
        try {
            JSONObject params = new JSONObject(URLDecoder.decode(req.getParameter("req"), "utf-8"));
            res.setContentType("application/json;charset=utf-8");
            res.getWriter().print(O365ExplorerServer.getMailBoxStatus(params).toString());
        } catch (Exception e) {
            LogWriter.office365.severe("Exception in O365RestoreClient.getMailBoxFolders: " + LogWriter.getStackTrace(e));
        }
        return null;
    }

    /**
     * Takes no request parameters and serves the static tables in MailboxExplorerConstants, so the
     * client can build its field list, folder-type choices and i18n labels.
     */
    public ActionForward getExplorerConstants(ActionMapping mapping, ActionForm actionForm, HttpServletRequest req, HttpServletResponse res) {
        try {
            res.setContentType("application/json;charset=utf-8");
            JSONObject returnValue = new JSONObject();
            returnValue.put("fieldDetails", MailboxExplorerConstants.fieldDetails);
            // The folder-type lists are wrapped in JSONArray so they serialize as JSON arrays
            // inside the returned object.
            returnValue.put("searchFolderTypes", new JSONArray(MailboxExplorerConstants.searchFolderTypes));
            returnValue.put("searchFolderTypesUI", new JSONArray(MailboxExplorerConstants.searchFolderTypesUI));
            returnValue.put("fieldsSearchType", MailboxExplorerConstants.fieldsSearchType);
            returnValue.put("i18nKeys", MailboxExplorerConstants.i18nKeys);
            returnValue.put("defaultSearchFields", MailboxExplorerConstants.defaultSearchFields);
            res.getWriter().print(returnValue);
        } catch (Exception e) {
            LogWriter.office365.severe("Exception in O365RestoreClient.getExplorerConstants: " + LogWriter.getStackTrace(e));
        }
        return null;
    }

    public ActionForward getMailboxItems(ActionMapping mapping, ActionForm actionForm, HttpServletRequest req, HttpServletResponse res) {
        try {
            JSONObject params = new JSONObject(URLDecoder.decode(req.getParameter("req"), "utf-8"));
            res.setContentType("application/json;charset=utf-8");
            // The cast assumes the server returns a JSONObject; any other result type throws
            // ClassCastException, which is only logged.
            res.getWriter().print(((JSONObject) O365ExplorerServer.getMailboxItems(params)).toString());
        } catch (Exception e) {
            LogWriter.office365.severe("Exception in O365RestoreClient.getMailboxItems: " + LogWriter.getStackTrace(e));
        }
        return null;
    }

    public ActionForward getMailboxItemsRestoreHistory(ActionMapping mapping, ActionForm actionForm, HttpServletRequest req, HttpServletResponse res) {
        try {
            JSONObject params = new JSONObject(URLDecoder.decode(req.getParameter("req"), "utf-8"));
            res.setContentType("application/json;charset=utf-8");
            res.getWriter().print(O365ExplorerServer.getMailboxItemsRestoreHistory(params).toString());
        } catch (Exception e) {
            LogWriter.office365.severe("Exception in O365RestoreClient.getMailboxItems: " + LogWriter.getStackTrace(e));
        }
        return null;
    }

    public ActionForward getItemProperties(ActionMapping mapping, ActionForm actionForm, HttpServletRequest req, HttpServletResponse res) {
        try {
            JSONObject params = new JSONObject(URLDecoder.decode(req.getParameter("req"), "utf-8"));
            res.setContentType("application/json;charset=utf-8");
            // The single docId is put into a list so it can go through the array-based ids query
            // helper.
            ArrayList itemIds = new ArrayList();
            itemIds.add(params.getString("docId"));
            IdsQueryBuilder idsQuery = ESQueryUtil.getIdsQueryBuilder((String[]) itemIds.toArray(new String[0]));
            BoolQueryBuilder query = new BoolQueryBuilder();
            // Placing the ids query under a bool must clause limits the search to exactly the
            // requested document.
            query.must(idsQuery);
            res.getWriter().print(O365ExplorerServer.getItemProperties(params, query, false).toString());
        } catch (Exception e) {
            LogWriter.office365.severe("Exception in O365RestoreClient.getItemProperties: " + LogWriter.getStackTrace(e));
        }
        return null;
    }

    public ActionForward checkAndSaveAttachment(ActionMapping mapping, ActionForm actionForm, HttpServletRequest req, HttpServletResponse res) {
        try {
            JSONObject params = new JSONObject(URLDecoder.decode(req.getParameter("req"), "utf-8"));
            res.setContentType("application/json;charset=utf-8");
            res.getWriter().print(O365ExplorerServer.checkAndSaveAttachment(params).toString());
        } catch (Exception e) {
            LogWriter.office365.severe("Exception in O365RestoreClient.checkAndSaveAttachment: " + LogWriter.getStackTrace(e));
        }
        return null;
    }

    public ActionForward checkAndRenderAttachment(ActionMapping mapping, ActionForm actionForm, HttpServletRequest req, HttpServletResponse res) {
        try {
            JSONObject params = new JSONObject(URLDecoder.decode(req.getParameter("req"), "utf-8"));
            res.setContentType("application/json;charset=utf-8");
            // Calls the same server method as checkAndSaveAttachment, so both actions return the
            // same JSON shape.
            res.getWriter().print(O365ExplorerServer.checkAndSaveAttachment(params).toString());
        } catch (Exception e) {
            LogWriter.office365.severe("Exception in O365RestoreClient.checkAndRenderAttachment: " + LogWriter.getStackTrace(e));
        }
        return null;
    }

    public ActionForward deleteAttachments(ActionMapping mapping, ActionForm actionForm, HttpServletRequest req, HttpServletResponse res) {
        try {
            JSONObject params = new JSONObject(URLDecoder.decode(req.getParameter("req"), "utf-8"));
            res.setContentType("application/json;charset=utf-8");
            // The server result is not printed, so a successful call answers with an empty body.
            O365ExplorerServer.deleteAttachments(params.getJSONArray("attachmentList"));
        } catch (Exception e) {
            LogWriter.office365.severe("Exception in O365RestoreClient.deleteAttachments: " + LogWriter.getStackTrace(e));
        }
        return null;
    }

    public ActionForward getEmbeddedRtfBody(ActionMapping mapping, ActionForm actionForm, HttpServletRequest req, HttpServletResponse res) {
        try {
            JSONObject params = new JSONObject(URLDecoder.decode(req.getParameter("req"), "utf-8"));
            res.setContentType("application/json;charset=utf-8");
            JSONObject returnValue = new JSONObject();
            // The RTF body is wrapped under "body" so the client always receives a JSON object
            // rather than a bare string.
            returnValue.put("body", O365ExplorerServer.getEmbeddedRtfBody(params));
            res.getWriter().print(returnValue);
        } catch (Exception e) {
            LogWriter.office365.severe("Exception in O365RestoreClient.getMailboxItems : " + LogWriter.getStackTrace(e));
        }
        return null;
    }

    public ActionForward getMailboxUpn(ActionMapping mapping, ActionForm actionForm, HttpServletRequest req, HttpServletResponse res) {
        try {
            JSONObject params = new JSONObject(URLDecoder.decode(req.getParameter("req"), "utf-8"));
            // mailboxId is parsed as a long, and the resolved name is returned under the
            // "mailboxName" key; no content type is set on this path.
            res.getWriter().print(new JSONObject().put("mailboxName", O365ExplorerServer.getMailboxUpn(params.getLong("mailboxId"))));
        } catch (Exception e) {
            LogWriter.office365.severe("Exception in O365ExplorerClient.getMailboxUpn : " + LogWriter.getStackTrace(e));
        }
        return null;
    }
}
