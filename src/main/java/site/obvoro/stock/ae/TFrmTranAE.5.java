package site.obvoro.stock.ae;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.FastDate;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.LastModified;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.fields.DateField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ExpendField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.mvc.IMenuBar;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;
import com.google.gson.Gson;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import site.obvoro.common.core.BufferType;
import site.obvoro.common.core.DialogConfig;
import site.obvoro.common.core.TBType;
import site.obvoro.common.mall.ShoppingImpl;
import site.obvoro.common.pdm.ui.DescSpecField;
import site.obvoro.common.stock.StockServices;
import site.obvoro.common.trade.purchase.ShoppingForm;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.TBLinkField;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.UINoData;
import site.obvoro.common.ui.UserField;
import site.obvoro.common.ui.page.JspPageDialog;
import site.obvoro.common.ui.parts.UIFooter;
import site.obvoro.common.ui.parts.UIHeader;
import site.obvoro.common.ui.parts.UISheetHelp;
import site.obvoro.common.ui.parts.UIToolbar;
import site.obvoro.common.ui.style.SsrFormStyleExtends;

/**
 * Stock-count sheet form. This part covers searching past sheets, viewing their lines, copying
 * lines into the sheet being edited, and the first steps of batch creation.
 */
@Webform(module = "TStock", name = "库存盘点单", group = MenuGroupEnum.日常操作)
@Permission("stock.tran.ha")
@Component
@Scope("prototype")
@LastModified(name = "王小明", date = "2024-01-23")
public class TFrmTranAE extends CustomForm implements ShoppingForm {

    /**
     * 搜索历史盘点单的页面
     * @return IPage
     */
    public IPage searchHistory() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmTranAE", "库存盘点单");
        header.addLeftMenu("TFrmTranAE.modify", "修改库存盘点单");
        header.setPageTitle("选择历史盘点单添加商品");
        
        UIToolbar toolBar = jspPage.getToolBar(this);
        UISheetHelp sheet = new UISheetHelp(toolBar);
        sheet.addLine("可选择历史盘点单添加商品");

        // The buffer is keyed per user and per page, so search conditions persist between visits
        // to this page.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                getUserCode(), "TFrmTranAE.searchHistory")) {
            jspPage.addScriptCode(html -> html.print("clearNearHidden();"));

            VuiForm search = new VuiForm(jspPage.getContent());
            DataRow dataIn = new DataRow();
            // These defaults run from the first of the current month to today, with numbers
            // matching AE* and up to 500 rows. readAll may replace them with submitted values.
            dataIn.setValue("TBDate_From", new FastDate().toMonthBof()).setValue("TBDate_To", new FastDate())
                    .setValue("TBNo_", "AE*").setValue("MaxRecord_", 500);
            search.action("TFrmTranAE.searchHistory").buffer(buff).dataRow(dataIn).strict(false);
            search.templateId(getClass().getSimpleName() + "_searchHistory_search");
            SsrFormStyleDefault formStyle = search.defaultStyle();
            search.addBlock(new SsrFormStyleExtends().getCustomSearchButton(
                    formStyle.getString("盘点单号", "TBNo_").autofocus(true), "MaxRecord_"));
            search.addBlock(formStyle.getDateRange("日期范围", "TBDate_From", "TBDate_To").placeholder("yyyy-MM-dd").patten("\\d{4}-\\d{2}-\\d{2}"));
            search.addBlock(formStyle.getCodeName("部门代码", "DeptCode_", new String[]{DialogConfig.showDepartmentDialog()}).placeholder("请点击选择部门名称"));

            search.loadConfig(this);
            search.readAll(getRequest(), "submit");

