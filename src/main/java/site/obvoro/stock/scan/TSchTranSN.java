/*
 * Builds the search page for packing slips (scan stock-preparation records). A search form is
 * prefilled with a slip-number pattern and the current month, filled from the request, and passed
 * to the local search service. The resulting rows are bound to a grid whose slip numbers link to
 * the edit page. The form is tied to a per-user memory buffer keyed by the form name, which also
 * holds a message that is shown once and then cleared. Warehouse options come from a separate
 * warehouse-list service, and an export link passes the search call's id and export key on to
 * exportList.
 */
package site.obvoro.stock.scan;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.core.ViewDisplay;
import cn.cerc.ui.fields.DateField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ExpendField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.RadioField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.core.BufferType;
import site.obvoro.common.core.DialogConfig;
import site.obvoro.common.core.WorkingException;
import site.obvoro.common.core.excel.ExportExcelQueue;
import site.obvoro.common.crm.ui.CusField;
import site.obvoro.common.stock.StockServices;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.UINoData;
import site.obvoro.common.ui.parts.UIHeader;
import site.obvoro.common.ui.parts.UISheetExportUrl;
import site.obvoro.common.ui.parts.UISheetHelp;
import site.obvoro.common.ui.parts.UIToolbar;
import site.obvoro.common.ui.style.SsrFormStyleExtends;

@Webform(module = "TStock", name = "扫描装箱查询", group = MenuGroupEnum.选购菜单)
@Permission("sell.stock.out.scanner")
@Component
@Scope("prototype")
public class TSchTranSN extends CustomForm {
    /**
     * Builds the page in a fixed order: help text, search form, service call, grid, export link,
     * buffered message. A failed search returns early with only the message, so no grid and no
     * export link are added.
     */
    public IPage execute() throws Exception {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.setPageTitle("扫描装箱查询");
        UIToolbar toolbar = jspPage.getToolBar(this);

        UISheetHelp section1 = new UISheetHelp(toolbar);
        section1.addLine("扫描装箱查询");
        section1.addLine("销售单号，收货地址，物流信息等请点击展开显示");

        // The buffer is opened in try-with-resources, so it is closed however the page ends,
        // including on the early return. Its key combines the user code with the form name, so
        // each user keeps separate state for this page.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TSchTranSN")) {
            jspPage.addScriptCode(html -> {
                html.print("clearNearHidden();");
                html.print("trCheck();");
            });

            VuiForm search = new VuiForm(jspPage.getContent());

            DataRow dataIn = new DataRow();
            search.action("TSchTranSN").buffer(buff).dataRow(dataIn).strict(false);
            // Phones start with the secondary filters (customer, warehouse, status) hidden. Other
            // clients make them selectable and use a separate template id, so the two layouts can
            // be configured apart.
            int display = ViewDisplay.默认隐藏.ordinal();
            search.templateId(this.getClass().getSimpleName() + "_execute_search");
            // 如果不用手机户，我们直接就显示出来
            if (!isPhone()) {
                display = ViewDisplay.选择显示.ordinal();
                search.templateId(this.getClass().getSimpleName() + "_execute_search_pc");
            }

            SsrFormStyleDefault formStyle = search.defaultStyle();
            // 备货日期默认按本月来查找
            dataIn.setValue("TBNo_", "SN*")
                    .setValue("TBDate_From", new Datetime().toMonthBof().getDate())
                    .setValue("TBDate_To", new Datetime().toMonthEof().getDate());
            search.addBlock(
                    new SsrFormStyleExtends().getCustomSearchButton(formStyle.getString("备货单号", "TBNo_").autofocus(true))
            );
            search.addBlock(
                    formStyle.getDateRange("单号起始", "TBDate_From", "TBDate_To")
                    .placeholder("yyyy-MM-dd")
                    .patten("\\d{4}-\\d{2}-\\d{2}")
            );
            search.addBlock(formStyle.getString("销售单号", "BCNo_"));
            search.addBlock(formStyle.getCodeName("客户简称", "CusCode_", DialogConfig.showCusDialog())
                    .placeholder("请点击获取客户"))
                    .display(display);
            search.addBlock(formStyle.getString("管理编号", "ManageNo_"));
            // The empty key stands for all warehouses. LinkedHashMap keeps insertion order, so
            // this option stays first in the drop-down. A failing warehouse-list call throws
            // DataValidateException out of execute before the search runs.
            LinkedHashMap<String, String> whCodeMap = new LinkedHashMap<>();
            whCodeMap.put("", "所有仓别");
            for (String whCode: getAllCW()) {
                whCodeMap.put(whCode, whCode);
            }
            search.addBlock(formStyle.getString("发货仓别", "WHCode_").toMap(whCodeMap))
                    .display(display);
            // Keys are the strings "0" to "4" in the same order as the labels given to the status
            // radio column in the grid, so a filter value and a displayed status refer to the same
            // stored number.
            LinkedHashMap<String, String> statusMap = new LinkedHashMap<>();
            statusMap.put("", "所有状态");
            statusMap.put("0", "不需备货");
            statusMap.put("1", "待备货");
            statusMap.put("2", "备货中");
            statusMap.put("3", "备货完成");
            statusMap.put("4", "备货结案");
            search.addBlock(formStyle.getString("备货状态", "ScanStatus_").toMap(statusMap))
                    .display(display);

            // Config loading and request reading must both come before search.dataRow() is handed
            // to the service. Otherwise the service would see only the defaults.
            search.loadConfig(this);
            search.readAll(this.getRequest(), "submit");

            var svr = StockServices.TAppTranSN.SchTranSN_search;
            // The call runs in-process with the form's current row. Its sign object is kept
            // because the export link below needs its id and export key.
            var svrSign = svr.callLocal(this, search.dataRow());
            if (svrSign.isFail()) {
                jspPage.setMessage(svrSign.message());
                return jspPage;
            }

            DataSet dataOut = svrSign.dataOut();
            DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);

