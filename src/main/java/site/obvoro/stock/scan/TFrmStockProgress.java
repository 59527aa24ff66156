/*
 * Renders three pages for one stock-preparation order: an item summary with a totals row, an
 * editable per-sales-line breakdown of one item, and the scanned serial numbers of one item. All
 * three open the same MemoryBuffer, keyed by the user code and "TFrmStockProgress". Through it
 * they share sbNo, partCode, cusCode and msg. execute stores cusCode and is the entry that
 * validates sbNo. details and serialNumberList then read those values, and serialNumberList takes
 * sbNo only from the buffer. Save errors in details are parked in msg and shown once after the
 * redirect back.
 */
package site.obvoro.stock.scan;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.Utils;
import cn.cerc.db.other.SumRecord;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.PassportRecord;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.vcl.UIForm;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.core.BufferType;
import site.obvoro.common.custom.CustomServices;
import site.obvoro.common.pdm.ui.DescSpecField;
import site.obvoro.common.plugins.Plugins;
import site.obvoro.common.stock.StockServices;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.parts.UIFooter;
import site.obvoro.common.ui.parts.UIFormHorizontal;
import site.obvoro.common.ui.parts.UIHeader;
import site.obvoro.common.ui.parts.UISheetHelp;
import site.obvoro.common.ui.parts.UISheetUrl;
import site.obvoro.common.ui.parts.UIToolbar;

/**
 * Registers the form under module TStock in the management-report menu group and requires the
 * scanner permission code; prototype scope gives each request its own instance.
 */
@Webform(module = "TStock", name = "商品汇总", group = MenuGroupEnum.管理报表)
@Permission("sell.stock.out.scanner")
@Component
@Scope("prototype")
public class TFrmStockProgress extends CustomForm {

    /**
     * Each service call that fails ends the page early, showing only that call's message.
     */
    public IPage execute() {
        UICustomPage jspPage = new UICustomPage(this);

        // 页头
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmTranSN", "备货单");
        header.addLeftMenu("TFrmTranSN.modify", "备货单内容");
        header.setPageTitle("商品汇总及扫描");

        // 工具栏
        UIToolbar toolbar = jspPage.getToolBar(this);

        // 说明
        UISheetHelp section1 = new UISheetHelp(toolbar);
        section1.addLine("商品汇总及扫描");
        section1.addLine("点击备货数量可查看该商品已扫描的序列号");

        // The buffer name is shared with details and serialNumberList, so values written here are
        // what those pages read for the same user.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmStockProgress")) {
            // 接收参数
            String sbNo = jspPage.getValue(buff, "sbNo");
            // With no order number, the page returns with just the message and no service is
            // called.
            if (Utils.isEmpty(sbNo)) {
                jspPage.setMessage("备货单号不允许为空");
                return jspPage;
            }
            // 带入out端数据
            ServiceSign svr = StockServices.TAppTranSN.FrmTranSN_search.callLocal(this, DataRow.of("TBNo_", sbNo));
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }
            // The header fields below are read from the current record of the search result.
            DataSet dataOut1 = svr.dataOut();
            // 备货单号
            section1.addLine("备货单号：%s", sbNo);
            // 单据日期
            FastDate tbDate = dataOut1.getFastDate("TBDate_");
            section1.addLine("单据日期：%s", tbDate);
            // 送货客户
            String cusCode = dataOut1.getString("CusCode_");
            // Saved so details can pass CusCode_ to every ModifyByBC_Save call.
            buff.setValue("cusCode", cusCode);
            // 客户名称
            String cusName = dataOut1.getString("CusName_");
            section1.addLine("出货客户：%s", cusName);
            // 拓展
            UISheetUrl section2 = new UISheetUrl(toolbar);
            // 扫描及装箱 查询界面
            UrlRecord url1 = section2.addUrl();
            url1.setName("扫描及装箱");
            url1.setSite("TFrmPacking");
            url1.putParam("sbNo", sbNo);
            // ScanStatus_ goes both to the packing link and to the print plugin.
            String scanStatus = dataOut1.getString("ScanStatus_");
            url1.putParam("scanStatus", scanStatus);

