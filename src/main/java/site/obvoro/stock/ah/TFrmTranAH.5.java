package site.obvoro.stock.ah;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.ado.EntityQuery;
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
import cn.cerc.ui.mvc.IMenuBar;
import com.google.gson.Gson;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import site.obvoro.common.core.BufferType;
import site.obvoro.common.core.DialogConfig;
import site.obvoro.common.core.TBType;
import site.obvoro.common.core.WorkingException;
import site.obvoro.common.mall.ShoppingImpl;
import site.obvoro.common.pdm.ui.DescSpecField;
import site.obvoro.common.stock.StockServices;
import site.obvoro.common.stock.entity.StockCWListEntity;
import site.obvoro.common.trade.TradeServices;
import site.obvoro.common.trade.purchase.ShopRecord;
import site.obvoro.common.trade.purchase.ShoppingForm;
import site.obvoro.common.trade.purchase.ShoppingHandle;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.TBLinkField;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.page.JspPageDialog;
import site.obvoro.common.ui.parts.UIFooter;
import site.obvoro.common.ui.parts.UIFormHorizontal;
import site.obvoro.common.ui.parts.UIHeader;
import site.obvoro.common.ui.parts.UISheetHelp;
import site.obvoro.common.ui.parts.UIToolbar;

@Component
@Scope("prototype")
@Webform(module = "TStock", name = "库别调拨单", group = MenuGroupEnum.日常操作)
@Permission("stock.tran.ah")
@LastModified(name = "张三", date = "2024-04-12")
public class TFrmTranAH extends CustomForm implements ShoppingForm {

