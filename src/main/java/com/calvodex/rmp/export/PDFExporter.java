/*
 * Streams exported rows into one PDF. Rows are buffered in batches, each batch is filled into a
 * numbered JasperReports print file, and the files are merged at the end. onNext collects
 * converted rows and calls constructJasperForCurrentBatch at 5000 rows. That method loads the
 * JRXML model, lays out the title, page header, footer and column bands, then compiles, fills and
 * records the page count. onComplete flushes the remaining rows, exports the print list through
 * JRPdfExporter and deletes the print files; onException also deletes them. Page counters carry
 * across onStart calls so only the first batch of each export keeps the title.
 */
package com.calvodex.rmp.export;

import com.calvodex.ads.fw.common.i18n.I18NUtil;
import com.calvodex.rmp.common.LogWriter;
import com.calvodex.rmp.common.i18n.RmpResourceBundle;

import java.awt.Color;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;

import net.sf.jasperreports.engine.JRElement;
import net.sf.jasperreports.engine.JRExporter;
import net.sf.jasperreports.engine.JRExporterParameter;
import net.sf.jasperreports.engine.JasperCompileManager;
import net.sf.jasperreports.engine.JasperFillManager;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.JasperReport;
import net.sf.jasperreports.engine.design.JRDesignBand;
import net.sf.jasperreports.engine.design.JRDesignElement;
import net.sf.jasperreports.engine.design.JRDesignExpression;
import net.sf.jasperreports.engine.design.JRDesignImage;
import net.sf.jasperreports.engine.design.JRDesignParameter;
import net.sf.jasperreports.engine.design.JRDesignReportFont;
import net.sf.jasperreports.engine.design.JRDesignStaticText;
import net.sf.jasperreports.engine.design.JRDesignTextField;
import net.sf.jasperreports.engine.design.JasperDesign;
import net.sf.jasperreports.engine.export.JRPdfExporter;
import net.sf.jasperreports.engine.export.JRPdfExporterParameter;
import net.sf.jasperreports.engine.type.HorizontalAlignEnum;
import net.sf.jasperreports.engine.type.ModeEnum;
import net.sf.jasperreports.engine.type.StretchTypeEnum;
import net.sf.jasperreports.engine.type.VerticalAlignEnum;
import net.sf.jasperreports.engine.xml.JRXmlLoader;

import org.apache.commons.io.FileUtils;

public class PDFExporter extends AbstractReportExporter {

    /**
     * Row count that triggers a flush. For example, 12000 rows become print files of 5000, 5000
     * and 2000 rows, and the last one is written by onComplete.
     */
    private static final int MAX_BATCH_COUNT = 5000;

    /**
     * Rows of the batch being built, already converted by handleData; it is replaced by a new list
     * after every fill.
     */
    ArrayList<String[]> valuesArray = new ArrayList<String[]>();

    /**
     * Column index to width map, computed once from the first non-empty batch and reused so every
     * print file has the same column widths.
     */
    LinkedHashMap<Integer, Integer> colIndexVsWidth = null;

    /**
     * Suffix for each .jrprint file name; it is incremented after every fill and never reset, so
     * file names do not repeat across exports.
     */
    private int currentJasperPage = 0;

    /**
     * Pages produced by earlier exports, added up each time onStart begins a new export.
     */
    private int totalExportedPages = 0;

    /**
     * Pages produced so far by the current export; zero marks the next batch as the export's
     * first, which keeps the title.
     */
    private int exportedPages = 0;

    /**
     * Chart image path. When it is non-null at build time, the title reserves space for the chart
     * and the fill gets PRINT_CHART and CHART_PATH.
     */
    private String chartSVG;

    /**
     * Values for the "Prop-<key>" parameters that setTitle declares, merged into the fill
     * parameters; a repeated key overwrites the earlier value.
     */
    private Map<String, String> prms = new HashMap<String, String>();

    /**
     * Returns the character length of the longest key, which setTitle uses for its label column,
     * or 0 for an empty map; keys "Domain" and "OU" give 6.
     */
    private static int normalize(LinkedHashMap<String, String> extraProperties) {
        int maxLength = 0;
        for (Map.Entry<String, String> extraProperty : extraProperties.entrySet())
        {
            String key = extraProperty.getKey();
            maxLength = maxLength > key.length() ? maxLength : key.length();
        }

        return maxLength;
    }

