package site.obvoro.stock.ae;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.other.SumRecord;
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
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.core.ViewDisplay;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.fields.ButtonField;
import cn.cerc.ui.fields.CustomField;
import cn.cerc.ui.fields.DateField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.OptionField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.other.StrongItem;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;
import cn.cerc.ui.vcl.UIForm;
import cn.cerc.ui.vcl.UIText;
import cn.cerc.ui.vcl.ext.UITextBox;
import java.lang.reflect.InvocationTargetException;
import java.util.LinkedHashMap;
import java.util.List;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import site.obvoro.common.core.BufferType;
import site.obvoro.common.core.DialogConfig;
import site.obvoro.common.core.ImageConfig;
import site.obvoro.common.pdm.ui.DescSpecField;
import site.obvoro.common.pdm.ui.PartClassField;
import site.obvoro.common.stock.CWCode_Recoder;
import site.obvoro.common.stock.StockServices;
import site.obvoro.common.trade.purchase.ShoppingForm;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.TBLinkField;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.UINoData;
import site.obvoro.common.ui.parts.UIFooter;
import site.obvoro.common.ui.parts.UIHeader;
import site.obvoro.common.ui.parts.UISheetExportUrl;
import site.obvoro.common.ui.parts.UISheetHelp;
import site.obvoro.common.ui.parts.UISheetLine;
import site.obvoro.common.ui.parts.UISheetUrl;
import site.obvoro.common.ui.parts.UIToolbar;
import site.obvoro.common.ui.style.SsrFormStyleExtends;
import site.obvoro.stock.forms.TFrmStockCW;

/**
 * Stock count sheet form. Prototype scope gives each lookup a fresh instance, so per-request state
 * is not shared between users.
 */
@Webform(module = "TStock", name = "库存盘点单", group = MenuGroupEnum.日常操作)
@Permission("stock.tran.ha")
@Component
@Scope("prototype")
@LastModified(name = "王小明", date = "2024-01-23")
public class TFrmTranAE extends CustomForm implements ShoppingForm {

