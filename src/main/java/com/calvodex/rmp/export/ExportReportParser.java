/*
 * Looks up one report's definition in an XML file and turns its column elements into ExportColumns
 * and its property elements into JSON objects. Each call parses the whole file again through
 * getReport, so nothing is cached. When the file cannot be read or holds no report of that name,
 * the error is logged and both methods return empty results.
 */
package com.calvodex.rmp.export;

import com.calvodex.rmp.common.LogWriter;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Reads the definitions of the exportable reports from
 * &lt;server.home&gt;/conf/reports/ExportReports.xml:
 * <pre>
 * &lt;reports&gt;
 *   &lt;report name="TABLE_NAME"&gt;
 *     &lt;column name="valueKey" displayName="i18n.key.of.heading"/&gt;
 *     &lt;property type="STATUS|KEYWORD|BACKUP_TYPE" key="parameterKey" name="i18n.key.of.label"/&gt;
 *   &lt;/report&gt;
 * &lt;/reports&gt;
 * </pre>
 * A report without a definition has no columns and no header properties.
 */
public class ExportReportParser {

    /**
     * Built once when the class loads; if server.home is unset, string concatenation puts the text
     * "null" at the start of the path.
     */
    static final String REPORTS_FILE = System.getProperty("server.home") + File.separator + "conf" + File.separator + "reports" + File.separator + "ExportReports.xml";

    private final File reportsFile;

    public ExportReportParser() {
        this(new File(REPORTS_FILE));
    }

    /**
     * Package-private, so code in this package can point the parser at another file.
     */
    ExportReportParser(File reportsFile) {
        this.reportsFile = reportsFile;
    }

    /**
     * The columns of the report, numbered from 0 in their order in the file.
     */
    public List<AbstractReportExporter.ExportColumn> getColumnsForTable(String tableName) {
        List<AbstractReportExporter.ExportColumn> columns = new ArrayList<>();
        Element report = getReport(tableName);
        if (report != null) {
            // getElementsByTagName searches all descendants in document order, not only direct
            // children.
            NodeList nodes = report.getElementsByTagName("column");
            for (int i = 0; i < nodes.getLength(); i++) {
                Element column = (Element) nodes.item(i);
                // The index is the position among column elements, so the third column gets 2; a
                // missing attribute reads as an empty string.
                columns.add(new AbstractReportExporter.ExportColumn(column.getAttribute("name"), column.getAttribute("displayName"), i));
            }
        }
        return columns;
    }

    /**
     * The header properties of the report, each as {TYPE, KEY, NAME}.
     */
    public JSONArray getProperties(String tableName) {
        JSONArray properties = new JSONArray();
        Element report = getReport(tableName);
        if (report != null) {
            NodeList nodes = report.getElementsByTagName("property");
            for (int i = 0; i < nodes.getLength(); i++) {
                Element property = (Element) nodes.item(i);
                // As with columns, an absent type, key or name attribute becomes an empty string.
                properties.put(new JSONObject()
                        .put("TYPE", property.getAttribute("type"))
                        .put("KEY", property.getAttribute("key"))
                        .put("NAME", property.getAttribute("name")));
            }
        }
        return properties;
    }

    private Element getReport(String tableName) {
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            // Any file that declares a DOCTYPE then fails to parse; that exception is caught below
            // and the report counts as undefined.
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            Document document = factory.newDocumentBuilder().parse(reportsFile);
            NodeList reports = document.getElementsByTagName("report");
            for (int i = 0; i < reports.getLength(); i++) {
                Element report = (Element) reports.item(i);
                // The first report with the name wins and later duplicates are ignored; a null
                // tableName never matches.
                if (report.getAttribute("name").equals(tableName)) {
                    return report;
                }
            }
            LogWriter.general.severe("ExportReportParser: no report named " + tableName + " in " + reportsFile);
        } catch (Exception e) {
            LogWriter.general.severe("ExportReportParser: cannot read " + reportsFile + ": " + e);
        }
        // Both failure paths end here, and each caller checks for null.
        return null;
    }
}
