/*
 * Prints a warehouse transfer slip (仓别调拨单) as a PDF with iText, either on A4 or on a smaller 216
 * by 139 page chosen by the type string. initColumns defines the detail columns and outputTableSum
 * appends a total row whose cells must line up with them, so both depend on showDefaultCW.
 * onEndPage runs as the iText page event and draws the header on each page from the dataset's head
 * row. outputReportFoot builds the remark and signature block from the same head row.
 */
package site.obvoro.stock.ah;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Utils;
import cn.cerc.db.other.SumRecord;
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
import com.itextpdf.text.pdf.PdfContentByte;
import com.itextpdf.text.pdf.PdfPCell;
import com.itextpdf.text.pdf.PdfPTable;
import com.itextpdf.text.pdf.PdfWriter;

import javax.servlet.http.HttpServletResponse;

import site.obvoro.common.MyConfig;
import site.obvoro.common.core.AbstractTranReport;

public class TranAHReport extends AbstractTranReport {

    /**
     * Only the exact string "A4" selects the A4 layout and the AH01-A4 form code; any other value,
     * null included, gives the small page and AH02-L2.
     */
    private final String type;
    /**
     * Adds the 储位 column; set it before the columns are built so initColumns and outputTableSum
     * agree on the column count.
     */
    private boolean showDefaultCW = false;

    public TranAHReport(HttpServletResponse response, String type) {
        super(response);
        // The file name doubles as the title suffix that onEndPage prints after the company name.
        super.getTemplate().setFileName("仓别调拨单");
        // The large top margin keeps body rows below the header table, which onEndPage writes
        // downward from 20 units under the page top.
        super.getTemplate().setMarginTop(120);
        this.type = type;
        // Calling equals on the literal keeps a null type on the small-page branch instead of
        // throwing.
        if (!"A4".equals(type)) {
            super.getTemplate().setPageHeight(139);
            super.getTemplate().setPageWidth(216);
        }
    }

    @Override
    public void initColumns(PrintTemplate printTemplate) {
        // Widths are relative weights: 2+18+3+3+3+5+13 gives 47 without the storage column, or 51
        // with it.
        printTemplate.addColumn(new StringColumn("It_", "序", 2));
        if (showDefaultCW) {
            printTemplate.addColumn(new StringColumn("DefaultCW_", "储位", 4));
        }
        // Description and specification share one left-aligned cell under a single heading.
        printTemplate.addColumn(new ComplexColumn(new String[]{"Desc_", "Spec_"}, "品名规格", 18).setAlign("left"));
        printTemplate.addColumn(new NumberColumn("Num_", "数量", 3));
        printTemplate.addColumn(new StringColumn("Unit_", "单位", 3));
        printTemplate.addColumn(new NumberColumn("PackageNum", "件数", 3));
        printTemplate.addColumn(new NumberColumn("Stock_", "调出仓库存", 5));
        printTemplate.addColumn(new StringColumn("Remark_", "备注", 13).setAlign("left"));
    }

    @Override
    public void outputTableSum(PdfPTable table) {
        // One cell object is reused for the whole row, because PdfPTable.addCell copies the cell
        // passed in, so changing it afterwards does not alter cells already added.
        PdfPCell cell = createDataCell();
        SumRecord ds = new SumRecord(getTemplate().dataSet());
        // Three fields are summed, but only the Num_ total is printed below.
        ds.addField(new String[]{"Num_", "OriAmount_", "OriUP_"});
        ds.run();
        cell.setPhrase(new Paragraph(" 汇总：", getFont10()));
        // The label spans the sequence and name columns, plus the storage column when it is shown,
        // so the quantity total lands under 数量.
        if (showDefaultCW) {
            cell.setColspan(3);
        } else {
            cell.setColspan(2);
        }
        cell.setHorizontalAlignment(Element.ALIGN_LEFT);
        table.addCell(cell);
        // Colspan and alignment are reset here, otherwise the following cells would inherit the
        // label's span.
        cell.setColspan(1);
        cell.setHorizontalAlignment(Element.ALIGN_CENTER);
        cell.setPhrase(new Paragraph(Utils.formatFloat("#.##", ds.getDouble("Num_")), getFont10()));
        table.addCell(cell);
        // Four blank cells fill 单位, 件数, 调出仓库存 and 备注. With the label span this gives 2+1+4=7
        // cells, or 3+1+4=8 with the storage column, matching the column count.
        cell.setPhrase(new Paragraph("", getFont10()));
        table.addCell(cell);
        cell.setPhrase(new Paragraph("", getFont10()));
        table.addCell(cell);
        cell.setPhrase(new Paragraph("", getFont10()));
        table.addCell(cell);
        cell.setPhrase(new Paragraph("", getFont10()));
        table.addCell(cell);
    }