    // 导入批号Excel
    public IPage importLotNoExcel() throws InvocationTargetException, NoSuchMethodException,
            InstantiationException, IllegalAccessException {
        // Upload page for lot-number items on a count sheet. A GET shows the form. A POST either
        // downloads the template or imports the file and redirects back to modify. Errors are
        // shown under the form.
        UICustomPage jspPage = new UICustomPage(this);

        // 页头
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmTranAE", "库存盘点单");
        header.addLeftMenu("TFrmTranAE.modify", "修改");
        header.setPageTitle("导入批号商品");

        // 工具栏
        UIToolbar toolbar = jspPage.getToolBar(this);
        new UISheetHelp(toolbar).addLine("注：导入盘点单一次不能超过1000笔！");

        UIForm form = new UIForm(jspPage.getDocument().getContent());
        form.setCssClass("importExeclForm");
        form.setEnctype("multipart/form-data");
        form.addHidden("target1", "import template");
        form.addHidden("target2", "import template");
        form.addHidden("tbNo", getRequest().getParameter("tbNo"));
        form.addHidden("cwCode", getRequest().getParameter("cwCode"));

        new UIText(form).setText("<p style=\"margin:1em 0 0 1em;\">请选择要上传的excel文件：</p>");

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
            html.println("$('#file1').css('margin','1em');");
            html.println("$('button[%s]').click(function(){",
                    "name=" + btn2.getId());
            html.println(" showMsg('系统正在导入...');");
            html.println("});");
        });

        try {
            ImportExcel imp = new ImportExcel(getRequest(), getResponse());
            imp.setTemplateId("TFrmTranAE.importLotNoExcel");
            imp.init();
            // The script selects buttons by name equal to their id, so exportTemplate and
            // importFile arrive as head fields holding "true". Which one is present decides the
            // branch.
            if ("true".equals(imp.dataSet().head().getString("exportTemplate"))) {
                // The template goes out through the response handed to ImportExcel, so null is
                // returned and no page is rendered over the download.
                imp.exportTemplate();
                return null;
            } else if (!"true".equals(imp.dataSet().head().getString("importFile"))) {
                // Neither button was pressed, as on the first visit, so only the upload form is
                // shown.
                return jspPage;
            }

            imp.setTemplateId("TFrmTranAE.importLotNoExcel");
            DataSet dataSet = imp.dataSet();
            String tbNo = imp.dataSet().head().getString("tbNo");
            // The warehouse comes from the modify page's user buffer, not from the cwCode hidden
            // field posted with the form.
            String cwCode = "";
            try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranAE.modify")) {
                cwCode = buff.getString("cwCode");
            }
            // An empty dataset means no file row came with the request.
            if (dataSet.eof()) {
                jspPage.setMessage("请先选择需要导入的文件！");
                return jspPage;
            }

            DataSet data = imp.readFileData(dataSet.current());
            excelAppendLotNo(data, tbNo, cwCode);
        } catch (ColumnValidateException err) {
            // Row and column numbers are zero-based and are shown one-based: row 0, column 2 reads
            // "第1行第3列".
            new UIText(form).setText(
                    String.format("<p>%s</p>", String.format("第%d行第%d列：%s", err.getRow() + 1, err.getCol() + 1, err.getMessage())));
            return jspPage;
        } catch (Exception e) {
            new UIText(form).setText(String.format("<p>%s</p>", e.getMessage()));
            return jspPage;
        }

        // After a successful append, control returns to the sheet's modify page.
        return new RedirectPage(this, "TFrmTranAE.modify");
    }

    // 盘点报告单
    public IPage stockCheckReport() {
        // Count report page: search filters, an editable report grid, totals, and hidden dialogs
        // for adding reports and generating count sheets per department.
        UICustomPage jspPage = new UICustomPage(this);

        // 页头
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmTranAE", "库存盘点单");
        header.setPageTitle("盘点报告单");

        // 页尾
        UIFooter footer = jspPage.getFooter();
        // Check-all targets the "items" checkboxes built in the selection column.
        footer.setCheckAllTargetId("items");
        footer.addButton("增加", "javascript:reportList()");
        footer.addButton("保存", "javascript:updateData('TFrmTranAE.updateReaStock')");
        footer.addButton("生成盘点单", "javascript:deptList()");

        // 工具栏
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section1 = new UISheetHelp(toolbar);
        section1.addLine("添加盘点报告单");

        // Search values and the one-shot "msg" are kept in this per-user buffer.
        // try-with-resources closes it before the page is returned.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranAE.stockCheckReport")) {

            jspPage.addScriptFile("js/stock/ae/TFrmTranAE_modify.js");
            jspPage.addScriptFile("js/modifyDocument-7.js");
            jspPage.addScriptCode(html -> html.print("trCheck();"));

            // 新增盘点报告表单
            jspPage.appendContent(html -> {
                // Hidden dialog opened by reportList() from the footer. Date and warehouse inputs
                // are readonly and only filled by their pickers.
                html.println("<div id='reportList' style='display: none;'>");
                html.println("<div style=\"margin-bottom:0.5rem;\">");
                html.println("日　　期：<input id='newTBDate' name='newTBDate'");
                html.println("readonly='readonly' placeholder='必选，选择日期'/>");
                html.println("<span>");
                html.println("<a href=\"javascript:showDateDialog('newTBDate')\">");
                html.println("<img src=\"%s\">", ImageConfig.SEARCH_ICON());
                html.println("</a>");
                html.println("</span>");
                html.println("</div>");

                html.println("<div style=\"margin-bottom:0.5rem;\">");
                html.println("仓　　别：<input id='newCWCode' name='newCWCode'");
                html.println("readonly='readonly' placeholder='必选，选择仓别'/>");
                html.println("<span>");
                html.println("<a href=\"javascript:showPartStockDialog('newCWCode')\">");
                html.println("<img src=\"%s\">", ImageConfig.SEARCH_ICON());
                html.println("</a>");
                html.println("</span>");
                html.println("</div>");

                html.println("<div style=\"margin-bottom:0.5rem;\">");
                html.println("<input type='hidden' id='newPartCode' name='newPartCode'/>");
                html.println("料　　号：<input id='newPartName' name='newPartName'");
                html.println("readonly='readonly' placeholder='默认添加库存不为零的商品'/>");
                html.println("<span>");
                html.println("<a href=\"javascript:showProductDialog('newPartCode,newPartName')\">");
                html.println("<img src=\"%s\">", ImageConfig.SEARCH_ICON());
                html.println("</a>");
                html.println("</span>");
                html.println("</div>");

                html.println("<button onclick='reportSubmit()'>确认</button>");
                html.println("</div>");
            });

            // 生成部门盘点单表单
            jspPage.appendContent(html -> {
                // Hidden dialog opened by deptList(). The chosen department code goes in
                // newDeptCode.
                html.println("<div id='deptList' style='display: none;'>");

                html.println("<div style=\"margin-bottom:0.5rem;\">");
                html.println("<input type='hidden' id='newDeptCode' name='newDeptCode'/>");
                html.println("部　　门：<input id='newDeptName' name='newDeptName'");
                html.println("readonly='readonly' placeholder='选择部门'/>");
                html.println("<span>");
                html.println("<a href=\"javascript:showDepartmentDialog('newDeptCode,newDeptName')\">");
                html.println("<img src=\"%s\">", ImageConfig.SEARCH_ICON());
                html.println("</a>");
                html.println("</span>");
                html.println("</div>");

                html.println("<button onclick='deptSubmit()'>确认</button>");
                html.println("</div>");
            });

            VuiForm search = new VuiForm(jspPage.getContent());
            DataRow dataIn = new DataRow();
            // Default row cap passed to the search button's record-count field.
            dataIn.setValue("MaxRecord_", 500);
            search.action("TFrmTranAE.stockCheckReport").buffer(buff).dataRow(dataIn).strict(false);

            // On phones the extra filters start hidden; on PC they are shown on demand.
            int display = ViewDisplay.默认隐藏.ordinal();
            // Phone and PC use different template ids, so their saved search layouts stay
            // separate.
            search.templateId(this.getClass().getSimpleName() + "_stockCheckReport_search");

            if (!isPhone()) {
                // 电脑端搜索面板
                display = ViewDisplay.选择显示.ordinal();
                search.templateId(this.getClass().getSimpleName() + "_stockCheckReport_search_pc");
            }

            SsrFormStyleDefault formStyle = search.defaultStyle();

            search.addBlock(new SsrFormStyleExtends()
                    .getCustomSearchButton(formStyle.getString("商品搜索", "SearchText_").autofocus(true), "MaxRecord_"));

            // 记账日期
            search.addBlock(formStyle
                    .getDateRange("记账日期", "TBDate_From", "TBDate_To")
                    .placeholder("yyyy-MM-dd")
                    .patten("\\d{4}-\\d{2}-\\d{2}"));

            // Both date ranges default to today.
            dataIn.setValue("TBDate_From", new FastDate())
                    .setValue("TBDate_To", new FastDate());

            // 登记日期
            search.addBlock(formStyle.
                    getDateRange("登记日期", "WorkDate_From", "WorkDate_To")
                    .placeholder("yyyy-MM-dd")
                    .patten("\\d{4}-\\d{2}-\\d{2}"));

            dataIn.setValue("WorkDate_From", new FastDate())
                    .setValue("WorkDate_To", new FastDate());
            search.addBlock(formStyle.getString("商品品牌", "Brand_")
                    .dialog(DialogConfig.showBrandDialog())
                    .placeholder("请点击获取品牌")
                    .readonly(true))
                    .display(display);

            search.addBlock(formStyle.getString("商品类别", "PartClass")
                    .dialog(DialogConfig.showProductClassDialog())
                    .placeholder("请点击选择大类").readonly(true))
                    .display(display);

            // 仓别
            LinkedHashMap<String, String> CWCodeMap = new LinkedHashMap<>();
            List<CWCode_Recoder> CWCode_list = TFrmStockCW.getAllCW(this, "");
            // An empty code labelled as all warehouses is placed first. The LinkedHashMap keeps
            // list order for the options, and a repeated code keeps its first position but takes
            // the later name.
            CWCode_Recoder item = new CWCode_Recoder("", "所有仓别");
            CWCode_list.add(0, item);
            for (CWCode_Recoder list : CWCode_list) {
                CWCodeMap.put(list.getCode(), list.getName());
            }
            search.addBlock(formStyle.getString("仓别", "CWCode_")
                    .toMap(CWCodeMap))
                    .display(display);

            // 账面库存
            search.addBlock(formStyle.getString("账面库存", "StockIndex_")
                    .toMap("0", "所有库存数量")
                    .toMap("1", "库存量不等于零")
                    .toMap("2", "库存量小于零"))
                    .display(display);
            // Defaults to all stock quantities.
            dataIn.setValue("StockIndex_", 0);

            // 状态
            search.addBlock(formStyle.getString("生成状态", "Status_")
                    .toMap("", "所有状态")
                    .toMap("0", "待生成")
                    .toMap("1", "已生成")
                    .toMap("-1", "不需生成"))
                    .display(display);

            // 报告单号
            search.addBlock(formStyle.getString("报告单号", "ReportNo_"))
                    .display(display);

            // The saved config is loaded before the request is read, so submitted values take
            // precedence.
            search.loadConfig(this);
            search.readAll(getRequest(), "submit");

            // 商品类别拆分
            String[] PartClass = search.dataRow().getString("PartClass").split("->");
            DataRow headIn = new DataRow();
            // headIn carries every search filter plus the split category levels to the service.
            headIn.copyValues(search.dataRow());

            if (PartClass.length > 0) headIn.setValue("Class1_", PartClass[0]);
            if (PartClass.length > 1) headIn.setValue("Class2_", PartClass[1]);
            if (PartClass.length > 2) headIn.setValue("Class3_", PartClass[2]);

            // 取盘点报告单
            ServiceSign svr = StockServices.TAppTranAE.searchReport.callLocal(this, headIn);
            // On failure only the message is shown and no grid is built.
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }

            DataSet dataOut = svr.dataOut();

            UIForm form2 = new UIForm(jspPage.getContent());
            form2.setId("form2");
            form2.setAction("TFrmTranAE.createAE");
            // DeptCode is posted empty from this page.
            form2.addHidden("DeptCode", "");

            DataGrid grid = jspPage.createGrid(form2, dataOut);
            AbstractField fdSelect = new CustomField(grid, "选择", 2).setAlign("center").setShortName("");
            // The checkbox value joins report_no_, tb_date_, part_code_ and cw_code_ with
            // backticks, in that order. Whatever splits it after submit depends on this order, and
            // a field that contains a backtick would shift the parts.
            fdSelect.createText((ds, html) -> html.print("<input type=\"checkbox\" name=\"items\" value=\"%s`%s`%s`%s\"/>",
                    ds.getString("report_no_"),
                    ds.getString("tb_date_"),
                    ds.getString("part_code_"),
                    ds.getString("cw_code_")));

            ItField it = new ItField(grid);

            // 盘点报告单号
            StringField col15 = new StringField(grid, "盘点报告单号", "report_no_", 6);
            col15.setAlign("center");

            // 记账日期，登记日期
            DateField col1 = new DateField(grid, "记账日期", "tb_date_");
            DateField col2 = new DateField(grid, "登记日期", "work_date_");

            // 品牌类别
            StringField col3 = new StringField(grid, "商品品牌 ", "Brand_", 4);
            PartClassField col4 = new PartClassField(grid, "商品类别 ", "Class1_", 8);

            DescSpecField col5 = new DescSpecField(grid, "品名规格", "part_code_");
            col5.setShortName("");
            // Part code is shown again as a plain column beside the name/spec column.
            new StringField(grid, "商品编号", "part_code_");

            // 单位，仓别
            StringField col6 = new StringField(grid, "单位 ", "Unit_", 2);
            col6.setAlign("center");
            StringField col7 = new StringField(grid, "仓别", "cw_code_", 4);
            col7.setAlign("center");

            // 当前库存，实际库存
            DoubleField col8 = new DoubleField(grid, "当前库存 ", "cur_stock_", 4);
            DoubleField col10 = new DoubleField(grid, "当前实际库存 ", "rea_stock_", 4);

            // Only actual stock is editable. Edits trigger onGridEdit(), and the footer's save
            // posts them to updateReaStock.
            col10.getEditor().setOnUpdate("onGridEdit()");
            col10.setReadonly(false);

            // 盈亏，进库，出库
            DoubleField col11 = new DoubleField(grid, "盈亏数量 ", "num_", 4);

            // 添加库存变更明细链接
            DoubleField col12 = new DoubleField(grid, "进库数量 ", "in_num_", 4);
            col12.createUrl((ds, url) -> {
                url.setSite("TFrmTranAE.searchStockChangeDetail");
                url.putParam("report_no_", ds.getString("report_no_"));
                url.putParam("part_code_", ds.getString("part_code_"));
                url.putParam("cw_code_", ds.getString("cw_code_"));
                // type_ 1 opens the stock-in detail; the outbound column uses 0.
                url.putParam("type_", "1");
            });

            DoubleField col13 = new DoubleField(grid, "出库数量 ", "out_num_", 4);
            col13.createUrl((ds, url) -> {
                url.setSite("TFrmTranAE.searchStockChangeDetail");
                url.putParam("report_no_", ds.getString("report_no_"));
                url.putParam("part_code_", ds.getString("part_code_"));
                url.putParam("cw_code_", ds.getString("cw_code_"));
                url.putParam("type_", "0");
            });

            OptionField col14 = new OptionField(grid, "状态", "status_", 4);
            col14.setAlign("center");
            col14.createText((ds, html) -> {
                // Codes match the status filter above: -1 not needed, 0 pending, 1 generated. Any
                // other value shows blank.
                int status = ds.getInt("status_");
                switch (status) {
                    case -1:
                        html.print("不需生成");
                        break;
                    case 0:
                        html.print("待生成");
                        break;
                    case 1:
                        html.print("已生成");
                        break;
                    default:
                        html.print("");
                        break;
                }
            });

            // 盘点单号
            TBLinkField col16 = new TBLinkField(grid, "盘点单号 ", "tbno_");

            // On phones the fields are regrouped into stacked lines, and an empty result shows a
            // no-data notice. PC keeps one column per field in creation order.
            if (getClient().isPhone()) {
                if (dataOut.eof()) {
                    new UINoData(jspPage.getContent());
                }
                grid.addLine().addItem(it, col15);
                grid.addLine().addItem(col1, col2).setTable(true);
                grid.addLine().addItem(col5, col3).setTable(true);
                grid.addLine().addItem(col4).setTable(true);
                grid.addLine().addItem(col6, col7).setTable(true);
                grid.addLine().addItem(col8, col10).setTable(true);
                grid.addLine().addItem(col11, col12).setTable(true);
                grid.addLine().addItem(col13, col14).setTable(true);
                grid.addLine().addItem(col16).setTable(true);
            }

            UISheetUrl section3 = new UISheetUrl(toolbar);
            // Submits the checked rows of form2 with status -1 to updateReportStatus.
            section3.addUrl().setName("标识为不需生成").setSite("javascript:submitForm('form2','-1','TFrmTranAE.updateReportStatus')");
            section3.addUrl().setName("导入实际库存").setSite("TFrmTranAE.importStockCheckReport");

            UISheetExportUrl section2 = new UISheetExportUrl(toolbar);
            UrlRecord url1 = section2.addUrl();
            url1.setName("导出盘点报告单").setSite("TFrmTranAE.exportStockCheckReport");
            // The export reuses this query through the service id and its export key, so it
            // matches the rows on screen.
            url1.putParam("service", svr.id());
            url1.putParam("exportKey", svr.getExportKey());

            UISheetLine section4 = new UISheetLine(toolbar);
            section4.setCaption("数据合计");

            // Totals cover every returned row, not just the checked ones.
            SumRecord sum = new SumRecord(dataOut);
            sum.addField("cur_stock_", "rea_stock_", "num_", "in_num_", "out_num_");
            sum.run();
            new StrongItem(section4).setName("账面合计").setValue(sum.getDouble("cur_stock_"));
            new StrongItem(section4).setName("实际合计").setValue(sum.getDouble("rea_stock_"));
            new StrongItem(section4).setName("盈亏合计").setValue(sum.getDouble("num_"));
            new StrongItem(section4).setName("进库合计").setValue(sum.getDouble("in_num_"));
            new StrongItem(section4).setName("出库合计").setValue(sum.getDouble("out_num_"));

            // The message is shown once and cleared, so a reload does not repeat it.
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }

        return jspPage;
    }

}
