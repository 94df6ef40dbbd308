/* Stand-in for the maker's framework's report export API (/RestAPI/WC/Export, its methods by mTCall; the product's
 * error page knows its downLoadFile): exports the report that the "req" parameter describes (Table_Name, File_Name,
 * parameter, repoInfo, exportColumnList) through the product's export handler, export.O365ReportsExportHandler, and
 * sends the PDF that it writes. Dispatched by RequestFacadeDispatcher. */
package com.calvodex.ads.fw.api;

import com.calvodex.rmp.export.O365ReportsExportHandler;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

public class ExportAPI {

	private static final ExportAPI INSTANCE = new ExportAPI();

	public static ExportAPI getInstance() {
		return INSTANCE;
	}

	public void downLoadFile(HttpServletRequest request, HttpServletResponse response) throws IOException {
		JSONObject attachment = new O365ReportsExportHandler().exportReport(new JSONObject(request.getParameter("req")));
		if (attachment == null) {
			response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "The report could not be exported");
			return;
		}
		response.setContentType("application/pdf");
		response.setHeader("Content-Disposition", "attachment; filename=\"" + attachment.getString("ATTACHMENT_NAME") + ".pdf\"");
		Files.copy(Path.of(attachment.getString("FILE_PATH")), response.getOutputStream());
	}
}
