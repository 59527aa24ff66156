package site.obvoro.stock.ae;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.FastDate;
import cn.cerc.mis.client.ServiceExecuteException;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.LastModified;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.PassportRecord;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.core.ViewDisplay;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.fields.DateField;
import cn.cerc.ui.fields.DateTimeField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.RadioField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.grid.lines.AbstractGridLine;
import cn.cerc.ui.ssr.block.SsrBlockStyleDefault;
import cn.cerc.ui.ssr.block.VuiBlock1201;
import cn.cerc.ui.ssr.block.VuiBlock2101;
import cn.cerc.ui.ssr.block.VuiBlock3201;
import cn.cerc.ui.ssr.block.VuiChunk;
import cn.cerc.ui.ssr.core.SsrBlock;
import cn.cerc.ui.ssr.form.FormStringField;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;
import java.util.ArrayList;
import java.util.List;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.admin.AdminServices;
import site.obvoro.common.admin.options.user.ShowAllCus;
import site.obvoro.common.core.BufferType;
import site.obvoro.common.core.DialogConfig;
import site.obvoro.common.core.TBType;
import site.obvoro.common.core.WorkingException;
import site.obvoro.common.core.excel.ExportExcelQueue;
import site.obvoro.common.pdm.bo.GridColumnsManager;
import site.obvoro.common.stock.StockServices;
import site.obvoro.common.trade.purchase.ShoppingForm;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.StatusField;
import site.obvoro.common.ui.TBNoField;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.UserField;
import site.obvoro.common.ui.parts.UIFooter;
import site.obvoro.common.ui.parts.UIHeader;
import site.obvoro.common.ui.parts.UISheetExportUrl;
import site.obvoro.common.ui.parts.UISheetHelp;
import site.obvoro.common.ui.parts.UISheetUrl;
import site.obvoro.common.ui.parts.UIToolbar;
import site.obvoro.common.ui.style.SsrChunkStyleCommon;
import site.obvoro.common.ui.style.SsrFormStyleExtends;

@Webform(module = "TStock", name = "库存盘点单", group = MenuGroupEnum.日常操作)
@Permission("stock.tran.ha")
@Component
@Scope("prototype")
@LastModified(name = "王明", date = "2024-01-23")
public class TFrmTranAE extends CustomForm implements ShoppingForm {