            Plugins.attachPrint(this, section2, sbNo, null, scanStatus, "execute");

            // Returns one row per item with shipped (BCNum_), prepared (SNNum_) and
            // not-yet-scanned (NotNum_) quantities.
            ServiceSign svr1 = StockServices.TAppTranSN.ModifyByBC_dg1.callLocal(this, DataRow.of("SBNo_", sbNo));
            if (svr1.isFail()) {
                jspPage.setMessage(svr1.message());
                return jspPage;
            }
            DataSet dataOut = svr1.dataOut();

            // 合计
            SumRecord sum = new SumRecord(dataOut);
            sum.addField("BCNum_", "SNNum_", "NotNum_");
            sum.run();
            // 添加空记录显示数量合计
            dataOut.append();
            dataOut.setValue("BCNum_", sum.getDouble("BCNum_"));
            dataOut.setValue("SNNum_", sum.getDouble("SNNum_"));
            dataOut.setValue("NotNum_", sum.getDouble("NotNum_"));
            
            DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
            // 序
            AbstractField it = new StringField(grid, "序", "_it_", 2).setShortName("");
            it.createText((record, html) -> {
                // With two item rows plus the totals row, size is 3. Rows 1 and 2 print their
                // numbers, and row 3 prints the total label.
                if (record.dataSet().recNo() != record.dataSet().size())
                    html.print("" + record.dataSet().recNo());
                else
                    html.print("合计：");
            }).setAlign("center");
            // 品号
            DescSpecField col1 = new DescSpecField(grid, "品名规格", "PartCode_");
            col1.setShortName("");
            // 出货数量
            DoubleField col2 = new DoubleField(grid, "出货数量", "BCNum_", 4);
            // 备货数量
            DoubleField col3 = new DoubleField(grid, "备货数量", "SNNum_", 4);
            col3.createUrl((record, url) -> {
                // Only item rows with a positive prepared quantity get a link to their serial
                // numbers. Zero rows and the totals row render as plain numbers.
                if (record.getDouble("SNNum_") > 0 && record.dataSet().recNo() != record.dataSet().size()) {
                    url.setSite("TFrmStockProgress.serialNumberList");
                    url.putParam("partCode", record.getString("PartCode_"));
                }
            });
            // 未扫描数量
            DoubleField col4 = new DoubleField(grid, "未扫数量", "NotNum_", 4);
            // 操作
            OperaField opera = new OperaField(grid);
            opera.setShortName("");
            opera.createUrl((record, url) -> {
                if (record.dataSet().recNo() != record.dataSet().size()) {
                    url.setSite("TFrmStockProgress.details");
                    url.putParam("partCode", record.getString("PartCode_"));
                    // The label is set inside the per-row callback, so each rendered row gets its
                    // own text, and the totals row gets an empty label.
                    opera.setValue("内容");
                }else {
                    opera.setValue("");
                }
            });
            
