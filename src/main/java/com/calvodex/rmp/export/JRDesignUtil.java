/*
 * Builds JasperReports design elements for a tabular export: it estimates column widths from
 * header and cell text, creates styled static text and text fields, chooses PDF fonts per
 * language, and fills a header band and a detail band with one cell per column. calculateWidth
 * produces the column-index-to-width map that fillBand consumes, adding padding and laying the
 * columns out left to right. The static reportExportFont is shared state: every
 * getJRDesignReportFont call overwrites it with its language, and getWidthForLength reads it.
 * Width estimates therefore depend on which font was built last, and fillBand builds its fonts
 * with "en", which leaves estimates in English mode afterwards.
 */
package com.calvodex.rmp.export;

import com.calvodex.ads.fw.common.i18n.I18NUtil;
import com.calvodex.rmp.common.LogWriter;

import java.awt.Color;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.sf.jasperreports.engine.JRLineBox;
import net.sf.jasperreports.engine.design.JRDesignBand;
import net.sf.jasperreports.engine.design.JRDesignExpression;
import net.sf.jasperreports.engine.design.JRDesignField;
import net.sf.jasperreports.engine.design.JRDesignReportFont;
import net.sf.jasperreports.engine.design.JRDesignStaticText;
import net.sf.jasperreports.engine.design.JRDesignTextField;
import net.sf.jasperreports.engine.design.JasperDesign;
import net.sf.jasperreports.engine.type.HorizontalAlignEnum;
import net.sf.jasperreports.engine.type.ModeEnum;
import net.sf.jasperreports.engine.type.PenEnum;
import net.sf.jasperreports.engine.type.PositionTypeEnum;
import net.sf.jasperreports.engine.type.SplitTypeEnum;
import net.sf.jasperreports.engine.type.StretchTypeEnum;
import net.sf.jasperreports.engine.type.VerticalAlignEnum;
import net.sf.jasperreports.engine.util.JRPenUtil;

public class JRDesignUtil {

    /**
     * Minimum total table width in points; calculateWidth divides it among the columns and
     * calculateTotalWidth uses it as the floor.
     */
    public static final int DEFAULT_TABLE_HEADER_WIDTH = 535;
    public static final int DEFAULT_PDF_MARGIN = 30;
    public static final int DEFAULT_PDF_WIDTH = 595;
    /**
     * Added to both sides of each column in fillBand, so each laid-out column is 10 points wider
     * than its computed width.
     */
    public static final int DEFAULT_COLUMN_PADDING = 5;

    /**
     * Language code read by getWidthForLength: "en" selects per-size character widths, and
     * anything else uses the font size as the width of each character. getJRDesignReportFont
     * writes it.
     */
    public static String reportExportFont = "en";

    /**
     * Returns a map from column index to estimated width, in column-list order. Each column starts
     * at its header's text width, is raised to at least an equal share of 535 points (never under
     * 70), and is then widened by under 150 points when the average cell width is larger. Example
     * with five columns at size 10: the share is 107, and header "Name" gives 24, which is raised
     * to 107; an average cell width of 200 adds (93*150)/200 = 69, giving 176. exportColumns must
     * be non-empty, and each row of vals is indexed by list position i, not by columnIndex.
     */
    public static LinkedHashMap<Integer, Integer> calculateWidth(List<AbstractReportExporter.ExportColumn> exportColumns, int fontSize, ArrayList<String[]> vals, AbstractReportExporter.ExportConfig exporter) {
        LinkedHashMap<Integer, Integer> columnIndexVsWidth = new LinkedHashMap<Integer, Integer>();
        int minWidthForColumn = DEFAULT_TABLE_HEADER_WIDTH / exportColumns.size();
        minWidthForColumn = minWidthForColumn < 70 ? 70 : minWidthForColumn;
        for (int i = 0; i < exportColumns.size(); i++) {
            AbstractReportExporter.ExportColumn exportColumn = exportColumns.get(i);
            // Header width is measured on the localized display name, not on the resource key.
            int predictedColLength = getWidthForText(exporter.getRmpResourceBundle().getString(exportColumn.columnDisplayName), fontSize);
            int avgLength = 0;
            for (String[] val : vals) {
                if(val[i]!=null) {
                    avgLength += getWidthForText(val[i], fontSize);
                }
            }
            // Integer division over all rows; an empty vals list gives an average of 0,
            // and null cells count as zero width but still count in the divisor.
            avgLength = vals.isEmpty() ? 0 : avgLength / vals.size();
            predictedColLength = predictedColLength > minWidthForColumn ? predictedColLength : minWidthForColumn;
            // Widen the column towards the average value width, adding at most 150
            if (avgLength > predictedColLength) {
                // Because the gap is smaller than the average, the increase is always under 150
                // points, however wide the values are.
                predictedColLength += ((avgLength - predictedColLength) * 150) / avgLength;
            }
            columnIndexVsWidth.put(exportColumn.columnIndex, predictedColLength);
        }
        return columnIndexVsWidth;
    }

