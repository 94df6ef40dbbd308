package com.calvodex.rmp.export;

import com.calvodex.rmp.common.LogWriter;
import com.calvodex.rmp.common.i18n.ResourceBundleMgr;
import com.calvodex.rmp.common.i18n.RmpResourceBundle;
import com.calvodex.rmp.jni.RMPNativeManager;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Properties;

import org.json.JSONObject;

/**
 * A report export: its ExportConfig's data provider hands the rows to onNext, the exporter
 * writes them to its file, and onComplete finishes the file.
 */
public abstract class AbstractReportExporter {

    /** The files of the batches written so far, merged into the result when the export completes. */
    protected JRExportList jrExportList;

    private ExportConfig exporter;
    private File resultFile;
    private int exportedRows = 0;

    public void onStart(ExportConfig exporter) throws Exception {
        this.exporter = exporter;
        File storage = new File(exporter.storagePath);
        // isDirectory comes first so that an existing folder is not an error. mkdirs also creates
        // missing parent folders.
        if (!storage.isDirectory() && !storage.mkdirs()) {
            throw new Exception("Cannot create the export folder " + storage);
        }
        // setResultfile writes into this.exporter, so the assignment above has to come first.
        setResultfile(new File(storage, exporter.fileName));
    }

    public abstract void onNext(Object[] values) throws Exception;

    public abstract void constructJasperForCurrentBatch() throws Exception;

    public void onComplete() throws Exception {
        // exportedRows counts the rows handled since the last setExportedRows, not the whole
        // export.
        LogWriter.general.info("Export of " + exporter.title + " completed with " + exportedRows + " rows in the last batch");
    }

    public void onException(Exception exception) {
        // exporter is null when this runs before onStart has assigned it.
        LogWriter.general.severe("Export of " + (exporter == null ? null : exporter.title) + " failed: " + LogWriter.getStackTrace(exception));
    }

    /**
     * The row as the report shows it: each value through the config's data handler, or as text.
     */
    protected String[] handleData(Object[] values) {
        List<ExportColumn> columns = exporter.exportColumns;
        String[] row = new String[values.length];
        for (int i = 0; i < values.length; i++) {
            // A row must not have more values than there are configured columns, or get(i) throws
            // IndexOutOfBoundsException.
            ExportColumn column = columns.get(i);
            if (exporter.dataHandler != null) {
                // The row passed is the 0-based index of this row in the current count, read
                // before the increment below.
                row[i] = exporter.dataHandler.handleValue(column.columnName, column.columnDisplayName, values[i], exporter, exportedRows);
            } else {
                row[i] = values[i] == null ? " " : values[i].toString();
            }
        }
        // This is counted once per row, after all of its values.
        exportedRows++;
        return row;
    }

    public ExportConfig getExporter() {
        return exporter;
    }

    public List<ExportColumn> getExportColumns() {
        return exporter.exportColumns;
    }

    public String getResultFilePath() {
        return resultFile.getAbsolutePath();
    }

    public void setResultfile(File resultFile) {
        this.resultFile = resultFile;
        // This keeps the config's responseFile in step, so callers holding only the config can
        // find the file.
        this.exporter.responseFile = resultFile.getAbsolutePath();
    }

    public void setExportedRows(int exportedRows) {
        this.exportedRows = exportedRows;
    }

    /**
     * A column of the report: the name of its value in a row, the i18n key of its heading, and its
     * position.
     */
    public static class ExportColumn {

        public String columnName;
        public String columnDisplayName;
        public Integer columnIndex;

        public ExportColumn(String columnName, String columnDisplayName, Integer columnIndex) {
            this.columnName = columnName;
            this.columnDisplayName = columnDisplayName;
            this.columnIndex = columnIndex;
        }
    }

    /**
     * What to export and where: title, columns, header properties, the file and its folder (the
     * given repository, else the product's reports folder), and the exporter that writes it (PDF).
     */
    public static class ExportConfig {

