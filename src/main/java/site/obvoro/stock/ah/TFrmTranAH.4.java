package site.obvoro.stock.ah;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.FieldDefs;
import cn.cerc.db.core.Utils;
import cn.cerc.db.redis.RedisRecord;
import cn.cerc.mis.client.ServiceExecuteException;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.LastModified;
import cn.cerc.mis.core.LocalService;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.fields.BooleanField;
import cn.cerc.ui.fields.ButtonField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.fields.RadioField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.page.ResultMessage;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import site.obvoro.common.admin.options.corp.EnablePackageNumInput;
import site.obvoro.common.core.BufferType;
import site.obvoro.common.core.TBType;
import site.obvoro.common.core.other.CusMenus;
import site.obvoro.common.core.other.TBNotSupportException;
import site.obvoro.common.pdm.PdmServices;
import site.obvoro.common.pdm.bo.CustomGridPage;
import site.obvoro.common.stock.StockServices;
import site.obvoro.common.trade.purchase.ShoppingForm;
import site.obvoro.common.ui.BuildModifyRecord;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.SelectPage;
import site.obvoro.common.ui.SelectPageFactory;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.page.JspPageDialog;
import site.obvoro.common.ui.parts.UIFormHorizontal;
import site.obvoro.common.ui.parts.UIFormVertical;
import site.obvoro.common.ui.parts.UIHeader;
import site.obvoro.common.ui.parts.UISheetHelp;
import site.obvoro.common.ui.parts.UISheetUrl;
import site.obvoro.common.ui.parts.UIToolbar;

@Permission("stock.tran.ah")
@Component
@Scope("prototype")
@Webform(module = "TStock", name = "库别调拨单", group = MenuGroupEnum.日常操作)
@LastModified(name = "张三", date = "2024-04-12")
public class TFrmTranAH extends CustomForm implements ShoppingForm {