    @Override
    public void onStart(ExportConfig exporter) throws Exception {
        LogWriter.general.info("API Called: PDFExporter.onStart()");
        // Only the first call initialises the base state and the print list, so later exports
        // append to the existing list.
        if (this.jrExportList == null) {
            super.onStart(exporter);
            this.jrExportList = new JRExportList();
        }
        // Moves the finished export's pages into the running total before the new export starts
        // counting from zero.
        this.totalExportedPages = this.totalExportedPages + this.exportedPages;
        this.exportedPages = 0;
    }

    @Override
    public void onNext(Object[] values) throws Exception {
        this.valuesArray.add(handleData(values));
        // Equality is enough because the list is replaced after each fill and grows again from
        // zero.
        if (this.valuesArray.size() == MAX_BATCH_COUNT) {
            // batch completed write the jasper file
            constructJasperForCurrentBatch();
        }
    }

    /**
     * used to construct jrprint for current batch and add to the array list
     *
     * @throws Exception
     */
    @Override
    public void constructJasperForCurrentBatch() throws Exception {
        LogWriter.general.info("API Called: PDFExporter.constructJasperForCurrentBatch()");
        // An empty batch builds nothing, so a final flush after an exact multiple of 5000 rows
        // adds no empty print file.
        if (!this.valuesArray.isEmpty()) {
            ExportConfig exporter = getExporter();
            calculateWidth();

            // The model is reloaded for every batch because its bands are changed below (title
            // elements removed, heights set).
            JasperDesign jasperDesign = JRXmlLoader.load(ExportConfig.JRXML_MODEL);
            JRDesignBand titleBand = (JRDesignBand) jasperDesign.getTitle();
            JRDesignBand pageHeader = (JRDesignBand) jasperDesign.getPageHeader();
            JRDesignBand columnHeaderBand = (JRDesignBand) jasperDesign.getColumnHeader();
            JRDesignBand detailBand = (JRDesignBand) jasperDesign.getDetail();
            JRDesignBand footerBand = (JRDesignBand) jasperDesign.getPageFooter();

            // initialize height
            // width is updated from the calculateWidth function
            pageHeader.setHeight(60);

            // Properties is a Map, so it doubles as the fill parameter map.
            Properties properties = new Properties();
            // setting rmp-i18n title
            properties.put("TITLE", exporter.getRmpResourceBundle().getString(exporter.title));
            properties.put("EXS_LOGO_IN_ALL_HEADER", exporter.isLogoExcludedInAllHeader() ? "TRUE" : "FALSE");

            // Adds 5 units of padding on each side of every column plus a 60 margin; widths
            // totalling 400 over 4 columns give 400 + 40 + 60 = 500.
            int pageWidth = JRDesignUtil.calculateTotalWidth(this.colIndexVsWidth) + this.getExportColumns().size() * 5 * 2 + 60;
            jasperDesign.setPageWidth(pageWidth);

            String lang = I18NUtil.getDefaultLocale().getLanguage();

            JRDesignReportFont fontDetails = JRDesignUtil.getJRDesignReportFont("Arial_normal", "Verdana", 9, true, false, lang);

            setFooter(footerBand, pageWidth, fontDetails);
            // Runs for every batch because it also declares the Prop parameters and fills prms;
            // later batches then strip the title elements.
            setTitle(jasperDesign, titleBand, pageWidth, properties.getProperty("TITLE"), properties, exporter.headerProperties, exporter.isLogoExcludedInAllHeader(), fontDetails, exporter.getRmpResourceBundle());
            // Only the first batch of each export keeps the title band; its later batches drop its
            // elements and height so the title is printed once per export in the merged PDF.
            if (this.exportedPages > 0) {
                JRElement[] elements = titleBand.getElements();
                for (int i = 0; i < elements.length; i++) {
                    titleBand.removeElement((JRDesignElement) elements[i]);
                }
                titleBand.setHeight(0);
                properties.setProperty("IS_FIRST_BATCH", "FALSE");
            } else {
                // Forced FALSE so the setLogo expression hides the page header only on page 1 of
                // this batch, where the title already sits.
                properties.put("EXS_LOGO_IN_ALL_HEADER", "FALSE");
                properties.setProperty("IS_FIRST_BATCH", "TRUE");
            }
            setLogo(pageHeader, exporter.isLogoExcludedInAllHeader());

            // Lays out the column header and detail bands from the width map; their heights are
            // read afterwards.
            JRDesignUtil.fillBand(this.colIndexVsWidth, jasperDesign, columnHeaderBand, detailBand, exporter);

            int titleHeight = titleBand.getHeight();
            int pageHeaderHeight = pageHeader.getHeight();
            int columnHeaderHeight = columnHeaderBand.getHeight();
            int detailHeight = detailBand.getHeight();
            int pagefooterHeight = footerBand.getHeight();

            int pageHeight = titleHeight + pagefooterHeight + pageHeaderHeight + columnHeaderHeight + detailHeight;
            // Grows the page when the bands do not fit; bands summing to 900 against a template
            // height of 842 give a height of 1000.
            if (pageHeight > jasperDesign.getPageHeight()) {
                jasperDesign.setPageHeight(pageHeight + 100);
            }
            // Compiled per batch because each batch's design differs.
            JasperReport jasperReport = JasperCompileManager.compileReport(jasperDesign);

            // Pages already produced before this batch, for example 3 from earlier exports plus 12
            // in this one gives 15.
            properties.put("EXPORTED_PAGES", this.totalExportedPages + this.exportedPages);

            if (chartSVG != null) {
                properties.put("PRINT_CHART", "TRUE");
                properties.put("CHART_PATH", chartSVG);
            } else {
                properties.put("PRINT_CHART", "FALSE");
            }

            if (exporter.getLogoPath() != null) {
                // Resolved under the server.home system property's webapps folder;
                // getCanonicalPath returns an absolute path and can throw IOException.
                File logoPath = new File(System.getProperty("server.home") + File.separator + "webapps" + File.separator + exporter.getLogoPath());
                properties.put("EXS_LOGO_PATH", logoPath.getCanonicalPath());
            }
            String jprintPath = this.getResultFilePath() + this.currentJasperPage + ".jrprint";
            properties.putAll(this.prms);
            // The data source walks valuesArray in order and reads each field by treating the
            // field name as a column index.
            JasperFillManager.fillReportToFile(jasperReport, jprintPath, properties, new ReportJRDataSource(this.valuesArray, exporter));

            // add the exported jasper print to the list
            this.jrExportList.add(jprintPath);

            this.currentJasperPage = this.currentJasperPage + 1;

            // The cast takes the JasperPrint that the list returns for the file just added, so its
            // page count can be added to exportedPages.
            JasperPrint jprint = (JasperPrint) this.jrExportList.get(this.jrExportList.size() - 1);

            this.exportedPages = this.exportedPages + jprint.getPages().size();

            // reset array list and row count
            this.setExportedRows(0);
            this.valuesArray = new ArrayList<String[]>();
            // Cleared so that only one batch prints the chart.
            chartSVG = null;
        }
    }

