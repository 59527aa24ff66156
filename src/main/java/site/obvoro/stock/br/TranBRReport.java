/*
 * Builds the PDF of a loss document from the template's data set, whose head holds the document
 * fields and whose records are the lines. The constructor names the file and sets a top margin of
 * 110. initColumns sets the seven body columns, outputTableSum adds a total row that matches them,
 * and outputReportFoot adds the signature line. onEndPage draws the heading at a fixed place at
 * the top of each page, within the room the top margin leaves.
 */
package site.obvoro.stock.br;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.excel.output.ComplexColumn;
import cn.cerc.mis.excel.output.NumberColumn;
import cn.cerc.mis.excel.output.StringColumn;
import cn.cerc.mis.print.PrintTemplate;

import com.itextpdf.text.Document;
import com.itextpdf.text.Element;
import com.itextpdf.text.ExceptionConverter;
import com.itextpdf.text.Font;
import com.itextpdf.text.Image;
import com.itextpdf.text.Paragraph;
import com.itextpdf.text.pdf.Barcode128;
import com.itextpdf.text.pdf.PdfPCell;
import com.itextpdf.text.pdf.PdfPTable;
import com.itextpdf.text.pdf.PdfWriter;

import javax.servlet.http.HttpServletResponse;

import site.obvoro.common.MyConfig;
import site.obvoro.common.core.AbstractTranReport;

/** The loss document (库存报损单) as a PDF, from TAppTranBR.getDetailData1. */
public class TranBRReport extends AbstractTranReport {

    public TranBRReport(HttpServletResponse response) {
        super(response);
        // The file name also ends the title that onEndPage prints after the corp name.
        this.getTemplate().setFileName("库存报损单");
        this.getTemplate().setMarginTop(110);
    }

    public void initColumns(PrintTemplate template) {
        // Seven columns with relative widths 2+20+3+4+4+5+9 = 47; the sum row in outputTableSum
        // has to fill exactly these seven.
        template.addColumn(new StringColumn("It_", "序", 2));
        template.addColumn(new ComplexColumn(new String[]{"Desc_", "Spec_"}, "品名规格", 20).setAlign("left"));
        template.addColumn(new StringColumn("Unit_", "单位", 3));
        template.addColumn(new NumberColumn("Num_", "数量", 4));
        template.addColumn(new NumberColumn("OriUP_", "单价", 4));
        template.addColumn(new NumberColumn("OriAmount_", "金额", 5));
        template.addColumn(new StringColumn("Remark_", "备注", 9).setAlign("left"));
    }

    /**
     * The sum row spans 3+1+1+1+1 = 7 columns: the label under the first three, the quantity under
     * 数量, a blank under 单价, the amount under 金额 and a blank under 备注. The quantity comes from the
     * head's TNum, while the amount is summed from the lines. For lines of 12.5 and 7.25 the
     * amount is 19.75; "#.##" drops trailing zeros, so 20.0 prints as "20".
     */
    public void outputTableSum(PdfPTable tableBody) {
        DataRow head = getTemplate().dataSet().head();
        double amount = 0;
        for (DataRow row : getTemplate().dataSet().records())
            amount += row.getDouble("OriAmount_");
        PdfPCell cell = createDataCell();
        cell.setPhrase(new Paragraph(" 汇总：", getFont10()));
        cell.setColspan(3);
        cell.setHorizontalAlignment(Element.ALIGN_LEFT);
        tableBody.addCell(cell);
        // The same cell is used again, now with a span of 1 and centred, so each of the four cells
        // that follow takes one column.
        cell.setColspan(1);
        cell.setHorizontalAlignment(Element.ALIGN_CENTER);
        cell.setPhrase(new Paragraph(Utils.formatFloat("#.##", head.getDouble("TNum")), getFont10()));
        tableBody.addCell(cell);
        cell.setPhrase(new Paragraph("", getFont10()));
        tableBody.addCell(cell);
        cell.setPhrase(new Paragraph(Utils.formatFloat("#.##", amount), getFont10()));
        tableBody.addCell(cell);
        cell.setPhrase(new Paragraph("", getFont10()));
        tableBody.addCell(cell);
    }