            ItField it = new ItField(grid);
            StringField col1 = new StringField(grid, "装箱单号", "TBNo_", 6);
            // Each slip number links to the TFrmTranSN.modify page and passes the row's TBNo_ as
            // sbNo.
            col1.createUrl((record, url) -> {
                url.setSite("TFrmTranSN.modify");
                url.putParam("sbNo", record.getString("TBNo_"));
            });
            col1.setShortName("");
            DateField col2 = new DateField(grid, "备货日期", "TBDate_");
            CusField col3 = new CusField(grid, "客户简称", "CusCode_", "CusName");
            StringField col4 = new StringField(grid.getExpender(), "销售单号", "BCNo_", 6);
            RadioField col5 = new RadioField(grid, "备货状态", "ScanStatus_", 4);
            col5.add("不需备货", "待备货","备货中","备货完成","备货结案");
            StringField col6 = new StringField(grid, "收货人", "SendUser_", 12);
            StringField col7 = new StringField(grid.getExpender(), "收货地址", "SendAddress_", 12);
            StringField col8 = new StringField(grid, "手机号码", "SendMobile_", 6);
            StringField col9 = new StringField(grid.getExpender(), "物流公司", "Logistics_", 6);
            StringField col10 = new StringField(grid.getExpender(), "物流单号", "FastMail_", 6);
            DoubleField col11 = new DoubleField(grid, "总件数", "TNum_", 4);
            DoubleField col12 = new DoubleField(grid, "总金额", "TAmount_", 4);
            DoubleField col13 = new DoubleField(grid, "总重量", "TWight_", 4);
            StringField col14 = new StringField(grid.getExpender(), "备货开始时间", "ScanBeginDate_", 6);
            StringField col15 = new StringField(grid.getExpender(), "备货结束时间", "ScanEndDate_", 6);
            StringField col19 = new StringField(grid.getExpender(), "各仓库出货件数", "SendCWCode_", 6);
            StringField col16 = new StringField(grid.getExpender(), "管理编号", "ManageNo_", 6);
            StringField col17 = new StringField(grid.getExpender(), "备注", "Remark_", 6);
            StringField col18 = new StringField(grid.getExpender(), "清单列表", "IsListRmark_", 6);

