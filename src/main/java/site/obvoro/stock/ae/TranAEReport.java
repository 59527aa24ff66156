/*
 * Renders a stock-count document as a PDF on top of AbstractTranReport: initColumns picks the body
 * columns, outputTableSum appends a totals row, outputReportFoot builds the signature block, and
 * onEndPage draws the header on every page. Each reads the document's head row from the template's
 * data set. The head flag Final_ decides whether the count and difference columns print as numbers
 * and whether the difference total appears. The company number given to the constructor is kept so
 * company 194005 gets taller body rows, no difference column and no totals row.
 */
package site.obvoro.stock.ae;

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

/**
 * AEReport 盘点单输出PDF
 */
public class TranAEReport extends AbstractTranReport {
    /**
     * Compared against "194005" in the constructor, initColumns and outputTableSum to switch that
     * company's layout.
     */
    private String corpNo;

    public TranAEReport(HttpServletResponse response, String corpNo) {
        super(response);
        this.corpNo = corpNo;
        this.getTemplate().setFileName("盘点单");
        // Leaves 120 units at the top of each page so the header table that onEndPage draws from
        // 20 units below the top edge does not overlap the body.
        this.getTemplate().setMarginTop(120); //需要设定，适应界面显示
        if ("194005".equals(corpNo))
            this.setBodyCellMinimumHeight(15);
    }

    /**
     * Columns get relative widths 2, 20, 4, 4, 4, 3 and 9, seven columns in all; without the Num_
     * column for company 194005 there are six.
     */
    public void initColumns(PrintTemplate template) {
        //使用自定义列输出PDF
        template.addColumn(new StringColumn("It_", "序", 2));
        template.addColumn(new ComplexColumn(new String[]{"Desc_", "Spec_"}, "品名规格", 20).setAlign("left"));

        //是否终盘
        template.addColumn(new NumberColumn("CurStock_", "账面库存", 4));
        // For a final count (Final_ true) the counted stock prints as a number; otherwise the same
        // field goes out through a StringColumn.
        if (getTemplate().dataSet().head().getBoolean("Final_"))
            template.addColumn(new NumberColumn("NewStock_", "盘点库存", 4));
        else
            template.addColumn(new StringColumn("NewStock_", "盘点库存", 4));
        // Company 194005 gets no profit/loss column, which is also why outputTableSum writes
        // nothing for it.
        if (!"194005".equals(corpNo)) {
            if (getTemplate().dataSet().head().getBoolean("Final_"))
                template.addColumn(new NumberColumn("Num_", "盈亏数量", 4));
            else
                template.addColumn(new StringColumn("Num_", "盈亏数量", 4));
        }
        template.addColumn(new StringColumn("Unit_", "单位", 3));
        template.addColumn(new StringColumn("Remark_", "备注", 9).setAlign("left"));
    }

    /**
     * Writes one totals row whose cells must add up to the seven body columns: a two-column label,
     * then five single cells for book stock, counted stock, difference, unit and remark.
     */
    public void outputTableSum(PdfPTable tableBody) {
        if (!"194005".equals(corpNo)) {
            PdfPCell cell = createDataCell();

            //SUM行处理(处 1-2)
            SumRecord sum = new SumRecord(getTemplate().dataSet());
            sum.addField("Num_");
            sum.run();
            cell.setPhrase(new Paragraph(" 汇总：", getFont10()));
            cell.setColspan(2);
            cell.setHorizontalAlignment(Element.ALIGN_LEFT);
            tableBody.addCell(cell);

            //SUM行处理
            cell.setColspan(1);
            cell.setHorizontalAlignment(Element.ALIGN_CENTER);

            cell.setPhrase(new Paragraph("", getFont10()));//账面库存
            tableBody.addCell(cell);

            cell.setPhrase(new Paragraph("", getFont10()));//盘点库存
            tableBody.addCell(cell);

            //终盘时才输出盈亏数量
            if (getTemplate().dataSet().head().getBoolean("Final_")) {
                cell.setPhrase(new Paragraph(Utils.formatFloat("#.##", sum.getDouble("Num_")), getFont10()));//盈亏数量
                tableBody.addCell(cell);
            } else {
                //SUM行处理
                cell.setPhrase(new Paragraph("",
                        getFont10()));
                tableBody.addCell(cell);
            }

            cell.setPhrase(new Paragraph("",
                    getFont10()));
            tableBody.addCell(cell);

            cell.setPhrase(new Paragraph("",
                    getFont10()));
            tableBody.addCell(cell);
        }
    }

