/*
 * Turns a DataSet into a PDF with one table and streams it to the HTTP response as a download.
 * export sets the order: it fills the PrintTemplate, lets initColumns define the columns, then
 * writes a row of column names, one row per record, the subclass's sum row and the foot. The same
 * object is registered as the writer's page event. onOpenDocument creates the shared totalPage
 * template, subclasses place it on each page, and onCloseDocument fills it with the page count
 * once every page exists.
 */
package site.obvoro.common.core;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.List;

import javax.servlet.http.HttpServletResponse;

import com.itextpdf.text.Document;
import com.itextpdf.text.DocumentException;
import com.itextpdf.text.Element;
import com.itextpdf.text.Font;
import com.itextpdf.text.PageSize;
import com.itextpdf.text.Rectangle;
import com.itextpdf.text.Phrase;
import com.itextpdf.text.pdf.BaseFont;
import com.itextpdf.text.pdf.ColumnText;
import com.itextpdf.text.pdf.PdfPCell;
import com.itextpdf.text.pdf.PdfPTable;
import com.itextpdf.text.pdf.PdfPageEventHelper;
import com.itextpdf.text.pdf.PdfTemplate;
import com.itextpdf.text.pdf.PdfWriter;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.mis.excel.output.Column;
import cn.cerc.mis.print.PrintTemplate;

/**
 * A document (head and lines) printed as a PDF download. The subclass names the table's columns
 * (initColumns), adds the sum row (outputTableSum) and the foot (outputReportFoot), and draws the
 * page head on every page (onEndPage), where getTotalPage() stands for the page count.
 */
public abstract class AbstractTranReport extends PdfPageEventHelper {
    private final HttpServletResponse response;
    private final PrintTemplate template = new PrintTemplate();
    /**
     * At zero, the default, body rows keep their natural height; a positive value, in points,
     * becomes each body cell's minimum height.
     */
    private float bodyCellMinimumHeight;
    private BaseFont chineseFont;
    private Font font10;
    /**
     * Null until the document opens, and written only when it closes.
     */
    private PdfTemplate totalPage;

    public AbstractTranReport(HttpServletResponse response) {
        this.response = response;
    }

    /**
     * Runs after the data set is set on the template, so the columns may depend on the data.
     */
    public abstract void initColumns(PrintTemplate template);

    /**
     * Runs after all body rows; a short row is padded by the completeRow call that follows.
     */
    public abstract void outputTableSum(PdfPTable table);

    public abstract PdfPTable outputReportFoot(DataSet dataSet);

    public PrintTemplate getTemplate() {
        return template;
    }

    public void setBodyCellMinimumHeight(float bodyCellMinimumHeight) {
        this.bodyCellMinimumHeight = bodyCellMinimumHeight;
    }

    /** Writes the document's head and lines as a PDF sent as a download named after the file name. */
    public void export(DataSet dataSet) throws DocumentException, IOException {
        template.setDataSet(dataSet);
        initColumns(template);
        List<Column> columns = template.getColumns();

        response.reset();
        response.setContentType("application/pdf");
        // URLEncoder turns spaces into '+', which the filename* form would not decode, so they
        // become %20: "a b" gives "a%20b.pdf".
        response.setHeader("Content-Disposition", "attachment; filename*=UTF-8''"
                + URLEncoder.encode(template.getFileName() + ".pdf", StandardCharsets.UTF_8).replace("+", "%20"));

        Rectangle page = PageSize.A4;
        // Width and height are millimetres converted to points at 72 per 25.4 mm, so 210 mm gives
        // about 595.3 points; unless both are positive, the page stays A4.
        if (template.getPageWidth() > 0 && template.getPageHeight() > 0)
            page = new Rectangle(template.getPageWidth() * 72f / 25.4f, template.getPageHeight() * 72f / 25.4f);
        Document document = new Document(page, template.getMarginLeft(), template.getMarginRight(),
                template.getMarginTop(), template.getMarginBottom());
        PdfWriter writer = PdfWriter.getInstance(document, response.getOutputStream());
        // Must come before document.open so that onOpenDocument fires and creates totalPage.
        writer.setPageEvent(this);
        document.open();

        // One PDF column per template column; the widths are relative weights, so widths 2 and 1
        // give two thirds and one third of the page.
        PdfPTable table = new PdfPTable(columns.size());
        table.setWidthPercentage(100);
        table.setWidths(columns.stream().mapToInt(Column::getWidth).toArray());
        // The row of column names repeats at the top of each page the table spans.
        table.setHeaderRows(1);
        for (Column column : columns) {
            PdfPCell cell = createDataCell();
            cell.setPhrase(new Phrase(column.getName(), getFont10()));
            table.addCell(cell);
        }
        for (DataRow row : dataSet.records()) {
            for (Column column : columns) {
                PdfPCell cell = createDataCell();
                cell.setHorizontalAlignment(alignOf(column.getAlign()));
                if (bodyCellMinimumHeight > 0)
                    cell.setMinimumHeight(bodyCellMinimumHeight);
                cell.setPhrase(new Phrase(column.getText(row), getFont10()));
                table.addCell(cell);
            }
        }
        outputTableSum(table);
        // A sum row may leave its last cells out
        table.completeRow();
        document.add(table);
        document.add(outputReportFoot(dataSet));
        document.close();
    }

    /** A bordered table cell, centred. */
    protected PdfPCell createDataCell() {
        PdfPCell cell = new PdfPCell();
        cell.setHorizontalAlignment(Element.ALIGN_CENTER);
        cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
        cell.setPaddingBottom(4);
        return cell;
    }

    /** The Chinese font of the report (STSong-Light, not embedded). */
    protected BaseFont getChineseFont() throws DocumentException, IOException {
        // Made on first use and kept for the life of the report object.
        if (chineseFont == null)
            chineseFont = BaseFont.createFont("STSong-Light", "UniGB-UCS2-H", BaseFont.NOT_EMBEDDED);
        return chineseFont;
    }

    protected Font getFont10() {
        if (font10 == null) {
            // Checked exceptions are wrapped as unchecked, so the getter can sit inside
            // expressions such as new Phrase(...).
            try {
                font10 = new Font(getChineseFont(), 10, Font.NORMAL);
            } catch (DocumentException | IOException e) {
                throw new IllegalStateException(e.getMessage(), e);
            }
        }
        return font10;
    }

    /** A place on every page that shows the page count once the document is closed. */
    protected PdfTemplate getTotalPage() {
        return totalPage;
    }

    @Override
    public void onOpenDocument(PdfWriter writer, Document document) {
        // 30 by 10 points holds the page-count text. It stays empty until the document closes, yet
        // each page that placed it shows the final text.
        totalPage = writer.getDirectContent().createTemplate(30, 10);
    }

    @Override
    public void onCloseDocument(PdfWriter writer, Document document) {
        try {
            // The number read from writer.getPageNumber() at close fills 共N页, in 8-point type at x
            // 0, y 2 of the template; N = 5 gives 共5页.
            ColumnText.showTextAligned(totalPage, Element.ALIGN_LEFT,
                    new Phrase("共" + writer.getPageNumber() + "页", new Font(getChineseFont(), 8, Font.NORMAL)),
                    0, 2, 0);
        } catch (DocumentException | IOException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    /**
     * Null or any other value falls back to centred, the same default that createDataCell sets.
     */
    private static int alignOf(String align) {
        if ("left".equals(align))
            return Element.ALIGN_LEFT;
        if ("right".equals(align))
            return Element.ALIGN_RIGHT;
        return Element.ALIGN_CENTER;
    }
}