			// On phones the columns are regrouped into three display lines; other clients use the
			// default column layout.
			if (getClient().isPhone()) {
				grid.addLine().addItem(it, col1, opera);
				grid.addLine().addItem(col2, col3).setTable(true);
				grid.addLine().addItem(col4).setTable(true);
			}
        }
        return jspPage;
    }

    /**
     * Shows the sales-order lines behind one item of the order. When posted with an opera
     * parameter, it first saves edited shipping quantities.
     */
    public IPage details() {
        UICustomPage jspPage = new UICustomPage(this);

        // 页头
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmTranSN", "备货单");
        header.addLeftMenu("TFrmTranSN.modify", "备货单内容");
        header.addLeftMenu("TFrmStockProgress", "商品汇总");
        header.setPageTitle("商品汇总详情");

        // 页脚
        UIFooter footer = jspPage.getFooter();
        // The same check, holding the wholesale right and not on a phone, also decides whether
        // Num_ is editable at the grid below.
        PassportRecord ps = new PassportRecord(this, "sell.stock.out.wholesale");
        if (ps.isFinish() && !getClient().isPhone())
            footer.addButton("保存", "javascript:submitForm('form2','save')");

        // 工具栏
        UIToolbar toolbar = jspPage.getToolBar(this);

        // 说明
        UISheetHelp section1 = new UISheetHelp(toolbar);
        section1.addLine("商品汇总详情");

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmStockProgress")) {
            // 接收参数
            String sbNo = jspPage.getValue(buff, "sbNo");
            String partCode = jspPage.getValue(buff, "partCode");

            // 获取数据
            DataRow headIn1 = new DataRow();
            headIn1.setValue("SBNo_", sbNo);
            headIn1.setValue("PartCode_", partCode);
            // Returns one row per sales-order line for this item. Its row order is what the posted
            // Num_ values are matched against.
            ServiceSign svr1 = StockServices.TAppTranSN.ModifyByBC_dg2.callLocal(this, headIn1);
            if (svr1.isFail()) {
                jspPage.setMessage(svr1.message());
                return jspPage;
            }
            DataSet dataOut1 = svr1.dataOut();

            // 判断是否修改
            String submit = getRequest().getParameter("opera");
            // Any opera value counts as a save request; the footer button posts form2 with 'save'.
            if (submit != null) {
                DataRow headIn3 = new DataRow();
                headIn3.setValue("SBNo_", sbNo);
                headIn3.setValue("PartCode_", partCode);
                // Reloads the item summary to get the prepared quantity SNNum_, which the new
                // shipping total must cover.
                ServiceSign svr3 = StockServices.TAppTranSN.ModifyByBC_dg1.callLocal(this, headIn3);
                if (svr3.isFail()) {
                    // Errors are kept in the buffer and the browser is redirected, so the message
                    // survives into the next details request.
                    buff.setValue("msg", svr3.message());
                    return new RedirectPage(this, "TFrmStockProgress.details");
                }
                // 修改的数量
                String[] nums = getRequest().getParameterValues("Num_");
                if (nums == null) {
                    buff.setValue("msg", "没有可保存的出货数量");
                    return new RedirectPage(this, "TFrmStockProgress.details");
                }
                double snNum = svr3.dataOut().getDouble("SNNum_");
                // 送货客户
                String cusCode = buff.getString("cusCode");
                for (String num : nums) {
                    // Example: with SNNum_ 10, posted values 4 and 5 leave 1 and are rejected,
                    // while 4 and 6 leave 0 and pass. Values that strToIntDef cannot parse count
                    // as 0.
                    snNum = snNum - Utils.strToIntDef(num, 0);
                }
                if (snNum > 0) {
                    buff.setValue("msg", "您修改的出货数量不能小于已备货的数量");
                    return new RedirectPage(this, "TFrmStockProgress.details");
                }
                dataOut1.first();
                while (dataOut1.fetch()) {
                    DataRow headIn2 = new DataRow();
                    headIn2.setValue("TBNo_", dataOut1.getString("BCNo_"));
                    headIn2.setValue("PartCode_", dataOut1.getString("PartCode_"));
                    // recNo is 1-based, so recNo - 1 picks the posted value for the same row.
                    headIn2.setValue("Num_", nums[dataOut1.recNo() - 1]);
                    headIn2.setValue("It_", dataOut1.getInt("It_"));
                    headIn2.setValue("CusCode_", cusCode);
                    // Each line is saved with its own call, and the loop stops at the first
                    // failure.
                    ServiceSign svr2 = StockServices.TAppTranSN.ModifyByBC_Save.callLocal(this, headIn2);
                    if (svr2.isFail()) {
                        buff.setValue("msg", svr2.message());
                        return new RedirectPage(this, "TFrmStockProgress.details");
                    }
                    // Writes the saved value into the loaded rows so the grid shows it without
                    // another query.
                    dataOut1.setValue("Num_", nums[dataOut1.recNo() - 1]);
                }
                jspPage.setMessage("变更成功！");
            }
            // 创建 ac Form
            UIForm acform = new UIForm(jspPage.getContent());
            acform.setId("form2");
            acform.setAction("TFrmStockProgress.details");

            DataGrid grid = jspPage.createGrid(acform, dataOut1);
            // 单序
            StringField col1 = new StringField(grid, "单序", "It_", 3);
            col1.setAlign("center");
            // 销售单号
            StringField col2 = new StringField(grid, "销售单号", "BCNo_", 6);
            // 品号
            DescSpecField col3 = new DescSpecField(grid, "品名规格", "PartCode_");
            col3.setShortName("");
            // 出货数量
            DoubleField col4 = new DoubleField(grid, "出货数量", "Num_", 2);
            // Read-only unless the user has the wholesale right and is not on a phone, matching
            // the save button's condition.
            col4.setReadonly(!ps.isFinish() || getClient().isPhone());
            // 单位
            StringField col5 = new StringField(grid, "单位", "Unit_", 3);
            // On phones the columns are regrouped into three display lines.
            if (getClient().isPhone()) {
            	grid.addLine().addItem(col3);
				grid.addLine().addItem(col1, col2).setTable(true);
				grid.addLine().addItem(col4, col5).setTable(true);
            }

            // 显示错误消息
            String msg = buff.getString("msg");
            // The message shows once and is then cleared to an empty string, which is the
            // no-message state.
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    /**
     * Lists the serial numbers scanned for one item of the order. The head record supplies the
     * item name and spec.
     */
    public IPage serialNumberList() {
        UICustomPage jspPage = new UICustomPage(this);

        // 页头
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmTranSN", "备货单");
        header.addLeftMenu("TFrmTranSN.modify", "备货单内容");
        header.addLeftMenu("TFrmStockProgress", "商品汇总");
        header.setPageTitle("商品序列号");

        // 工具栏
        UIToolbar toolbar = jspPage.getToolBar(this);

        // 说明
        UISheetHelp section1 = new UISheetHelp(toolbar);
        section1.addLine("商品序列号");

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmStockProgress")) {
            // 接收参数
            String sbNo = buff.getString("sbNo");
            String partCode = jspPage.getValue(buff, "partCode");

            // 获取数据
            DataRow headIn = new DataRow();
            headIn.setValue("SBNo_", sbNo);
            headIn.setValue("PartCode_", partCode);
            // The returned head holds Desc_ and Spec_ for the read-only fields, and each body row
            // holds one SerialNumber_.
            ServiceSign svr = CustomServices.TApp171005Barcode.getSerialNumberList.callLocal(this, headIn);
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();

            // 商品信息（只读）
            UIFormHorizontal search = jspPage.createSearch(buff);
            new StringField(search, "品名", "Desc_").setReadonly(true);
            new StringField(search, "规格", "Spec_").setReadonly(true);
            // Binds the search form to the head record so the two read-only fields show the item's
            // name and spec.
            search.setRecord(dataOut.head());
            search.getButtons();
            search.readAll();

            // 无记录提示
            if (dataOut.size() == 0)
                jspPage.setMessage("没有找到商品序列号！");

            DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
            ItField it = new ItField(grid);
            // 序列号
            AbstractField col1 = new StringField(grid, "序列号", "SerialNumber_", 6);

            // Phones get a single line with the row number and serial number.
            if (getClient().isPhone()) {
            	grid.addLine().addItem(it, col1);
            }

            // The grid is also registered on the page under the name "grid".
            jspPage.add("grid", grid);
        }
        return jspPage;
    }

    /**
     * Passes funcId to the base class's default dispatch.
     */
    public String _call(String funcId) throws Exception {
        return super.callDefault(funcId);
    }
}