    private void calculateWidth() {
        if (this.colIndexVsWidth == null) {
            ExportConfig exporter = getExporter();
            // Font size 9 is used for width measurement when reportExportFont is "en", otherwise
            // 12.
            this.colIndexVsWidth = JRDesignUtil.calculateWidth(exporter.exportColumns, JRDesignUtil.reportExportFont.equalsIgnoreCase("en") ? 9 : 12, this.valuesArray, exporter);

        }
    }

    /**
     * once export completed write the jasper file and dispose resources
     *
     * @throws Exception
     */
    @Override
    public void onComplete() throws Exception {
        super.onComplete();
        // Flushes the rows left after the last full batch before merging.
        constructJasperForCurrentBatch();
        ExportConfig export = this.getExporter();
        String password = export.password;
        setResultfile(new File(export.storagePath + File.separator + export.fileName + ".pdf"));
        JRExporter exporter = new JRPdfExporter();
        // Print files are merged in the order the batches were built.
        exporter.setParameter(JRExporterParameter.JASPER_PRINT_LIST, this.jrExportList);
        OutputStream output = new FileOutputStream(new File(this.getResultFilePath()));
        exporter.setParameter(JRPdfExporterParameter.FORCE_LINEBREAK_POLICY, Boolean.TRUE);
        exporter.setParameter(JRExporterParameter.OUTPUT_STREAM, output);
        // An empty password leaves the PDF unencrypted; a null password throws
        // NullPointerException here.
        if (password.length() > 0) {
            exporter.setParameter(JRPdfExporterParameter.OWNER_PASSWORD, password);
            exporter.setParameter(JRPdfExporterParameter.USER_PASSWORD, password);
            exporter.setParameter(JRPdfExporterParameter.IS_ENCRYPTED, Boolean.TRUE);
        }
        exporter.exportReport();
        output.close();
        // Removes the intermediate .jrprint files once the PDF is written.
        this.jrExportList.deleteJRFiles();
        // Every built batch clears chartSVG, so this runs only if a path was set after the last
        // batch.
        if (chartSVG != null) {
            FileUtils.forceDelete(new File(chartSVG));
        }
    }