    public static int getWidthForText(String text, int fontSize) {
        return getWidthForLength(text.length(), fontSize);
    }

    /**
     * In English mode, sizes 8, 10 and 14 use fixed per-character widths and any other size falls
     * back to the 14-point factor. For example, 10 characters give 55 at size 8 and 82 at size 12.
     * Other languages use length times font size, so 10 characters at size 12 give 120.
     */
    public static int getWidthForLength(int length, int fontSize) {
        if (!reportExportFont.equalsIgnoreCase("en")) {
            return length * fontSize;
        }
        switch (fontSize) {
            case 8:
                return (int) (length * 5.5);
            case 10:
                return (int) (length * 6.1);
            case 14:
                return (int) (length * 8.2);
        }
        return (int) (length * 8.2);
    }

    /**
     * Cuts the string into consecutive chunks of a fixed character count derived from maxWidth,
     * breaking mid-word. Example: maxWidth 100 at size 10 gives 16 characters per line, so a
     * 40-character string becomes pieces of 16, 16 and 8. An empty string yields an empty list.
     */
    public static ArrayList<String> splitStrings(String string, int maxWidth, int fontSize) {
        ArrayList<String> result = new ArrayList<String>();
        int maxcharsperline;
        switch (fontSize) {
            case 9:
                maxcharsperline = (int) (maxWidth / 5.5);
                break;
            case 10:
                maxcharsperline = (int) (maxWidth / 6.1);
                break;
            default:
                maxcharsperline =  (int) (maxWidth / 8.3);
        }

        for (int itr = 0; itr < string.length(); itr += maxcharsperline) {
            result.add(string.substring(itr, Math.min(itr + maxcharsperline, string.length())));
        }
        return result;
    }

    /**
     * Sums all widths and returns at least 535, so narrow tables still span the default header
     * width.
     */
    public static int calculateTotalWidth(HashMap<Integer, Integer> colIndexVsWidth) {
        int minWidth = DEFAULT_TABLE_HEADER_WIDTH;
        int width = 0;
        for(Map.Entry<Integer, Integer> integerIntegerEntry : colIndexVsWidth.entrySet()) {
            width+=integerIntegerEntry.getValue();
        }
        return minWidth>width?minWidth:width;
    }

