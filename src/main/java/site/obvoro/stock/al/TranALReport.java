/*
 * Renders the document as a PDF with iText through the AbstractTranReport print template.
 * initColumns fixes eight body columns. outputTableSum writes one totals row whose cells must
 * follow that column order. outputReportFoot adds the remark and sign-off table after the body.
 * onEndPage draws a header block at a fixed spot near the top of every page, and the constructor's
 * top margin keeps the body below that header.
 */
package site.obvoro.stock.al;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Utils;
import cn.cerc.db.other.SumRecord;
import cn.cerc.mis.excel.output.ComplexColumn;
import cn.cerc.mis.excel.output.NumberColumn;
import cn.cerc.mis.excel.output.OptionColumn;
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

public class TranALReport extends AbstractTranReport {

    public TranALReport(HttpServletResponse resp) {
        super(resp);
        // The file name set here is also printed after the company name in the page header.
        this.getTemplate().setFileName("拆装单");
        this.getTemplate().setMarginTop(119);
    }

    @Override
    public void initColumns(PrintTemplate template) {
        template.addColumn(new StringColumn("It_", "序", 2));
        template.addColumn(new ComplexColumn(new String[]{"Desc_", "Spec_"}, "品名规格", 20)
                .setAlign("left"));
        template.addColumn(new NumberColumn("Num_", "数量", 3));
        template.addColumn(new StringColumn("Unit_", "单位", 3));
        // Type_ values are looked up as the strings "true" and "false" and printed as 入库 or 出库.
        OptionColumn column = new OptionColumn();
        column.setCode("Type_").setName("类型").setWidth(3);
        column.getItems().put("true", "入库");
        column.getItems().put("false", "出库");
        template.addColumn(column);
        template.addColumn(new NumberColumn("OriUP_", "单价", 3));
        template.addColumn(new NumberColumn("OriAmount_", "金额", 3));
        template.addColumn(new StringColumn("Remark_", "备注", 10).setAlign("left"));
    }

    @Override
    public void outputTableSum(PdfPTable table) {
        PdfPCell cell = this.createDataCell();

        // 小汇总
        SumRecord sum = new SumRecord(getTemplate().dataSet());
        // Totals cover every row regardless of Type_, so an in quantity of 2 and an out quantity
        // of 3 print as 5.
        sum.addField("Num_", "OriAmount_", "OriUP_");
        sum.run();
        cell.setPhrase(new Paragraph(" 汇总：", getFont10()));
        cell.setColspan(2);
        cell.setHorizontalAlignment(Element.ALIGN_LEFT);
        table.addCell(cell);

        // 数量
        cell.setColspan(1);
        cell.setHorizontalAlignment(Element.ALIGN_CENTER);
        // The #.## pattern keeps at most two decimals and drops trailing zeros, so 10.0 prints as
        // 10.
        cell.setPhrase(new Paragraph(Utils.formatFloat("#.##", sum.getDouble("Num_")), getFont10()));
        table.addCell(cell);
        // 单位
        cell.setPhrase(new Paragraph("", this.getFont10()));
        table.addCell(cell);
        // 类型
        cell.setPhrase(new Paragraph("", this.getFont10()));
        table.addCell(cell);
        // 单价
        cell.setPhrase(new Paragraph("", this.getFont10()));
        table.addCell(cell);
        // 金额
        cell.setPhrase(new Paragraph(Utils.formatFloat("#.##", sum.getDouble("OriAmount_")), getFont10()));
        table.addCell(cell);
        // 备注
        cell.setPhrase(new Paragraph("", this.getFont10()));
        table.addCell(cell);
    }

    @Override
    public PdfPTable outputReportFoot(DataSet ds) {
        // 签核字段
        PdfPTable foot = new PdfPTable(5);
        foot.setWidthPercentage(100);
        foot.setHorizontalAlignment(Element.ALIGN_LEFT);
        // 表格不跨页拆分
        foot.setKeepTogether(true);
        PdfPCell cell = new PdfPCell();
        cell.setHorizontalAlignment(Element.ALIGN_LEFT);
        cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
        cell.setBorder(Element.ALIGN_UNDEFINED);

        DataRow dr = ds.head();
        // 备注
        cell.setPhrase(new Paragraph(dr.getString("FootRemark"), getFont10()));
        cell.setPaddingTop(6);
        cell.setColspan(5);
        foot.addCell(cell);

        // 签核人员或打印员 设置宽度
        cell.setColspan(1);
        cell.setPhrase(new Paragraph("审核：", getFont10()));
        foot.addCell(cell);

        cell.setPhrase(new Paragraph("财务：", getFont10()));
        foot.addCell(cell);

        cell.setPhrase(new Paragraph("仓管：", getFont10()));
        foot.addCell(cell);

        cell.setPhrase(new Paragraph(String.format("打印：%s", dr.getString("PrintUser")), getFont10()));
        foot.addCell(cell);

        cell.setPhrase(new Paragraph(String.format("制单：%s", dr.getString("AppUser_")), getFont10()));
        foot.addCell(cell);

        return foot;
    }

