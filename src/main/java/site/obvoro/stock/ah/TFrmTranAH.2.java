package site.obvoro.stock.ah;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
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
import cn.cerc.ui.fields.OptionField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.grid.lines.AbstractGridLine;
import cn.cerc.ui.other.StrongItem;
import cn.cerc.ui.page.ExportFile;
import cn.cerc.ui.plugins.PluginsFactory;
import cn.cerc.ui.plugins.PluginsImpl;
import com.google.gson.Gson;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.ObvoroCommon;
import site.obvoro.common.admin.options.corp.EnablePackageNumInput;
import site.obvoro.common.admin.options.user.TranAutoSave;
import site.obvoro.common.core.DialogConfig;
import site.obvoro.common.core.TBType;
import site.obvoro.common.core.WorkingException;
import site.obvoro.common.core.other.CusMenus;
import site.obvoro.common.mall.ShoppingImpl;
import site.obvoro.common.oa.workflow.WorkflowConfig;
import site.obvoro.common.pdm.bo.GridColumnsManager;
import site.obvoro.common.pdm.ui.DescSpecField;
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

@Webform(module = "TStock", name = "库别调拨单", group = MenuGroupEnum.日常操作)
@Permission("stock.tran.ah")
@Component
@Scope("prototype")
@LastModified(name = "王小明", date = "2024-04-12")
public class TFrmTranAH extends CustomForm implements ShoppingForm {
    private static final Logger log = LoggerFactory.getLogger(TFrmTranAH.class);

    public interface TFrmTranAH_modifyImpl extends PluginsImpl {
        void modify_attachUrl(UISheetUrl attachUrl, ExportFile export, String encodedTbNo, String status);
    }