    /**
     * Creates an opaque, fixed-position text element and copies the font's own settings onto it.
     * Colors are applied only when non-null, so a null color keeps the element default.
     */
    public static JRDesignStaticText getJRDesignStaticText(int xValue, int yValue, int width,
                                                           int height, JRDesignReportFont font, Color backColor, Color foreColor,
                                                           HorizontalAlignEnum hAlign, VerticalAlignEnum vAlign) {
        JRDesignStaticText stxt = new JRDesignStaticText();
        stxt.setX(xValue);
        stxt.setY(yValue);
        stxt.setWidth(width);
        stxt.setHeight(height);
        stxt.setMode(ModeEnum.OPAQUE);
        stxt.setPositionType(PositionTypeEnum.FIX_RELATIVE_TO_TOP);

        // A null font falls back to bold 14-point Verdana; building that font also resets
        // reportExportFont to the default locale's language.
        if(font == null){
            font = JRDesignUtil.getJRDesignReportFont("Arial_normal",
                    "Verdana", 14, true, false);
        }
        stxt.setReportFont(font.getReportFont());
        stxt.setFontName(font.getOwnFontName());
        stxt.setBold(font.isOwnBold());
        stxt.setItalic(font.isOwnItalic());
        stxt.setUnderline(font.isOwnUnderline());
        stxt.setStrikeThrough(font.isOwnStrikeThrough());
        stxt.setFontSize(font.getOwnFontSize());

        stxt.setPdfFontName(font.getOwnPdfFontName());
        stxt.setPdfEncoding(font.getOwnPdfEncoding());
        stxt.setPdfEmbedded(font.isOwnPdfEmbedded());

        stxt.setHorizontalAlignment(hAlign);
        stxt.setVerticalAlignment(vAlign);

        if(backColor != null){
            stxt.setBackcolor(backColor);
        }
        if(foreColor != null){
            stxt.setForecolor(foreColor);
        }
        stxt.setPositionType(PositionTypeEnum.FIX_RELATIVE_TO_TOP);

        return stxt;
    }

    /**
     * Creates an opaque data text field that prints nulls as blank and has 5 points of padding on
     * every side. A null font leaves the font settings at element defaults, unlike
     * getJRDesignStaticText. When isStrech is set, the field stretches to the tallest element in
     * its band; overflow stretching is off here, and fillBand turns it on.
     */
    public static JRDesignTextField getJRDesignTextField(int xValue, int yValue, int width, int height,
                                                         JRDesignReportFont font, Color backColor, Color foreColor, HorizontalAlignEnum hAlign,
                                                         VerticalAlignEnum vAlign, boolean isStrech) {

        //Render null values as blank
        JRDesignTextField textField = new JRDesignTextField();
        textField.setBlankWhenNull(true);

        textField.setX(xValue);
        textField.setY(yValue);
        textField.setWidth(width);
        textField.setHeight(height);
        textField.setMode(ModeEnum.OPAQUE);

        textField.setStretchWithOverflow(false);
        if (isStrech) {
            textField.setStretchType(StretchTypeEnum.RELATIVE_TO_TALLEST_OBJECT);
        }

        textField.setPositionType(PositionTypeEnum.FIX_RELATIVE_TO_TOP);
        if (font != null) {
            textField.setReportFont(font.getReportFont());
            textField.setFontName(font.getOwnFontName());
            textField.setBold(font.isOwnBold());
            textField.setItalic(font.isOwnItalic());
            textField.setUnderline(font.isOwnUnderline());
            textField.setStrikeThrough(font.isOwnStrikeThrough());
            textField.setFontSize(font.getOwnFontSize());

            textField.setPdfFontName(font.getOwnPdfFontName());
            textField.setPdfEncoding(font.getOwnPdfEncoding());
            textField.setPdfEmbedded(font.isOwnPdfEmbedded());
        }

        // Alignments are applied only when their enum value is non-negative.
        if (hAlign.getValue() >= 0) {
            textField.setHorizontalAlignment(hAlign);
        }
        if (vAlign.getValue() >= 0) {
            textField.setVerticalAlignment(vAlign);
        }
        if (backColor != null) {
            textField.setBackcolor(backColor);
        }
        if (foreColor != null) {
            textField.setForecolor(foreColor);
        }
        textField.getLineBox().setPadding(5);
        return textField;
    }