    @Override
    public PdfPTable outputReportFoot(DataSet ds) {
        // Five columns hold a full-width remark line followed by one row of five signature cells.
        PdfPTable tableFoot = new PdfPTable(5);
        tableFoot.setWidthPercentage(100);
        tableFoot.setHorizontalAlignment(Element.ALIGN_LEFT);
        tableFoot.setKeepTogether(true);
        PdfPCell cell = new PdfPCell();
        cell.setHorizontalAlignment(Element.ALIGN_LEFT);
        cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
        cell.setBorder(PdfPCell.UNDEFINED);
        // The head row supplies the printing user and the document creator for the last two
        // signature cells.
        DataRow headIn = ds.head();
        cell.setPhrase(new Paragraph("备注：", getFont10()));
        cell.setPaddingTop(2);
        cell.setColspan(5);
        tableFoot.addCell(cell);

        // Back to one column with a 50-unit minimum height, which leaves writing space; the five
        // cells below fill exactly one row.
        cell.setColspan(1);
        cell.setMinimumHeight(50);
        cell.setPhrase(new Paragraph("审核：", getFont10()));
        tableFoot.addCell(cell);
        cell.setPhrase(new Paragraph("财务：", getFont10()));
        tableFoot.addCell(cell);
        cell.setPhrase(new Paragraph("仓管：", getFont10()));
        tableFoot.addCell(cell);
        cell.setPhrase(new Paragraph(String.format("打印：%s", headIn.getString("PrintUser_")), getFont10()));
        tableFoot.addCell(cell);
        cell.setPhrase(new Paragraph(String.format("制单：%s", headIn.getString("AppUser_")), getFont10()));
        tableFoot.addCell(cell);
        return tableFoot;

    }

