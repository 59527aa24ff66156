package site.obvoro.stock.ah;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.LastModified;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.fields.ButtonField;
import cn.cerc.ui.fields.CodeNameField;
import cn.cerc.ui.fields.CustomField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.fields.OptionField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.grid.lines.AbstractGridLine;
import cn.cerc.ui.plugins.PluginsFactory;
import cn.cerc.ui.plugins.PluginsImpl;
import cn.cerc.ui.vcl.UIForm;
import java.util.List;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import site.obvoro.common.admin.options.user.TranAutoSave;
import site.obvoro.common.core.BufferType;
import site.obvoro.common.core.DialogConfig;
import site.obvoro.common.core.TBType;
import site.obvoro.common.mall.ShoppingImpl;
import site.obvoro.common.pdm.ui.DescSpecField;
import site.obvoro.common.stock.StockServices;
import site.obvoro.common.trade.purchase.ShoppingForm;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.parts.UIFooter;
import site.obvoro.common.ui.parts.UIFormHorizontal;
import site.obvoro.common.ui.parts.UIHeader;
import site.obvoro.common.ui.parts.UISheetHelp;
import site.obvoro.common.ui.parts.UIToolbar;

/**
 * Stock transfer bill between warehouses. It covers importing lot-numbered goods, copying a detail
 * line and editing logistics details.
 */
@Webform(module = "TStock", name = "库别调拨单", group = MenuGroupEnum.日常操作)
@Permission("stock.tran.ah")
@Component
@Scope("prototype")
@LastModified(name = "李明", date = "2024-04-12")
public class TFrmTranAH extends CustomForm implements ShoppingForm {

    /**
     * Implementations add their own columns to the lot import grid.
     */
    public interface TFrmTranAH_importLotNoImpl extends PluginsImpl {

        void importLotNo_attachColumn(DataGrid grid);
    }