    /**
     * if any exception occurs delete the generated jasper files
     *
     * @param exception
     */
    @Override
    public void onException(Exception exception) {
        super.onException(exception);
        this.jrExportList.deleteJRFiles();
    }

    /**
     * Places the title, the header property pairs and the optional chart, and grows the local
     * height to fit each; for example, logo shown plus two single-line properties gives 60 + 30 +
     * 20 = 110, no chart, so the band height is 130.
     */
    private void setTitle(JasperDesign jasperDesign, JRDesignBand titleBand, int pageWidth, String titleText, Properties properties, LinkedHashMap<String, String> extraProperties, boolean excludeLogo, JRDesignReportFont fontDetails, RmpResourceBundle rbundle) throws Exception {
        int height = 60;
        JRDesignTextField title = (JRDesignTextField) titleBand.getElementByKey("title");
        titleBand.getElements();
        // Without a logo the title sits at y 20; with one it moves to y 50 and the band gains 30.
        if (excludeLogo) {
            title.setY(20);
        } else {
            title.setY(50);
            height = height + 30;
        }
        int fontSize = fontDetails.getFontSize();
        // The KozMinPro-Regular font gets a fixed size of 11 instead of the detail size.
        if (fontDetails.getPdfFontName().equalsIgnoreCase("KozMinPro-Regular")) {
            fontSize = 11;
            title.setFontSize(fontSize);
        }
        int fontWidth = JRDesignUtil.getWidthForText(rbundle.getString(titleText), fontSize);
        // Centres the title inside the 60 margin: page width 500 and text width 140 give x = (500
        // - 60 - 140) / 2 = 150.
        title.setX((pageWidth - 60 - fontWidth) / 2);
        // The width is widened to at least 100 after x is set.
        fontWidth = (fontWidth > 100) ? fontWidth : 100;
        title.setWidth(fontWidth);


        title.setPdfFontName(fontDetails.getPdfFontName());
        title.setPdfEncoding(fontDetails.getPdfEncoding());
        if (!extraProperties.isEmpty()) {
            // Label column width comes from the longest key, with a minimum of 50.
            int maxLength = JRDesignUtil.getWidthForLength(normalize(extraProperties), fontSize);
            maxLength = (maxLength < 50) ? 50 : maxLength;
            int pos = 10;
            Iterator it = extraProperties.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<String, String> stringStringEntry = (Map.Entry) it.next();
                String key = stringStringEntry.getKey(), value = stringStringEntry.getValue();
                JRDesignStaticText property = JRDesignUtil.getJRDesignStaticText(pos, height, pageWidth, 20, null, new Color(255, 255, 255), new Color(0, 0, 0), HorizontalAlignEnum.LEFT, VerticalAlignEnum.MIDDLE);
                property.setText(key + ":");
                property.setFontSize(fontSize);
                property.setPdfFontName(fontDetails.getPdfFontName());
                property.setPdfEncoding(fontDetails.getPdfEncoding());
                titleBand.addElement(property);
                // A value gets half the page minus the label column and 30; page width 500 with
                // labels 60 gives 160.
                int allowedsize = pageWidth / 2 - maxLength - 30;
                // 20 units per wrapped line, with a minimum of 20 when the split returns no lines.
                int valueHeight = 20 * JRDesignUtil.splitStrings(value, allowedsize, property.getFontSize()).size();
                valueHeight = (valueHeight < 20) ? 20 : valueHeight;
                JRDesignTextField valueTxt = JRDesignUtil.getJRDesignTextField(pos + maxLength, height, allowedsize, valueHeight, null, null, null, HorizontalAlignEnum.LEFT, VerticalAlignEnum.MIDDLE, true);
                // The value is bound to a report parameter rather than static text; the actual
                // string goes into prms and is supplied at fill time.
                JRDesignUtil.setText(valueTxt, "$P{Prop-" + key + "}");
                JRDesignParameter parameter = new JRDesignParameter();
                parameter.setName("Prop-" + key);
                valueTxt.setStretchWithOverflow(true);
                valueTxt.setStretchType(StretchTypeEnum.NO_STRETCH);
                valueTxt.setForecolor(Color.BLACK);
                valueTxt.setMode(ModeEnum.OPAQUE);
                valueTxt.setVerticalAlignment(VerticalAlignEnum.TOP);
                valueTxt.setFontSize(fontSize);
                valueTxt.setFontName(fontDetails.getFontName());

                valueTxt.setPdfFontName(fontDetails.getPdfFontName());
                valueTxt.setPdfEncoding(fontDetails.getPdfEncoding());

                parameter.setValueClass(String.class);
                parameter.setForPrompting(false);
                jasperDesign.addParameter(parameter);
                titleBand.addElement(valueTxt);
                this.prms.put("Prop-" + key, value);
                // Pairs fill two columns: the first entry at x 10, the second at half the page,
                // after which the row advances by the second entry's height.
                if (pos != 10) {
                    height = height + valueHeight;
                    pos = 10;
                } else {
                    pos = pageWidth / 2;
                }
            }
        }

