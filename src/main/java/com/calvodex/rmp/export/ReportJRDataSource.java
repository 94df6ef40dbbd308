package com.calvodex.rmp.export;

import java.util.ArrayList;

import net.sf.jasperreports.engine.JRDataSource;
import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRField;

/**
 * Feeds buffered string rows to JasperReports, where each field name is the numeric column index
 * into a row.
 */
public class ReportJRDataSource implements JRDataSource {

    private AbstractReportExporter.ExportConfig exporter;
    private ArrayList<String[]> rows;
    /**
     * Starts before the first row, because the engine calls next() before reading any field.
     */
    private int index = -1;

    /**
     * constructor with values list and reporting exporter
     *
     * @param rows
     * @param exporter
     */
    public ReportJRDataSource(ArrayList<String[]> rows, AbstractReportExporter.ExportConfig exporter) {
        super();
        this.rows = rows;
        this.exporter = exporter;
    }

    /**
     * get the next record from the list
     *
     * @return
     * @throws JRException
     */
    @Override
    public boolean next() throws JRException {
        // Moves the cursor forward first, then returns false once every row has been read; with an
        // empty list it returns false straight away.
        return ++index < rows.size();
    }

    /**
     * use to get the field value
     *
     * @param jrField
     * @return
     * @throws JRException
     */
    @Override
    public Object getFieldValue(JRField jrField) throws JRException {
        String fieldName = jrField.getName();
        String[] values = rows.get(index);
        // The field name must parse as an integer within the bounds of the row array.
        return values[Integer.valueOf(fieldName)];
    }
}
