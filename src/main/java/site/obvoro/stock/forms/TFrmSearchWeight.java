/*
 * Builds a report of outbound goods weight per customer, filtered by a date range, an optional
 * product class and a record limit. It shows the matching rows in a grid, the summed weight in the
 * toolbar and a link for exporting details. execute reads the search form, which is backed by a
 * per-user memory buffer, calls the local searchWeight service and renders its result. The export
 * link leads to exportExcel, which reloads the stored query input under the link's export key and
 * queues a detail export through a separate service.
 */
package site.obvoro.stock.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.SystemBuffer;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.fields.ButtonField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.other.StrongItem;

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
import site.obvoro.common.ui.mvc.PageHelp;
import site.obvoro.common.ui.parts.UIFormHorizontal;
import site.obvoro.common.ui.parts.UIHeader;
import site.obvoro.common.ui.parts.UISheetExportUrl;
import site.obvoro.common.ui.parts.UISheetLine;
import site.obvoro.common.ui.parts.UIToolbar;

@Webform(module = "TStock", name = "进出库商品重量查询", group = MenuGroupEnum.管理报表)
@Permission("stock.report.inout")
@Component
@Scope("prototype")
public class TFrmSearchWeight extends CustomForm {

    @Override
    public IPage execute() {
        DataSet dataOut;
        UICustomPage content = new UICustomPage(this);
        UIHeader header = content.getHeader();
        header.addLeftMenu("TSchScmStockInOut", "进出库查询");
        header.setPageTitle("进出库商品重量查询");

        // The buffer is keyed by user code plus class name, so each user's search state is kept
        // apart. Try-with-resources closes it when the page is built, including on the early
        // return after a failed service call.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, new String[]{
                getUserCode(), TFrmSearchWeight.class.getSimpleName()})) {
            // 自定义查询表单
            UIFormHorizontal search = content.createSearch(buff);
            search.setAction("TFrmSearchWeight");
            // 开始日期
            StringField fdDateFrom = new StringField(search, "起始日期", "TBDate_From");
            fdDateFrom.setPlaceholder("yyyy-MM-dd");
            fdDateFrom.setPattern("\\d{4}-\\d{2}-\\d{2}");
            fdDateFrom.setDialog(DialogConfig.showDateDialog());
            // Both dates are set to today before search.readAll, which runs only after every field
            // and button has been declared.
            search.current().setValue(fdDateFrom.getField(), new FastDate().getDate());

            // 截至日期
            StringField fdDateTo = new StringField(search, "截止日期", "TBDate_To");
            fdDateTo.setPlaceholder("yyyy-MM-dd");
            fdDateTo.setPattern("\\d{4}-\\d{2}-\\d{2}");
            fdDateTo.setDialog(DialogConfig.showDateDialog());
            search.current().setValue(fdDateTo.getField(), new FastDate().getDate());

            StringField fdPartClass = new StringField(search, "商品类别", "partClass");
            fdPartClass.setPlaceholder("请点击选择类别");
            fdPartClass.setReadonly(true);
            fdPartClass.setDialog("showProductClassDialog");

            StringField fdMaxRecord = new StringField(search, "载入笔数", "maxRecord");
            // 500 is the default limit, and getInt(500) below falls back to the same value when
            // the field cannot give a number.
            search.current().setValue(fdMaxRecord.getField(), 500);
            new ButtonField(search.getButtons(), "查询", "submit", "search");
            // The button returned here is checked later, so the "no data" message is shown only
            // when readAll returned a non-null button.
            ButtonField button = search.readAll();
            // 执行查询
            String[] partClass = fdPartClass.getString().split("->");
            DataRow headIn = new DataRow();
            headIn.setValue("TBDate_From", fdDateFrom.getDate());
            headIn.setValue("TBDate_To", fdDateTo.getDate());
            headIn.setValue("MaxRecord_", fdMaxRecord.getInt(500));
            if (partClass.length > 0) {
                buff.setValue("Class1_", partClass[0]);
                headIn.setValue("Class1_", partClass[0]);
            }
            if (partClass.length > 1) {
                buff.setValue("Class2_", partClass[1]);
                headIn.setValue("Class2_", partClass[1]);
            }
            if (partClass.length > 2) {
                buff.setValue("Class3_", partClass[2]);
                headIn.setValue("Class3_", partClass[2]);
            }
            // The header carries dates, limit and class levels under the key names the
            // searchWeight service reads; a failure returns the page with only the service
            // message.
            ServiceSign svr = StockServices.TAppSearchWeight.searchWeight.callLocal(this, headIn);
            if (svr.isFail()) {
                content.setMessage(svr.message());
                return content;
            }
            dataOut = svr.dataOut();
            // eof is true when the service returned no rows, in which case no grid is created.
            if (dataOut.eof()) {
                if (button != null) {
                    content.setMessage("没有找到符合条件的数据，请重新查询！");
                }
            } else {
                DataGrid dataGrid = content.createGrid(content.getContent(), dataOut);
                //序号
                ItField it = new ItField(dataGrid);
                // 客户
                AbstractField col1 = new CusField(dataGrid, "客户简称", "CusCode_", "CusName").setShortName("");
                // 出库重量
                AbstractField col2 = new DoubleField(dataGrid, "出库总重量", "WeightTotal", 6);
                // 出库笔数
                AbstractField col3 = new DoubleField(dataGrid, "出库总笔数", "Total", 6);
                // On phones the columns are regrouped into three lines: sequence with customer,
                // then weight, then count. Other clients keep the grid's default column layout.
                if (getClient().isPhone()) {
                    dataGrid.addLine().addItem(it, col1);
                    dataGrid.addLine().addItem(col2).setTable(true);
                    dataGrid.addLine().addItem(col3).setTable(true);
                }
            }
            // The total sums WeightTotal over every row from the first; for example rows of 1.5
            // and 2.25 give 3.75, and an empty result gives 0.
            double weightTotal = 0;
            for (dataOut.first(); dataOut.fetch(); ) {
                weightTotal += dataOut.getDouble("WeightTotal");
            }

            UIToolbar toolbar = content.getToolBar(this);
            // 操作提示
            PageHelp.get(toolbar, TFrmSearchWeight.class.getSimpleName());
            // 合计项目
            UISheetLine section1 = new UISheetLine(toolbar);
            section1.setCaption("数据合计");
            new StrongItem(section1).setName("出库重量合计").setValue(weightTotal);
            // 导出Excel
            UISheetExportUrl section2 = new UISheetExportUrl(toolbar);
            // The link passes the service id and its export key; exportExcel rejects the request
            // if exportKey is missing.
            section2.addUrl().setName("导出明细到文件").setSite("TFrmSearchWeight.exportExcel")
                    .putParam("service", svr.id()).putParam("exportKey", svr.getExportKey());
            // A stored message is shown once and then cleared in the buffer, so it does not
            // reappear on the next request.
            String msg = buff.getString("msg");
            if (!"".equals(msg)) {
                content.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return content;
    }

    // 导出excel
    public IPage exportExcel() throws WorkingException {
        // The key comes from the export link built in execute; without it there is no stored query
        // to rebuild.
        String exportKey = getRequest().getParameter("exportKey");
        if (Utils.isEmpty(exportKey)) {
            throw new WorkingException(String.format("错误的调用：%s", "exportKey is null"));
        }
        DataSet dataIn = new DataSet();
        // The query input is read as JSON from the per-user export buffer under this key.
        try (MemoryBuffer buff = new MemoryBuffer(SystemBuffer.User.ExportKey,
                new String[]{getUserCode(), exportKey})) {
            dataIn = dataIn.setJson(buff.getString("data"));
        }
        // Export runs through searchWeightDetail rather than searchWeight, so the file holds
        // detail rows instead of the per-customer totals shown on the page.
        return new ExportExcelQueue(this, new ServiceSign("TAppSearchWeight.searchWeightDetail"))
                .setDataIn(dataIn)
                .export(TFrmSearchWeight.class.getSimpleName(), "TFrmSearchWeight.exportExcel");
    }

    @Override
    public String _call(String func) throws Exception {
        // Function names are routed through the default dispatch, which reaches execute and
        // exportExcel.
        return super.callDefault(func);
    }

}