            ServiceSign svr = StockServices.TAppTranAE.search.callLocal(this, search.dataRow());
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();
            DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
            // 序号
            ItField it = new ItField(grid);
            it.setWidth(1);
            // 部门代码
            StringField col1 = new StringField(grid, "部门代码", "DeptCode_", 2);
            col1.setAlign("center");
            col1.setShortName("");
            // 部门名称
            StringField col2 = new StringField(grid, "部门名称 ", "DeptName", 2);
            col2.setAlign("center");
            // tbDate
            DateField col3 = new DateField(grid, "单据日期", "TBDate_");
            col3.setWidth(3);
            col3.setShortName("");
            // tbNo
            TBLinkField col4 = new TBLinkField(grid, "单据编号 ", "TBNo_");
            col4.setAlign("center");
            col4.setShortName("盘点单号 ");
            // netAmount
            DoubleField col5 = new DoubleField(grid, "单据金额 ", "TOriAmount_", 2);
            // updateUser
            UserField col6 = new UserField(grid, "更新人员 ", "UpdateUser_", "UpdateName");
            col6.setWidth(3);
            col6.setAlign("center");
            // updateDate
            StringField col7 = new StringField(grid, "更新日期 ", "UpdateDate_", 3);
            col7.setAlign("center");
            // createUser
            UserField col8 = new UserField(grid, "建档人员 ", "UpdateUser_", "UpdateName");
            col8.setWidth(3);
            col8.setAlign("center");
            // createDate
            StringField col9 = new StringField(grid, "建档日期 ", "UpdateDate_", 3);
            col9.setAlign("center");
            //历史单据--明细
            OperaField opera = new OperaField(grid);
            opera.setWidth(1);
            opera.setValue("明细");
            opera.setShortName("");
            // Each row links to the detail page, passing that row's sheet number as tbNo.
            opera.createUrl((record, url) -> {
                url.setSite("TFrmTranAE.searchHistoryDetail");
                url.putParam("tbNo", record.getString("TBNo_"));
            });