    @Override
    public void appendBody(JspPageDialog jspPage, ShoppingHandle sh, List<ShopRecord> items) throws IOException {
        // This is the same per-user buffer the modify page uses, and its tbNo names the transfer
        // order being edited.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                TFrmTranAH.class.getSimpleName() + ".modify")) {
            String tbNo = buff.getString("tbNo");
            try (TranAHRecord obj = new TranAHRecord(this)) {
                DataSet dsAH = obj.open(tbNo);
                String[] sourceFields = {"Code_", "Desc_", "Spec_", "Unit_", "Unit1_", "Rate1_", "Stock_", "OriUP_"};
                String[] targetFields = {"PartCode_", "Desc_", "Spec_", "Unit_", "Unit1_", "Rate1_", "Stock_", "OriUP_"};
                String srcWHCode = dsAH.head().getString("SrcWHCode_");
                String tarWHCode = dsAH.head().getString("TarWHCode_");
                //计算在途天数
                Optional<StockCWListEntity> tarWH = EntityQuery.findOne(this, StockCWListEntity.class, tarWHCode);
                // When the target warehouse record is not found, the way days default to 0.
                int wayDays = tarWH.map(StockCWListEntity::getWayDays_).orElse(0);
                for (ShopRecord item : items) {
                    String partCode = item.getPartCode();
                    double num = item.getNum();
                    // An item's part code may carry its own quantity after a comma, as "code,qty",
                    // which then replaces item.getNum(). For example "A01,12" adds part A01 with
                    // quantity 12, and a suffix that is not a number gives 0. A code with no comma
                    // splits into one element and is left as it is.
                    String[] safeStock = partCode.split(",");
                    if (safeStock.length > 1)
                        num = Utils.strToDoubleDef(safeStock[1], 0);
                    if (safeStock.length > 0)
                        partCode = safeStock[0];
                    //获取商品的最小单位与小单位的转换比例,添加商品信息
                    ServiceSign svr = StockServices.TAppPartStock.SelectProduct.callLocal(this,
                            DataRow.of("PartCode_", partCode,
                                    "CWCode_", srcWHCode,
                                    "TB_", TBType.AH.name()));
                    if (svr.isFail()) {
                        sh.addMessage(svr.message());
                        // Returning on the first failed lookup skips modify(), so nothing merged
                        // for earlier items in this call is saved.
                        return;
                    }
                    DataSet dataSource = svr.dataOut();
                    // An item whose part already has a line is added to that line's Num_. For corp
                    // 131001 and 912004 every item always gets a new line instead. locate moves
                    // the cursor, so the setValue calls below write to the line that was found.
                    if (dsAH.locate("PartCode_", partCode)
                            && !"131001".equals(getCorpNo())
                            && !"912004".equals(getCorpNo())) {
                        dsAH.setValue("Num_", dsAH.getDouble("Num_") + num);
                    } else {
                        dsAH.append();
                        dsAH.copyRecord(dataSource.current(), sourceFields, targetFields);
                        dsAH.setValue("CorpNo_", getCorpNo());
                        dsAH.setValue("TBNo_", tbNo);
                        // It_ takes the row's position in dsAH, so new lines are numbered in the
                        // order they are appended.
                        dsAH.setValue("It_", dsAH.recNo());
                        dsAH.setValue("Num_", num);
                        dsAH.setValue("SrcCWCode_", srcWHCode);
                        dsAH.setValue("TarCWCode_", tarWHCode);
                        dsAH.setValue("Remark_", "");
                        dsAH.setValue("Final_", false);
                        // A zero rate is replaced by 1 because Num1_ below divides by Rate1_.
                        if (dsAH.getDouble("Rate1_") == 0)
                            dsAH.setValue("Rate1_", 1);
                        dsAH.setValue("WayDays_", wayDays);
                    }
                    // This runs for merged and new lines alike, so Num1_ follows the running Num_
                    // total. For example Num_ 24 with Rate1_ 12 gives Num1_ 2.
                    dsAH.setValue("Num1_", dsAH.getDouble("Num_") / dsAH.getDouble("Rate1_"));
                }
                if (!obj.modify()) {
                    sh.addMessage(obj.getMessage());
                    return;
                }
                sh.addMessage(String.format("已添加商品至单据 %s", tbNo));
                sh.setResult(true);
                // This is the number of lines on the order, not the total quantity.
                sh.setNum(dsAH.size());
                Application.getBean(this, ShoppingImpl.class).write(TBType.AH, tbNo, dsAH.size());
            }
        } catch (Exception e) {
            sh.addMessage(e.getMessage());
        }
    }

    /**
     * Imports the source warehouse's stock, up to 1000 records, as the order's lines. Every
     * outcome redirects to the modify page, with the result left in the buffer's msg.
     */
    public IPage appendSrc() {
        JspPageDialog jspPage = new JspPageDialog(this);
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), TFrmTranAH.class.getSimpleName() + ".modify")) {
            String tbNo = jspPage.getValue(buff, "tbNo");
            //判断单身是否存在内容，若存在不允许导入
            ServiceSign svr1 = StockServices.TAppTranAH.download.callLocal(this,
                    DataRow.of("TBNo_", tbNo));
            if (svr1.isFail()) {
                buff.setValue("msg", svr1.message());
                return new RedirectPage(this, "TFrmTranAH.modify");
            }
            DataSet dataOut1 = svr1.dataOut();
            // A body that already has lines is refused, so the import never mixes with lines
            // entered by hand.
            if (!dataOut1.eof()) {
                buff.setValue("msg", "单身存在调拨记录，不允许直接导入调出仓别数据！");
                return new RedirectPage(this, "TFrmTranAH.modify");
            }
            //按调出仓别查询库存，导入单身
            ServiceSign svr2 = StockServices.TAppStockCWT.Search2.callLocal(this,
                    DataRow.of("CWCode_",dataOut1.head().getString("SrcWHCode_"),
                            "MaxRecord_",1000));
            if (svr2.isFail()) {
                buff.setValue("msg", svr2.message());
                return new RedirectPage(this, "TFrmTranAH.modify");
            }
            DataSet dataSrc = svr2.dataOut();

            DataSet dataIn3 = new DataSet();
            DataRow headIn3 = dataIn3.head();
            // The head is copied from the existing order, so modify saves the lines under the same
            // TBNo_ and warehouses.
            headIn3.copyValues(dataOut1.head());
            dataSrc.first();
            while (dataSrc.fetch()) {
                dataIn3.append();
                dataIn3.setValue("CorpNo_", getCorpNo());
                dataIn3.setValue("TBNo_", headIn3.getString("TBNo_"));
                dataIn3.setValue("It_", dataIn3.recNo());
                dataIn3.setValue("SrcCWCode_", headIn3.getString("SrcWHCode_"));
                dataIn3.setValue("Stock_", dataSrc.getDouble("Stock_"));
                dataIn3.setValue("TarCWCode_", headIn3.getString("TarWHCode_"));
                dataIn3.setValue("Num_", dataSrc.getDouble("Num_"));
                dataIn3.setValue("PartCode_", dataSrc.getString("PartCode_"));
                dataIn3.setValue("Desc_", dataSrc.getString("Desc_"));
                dataIn3.setValue("Spec_", dataSrc.getString("Spec_"));
                dataIn3.setValue("Unit_", dataSrc.getString("Unit_"));
                dataIn3.setValue("Remark_", "");
                dataIn3.setValue("Final_", false);
                dataIn3.post();
            }
            // Only this service call writes the lines. A failure here leaves the order unchanged
            // and shows the service message.
            ServiceSign svr3 = StockServices.TAppTranAH.modify.callLocal(this, dataIn3);
            if (svr3.isFail()) {
                buff.setValue("msg", svr3.message());
            } else {
                buff.setValue("msg", "成功导入调出仓别数据！");
            }

        }
        return new RedirectPage(this, "TFrmTranAH.modify");
    }

    /**
     * Lists order lines for the source warehouse held in the buffer under srcWHCode. The checked
     * lines are posted to appendODToAH.
     */
    public IPage selectODToAH() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu(TFrmTranAH.class.getSimpleName(), "库别调拨单");
        header.addLeftMenu(TFrmTranAH.class.getSimpleName() + ".modify", "修改库别调拨单");
        header.setPageTitle("订货单导入");
        UIFooter footer = jspPage.getFooter();
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section1 = new UISheetHelp(toolbar);
        section1.addLine("请选择订单后再点击【加入单据明细】按钮哦");
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                TFrmTranAH.class.getSimpleName() + ".modify")) {
            jspPage.addScriptCode(html -> html.print("clearNearHidden();trCheck();"));
            UIFormHorizontal search = jspPage.createSearch(buff);
            search.setAction(TFrmTranAH.class.getSimpleName() + ".selectODToAH");

            //起始日期与截止日期
            DateField fdDateFrom = new DateField(search, "起始日期", "TBDate_From");
            fdDateFrom.setPattern("\\d{4}-\\d{2}-\\d{2}");
            fdDateFrom.setRequired(true);
            fdDateFrom.setPlaceholder("yyyy-MM-dd");
            // The default range runs from the first day of the current month to today.
            search.current().setValue(fdDateFrom.getField(), new FastDate().toMonthBof());
            DateField fdDateTo = new DateField(search, "截止日期", "TBDate_To");
            fdDateTo.setPattern("\\d{4}-\\d{2}-\\d{2}");
            fdDateTo.setRequired(true);
            fdDateTo.setPlaceholder("yyyy-MM-dd");
            search.current().setValue(fdDateTo.getField(), new FastDate());

            //单据编号,客户编号
            new StringField(search, "单据编号", "TBNo_");
            var fdCusName = new CodeNameField(search, "客户名称", "CusCode_");
            fdCusName.setDialog(DialogConfig.showCusDialog());
            fdCusName.setPlaceholder("请点击获取客户名称");

            new ButtonField(search.getButtons(), "查询", "submit", "search");
            // This runs after the defaults are set, so submitted values replace them.
            search.readAll();
            //带入当前调出仓别，查询对应订单信息
            ServiceSign svr = TradeServices.TAppTranOD.SearchODInfo.callLocal(this,
                    search.current().setValue("WHCode_", buff.getString("srcWHCode")));
            // On failure the message is shown, but the grid is still built from dataOut.
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
            }
            DataSet dataOut = svr.dataOut();

            var grid = jspPage.createGrid(jspPage.getContent(), dataOut);
            var select = new CustomField(grid, "选择", 1);
            select.setShortName("");
            select.createText((records, html) -> {
                // The value has the form "TBNo_|It_", which appendODToAH splits on '|' to find the
                // order line again.
                html.print(String.format("<input type=\"checkbox\" name=\"chkPartCode\" value=\"%s|%s\" />",
                        records.getString("TBNo_"), records.getString("It_")));
            });

            TBLinkField col1 = new TBLinkField(grid, "订货单号 ", "TBNo_");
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
            // Collects the checked chkPartCode values and sends them with OD as the source type
            // and AH as the target type.
            footer.addButton("加入单据明细", String.format("javascript:shop_addTBNo(getParams('%s', '%s', 'chkPartCode'))",
                    TBType.OD.name(), TBType.AH.name()));

            // On phones, the extra fields and most columns are moved into rows that expand under
            // each line.
            if (getClient().isPhone()) {
                ExpendField expender = new ExpendField(grid);
                ItField it = new ItField(grid);
                DoubleField col9 = new DoubleField(expender, "金额 ", "OriAmount_");
                DoubleField col10 = new DoubleField(expender, "已出货量 ", "OutNum_");
                DoubleField col11 = new DoubleField(expender, "订购数量 ", "OrdNum_");
                DateField col12 = new DateField(expender, "计划交期 ", "OutDate_");
                DateField col13 = new DateField(expender, "订购日期 ", "TBDate_");
                DoubleField col14 = new DoubleField(expender, "可用库存 ", "Stock");
                BooleanField col15 = new BooleanField(expender, "赠品 ", "IsFree_");
                DoubleField col16 = new DoubleField(expender, "标准价 ", "GoodUP_");
                DoubleField col17 = new DoubleField(expender, "折数 ", "Discount_");
                DoubleField col18 = new DoubleField(expender, "销售价 ", "OriUP_");
                DoubleField col19 = new DoubleField(expender, "赠品数量 ", "OrdSpareNum_");
                //普通层
                grid.addLine().addItem(it, select, col3, expender);
                //展开层
                grid.addLine().addItem(col1, col2).setTable(true);
                grid.addLine().addItem(col13, col14).setTable(true);
                grid.addLine().addItem(col15, col16).setTable(true);
                grid.addLine().addItem(col17, col18).setTable(true);
                grid.addLine().addItem(col9, col7).setTable(true);
                grid.addLine().addItem(col10, col4).setTable(true).setExpender(expender);
                grid.addLine().addItem(col6, col11).setTable(true).setExpender(expender);
                grid.addLine().addItem(col12, col19).setTable(true).setExpender(expender);
                grid.addLine().addItem(col8).setTable(true).setExpender(expender);
            }
        }
        return jspPage;
    }

    /**
     * Answers with JSON holding msg and num, plus menu on success, written straight to the
     * response instead of returning a page.
     */
    public void appendODToAH() throws IOException, WorkingException {
        JspPageDialog jspPage = new JspPageDialog(this);
        Map<String, Object> map = new HashMap<>();
        try (TranAHRecord obj = new TranAHRecord(this);
             MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                     getUserCode(), TFrmTranAH.class.getSimpleName() + ".modify")) {
            String tbNo_OD = jspPage.getValue(buff, "tbNo_OD");
            String[] products = getRequest().getParameterValues("products");
            StringBuilder msg = new StringBuilder();
            // This is null when no order line was checked.
            if (products == null) {
                map.put("msg", "请选择要加入单据明细的订单");
                getResponse().getWriter().print(new Gson().toJson(map));
                return;
            }
            DataSet dsAH = obj.open(buff.getString("tbNo"));
            String srcWHCode = dsAH.head().getString("SrcWHCode_");
            String tarWHCode = dsAH.head().getString("TarWHCode_");
            DataRow headIn = new DataRow();
            headIn.setValue("WHCode_", srcWHCode);
            //判断起始日期与截止日期是否为空
            if (!"".equals(jspPage.getValue(buff, "dateFrom"))) {
                headIn.setValue("TBDate_From", jspPage.getValue(buff, "dateFrom"));
                headIn.setValue("TBDate_To", jspPage.getValue(buff, "dateTo"));
            }
            //判断单据是否为空
            if (!"".equals(tbNo_OD))
                headIn.setValue("TBNo_", tbNo_OD);
            ServiceSign svr = TradeServices.TAppTranOD.SearchODInfo.callLocal(this, headIn);
            if (svr.isFail()) {
                map.put("msg", svr.message());
                getResponse().getWriter().print(new Gson().toJson(map));
                return;
            }
            DataSet dsOD = svr.dataOut();
            for (String item : products) {
                // The '|' is escaped because split takes a regular expression.
                String tbNo = item.split("\\|")[0];
                String it = item.split("\\|")[1];
                //判断选择的是否存在
                if (!dsOD.locate("TBNo_;It_", tbNo, it)) {
                    msg.append(String.format("销售订单%s单序%s不存在。<br/>", tbNo, it));
                } else {
                    //判断商品是否重复添加
                    if (dsAH.locate("PartCode_", dsOD.getString("PartCode_"))) {
                        dsAH.setValue("Num_", dsAH.getDouble("Num_") + dsOD.getDouble("Num_"));
                    } else {
                        dsAH.append();
                        // Num_ is taken from the order line, whose Num_ column the selection grid
                        // shows as the quantity still available to ship.
                        dsAH.copyRecord(dsOD.current(), new String[]{"PartCode_", "Desc_", "Spec_", "Unit_", "Num_", "Remark_"});
                        dsAH.setValue("It_", dsAH.recNo());
                        //需要重新获取库存,SrcCWCode_，TarCWCode_
                        dsAH.setValue("Stock_", getWHStock(dsAH.getString("PartCode_"), srcWHCode));
                        dsAH.setValue("Final_", false);
                        dsAH.setValue("SrcCWCode_", srcWHCode);
                        dsAH.setValue("TarCWCode_", tarWHCode);
                    }
                }
            }
            // The line count is reported even when saving fails.
            if (!obj.modify()) {
                map.put("msg", obj.getMessage());
                map.put("num", dsAH.size());
                getResponse().getWriter().print(new Gson().toJson(map));
                return;
            }
            // The save above has already happened, so any skipped selections are reported next to
            // a partial success.
            if (!"".equals(msg.toString()))
                map.put("msg", msg.toString());
            else
                map.put("msg", "添加成功!");
            Application.getBean(this, ShoppingImpl.class).write(TBType.AH, tbNo_OD, dsAH.size());
            map.put("num", dsAH.size());
            map.put("menu", ((IMenuBar) Application.getBean(this, IMenuBar.class)).buildMenusBar(this));
            getResponse().getWriter().print(new Gson().toJson(map));
        }
    }
}