    /**
     * Builds a five-column footer table: the head's FootRemark across all five columns, then one
     * row with review, finance, warehouse, printing user and preparing user.
     */
    public PdfPTable outputReportFoot(DataSet dataSet) {
        // 底部数据重写
        PdfPTable tableFoot = new PdfPTable(5);
        tableFoot.setWidthPercentage(100);
        tableFoot.setHorizontalAlignment(Element.ALIGN_LEFT);
        // Keeps the footer rows together rather than splitting them across a page break.
        tableFoot.setKeepTogether(true);

        PdfPCell cell = new PdfPCell();
        cell.setHorizontalAlignment(Element.ALIGN_LEFT);
        cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
        cell.setBorder(-1);

        DataRow head = dataSet.head();
        cell.setPhrase(new Paragraph(head.getString("FootRemark"), getFont10()));
        cell.setPaddingTop(6f);
        cell.setColspan(5);
        tableFoot.addCell(cell);

        // Resets the span after the full-width remark so the next five cells fill exactly one row.
        cell.setColspan(1);
        cell.setPhrase(new Paragraph("审核：", getFont10()));
        tableFoot.addCell(cell);
        cell.setPhrase(new Paragraph("财务：", getFont10()));
        tableFoot.addCell(cell);
        cell.setPhrase(new Paragraph("仓管：", getFont10()));
        tableFoot.addCell(cell);
        cell.setPhrase(new Paragraph(String.format("打印：%s", head.getString("PrintUser_")), getFont10()));
        tableFoot.addCell(cell);

        cell.setPhrase(new Paragraph(String.format("制单：%s", head.getString("AppUser_")), getFont10()));
        tableFoot.addCell(cell);
        return tableFoot;
    }