            // The line layout below is built only for phones. On other clients the grid shows its
            // columns as declared.
            if (getClient().isPhone()) {
                if (dataOut.eof())
                    new UINoData(jspPage.getContent());
                grid.addLine().addItem(it, col2, col1, opera);
                grid.addLine().addItem(col5).setTable(true);
                grid.addLine().addItem(col4, col3).setTable(true);
                grid.addLine().addItem(col6).setTable(true);
                grid.addLine().addItem(col7).setTable(true);
                grid.addLine().addItem(col8).setTable(true);
                grid.addLine().addItem(col9).setTable(true);
            }
        }

        return jspPage;
    }

    /**
     * 历史盘点单中的明细，选择商品加入购物车
     * @return IPage
     * @throws DataValidateException
     */
    public IPage searchHistoryDetail() throws DataValidateException {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmTranAE", "库存盘点单");
        header.addLeftMenu("TFrmTranAE.modify", "修改库存盘点单");
        header.addLeftMenu("TFrmTranAE.searchHistory", "历史盘点单");
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                getUserCode(), "TFrmTranAE.searchHistoryDetail")) {
            String tbNo = jspPage.getValue(buff, "tbNo");
            // An empty number stops the page with this message before any service call.
            DataValidateException.stopRun("历史盘点单号未找到，请确认是否存在！", "".equals(tbNo));
            header.setPageTitle(String.format("历史盘点单【%s】明细", tbNo));
            
            UIToolbar toolBar = jspPage.getToolBar(this);
            UISheetHelp sheet = new UISheetHelp(toolBar);
            sheet.addLine(String.format("历史盘点单【%s】明细。", tbNo));
            
            ServiceSign svr = StockServices.TAppTranAE.Download_AEDetail.callLocal(this,
                    DataRow.of("TBNo_", tbNo));
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();

            DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
            // 序号
            StringField it = new StringField(grid, "单序", "It_", 1);
            it.setAlign("center");
            it.setShortName("");
            // 品名规格
            DescSpecField col1 = new DescSpecField(grid, "品名规格", "PartCode_");
            col1.setWidth(8);
            col1.setShortName("");

            // 账面库存
            DoubleField col2 = new DoubleField(grid, "账面库存 ", "CurStock_", 2);
            //盘点库存
            DoubleField col3 = new DoubleField(grid, "实际库存 ", "NewStock_", 2);
            //数量
            DoubleField col4 = new DoubleField(grid, "盈亏数量 ", "Num_", 2);
            //成本单价
            DoubleField col5 = new DoubleField(grid, "成本单价 ", "OriUP_", 2);
            //成本金额 OriAmount
            DoubleField col6 = new DoubleField(grid, "成本金额 ", "OriAmount_", 2);

            //单位 
            StringField col7 = new StringField(grid, "单位 ", "Unit_", 1);
            col7.setAlign("center");
            // 备注
            StringField col8 = new StringField(grid.getExpender(), "备注 ", "Remark_", 6);

            // 单据编号
            StringField col9 = new StringField(grid.getExpender(), "单据编号 ", "PartCode_");

            UIFooter footer = jspPage.getFooter();
            Map<String, String> params = new HashMap<>();
            // Source and target types are both AE: lines go from one stock-count sheet into
            // another.
            params.put("fromTB", TBType.AE.name());
            params.put("toTB", TBType.AE.name());
            params.put("tbNo", tbNo);
            String json = new Gson().toJson(params);
            // The JSON goes inside a javascript: link, so double quotes become single quotes. For
            // example, {"tbNo":"X"} becomes {'tbNo':'X'}.
            json = json.replaceAll("\"", "\'");

            footer.addButton("加入单据明细",
                    String.format("javascript:shop_addTBNo(%s)", json));

            if (getClient().isPhone()) {
                ExpendField expender = new ExpendField(grid);

                grid.addLine().addItem(it, col1, expender);
                grid.addLine().addItem(col2).setTable(true);
                grid.addLine().addItem(col3).setTable(true);
                grid.addLine().addItem(col4).setTable(true);
                grid.addLine().addItem(col6).setTable(true);
                grid.addLine().addItem(col5, col7).setTable(true);

                grid.addLine().addItem(col9).setTable(true).setExpender(expender);
                grid.addLine().addItem(col8).setTable(true).setExpender(expender);
            }

            return jspPage;
        }
    }

    /**
     * 将历史盘点单的商品复制到正在制单的盘点单，结果以 JSON 输出
     * @return null
     * @throws IOException
     */
    public String copyHistory() throws IOException {
        // Resources close in reverse order: buffModify, then obj, then buff. The sheet number
        // being edited is read from the modify page's buffer.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                getUserCode(), "TFrmTranAE.searchHistory");
                TranAERecord obj = new TranAERecord(this);
                MemoryBuffer buffModify = new MemoryBuffer(BufferType.getUserForm,
                        getUserCode(), "TFrmTranAE.modify")) {

            Map<String, Object> map = new HashMap<>();
            String tbNoCopy = getRequest().getParameter("tbNo"); // 要复制的历史盘点单号
            String tbNoAE = buffModify.getString("tbNo"); // 正在制单的盘点单号
            // Without a sheet in progress there is nothing to copy into, so the message is
            // returned and no service is called.
            if (tbNoAE == null || tbNoAE.trim().isEmpty()) {
                map.put("msg", "要添加的盘点单不存在，请您确认！");
                getResponse().getWriter().print(new Gson().toJson(map));
                return null;
            }
            DataSet dataAE = obj.open(tbNoAE);
            DataRow headAE = dataAE.head();
            String deptCode = headAE.getString("DeptCode_");
            String CWCode = headAE.getString("WHCode_");
            // The service receives the current sheet's department and warehouse plus the history
            // number. Note the head field WHCode_ is sent under the name CWCode_.
            DataRow headIn = new DataRow();
            headIn.setValue("DeptCode_", deptCode);
            headIn.setValue("CWCode_", CWCode);
            headIn.setValue("TBNo_", tbNoCopy);
            ServiceSign svr = StockServices.TAppTranAE.CopyFromHistoryAE.callLocal(this, headIn);
            if (svr.isFail()) {
                map.put("msg", svr.message());
                getResponse().getWriter().print(new Gson().toJson(map));
                return null;
            }
            DataSet dataHistory = svr.dataOut();

            StringBuilder strBuff = new StringBuilder();
            while (dataHistory.fetch()) {
                // Matching is by history Code_ against PartCode_ of the open sheet. A repeated
                // code is reported in the message rather than appended. Appended rows are in
                // dataAE too, so a code repeated within the history is added only once.
                if (dataAE.locate("PartCode_", dataHistory.getString("Code_"))) {
                    String desc = dataAE.getString("Desc_");
                    String spec = dataAE.getString("Spec_");
                    if (!spec.trim().isEmpty()) {
                        desc = desc + "，" + spec;
                    }
                    strBuff.append(String.format("%s 已存在列表中，无需重复添加！<br>", desc));
                } else {
                    // 拷贝数据
                    dataAE.append();
                    dataAE.copyRecord(dataHistory.current(),
                            new String[]{"Code_", "Desc_", "Spec_",
                                    "Unit_", "OriUP_", "UPControl_",
                                    "CurStock_", "NewStock_", "Remark_"},
                            new String[]{"PartCode_", "Desc_", "Spec_",
                                    "Unit_", "OriUP_", "UPControl_",
                                    "CurStock_", "NewStock_", "Remark_"});

                    // recNo() is read after append(), so the new line numbers continue from the
                    // last existing row.
                    dataAE.setValue("It_", dataAE.recNo());
                    dataAE.setValue("CostUP_", 0); // 成本单价
                    dataAE.setValue("SpareNum_", 0); // 补料数量
                    // Gain/loss is counted minus book stock. For example, NewStock_ 8 and
                    // CurStock_ 10 give Num_ -2, a shortage.
                    dataAE.setValue("Num_", dataAE.getDouble("NewStock_") - dataAE.getDouble("CurStock_")); // 盈亏数量
                    // The amount follows the sign of Num_. For example, -2 at OriUP_ 3.5 gives
                    // OriAmount_ -7.
                    dataAE.setValue("OriAmount_", dataAE.getDouble("Num_") * dataAE.getDouble("OriUP_"));
                    // Each line takes the warehouse from the current sheet's head WHCode_, not
                    // from the history sheet.
                    dataAE.setValue("CWCode_", headAE.getString("WHCode_"));
                    // The remark copied from the history line above is overwritten, so new lines
                    // start with an empty remark.
                    dataAE.setValue("Remark_", "");
                    // Appended lines always start with Final_ false, whatever the history line
                    // held.
                    dataAE.setValue("Final_", false);
                }
            }
            // The copied rows are saved only here. On failure the cart count is not updated and
            // only the record's message is returned.
            if (!obj.modify()) {
                map.put("msg", obj.getMessage());
                getResponse().getWriter().print(new Gson().toJson(map));
                return null;
            }
            if (strBuff.length() > 0) {
                map.put("msg", strBuff.toString());
            } else {
                map.put("msg", "添加成功！");
            }
            // The count written is the total number of lines on the sheet, not the number just
            // added.
            Application.getBean(this, ShoppingImpl.class).write(TBType.AE, tbNoAE, dataAE.size());
            map.put("num", dataAE.size());

            var bar = Application.getBean(this, IMenuBar.class);
            map.put("menu", bar.buildMenusBar(this));

            // Every path writes exactly one JSON object with "msg" to the response and returns
            // null. On success it also carries "num" and "menu".
            getResponse().getWriter().print(new Gson().toJson(map));
            return null;
        }
    }

    /**
     * First step of batch creation. It stores the title, the page to go back to and the next
     * target in the shared department-selection buffer, then hands off to that page.
     */
    public IPage batchAppendStep1() {

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                this.getUserCode(), "SelectDeptInfo")) {
            buff.setValue("selectTitle", "批次生成盘点单");
            buff.setValue("proirPage", "TFrmTranAE");
            buff.setValue("selectTarget", "TFrmTranAE.batchAppendStep2");
        }
        return new RedirectPage(this, "SelectDeptInfo");
    }


    /**
     * Second step. It reads the chosen department, then prepares the warehouse-selection buffer so
     * that its choice continues to batchAppend, with step 1 as the previous page.
     */
    public IPage batchAppendStep2() {
        JspPageDialog jspPage = new JspPageDialog(this);
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                getUserCode(), "TFrmTranAE.append")) {
            String deptCode = jspPage.getValue(buff, "deptCode");

            jspPage.add("deptCode", deptCode);
        }

        //获取仓库
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                getUserCode(), "TFrmTranAE.selectStockCW")) {
            buff.setValue("selectTitle", "批次生成盘点单");
            buff.setValue("proirPage", "TFrmTranAE.batchAppendStep1");
            buff.setValue("selectTarget", "TFrmTranAE.batchAppend");
        }
        return new RedirectPage(this, "TFrmTranAE.selectStockCW");
    }

}