    @Override
    public void onEndPage(PdfWriter writer, Document document) {
        try {
            Font f10 = new Font(getChineseFont(), 10, Font.NORMAL);
            Font f8 = new Font(getChineseFont(), 8, Font.NORMAL);
            Font f8_1 = new Font(getChineseFont(), 8, Font.NORMAL);
            Font f18 = new Font(getChineseFont(), 16, Font.NORMAL);

            DataRow dr = getTemplate().dataSet().head();
            // 页眉
            PdfPTable foot = new PdfPTable(4);
            foot.getDefaultCell().setMinimumHeight(8);
            int[] widths = new int[4];
            widths[0] = 19;
            widths[1] = 15;
            widths[2] = 13;
            widths[3] = 2;
            // The table spans the printable width. For example, a 595-point page with 20-point
            // margins on each side gives 555 points.
            float tableWidth = document.getPageSize().getWidth() - getTemplate().getMarginLeft() - getTemplate().getMarginRight();
            foot.setTotalWidth(tableWidth);
            // The widths are relative, so the columns take 19/49, 15/49, 13/49 and 2/49 of the
            // table width.
            foot.setWidths(widths);

            // 表单编号、系统名称与电话
            PdfPCell cell = new PdfPCell();
            cell.setBorder(Element.ALIGN_UNDEFINED);
            cell.setPhrase(new Paragraph("AL01-A4  " + MyConfig.product().pdfSysName() + " 000-00000000",
                    f8_1));
            cell.setHorizontalAlignment(Element.ALIGN_RIGHT);
            cell.setColspan(4);
            foot.addCell(cell);

            // 公司名称与单据标题
            cell = new PdfPCell();
            cell.setBorder(Element.ALIGN_UNDEFINED);
            cell.setHorizontalAlignment(Element.ALIGN_TOP);
            cell.setColspan(2);
            cell.setRowspan(2);
            cell.setPhrase(new Paragraph(dr.getString("CorpName_") + this.getTemplate().getFileName(), f18));
            foot.addCell(cell);

            // 第几页
            cell = new PdfPCell();
            cell.setBorder(Element.ALIGN_UNDEFINED);
            cell.setHorizontalAlignment(Element.ALIGN_RIGHT);
            cell.setVerticalAlignment(Element.ALIGN_BOTTOM);
            cell.setPhrase(new Paragraph("第" + writer.getPageNumber() + "页  ,", f8));
            foot.addCell(cell);

            // 总页数
            cell = new PdfPCell(Image.getInstance(getTotalPage()));
            cell.setBorder(Element.ALIGN_UNDEFINED);
            cell.setRight(0);
            foot.addCell(cell);

            // 条码
            cell = new PdfPCell();
            cell.setBorder(Element.ALIGN_UNDEFINED);
            cell.setColspan(2);
            cell.setRowspan(2);
            PdfContentByte cb = writer.getDirectContentUnder();
            // The barcode encodes TBNo_ with a bar height of 11 and is built on the content layer
            // under the page.
            Barcode128 code128 = new Barcode128();
            code128.setCode(dr.getString("TBNo_"));// 条形码的内容
            code128.setBarHeight(11);
            Image image = code128.createImageWithBarcode(cb, null, null);
            cell.setImage(image);
            foot.addCell(cell);

            // 表头备注
            cell = new PdfPCell();
            cell.setBorder(Element.ALIGN_UNDEFINED);
            cell.setColspan(2);
            cell.setMinimumHeight(12);
            cell.setPhrase(new Paragraph(dr.getString("HeadRemark"), f8));
            foot.addCell(cell);

            // 部门 日期 管理编号
            cell = new PdfPCell();
            cell.setBorder(Element.ALIGN_UNDEFINED);
            cell.setColspan(2);
            cell.setPadding(1);
            String text1 = String.format("部门简称：%s  日期：%s   管理编号：%s", dr.getString("DeptName_"),
                    dr.getFastDate("TBDate_"), dr.getString("ManageNo_"));
            cell.setPhrase(new Paragraph(text1, f10));
            foot.addCell(cell);

            // 空单元格
            cell = new PdfPCell();
            cell.setBorder(Element.ALIGN_UNDEFINED);
            cell.setColspan(2);
            cell.setPadding(1);
            foot.addCell(cell);

            // 出库仓别与入库仓别
            cell = new PdfPCell();
            cell.setBorder(Element.ALIGN_UNDEFINED);
            cell.setColspan(4);
            cell.setPadding(1);
            cell.setPhrase(new Paragraph(String.format("出货仓库：%s  入货仓库：%s", dr.getString("WHCode0_"),
                    dr.getString("WHCode1_")), f10));
            foot.addCell(cell);

            cell = new PdfPCell();
            cell.setColspan(4);
            cell.setPadding(1);
            cell.setBorder(Element.ALIGN_UNDEFINED);// 边框
            cell.setPhrase(new Paragraph(String.format("备注说明：%s", dr.getString("Remark_")),
                    f10));
            foot.addCell(cell);

            // 写页眉固定位置
            foot.writeSelectedRows(0, 9, getTemplate().getMarginLeft(), document.getPageSize().getHeight() - 20,
                    writer.getDirectContent());
        } catch (Exception de) {
            throw new ExceptionConverter(de);
        }
    }
}