    @Override
    public void onEndPage(PdfWriter writer, Document document) {
        try {
            Font font10 = new Font(getChineseFont(), 10, Font.NORMAL);
            Font font8_1 = new Font(getChineseFont(), 8, Font.NORMAL);
            Font font8_2 = new Font(getChineseFont(), 8, Font.NORMAL);
            Font font18 = new Font(getChineseFont(), 16, Font.NORMAL);
            // Every header value below is read from this head row, so the dataset must carry
            // TBNo_, TBDate_, the warehouse codes and the remark fields.
            DataRow head = getTemplate().dataSet().head();
            // 页眉：标题、页码、单号条码及单头信息
            PdfPTable tableBase = new PdfPTable(4);
            tableBase.getDefaultCell().setMinimumHeight(8);
            // Header width equals the printable body width; writeSelectedRows positions the table
            // absolutely and needs this total width set.
            float width = document.getPageSize().getWidth() - getTemplate().getMarginLeft() - getTemplate().getMarginRight();
            tableBase.setTotalWidth(width);
            // Relative widths 9:25:13:2 out of 49: title and notes use the first two columns, page
            // number and barcode the last two.
            tableBase.setWidths(new int[]{9, 25, 13, 2});
            PdfPCell cell_3 = new PdfPCell();
            cell_3.setBorder(PdfPCell.UNDEFINED);
            // The top row, spanning all four columns, shows the form code for the page type and
            // the product's system name on the right.
            cell_3.setPhrase(new Paragraph(String.format("%s  " + MyConfig.product().pdfSysName() + " 000-00000000", "A4".equals(type) ? "AH01-A4" : "AH02-L2"), font8_1));
            cell_3.setHorizontalAlignment(Element.ALIGN_RIGHT);
            cell_3.setColspan(4);
            tableBase.addCell(cell_3);

            // 抬头标题第一行
            PdfPCell cell_0 = new PdfPCell();
            cell_0.setBorder(PdfPCell.UNDEFINED);
            cell_0.setHorizontalAlignment(Element.ALIGN_TOP);
            cell_0.setColspan(2);
            cell_0.setRowspan(2);
            // The title spans two columns and two rows, so the page-number cells fill columns 3
            // and 4 of the first of those rows.
            cell_0.setPhrase(new Paragraph(head.getString("OurCorpName_") + getTemplate().getFileName(), font18));
            tableBase.addCell(cell_0);
            // 页码
            PdfPCell cell_1 = new PdfPCell();
            cell_1.setBorder(PdfPCell.UNDEFINED);
            cell_1.setHorizontalAlignment(Element.ALIGN_RIGHT);
            cell_1.setVerticalAlignment(Element.ALIGN_BOTTOM);
            // The current page number goes in column 3; the total page count in column 4 comes
            // from getTotalPage() as an image, so it can sit beside it.
            cell_1.setPhrase(new Paragraph("第" + writer.getPageNumber() + "页  ,", font8_2));
            tableBase.addCell(cell_1);
            PdfPCell cell_2 = new PdfPCell(Image.getInstance(getTotalPage()));
            cell_2.setBorder(PdfPCell.UNDEFINED);
            cell_2.setRight(0);
            tableBase.addCell(cell_2);
            //根据单据编号生产条码
            PdfPCell cell_4 = new PdfPCell();
            cell_4.setBorder(PdfPCell.UNDEFINED);
            cell_4.setColspan(2);
            cell_4.setRowspan(2);
            PdfContentByte cb = writer.getDirectContentUnder();
            Barcode128 code128 = new Barcode128();
            // The document number is encoded as Code 128, so TBNo_ must be non-empty for a
            // readable barcode.
            code128.setCode(head.getString("TBNo_"));
            code128.setBarHeight(11);
            // Null bar and text colours give iText's default colouring.
            Image image4 = code128.createImageWithBarcode(cb, null, null);
            cell_4.setImage(image4);
            tableBase.addCell(cell_4);
            PdfPCell cell_5 = new PdfPCell();
            cell_5.setBorder(PdfPCell.UNDEFINED);
            cell_5.setColspan(2);
            cell_5.setMinimumHeight(12);
            cell_5.setPhrase(new Paragraph(head.getString("HeadRemark"), font8_2));
            tableBase.addCell(cell_5);
            PdfPCell cell_7 = new PdfPCell();
            cell_7.setBorder(PdfPCell.UNDEFINED);
            cell_7.setColspan(4);
            cell_7.setPadding(1);
            // Dates come from getFastDate on TBDate_; both info lines span the full width with 1
            // unit of padding.
            String info1 = String.format("调出日期：%s    管理编号：%s", head.getFastDate("TBDate_"), head.getString("ManageNo_"));
            cell_7.setPhrase(new Paragraph(info1, font10));
            tableBase.addCell(cell_7);
            PdfPCell cell_9 = new PdfPCell();
            cell_9.setBorder(PdfPCell.UNDEFINED);
            cell_9.setColspan(4);
            cell_9.setPadding(1);
            String info2 = String.format("调出仓别：%s    调入仓别：%s", head.getString("SrcWHCode_"), head.getString("TarWHCode_"));
            cell_9.setPhrase(new Paragraph(info2, font10));
            tableBase.addCell(cell_9);

            // 备注
            PdfPCell cell_10 = new PdfPCell();
            cell_10.setColspan(4);
            cell_10.setPadding(1);
            cell_10.setBorder(PdfPCell.UNDEFINED);
            cell_10.setPhrase(new Paragraph(String.format("备注说明：%s", head.getString("Remark_")), font10));
            tableBase.addCell(cell_10);
            // Rows 0 to 9 take in the seven rows built above. The table is placed at the left
            // margin with its top edge 20 units below the page top.
            tableBase.writeSelectedRows(0, 9, getTemplate().getMarginLeft(), document.getPageSize().getHeight() - 20, writer.getDirectContent());
        } catch (Exception de) {
            // onEndPage cannot throw checked exceptions, so any failure is rethrown wrapped in
            // iText's unchecked ExceptionConverter.
            throw new ExceptionConverter(de);
        }
    }

    /**
     * Takes effect only if called before the template builds its columns and sum row.
     */
    public void setShowDefaultCW(boolean showDefaultCW) {
        this.showDefaultCW = showDefaultCW;
    }
}
