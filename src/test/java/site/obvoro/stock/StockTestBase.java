package site.obvoro.stock;

import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.BeforeEach;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.test.web.servlet.request.MockMvcRequestBuilders;

import cn.cerc.db.core.Datetime;
import site.obvoro.FormTestBase;

/**
 * Two products in two warehouses of the test corp: P1 (10 in W1, 5 in W2) and P2 (-3 in W1), with
 * their totals, this month.
 */
public abstract class StockTestBase extends FormTestBase {
    protected static final String YM = new Datetime().getYearMonth();

    @BeforeEach
    void stock() {
        db.update("insert into stockcwlist (CorpNo_,CWCode_,It_) values (?,'W1',1),(?,'W2',2)", CORP, CORP);
        db.update("insert into PartInfo (CorpNo_,Code_,Brand_,Class1_,ObjType_,Desc_,Spec_,Unit_,InUP_,ListUP_,CostUP_,"
                + "Weight_,AppDate_) values (?,'P1','牌A','五金','1003','螺丝','M8','个',2,5,1.8,0.5,'2026-01-05'),"
                + "(?,'P2','牌B','五金','1003','螺母','M6','个',1,3,0.9,0.2,now())", CORP, CORP);
        db.update("insert into PartStock (CorpNo_,Code_,Stock_,AvaiStock_) values (?,'P1',15,12),(?,'P2',-3,-3)", CORP,
                CORP);
        db.update("insert into StockNum (CorpNo_,YM_,PartCode_,CWCode_,Stock_,AvaiStock_) values"
                + " (?,?,'P1','W1',10,8),(?,?,'P1','W2',5,4),(?,?,'P2','W1',-3,-3)", CORP, YM, CORP, YM, CORP, YM);
    }

    /** The rows of the page's tables, each its cells' text followed by |. */
    protected static List<String> rows(String page) {
        List<String> rows = new ArrayList<>();
        Matcher m = Pattern.compile("<tr[^>]*>(.*?)</tr>", Pattern.DOTALL).matcher(page);
        while (m.find())
            rows.add(m.group(1).replaceAll("</t[dh]>", "|").replaceAll("<[^>]*>", "").replaceAll("\\s+", " ").trim());
        return rows;
    }

    /** The row holding the text, or fails. */
    protected static String row(String page, String text) {
        return rows(page).stream().filter(row -> row.contains(text)).findFirst()
                .orElseThrow(() -> new AssertionError(text + " not in " + rows(page)));
    }

    /** The name and value of each named input of the HTML, in order, as a browser posts them. */
    protected static List<String[]> inputs(String html) {
        List<String[]> inputs = new ArrayList<>();
        Matcher m = Pattern.compile("<input[^>]* name=\"([^\"]*)\"[^>]* value=\"([^\"]*)\"").matcher(html);
        while (m.find())
            inputs.add(new String[] { m.group(1), m.group(2) });
        return inputs;
    }

    /** An Excel file of those rows, the first naming the columns. */
    protected static byte[] excel(String[]... rows) throws Exception {
        try (Workbook book = new XSSFWorkbook(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            Sheet sheet = book.createSheet();
            for (int i = 0; i < rows.length; i++) {
                Row row = sheet.createRow(i);
                for (int j = 0; j < rows[i].length; j++)
                    row.createCell(j).setCellValue(rows[i][j]);
            }
            book.write(out);
            return out.toByteArray();
        }
    }

    /**
     * Posts the file as file1 with importFile=true and the form's other fields (name, value pairs),
     * as the import page's form does (multipart).
     */
    protected MockHttpServletResponse upload(String url, byte[] file, String... fields) throws Exception {
        String boundary = "----test";
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        for (int i = 0; i + 1 < fields.length; i += 2)
            body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + fields[i] + "\"\r\n\r\n"
                    + fields[i + 1] + "\r\n").getBytes(StandardCharsets.UTF_8));
        body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"importFile\"\r\n\r\ntrue\r\n--" + boundary
                + "\r\nContent-Disposition: form-data; name=\"file1\"; filename=\"a.xlsx\"\r\n"
                + "Content-Type: application/octet-stream\r\n\r\n").getBytes(StandardCharsets.UTF_8));
        body.write(file);
        body.write(("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
        return mvc.perform(MockMvcRequestBuilders.post(url).session(session).contentType("multipart/form-data; boundary=" + boundary)
                .content(body.toByteArray())).andReturn().getResponse();
    }

    /** The rows of the Excel file the export link of the page sends (the header row first). */
    protected Sheet export(String page) throws Exception {
        Matcher m = Pattern.compile("href=\"([^\"]*exportKey=[^\"]*)\"").matcher(page);
        if (!m.find())
            throw new AssertionError("no export link: " + page);
        MockHttpServletResponse file = mvc.perform(get("/forms/" + m.group(1).replace("&amp;", "&")).session(session))
                .andReturn().getResponse();
        return WorkbookFactory.create(new ByteArrayInputStream(file.getContentAsByteArray())).getSheetAt(0);
    }

}