    public PdfPTable outputReportFoot(DataSet dataSet) {
        DataRow head = dataSet.head();
        // Four equal borderless columns with 6 points of padding above; keepTogether keeps the
        // signature line from splitting across pages.
        PdfPTable tableFoot = new PdfPTable(4);
        tableFoot.setWidthPercentage(100);
        tableFoot.setKeepTogether(true);
        PdfPCell cell = new PdfPCell();
        cell.setBorder(-1);
        cell.setPaddingTop(6f);
        for (String text : new String[]{"审核：", "仓管：", "打印：" + head.getString("PrintUser_"),
                "制单：" + head.getString("AppUser_")}) {
            cell.setPhrase(new Paragraph(text, getFont10()));
            tableFoot.addCell(cell);
        }
        return tableFoot;
    }

    public void onEndPage(PdfWriter writer, Document document) {
        try {
            Font f8 = new Font(getChineseFont(), 8, Font.NORMAL);
            Font f10 = new Font(getChineseFont(), 10, Font.NORMAL);
            Font f16 = new Font(getChineseFont(), 16, Font.NORMAL);
            DataRow head = getTemplate().dataSet().head();

            PdfPTable tableHead = new PdfPTable(4);
            // The heading is as wide as the body: the page width less the left and right margins.
            float width = document.getPageSize().getWidth() - getTemplate().getMarginLeft()
                    - getTemplate().getMarginRight();
            tableHead.setTotalWidth(width);
            // The widths are relative, 19:15:13:2. The title spans the first two columns, the page
            // number takes the third, and the narrow fourth holds the image from getTotalPage.
            tableHead.setWidths(new int[]{19, 15, 13, 2});

            PdfPCell cell = new PdfPCell();
            cell.setBorder(-1);
            cell.setColspan(4);
            cell.setHorizontalAlignment(Element.ALIGN_RIGHT);
            cell.setPhrase(new Paragraph("BR01-A4  " + MyConfig.product().pdfSysName(), f8));
            tableHead.addCell(cell);

            PdfPCell title = new PdfPCell();
            title.setBorder(-1);
            title.setColspan(2);
            title.setPhrase(new Paragraph(head.getString("CorpName_") + getTemplate().getFileName(), f16));
            tableHead.addCell(title);

            PdfPCell page = new PdfPCell();
            page.setBorder(-1);
            page.setHorizontalAlignment(Element.ALIGN_RIGHT);
            // writer.getPageNumber gives the number of the page now being ended.
            page.setPhrase(new Paragraph("第" + writer.getPageNumber() + "页  ,", f8));
            tableHead.addCell(page);
            PdfPCell total = new PdfPCell(Image.getInstance(getTotalPage()));
            total.setBorder(-1);
            tableHead.addCell(total);

            PdfPCell barcode = new PdfPCell();
            barcode.setBorder(-1);
            barcode.setColspan(4);
            Barcode128 code128 = new Barcode128();
            // The barcode holds the document number, is 11 points high and spans all four columns.
            code128.setCode(head.getString("TBNo_"));
            code128.setBarHeight(11);
            barcode.setImage(code128.createImageWithBarcode(writer.getDirectContentUnder(), null, null));
            tableHead.addCell(barcode);

            // Three lines of head fields, each spanning the whole heading: department, date and
            // management number; warehouse; remark.
            String[] lines = {
                    String.format("报损部门：%s  日期：%s  管理编号：%s", head.getString("DeptName_"),
                            head.getFastDate("TBDate_"), head.getString("ManageNo_")),
                    String.format("报损仓别：%s", head.getString("WHCode_")),
                    String.format("备注说明：%s", head.getString("Remark_"))};
            for (String text : lines) {
                PdfPCell line = new PdfPCell();
                line.setBorder(-1);
                line.setColspan(4);
                line.setPadding(1);
                line.setPhrase(new Paragraph(text, f10));
                tableHead.addCell(line);
            }
            // All rows (0 to -1) are written with their top-left corner at the left margin, 20
            // points below the top of the page; since onEndPage runs as each page ends, every page
            // gets the heading.
            tableHead.writeSelectedRows(0, -1, getTemplate().getMarginLeft(), document.getPageSize().getHeight() - 20,
                    writer.getDirectContent());
        } catch (Exception e) {
            // setWidths and Image.getInstance throw checked exceptions that onEndPage cannot
            // declare, so they are wrapped in iText's unchecked ExceptionConverter.
            throw new ExceptionConverter(e);
        }
    }

}
