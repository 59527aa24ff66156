package site.obvoro.stock.ah;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.LastModified;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.excel.input.ColumnValidateException;
import cn.cerc.mis.excel.input.ImportExcel;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.fields.ButtonField;
import cn.cerc.ui.fields.CodeNameField;
import cn.cerc.ui.fields.DateField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.OptionField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.vcl.UIForm;
import cn.cerc.ui.vcl.UIText;
import cn.cerc.ui.vcl.ext.UIGroupBox;
import cn.cerc.ui.vcl.ext.UITextBox;
import java.util.ArrayList;
import java.util.List;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import site.obvoro.common.admin.AdminServices;
import site.obvoro.common.admin.CenterToken;
import site.obvoro.common.core.BufferType;
import site.obvoro.common.core.DialogConfig;
import site.obvoro.common.crm.ui.CusField;
import site.obvoro.common.pdm.bo.CustomGridPage;
import site.obvoro.common.pdm.bo.GridColumnsManager;
import site.obvoro.common.pdm.ui.DescSpecField;
import site.obvoro.common.stock.StockServices;
import site.obvoro.common.trade.purchase.ShoppingForm;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.TBLinkField;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.parts.UIFooter;
import site.obvoro.common.ui.parts.UIFormHorizontal;
import site.obvoro.common.ui.parts.UIHeader;
import site.obvoro.common.ui.parts.UISheetExportUrl;
import site.obvoro.common.ui.parts.UISheetHelp;
import site.obvoro.common.ui.parts.UISheetUrl;
import site.obvoro.common.ui.parts.UIToolbar;
import site.obvoro.mis.other.HistoryLevel;

@Webform(module = "TStock", name = "库别调拨单", group = MenuGroupEnum.日常操作)
@Permission("stock.tran.ah")
@Component
@Scope("prototype")
@LastModified(name = "李明华", date = "2024-04-12")
public class TFrmTranAH extends CustomForm implements ShoppingForm {