            // 移动端展开其余字段
            ExpendField expender = new ExpendField(grid);
            // Only phones get an explicit line layout. The first line holds the index, the slip
            // number and the expand toggle. Every line from the receiver onward is tied to the
            // expander, so it stays collapsed until the user opens it. No lines are added here for
            // other clients.
            if (getClient().isPhone()) {
                // An empty result still builds the grid; the no-data placeholder is simply added
                // to the content as well.
                if (dataOut.eof()) {
                    new UINoData(jspPage.getContent());
                }
                grid.addLine().addItem(it, col1, expender);
                grid.addLine().addItem(col2).setTable(true);
                grid.addLine().addItem(col3).setTable(true);
                grid.addLine().addItem(col4).setTable(true);
                grid.addLine().addItem(col5).setTable(true);
                grid.addLine().addItem(col6).setTable(true).setExpender(expender);
                grid.addLine().addItem(col7).setTable(true).setExpender(expender);
                grid.addLine().addItem(col8).setTable(true).setExpender(expender);
                grid.addLine().addItem(col9).setTable(true).setExpender(expender);
                grid.addLine().addItem(col10).setTable(true).setExpender(expender);
                grid.addLine().addItem(col11, col12).setTable(true).setExpender(expender);
                grid.addLine().addItem(col13).setTable(true).setExpender(expender);
                grid.addLine().addItem(col14).setTable(true).setExpender(expender);
                grid.addLine().addItem(col15).setTable(true).setExpender(expender);
                grid.addLine().addItem(col19).setTable(true).setExpender(expender);
                grid.addLine().addItem(col16).setTable(true).setExpender(expender);
                grid.addLine().addItem(col17).setTable(true).setExpender(expender);
                grid.addLine().addItem(col18).setTable(true).setExpender(expender);
            }

            // 输出其他按钮
            UISheetExportUrl section2 = new UISheetExportUrl(toolbar);
            // 导出出货扫描装箱清单
            UrlRecord url1 = section2.addUrl();
            url1.setName("导出出货扫描装箱清单").setSite("TSchTranSN.exportList");
            // Ties the export to this exact search, so exportList can work on the same service
            // call.
            url1.putParam("service", svrSign.id());
            url1.putParam("exportKey", svrSign.getExportKey());

            // A message left in the buffer under "msg" is shown on this render and then reset to
            // empty, so a reload does not show it again.
            String msg = buff.getString("msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    /**
     * Queues an Excel export under the TSchTranSN key with this method's own route. It is reached
     * through the export link built in execute.
     */
    public IPage exportList() throws WorkingException {
        return new ExportExcelQueue(this).export("TSchTranSN", "TSchTranSN.exportList");
    }

    /**
     * Returns the CWCode_ value of every row from the warehouse-list service, in the order
     * returned. An empty list leaves the warehouse filter with only the all-warehouses option. A
     * failed call becomes DataValidateException carrying the service message.
     */
    private List<String> getAllCW() throws DataValidateException {
        var svrStockCW = StockServices.TAppStockCW.GetPartCWList;
        var allCW = svrStockCW.callLocal(this);
        if (allCW.isFail()) {
            throw new DataValidateException(allCW.message());
        }

        DataSet dataOut = allCW.dataOut();
        List<String> items = new ArrayList<>();
        while (dataOut.fetch()) {
            items.add(dataOut.getString("CWCode_"));
        }
        return items;
    }

    /**
     * Sends every function id to the base class default dispatch.
     */
    @Override
    public String _call(String funcId) throws Exception {
        return super.callDefault(funcId);
    }
}