    /**
     * This builds the search page for stock count documents and lists the results as cards or a
     * grid.
     */
    @Override
    public IPage execute() throws ServiceExecuteException {
        UICustomPage jspPage = new UICustomPage(this);

        // 添加标题
        UIHeader header = jspPage.getHeader();
        header.setPageTitle("库存盘点单");

        // 底部按钮
        UIFooter footer = jspPage.getFooter();
        // This permission code matches the one in @Permission, so the form and its append and
        // output rights are checked against the same key.
        PassportRecord ps = new PassportRecord(this, "stock.tran.ha");
        if (ps.isAppend()) {
            footer.addButton("增加单据", "TFrmTranAE.appendStep1");
        }

        // 按关键字查询
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranAE")) {
            jspPage.addCssFile("css/FrmMyWorkFlow.css");
            jspPage.addScriptCode(html -> {
                html.print("clearNearHidden();");
                html.print("trCheck();");
                html.print("trPosition();");
            });
            // 查询条件默认值
            DataRow dataRow = new DataRow();
            // These are defaults only; readAll below replaces them with request or buffered
            // values.
            dataRow.setValue("TBNo_", "AE*");
            dataRow.setValue("TBDate_From", new FastDate());
            dataRow.setValue("TBDate_To", new FastDate());
            dataRow.setValue("Status_", "-2");
            dataRow.setValue("MaxRecord_", 500);
            // 建立屏幕查询表单
            VuiForm search = new VuiForm(jspPage.getContent());
            search.buffer(buff);
            search.dataRow(dataRow);
            search.action(TFrmTranAE.class.getSimpleName());
            // On phones the optional filters start hidden and use their own template; on PC they
            // can be chosen for display.
            int display = ViewDisplay.默认隐藏.ordinal();
            search.templateId(this.getClass().getSimpleName() + "_execute_search");
            if (!isPhone()) {
                display = ViewDisplay.选择显示.ordinal();
                search.templateId(this.getClass().getSimpleName() + "_execute_search_pc");
            }
            SsrFormStyleDefault style = search.defaultStyle();

            // 商品编号
            search.addBlock(new SsrFormStyleExtends().getCustomSearchButton(
                    style.getString("商品查询", "PartCode_").autofocus(true), "MaxRecord_"));

            // 单据编号
            search.addBlock(style.getString("盘点单号", "TBNo_")).display(0);

            // 日期范围选择起始时间与查询结束时间
            search.addBlock(style.getDateRange("日期范围", "TBDate_From", "TBDate_To")
                    .placeholder("yyyy-MM-dd").patten("\\d{4}-\\d{2}-\\d{2}")).display(0);

            // 部门编号
            search.addBlock(style.getCodeName("生产部门", "DeptCode_", DialogConfig.showDepartmentDialog()))
                    .display(display);
            // 操作员过滤，需要有权限
            boolean showAllCus = ShowAllCus.isOn(this);
            // The creator filter appears only for users with the ShowAllCus option.
            if (showAllCus) {
                // 操作员过滤，需要有权限
                search.addBlock(style.getCodeName("制单人员", "AppUser_", DialogConfig.showUserDialog()))
                        .display(display);
            }
            // 作废选项
            SsrBlock statusMap = search.addBlock(StatusField.get("Status_"));
            statusMap.display(display);
            // getHeadOutElseThrow throws if the option lookup fails, so the page aborts instead of
            // guessing the workflow state.
            boolean workFlowEnabled = AdminServices.TAppTBOptions.workflowEnabled.callLocal(this, DataRow.of("tb",
                    TBType.AE.name())).getHeadOutElseThrow().getBoolean("WorkFlowEnabled_");
            if (workFlowEnabled) {
                // The sign-off status is offered only when workflow is enabled for AE documents.
                statusMap.toMap("2", "签核状态");
            }

            //库存盘点来源
            FormStringField typeString = style.getString("来源", "Type_");
            // The empty code lets the search cover all sources.
            typeString.toMap("", "所有库存盘点");
            typeString.toMap("0", "停线手动盘点");
            typeString.toMap("1", "在线手动盘点");
            typeString.toMap("2", "自动异常盘点");
            typeString.toMap("3", "云仓管理盘点");
            typeString.toMap("4", "盘点报告生成");
            search.addBlock(typeString).display(display);

            search.loadConfig(this);
            search.strict(false);
            // This must run after buffer, dataRow and loadConfig are set and before the search
            // call, so dataRow carries the submitted or buffered criteria instead of only the
            // defaults.
            search.readAll(getRequest(), "submit");

            // 执行查询动作
            ServiceSign svr = StockServices.TAppTranAE.search.callLocal(this, dataRow);
            // 查询结果
            if (svr.isFail()) {
                // On failure the page shows only the message; the buffer is still closed by
                // try-with-resources.
                jspPage.setMessage(svr.message());
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();

            // Phones get card blocks and other clients get a data grid, and the two layouts must
            // show the same fields.
            if (getClient().isPhone()) {
                VuiChunk chunk = new VuiChunk(jspPage.getContent());
                chunk.dataSet(dataOut);
                chunk.strict(false);
                SsrBlockStyleDefault chunkStyle = chunk.defaultStyle();
                SsrChunkStyleCommon chunkStylecommon = new SsrChunkStyleCommon();

                //单据编号
                VuiBlock2101 block2101 = new VuiBlock2101(chunk);
                block2101.slot0(chunkStyle.getIt());
                block2101.slot1(chunkStylecommon.getTBNo(dataOut, "", "TBNo_", "Status_",
                        () -> {
                            UrlRecord url = new UrlRecord();
                            url.setSite("TFrmTranAE.modify");
                            // This reads the current record of dataOut when the link is built, so
                            // each card's link follows the row the chunk is on.
                            url.putParam("tbNo", dataOut.getString("TBNo_"));
                            return url.getUrl();
                        }));

                //日期+来源+部门
                VuiBlock3201 block3201 = new VuiBlock3201(chunk);
                block3201.slot0(chunkStyle.getString2("盘点日期", "TBDate_"));
                List<String> list = new ArrayList<>();
                list.add("停线手动盘点");
                list.add("在线手动盘点");
                list.add("自动异常盘点");
                list.add("云仓管理盘点");
                list.add("盘点报告生成");
                // The labels must keep the order of source codes 0 to 4 in the search map, so
                // reorder both together.
                block3201.slot1(chunkStyle.getNumber("来源", "Type_").toList(list));
                block3201.slot2(chunkStyle.getString2("部门名称", "DeptName"));

                //仓别+金额+印数
                VuiBlock3201 block32 = new VuiBlock3201(chunk);
                block32.slot0(chunkStyle.getString2("仓别", "WHCode_"));
                block32.slot1(chunkStylecommon.getCustomString("金额", "TOriAmount_", () -> dataOut.getDouble("TOriAmount_", -2) + ""));
                block32.slot2(chunkStylecommon.getCustomString("印数", "PrintTimes_", () -> dataOut.getDouble("PrintTimes_", -2) + ""));

                //管理号
                VuiBlock1201 block1201 = new VuiBlock1201(chunk);
                block1201.slot0(chunkStyle.getString2("管理编号", "ManageNo_"));
            } else {
                DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
                new ItField(grid);
                TBNoField tbNoField = new TBNoField(grid, "盘点单号", "TBNo_", "Status_");
                tbNoField.createUrl(
                        (data, url) -> {
                            url.setSite("TFrmTranAE.modify");
                            url.putParam("tbNo", data.getString("TBNo_"));
                        });
                new DateField(grid, "盘点日期", "TBDate_");
                //盘点来源
                RadioField typeString2 = new RadioField(grid, "来源", "Type_", 6);
                // Same order as source codes 0 to 4 in the search filter; a new source must be
                // added in all three places.
                typeString2.add("停线手动盘点", "在线手动盘点", "自动异常盘点", "云仓管理盘点", "盘点报告生成");
                new StringField(grid, "部门名称", "DeptName", 6);
                new StringField(grid, "仓别", "WHCode_", 4);
                new StringField(grid, "管理编号", "ManageNo_", 6);
                new DoubleField(grid, "印数", "PrintTimes_", 3);
                new DoubleField(grid, "金额", "TOriAmount_", 4);
                DateTimeField updateDate = new DateTimeField(grid, "更新时间", "UpdateDate_", 7);
                UserField appUser = new UserField(grid, "制单人员", "AppUser_", "AppName");
                {
                    AbstractGridLine line = grid.getLine(1);
                    new StringField(line, "", "blank");
                    new StringField(line, "备注", "Remark_");
                }
                {
                    AbstractGridLine line = grid.getLine(2);
                    new StringField(line, "", "blank");
                    new StringField(line, "签核进度", "CheckRecord", 2).setReadonly(true);
                }
                List<AbstractField> customFields = new ArrayList<>();
                customFields.add(updateDate);
                customFields.add(appUser);
                GridColumnsManager gcm = new GridColumnsManager(this, grid);
                // Column layout is stored under the key "TFrmTranAE". Only the update time and
                // creator columns are offered as custom fields, and the last argument is true only
                // when the query returned rows.
                gcm.loadFromMongo("TFrmTranAE", customFields, grid.dataSet().size() > 0);
                // A child line is told apart by whether its fields include Remark_. Any other line
                // is treated as the sign-off line, and each one is hidden when its text is empty.
                grid.setBeforeOutput(line -> {
                    if (line.getFields().toString().contains("Remark_")) {
                        line.setVisible(!"".equals(line.dataSet().getString("Remark_")));
                    } else {
                        line.setVisible(!"".equals(line.dataSet().getString("CheckRecord")));
                    }
                });

                // The first cell holds the blank spacer, so the remark cell spans the other master
                // columns: with 12 master fields, it spans 11.
                grid.getLine(1).getCell(1).setColSpan(grid.getMasterLine().getFields().size() - 1);
                grid.getLine(2).getCell(1).setColSpan(grid.getMasterLine().getFields().size());
            }

            // 工具栏
            UIToolbar toolbar = jspPage.getToolBar(this);
            // 帮助信息
            UISheetHelp helpSection = new UISheetHelp(toolbar);
            helpSection.addLine("库存盘点单");
            // 相关连接
            UISheetUrl urlSection = new UISheetUrl(toolbar);
            // Grid customising is only linked off phones, because phones show cards instead of a
            // grid.
            if (!getClient().isPhone()) {
                urlSection.addUrl().setName("表格自定义").setSite("TFrmTranAE.setExecuteCustomGrid");
            }
            if (ps.isAppend()) {
                UrlRecord url = urlSection.addUrl();
                url.setName("批次生成盘点单");
                url.setSite("TFrmTranAE.batchAppendStep1");

                UrlRecord url1 = urlSection.addUrl();
                url1.setName("库存盘点调整");
                url1.setSite("TFrmTranHA");

                UrlRecord url2 = urlSection.addUrl();
                url2.setName("盘点报告单");
                url2.setSite("TFrmTranAE.stockCheckReport");
            }
            if (ps.isOutput()) {
                // 汇出文件
                UISheetExportUrl urlExport = new UISheetExportUrl(toolbar);
                // The service id and export key let the export job rerun this same query.
                urlExport.addUrl().setName("导出XLS").setSite("TFrmTranAE.export").putParam("service",
                        svr.id()).putParam("exportKey", svr.getExportKey());
                // 汇出文件
                urlExport.addUrl().setName("批次导出XLS").setSite("TFrmTranAE.batchExport").putParam("service",
                        svr.id()).putParam("exportKey", svr.getExportKey());
                // 导入文件
                UISheetUrl urlImport = new UISheetUrl(toolbar);
                urlImport.setCaption("导入数据");
                urlImport.addUrl().setName("批次导入XLS").setSite("TFrmTranAE.batchImportExcel");
            }

            // The message is shown once and then cleared, so a reload does not repeat it.
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    // 导出文件
    public IPage export() throws WorkingException {
        // Both exports share the "TFrmTranAE" key but name different actions, so plain and batch
        // exports stay apart.
        return new ExportExcelQueue(this).export("TFrmTranAE", "TFrmTranAE.export");
    }

    //批次导出
    public IPage batchExport() throws WorkingException {
        return new ExportExcelQueue(this).export("TFrmTranAE", "TFrmTranAE.batchExport");
    }
}