    // 调拨到货查询
    public IPage arrival() {
        UICustomPage jspPage = new UICustomPage(this);

        // 页头处理
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmTranAH", "库别调拨单");
        header.setPageTitle("调拨到货查询");

        // 快捷帮助
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section1 = new UISheetHelp(toolbar);
        section1.addLine("调拨到货查询");

        // 页脚处理
        UIFooter footer = jspPage.getFooter();
        // This must match the checkbox id written per row below, so select-all finds the boxes.
        footer.setCheckAllTargetId("checkBoxName");
        footer.addButton("保存", "javascript:updateData('TFrmTranAH.saveArrivalDate')");
        footer.addButton("结案", "javascript:submitForm('form2', '2');");
        footer.addButton("反结案", "javascript:submitForm('form2', '0');");

        // 加载特定脚本
        jspPage.addScriptFile("js/stock/ah/TFrmTranAH_modify.js");

        // 查询到货数据
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranAH.arrival")) {
            jspPage.addScriptCode(html -> {
                html.print("trCheck();");
            });

            // 创建查询条件表单
            UIFormHorizontal search = jspPage.createSearch(buff);
            search.setAction("TFrmTranAH.arrival");

            // 设置查询条件
            DateField fdDateFrom = new DateField(search, "起始日期", "TBDate_From");
            fdDateFrom.setPlaceholder("yyyy-MM-dd");
            fdDateFrom.setPattern("\\d{4}-\\d{2}-\\d{2}");
            // The default range runs from the first to the last day of the current month.
            search.current().setValue(fdDateFrom.getField(), new Datetime().toMonthBof().getDate());

            DateField fdDateTo = new DateField(search, "截止日期", "TBDate_To");
            fdDateTo.setPlaceholder("yyyy-MM-dd");
            fdDateTo.setPattern("\\d{4}-\\d{2}-\\d{2}");
            search.current().setValue(fdDateTo.getField(), new Datetime().toMonthEof().getDate());

            new StringField(search, "商品查询", "SearchPart_");

            new StringField(search, "查询条件", "SearchText_");

            new StringField(search, "管理编号", "SearchManage_");

            CodeNameField fdCusCode = new CodeNameField(search, "搜索客户", "CusCode_");
            fdCusCode.setPlaceholder("请点击获取客户");
            fdCusCode.setDialog(DialogConfig.showCusDialog()).setReadonly(true);

            StringField fdCWCode1 = new StringField(search, "运输方式", "TarCWCode_");
            fdCWCode1.setDialog(DialogConfig.showPartStockDialog()).setReadonly(true);
            fdCWCode1.setPlaceholder("请点击选择获取运输方式");

            StringField fdCWCode0 = new StringField(search, "终点仓", "EndWHCode_");
            fdCWCode0.setDialog(DialogConfig.showPartStockDialog()).setReadonly(true);
            fdCWCode0.setPlaceholder("请点击选择获取终点仓");

            OptionField fdStatus = new OptionField(search, "在途状态", "arrivalStatus");
            // "0" (all) is the default set below.
            fdStatus.put("0", "全部").put("1", "在途").put("2", "完成").put("3", "结案");
            search.current().setValue(fdStatus.getField(), 0);

            new StringField(search, "商品类型", "PartType_");

            StringField fdMaxRcord = new StringField(search, "载入笔数", "MaxRecord_");
            // Caps the rows loaded, 500 by default.
            search.current().setValue(fdMaxRcord.getField(), 500);

            // 查询按钮
            new ButtonField(search.getButtons(), "查询", "submit", "search");

            // 读取数据
            search.readAll();
            ServiceSign svr = StockServices.TAppTranAH.searchArrival.callLocal(this, search.current());
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();

            // This reads the filter the service received, so the lost button appears only when the
            // in-transit option (1) was searched.
            if (svr.dataIn().head().getInt("arrivalStatus") == 1) {
                footer.addButton("遗失", "javascript:submitForm('form2','1','TFrmTranAH.lost')");
            }

            // 创建表格
            UIForm form2 = new UIForm(jspPage.getContent());
            form2.setId("form2");
            form2.setAction("TFrmTranAH.finishArrival");
            DataGrid grid = jspPage.createGrid(form2, dataOut);

            // 勾选框
            AbstractField select = new StringField(grid, "选择", "checkbox", 2).setAlign("center").setShortName("");
            select.createText((record, html) -> {
                // Each value packs the transfer number and line as "TBNo_`It_", e.g. "AB001`3";
                // lost and finishArrival split on the backtick and read the number first, so the
                // order must stay.
                html.print("<input type=\"checkbox\" id=\"checkBoxName\" name=\"checkBoxName\" value=\"%s`%s\"/>",

                        record.getString("TBNo_"), record.getString("It_"));
            });

            // 表格内容
            ItField it = new ItField(grid);
            DateField col1 = new DateField(grid, "调拨日期", "TBDate_");
            TBLinkField col2 = new TBLinkField(grid, "调拨单号", "TBNo_", "It_");
            DescSpecField col3 = new DescSpecField(grid, "品名规格", "PartCode_");
            col3.setShortName("");
            StringField col4 = new StringField(grid, "单位", "Unit_", 3);
            StringField col5 = new StringField(grid, "管理编号", "ManageNo_", 6);
            StringField col6 = new StringField(grid, "调出仓", "SrcCWCode_", 4);
            col6.setAlign("center");
            StringField col7 = new StringField(grid, "运输方式", "TarCWCode_", 4);
            col7.setAlign("center");
            StringField col12 = new StringField(grid, "终点仓", "EndWHCode_", 4);
            col12.setAlign("center");
            DoubleField col8 = new DoubleField(grid, "调入", "Num_", 3);
            DoubleField col9 = new DoubleField(grid, "到货", "ArrivalNum_", 3);

            StringField col17 = new StringField(grid, "到货时间", "ArrivalDate", 5);
            col17.createText((record, html) -> {
                html.print(record.getFastDate("ArrivalDate").getDate());
            }).setReadonly(false);

            StringField col10 = new StringField(grid, "状态", "arrivalStatus", 3);
            col10.setAlign("center");
            col10.createText((record, html) -> {
                // Row status codes are 0 in transit, 1 complete, and anything else closed. These
                // are not the search option codes, where 1 is in transit, 2 complete and 3 closed.
                int val = record.getInt("arrivalStatus");
                if (val == 0) {
                    html.print("在途");
                } else if (val == 1) {
                    html.print("<font color=\"red\">%s</font>", "完成");
                } else {
                    html.print("已结案");
                }
            });

            StringField col13 = new StringField(grid, "物流单号", "Logistics_", 5);

            StringField col14 = new StringField(grid, "追踪单号", "TrackNo_", 5);

            StringField col15 = new StringField(grid, "目的地仓", "DestinationCWCode_", 4);

            CusField col16 = new CusField(grid, "客户", "CusCode_", "CusName_");
            col16.setWidth(3);

            StringField col11 = new StringField(grid, "备注", "Remark_", 5);
            col11.setReadonly(false);

            // 顶部工具栏
            UISheetUrl section2 = new UISheetUrl(toolbar);
            section2.addUrl().setSite("TFrmTranAH.importArrivalData").setName("从Excel导入到货数据");
            section2.addUrl().setSite("TFrmTranAH.importOutStockData").setName("从Excel导入移出库存数据");
            section2.addUrl().setSite("TFrmTranAH.importInventoryData").setName("导入盘点单");
            section2.addUrl().setName("表格自定义").setSite("TFrmTranAH.setArrivalCustomerGrid");

            // 导出数据
            UISheetExportUrl section3 = new UISheetExportUrl(toolbar);
            // The export key and service id go with the link so the export is tied to the query
            // that filled this grid.
            section3.addUrl().setSite("TFrmTranAH.exportArrival").setName("导出调拨到货明细")
                    .putParam("exportKey", svr.getExportKey()).putParam("service", svr.id());

            // 移动端
            if (getClient().isPhone()) {
                grid.addLine().addItem(select, it, col3);
                grid.addLine().addItem(col2, col1).setTable(true);
                grid.addLine().addItem(col4, col5).setTable(true);
                grid.addLine().addItem(col6, col7).setTable(true);
                grid.addLine().addItem(col10, col12).setTable(true);
                grid.addLine().addItem(col8, col9).setTable(true);
                grid.addLine().addItem(col11);
            } else {
                // 1.定义自定义字段
                List<AbstractField> items = new ArrayList<>();
                items.add(col13);
                items.add(col14);
                items.add(col15);
                items.add(col16);

                // 2.导入表格自定义
                GridColumnsManager gcm = new GridColumnsManager(this, grid);
                // The last argument is true only when the query returned rows.
                gcm.loadFromMongo("TFrmTranAH.arrival", items, grid.dataSet().size() > 0);
            }

            // 用户消息
            String msg = jspPage.getValue(buff, "msg");
            // lost and finishArrival write their result into this same buffer key and then
            // redirect here. Clearing it after display shows each message only once.
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }

        return jspPage;
    }

    // 库别调拨单设置为遗失标识
    public IPage lost() {
        // This uses the buffer key of the arrival page so the message written here is shown there
        // after the redirect.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranAH.arrival")) {
            String[] items = getRequest().getParameterValues("checkBoxName");
            // With nothing ticked, the service is not called and the user is sent back with a
            // prompt.
            if (items == null || items.length == 0) {
                buff.setValue("msg", "请先勾选需要操作的记录！");
                return new RedirectPage(this, "TFrmTranAH.arrival");
            }

            // 设置参数
            DataSet dataIn = new DataSet();
            for (String item : items) {
                String[] arr = item.split("`");
                dataIn.append();
                dataIn.setValue("TBNo_", arr[0]);
                dataIn.setValue("It_", arr[1]);
            }

            // 调用服务
            ServiceSign svr = StockServices.TAppTranAH.lost.callLocal(this, dataIn);
            if (svr.isFail()) {
                buff.setValue("msg", svr.message());
            } else {
                StringBuilder str = new StringBuilder();

                String strTbNos = svr.dataOut().head().getString("TBNos");

                String[] tbNos = strTbNos.split(",");

                for (String tbNo : tbNos) {
                    str.append(String.format("<a href='TFrmTranAH.modify?tbNo=%s'>%s</a>", tbNo, tbNo)).append("，");
                }

                // This drops the trailing full-width comma. It is one character, so length - 1
                // removes exactly it.
                String tmp = str.toString().substring(0, str.toString().length() - 1);

                buff.setValue("msg", "标识遗失完成！并生成调拨单：" + tmp);
            }

            return new RedirectPage(this, "TFrmTranAH.arrival");
        }
    }

    // 调拨到货结案/反结案
    public IPage finishArrival() {
        // This uses the buffer key of the arrival page so the message written here is shown there
        // after the redirect.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranAH.arrival")) {
            String[] items = getRequest().getParameterValues("checkBoxName");
            // With nothing ticked, the service is not called and the user is sent back with a
            // prompt.
            if (items == null || items.length == 0) {
                buff.setValue("msg", "请先勾选需要操作的记录！");
                return new RedirectPage(this, "TFrmTranAH.arrival");
            }

            // 获取操作方式
            String mode = getRequest().getParameter("opera");

            // 设置参数
            DataSet dataIn = new DataSet();
            // Only "2" closes. "0" from the reopen button, any other value or a missing parameter
            // all send false and reopen.
            dataIn.head().setValue("IsFinish_", "2".equals(mode));
            for (String item : items) {
                String[] arr = item.split("`");
                dataIn.append();
                dataIn.setValue("TBNo_", arr[0]);
                dataIn.setValue("It_", arr[1]);
            }

            // 调用服务
            ServiceSign svr = StockServices.TAppTranAH.finishArrival.callLocal(this, dataIn);
            if (svr.isFail()) {
                buff.setValue("msg", svr.message());
            } else {
                buff.setValue("msg", "执行完成！");
            }

            return new RedirectPage(this, "TFrmTranAH.arrival");
        }
    }

    // 调拨到货查询表格自定义
    public IPage setArrivalCustomerGrid() {
        CustomGridPage page = new CustomGridPage(this);
        page.addMenuPath("TStock", "库存管理");
        page.addMenuPath("TFrmTranAH", "库别调拨单");
        page.addMenuPath("TFrmTranAH.arrival", "调拨到货查询");

        page.setOwnerPage("TFrmTranAH.arrival");
        page.setAction("TFrmTranAH.setArrivalCustomerGrid");
        page.call();
        return page;
    }

    // 从Excel导入移出库存数据
    public IPage importOutStockData() throws Exception {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmTranAH", "库别调拨单");
        header.addLeftMenu("TFrmTranAH.arrival", "调拨到货查询");
        header.setPageTitle("导入移出库存");

        UIForm form = new UIForm(jspPage.getDocument().getContent());
        form.setCssClass("importExeclForm");
        form.setEnctype("multipart/form-data");
        form.addHidden("target1", "import template");
        form.addHidden("target2", "import template");

        // 表单输入区
        new UIText(form).setText("<p>请选择要上传的excel文件：</p>");
        new UIText(form).setText("<p>注：若excel文件数据较多，建议您分多次进行导入！</p>");

        // 上次导入信息
        DataRow headIn = new DataRow();
        // Only the latest matching log entry is fetched, i.e. the last import of this kind.
        headIn.setValue("Level_", HistoryLevel.Month3.getMonth());
        headIn.setValue("MaxRecord_", 1);
        headIn.setValue("SearchText_", "亚马逊移出库存");
        // 仅查询近一个月的日志
        headIn.setValue("DateFrom_", new Datetime().inc(Datetime.DateType.Month, -1));
        DataSet dataOut = AdminServices.SvrUserLogs.Search.callRemote(new CenterToken(this), headIn)
                .getDataOutElseThrow();
        if (!dataOut.eof()) {
            // This line is shown only when such an import was logged within the last month.
            new UIText(form).setText(String.format("<p>上次导入：%s；%s</p>",
                    dataOut.getDatetime("AppDate_"),
                    dataOut.getString("Log_")));
        }

        // 快捷帮助
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine("下载excel模板填写移出库存数据后导入");

        UITextBox input = new UITextBox(form);
        input.setType("file");
        input.setId("file1");
        input.setName("file1");

        ButtonField btn1 = new ButtonField(null, null, null);
        btn1.setOwner(form);
        btn1.setData("true").setName("下载模版").setId("exportTemplate");

        ButtonField btn2 = new ButtonField(null, null, null);
        btn2.setOwner(form);
        btn2.setData("true").setName("导入").setId("importFile");

        jspPage.addScriptCode(html -> {
            // The message is set on click so the user sees progress while the upload is processed.
            html.print("$('button[name=%s]').click(function(){", btn2.getId());
            html.print(" $('#spanMsg').html('系统正在导入您的数据....');");
            html.print("});");
        });

        UIGroupBox box2 = new UIGroupBox(form);
        UIText msg = new UIText(box2);
        msg.setText("<span id='spanMsg' style='color:red;'></span>");

        try {
            ImportExcel imp = new ImportExcel(this.getRequest(), this.getResponse());
            imp.setTemplateId("TFrmTranAH.importOutStockData");
            imp.init();
            // The template button and the import button each post "true" under their own id. The
            // template check comes first.
            if ("true".equals(imp.dataSet().head().getString("exportTemplate"))) {
                // The template is written straight to the response, so no page is returned.
                imp.exportTemplate();
                return null;
            } else if ("true".equals(imp.dataSet().head().getString("importFile"))) {
                DataSet dataSet = imp.dataSet();
                // An empty data set means no file was uploaded with the import request.
                if (dataSet.eof()) {
                    jspPage.setMessage("请先选择需要导入的文件！");
                } else {
                    DataSet data = imp.readFileData(dataSet.current());

                    DataSet dataIn = new DataSet();
                    // The uploaded file name is passed in the head along with the rows.
                    dataIn.head().setValue("FileName_", dataSet.getString("_FileName"));

                    while (data.fetch()) {
                        // Disposed and shipped quantities are summed, e.g. 2 + 3 = 5. Rows whose
                        // sum is zero or less are not sent to the service.
                        double num = data.getDouble("disposed-quantity") + data.getDouble("shipped-quantity");

                        if (num > 0) {
                            dataIn.append();
                            dataIn.setValue("OrderId", data.getString("order-id"));
                            dataIn.setValue("Sku", data.getString("sku"));
                            dataIn.setValue("Num", num);
                        }
                    }

                    DataRow headOut = StockServices.TAppTranAH.importOutStock
                            .callLocal(this, dataIn).getHeadOutElseThrow();

                    StringBuilder str = new StringBuilder();

                    String strTbNos = headOut.getString("TBNos");

                    String[] tbNos = strTbNos.split(",");

                    for (String tbNo : tbNos) {
                        // The first two characters of each number pick the target form, e.g.
                        // "AH001" links to TFrmTranAH.modify, so every returned number needs at
                        // least two characters.
                        str.append(String.format("<a href='TFrmTran%s.modify?tbNo=%s'>%s</a>", tbNo.substring(0, 2), tbNo, tbNo)).append("，");
                    }

                    // This drops the trailing full-width comma left by the loop above.
                    String tmp = str.toString().substring(0, str.toString().length() - 1);

                    new UIText(form).setText(String.format("<p>导入成功！生成单据：%s</p>", tmp));
                }
            }
        } catch (ColumnValidateException err) {
            // Columns are zero-based here and shown one-based. The row number is shown as given.
            new UIText(form).setText(String.format("<p>%s</p>", String.format("第%d行第%d列：%s", err.getRow(), err.getCol() + 1, err.getMessage())));
        } catch (Exception e) {
            new UIText(form).setText(String.format("<p>%s</p>", e.getMessage()));
        }

        return jspPage;
    }

}
