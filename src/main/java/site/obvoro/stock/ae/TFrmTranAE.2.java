package site.obvoro.stock.ae;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.LastModified;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.PassportRecord;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.fields.CodeNameField;
import cn.cerc.ui.fields.DateField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.grid.lines.AbstractGridLine;
import cn.cerc.ui.other.StrongItem;
import cn.cerc.ui.page.ExportFile;
import cn.cerc.ui.ssr.block.SsrBlockStyleDefault;
import cn.cerc.ui.ssr.block.VuiBlock2201;
import cn.cerc.ui.ssr.block.VuiBlock310101;
import cn.cerc.ui.ssr.block.VuiBlock3201;
import cn.cerc.ui.ssr.block.VuiChunk;
import java.util.ArrayList;
import java.util.List;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import site.obvoro.common.admin.bo.ReportOptions;
import site.obvoro.common.admin.entity.TUserUPControl;
import site.obvoro.common.admin.options.corp.EnableTranDetailCW;
import site.obvoro.common.admin.options.user.TranAutoSave;
import site.obvoro.common.collector.CollectorUtils;
import site.obvoro.common.collector.entity.CollectorProjectEntity;
import site.obvoro.common.core.DialogConfig;
import site.obvoro.common.core.TBType;
import site.obvoro.common.core.WorkingException;
import site.obvoro.common.finance.FinanceTools;
import site.obvoro.common.mall.ShoppingImpl;
import site.obvoro.common.oa.workflow.WorkflowConfig;
import site.obvoro.common.pdm.bo.GridColumnsManager;
import site.obvoro.common.pdm.ui.DescSpecField;
import site.obvoro.common.plugins.CorpConfig;
import site.obvoro.common.stock.entity.TWHControl;
import site.obvoro.common.trade.purchase.ShoppingForm;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.CustomModifyDocument;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.UserField;
import site.obvoro.common.ui.parts.UIFooter;
import site.obvoro.common.ui.parts.UIFormHorizontal;
import site.obvoro.common.ui.parts.UIHeader;
import site.obvoro.common.ui.parts.UISheetExportUrl;
import site.obvoro.common.ui.parts.UISheetHelp;
import site.obvoro.common.ui.parts.UISheetLine;
import site.obvoro.common.ui.parts.UISheetUrl;
import site.obvoro.common.ui.parts.UIToolbar;
import site.obvoro.common.ui.style.SsrChunkStyleCommon;

@Webform(module = "TStock", name = "库存盘点单", group = MenuGroupEnum.日常操作)
@Permission(value = "stock.tran.ha")
@Component
@Scope("prototype")
@LastModified(name = "王华", date = "2024-01-23")
public class TFrmTranAE extends CustomForm implements ShoppingForm {

