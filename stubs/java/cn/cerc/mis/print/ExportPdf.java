// Part of the replacement for the cn.cerc framework (see README, stubs/).
package cn.cerc.mis.print;

import java.io.IOException;

import javax.servlet.http.HttpServletResponse;

import com.itextpdf.text.Document;
import com.itextpdf.text.DocumentException;
import com.itextpdf.text.Font;
import com.itextpdf.text.Paragraph;
import com.itextpdf.text.pdf.BaseFont;
import com.itextpdf.text.pdf.PdfWriter;

import cn.cerc.mis.core.AbstractForm;

/** A PDF sent as a download that says why the report asked for could not be made. */
public class ExportPdf {
    private final HttpServletResponse response;

    public ExportPdf(AbstractForm form, HttpServletResponse response) {
        this.response = response;
    }

    public void export(String message) throws DocumentException, IOException {
        response.setContentType("application/pdf");
        response.setHeader("Content-Disposition", "attachment; filename=error.pdf");
        Document document = new Document();
        PdfWriter.getInstance(document, response.getOutputStream());
        document.open();
        BaseFont font = BaseFont.createFont("STSong-Light", "UniGB-UCS2-H", BaseFont.NOT_EMBEDDED);
        document.add(new Paragraph(message, new Font(font, 12)));
        document.close();
    }

}