    @Override
    public IPage modify() throws WorkingException, DataValidateException {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmTranAH", "库别调拨单");
        header.setPageTitle("修改库别调拨单");

        boolean showNum1 = EnablePackageNumInput.isOn(this);
        boolean isPartSecurityMenu = CusMenus.isOrderMenu(this, "FrmPartSecurity");
        List<TFrmTranAH_modifyImpl> pluginsList = PluginsFactory.getPluginsList(this, TFrmTranAH_modifyImpl.class);
        CustomModifyDocument build = new CustomModifyDocument(this, jspPage) {
            @Override
            public void initScript(UIFormHorizontal search) {
                jspPage.addScriptFile("js/pur/TFrmTran_securityCode-3.js");
                jspPage.addScriptFile("js/stock/ah/TFrmTranAH_modify.js");
                int status = search.current().getInt("Status_");
                jspPage.addScriptCode(html -> {
                    html.println("page_main(%s);", status);
                    html.println("clearNearHidden();");
                    html.println("trPosition();");
                    html.println("initTran('%s');", TranAutoSave.getSecond(this));
                    html.println("initStatusImg(%s);", status);
                });
                jspPage.appendContent(html -> {
                    // 签核备注
                    html.println("<div id='checkRemarkHtml' style='display: none;'>");
                    html.println("<div style='margin-top: 2em;'>");
                    html.println("签核备注：<input id='checkRemark' name='checkRemark'");
                    html.println("placeholder='在此输入签核备注' />");
                    html.println("</div>");
                    html.println("<div style='margin: 1.5em;'>");
                    html.println("<p style='color:red;' id='checkMsg'></p>");
                    html.println("<button onclick='submitCheck(\"TFrmTranAH.check\")'>确认</button>");
                    html.println("</div>");
                    html.println("</div>");
                });
            }

            @Override
            public void initHeadFields(UIFormHorizontal search) {
                new StringField(search, "单据状态", "Status_").setHidden(true);
                new StringField(search, "调拨单号", "TBNo_").setReadonly(true);
                new DateField(search, "单据日期", "TBDate_").setDialog(DialogConfig.showDateDialog())
                        .setPlaceholder("yyyy-MM-dd")
                        .setPattern("\\d{4}-\\d{2}-\\d{2}")
                        .setRequired(true);
                if ("212011".equals(getCorpNo()) || "212016".equals(getCorpNo())) {
                    new StringField(search, "FBA编号", "ManageNo_");
                } else {
                    new StringField(search, "管理编号", "ManageNo_");
                }
                StringField colRemark = new StringField(search, "备注", "Remark_");
                if ("131001".equals(getCorpNo()))
                    colRemark.setDialog("showAHRemarkDialog").setReadonly(true);
                if ("224023".equals(getCorpNo())) {
                    CodeNameField rdCodeField = new CodeNameField(search, "收发类别", "RDCode_");
                    rdCodeField.setNameField("RDName_");
                    rdCodeField.setDialog("showReceiveDispatchDialog");
                }
                new StringField(search, "调出仓别", "SrcWHCode_").setDialog(DialogConfig.showPartStockDialog()).setReadonly(true);
                new StringField(search, "调入仓别", "TarWHCode_").setDialog(DialogConfig.showPartStockDialog()).setReadonly(true);
                new StringField(search, "终点仓", "EndWHCode_").setDialog(DialogConfig.showPartStockDialog()).setReadonly(true);
                new OptionField(search, "调拨状态", "WayStatus_")
                        .put("0", "普通").put("1", "在途").put("2", "到货").setReadonly(true);
                if ("212011".equals(getCorpNo()) || "212016".equals(getCorpNo()))
                    new StringField(search, "<a href=\"TFrmTranAH.selectLogistics\">物流公司</a>", "Logistics_").setReadonly(true);
                new UserField(search, "更新人员", "UpdateUser_", "UpdateName").setReadonly(true);
                new UserField(search, "建档人员", "AppUser_", "AppName").setReadonly(true);
            }

            @Override
            public OperaField initBodyFields(DataGrid grid, int status, OperaField fdDelete) {
                // 序号
                StringField it = new StringField(grid, "序", "It_", 2);
                it.setAlign("center");
                it.setShortName("");
                // 商品编号
                StringField col0 = new StringField(grid, "商品编号", "PartCode_", 6);
                // 品名规格，不使用简称
                DescSpecField col1 = new DescSpecField(grid, "品名规格", "PartCode_");
                col1.setShortName("");
                // 计量单位
                new StringField(grid, "单位", "Unit_", 3);
                StringField col7 = null;
                DoubleField col8 = null;
                if ("212011".equals(getCorpNo()) || "212016".equals(getCorpNo())) {
                    // FBA编号
                    col7 = new StringField(grid, "FBA编号", "ManageNo_", 6);
                    col7.setReadonly(status != 0);
                    // 在途天数
                    col8 = new DoubleField(grid, "在途天数", "WayDays_", 4);
                    col8.setReadonly(status != 0);
                }
                // 调出仓库
                StringField col2 = new StringField(grid, "调出仓别", "SrcCWCode_", 4);
                if ("912004".equals(getCorpNo()) || "131001".equals(getCorpNo())) {
                    col2.setReadonly(status != 0);
                    col2.setOnclick("selectCWCode(this)");
                    col2.getEditor().getDataField().add("PartCode_");
                }
                // 生产批号
                StringField col9 = new StringField(grid, "批号", "LotNo_", 6);
                // 调出库存
                DoubleField col3 = new DoubleField(grid, "调出仓库存", "Stock_", 5);
                // 调入仓别
                StringField col4 = new StringField(grid, "调入仓别", "TarCWCode_", 4);
                // 调入件数
                DoubleField col5 = new DoubleField(grid, "调入件数", "Num1_", 4);
                col5.getEditor().setOnUpdate("onGridEdit()");
                col5.setReadonly(status != 0 || !showNum1);
                // 包装量
                DoubleField col11 = new DoubleField(grid, "包装量", "Rate1_", 0);
                DoubleField col6 = new DoubleField(grid, "调入数量", "Num_", 4);
                col6.getEditor().setOnUpdate("onGridEdit()");
                col6.setReadonly(status != 0);
                // 显示出修改按钮
                OperaField opera = new OperaField(grid);
                opera.setName("查看");
                if (status == 0)
                    grid.addComponent(fdDelete);
                OperaField opera2 = new OperaField(grid);
                opera2.setWidth(3);
                opera2.setField("opera2");
                opera2.setValue("备注");
                opera2.setName("备注");
                opera2.setShortName("");
                opera2.createUrl((record, url) -> {
                    url.setSite(String.format("javascript:displaySwitchID('tr%d_1')",
                            record.dataSet().recNo()));
                });
                AbstractGridLine line1 = grid.getLine(1);
                new StringField(line1, "", "blank");
                StringField col12 = new StringField(line1, "备注", "Remark_", 2);
                col12.setReadonly(status != 0);
                // 让它占满整行
                line1.getCell(1).setColSpan(grid.getMasterLine().getFields().size() - 1);
                OperaField fdScan = null;
                if (isPartSecurityMenu) {
                    fdScan = new OperaField(grid);
                    fdScan.setField("opera3");
                    fdScan.setValue("扫描");
                    fdScan.setShortName("");
                    fdScan.createUrl((record, url) -> url
                            .setSite("javascript:scanSecurityCode('TFrmTranAH.securityCode','%s','%s','%s','','%s','%s')",
                                    record.getString("TBNo_"), record.getString("It_"), status, record.getString("PartCode_"), record.getString("SrcCWCode_")));
                }
                OperaField operaCopy = null;
                if ("212011".equals(getCorpNo()) || "212016".equals(getCorpNo())) {
                    operaCopy = new OperaField(grid);
                    operaCopy.setField("opera4")
                            .setValue("复制")
                            .setShortName("");
                    operaCopy.createUrl((record, url) -> {
                        if (status == 0) {
                            url.setSite("TFrmTranAH.copyItem")
                                    .putParam("tbNo", record.getString("TBNo_"))
                                    .putParam("it", record.getString("It_"));
                        }
                    });
                }
                if (TFrmTranAH.this.getClient().isPhone()) {
                    if (status == 0)
                        grid.addLine().addItem(it, col1, opera, fdDelete, fdScan);
                    else
                        grid.addLine().addItem(it, col1);
                    grid.addLine().addItem(col2, col3).setTable(true);
                    grid.addLine().addItem(col4, col5).setTable(true);
                    grid.addLine().addItem(col6, col11).setTable(true);
                    col5.createText((record, html) -> {
                        String input = "<input type='text' role='%s' value='%s' style='width: 5em' onclick='this.select()' oninput='onGridEdit_phone(this)'/>";
                        html.println(input, col5.getField(), record.getString(col5.getField()));
                    });
                    col6.createText((record, html) -> {
                        String input = "<input type='text' role='%s' value='%s' style='width: 5em' onclick='this.select()' data-num_='%s' oninput='onGridEdit_phone(this)'/>";
                        Map<String, String> map = new HashMap<>();
                        map.put("It_", record.getString("It_"));
                        map.put("Rate1_", record.getString("Rate1_"));
                        map.put("Remark_", record.getString("Remark_"));
                        html.println(input, col6.getField(), record.getString(col6.getField()), new Gson().toJson(map));
                    });
                    grid.addLine().addItem(col9, col7).setTable(true);
                } else {
                    List<AbstractField> items = new ArrayList<>();
                    // 放置物料编号
                    items.add(col0);
                    // 放置批号
                    items.add(col9);

                    GridColumnsManager gcm = new GridColumnsManager(this, grid);
                    gcm.loadFromMongo("TFrmTranAH.modify", items, grid.dataSet().size() > 0);

                    // 备注为空时隐藏备注行
                    grid.setBeforeOutput(line -> line.setVisible(!"".equals(line.dataSet().getString("Remark_"))));
                }
                return opera;
            }

            @Override
            public void initBottom(UIFooter footer, int status) {
                if (status == 0) {
                    PassportRecord ps = new PassportRecord(this, "stock.tran.ah");
                    if (ps.isAppend()) {
                        footer.addButton("增加", "TFrmTranAH.selectProduct");
                        if (TFrmTranAH.this.getClient().isPhone()) {
                            footer.addButton("扫描", "TWebScanBarcode?show=true");
                        }
                    }
                }
                String tbNo = dataOut().head().getString("TBNo_");
                String flowIt = getRequest().getParameter("flowIt");
                if (status == 2)
                    WorkflowConfig.addWorkflowButton(this, tbNo, flowIt, footer, null, "TFrmTranAH.check");
            }

            @Override
            public void initHeadInfo(UIToolbar toolbar, DataSet dataOut) {
                UISheetHelp section1 = new UISheetHelp(toolbar);
                section1.addLine("维护库别调拨单");
            }

            @Override
            public void initDataTotal(UISheetLine section, DataSet dataOut) {
                double totalNum = 0;
                dataOut.first();
                while (dataOut.fetch()) {
                    totalNum += dataOut.getDouble("Num_");
                }
                new StrongItem(section).setName("调入数量").setValue(totalNum).setId("totalNum");
            }

            @Override
            public void initLinkOpera(UIToolbar toolbar, DataSet dataOut, MemoryBuffer buff) {
                int status = dataOut.head().getInt("Status_");
                String tbNo = dataOut().head().getString("TBNo_");
                // 功能附加网址
                if (status == 0) {
                    UISheetUrl section2 = new UISheetUrl(toolbar);
                    UrlRecord url1 = section2.addUrl();
                    url1.setName("订货单导入");
                    url1.setSite("TFrmTranAH.selectODToAH");
                    UrlRecord url2 = section2.addUrl();
                    url2.setName("零售单导入");
                    url2.setSite("TFrmTranAH.selectBEToAH");
                    UrlRecord url7 = section2.addUrl();
                    url7.setName("销售单导入");
                    url7.setSite("TFrmTranAH.selectBCToAH");
                    UrlRecord url3 = section2.addUrl();
                    url3.setName("重取账面库存");
                    url3.setSite("TFrmTranAH.updateStock");
                    UrlRecord url4 = section2.addUrl();
                    url4.setName("导入调出仓别数据");
                    url4.setSite("TFrmTranAH.appendSrc");
                    UrlRecord url = section2.addUrl();
                    url.setName("安全库存预警导入");
                    url.setSite("TSchSafeStock");
                    url.putParam("tb", TBType.AH.name());
                    url.putParam("resultUrl", "TFrmTranAH.modify");
                    url.putParam("resultName", "修改库别调拨单");
                    url.setTarget("_blank");
                    UrlRecord url5 = section2.addUrl();
                    url5.setName("从Excel导入");
                    url5.setSite("TFrmTranAH.importExcel");
                    UrlRecord url6 = section2.addUrl();
                    url6.setName("表格自定义");
                    url6.setSite("TFrmTranAH.setCustomerGrid");
                    section2.addUrl().setName("增加批号商品")
                            .setSite("TFrmTranAH.importLotNo")
                            .putParam("tbNo", tbNo);
                }
                UISheetUrl section3 = new UISheetUrl(toolbar);
                String srcWHCode = dataOut.head().getString("SrcWHCode_");
                String tarWHCode = dataOut.head().getString("TarWHCode_");
                try {
                    if ((status == 1 || status == 3) && ObvoroCommon.checkCwCodeRepair(this, srcWHCode))
                        section3.addUrl().setName("查看出库申请单").setSite("TFrmTranAH.searchOW");
                    if ((status == 1 || status == 4) && ObvoroCommon.checkCwCodeRepair(this, tarWHCode))
                        section3.addUrl().setName("查看入库申请单").setSite("TFrmTranAH.searchIW");
                } catch (Exception e) {
                    log.error(e.getMessage(), e);
                }
                if (status == 2)
                    section3.addUrl().setName("查看签核记录")
                            .setSite(String.format("javascript:showFlowRecord('%s')", tbNo));
            }

            @Override
            public void initExportFile(UISheetExportUrl section, DataRow head, String tbNo, ExportFile export) {
                UrlRecord url = section.addUrl();
                url.setName("导出到Excel");
                url.setSite("TFrmTranAH.export");
                url.putParam("service", getServiceDownload());
                url.putParam("exportKey", getServiceDownloadExportKey());
            }

            @Override
            public void initPrintReport(UISheetUrl section, DataRow head, String tbNo, ExportFile export) {
                String status = head.getString("Status_");
                UrlRecord url = section.addUrl();
                url.setName("打印调拨单");
                url.setSite("TFrmTranAH.sendPrint");
                url.putParam("tbNo", tbNo);
                url.putParam("service", export.getService());
                url.putParam("key", export.getKey());
                url.putParam("tbNo", tbNo);
                url.putParam("status", status);
                url.putParam("class", "TExportTranAH");
                // 自定义打印
                url.putParam("printClassName", "TRptTranAH");
                pluginsList.forEach(plugin -> plugin.modify_attachUrl(section, export, tbNo, status));
            }

            @Override
            public void updateBuffer(MemoryBuffer buff, DataSet dataOut) {
                DataRow head = dataOut.head();
                buff.setValue("srcWHCode", head.getString("SrcWHCode_"));
                String tbNo = head.getString("TBNo_");
                int status = head.getInt("Status_");
                ShoppingImpl shop = Application.getBean(this, ShoppingImpl.class);
                if (status == 0)
                    shop.write(TBType.AH, tbNo, dataOut.size());
                else
                    shop.delete(TBType.AH, tbNo);
            }
        };
        build.setFormId("TFrmTranAH");
        build.setFormName("库别调拨单");
        build.setServiceDownload("TAppTranAH.download");
        build.setServiceModify("TAppTranAH.modify");
        build.setServiceUpdateStatus("TAppTranAH.update_status");
        build.setServiceWorkFlowStatus("TAppTranAH.updateFlowH_B");
        build.execute();
        return jspPage;
    }
}