    /**
     * The text becomes the source of a String expression, so the report engine evaluates it. It
     * must therefore be a valid expression, such as a quoted literal or a $F reference.
     */
    public static void setText(JRDesignTextField textField, String text) {
        JRDesignExpression jrDesignExpression = new JRDesignExpression();
        jrDesignExpression.setValueClass(String.class);
        jrDesignExpression.setText(text);
        textField.setExpression(jrDesignExpression);
    }

    /**
     * Uses the language of the default locale from I18NUtil.
     */
    public static JRDesignReportFont getJRDesignReportFont(String name, String fontName, int size, boolean bold, boolean isDefault) {
        String lang = I18NUtil.getDefaultLocale().getLanguage();
        return getJRDesignReportFont(name,fontName,size,bold,isDefault,lang);
    }
    /**
     * Picks the PDF font by language. Japanese ("ja" or "jp") and Chinese ("zh") get embedded CJK
     * fonts with Unicode encodings; every other language gets non-embedded Helvetica with CP1252.
     * It also stores lang in reportExportFont, which changes later width estimates.
     */
    public static JRDesignReportFont getJRDesignReportFont(String name, String fontName, int size, boolean bold, boolean isDefault,String lang) {
        JRDesignReportFont font = new JRDesignReportFont();

        String pdfFont = "Helvetica";
        String pdfEncoding = "CP1252";
        Boolean pdfFontEmbedded = false;

        reportExportFont = lang;
        try {
            if ("ja".equalsIgnoreCase(lang) || "jp".equalsIgnoreCase(lang)) {
                pdfFont = "HeiseiKakuGo-W5";
                pdfEncoding = "UniJIS-UCS2-H";
                pdfFontEmbedded = true;
            } else if ("zh".equalsIgnoreCase(lang)) {
                pdfFont = "STSong-Light";
                pdfEncoding = "UniGB-UCS2-H";
                pdfFontEmbedded = true;
            }
        } catch (Exception e) {
            LogWriter.office365.info("ERROR JRDesignUtil.getJRDesignReportFont_" + e.getMessage());
        }

        font.setName(name);
        font.setDefault(isDefault);
        font.setFontName(fontName);
        font.setFontSize(size);
        font.setBold(bold);
        font.setPdfFontName(pdfFont);
        font.setPdfEncoding(pdfEncoding);
        font.setPdfEmbedded(pdfFontEmbedded);
        return font;
    }