    /****
     * 批量修改保存物流信息
     */
    @Override
    public void saveLogistics() throws IOException {

        ResultMessage rm = new ResultMessage();
        String val = getRequest().getParameter("data");
        DataSet dataSet = new DataSet();
        dataSet.setJson(val);
        // In this method the buffer is only read, for the open document number.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), TFrmTranAH.class.getSimpleName() + ".modify")) {
            String tbNo = buff.getString("tbNo");
            // The document number comes from the ".modify" user buffer, not from the request.
            // Logistics can only be saved after the modify page has stored a number there.
            if ("".equals(tbNo)) {
                rm.setMessage("单号不能为空");
                getResponse().getWriter().print(rm);
                return;
            }

            LocalService svr1 = new LocalService(this, "TAppTranAH.download");
            svr1.dataIn().head().setValue("TBNo_", tbNo);
            if (!svr1.exec()) {
                rm.setMessage(svr1.message());
                getResponse().getWriter().print(rm);
                return;
            }

            DataSet dataOut = svr1.dataOut();
            // Posted head values overwrite the downloaded head, so the service receives the stored
            // document with only the submitted head fields changed.
            dataOut.head().copyValues(dataSet.head());
            FieldDefs defs = new FieldDefs();
            // These eight fields are the only body columns saveLogistics may change; add a field
            // here for it to be saved.
            for (String code : Arrays.asList("It_", "Weight_", "OriUP_", "Volume_", "BoxGauge_", "BoxNumber_", "PostCode_", "ArrivalCWCode_")) {
                defs.add(code);
            }

            dataSet.first();
            while (dataSet.fetch()) {
                // Every posted row must match an existing line number. One unmatched row aborts
                // the whole save before any service call, so a partial set of lines is never sent.
                if (!dataOut.locate("It_", dataSet.getInt("It_"))) {
                    rm.setMessage(String.format("找不到序号为 %s 的记录", dataSet.getInt("It_")));
                    getResponse().getWriter().print(rm);
                    return;
                }
                // Copies only the fields listed in defs into the located row. Other body fields
                // keep their downloaded values. It_ is included but always equals the value it was
                // located by.
                dataOut.copyRecord(dataSet.current(), defs);
            }
            ServiceSign svr = StockServices.TAppTranAH.modifyLogistics.callLocal(this, dataOut);
            if (svr.isOk()) {
                rm.setResult(true);
                rm.setMessage("保存成功！");
            } else {
                rm.setMessage(svr.message());
            }
            getResponse().getWriter().print(rm);
            return;
        }
    }

    @Override
    public IPage setCustomerGrid() {
        CustomGridPage page = new CustomGridPage(this);
        page.addMenuPath("TStock", "库存管理");
        page.addMenuPath(TFrmTranAH.class.getSimpleName(), "库别调拨单");
        page.addMenuPath(TFrmTranAH.class.getSimpleName() + ".modify", "修改调拨单");
        // Ties the custom grid settings to the ".modify" page.
        page.setOwnerPage(TFrmTranAH.class.getSimpleName() + ".modify");
        page.setAction("TFrmTranAH.setCustomerGrid");
        page.call();
        return page;
    }

    public String saveData() throws IOException {
        ResultMessage rm = new ResultMessage();
        String val = getRequest().getParameter("data");
        DataSet dataSet = new DataSet();
        dataSet.setJson(val);

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), TFrmTranAH.class.getSimpleName() + ".modify")) {
            String tbNo = dataSet.head().getString("TBNo_");
            // Unlike saveLogistics, the document number here is taken from the posted head.
            if ("".equals(tbNo)) {
                rm.setMessage("单号不能为空");
                getResponse().getWriter().print(rm);
                return null;
            }

            LocalService svr1 = new LocalService(this, "TAppTranAH.download");
            svr1.dataIn().head().setValue("TBNo_", tbNo);
            if (!svr1.exec()) {
                rm.setMessage(svr1.message());
                getResponse().getWriter().print(rm);
                return null;
            }

            DataSet dataOut = svr1.dataOut();
            dataOut.head().copyValues(dataSet.head());
            dataSet.first();
            while (dataSet.fetch()) {
                if (!dataOut.locate("It_", dataSet.getInt("It_"))) {
                    rm.setMessage(String.format("找不到序号为 %s 的记录", dataSet.getInt("It_")));
                    getResponse().getWriter().print(rm);
                    return null;
                }
                dataOut.setValue("It_", dataSet.getString("It_"));
                dataOut.setValue("Num_", dataSet.getDouble("Num_"));
                // A non-numeric Rate1_ leaves the downloaded package rate unchanged instead of
                // writing a parsed value.
                if (Utils.isNumeric(dataSet.getString("Rate1_"))) {
                    dataOut.setValue("Rate1_", dataSet.getDouble("Rate1_"));
                } else {
                    dataOut.setValue("Rate1_", dataOut.getDouble("Rate1_"));
                }
                dataOut.setValue("Num1_", dataSet.getDouble("Num1_"));
                dataOut.setValue("Remark_", dataSet.getString("Remark_"));

                // Optional columns are overwritten only when the posted data carries them. Absent
                // columns keep their downloaded values rather than being cleared.
                if (dataSet.fields().exists("SrcCWCode_")) {
                    dataOut.setValue("SrcCWCode_", dataSet.getString("SrcCWCode_"));
                }
                if (dataSet.fields().exists("TarCWCode_")) {
                    dataOut.setValue("TarCWCode_", dataSet.getString("TarCWCode_"));
                }
                if (dataSet.fields().exists("Stock_")) {
                    dataOut.setValue("Stock_", dataSet.getString("Stock_"));
                }
                if (dataSet.fields().exists("ManageNo_")) {
                    dataOut.setValue("ManageNo_", dataSet.getString("ManageNo_"));
                }
                if (dataSet.fields().exists("WayDays_")) {
                    dataOut.setValue("WayDays_", dataSet.getString("WayDays_"));
                }
                if (dataSet.fields().exists("LotNo_")) {
                    dataOut.setValue("LotNo_", dataSet.getString("LotNo_"));
                }

            }
            ServiceSign svr = StockServices.TAppTranAH.modify.callLocal(this, dataOut);
            if (svr.isOk()) {
                rm.setResult(true);
                rm.setMessage("保存成功！");
                rm.setData("reload");
            } else {
                rm.setMessage(svr.message());
            }
            getResponse().getWriter().print(rm);
            // Runs whether or not the save succeeded. selectProduct reads this "srcWHCode" key to
            // limit product selection to the source warehouse.
            buff.setValue("srcWHCode", dataOut.head().getString("SrcWHCode_"));
        }
        return null;
    }

    public IPage deleteBody() throws IOException, ServiceExecuteException {
        JspPageDialog jspPage = new JspPageDialog(this);
        ResultMessage rm = new ResultMessage();
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), TFrmTranAH.class.getSimpleName() + ".modify")) {
            String tbNo = jspPage.getValue(buff, "tbNo");

            // 进行所需资料的提取
            ServiceSign svr1 = StockServices.TAppTranAH.download.callLocal(this, DataRow.of("TBNo_", tbNo));
            if (svr1.isFail()) {
                rm.setMessage(svr1.message());
                rm.setResult(false);
                getResponse().getWriter().print(rm);
                return null;
            }
            // 进行刪除明细资料操作
            DataSet dataOut = svr1.dataOut();
            String it = getRequest().getParameter("it");
            if (dataOut.locate("It_", it)) {
                // The bonded-flow update runs before the row is removed. isOkElseThrow throws on
                // failure, so neither the deletion nor the modify call happens.
                if (CusMenus.isOrderMenu(this, "FrmPartSecurity")) {
                    // 保税流程更新出仓的比率作废
                    PdmServices.SvrPartSecurity.changeSecurityIt.callLocal(this,
                            DataRow.of("TBNo_", tbNo, "It_", it, "TB_", TBType.AH.name())).isOkElseThrow();
                }
                dataOut.delete();
            }
            // The deletion takes effect only through this call; dataOut.delete() changes just the
            // downloaded copy. If the line was not found, the unchanged set is still sent.
            ServiceSign svr2 = StockServices.TAppTranAH.modify.callLocal(this, dataOut);
            if (svr2.isFail()) {
                rm.setMessage(svr2.message());
            } else {
                rm.setMessage("删除成功！");
            }
        }
        rm.setResult(true);
        getResponse().getWriter().print(rm);
        return null;
    }

    /**
     * 修改调拨单的明细资料
     */
    public IPage modifyBody() { // 修改调拨单的明细资料
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmTranAH", "库别调拨单 ");
        header.addLeftMenu("TFrmTranAH.modify", "修改库别调拨单");
        header.setPageTitle("修改库别调拨单单身");
        final boolean showNum1 = EnablePackageNumInput.isOn(this); //是否启用件数输入
        return new BuildModifyRecord() {
            @Override
            public void initScript(UIComponent document, UIFormVertical search) {
                DataRow headIn = search.current();
                jspPage.addScriptFile("js/stock/ah/TFrmTranAH_modifyBody.js");
                jspPage.addScriptCode(html -> {
                    // Both values are written as bare JavaScript expressions, not quoted strings,
                    // so they must hold literal script values.
                    html.println("Application.Rate1_=%s;", headIn.getString("Rate1_"));
                    html.println("page_main(%s);", headIn.getString("Status_"));
                });
            }

            @Override
            public void initFields(UIFormVertical form, DataRow record) {
                new StringField(form, "品名规格", "descSpec")
                        .createText((rs, html) -> {
                            String descSpec = rs.getString("Desc_");
                            String sepc = rs.getString("Spec_");
                            // The spec is appended after a full-width comma only when it is
                            // non-empty.
                            if (!"".equals(sepc)) {
                                descSpec += "，" + sepc;
                            }
                            html.println(descSpec);
                        }).setReadonly(true);
                new StringField(form, "单位", "Unit_").setReadonly(true);
                new StringField(form, "调出仓别", "SrcCWCode_", 4).setReadonly(true);
                new DoubleField(form, "调出仓库存", "Stock_", 4).setReadonly(true);

                new StringField(form, "调入仓别", "TarCWCode_", 4).setReadonly(true);
                new StringField(form, "调入件数", "Num1_", 4).setReadonly(showNum1);
                new StringField(form, "包装量", "Rate1_", 4).setReadonly(true);
                new DoubleField(form, "调入数量", "Num_", 4).setOninput("Num_oninput()").setOnclick("this.select()").setAutofocus(true);
                new StringField(form, "备注", "Remark_");
                if ("212011".equals(TFrmTranAH.this.getCorpNo()) || "212016".equals(TFrmTranAH.this.getCorpNo())) {
                    new StringField(form, "管理编号", "ManageNo_");
                }
            }

            @Override
            public void beforePost(DataSet dataIn) {
            }

            @Override
            public void initRight(UIToolbar toolbar) {
                new UISheetHelp(toolbar).addLine("请依照实际情况填写");
            }
        }.build(jspPage, this, "TFrmTranAH", "TAppTranAH.download", "TAppTranAH.modify");
    }

    /**
     * Same deletion steps as deleteBody, but the outcome goes to the buffer's "msg" and the user
     * is redirected back to the modify page.
     */
    public IPage contentDeleteBody() throws ServiceExecuteException {
        JspPageDialog jspPage = new JspPageDialog(this);
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), TFrmTranAH.class.getSimpleName() + ".modify")) {
            String tbNo = jspPage.getValue(buff, "tbNo");

            // 进行所需资料的提取
            ServiceSign svr1 = StockServices.TAppTranAH.download.callLocal(this, DataRow.of("TBNo_", tbNo));
            if (svr1.isFail()) {
                buff.setValue("msg", svr1.message());
                return new RedirectPage(this, TFrmTranAH.class.getSimpleName() + ".modify");
            }
            // 进行刪除明细资料操作
            DataSet dataOut = svr1.dataOut();
            String it = getRequest().getParameter("it");

            if (dataOut.locate("It_", it)) {
                if (CusMenus.isOrderMenu(this, "FrmPartSecurity")) {
                    // 保税流程更新出仓的比率作废
                    PdmServices.SvrPartSecurity.changeSecurityIt.callLocal(this,
                            DataRow.of("TBNo_", tbNo, "It_", it, "TB_", TBType.AH.name())).isOkElseThrow();
                }
                dataOut.delete();
            }
            ServiceSign svr2 = StockServices.TAppTranAH.modify.callLocal(this, dataOut);
            if (svr2.isFail()) {
                buff.setValue("msg", svr2.message());
            } else {
                buff.setValue("msg", String.format("删除成功！"));
            }
        }
        return new RedirectPage(this, TFrmTranAH.class.getSimpleName() + ".modify");
    }

    /**
     * 引导流程
     */
    public IPage appendStep1() {
        // 设置第一步中选择调出仓的选择命令
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), TFrmTranAH.class.getSimpleName() + ".appendHead")) {
            // Clears the previous wizard state so an earlier source warehouse cannot carry into a
            // new document.
            buff.clear();
        }
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), TFrmTranAH.class.getSimpleName() + ".selectStockCW")) {
            // selectStockCW is shared by both steps. These keys set its title, back page and the
            // link target of each "选择" link.
            buff.setValue("selectTitle", "第一步：选择调出仓别");
            buff.setValue("proirPage", TFrmTranAH.class.getSimpleName());
            buff.setValue("selectTarget", TFrmTranAH.class.getSimpleName() + ".appendStep2");
        }
        return new RedirectPage(this, TFrmTranAH.class.getSimpleName() + ".selectStockCW");
    }

    public IPage appendStep2() {

        // 设置第二步中选择调入仓的选择命令
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), TFrmTranAH.class.getSimpleName() + ".selectStockCW");
                MemoryBuffer tranAHbuff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), TFrmTranAH.class.getSimpleName() + ".appendHead")) {
            // Step 1's selection link appends ?CWCode=, so this parameter is the chosen source
            // warehouse.
            tranAHbuff.setValue("srcCWCode", getRequest().getParameter("CWCode"));
            buff.setValue("selectTitle", "第二步：选择调入仓别");
            buff.setValue("proirPage", TFrmTranAH.class.getSimpleName() + ".appendStep1");
            // Step 2 links to appendHead, which receives the target warehouse as CWCode on the
            // query string.
            buff.setValue("selectTarget", TFrmTranAH.class.getSimpleName() + ".appendHead");
        }
        return new RedirectPage(this, TFrmTranAH.class.getSimpleName() + ".selectStockCW");
    }

    public IPage appendHead() {
        JspPageDialog jspPage = new JspPageDialog(this);
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), TFrmTranAH.class.getSimpleName() + ".appendHead"); //调出仓
                MemoryBuffer buffCW = new MemoryBuffer(BufferType.getUserForm, getUserCode(), TFrmTranAH.class.getSimpleName() + ".selectStockCW")) {
            // 进行新增调拨单操作
            DataRow headIn = new DataRow();
            headIn.setValue("Status_", "0");
            // srcCWCode was saved in this buffer by appendStep2. CWCode is the warehouse picked in
            // step 2.
            headIn.setValue("SrcWHCode_", jspPage.getValue(buff, "srcCWCode"));
            headIn.setValue("TarWHCode_", jspPage.getValue(buff, "CWCode"));
            headIn.setValue("Final_", false);
            headIn.setValue("TBDate_", new FastDate());
            ServiceSign svr = StockServices.TAppTranAH.append.callLocal(this, headIn);
            if (svr.isFail()) {
                // The error is left in the selectStockCW buffer. That page shows it once and
                // clears it.
                buffCW.setValue("msg", svr.dataOut().message());
                return new RedirectPage(this, "TFrmTranAH.selectStockCW");
            }
            // The document number is assigned by the append service. The new document opens
            // directly in the modify page.
            String tbNo = svr.dataOut().head().getString("TBNo_");

            return new RedirectPage(this, String.format(TFrmTranAH.class.getSimpleName()
                    + ".modify?tbNo=%s", tbNo));
        }
    }

    public IPage selectStockCW() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetUrl section = new UISheetUrl(toolbar);
        UrlRecord url1 = section.addUrl();
        url1.setName("商品库别维护");
        url1.setSite("TFrmStockCW");
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), TFrmTranAH.class.getSimpleName() + ".selectStockCW")) {
            header.setPageTitle(buff.getString("selectTitle"));
            // 加入搜索栏
            UIFormHorizontal search = jspPage.createSearch(buff);
            search.setAction(TFrmTranAH.class.getSimpleName() + ".selectStockCW");
            StringField fdSearchText = new StringField(search, "查询条件", "SearchText_");
            fdSearchText.setAutofocus(true);
            new ButtonField(search.getButtons(), "查询", "submit", "search");
            search.readAll();
            DataRow headIn = search.current();
            // Only enabled warehouses are offered for selection.
            headIn.setValue("OnlyEnabled", true);
            // 调用服务取得内容
            ServiceSign svr = StockServices.TAppStockCW.Download.callLocal(this, headIn);
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }

            DataSet dataOut = svr.dataOut();

            // 加入表格以输出内容
            DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);

            AbstractField col1 = new StringField(grid, "排序", "It_", 2).setShortName("").setAlign("center");
            // 加入操作列，让使用者可点击以进行选择操作
            String selectTarget = buff.getString("selectTarget");
            AbstractField opera = new OperaField(grid).setShortName("");
            opera.createText((record, html) -> {
                String CWCode = record.getString("CWCode_");
                // The code is URL-encoded so warehouse codes with reserved characters survive the
                // query string.
                html.print("<a href=\"%s?CWCode=%s\">选择</a>", selectTarget, Utils.encode(CWCode, StandardCharsets.UTF_8.name()));
            });

            AbstractField col2 = new StringField(grid, "仓别", "CWCode_", 10);
            AbstractField col3 = new BooleanField(grid, "默认仓别", "Default_", 4);
            RadioField col4 = new RadioField(grid, "负数管控", "StockState_", 6);
            col4.add("同总库别", "不允许为负数", "允许为负数");
            AbstractField col5 = new BooleanField(grid, "停用否", "Disable_", 4);
            AbstractField col6 = new BooleanField(grid, "免扫描", "NotScan_", 4);

            // 若为手机访问，使用多行模式展示页面
            if (getClient().isPhone()) {
                grid.addLine().addItem(col1, col2, opera);
                grid.addLine().addItem(col3, col4).setTable(true);
                grid.addLine().addItem(col5, col6).setTable(true);
            }

            // 显示错误消息
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                // Cleared after display so a message appears only once.
                buff.setValue("msg", "");
            }
            return jspPage;
        }
    }

    /**
     * 选择商品资料
     *
     * @throws TBNotSupportException
     */
    public IPage selectProduct() throws TBNotSupportException {
        SelectPage gather = SelectPageFactory.get(this, TFrmTranAH.class.getSimpleName() + ".selectProduct");
        // Reads the owner page's user buffer through the same key format MemoryBuffer uses. The
        // stored source warehouse restricts which products can be picked.
        RedisRecord buff = new RedisRecord(MemoryBuffer.buildKey(BufferType.getUserForm, getUserCode(), gather.getOwnerPage()));
        return gather.exec("CWCode_", buff.getString("srcWHCode"), "TB_", TBType.AH.name());
    }
}
