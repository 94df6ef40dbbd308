package com.calvodex.rmp.export;

/**
 * The parts a report export is given: where its rows come from and how each value is shown.
 */
public interface ExportInterface {

    /**
     * Feeds the rows of an export to its exporter (getReportExporter().onNext) once the export
     * starts.
     */
    interface DataProvider {

        /**
         * This runs after the exporter's onStart, so its file and config are ready for onNext.
         */
        void onStart(AbstractReportExporter.ExportConfig exportConfig) throws Exception;

        void onException(Exception exception, AbstractReportExporter.ExportConfig exportConfig);
    }

    /**
     * Turns the value of a column of the given row into the text the report shows.
     */
    interface DataHandler {

        /**
         * row is 0-based and counted since the last setExportedRows.
         */
        String handleValue(String columnName, String columnDisplayName, Object value, AbstractReportExporter.ExportConfig exportConfig, int row);
    }
}