        JRDesignImage chart = (JRDesignImage) titleBand.getElementByKey("chart");
        // With a chart, it is placed 15 below the properties and the band grows by 285; otherwise
        // the chart element is removed.
        if (chartSVG != null) {
            chart.setX(pageWidth / 2 - 210 - 50);
            chart.setY(height + 15);
            height = height + 285;
        } else {
            chart.setHeight(0);
            titleBand.removeElement(chart);
        }
        // Adds 20 of bottom padding to the computed height.
        titleBand.setHeight(height + 20);
    }

    /**
     * set height and width to footer band and page number text field
     *
     * @param footerBand
     * @param pageWidth
     */
    private void setFooter(JRDesignBand footerBand, int pageWidth, JRDesignReportFont fontDetails) {
        ExportConfig exporter = this.getExporter();
        setFooter(footerBand, pageWidth, fontDetails, exporter.getRmpResourceBundle());
    }

    private void setFooter(JRDesignBand footerBand, int pageWidth, JRDesignReportFont fontDetails, RmpResourceBundle rbundle) {
        JRDesignTextField pageNumber = (JRDesignTextField) footerBand.getElementByKey("pageNumber");

        pageNumber.setHeight(20);
        // Centres "Page" and the number; page width 500 puts the label at 180 and the number at
        // 230.
        pageNumber.setX((pageWidth - 60) / 2 + 10);
        JRDesignStaticText pageNumberText = (JRDesignStaticText) footerBand.getElementByKey("pageNumberText");
        pageNumberText.setX((pageWidth - 60) / 2 - 40);
        pageNumberText.setHeight(20);
        pageNumberText.setPdfFontName(fontDetails.getPdfFontName());
        pageNumberText.setPdfEncoding(fontDetails.getPdfEncoding());
        pageNumberText.setText(rbundle.getString("rmp.common.text.page"));
        // Only KozMinPro-Regular copies the detail font size to the label.
        if (fontDetails.getPdfFontName().equalsIgnoreCase("KozMinPro-Regular")) {
            pageNumberText.setFontSize(fontDetails.getFontSize());

        }
        footerBand.setHeight(20);
    }

    private void setLogo(JRDesignBand pageHeader, boolean excludeLogo) {
        // When the logo is excluded, the page header collapses to zero height.
        if (excludeLogo) {
            JRDesignImage logo = (JRDesignImage) pageHeader.getElementByKey("logo");
            logo.setHeight(0);
            pageHeader.removeElement(logo);
            pageHeader.setHeight(0);
        }
        JRDesignExpression jrDesignExpression = new JRDesignExpression();
        jrDesignExpression.setValueClass(Boolean.class);
        // The header prints only when EXS_LOGO_IN_ALL_HEADER is not "TRUE" and the page is not
        // page 1 of a first batch; the ternary turns that match into Boolean.FALSE.
        jrDesignExpression.setText("new Boolean(($P{EXS_LOGO_IN_ALL_HEADER}).equals(\"TRUE\")||(($V{PAGE_NUMBER}).equals(1)&&($P{IS_FIRST_BATCH}).equals(\"TRUE\"))?Boolean.FALSE:Boolean.TRUE)");
        pageHeader.setPrintWhenExpression(jrDesignExpression);
    }
}