    /**
     * This builds the edit page for one stock-count document. Status 0 is entry and 2 is waiting
     * for sign-off. Which buttons, links and editable columns appear depends on the status, the
     * user's price rights and the client type.
     */
    public IPage modify() throws WorkingException, DataValidateException {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmTranAE", "库存盘点单");
        // 取得总金额的显示权限
        ReportOptions report = new ReportOptions(this);
        // This decides whether unit prices and amounts are hidden, read-only or editable for the
        // current user.
        TUserUPControl showInUP = report.getShowInUP();
        // 是否启用单身仓别
        boolean cwctrl = EnableTranDetailCW.isOn(this);
        // 文档
        CustomModifyDocument build = new CustomModifyDocument(this, jspPage) {

            @Override
            public void initScript(UIFormHorizontal search) {
                jspPage.addScriptFile("js/stock/ae/TFrmTranAE_modify.js");
                DataRow current = search.current();
                int status = current.getInt("Status_");
                // 向页面添加 js 脚本
                jspPage.addScriptCode((html) -> {
                    // The document status is passed to the page script, which sets up the page for
                    // that state.
                    html.println("page_main(%s);", status);
                    html.println("clearNearHidden();");
                    html.println("trPosition();");
                    // The auto-save interval comes from the user's TranAutoSave option.
                    html.println("initTran('%s');", TranAutoSave.getSecond(this));
                });
                // This is a hidden block holding the sign-off remark input. Its confirm button
                // submits to TFrmTranAE.check.
                jspPage.appendContent((html) -> {
                    html.println("<div id='checkRemarkHtml' style='display: none;'>");
                    html.println("<div style='margin-top: 2em;'>");
                    html.println("签核备注：<input id='checkRemark' name='checkRemark'");
                    html.println("placeholder='在此输入签核备注' />");
                    html.println("</div>");
                    html.println("<div style='margin: 1.5em;'>");
                    html.println("<p style='color:red;' id='checkMsg'></p>");
                    html.println("<button onclick='submitCheck(\"TFrmTranAE.check\")'>确认</button>");
                    html.println("</div>");
                    html.println("</div>");
                });
            }

            @Override
            public void initHeadFields(UIFormHorizontal search) {
                // The status is kept as a hidden field so the page script can read it.
                new StringField(search, "单据状态", "Status_").setHidden(true);
                new StringField(search, "盘点单号", "TBNo_").setReadonly(true);
                new DateField(search, "单据日期", "TBDate_")
                        .setDialog(DialogConfig.showDateDialog())
                        .setPlaceholder("yyyy-MM-dd")
                        .setPattern("\\d{4}-\\d{2}-\\d{2}")
                        .setRequired(true);
                new CodeNameField(search, "部门名称", "DeptCode_")
                        .setNameField("DeptName")
                        .setReadonly(true);
                new StringField(search, "存储仓别", "WHCode_")
                        .setDialog(DialogConfig.showPartStockDialog())
                        .setReadonly(true);
                // The total amount field is only added when prices are not hidden for this user.
                if (showInUP != TUserUPControl.upHide) {
                    new DoubleField(search, "总金额", "TOriAmount_")
                            .setReadonly(true);
                }
                new StringField(search, "管理编号", "ManageNo_");
                StringField colRemark = new StringField(search, "备注", "Remark_");
                // Only for this company number, the remark is filled through a dialog and cannot
                // be typed in.
                if ("131001".equals(getCorpNo())) {
                    colRemark.setDialog("showAERemarkDialog").setReadonly(true);
                }
                new UserField(search, "更新人员", "UpdateUser_", "UpdateName")
                        .setReadonly(true);
                new UserField(search, "建档人员", "AppUser_", "AppName")
                        .setReadonly(true);
            }

            @Override
            public OperaField initBodyFields(DataGrid grid, int status, OperaField fdDelete) {
                // Phones get a card layout built from VuiChunk blocks. Other clients get the
                // editable grid below.
                if (TFrmTranAE.this.getClient().isPhone()) {
                    DataSet dataOut = grid.dataSet();
                    VuiChunk chunk = new VuiChunk(jspPage.getContent());
                    chunk.dataSet(dataOut);
                    chunk.strict(false);
                    // 预置通用样式
                    SsrBlockStyleDefault chunkStyle = chunk.defaultStyle();
                    // 定制专属样式
                    SsrChunkStyleCommon chunkStyle2 = new SsrChunkStyleCommon();
                    // block0
                    VuiBlock310101 block = new VuiBlock310101(chunk);
                    block.slot0(chunkStyle.getIt());
                    block.slot1(chunkStyle2.getDescSpecField(dataOut, "", "descSpec", "PartCode_"));
                    // The view and delete links on each card exist only in entry status.
                    if (status == 0) {
                        block.slot2(chunkStyle2.getCustomString("", "opera_", () -> {
                            // 按钮：查看明细
                            UrlRecord url = new UrlRecord();
                            url.setSite("TFrmTranAE.modifyBody");
                            url.putParam("tbNo", dataOut.getString("TBNo_"));
                            url.putParam("it", dataOut.getString("It_"));
                            // 按钮：删除当前明细
                            UrlRecord delUrl = new UrlRecord();
                            // It_ is written unquoted into the script call, so it is read as a
                            // number.
                            delUrl.setSite(String.format("javascript:deleteAlter('TFrmTranAE.deleteBody',%s)"
                                    , dataOut.getInt("It_")));
                            // 显示
                            return String.format("<a href=\"%s\" style=\"margin-right: 0.5rem;\">内容</a> <a href=\"%s\">删除</a>"
                                    , url.getUrl()
                                    , delUrl.getUrl());
                        }));
                    }
                    // block1
                    VuiBlock3201 block1 = new VuiBlock3201(chunk);
                    block1.slot0(chunkStyle.getString2("单位", "Unit_"));
                    block1.slot1(chunkStyle2.getCustomString("账面库存", "CurStock_", () -> {
                        return "" + dataOut.getDouble("CurStock_", -2);
                    }));
                    block1.slot2(chunkStyle2.getCustomString("实际库存", "NewStock_", () -> {
                        return "" + dataOut.getDouble("NewStock_", -2);
                    }));
                    // block2
                    VuiBlock3201 block2 = new VuiBlock3201(chunk);
                    block2.slot0(chunkStyle.getString2("批号", "LotNo_"));
                    block2.slot1(chunkStyle2.getCustomString("盈亏数量", "Num_", () -> {
                        return "" + dataOut.getDouble("Num_", -2);
                    }));
                    block2.slot2(chunkStyle2.getCustomString("成本单价", "OriUP_", () -> {
                        return "" + dataOut.getDouble("OriUP_", -2);
                    }));
                    // block3
                    VuiBlock2201 block3 = new VuiBlock2201(chunk);
                    block3.slot0(chunkStyle2.getCustomString("成本金额", "OriAmount_", () -> {
                        return "" + dataOut.getDouble("OriAmount_", -2);
                    }));
                    // The storage slot is shown only when the company setting is on. The block
                    // then uses a 1:2 ratio.
                    if (CorpConfig.showPartDefaultCW(this)) {
                        block3.slot1(chunkStyle.getString2("储位", "DefaultCW_"));
                        block3.ratio(1, 2);
                    }
                    // The chunk was bound to dataOut before this line, so the cards still show
                    // every row. The grid gets an empty DataSet so it renders no rows of its own
                    // on a phone.
                    grid.setDataSet(new DataSet());
                } else {
                    StringField it = new StringField(grid, "序", "It_", 2);
                    it.setAlign("center");
                    StringField col11 = new StringField(grid, "料品编号", "PartCode_", 6);
                    new DescSpecField(grid, "品名规格", "PartCode_");
                    new StringField(grid, "单位", "Unit_", 3);
                    StringField col9 = new StringField(grid, "批号", "LotNo_", 6);
                    // Lot number, storage slot, actual stock and remark are editable only in entry
                    // status (0).
                    col9.setReadonly(status != 0);
                    // The UseLotNo column carries the flag that decides whether the copy link
                    // below is active.
                    new StringField(grid, "UseLotNo", "UseLotNo");
                    StringField col10 = new StringField(grid, "储位", "DefaultCW_", 4);
                    col10.setReadonly(status != 0);
                    StringField col3 = null;
                    if (cwctrl && !jspPage.getForm().getClient().isPhone()) {
                        col3 = new StringField(grid, "仓别", "CWCode_", 4);
                        col3.setOnclick("selectCWCode(this)");
                        // The part code is sent with the warehouse editor's data, so the warehouse
                        // picker knows which item the line holds.
                        col3.getEditor().getDataField().add("PartCode_");
                        col3.getEditor().setOnUpdate("onGridEdit()");
                        // 仓别由单身控制且处于录入状态时，才可修改行子项的仓别
                        boolean readonly = TWHControl.getWHControl(this) == TWHControl.whcBody && status == 0 ? true : false;
                        col3.setReadonly(!readonly);
                    }
                    DoubleField col4 = new DoubleField(grid, "账面库存", "CurStock_", 4);
                    col4.setReadonly(true);
                    DoubleField col5 = new DoubleField(grid, "实际库存", "NewStock_", 4);
                    // Editing actual stock or unit price triggers onGridEdit in the page script.
                    col5.getEditor().setOnUpdate("onGridEdit()");
                    col5.setReadonly(status != 0);
                    new DoubleField(grid, "盈亏数量", "Num_", 4);
                    DoubleField col7 = new DoubleField(grid, "成本单价", "OriUP_", 4);
                    col7.getEditor().setOnUpdate("onGridEdit()");
                    // The unit price is editable only in entry status and only for users with
                    // read-write price rights.
                    col7.setReadonly(status != 0 || showInUP != TUserUPControl.upReadWrite);
                    DoubleField col8 = new DoubleField(grid, "成本金额", "OriAmount_", 4);
                    // A width of 0 hides the unit price and amount columns from users whose price
                    // display is hidden. The columns still exist in the grid.
                    if (showInUP == TUserUPControl.upHide) {
                        col7.setWidth(0);
                        col8.setWidth(0);
                    }
                    // 操作栏 ===========
                    // 查看当前明细
                    OperaField opera = new OperaField(grid);
                    opera.setField("oprea1").setName("查看");
                    opera.setWidth(3);
                    opera.createUrl((record, url) -> {
                        url.setSite("TFrmTranAE.modifyBody");
                        url.putParam("tbNo", record.getString("TBNo_"));
                        url.putParam("it", record.getString("It_"));
                    });
                    // 当前明细删除按钮
                    if (status == 0) {
                        // The delete column is added only in entry status.
                        grid.addComponent(fdDelete);
                    }
                    // 添加备注
                    OperaField opera2 = new OperaField(grid);
                    opera2.setWidth(3);
                    opera2.setField("opera2");
                    opera2.setValue("备注");
                    opera2.setName("备注");
                    opera2.setShortName("");
                    opera2.createUrl((record, url) -> {
                        // This toggles the remark line of the same record. The id uses the
                        // record's recNo, so record 3 toggles 'tr3_1'.
                        url.setSite(String.format("javascript:displaySwitchID('tr%d_1')"
                                , record.dataSet().recNo()));
                    });
                    AbstractGridLine line1 = grid.getLine(1);
                    // 添加空列，与首张的行子项对齐
                    new StringField(line1, "", "")
                            .createText((record, html) -> {
                                ;
                            });
                    StringField col12 = new StringField(line1, "备注", "Remark_", 2);
                    col12.setReadonly(status != 0);
                    // 修改Remark的宽度
                    line1.getCell(1).setColSpan(grid.getMasterLine().getFields().size() - 1);
                    OperaField opera3 = new OperaField(grid);
                    opera3.setField("opera3")
                            .setValue("复制");
                    opera3.setName("操作")
                            .setShortName("");
                    opera3.createText((record, html) -> {
                        // Only items that use lot numbers get a working copy link. Other rows show
                        // the same word as plain text.
                        if (record.getBoolean("UseLotNo")) {
                            // 按钮：复制
                            html.print("<a href=\"TFrmTranAE.copyBody?tbNo=%s&it=%s\">复制</a>"
                                    , record.getString("TBNo_")
                                    , record.getString("It_"));
                        } else {
                            html.print("复制");
                        }
                    });
                    // 备注 展开控制
                    grid.setBeforeOutput((AbstractGridLine line) -> {
                        // 条件:有备注显示，无不显示
                        line.setVisible(!"".equals(line.dataSet().getString("Remark_")));
                    });
                    // These fields are handed to the column manager together. The storage slot
                    // column joins only when the default-slot setting is off.
                    List<AbstractField> item = new ArrayList<>();
                    item.add(opera3);
                    item.add(col9);
                    item.add(col11);
                    if (!CorpConfig.showPartDefaultCW(this)) {
                        item.add(col10);
                    }
                    GridColumnsManager gcm = new GridColumnsManager(this, grid);
                    // Saved column settings are stored under the key "TFrmTranAE.modify". The last
                    // argument is true only when the grid already has rows.
                    gcm.loadFromMongo("TFrmTranAE.modify", item, grid.dataSet().size() > 0);
                }
                // The delete column is added to the grid directly above, so nothing is returned
                // here.
                return null;
            }

            @Override
            public void initBottom(UIFooter footer, int status) {
                // 显示状态为录入时，才有增加按钮
                if (status == 0) {
                    // The add and scan buttons need append rights on the same permission the form
                    // itself is declared with.
                    PassportRecord ps = new PassportRecord(this, "stock.tran.ha");
                    if (ps.isAppend()) {
                        footer.addButton("增加", "TFrmTranAE.selectProduct");
                        footer.addButton("扫描", "TWebScanBarcode");
                    }
                }
                // 显示状态为等待签核时，有签核按钮
                String tbNo = dataOut().head().getString("TBNo_");
                // The flowIt request parameter is passed on to the sign-off button as it arrives.
                String flowIt = getRequest().getParameter("flowIt");
                // 有签核界面：等待签核时显示
                if (status == 2) {
                    WorkflowConfig.addWorkflowButton(this, tbNo, flowIt, footer, null, "TFrmTranAE.check");
                }
            }

            @Override
            public void initHeadInfo(UIToolbar toolbar, DataSet dataOut) {
                UISheetHelp section1 = new UISheetHelp(toolbar);
                // Example: a book stock of 10 with an actual count of 7 gives a gain/loss of -3.
                section1.addLine("盈亏数量 = 实际库存 - 账面库存");
                section1.addLine("");
                section1.addLine("");
            }

            @Override
            public void initDataTotal(UISheetLine section, DataSet dataOut) {
                double totalNum = 0.00d;
                double totalAmount = 0.00d;
                // The cursor is reset before fetching so the totals cover every row. For example,
                // Num_ values of 3 and -5 give a total of -2.
                dataOut.first();
                while (dataOut.fetch()) {
                    totalNum = totalNum + dataOut.getDouble("Num_");
                    totalAmount = totalAmount + dataOut.getDouble("OriAmount_");
                }
                // 盈亏数量
                new StrongItem(section)
                        .setName("盈亏数量").setValue(totalNum).setId("totalNum");
                // 成本金额
                new StrongItem(section)
                        .setName("成本金额").setValue(totalAmount).setId("totalAmount");
            }

            @Override
            public void initLinkOpera(UIToolbar toolbar, DataSet dataOut, MemoryBuffer buff) {
                int status = dataOut.head().getInt("Status_");
                String tbNo = dataOut.head().getString("TBNo_");
                UISheetUrl section3 = new UISheetUrl(toolbar);
                // 仅限录入时有以下操作
                if (status == 0) {
                    UrlRecord url1 = section3.addUrl();
                    url1.setName("从历史盘点单添加");
                    url1.setSite("TFrmTranAE.searchHistory");
                    // 不为空的情况下有“重取账面库存”操作按钮
                    if (!dataOut.eof()) {
                        UrlRecord url3 = section3.addUrl();
                        url3.setName("重取账面库存");
                        url3.setSite("TFrmTranAE.reGetCurStock");
                        UrlRecord url4 = section3.addUrl();
                        url4.setName("更新商品单价");
                        url4.setSite("TFrmTranAE.reGetOriUP");
                    }
                    UrlRecord url4 = section3.addUrl();
                    url4.setSite("TFrmTranAE.importFromExcel");
                    url4.setName("从Excel导入");
                    url4.putParam("tbNo", tbNo);
                    // Grid customisation is not offered on phones, where rows are shown as cards
                    // instead of a grid.
                    if (!TFrmTranAE.this.getClient().isPhone()) {
                        section3.addUrl()
                                .setName("表格自定义")
                                .setSite("TFrmTranAE.setExecuteCustomGridModify");
                    }
                    UrlRecord url3 = section3.addUrl();
                    url3.setName("批次导入商品");
                    url3.setSite("TFrmTranAE.importExcel");
                    section3.addUrl()
                            .setName("增加批号商品")
                            .setSite("TFrmTranAE.importLotNo")
                            .putParam("tbNo", tbNo);
                    section3.addUrl()
                            .setName("导入批号商品")
                            .setSite("TFrmTranAE.importLotNoExcel")
                            .putParam("tbNo", tbNo);
                    // 采集器二维码
                    CollectorUtils.buildCollectorQRCode(this, section3, dataOut, CollectorProjectEntity.CollectorTypeEnum.复核,
                            CollectorProjectEntity.CollectorObjTypeEnum.盘点单, "TFrmTranAE.modify");
                    section3.addUrl()
                            .setName("从采集器导入")
                            .setSite("FrmCollector.collectorProject")
                            .putParam("tbNo", tbNo)
                            .putParam("tb", TBType.AE.name())
                            .putParam("leftUrl", "TFrmTranAE.modify");
                }
                PassportRecord ps = new PassportRecord(this, "acc.data.input");
                // Voucher links appear only in status 1, and only to users with execute rights on
                // accounting input.
                if (status == 1 && ps.isExecute()) {
                    String accNo = dataOut.head().getString("ToAccNo_");
                    // 若会计凭证字段为空，显示生成会计凭证按钮
                    if (Utils.isEmpty(accNo)) {
                        FastDate tbDate = dataOut.head().getFastDate("TBDate_");
                        UrlRecord url3 = FinanceTools.FrmSourceRecordsUrl(TBType.AE.name(), tbNo, tbDate, tbDate);
                        section3.addUrl(url3);
                    } else {
                        UrlRecord url3 = section3.addUrl();
                        url3.setName("查看会计凭证");
                        url3.setSite("TFrmAccBook.modify");
                        // The voucher page is opened with "-1" appended to the stored number, so
                        // "AB1" becomes "AB1-1".
                        url3.putParam("tbNo", String.format("%s-1", accNo));
                        url3.setTarget("TFrmAccBook.modify");
                    }
                }
                UISheetUrl section1 = new UISheetUrl(toolbar);
                // 等待签核时显示签核记录
                if (status == 2) {
                    section1.addUrl()
                            .setName("查看签核记录")
                            .setSite(String.format("javascript:showFlowRecord('%s')", tbNo));
                }
            }

            @Override
            public void initExportFile(UISheetExportUrl section, DataRow head, String tbNo, ExportFile export) {
                UrlRecord url2 = section.addUrl();
                url2.setName("批次导出商品");
                url2.setSite("TFrmTranAE.exportExcel");
                url2.putParam("service", getServiceDownload());
                url2.putParam("exportKey", getServiceDownloadExportKey());
            }

            @Override
            public void initPrintReport(UISheetUrl section, DataRow head, String tbNo, ExportFile export) {
                // 发送打印
                UrlRecord url1 = section.addUrl();
                url1.setName("打印盘点单");
                url1.setSite("TFrmTranAE.sendPrint");
                // The print request carries the export service and key together with the document
                // number and status.
                url1.putParam("service", export.getService());
                url1.putParam("key", export.getKey());
                url1.putParam("tbNo", tbNo);
                url1.putParam("status", head.getString("Status_"));
                url1.putParam("class", "TExportTranAE");
                url1.putParam("printClassName", "TRptTranAE");
            }

            @Override
            public void updateBuffer(MemoryBuffer buff, DataSet dataOut) {
                DataRow head = dataOut.head();
                // The head warehouse code is kept in the buffer under cwCode.
                buff.setValue("cwCode", head.getString("WHCode_"));
                String tbNo = head.getString("TBNo_");
                int status = head.getInt("Status_");
                ShoppingImpl shop = Application.getBean(this, ShoppingImpl.class);
                // 写最新用户使用缓存 仅录入状态需要写
                if (status == 0) {
                    shop.write(TBType.AE, tbNo, dataOut.size());
                } else {
                    shop.delete(TBType.AE, tbNo);
                }
            }
        };
        // 文档参数
        build.setFormId("TFrmTranAE");
        build.setFormName("盘点单");
        build.setServiceDownload("TAppTranAE.download");
        build.setServiceModify("TAppTranAE.modify");
        build.setServiceUpdateStatus("TAppTranAE.update_status");
        build.setServiceWorkFlowStatus("TAppTranAE.updateFlowH_B");
        build.execute();
        return jspPage;
    }
}