    /**
     * Lays out one header cell and one detail cell per export column from left to right, and
     * returns the total width, at least the 595-point PDF page width. Each column gets a String
     * field named after its column index, which the data source must supply, and a detail
     * expression that reads that field. columnIndexVsWidth must hold every column index. A missing
     * index throws when unboxed; the exception is logged and the width summed so far is returned,
     * with the bands only partly filled.
     */
    public static int fillBand(LinkedHashMap<Integer, Integer> columnIndexVsWidth, JasperDesign jasperDesign, JRDesignBand headerBand, JRDesignBand detailBand, AbstractReportExporter.ExportConfig exporter) {
        int pageWidth = DEFAULT_PDF_WIDTH;
        int retVal = 0;
        //Data
        int xValue = 0;
        int normalSize = 9;
        try {
            // These band heights match the 35-point header and 30-point detail elements created
            // below.
            headerBand.setHeight(35);
            detailBand.setHeight(30);

            // Fixed to "en", which also leaves reportExportFont as "en" after this call.
            String lang = "en";
            JRDesignReportFont columnFont = getJRDesignReportFont("Arial_normal",
                    "Verdana", normalSize, true, false,lang);
            JRDesignReportFont normalFont = getJRDesignReportFont("Arial_normal",
                    "Verdana", normalSize, false, false,lang);

            for (int columnItr = 0; columnItr < exporter.exportColumns.size(); columnItr++) {
                AbstractReportExporter.ExportColumn exportColumn = exporter.exportColumns.get(columnItr);
                int width = columnIndexVsWidth.get(exportColumn.columnIndex);
                // Column width plus 5 points on each side, so 176 becomes 186.
                width += DEFAULT_COLUMN_PADDING * 2;
                JRDesignField field = new JRDesignField();
                field.setName(exportColumn.columnIndex.toString());
                field.setValueClass(String.class);

                jasperDesign.addField(field);

                //Header
                JRDesignStaticText txt = getJRDesignStaticText(
                        xValue, 0, width - 0, 35, columnFont, new Color(0, 0, 0), new Color(255, 255, 255),
                        HorizontalAlignEnum.LEFT, VerticalAlignEnum.MIDDLE);
                txt.setMode(ModeEnum.OPAQUE);
                txt.setStretchType(StretchTypeEnum.RELATIVE_TO_TALLEST_OBJECT);
                txt.setPositionType(PositionTypeEnum.FIX_RELATIVE_TO_TOP);

                txt.setKey(exportColumn.columnIndex.toString());
                txt.setPrintRepeatedValues(true);
                txt.setRemoveLineWhenBlank(false);
                txt.setPrintInFirstWholeBand(false);
                txt.setPrintWhenDetailOverflows(false);

                // The grey background set below replaces the black passed to
                // getJRDesignStaticText, and white text is applied again.
                Color grey = new Color(77, 92, 100);

                JRLineBox headerBox = txt.getLineBox();

                JRPenUtil.setLinePenFromPen(PenEnum.THIN, headerBox.getTopPen());
                headerBox.getTopPen().setLineColor(grey);

                JRPenUtil.setLinePenFromPen(PenEnum.THIN, headerBox.getBottomPen());
                headerBox.getBottomPen().setLineColor(grey);

                // Clears the factory's padding, then restores it only on the left and right.
                headerBox.setPadding(0);

                txt.setBackcolor(grey);
                headerBox.setLeftPadding(DEFAULT_COLUMN_PADDING);
                headerBox.setRightPadding(DEFAULT_COLUMN_PADDING);

                txt.setForecolor(Color.WHITE);

                txt.setText(exporter.getRmpResourceBundle().getString(exportColumn.columnDisplayName));
                Color lightgrey = new Color(169, 169, 169);

                headerBand.addElement(txt);

                //Data

                JRDesignTextField txtField = getJRDesignTextField(xValue, 0, width,
                        30, normalFont, new Color(255, 255, 255),
                        new Color(0, 0, 0), HorizontalAlignEnum.LEFT, VerticalAlignEnum.MIDDLE, true);

                JRLineBox rowBox = txtField.getLineBox();

                JRPenUtil.setLinePenFromPen(PenEnum.THIN, rowBox.getTopPen());
                rowBox.getTopPen().setLineColor(lightgrey);

                JRPenUtil.setLinePenFromPen(PenEnum.THIN, rowBox.getBottomPen());
                rowBox.getBottomPen().setLineColor(lightgrey);

                rowBox.setPadding(5);

                JRDesignExpression exp = new JRDesignExpression();
                exp.setValueClass(String.class);
                exp.setText("$F{" + exportColumn.columnIndex + "}");
                txtField.setExpression(exp);

                // Detail rows may split across pages, and each field grows to fit long values,
                // with all cells in a row stretching together.
                detailBand.setSplitType(SplitTypeEnum.STRETCH);
                txtField.setStretchWithOverflow(true);
                txtField.setPrintWhenDetailOverflows(true);

                txtField.setPrintRepeatedValues(true);
                txtField.setPrintInFirstWholeBand(true);

                rowBox.setRightPadding(5);
                rowBox.setLeftPadding(5);
                rowBox.setTopPadding(5);
                detailBand.addElement(txtField);

                // The running total and the next x both advance by the padded width, so columns
                // abut with no gap.
                retVal += width;
                xValue += width;
            }
        } catch (Exception e) {
            LogWriter.office365.severe("Error at JRDesignUtil.fillBand() :"+e.getMessage()+e);
        }
        return pageWidth>retVal? pageWidth:retVal;
    }
}
