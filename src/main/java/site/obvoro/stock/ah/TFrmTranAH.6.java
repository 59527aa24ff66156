package site.obvoro.stock.ah;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.FastDate;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.LastModified;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.fields.BooleanField;
import cn.cerc.ui.fields.ButtonField;
import cn.cerc.ui.fields.CodeNameField;
import cn.cerc.ui.fields.CustomField;
import cn.cerc.ui.fields.DateField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ExpendField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.mvc.IMenuBar;
import com.google.gson.Gson;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import site.obvoro.common.core.BufferType;
import site.obvoro.common.core.DialogConfig;
import site.obvoro.common.core.TBType;
import site.obvoro.common.core.WorkingException;
import site.obvoro.common.mall.ShoppingImpl;
import site.obvoro.common.pdm.ui.DescSpecField;
import site.obvoro.common.stock.StockServices;
import site.obvoro.common.trade.TradeServices;
import site.obvoro.common.trade.purchase.ShoppingForm;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.TBLinkField;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.page.JspPageDialog;
import site.obvoro.common.ui.parts.UIFooter;
import site.obvoro.common.ui.parts.UIFormHorizontal;
import site.obvoro.common.ui.parts.UIHeader;
import site.obvoro.common.ui.parts.UISheetHelp;
import site.obvoro.common.ui.parts.UIToolbar;

/**
 * Transfer order between warehouses; besides editing it can import lines from sales orders (BC)
 * and retail orders (BE), and refresh the source warehouse stock on its lines.
 */
@Webform(module = "TStock", name = "库别调拨单", group = MenuGroupEnum.日常操作)
@Permission("stock.tran.ah")
@Component
@Scope("prototype")
@LastModified(name = "张三", date = "2024-04-12")
public class TFrmTranAH extends CustomForm implements ShoppingForm {

    public IPage selectBCToAH() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TStock", "库存管理");
        header.addLeftMenu("TFrmTranAH", "库别调拨单");
        header.addLeftMenu("TFrmTranAH.modify", "修改库别调拨单");
        header.setPageTitle("销售单导入");

        UIFooter footer = jspPage.getFooter();
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine("请选择销售单后再点击【加入单据明细】按钮哦");

        // Every method opens the user-form buffer under the key "TFrmTranAH.modify", so values
        // such as tbNo and srcWHCode read here are the ones kept while the transfer is being
        // edited.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranAH.modify")) {
            jspPage.addScriptCode(html -> html.print("clearNearHidden();trCheck();"));
            UIFormHorizontal search = jspPage.createSearch(buff);
            search.setAction("TFrmTranAH.selectBCToAH");
            DateField fdDateFrom = new DateField(search, "起始日期", "TBDate_From");
            fdDateFrom.setPattern("\\d{4}-\\d{2}-\\d{2}");
            fdDateFrom.setRequired(true);
            fdDateFrom.setPlaceholder("yyyy-MM-dd");
            search.current().setValue(fdDateFrom.getField(), new FastDate().toMonthBof());
            DateField fdDateTo = new DateField(search, "截止日期", "TBDate_To");
            fdDateTo.setPattern("\\d{4}-\\d{2}-\\d{2}");
            fdDateTo.setRequired(true);
            fdDateTo.setPlaceholder("yyyy-MM-dd");
            search.current().setValue(fdDateTo.getField(), new FastDate());
            new StringField(search, "单据编号", "TBNo_");
            CodeNameField fdCusName = new CodeNameField(search, "客户名称", "CusCode_");
            fdCusName.setDialog(DialogConfig.showCusDialog());
            fdCusName.setPlaceholder("请点击获取客户名称");
            new ButtonField(search.getButtons(), "查询", "submit", "search");
            search.readAll();

