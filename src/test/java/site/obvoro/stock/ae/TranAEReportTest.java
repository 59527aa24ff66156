/*
 * Checks that TranAEReport turns a hand-built stock count DataSet into a PDF download on a mock
 * response. It reads page one back as text and looks for the head fields, both lines, the total
 * and the page count.
 */
package site.obvoro.stock.ae;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletResponse;

import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.parser.PdfTextExtractor;

import cn.cerc.db.core.DataSet;
import site.obvoro.FormTestBase;

/** The stock count document printed as a PDF download (TFrmTranAE.exportPdf). */
class TranAEReportTest extends FormTestBase {

    @Test
    void exportsHeadAndLines() throws Exception {
        // The head holds the document-wide fields, and each append()...post() adds one count line.
        DataSet ds = new DataSet();
        ds.head().setValue("TBNo_", "AE2601010001").setValue("CorpName_", "测试公司").setValue("WHCode_", "W1")
                .setValue("DeptName_", "仓储部").setValue("TBDate_", "2026-01-01").setValue("Final_", true)
                .setValue("AppUser_", "管理员").setValue("PrintUser_", "张三");
        ds.append().setValue("It_", 1).setValue("Desc_", "螺丝").setValue("Spec_", "M8").setValue("Unit_", "个")
                .setValue("CurStock_", 10).setValue("NewStock_", 12).setValue("Num_", 2).post();
        // This line counts below the book stock, so its Num_ is negative, and the expected total
        // 1.5 comes from 2 + (-0.5).
        ds.append().setValue("It_", 2).setValue("Desc_", "螺母").setValue("Spec_", "M6").setValue("Unit_", "个")
                .setValue("CurStock_", 5).setValue("NewStock_", 4.5).setValue("Num_", -0.5).post();
        MockHttpServletResponse response = new MockHttpServletResponse();
        new TranAEReport(response, CORP).export(ds);

        assertEquals("application/pdf", response.getContentType());
        // The file name reaches Content-Disposition percent-encoded as UTF-8, so the test matches
        // the encoded form.
        assertTrue(response.getHeader("Content-Disposition").contains("%E7%9B%98%E7%82%B9%E5%8D%95.pdf"));
        // Keeps a copy of the PDF under target for inspection by hand; Files.write needs that
        // directory to exist already.
        Files.write(Path.of("target/TranAEReport.pdf"), response.getContentAsByteArray());
        // Only page 1 is extracted, so every expected part must land on the first page, which
        // "共1页" confirms.
        String text = PdfTextExtractor.getTextFromPage(new PdfReader(response.getContentAsByteArray()), 1);
        // "螺丝 M8" expects the description and the spec joined by one space in the extracted text.
        for (String part : new String[] { "测试公司盘点单", "盘点仓别：W1", "仓储部", "2026-01-01", "螺丝 M8", "螺母 M6",
                "4.5", "-0.5", "汇总：", "1.5", "制单：管理员", "共1页" })
            assertTrue(text.contains(part), part + " not in " + text);
    }
}