        /** The report design that each batch starts from. */
        public static final String JRXML_MODEL = System.getProperty("server.home") + File.separator + "conf" + File.separator + "reports" + File.separator + "ReportExportModel.jrxml";

        private static final String DATE_FORMAT = "MMM dd, yyyy hh:mm a";

        public String title;
        public String fileName;
        public String storagePath;
        public String responseFile;
        public String password = "";
        public List<ExportColumn> exportColumns = new ArrayList<>();
        public LinkedHashMap<String, String> headerProperties = new LinkedHashMap<>();
        public ExportInterface.DataProvider dataProvider;
        public ExportInterface.DataHandler dataHandler;

        private JSONObject repoInfo;
        private boolean repositoryConnected = false;
        private AbstractReportExporter reportExporter;
        /**
         * SimpleDateFormat is not thread-safe. Each config has its own, so one config must not
         * format dates on several threads at once.
         */
        private final SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT);

        public ExportConfig(String tableName, String fileName) {
            this(tableName, fileName, null);
        }

        /**
         * repoInfo: a repository row (REPOSITORY_PATH, IS_LOCAL, USERNAME, PASSWORD) whose path
         * the file is written to; a network path is connected with its credentials.
         */
        public ExportConfig(String tableName, String fileName, JSONObject repoInfo) {
            this.title = tableName;
            this.fileName = fileName;
            this.repoInfo = repoInfo;
            this.storagePath = System.getProperty("server.home") + File.separator + "reports";
            if (repoInfo != null && repoInfo.has("REPOSITORY_PATH")) {
                this.storagePath = repoInfo.getString("REPOSITORY_PATH");
                // When IS_LOCAL is absent the path counts as local and no connection is made.
                if (!repoInfo.optBoolean("IS_LOCAL", true)) {
                    Properties props = RMPNativeManager.checkCredentials(storagePath, repoInfo.optString("USERNAME"), repoInfo.optString("PASSWORD"), "connect");
                    // The path is connected only when the result carries "Success". Otherwise the
                    // export still writes to the path, and disconnectRepository does nothing.
                    repositoryConnected = props != null && props.get("Success") != null;
                }
            }
        }

        public AbstractReportExporter getReportExporter() {
            if (reportExporter == null) {
                // The exporter is made on first use and then reused, so export() and its callers
                // share the same one.
                reportExporter = new PDFExporter();
            }
            return reportExporter;
        }

        public RmpResourceBundle getRmpResourceBundle() {
            return ResourceBundleMgr.getInstance().getBundle();
        }

        public SimpleDateFormat getSdf() {
            return sdf;
        }

        public boolean isLogoExcludedInAllHeader() {
            return true;
        }

        public String getLogoPath() {
            return null;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public void setExportColumns(List<ExportColumn> exportColumns) {
            this.exportColumns = exportColumns;
        }

        public void setHeaderProperties(LinkedHashMap<String, String> headerProperties) {
            this.headerProperties = headerProperties;
        }

        public void addHeaderProperty(LinkedHashMap<String, String> properties) {
            this.headerProperties.putAll(properties);
        }

        /**
         * Starts the exporter and lets the data provider feed it the rows.
         */
        public void export() throws Exception {
            AbstractReportExporter exporter = getReportExporter();
            try {
                // The exporter starts first because the provider feeds rows to onNext at once, and
                // those need the file and config that onStart sets up.
                exporter.onStart(this);
                dataProvider.onStart(this);
            } catch (Exception e) {
                // A failure of either start is reported to both and then rethrown. The repository
                // stays connected; disconnecting it is left to the caller.
                dataProvider.onException(e, this);
                exporter.onException(e);
                throw e;
            }
        }

        public void disconnectRepository() {
            // The flag is cleared, so a second call does not disconnect again.
            if (repositoryConnected) {
                RMPNativeManager.checkCredentials(storagePath, repoInfo.optString("USERNAME"), repoInfo.optString("PASSWORD"), "disconnect");
                repositoryConnected = false;
            }
        }
    }
}
