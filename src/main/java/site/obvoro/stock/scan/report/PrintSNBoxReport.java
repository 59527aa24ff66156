/*
 * Writes one box label as a landscape A5 PDF straight into the servlet response: headers first,
 * then a centred title, a four-column grid filled from the head row, a five-column table filled
 * from the body rows, and a footer count. The head row supplies every grid value, the file name
 * and the footer. The body rows are read in order, and a ShowNull row keeps its sequence and
 * description but shows no code, unit or quantity. export sets the response headers and closes the
 * document, so it is meant to be called once per response.
 */
package site.obvoro.stock.scan.report;

import java.io.IOException;

import javax.servlet.http.HttpServletResponse;

import com.itextpdf.text.Document;
import com.itextpdf.text.DocumentException;
import com.itextpdf.text.Element;
import com.itextpdf.text.Font;
import com.itextpdf.text.PageSize;
import com.itextpdf.text.Paragraph;
import com.itextpdf.text.Phrase;
import com.itextpdf.text.pdf.BaseFont;
import com.itextpdf.text.pdf.PdfPCell;
import com.itextpdf.text.pdf.PdfPTable;
import com.itextpdf.text.pdf.PdfWriter;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Utils;

/**
 * The label of one box of a picking list (装箱单), sent as a PDF download: the corp, the customer and
 * where the goods go, the box number and weight among the boxes of the list, then the lines packed
 * in the box (blank lines, marked ShowNull, fill the table up).
 */
public class PrintSNBoxReport {
    private final HttpServletResponse response;

    public PrintSNBoxReport(HttpServletResponse response) {
        this.response = response;
    }

    public void export(DataSet dataSet) throws DocumentException, IOException {
        DataRow head = dataSet.head();
        // The content type and disposition are set before the writer is bound to the output
        // stream, because headers cannot change once body bytes are sent.
        response.setContentType("application/pdf");
        response.setHeader("Content-Disposition",
                String.format("attachment; filename=%s-%s.pdf", head.getString("TBNo_"), head.getString("BoxNo_")));
        // Rotating A5 gives a landscape page, with 20-point margins on every side.
        Document document = new Document(PageSize.A5.rotate(), 20, 20, 20, 20);
        PdfWriter.getInstance(document, response.getOutputStream());
        document.open();
        // This is iText's Chinese CID font with its horizontal UCS-2 encoding; because it is not
        // embedded, the viewer supplies the glyphs.
        BaseFont base = BaseFont.createFont("STSong-Light", "UniGB-UCS2-H", BaseFont.NOT_EMBEDDED);
        Font title = new Font(base, 14, Font.BOLD);
        Font font = new Font(base, 9);

        Paragraph caption = new Paragraph(head.getString("CorpName_") + " 装箱单", title);
        caption.setAlignment(Element.ALIGN_CENTER);
        document.add(caption);

        // The relative widths 1:2:1:2 give each label a third of its value's width.
        PdfPTable info = new PdfPTable(new float[] { 1, 2, 1, 2 });
        info.setWidthPercentage(100);
        info.setSpacingBefore(6);
        // Each inner array is one grid row of two label and value pairs; PdfPTable wraps cells by
        // column count, so every row needs exactly four entries to keep labels and values aligned.
        String[][] items = {
                { "备货单号", head.getString("TBNo_"), "管理编号", head.getString("ManageNo_") },
                { "客户", head.getString("ShortName_"), "物流公司", head.getString("Logistics_") },
                { "收货人", head.getString("Contact_"), "电话", head.getString("Mobile_") },
                { "收货地址", head.getString("Address_"), "备注", head.getString("Remark_") },
                { "箱号", String.format("%s（共 %s 箱）", head.getString("BoxNo_"), head.getInt("ToTalPiece")),
                        "重量", Utils.formatFloat("#.##", head.getDouble("Wight_")) } };
        for (String[] row : items)
            for (String text : row)
                info.addCell(new PdfPCell(new Phrase(text, font)));
        document.add(info);

        PdfPTable lines = new PdfPTable(new float[] { 1, 3, 5, 2, 2 });
        lines.setWidthPercentage(100);
        lines.setSpacingBefore(6);
        for (String text : new String[] { "序", "商品编号", "品名规格", "单位", "数量" })
            lines.addCell(new PdfPCell(new Phrase(text, font)));
        // Rewinding to the first record lets the fetch loop visit every body row once, even if the
        // cursor was moved earlier.
        dataSet.first();
        while (dataSet.fetch()) {
            boolean blank = dataSet.getBoolean("ShowNull");
            String desc = dataSet.getString("Desc_");
            // The spec follows a full-width comma only when it is present, so Desc_ "螺丝" with
            // Spec_ "M4" becomes "螺丝，M4".
            if (!Utils.isEmpty(dataSet.getString("Spec_")))
                desc += "，" + dataSet.getString("Spec_");
            lines.addCell(new PdfPCell(new Phrase(dataSet.getString("It_"), font)));
            lines.addCell(new PdfPCell(new Phrase(blank ? "" : dataSet.getString("PartCode_"), font)));
            lines.addCell(new PdfPCell(new Phrase(desc, font)));
            lines.addCell(new PdfPCell(new Phrase(blank ? "" : dataSet.getString("Unit_"), font)));
            lines.addCell(new PdfPCell(new Phrase(blank ? "" : Utils.formatFloat("#.####", dataSet.getDouble("Num_")), font)));
        }
        document.add(lines);
        // The footer shows the head's TotalSize rather than a count of table rows, so filler rows
        // do not change it.
        document.add(new Paragraph(String.format("本箱 %s 项", head.getInt("TotalSize")), font));
        // Closing finishes the PDF; nothing can be added to the document after this.
        document.close();
    }

}
