/*
 * Builds the quick stock adjustment pages. execute shows a searchable grid of parts with book and
 * actual stock, and saveInfo takes the edited rows as posted JSON and sends them as stock-count
 * lines in one service call. Each grid row links to adjustProductCW, which lists the part's stock
 * per warehouse through getPartInfo. When the corp, adjust tag and lot checks pass, a link leads
 * on to searchRejectNumTotal and then to searchDetail, and each of these pages links back to the
 * page before it in its header menu. sendPrint stores print parameters in a per-user buffer and
 * redirects to the shared print form; every page keeps its inputs in a MemoryBuffer keyed by user
 * and page name.
 */
package site.obvoro.stock.ha;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.LastModified;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.PassportRecord;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.fields.BooleanField;
import cn.cerc.ui.fields.ButtonField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ExpendField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.fields.OptionField;
import cn.cerc.ui.fields.RadioField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.other.StrongItem;
import cn.cerc.ui.page.ExportFile;
import cn.cerc.ui.page.ResultMessage;
import cn.cerc.ui.ssr.block.SsrBlockStyleDefault;
import cn.cerc.ui.ssr.block.VuiBlock1101;
import cn.cerc.ui.ssr.block.VuiBlock2101;
import cn.cerc.ui.ssr.block.VuiChunk;
import cn.cerc.ui.vcl.UISpan;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.admin.AdminServices;
import site.obvoro.common.admin.options.corp.AvailableStockOption;
import site.obvoro.common.core.BufferType;
import site.obvoro.common.core.DialogConfig;
import site.obvoro.common.core.TBType;
import site.obvoro.common.core.WorkingException;
import site.obvoro.common.pdm.ui.DescSpecField;
import site.obvoro.common.pdm.ui.PartClassField;
import site.obvoro.common.stock.CWCode_Recoder;
import site.obvoro.common.stock.StockServices;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.TBLinkField;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.other.UIInputText;
import site.obvoro.common.ui.parts.UIFooter;
import site.obvoro.common.ui.parts.UIFormHorizontal;
import site.obvoro.common.ui.parts.UIHeader;
import site.obvoro.common.ui.parts.UISheetHelp;
import site.obvoro.common.ui.parts.UISheetLine;
import site.obvoro.common.ui.parts.UISheetUrl;
import site.obvoro.common.ui.parts.UIToolbar;
import site.obvoro.stock.forms.TFrmStockCW;

/**
 * Registered as a prototype-scoped Spring bean, so each request gets its own form instance. Access
 * needs the stock.tran.ha permission, and saveInfo checks the same key again through
 * PassportRecord for the finish right.
 */
@LastModified(main = "张三", name = "王五", date = "2024-03-26")
@Webform(module = "TStock", name = "快速调整库存", group = MenuGroupEnum.其它工具)
@Permission("stock.tran.ha")
@Component
@Scope("prototype")
public class TFrmTranHA extends CustomForm {