            ServiceSign svr = TradeServices.TAppTranBC.searchBCInfo.callLocal(this, search.current());
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
            }
            DataSet dataOut = svr.dataOut();
            DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
            CustomField select = new CustomField(grid, "选择", 1);
            select.setShortName("");
            // The checkbox value "TBNo_|It_" is the format appendBCToAH splits on, and its name
            // must stay equal to the check-all target and to the name passed to getParams.
            select.createText((record, html) -> html.print(String.format("<input type=\"checkbox\" name=\"chkPartCode\" "
                    + "value=\"%s|%s\" />", record.getString("TBNo_"), record.getString("It_"))));
            TBLinkField col1 = new TBLinkField(grid, "销售单号 ", "TBNo_");
            col1.setAlign("center");
            col1.setShortName("销售单号 ");
            StringField col2 = new StringField(grid, "单序 ", "It_", 1);
            col2.setAlign("center");
            DescSpecField col3 = new DescSpecField(grid, "品名规格", "PartCode_");
            col3.setWidth(8);
            col3.setShortName("");
            DoubleField col4 = new DoubleField(grid, "数量", "Num_", 2);
            col4.setShortName("可出货量 ");
            new DoubleField(grid, "内含备品", "SpareNum_", 2);
            StringField col6 = new StringField(grid, "商品编号 ", "PartCode_", 3);
            col6.setAlign("center");
            StringField col7 = new StringField(grid, "单位 ", "Unit_", 1);
            col7.setAlign("center");
            StringField col8 = new StringField(grid, "备注 ", "Remark_", 6);
            footer.setCheckAllTargetId("chkPartCode");
            // The button passes the source type BC and the target type AH so the selected sales
            // lines are added to this transfer.
            footer.addButton("加入单据明细", String.format("javascript:shop_addTBNo(getParams('%s', '%s', 'chkPartCode'))", TBType.BC.name(), TBType.AH.name()));

            // On phones the grid is laid out as stacked lines, with the less used columns folded
            // into the expander.
            if (getClient().isPhone()) {
                ExpendField expender = new ExpendField(grid);
                ItField it = new ItField(grid);
                DoubleField col9 = new DoubleField(expender, "金额 ", "OriAmount_");
                DateField col13 = new DateField(expender, "单据日期 ", "TBDate_");
                DoubleField col16 = new DoubleField(expender, "标准价 ", "GoodUP_");
                DoubleField col17 = new DoubleField(expender, "折数 ", "Discount_");
                DoubleField col18 = new DoubleField(expender, "销售价 ", "OriUP_");
                DoubleField col19 = new DoubleField(expender, "赠品数量 ", "SpareNum_");
                grid.addLine().addItem(it, select, col3, expender);
                grid.addLine().addItem(col1, col2).setTable(true);
                grid.addLine().addItem(col16, col17).setTable(true);
                grid.addLine().addItem(col18, col9).setTable(true);
                grid.addLine().addItem(col7, col4).setTable(true);
                grid.addLine().addItem(col6, col8).setTable(true).setExpender(expender);
                grid.addLine().addItem(col13, col19).setTable(true).setExpender(expender);
            }
        }
        return jspPage;
    }

    public void appendBCToAH() throws IOException, WorkingException {
        JspPageDialog jspPage = new JspPageDialog(this);
        Map<String, Object> map = new HashMap<String, Object>();
        try (TranAHRecord obj = new TranAHRecord(this)) {
            try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranAH.modify")) {
                String tbNo_BC = jspPage.getValue(buff, "tbNo_BC");
                String[] products = getRequest().getParameterValues("products");
                StringBuilder msg = new StringBuilder();
                // With nothing ticked the request carries no products parameter at all, so null
                // rather than an empty array marks an empty selection.
                if (products == null) {
                    map.put("msg", "请选择要加入单据明细的订单");
                    getResponse().getWriter().print(new Gson().toJson(map));
                    return;
                }

                DataSet dsAH = obj.open(buff.getString("tbNo"));
                String srcWHCode = dsAH.head().getString("SrcWHCode_");
                String tarWHCode = dsAH.head().getString("TarWHCode_");

                DataRow headIn = new DataRow();
                // Only the start date is tested; when it is present the end date is taken from the
                // buffer as well, otherwise the range falls back to the first of the month through
                // today, the same defaults as the search form.
                if (!"".equals(jspPage.getValue(buff, "TBDate_From"))) {
                    headIn.setValue("TBDate_From", jspPage.getValue(buff, "TBDate_From"));
                    headIn.setValue("TBDate_To", jspPage.getValue(buff, "TBDate_To"));
                } else {
                    headIn.setValue("TBDate_From", new FastDate().toMonthBof());
                    headIn.setValue("TBDate_To", new FastDate());
                }
                // The order-number filter is applied only when one was entered, so an empty value
                // searches every order in the date range.
                if (!"".equals(tbNo_BC)) {
                    headIn.setValue("TBNo_", tbNo_BC);
                }
                ServiceSign svr = TradeServices.TAppTranBC.searchBCInfo.callLocal(this, headIn);
                if (svr.isFail()) {
                    map.put("msg", svr.message());
                    getResponse().getWriter().print(new Gson().toJson(map));
                    return;
                }

                DataSet dsBC = svr.dataOut();
                for (String item : products) {
                    // Each product value must have the form "TBNo|It", matching the checkbox
                    // values written by the import pages, for example "BC001|3" gives tbNo "BC001"
                    // and it "3".
                    String tbNo = item.split("\\|")[0];
                    String it = item.split("\\|")[1];

                    // Lines are looked up in a fresh server-side search rather than taken from the
                    // request, so quantities and names always come from the sales order, not from
                    // the browser.
                    if (!dsBC.locate("TBNo_;It_", tbNo, it)) {
                        // The number and line come straight from the request and are echoed into
                        // an HTML message, so both are escaped; a missing line is reported but
                        // does not stop the other lines from being added.
                        msg.append(String.format("销售单%s单序%s不存在。<br/>", escapeHtml(tbNo), escapeHtml(it)));
                    } else {
                        // Lines are merged by product code: a product already on the transfer, or
                        // chosen twice in one request, adds its quantity to the existing row
                        // instead of creating a second row.
                        if (dsAH.locate("PartCode_", dsBC.getString("PartCode_"))) {
                            dsAH.setValue("Num_", dsAH.getDouble("Num_") + dsBC.getDouble("Num_"));
                        } else {
                            dsAH.append();
                            dsAH.copyRecord(dsBC.current(), new String[]{"PartCode_", // 商品编号
                                "Desc_", // 品名
                                "Spec_", // 规格
                                "Unit_", // 单位
                                "Num_", // 数量
                                "Remark_", // 备注
                            });
                            // The line number is the 1-based position of the new row, e.g. a
                            // transfer with 3 rows gets It_ 4 for the appended row.
                            dsAH.setValue("It_", dsAH.recNo());
                            // The stock shown on the line is that of the source warehouse read
                            // from the transfer head.
                            dsAH.setValue("Stock_", getWHStock(dsAH.getString("PartCode_"), srcWHCode)); // 调出库库存
                            dsAH.setValue("Final_", false);
                            dsAH.setValue("SrcCWCode_", srcWHCode); // 调出库编号
                            dsAH.setValue("TarCWCode_", tarWHCode); // 调入库编号
                        }
                    }
                }
                // A save failure still reports the current row count so the page can show it; on
                // success any "not found" notes replace the success text.
                if (!obj.modify()) {
                    map.put("msg", obj.getMessage());
                    map.put("num", dsAH.size());
                    getResponse().getWriter().print(new Gson().toJson(map));
                } else {
                    if (!"".equals(msg.toString())) {
                        map.put("msg", msg.toString());
                    } else {
                        map.put("msg", "添加成功!");
                    }
                    // The shopping record is written against the transfer type AH with the current
                    // row count, so the cart badge matches the saved detail.
                    Application.getBean(this, ShoppingImpl.class).write(TBType.AH, tbNo_BC, dsAH.size());
                    map.put("num", dsAH.size());
                    map.put("menu", Application.getBean(this, IMenuBar.class).buildMenusBar(this));
                    getResponse().getWriter().print(new Gson().toJson(map));
                }
            }
        }
    }

    public IPage selectBEToAH() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmTranAH", "库别调拨单");
        header.addLeftMenu("TFrmTranAH.modify", "修改库别调拨单");
        header.setPageTitle("零售单导入");

        UIFooter footer = jspPage.getFooter();
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine("请选择订单后再点击【加入单据明细】按钮哦");

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranAH.modify")) {
            jspPage.addScriptCode(html -> html.print("clearNearHidden();trCheck();"));
            UIFormHorizontal search = jspPage.createSearch(buff);
            search.setAction("TFrmTranAH.selectBEToAH");
            DateField fdDateFrom = new DateField(search, "起始日期", "TBDate_From");
            fdDateFrom.setPattern("\\d{4}-\\d{2}-\\d{2}");
            fdDateFrom.setRequired(true);
            fdDateFrom.setPlaceholder("yyyy-MM-dd");
            search.current().setValue(fdDateFrom.getField(), new FastDate().toMonthBof());
            DateField fdDateTo = new DateField(search, "截止日期", "TBDate_To");
            fdDateTo.setPattern("\\d{4}-\\d{2}-\\d{2}");
            fdDateTo.setRequired(true);
            fdDateTo.setPlaceholder("yyyy-MM-dd");
            search.current().setValue(fdDateTo.getField(), new FastDate());
            new StringField(search, "单据编号", "TBNo_");
            CodeNameField fdCusName = new CodeNameField(search, "客户名称", "CusCode_");
            fdCusName.setDialog(DialogConfig.showCusDialog());
            fdCusName.setPlaceholder("请点击获取客户名称");
            new ButtonField(search.getButtons(), "查询", "submit", "search");
            search.readAll();

            // The retail search is given the transfer's source warehouse code as WHCode_, and a
            // failure returns the page without a grid.
            ServiceSign svr = TradeServices.TAppTranBE.SearchBEInfo.callLocal(this, search.current().setValue("WHCode_", buff.getString("srcWHCode")));
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }

            DataSet dataOut = svr.dataOut();
            DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
            CustomField select = new CustomField(grid, "选择", 1);
            select.setShortName("");
            select.createText((record, html) -> html.print(String.format("<input type=\"checkbox\" name=\"chkPartCode\" "
                    + "value=\"%s|%s\" />", record.getString("TBNo_"), record.getString("It_"))));
            StringField col1 = new StringField(grid, "订货单号 ", "TBNo_", 3);
            col1.setAlign("center");
            col1.setShortName("订购单号 ");
            StringField col2 = new StringField(grid, "单序 ", "It_", 1);
            col2.setAlign("center");
            DescSpecField col3 = new DescSpecField(grid, "品名规格", "PartCode_");
            col3.setWidth(8);
            col3.setShortName("");
            DoubleField col4 = new DoubleField(grid, "数量", "Num_", 2);
            col4.setShortName("可出货量 ");
            new DoubleField(grid, "内含备品", "SpareNum_", 2);
            StringField col6 = new StringField(grid, "商品编号 ", "PartCode_", 3);
            col6.setAlign("center");
            StringField col7 = new StringField(grid, "单位 ", "Unit_", 1);
            col7.setAlign("center");
            StringField col8 = new StringField(grid, "备注 ", "Remark_", 6);
            footer.setCheckAllTargetId("chkPartCode");
            // Same as the sales import, but the source type is BE.
            footer.addButton("加入单据明细", String.format("javascript:shop_addTBNo(getParams('%s', '%s', 'chkPartCode'))", TBType.BE.name(), TBType.AH.name()));

            if (getClient().isPhone()) {
                ExpendField expender = new ExpendField(grid);
                ItField it = new ItField(grid);
                DoubleField col9 = new DoubleField(expender, "金额 ", "OriAmount_");
                DoubleField col10 = new DoubleField(expender, "已出货量 ", "OutNum_");
                DateField col11 = new DateField(expender, "订购日期 ", "TBDate_");
                DoubleField col12 = new DoubleField(expender, "可用库存 ", "Stock");
                BooleanField col13 = new BooleanField(expender, "赠品 ", "IsFree_");
                DoubleField col14 = new DoubleField(expender, "标准价 ", "GoodUP_");
                DoubleField col15 = new DoubleField(expender, "折数 ", "Discount_");
                DoubleField col16 = new DoubleField(expender, "销售价 ", "OriUP_");
                grid.addLine().addItem(it, select, col3, expender);
                grid.addLine().addItem(col1, col2).setTable(true);
                grid.addLine().addItem(col11, col12).setTable(true);
                grid.addLine().addItem(col13, col14).setTable(true);
                grid.addLine().addItem(col15, col16).setTable(true);
                grid.addLine().addItem(col9, col7).setTable(true);
                grid.addLine().addItem(col10, col4).setTable(true).setExpender(expender);
                grid.addLine().addItem(col6).setTable(true).setExpender(expender);
                grid.addLine().addItem(col8).setTable(true).setExpender(expender);
            }
        }
        return jspPage;
    }

    public IPage updateStock() {
        JspPageDialog jspPage = new JspPageDialog(this);
        try (TranAHRecord obj = new TranAHRecord(this);
                MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranAH.modify")) {
            String tbNo = jspPage.getValue(buff, "tbNo");
            // Without a transfer number in the buffer there is nothing to refresh, so the user is
            // sent back to the edit page.
            if ("".equals(tbNo)) {
                jspPage.setMessage("缓存出错，找不到要修改的库别调拨单！");
                return new RedirectPage(this, "TFrmTranAH.modify");
            }

            DataSet dsAH = obj.open(tbNo);
            DataSet dataIn = new DataSet();
            // One request row per transfer line, asking for the current stock of that product in
            // the line's source warehouse.
            while (dsAH.fetch()) {
                dataIn.append();
                dataIn.setValue("PartCode_", dsAH.getString("PartCode_"));
                dataIn.setValue("CWCode_", dsAH.getString("SrcCWCode_")); // 调出库
            }

            ServiceSign svr1 = StockServices.TAppTranAE.ReGetCurStock.callLocal(this, dataIn);
            if (svr1.isFail()) {
                buff.setValue("msg", svr1.message());
                return new RedirectPage(this, "TFrmTranAH.modify");
            }
            DataSet dataOut = svr1.dataOut();

            // The refreshed stock is sent back keyed by product code under the transfer number, so
            // lines sharing a product receive the same value.
            DataSet dataIn2 = new DataSet();
            dataIn2.head().setValue("TBNo_", tbNo);
            while (dataOut.fetch()) {
                dataIn2.append();
                dataIn2.setValue("PartCode_", dataOut.getString("PartCode_"));
                dataIn2.setValue("Stock_", dataOut.getDouble("CurStock_"));
            }
            ServiceSign svr2 = StockServices.TAppTranAH.updateAHBStock.callLocal(this, dataIn2);
            if (svr2.isFail()) {
                buff.setValue("msg", svr2.message());
                return new RedirectPage(this, "TFrmTranAH.modify");
            }

            // Every outcome redirects to the edit page, which shows the message left in the
            // buffer.
            buff.setValue("msg", "重取账面库存已完成！");
        }
        return new RedirectPage(this, "TFrmTranAH.modify");
    }

    /**
     * Replaces the five HTML-special characters with entities, e.g. "A<1>" becomes "A&lt;1&gt;";
     * every other character is copied unchanged.
     */
    private static String escapeHtml(String text) {
        StringBuilder sb = new StringBuilder(text.length());
        for (char c : text.toCharArray()) {
            switch (c) {
            case '&':
                sb.append("&amp;");
                break;
            case '<':
                sb.append("&lt;");
                break;
            case '>':
                sb.append("&gt;");
                break;
            case '"':
                sb.append("&quot;");
                break;
            case '\'':
                sb.append("&#39;");
                break;
            default:
                sb.append(c);
            }
        }
        return sb.toString();
    }
}