    /**
     * Runs at each page end and draws the header table at a fixed position; a failure is rethrown
     * wrapped in iText's unchecked ExceptionConverter.
     */
    public void onEndPage(PdfWriter writer, Document document) {
        try {
            Font f10 = new Font(getChineseFont(), 10, Font.NORMAL);
            Font f8 = new Font(getChineseFont(), 8, Font.NORMAL);
            Font f8_1 = new Font(getChineseFont(), 8, Font.NORMAL);
            Font f18 = new Font(getChineseFont(), 16, Font.NORMAL);

            DataRow head = this.getTemplate().dataSet().head();
            PdfPTable tableHead = new PdfPTable(4);
            tableHead.getDefaultCell().setMinimumHeight(8);
            // The header spans the page width minus the template's left and right margins, so it
            // lines up with the body.
            float width = document.getPageSize().getWidth() - getTemplate().getMarginLeft()
                    - getTemplate().getMarginRight();
            tableHead.setTotalWidth(width); // 控制表格的宽度
            // Relative widths; of 49 parts the page-number text gets 13 and the total-pages image
            // only 2.
            tableHead.setWidths(new int[]{19, 15, 13, 2});

            PdfPCell cell1 = new PdfPCell();
            cell1.setBorder(-1);
            cell1.setPhrase(new Paragraph("AE01-A4  " + MyConfig.product().pdfSysName() + " 0000-00000000", f8_1));
            cell1.setHorizontalAlignment(Element.ALIGN_RIGHT);
            cell1.setColspan(4);
            tableHead.addCell(cell1);

            // Title cell spans two columns and two rows, so the next row has free space only in
            // columns 2 and 3, which the barcode cell fills.
            PdfPCell cell2 = new PdfPCell();
            cell2.setBorder(-1);
            cell2.setHorizontalAlignment(Element.ALIGN_TOP);
            cell2.setColspan(2);        // 横向合并单元格
            cell2.setRowspan(2);
            cell2.setPhrase(new Paragraph(head.getString("CorpName_") + getTemplate().getFileName(), f18));
            tableHead.addCell(cell2);

            PdfPCell cell3 = new PdfPCell();
            cell3.setBorder(-1);
            cell3.setHorizontalAlignment(Element.ALIGN_RIGHT);
            cell3.setVerticalAlignment(Element.ALIGN_BOTTOM);
            cell3.setPhrase(new Paragraph("第" + writer.getPageNumber() + "页  ,", f8));
            tableHead.addCell(cell3);

            // The current page number in cell3 is followed by this image from getTotalPage(), so
            // the total can sit after "第N页 ,".
            PdfPCell cell4 = new PdfPCell(Image.getInstance(getTotalPage()));
            cell4.setBorder(-1);
            cell4.setRight(0f);
            tableHead.addCell(cell4);

            // 竖向合并处理
            PdfPCell cell5 = new PdfPCell();
            cell5.setBorder(-1);
            cell5.setColspan(2);
            cell5.setRowspan(2);

            PdfContentByte cb = writer.getDirectContentUnder();
            // Encodes the head's TBNo_ as a Code 128 barcode; the null colour arguments leave the
            // defaults.
            Barcode128 code128 = new Barcode128();
            code128.setCode(head.getString("TBNo_"));//编号
            // 设置高度
            code128.setBarHeight(11);
            Image img = code128.createImageWithBarcode(cb, null, null);
            cell5.setImage(img);

            tableHead.addCell(cell5);

            // Starts the row under the title; the barcode cell still covers columns 2 and 3 here
            // through its row span.
            PdfPCell cell6 = new PdfPCell();
            cell6.setBorder(-1);
            cell6.setColspan(2);
            cell6.setMinimumHeight(12);     //行高
            cell6.setPhrase(new Paragraph(head.getString("HeadRemark"), f8));
            tableHead.addCell(cell6);

            PdfPCell cell7 = new PdfPCell();
            cell7.setBorder(-1);
            cell7.setColspan(2);
            cell7.setPadding(1);
            String title = String.format("盘点部门：%s  日期：%s   管理编号：%s",
                    head.getString("DeptName_"), //部门名称
                    head.getFastDate("TBDate_"), //日期
                    head.getString("ManageNo_")); //管理编号
            cell7.setPhrase(new Paragraph(title, f10));
            tableHead.addCell(cell7);
            // Empty cell that fills the last two columns of the department/date row.
            PdfPCell cell8 = new PdfPCell();
            cell8.setBorder(-1);
            cell8.setColspan(2);
            cell8.setPadding(1);
            tableHead.addCell(cell8);

            PdfPCell cell9 = new PdfPCell();
            cell9.setBorder(-1);
            cell9.setColspan(4);
            cell9.setPadding(1);
            cell9.setPhrase(new Paragraph(String.format("盘点仓别：%s", head.getString("WHCode_")), f10));
            tableHead.addCell(cell9);

            PdfPCell cell10 = new PdfPCell();
            cell10.setColspan(4);
            cell10.setPadding(1);
            cell10.setBorder(-1);
            cell10.setPhrase(new Paragraph(String.format("备注说明：%s", head.getString("Remark_")), f10));
            tableHead.addCell(cell10);

            // 写入页面
            tableHead.writeSelectedRows(0, 9, getTemplate().getMarginLeft(), document.getPageSize().getHeight() - 20,
                    writer.getDirectContent());

        } catch (Exception e) {
            throw new ExceptionConverter(e);
        }
    }

}