    /**
     * Reads the search filters and turns them into service fields for TAppTranHA.Download, then
     * fills an editable grid with the rows it returns. If the call fails, the page is returned
     * with the message only, without the grid or the print link.
     */
    @Override
    public IPage execute() {
        UICustomPage jspPage = new UICustomPage(this);

        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmTranAE", "库存盘点单 ");
        header.setPageTitle("快速调整库存");

        // 定义底部的操作按钮
        UIFooter footer = jspPage.getFooter();
        // The footer gets a caption and a text input with fixed ids, and saving goes through a
        // client-side function instead of a form submit.
        UISpan span = new UISpan(footer);
        span.setId("reasonSpan");
        span.setText("盘点原因 ");

        UIInputText text = new UIInputText();
        text.setOwner(footer);
        text.setId("edtRemark");

        // The save button runs script rather than posting the form; saveInfo expects the rows in
        // the data parameter and also reads the cwCode and remark parameters.
        footer.addButton("保存", "javascript:isEmptyCheck()");

        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section1 = new UISheetHelp(toolbar);
        section1.addLine("快速调整库存");
        section1.addLine("<font color='red'>快速盘点调整只支持当前页保存，请及时保存调整数据</font>");

        // The buffer is keyed by user and page name, so search values persist between visits.
        // try-with-resources closes it on every return path, including the early return after a
        // failed service call.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranHA")) {
            jspPage.addScriptFile("js/stock/ae/TFrmTranHA.js");
            // 创建搜索区域
            UIFormHorizontal search = jspPage.createSearch(buff);

            search.setAction("TFrmTranHA");

            // Brand, class and default warehouse are read-only, so their values can only come from
            // the attached dialogs.
            StringField fdBrand = new StringField(search, "商品品牌", "Brand_");
            fdBrand.setDialog(DialogConfig.showBrandDialog());
            fdBrand.setPlaceholder("请点击获取品牌");
            fdBrand.setReadonly(true);

            StringField fdPartClass = new StringField(search, "商品类别", "partClass");
            fdPartClass.setPlaceholder("请点击选择大类");
            fdPartClass.setReadonly(true);
            fdPartClass.setDialog("showProductClassDialog");

            // Count-warehouse options come from TFrmStockCW.getAllCW; the chosen code is also put
            // on the print link as cwCode.
            OptionField fdCWCode = new OptionField(search, "盘点仓别", "CWCode_");
            List<CWCode_Recoder> CWCode_list = TFrmStockCW.getAllCW(this, "");
            for (CWCode_Recoder list : CWCode_list) {
                fdCWCode.put(list.getCode(), list.getName());
            }

            StringField fdWHCode = new StringField(search, "默认仓别", "WHCode_");
            fdWHCode.setReadonly(true).setPlaceholder("请点击选择仓别");
            fdWHCode.setDialog(DialogConfig.showPartStockDialog());

            // Stock filter codes: 0 means all quantities, 1 means non-zero stock, 2 means negative
            // stock. The field is seeded with 0 before readAll.
            OptionField fdStockNum = new OptionField(search, "当前库存", "StockIndex_");
            fdStockNum.put("0", "所有库存数量");
            fdStockNum.put("1", "库存量不等于零");
            fdStockNum.put("2", "库存量小于零");
            search.current().setValue(fdStockNum.getField(), 0);

            StringField fdSearchText = new StringField(search, "商品搜索", "SearchText_");
            fdSearchText.setAutofocus(true);
            // The load limit defaults to 500 rows before readAll runs.
            StringField fdMaxRecord = new StringField(search, "载入笔数", "MaxRecord_");
            search.current().setValue(fdMaxRecord.getField(), 500);

            new ButtonField(search.getButtons(), "查询", "submit", "search");
            search.readAll();

            // The class path arrives as text joined by "->" and fills at most three levels. For
            // example, "Tools->Hand" gives Class1_ "Tools", Class2_ "Hand" and no Class3_. An
            // empty value still splits into one empty element, so Class1_ is always set.
            String[] partClass = fdPartClass.getString().split("->");
            DataRow headIn = new DataRow();
            // headIn carries every search value, plus Classify_ set to 1, and the class levels
            // split out above.
            headIn.copyValues(search.current());
            headIn.setValue("Classify_", 1);
            if (partClass.length > 0) {
                headIn.setValue("Class1_", partClass[0]);
            }
            if (partClass.length > 1) {
                headIn.setValue("Class2_", partClass[1]);
            }
            if (partClass.length > 2) {
                headIn.setValue("Class3_", partClass[2]);
            }
            ServiceSign svr = StockServices.TAppTranHA.Download.callLocal(this, headIn);
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();
            DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
            ItField it = new ItField(grid);
            // Code_ appears twice: once as the name/spec display and once as plain text in col11.
            // The phone layout uses col11 to emit a hidden code span beside each book stock value.
            StringField col1 = new StringField(grid, "商品品牌 ", "Brand_", 4);
            PartClassField col2 = new PartClassField(grid, "商品类别 ", "Class1_", 6);
            DescSpecField col3 = new DescSpecField(grid, "品名规格", "Code_");
            col3.setShortName("");
            StringField col11 = new StringField(grid, "商品编号", "Code_");
            DoubleField col4 = new DoubleField(grid, "账面库存 ", "OldStock_", 4);
            // Actual stock and the difference are both editable and both call onGridEdit() on
            // update. Only CurWHStock_ is read back by saveInfo.
            DoubleField col5 = new DoubleField(grid, "实际库存 ", "CurWHStock_", 4);
            col5.getEditor().setOnUpdate("onGridEdit()");
            col5.setReadonly(false);
            DoubleField col6 = new DoubleField(grid, "盈亏数量 ", "diff", 4);
            col6.getEditor().setOnUpdate("onGridEdit()");
            col6.setReadonly(false);
            StringField col8 = new StringField(grid.getExpender(), "商品条码 ", "BarCode_", 2);
            StringField col9 = new StringField(grid.getExpender(), "商品单位 ", "Unit_", 2);
            StringField col10 = new StringField(grid.getExpender(), "备注 ", "Remark_", 18);
            // The per-row link opens adjustProductCW with adjustTag 1, so that page's header menu
            // leads back to the stock count pages.
            OperaField opera = new OperaField(grid);
            opera.setWidth(3);
            opera.setValue("分仓库存");
            opera.setField("opera");
            opera.setShortName("");
            opera.createUrl((record, url) -> {
                url.setSite("TFrmTranHA.adjustProductCW");
                url.putParam("partCode", record.getString("Code_"));
                url.putParam("adjustTag", "1");
            });

            ExpendField expender = new ExpendField(grid, "更多", "expend", 3);
            expender.setShortName("");

            UISheetUrl section2 = new UISheetUrl(toolbar);
            section2.setCaption("打印报表");
            // The export key ties the print request to this Download result. printClassName and
            // class name the report, and cwCode carries the selected count warehouse.
            ExportFile export = new ExportFile(svr.id(), svr.getExportKey());
            UrlRecord url = section2.addUrl();
            url.setName("打印库存盘点表");
            url.setSite("TFrmTranHA.sendPrint");
            url.putParam("service", export.getService());
            url.putParam("key", export.getKey());
            url.putParam("class", "TExportTranHA");
            url.putParam("printClassName", "TRptTranHA");
            url.putParam("cwCode", fdCWCode.getString());
            // On phones, the three stock columns render their own HTML and the grid is laid out
            // line by line. Quantity inputs are number fields that call onGridEdit_phone as the
            // user types.
            if (getClient().isPhone()) {
                col4.createText((ds, html) -> {
                    // Book stock is formatted with "#.####". Both spans use the field name as role
                    // and name, so each row's code sits next to its stock value.
                    String stockSpan = String.format("<span role='%s' name='%s' style='width: 5em'>%s</span>", col4.getField(), col4.getField(), Utils.formatFloat("#.####", ds.getDouble(col4.getField())));
                    String codeSpan = String.format("<span style='display:none' role='%s' name='%s'>%s</span>", col11.getField(), col11.getField(), ds.getString(col11.getField()));
                    html.println(stockSpan + codeSpan);
                });
                col5.createText((ds, html) -> {
                    String input = "<input type='number' role='%s' name='%s' value='%s' style='width: 5em' onclick='this.select()' oninput='onGridEdit_phone(this)'/>";
                    html.println(input, col5.getField(), col5.getField(), Utils.formatFloat("#.####", ds.getDouble(col5.getField())));
                });
                col6.createText((ds, html) -> {
                    String input = "<input type='number' role='%s' name='%s' value='%s' style='width: 5em' onclick='this.select()' oninput='onGridEdit_phone(this)'/>";
                    // Unlike actual stock, the difference is written with getString and is not
                    // passed through the float formatter.
                    html.println(input, col6.getField(), col6.getField(), ds.getString(col6.getField()));
                });
                // The first phone line holds the row number, name/spec and link, and the later
                // lines show the pairs as small tables.
                grid.addLine().addItem(it, col3, opera);
                grid.addLine().addItem(col1).setTable(true);
                grid.addLine().addItem(col2, col4).setTable(true);
                grid.addLine().addItem(col5, col6).setTable(true);
                grid.addLine().addItem(col8, col9).setTable(true);
                grid.addLine().addItem(col10).setTable(true);
            }
        }
        return jspPage;
    }

    // 实盘点调整保存处的方法
    public void saveInfo() throws IOException, WorkingException {
        // Writes a ResultMessage to the response instead of returning a page. It parses the posted
        // rows, looks up the default department for AE (stock count) documents, builds one line
        // per posted part, and sends all lines in a single UpdateNum_WHCode call.
        ResultMessage rm = new ResultMessage();

        // Each posted row is read for Code_ and CurWHStock_; any other fields are ignored.
        DataSet stock = new DataSet();
        stock.setJson(getRequest().getParameter("data"));

        DataRow headIn = new DataRow();
        headIn.setValue("TB_", TBType.AE.name());
        headIn.setValue("TBName_", "库存盘点单");
        // If the department lookup fails, its message is printed and nothing is sent. On this path
        // the result flag is never set explicitly.
        ServiceSign svr1 = AdminServices.TAppTBOptions.DeptDefault.callLocal(this, headIn);
        if (svr1.isFail()) {
            rm.setMessage(svr1.message());
            getResponse().getWriter().print(rm);
            return;
        }
        // 生效权限判断
        PassportRecord ps = new PassportRecord(this, "stock.tran.ha");
        // The default department from the lookup's head is stamped on every line built below.
        DataRow record1 = svr1.dataOut().head();
        String deptCode = record1.getString("DeptCode_");
        String cwCode = getRequest().getParameter("cwCode");
        String remark = getRequest().getParameter("remark");
        DataSet dataIn = new DataSet();
        // The posted warehouse code becomes WHCode_ and the remark becomes Remark_ on the document
        // head. Each posted part adds one body row.
        dataIn.head().setValue("WHCode_", cwCode);
        dataIn.head().setValue("Remark_", remark);
        // For each part, Desc_, Spec_, Unit_ and InUP_ are taken from a Display lookup. A failed
        // lookup throws WorkingException, so an error partway through sends no update at all.
        // Stock_ is the counted quantity, not the difference.
        while (stock.fetch()) {
            ServiceSign svr2 = StockServices.TAppStockCW.Display.callLocal(this, DataRow.of("PartCode_", stock.getValue("Code_")));
            if (svr2.isFail()) {
                throw new WorkingException(svr2.message());
            }
            DataRow record2 = svr2.dataOut().head();
            dataIn.append();
            dataIn.setValue("PartCode_", stock.getValue("Code_")); // 产品编号
            dataIn.setValue("Stock_", stock.getDouble("CurWHStock_"));
            dataIn.setValue("Desc_", record2.getString("Desc_"));
            dataIn.setValue("Spec_", record2.getString("Spec_"));
            dataIn.setValue("Unit_", record2.getString("Unit_"));
            dataIn.setValue("DeptCode_", deptCode);
            dataIn.setValue("InUP_", record2.getString("InUP_")); // 录入单价
        }
        // Sends every line in one call. On failure the message is printed with the result set to
        // false.
        ServiceSign svr3 = StockServices.TAppStockCW.UpdateNum_WHCode.callLocal(this, dataIn);
        if (svr3.isFail()) {
            rm.setMessage(svr3.message());
            rm.setResult(false);
            getResponse().getWriter().print(rm);
            return;
        }
        // The update has already succeeded by this point, and only the message differs. Without
        // the finish right, the message tells the user the count document stays a draft until
        // someone else makes it effective.
        if (!ps.isFinish()) {
            rm.setMessage("保存信息成功！但由于您没有盘点单生效权限，盘点单仍是草稿状态，请让相关人员进行生效操作后，库存才会发生改变！");
        } else {
            rm.setMessage("保存信息成功！");
        }
        rm.setResult(true);
        getResponse().getWriter().print(rm);
    }

    /**
     * Shows one part's stock per warehouse. adjustTag only picks the back links: 4 leads to the
     * order material page, 3 and 2 lead to two part-stock pages with a detail link for the part,
     * and any other value, including the 1 sent by execute, leads to the stock count pages.
     */
    public IPage adjustProductCW() throws DataValidateException {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.setPageTitle("显示分仓库存");

        UIToolbar toolbar = jspPage.getToolBar(this);

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranHA.adjustProductCW")) {
            // partCode comes from the request or the buffer. An empty code stops the page with a
            // DataValidateException before any service is called.
            String partCode = jspPage.getValue(buff, "partCode");
            String repairedCW = getRequest().getParameter("repairedCW");
            DataValidateException.stopRun("商品编号未找到，请确认是否存在！", "".equals(partCode));

            String adjustTag = getRequest().getParameter("adjustTag");
            if ("4".equals(adjustTag)) {
                header.addLeftMenu("TFrmSubscribeDetail", "订单用料查询");
            } else if ("3".equals(adjustTag)) {
                header.addLeftMenu("FrmCusPartStock", "商品库存管理");
                header.addLeftMenu("FrmCusPartStock.showDetail" + "?partCode=" + partCode, "商品详细信息");
            } else if ("2".equals(adjustTag)) {
                header.addLeftMenu("TFrmPartStock", "商品库存管理");
                header.addLeftMenu("TFrmPartStock.showDetail" + "?partCode=" + partCode, "商品详细信息");
            } else {
                header.addLeftMenu("TFrmTranAE", "库存盘点单 ");
                header.addLeftMenu("TFrmTranHA", "快速调整库存 ");
            }

            // The part code, warehouse-attribute filter and tag are all passed on to the Display
            // service.
            DataSet dataOut = getPartInfo(jspPage, partCode, repairedCW, adjustTag);

            DataRow record = dataOut.head();

            // 是否启用可用库存选项
            boolean avaiStockOption = AvailableStockOption.isOn(this);

            // The summary lines use head values; Stock_ on the head is shown as the total
            // quantity.
            UISheetHelp section1 = new UISheetHelp(toolbar);
            section1.addLine("商品品牌：%s", record.getString("Brand_"));
            section1.addLine("商品料号：%s", partCode);
            section1.addLine("总库存量：%s", record.getString("Stock_"));
            section1.addLine("商品品名：%s", record.getString("Desc_"));
            section1.addLine("商品规格：%s", record.getString("Spec_"));

            // Phones get block layouts instead of a grid. The arrangement depends on whether the
            // available-stock option is on.
            if (getClient().isPhone()) {
                VuiChunk chunk = new VuiChunk(jspPage.getContent());
                chunk.dataSet(dataOut);
                chunk.strict(false);

                SsrBlockStyleDefault chunkStyle = chunk.defaultStyle();

                VuiBlock2101 block = new VuiBlock2101(chunk);
                block.slot0(chunkStyle.getIt());
                block.slot1(chunkStyle.getRowString2("仓别 ", "CWCode_").hideTitle(true));

                VuiBlock2101 block1 = new VuiBlock2101(chunk);
                // The quantity becomes a link to the grade summary only when getCorpNo() equals
                // the literal compared here, adjustTag is 2 and the head's UseLotNumber_ is true.
                // The URL uses the data set's current CWCode_.
                if ("224023".equals(getCorpNo()) && "2".equals(adjustTag) && dataOut.head().getBoolean("UseLotNumber_")) {
                    block1.slot0(chunkStyle.getRowString2("存放量 ", "Stock_").url(() -> {
                        UrlRecord url = new UrlRecord();
                        url.setSite("TFrmTranHA.searchRejectNumTotal");
                        url.putParam("partCode", partCode);
                        url.putParam("CWCode_", dataOut.getString("CWCode_"));
                        return url.getUrl();
                    }));
                } else {
                    block1.slot0(chunkStyle.getRowString2("存放量 ", "Stock_"));
                }

                // Labels for RepairedCW_, in the same order as the desktop RadioField below.
                List<String> list = new ArrayList<>();
                list.add("标准仓");
                list.add("在途仓");
                list.add("维修仓");
                list.add("寄卖仓");
                list.add("云仓");
                list.add("委外仓");
                // With the option off, attribute and default flag use separate blocks. With it on,
                // available stock takes the second slot and attribute and default move to their
                // own block.
                if (!avaiStockOption) {
                    block1.slot1(chunkStyle.getRowNumber("仓别属性", "RepairedCW_").toList(list));
                    // 再分割一层
                    VuiBlock1101 block3 = new VuiBlock1101(chunk);
                    block3.slot0(chunkStyle.getRowBoolean("默认仓别 ", "Default_"));
                } else {
                    block1.slot1(chunkStyle.getRowString2("可用库存 ", "AvaiStock_"));

                    VuiBlock2101 block2 = new VuiBlock2101(chunk);
                    block2.slot0(chunkStyle.getRowNumber("仓别属性", "RepairedCW_").toList(list));
                    block2.slot1(chunkStyle.getBoolean("默认仓别 ", "Default_"));
                }

            } else {
                DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
                new ItField(grid);
                StringField col1 = new StringField(grid, "仓别 ", "CWCode_", 3);
                col1.setAlign("center");
                DoubleField col2 = new DoubleField(grid, "存放量 ", "Stock_");
                // Same three-part condition as the phone branch; here each row's link uses that
                // row's own CWCode_.
                if ("224023".equals(getCorpNo()) && "2".equals(adjustTag) && dataOut.head().getBoolean("UseLotNumber_")) {
                    col2.createUrl((record1, url) -> {
                        url.setSite("TFrmTranHA.searchRejectNumTotal");
                        url.putParam("partCode", partCode);
                        url.putParam("CWCode_", record1.getString("CWCode_"));
                    });
                }
                new BooleanField(grid, "默认仓别 ", "Default_", 4);
                RadioField col5 = new RadioField(grid, "仓别属性", "RepairedCW_", 4);
                col5.add("标准仓", "在途仓", "维修仓", "寄卖仓", "云仓", "委外仓").setAlign("center");
                // The available-stock column appears only when the option is on.
                if (avaiStockOption) {
                    new DoubleField(grid, "可用库存 ", "AvaiStock_");
                }
            }
            // 显示错误信息
            String msg = buff.getString("msg");
            // A message left in this page's buffer is shown once and then cleared, so it does not
            // come back on the next load.
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    /**
     * Calls Display with the part code, RepairedCW_ and AdjustTag. On failure the message goes on
     * the page and processing continues with whatever dataOut holds.
     */
    private DataSet getPartInfo(UICustomPage jspPage, String partCode, String repairedCW, String adjustTag) {
        ServiceSign svr = StockServices.TAppStockCW.Display.callLocal(this, DataRow.of("PartCode_", partCode, "RepairedCW_", repairedCW, "AdjustTag", adjustTag));
        if (svr.isFail()) {
            jspPage.setMessage(svr.message());
        }
        DataRow record = svr.dataOut().head();
        DataSet ds = svr.dataOut();
        // Re-stores the four displayed fields through their typed getters, so each row holds a
        // string, double or boolean value.
        while (ds.fetch()) {
            ds.setValue("CWCode_", ds.getString("CWCode_"));
            ds.setValue("Stock_", ds.getDouble("Stock_"));
            ds.setValue("Default_", ds.getBoolean("Default_"));
            ds.setValue("AvaiStock_", ds.getDouble("AvaiStock_"));
        }
        // Keeps head values such as Brand_, Stock_, Desc_, Spec_ and UseLotNumber_, which
        // adjustProductCW reads after this returns.
        ds.head().copyValues(record);
        return ds;
    }

    /**
     * Stores the command, print class, service, export key and a JSON parameter block in the
     * buffer named FrmSendPrint, then redirects to that form. The buffer is closed before the
     * redirect page is returned.
     */
    public IPage sendPrint() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmSendPrint")) {
            buff.setValue("command", "printFile");
            buff.setValue("printClassName", getRequest().getParameter("printClassName"));
            ObjectMapper mapper = new ObjectMapper();
            ObjectNode params = mapper.createObjectNode();
            buff.setValue("service", getRequest().getParameter("service"));
            buff.setValue("exportKey", getRequest().getParameter("key"));
            params.put("service", getRequest().getParameter("service"));
            params.put("exportKey", getRequest().getParameter("key"));
            params.put("cwCode", getRequest().getParameter("cwCode"));
            // The print class name itself becomes a key whose value is the type parameter. The
            // link from execute sends no type, so the JSON holds "TRptTranHA": null.
            params.put(getRequest().getParameter("printClassName"), getRequest().getParameter("type"));
            params.put("type", getRequest().getParameter("type"));
            params.put("className", getRequest().getParameter("class"));
            buff.setValue("params", params.toString());
            // lastUrl names this form as the page to return to.
            buff.setValue("lastUrl", "TFrmTranHA");
        }
        return new RedirectPage(this, "FrmSendPrint");
    }

    /**
     * Lists quantity totals by grade and warehouse for a part. The header links back to
     * adjustProductCW with tag 2, the only tag under which that page offers the link here.
     */
    public IPage searchRejectNumTotal() throws WorkingException {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.setPageTitle("等级数量汇总");

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranHA.searchRejectNumTotal")) {
            String partCode = jspPage.getValue(buff, "partCode");
            String cwCode = jspPage.getValue(buff, "CWCode_");
            header.addLeftMenu(String.format("TFrmTranHA.adjustProductCW?partCode=%s&adjustTag=2", partCode), "显示分仓库存");

            // The part code is written to the buffer before createSearch and to the current row
            // afterwards, so the search box starts filled with it.
            buff.setValue("SearchText_", partCode);

            // 创建搜索区域
            UIFormHorizontal search = jspPage.createSearch(buff);

            search.setAction("TFrmTranHA.searchRejectNumTotal");
            new StringField(search, "商品搜索", "SearchText_");
            search.current().setValue("SearchText_", partCode);
            new StringField(search, "品名搜索", "Desc_");
            new StringField(search, "规格搜索", "Spec_");
            OptionField fdWHCode = new OptionField(search, "仓别", "CWCode_");
            List<CWCode_Recoder> WHCode_list = getAllCW();
            for (CWCode_Recoder list : WHCode_list) {
                fdWHCode.put(list.getCode(), list.getName());
            }
            search.current().setValue("CWCode_", cwCode);

            new ButtonField(search.getButtons(), "查询", "submit", "search");

            search.readAll();
            // isTotal is set after readAll, so it is sent on every search from this page;
            // searchDetail calls the same service without it.
            search.current().setValue("isTotal", true);

            ServiceSign svr = StockServices.TAppTranHA.searchRejectNumTotal.callLocal(header, search.current());
            if (svr.isFail()) {
                // A failure is shown from the message on dataOut.
                jspPage.setMessage(svr.dataOut().message());
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();

            DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
            ItField it = new ItField(grid);
            DescSpecField col1 = new DescSpecField(grid, "品名规格", "Code_");
            // Grade labels are listed in order: none, pass, concession, fail, scrap.
            RadioField col2 = new RadioField(grid, "等级", "Reject_", 5);
            col2.setAlign("center");
            col2.add("无等级", "合格", "让步接收", "不合格", "废品");

            StringField col3 = new StringField(grid, "仓别", "CWCode_", 5);
            col3.setAlign("center");

            DoubleField col4 = new DoubleField(grid, "总数量", "Num_");
            col4.setAlign("center");
            // Each total links to searchDetail with the row's part code, warehouse and grade, so
            // the detail search opens with the same filter.
            col4.createUrl((record, url) -> {
                url.setSite("TFrmTranHA.searchDetail");
                url.putParam("partCode", record.getString("Code_"));
                url.putParam("CWCode_", record.getString("CWCode_"));
                url.putParam("Reject_", record.getString("Reject_"));
            });

            if (getClient().isPhone()) {
                grid.addLine().addItem(it, col1);
                grid.addLine().addItem(col2, col3).setTable(true);
                grid.addLine().addItem(col4).setTable(true);
            }
        }
        return jspPage;
    }

    /**
     * Builds the warehouse option list from GetPartCWList, using CWCode_ as both code and name. A
     * failed call throws WorkingException and the calling page does not render.
     */
    private List<CWCode_Recoder> getAllCW() throws WorkingException {
        List<CWCode_Recoder> items = new ArrayList<>();
        CWCode_Recoder item = new CWCode_Recoder();
        ServiceSign svr = StockServices.TAppStockCW.GetPartCWList.callLocal(this);
        if (svr.isFail()) {
            throw new WorkingException(svr.message());
        }
        DataSet ds = svr.dataOut();
        while (ds.fetch()) {
            item = new CWCode_Recoder(ds.getString("CWCode_"), ds.getString("CWCode_"));
            // Only a row with a blank warehouse code is marked selected, because its code is then
            // empty too.
            if ("".equals(ds.getString("CWCode_"))) {
                item.setSelected("".equals(item.getCode()));
            }
            items.add(item);
        }
        return items;
    }

    /**
     * Lists lot-level stock movements for a part, warehouse and grade. It links back to the grade
     * summary with the same part and warehouse.
     */
    public IPage searchDetail() throws WorkingException {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.setPageTitle("等级批号明细");

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranHA.searchDetail")) {
            String partCode = jspPage.getValue(buff, "partCode");
            String cwCode = jspPage.getValue(buff, "CWCode_");
            String reject = jspPage.getValue(buff, "Reject_");
            header.addLeftMenu(String.format("TFrmTranHA.searchRejectNumTotal?partCode=%s&CWCode_=%s", partCode, cwCode), "等级数量汇总");

            buff.setValue("SearchText_", partCode);

            // 创建搜索区域
            UIFormHorizontal search = jspPage.createSearch(buff);

            search.setAction("TFrmTranHA.searchDetail");
            new StringField(search, "商品搜索", "SearchText_");
            search.current().setValue("SearchText_", partCode);
            new StringField(search, "品名搜索", "Desc_");
            new StringField(search, "规格搜索", "Spec_");
            OptionField fdCWCode = new OptionField(search, "仓别", "CWCode_");
            List<CWCode_Recoder> WHCode_list = getAllCW();
            for (CWCode_Recoder list : WHCode_list) {
                fdCWCode.put(list.getCode(), list.getName());
            }
            search.current().setValue("CWCode_", cwCode);

            // Grade codes: blank means no grade, and 1 to 4 are pass, concession, fail and scrap;
            // the value from the link is preselected.
            OptionField fdReject = new OptionField(search, "等级", "Reject_");
            fdReject.put("", "无等级");
            fdReject.put("1", "合格");
            fdReject.put("2", "让步接收");
            fdReject.put("3", "不合格");
            fdReject.put("4", "废品");
            search.current().setValue("Reject_", reject);

            // The load limit defaults to 500 rows, as on the main page.
            StringField fdMaxRecord = new StringField(search, "载入笔数", "MaxRecord_");
            search.current().setValue(fdMaxRecord.getField(), 500);

            new ButtonField(search.getButtons(), "查询", "submit", "search");
            search.readAll();

            ServiceSign svr = StockServices.TAppTranHA.searchRejectNumTotal.callLocal(header, search.current());
            if (svr.isFail()) {
                jspPage.setMessage(svr.dataOut().message());
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();

            DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
            ItField it = new ItField(grid);
            DescSpecField col1 = new DescSpecField(grid, "品名规格", "Code_");
            TBLinkField col2 = new TBLinkField(grid, "单据编号", "TBNo_");
            col2.setAlign("center");
            StringField col3 = new StringField(grid, "批号", "LotNo_", 5);
            col3.setAlign("center");

            StringField col4 = new StringField(grid, "仓别", "CWCode_", 5);
            col4.setAlign("center");

            DoubleField col5 = new DoubleField(grid, "数量", "Num_");
            col5.setAlign("center");

            RadioField col6 = new RadioField(grid, "类型", "Type_", 5);
            col6.setAlign("center");
            col6.add("入库", "出库");

            RadioField col7 = new RadioField(grid, "等级", "Reject_", 5);
            col7.setAlign("center");
            col7.add("无等级", "合格", "让步接收", "不合格", "废品");

            if (getClient().isPhone()) {
                grid.addLine().addItem(it, col1);
                grid.addLine().addItem(col2, col3).setTable(true);
                grid.addLine().addItem(col4, col5).setTable(true);
                grid.addLine().addItem(col6, col7).setTable(true);
            }

            // 计算合计值
            dataOut.first();
            // Type_ 1 counts as an outbound quantity and is subtracted; every other type counts as
            // inbound and is added. For example, rows in 10 and out 3 give in 10, out 3, remaining
            // 7.
            double inNum = 0;
            double outNum = 0;
            double surplusNum = 0;
            while (dataOut.fetch()) {
                if (dataOut.getInt("Type_") == 1) {
                    outNum += dataOut.getDouble("Num_");
                    surplusNum -= dataOut.getDouble("Num_");
                } else {
                    inNum += dataOut.getDouble("Num_");
                    surplusNum += dataOut.getDouble("Num_");
                }
            }
            // The three totals are shown as a summary line in the toolbar.
            UIToolbar toolbar = jspPage.getToolBar(this);
            UISheetLine section2 = new UISheetLine(toolbar);
            section2.setCaption("数据合计");
            new StrongItem(new UIComponent(section2)).setName("入库合计").setValue(inNum);
            new StrongItem(new UIComponent(section2)).setName("出库合计").setValue(outNum);
            new StrongItem(new UIComponent(section2)).setName("剩余库存").setValue(surplusNum);
        }

        return jspPage;

    }

    /**
     * Passes funcId to CustomForm.callDefault.
     */
    public String _call(String funcId) throws Exception {
        return super.callDefault(funcId);
    }

}