    public IPage importLotNo() {
        UICustomPage jspPage = new UICustomPage(this);
        {
            UIHeader header = jspPage.getHeader();
            header.addLeftMenu("TFrmTranAH.modify", "修改调拨单");
            header.setPageTitle("增加批号商品");
        }
        List<TFrmTranAH_importLotNoImpl> pluginsList = PluginsFactory.getPluginsList(this, TFrmTranAH_importLotNoImpl.class);
        // 取出查询条件
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                new String[]{getUserCode(), "TFrmTranAH.importLotNo"})) {
            // The modify page's buffer supplies the source warehouse. This page's own buffer holds
            // the search conditions and the message to show.
            try (MemoryBuffer buffM = new MemoryBuffer(BufferType.getUserForm,
                    new String[]{getUserCode(), "TFrmTranAH.modify"})) {
                // 读取缓存中的调出仓别
                String cwCode = buffM.getString("srcWHCode");
                String tbNo = getRequest().getParameter("tbNo");
                // 下轴按钮
                UIFooter footer = jspPage.getFooter();
                {
                    footer.setCheckAllTargetId("tbNos");
                    // The bill number goes into a single-quoted JavaScript string, so it is
                    // escaped by jsString first.
                    footer.addButton("导入",
                            String.format("javascript:submitForm('form2','%s','TFrmTranAH.importLotNo_AH');",
                                    jsString(tbNo)));
                    jspPage.addScriptFile("js/base/product/FrmPartDayTarget.js");
                    jspPage.addScriptCode((html) -> html.print("trCheck();"));
                }
                // 数据查询区
                UIFormHorizontal search = jspPage.createSearch(buff);
                {
                    search.setAction("TFrmTranAH.importLotNo");
                    StringField fdSearchText = new StringField(search, "商品搜索", "SearchText_");
                    fdSearchText.setAutofocus(true);
                    new StringField(search, "品名搜索", "Desc_");
                    new StringField(search, "规格搜索", "Spec_");
                    new StringField(search, "批号搜索", "LotNo_");
                    new StringField(search, "品牌搜索", "Brand_");
                    // The grade filter and the grade and cause columns appear only for this one
                    // corp number.
                    if("224023".equals(this.getCorpNo())){
                        OptionField fdReject = new OptionField(search, "等级", "Reject_");
                        fdReject.put("", "所有等级");
                        fdReject.put("1", "合格");
                        fdReject.put("2", "让步接收");
                        fdReject.put("3", "不合格");
                        fdReject.put("4", "废品");
                    }
                    StringField fdPartClass = new StringField(search, "商品类别", "PartClass_");
                    fdPartClass.setPlaceholder("请点击选择大类");
                    fdPartClass.setReadonly(true);
                    fdPartClass.setDialog("showProductClassDialog");
                    new StringField(search, "cwCode", "cwCode").setHidden(true);
                    search.current().setValue("cwCode", cwCode);
                    new StringField(search, "tbNo", "tbNo").setHidden(true);
                    search.current().setValue("tbNo", tbNo);
                    new ButtonField(search.getButtons(), "查询", "submit", "search");
                }
                search.readAll();
                // These are set after readAll, so the lot query always uses the source warehouse
                // cached by the modify page and only lots with stock, whatever the submitted
                // fields hold.
                search.current().setValue("CWCode_", cwCode);
                search.current().setValue("Stock", true);
                DataSet dataOut = null;
                {
                    ServiceSign svr = StockServices.SvrLotNo.importLotNo.callLocal(this, search.current());
                    // On failure the page is returned with only the message and no grid.
                    if (svr.isFail()) {
                        jspPage.setMessage(svr.dataOut().message());
                        return jspPage;
                    }
                    dataOut = svr.dataOut();
                }
                // 以下为数据输出区
                UIForm form2 = new UIForm(jspPage.getContent());
                form2.setId("form2");
                form2.addHidden("CWCode_", cwCode);
                // 创建数据表格
                DataGrid grid = jspPage.createGrid(form2, dataOut);
                AbstractField selectField = new CustomField(grid, "选择", 1);
                selectField.setShortName("");
                selectField.setAlign("center");
                selectField.createText((record, html) -> {
                    // The value packs part code, lot number and warehouse as "part`lot`warehouse",
                    // and importLotNo_AH splits it on the backtick and reads exactly three parts,
                    // so none of these values may contain a backtick. Every box shares the id
                    // "tbNos", which the footer's check-all targets.
                    html.print("<input type=\"checkbox\" id=\"tbNos\" name=\"tbNos\" value=\"%s`%s`%s\"/>",
                            record.getString("PartCode_"), record.getString("LotNo_"), cwCode);
                });
                ItField it = new ItField(grid);
                StringField col = new StringField(grid, "品牌", "Brand_", 5);
                StringField col0 = new StringField(grid, "商品编号", "PartCode_", 5);
                DescSpecField col1 = new DescSpecField(grid, "品名规格", "PartCode_");
                col1.setShortName("");
                StringField col2 = new StringField(grid, "单位", "Unit_", 3);
                StringField col4 = new StringField(grid, "批号", "LotNo_", 5);
                DoubleField col3 = new DoubleField(grid, "批号库存", "Stock", 4);
                // Plugins add their columns after the lot stock column and before the grade
                // columns.
                pluginsList.forEach(item -> item.importLotNo_attachColumn(grid));
                if("224023".equals(this.getCorpNo())){
                    StringField col5 = null;
                    OperaField opera = null;
                    AbstractGridLine detailLine = null;
                    col5 = new StringField(grid, "等级", "Reject_", 3);
                    col5.setAlign("center");
                    col5.createText((record, html) -> {
                        // Grades 1 to 4 match the options of the grade filter; any other value
                        // prints a blank.
                        int reject = (int) record.getInt("Reject_");
                        switch (reject){
                            case 1:
                                html.print("合格");
                                break;
                            case 2:
                                html.print("让步接收");
                                break;
                            case 3:
                                html.print("不合格");
                                break;
                            case 4:
                                html.print("废品");
                                break;
                            default:
                                html.print(" ");
                                break;
                        }
                    });
                    opera = new OperaField(grid);
                    opera.setField("opera2").setValue("展开");
                    opera.setName("异常原因").setShortName("");
                    opera.createUrl((record, url) -> {
                        // Toggles the row with id "tr<recNo>_1", which is this record's cause
                        // line.
                        url.setSite(String.format("javascript:displaySwitchID('tr%d_1')", record.dataSet().recNo()));
                    });
                    detailLine = grid.getLine(1);
                    new StringField(detailLine, "", "blank");
                    new StringField(detailLine, "异常原因", "Cause_");
                    if (!this.getClient().isPhone())
                        grid.setBeforeOutput((line) -> line.setVisible(!"".equals(line.dataSet().getString("Cause_"))));
                    // The first cell of the detail line is the blank placeholder, so the cause
                    // spans the rest. For example 12 master fields give a span of 11. Plugin
                    // columns are added before this point, so they count too.
                    detailLine.getCell(1).setColSpan(grid.getMasterLine().getFields().size() - 1);
                }
                if (this.getClient().isPhone()) {
                    grid.addLine().addItem(selectField, it, col1);
                    grid.addLine().addItem(col, col0).setTable(true);
                    grid.addLine().addItem(col2, col4).setTable(true);
                    grid.addLine().addItem(col3).setTable(true);
                }
                UIToolbar toolbar = jspPage.getToolBar(this);
                UISheetHelp section = new UISheetHelp(toolbar);
                section.addLine("增加批号商品");
                // 自动回显服务信息
                String msg = jspPage.getValue(buff, "msg");
                // The message is shown once and then cleared, so a reload does not show it again.
                // importLotNo_AH writes it into this buffer before it redirects here.
                if (!"".equals(msg)) {
                    jspPage.setMessage(msg);
                    buff.setValue("msg", "");
                }
            }
            return jspPage;
        }
    }

    private static String jsString(String value) {
        if (value == null)
            return "";
        StringBuilder sb = new StringBuilder(value.length());
        for (char c : value.toCharArray()) {
            if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9'))
                sb.append(c);
            else
                sb.append(String.format("\\u%04x", (int) c));
        }
        return sb.toString();
    }

    public IPage importLotNo_AH() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                new String[]{getUserCode(), "TFrmTranAH.importLotNo"})) {
            try (TranAHRecord dsTranAH = new TranAHRecord(this)) {
                StringBuffer msg = new StringBuffer();
                String[] items = this.getRequest().getParameterValues("tbNos");
                // The bill number for the import comes from the "opera" parameter, not from
                // "tbNo".
                String tbNo = this.getRequest().getParameter("opera");
                DataSet dataAH = dsTranAH.open(tbNo);
                DataRow headAH = dataAH.head();
                DataRow dataIn = new DataRow();
                // 载入库别调拨单产品批号
                if (items == null || items.length == 0) {
                    buff.setValue("msg", "请先勾选导入的商品明细");
                    return new RedirectPage(this, "TFrmTranAH.importLotNo").put("tbNo", tbNo)
                            .put("cwCode", headAH.getString("SrcWHCode_"));
                }
                for (String item : items) {
                    String[] arr = item.split("`");
                    String partCode = arr[0];
                    String lotNo = arr[1];
                    String cwCode = arr[2];
                    // dataIn is reused for every item; all four keys are overwritten on each pass,
                    // so no value carries over from the previous item.
                    dataIn.setValue("PartCode_", partCode);
                    dataIn.setValue("LotNo", lotNo);
                    dataIn.setValue("CWCode_", cwCode);
                    dataIn.setValue("Stock", "Stock");
                    ServiceSign svr = StockServices.SvrLotNo.importLotNo.callLocal(this, dataIn);
                    // A failed lookup returns before dsTranAH.modify(), so lines gathered for
                    // earlier items in this request are never passed to modify.
                    if (svr.isFail()) {
                        buff.setValue("msg", svr.dataOut().message());
                        return new RedirectPage(this, "TFrmTranAH.importLotNo").put("tbNo", tbNo)
                                .put("cwCode", cwCode);
                    }
                    // 载入要导入的产品批号清单
                    DataSet dataSet = svr.dataOut();
                    // 将选择的产品批号清单放入库别调拨单DataSet中
                    if (!dataAH.locate("PartCode_;LotNo_", partCode, lotNo)) {
                        dataAH.append();
                        // The fields are copied by position: Code_ to PartCode_, Stock to Stock_,
                        // TBNo_ to PostCode_, and the rest to fields of the same name.
                        dataAH.copyRecord(dataSet.current(),
                                new String[]{"Code_", "Desc_", "Spec_", "Unit_", "Rate1_", "Stock", "TBNo_", "LotNo_"},
                                new String[]{"PartCode_", "Desc_", "Spec_", "Unit_", "Rate1_", "Stock_", "PostCode_",
                                        "LotNo_"});
                        dataAH.setValue("CorpNo_", this.getCorpNo());
                        dataAH.setValue("TBNo_", tbNo);
                        dataAH.setValue("It_", dataAH.recNo());
                        dataAH.setValue("Num_", 1);
                        dataAH.setValue("SrcCWCode_", headAH.getString("SrcWHCode_"));
                        dataAH.setValue("TarCWCode_", headAH.getString("TarWHCode_"));
                        dataAH.setValue("Remark_", "");
                        dataAH.setValue("Final_", false);
                        // A zero rate is set to 1 so the Num1_ division below does not divide by
                        // zero. Only newly added lines get this default.
                        if (dataAH.getDouble("Rate1_") == 0)
                            dataAH.setValue("Rate1_", 1);
                    } else {
                        dataAH.setValue("Num_", dataAH.getDouble("Num_") + 1);
                    }
                    // Recomputed for new and incremented lines alike. For example Num_ 6 with
                    // Rate1_ 3 gives Num1_ 2.
                    dataAH.setValue("Num1_", dataAH.getDouble("Num_") / dataAH.getDouble("Rate1_"));
                }
                if (!dsTranAH.modify()) {
                    buff.setValue("msg", dsTranAH.getMessage());
                    return new RedirectPage(this, "TFrmTranAH.importLotNo").put("tbNo", tbNo)
                            .put("cwCode", headAH.getString("WHCode_"));
                }
                if (msg.length() > 0)
                    buff.setValue("msg", msg.toString());
                else
                    buff.setValue("msg", String.format("已添加商品至单据 %s", tbNo));
                ShoppingImpl shop = Application.getBean(this, ShoppingImpl.class); // 更新购物车中的单据明细数
                // The cart count is the total number of lines on the bill after the save, not the
                // number just imported.
                shop.write(TBType.AH, tbNo, dataAH.size());
                return new RedirectPage(this, "TFrmTranAH.importLotNo").put("tbNo", tbNo)
                        .put("cwCode", headAH.getString("SrcWHCode_"));
            }
        }
    }

    // 复制单身
    public IPage copyItem() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                new String[]{getUserCode(), "TFrmTranAH.modify"})) {
            String tbNo = this.getRequest().getParameter("tbNo");
            String it = this.getRequest().getParameter("it");
            // The line to copy is named by bill number and line number from the request. The
            // result message is stored in the modify page's buffer for that page.
            ServiceSign serviceSign = StockServices.TAppTranAH.copyItem
                    .callLocal(this, DataRow.of("It_", it, "TBNo_", tbNo));
            if (serviceSign.isFail()) {
                buff.setValue("msg", serviceSign.message());
            } else {
                buff.setValue("msg", "复制成功！");
            }
            return new RedirectPage(this, "TFrmTranAH.modify");
        }
    }

    public IPage selectLogistics() {
        UICustomPage jspPage = new UICustomPage(this);
        {
            UIHeader header = jspPage.getHeader();
            header.addLeftMenu("TFrmTranAH", "调拨单");
            header.addLeftMenu("TFrmTranAH.modify", "修改调拨单");
            header.setPageTitle("修改物流信息");
        }
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section1 = new UISheetHelp(toolbar);
        {
            section1.addLine("填写物流相关信息");
        }
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                new String[]{getUserCode(), "TFrmTranAH.modify"})) {
            // The bill number comes from the modify page's buffer. If it is empty, nothing can be
            // loaded.
            String tbNo = jspPage.getValue(buff, "tbNo");
            if ("".equals(tbNo)) {
                jspPage.setMessage("缓存出错，找不到要修改的调拨单单号！");
                return jspPage;
            }

            jspPage.addScriptFile("js/modifyDocument-7.js");
            jspPage.addScriptFile("js/stock/ah/TFrmTranAH_modify.js");
            jspPage.addScriptCode((html) -> {
                // Starts the page script with the auto-save interval in seconds from the user
                // option.
                html.println("initTran('%s');", TranAutoSave.getSecond(this));
            });
            ServiceSign svrDownload = StockServices.TAppTranAH.download
                    .callLocal(this, DataRow.of("TBNo_", tbNo));
            if (svrDownload.isFail()) {
                jspPage.setMessage(svrDownload.message());
                return jspPage;
            }
            DataSet dataOut = svrDownload.dataOut();
            DataRow record = dataOut.head();

            UIFormHorizontal search = jspPage.createSearch();
            search.setCssClass("modify");
            search.setId("search");
            jspPage.setSearchWaitingId(search.getId());
            search.setRecord(record);

            ButtonField bt0 = new ButtonField(search.getButtons(), "保存", "status", "save");
            // A plain button, not a submit, so saving goes through saveTran to
            // TFrmTranAH.saveLogistics and not through a form post.
            bt0.setType("button").setOnclick("saveTran('TFrmTranAH.saveLogistics',this)");

            // 物流信息
            {
                new StringField(search, "物流公司", "Logistics_", 4).setReadonly(false);
                new StringField(search, "物流单号", "FastMail_", 4).setReadonly(false);
                new DoubleField(search, "物流总重", "LogisticsWeight_").setReadonly(true);
                new DoubleField(search, "物流金额", "TOriAmount_").setReadonly(true);
                new StringField(search, "追踪单号", "TrackNo_", 4).setReadonly(false);
                new StringField(search, "目的地仓", "DestinationCWCode_", 4).setReadonly(false);
                new DoubleField(search, "总重量", "TWeight_").setReadonly(true);
                new DoubleField(search, "总箱数", "TBoxNumber_").setReadonly(false);
                CodeNameField fdRecCode = new CodeNameField(search, "客户", "CusCode_");
                fdRecCode.setNameField("CusName_");
                fdRecCode.setPlaceholder("请点击获取客户");
                fdRecCode.setDialog(DialogConfig.showCusDialog());
            }
            search.readAll();

            DataGrid grid = new DataGrid(jspPage.getDocument().getContent());
            grid.setDataSet(dataOut);
            grid.setId("grid");
            // A page size of 10000 keeps every line of the bill on one page.
            grid.getPages().setPageSize(10000);
            StringField it = new StringField(grid, "序", "It_", 2);
            it.setAlign("center");
            it.setShortName("");
            DescSpecField col1 = new DescSpecField(grid, "品名规格", "PartCode_");
            col1.setShortName("");
            StringField col2 = new StringField(grid, "单位", "Unit_", 3);
            StringField col3 = new StringField(grid, "管理编号", "ManageNo_", 6);
            DoubleField col4 = new DoubleField(grid, "调入数量", "Num_", 4);
            DoubleField col5 = new DoubleField(grid, "重量", "Weight_", 4);
            // Edits to weight and unit price run onGridEdit in the page script.
            col5.getEditor().setOnUpdate("onGridEdit()");
            col5.setReadonly(false);
            DoubleField col6 = new DoubleField(grid, "单价", "OriUP_", 4);
            col6.getEditor().setOnUpdate("onGridEdit()");
            col6.setReadonly(false);
            DoubleField col7 = new DoubleField(grid, "金额", "OriAmount_");
            DoubleField col8 = new DoubleField(grid, "体积", "Volume_");
            col8.setReadonly(false);
            StringField col9 = new StringField(grid, "箱规", "BoxGauge_", 4);
            col9.setReadonly(false);
            DoubleField col10 = new DoubleField(grid, "箱数", "BoxNumber_");
            col10.setReadonly(false);
            StringField col13 = new StringField(grid, "邮编", "PostCode_", 4);
            col13.setReadonly(false);
            StringField col14 = new StringField(grid, "到货仓库", "ArrivalCWCode_", 4);
            col14.setReadonly(false);
            if (this.getClient().isPhone()) {
                grid.addLine().addItem(it, col1);
                grid.addLine().addItem(col2, col3).setTable(true);
                grid.addLine().addItem(col4, col5).setTable(true);
                grid.addLine().addItem(col6, col7).setTable(true);
                grid.addLine().addItem(col8, col9).setTable(true);
                grid.addLine().addItem(col10, col13).setTable(true);
                grid.addLine().addItem(col14).setTable(true);
            }

            // 自动回显服务信息
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }

        return jspPage;
    }
}
