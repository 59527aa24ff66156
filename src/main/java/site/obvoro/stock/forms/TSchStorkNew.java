/*
 * Shows a stocktake list for a date range, after giving registered plugins a chance to redirect
 * the request. A search form collects dates, warehouse, name, spec, document number and product
 * text, and its row, tagged with Type_ 1, goes to the DownloadDetail stock service on every
 * request. The returned rows are summed once for profit and loss quantities and their cost
 * amounts, then shown as phone blocks or a desktop grid. A per-user report option decides whether
 * cost prices and the totals section appear, and an export link carries the service id and export
 * key.
 */
package site.obvoro.stock.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.FastDate;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.IForm;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.LastModified;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.core.ViewDisplay;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.other.StrongItem;
import cn.cerc.ui.plugins.PluginsFactory;
import cn.cerc.ui.plugins.PluginsImpl;
import cn.cerc.ui.ssr.block.SsrBlockStyleDefault;
import cn.cerc.ui.ssr.block.VuiBlock1101;
import cn.cerc.ui.ssr.block.VuiBlock2101;
import cn.cerc.ui.ssr.block.VuiBlock2201;
import cn.cerc.ui.ssr.block.VuiBlock3201;
import cn.cerc.ui.ssr.block.VuiChunk;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.admin.bo.ReportOptions;
import site.obvoro.common.admin.entity.TUserUPControl;
import site.obvoro.common.core.BufferType;
import site.obvoro.common.core.DialogConfig;
import site.obvoro.common.core.WorkingException;
import site.obvoro.common.core.excel.ExportExcelQueue;
import site.obvoro.common.pdm.ui.DescSpecField;
import site.obvoro.common.stock.StockServices;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.parts.UIHeader;
import site.obvoro.common.ui.parts.UISheetExportUrl;
import site.obvoro.common.ui.parts.UISheetHelp;
import site.obvoro.common.ui.parts.UISheetLine;
import site.obvoro.common.ui.parts.UIToolbar;
import site.obvoro.common.ui.style.SsrChunkStyleCommon;
import site.obvoro.common.ui.style.SsrFormStyleExtends;

/**
 * Listed in the TStock module under management reports and gated by stock.tran.ha; prototype scope
 * gives each lookup its own instance.
 */
@Webform(module = "TStock", name = "盘点清单查询", group = MenuGroupEnum.管理报表)
@Permission("stock.tran.ha")
@Component
@Scope("prototype")
@LastModified(name = "李四", date = "2023-11-13")
public class TSchStorkNew extends CustomForm {

    public IPage execute() {
        // Each registered plugin may return a page to send the user elsewhere; the first non-null
        // page is returned and later plugins are not asked, while all-null results fall through to
        // the normal report.
        for (TSchStorkNew_executeImpl plugins : PluginsFactory.getPluginsList(this, TSchStorkNew_executeImpl.class)) {
            IPage page = plugins.execute_getRedirectPage(this);
            if (page != null) {
                return page;
            }
        }

        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.setPageTitle("盘点清单查询");
        ReportOptions report = new ReportOptions(this);
        // showInUP is true for any setting other than upHide; it controls the cost price column,
        // the phone row layout and the totals section.
        boolean showInUP = report.getShowInUP() != TUserUPControl.upHide;
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TSchStorkNew")) {
            // 条件栏
            DataRow dataRow = new DataRow();
            // The default range is the current month, from its first day to its last.
            dataRow.setValue("AppDate_From", new FastDate().toMonthBof().getDate());
            dataRow.setValue("AppDate_To", new FastDate().toMonthEof().getDate());
            VuiForm search = new VuiForm(jspPage.getContent());
            search.buffer(buff);
            search.dataRow(dataRow);
            search.strict(false);
            search.action("TSchStorkNew");
            // Phones use the plain template id and hidden-by-default optional blocks; other
            // clients use the _pc template and selectable display.
            int display = ViewDisplay.默认隐藏.ordinal();
            search.templateId(this.getClass().getSimpleName() + "_execute_search");
            if (!isPhone()) {
                display = ViewDisplay.选择显示.ordinal();
                search.templateId(this.getClass().getSimpleName() + "_execute_search_pc");
            }
            SsrFormStyleDefault style = search.defaultStyle();
            // 时间条件
            search.addBlock(
                            style.getDateRange("统计日期", "AppDate_From", "AppDate_To").patten("\\d{4}-\\d{2}-\\d{2}").required(true))
                    .fixed(search);
            //仓别被选
            search.addBlock(
                            style.getString("仓别查询", "CWCode_").dialog(DialogConfig.showPartStockDialog()).readonly(true))
                    .display(display);
            //品名搜索
            search.addBlock(
                    style.getString("品名搜索", "Desc_"));
            //规格搜索
            search.addBlock(
                    style.getString("规格搜索", "Spec_"));
            //单号查询
            search.addBlock(
                            style.getString("单号查询", "TBNo_"))
                    .display(display);
            //商品搜索
            search.addBlock(new SsrFormStyleExtends().getCustomSearchButton(style.getString("商品搜索", "SearchText_")));

            search.loadConfig(this);
            // There is no submit check here, so the service runs on every request, including the
            // first open with the defaulted month range.
            search.readAll(getRequest(), "submit");
            // The form's own row is reused as the service header, so every filter field is sent
            // along with Type_ set to 1.
            DataRow headIn = search.dataRow();
            headIn.setValue("Type_", 1);
            // On failure only the message is shown; no list, totals or export link are built.
            ServiceSign svr = StockServices.TAppTranHA.DownloadDetail.callLocal(this, headIn);
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }

            DataSet ds = svr.dataOut();
            double amount1 = 0;
            double amount2 = 0;
            double totalProfitNum = 0;
            double totalLossNum = 0;
            // Example: rows (InUP_ 2.5, ProfitNum 4, LossNum 0) and (InUP_ 3, ProfitNum 0, LossNum
            // 2) give a profit amount of 10, a loss amount of 6, a profit quantity of 4 and a loss
            // quantity of 2.
            while (ds.fetch()) {
                // 盘盈金额 = InUP_ * ProfitNum
                amount1 += ds.getDouble("InUP_") * ds.getDouble("ProfitNum");
                // 盘亏金额 = InUP_ * LossNum
                amount2 += ds.getDouble("InUP_") * ds.getDouble("LossNum");
                totalProfitNum += ds.getDouble("ProfitNum");
                totalLossNum += ds.getDouble("LossNum");
            }

            DataSet dataOut = svr.dataOut();
            if (getClient().isPhone()) {
                VuiChunk chunk = new VuiChunk(jspPage.getContent());
                chunk.dataSet(dataOut);
                chunk.strict(false);
                SsrBlockStyleDefault chunkStyle = chunk.defaultStyle();
                SsrChunkStyleCommon chunkStyle2 = new SsrChunkStyleCommon();

                // 第一行：商品信息
                VuiBlock2101 block4 = new VuiBlock2101(chunk);
                block4.slot0(chunkStyle.getIt());
                block4.slot1(chunkStyle2.getDescSpecField(dataOut, "PartCode_").hideTitle());

                // 第二行：仓别、单位、盘盈数量
                VuiBlock3201 block11 = new VuiBlock3201(chunk);
                block11.slot0(chunkStyle.getString2("仓别", "CWCode_"));
                block11.slot1(chunkStyle.getString2("单位", "Unit_"));
                block11.slot2(chunkStyle.getNumber("盘盈数量", "ProfitNum"));

                // Without cost display the third row has two slots, loss quantity and creator,
                // shared by ratio(1, 2); with it a three-slot row also shows the cost unit price
                // OriUP_.
                if (!showInUP) {
                    VuiBlock2201 block21 = new VuiBlock2201(chunk);
                    block21.slot0(chunkStyle.getNumber("盘亏数量", "LossNum"));
                    block21.slot1(chunkStyle2.getUserField("建档人员", "AppUser_", "AppName"));
                    block21.ratio(1, 2);
                } else {
                    // 第三行：盘亏数量、成本单价、建档人员
                    VuiBlock3201 block21 = new VuiBlock3201(chunk);
                    block21.slot0(chunkStyle.getNumber("盘亏数量", "LossNum"));
                    block21.slot1(chunkStyle.getNumber("成本单价", "OriUP_"));
                    block21.slot2(chunkStyle2.getUserField("建档人员", "AppUser_", "AppName"));
                }

                // 建档时间
                VuiBlock1101 block31 = new VuiBlock1101(chunk);
                // Creation time and remark each get a row of their own below the quantity rows.
                block31.addBlock(chunkStyle.getRowString2("建档时间", "AppDate_"));

                // 备注
                VuiBlock1101 block41 = new VuiBlock1101(chunk);
                block41.addBlock(chunkStyle.getRowString2("备注", "Remark_"));
            } else {
                DataGrid grid = new DataGrid(jspPage.getContent());
                grid.setDataSet(dataOut);
                grid.setId("grid");

                new ItField(grid);
                new DescSpecField(grid, "品名规格", "PartCode_").setShortName("");
                new StringField(grid, "单位", "Unit_", 4);
                new StringField(grid, "仓别", "CWCode_", 4);
                // The cost column is always created; width 0 removes it from view when cost
                // display is off.
                AbstractField col2 = new DoubleField(grid, "成本单价", "OriUP_", 4);
                if (!showInUP) {
                    col2.setWidth(0);
                }
                new DoubleField(grid, "盘盈数量", "ProfitNum", 4);
                new DoubleField(grid, "盘亏数量", "LossNum", 4);
                AbstractField col5 = new StringField(grid, "建档人员", "AppName", 4);
                // Each creator name links to the UserInfo page for that row's AppUser_ code,
                // opened in a new window.
                col5.createUrl((row, url) -> {
                    url.setSite("UserInfo");
                    url.putParam("code", row.getString("AppUser_"));
                    url.setTarget("_blank");
                });
                new StringField(grid, "建档时间", "AppDate_", 7);
                new StringField(grid, "备注", "Remark_", 10);
                jspPage.add("grid", grid);
            }

            UIToolbar toolbar = jspPage.getToolBar(this);
            new UISheetHelp(toolbar).addLine("盘点清单查询");
            // 数据合计
            if (showInUP) {
                UISheetLine section = new UISheetLine(toolbar);
                section.setCaption("数据合计");
                new StrongItem(section).setName("盘盈数量合计").setValue(totalProfitNum);
                new StrongItem(section).setName("盘亏数量合计").setValue(totalLossNum);
                new StrongItem(section).setName("盘盈金额合计").setValue(amount1);
                new StrongItem(section).setName("盘亏金额合计").setValue(amount2);
            }

            // After a successful call the export link is always added, passing the service id and
            // export key as parameters to the export method.
            UISheetExportUrl section = new UISheetExportUrl(toolbar);
            UrlRecord url = section.addUrl();
            url.setName("导出到文件").setSite("TSchStorkNew.export");
            url.putParam("service", svr.id());
            url.putParam("exportKey", svr.getExportKey());
            // A message left in the buffer is shown once and then cleared so it does not repeat on
            // the next load.
            String msg = buff.getString("msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    /**
     * Queues an Excel export of this form's data, naming this form and its export method.
     */
    public IPage export() throws WorkingException {
        return new ExportExcelQueue(this).export("TSchStorkNew", "TSchStorkNew.export");
    }

    @Override
    public String _call(String funcCode) throws Exception {
        return super.callDefault(funcCode);
    }

    /**
     * Hook checked at the top of execute; an implementation returns a page to redirect, or null to
     * let the report render.
     */
    public interface TSchStorkNew_executeImpl extends PluginsImpl {
         IPage execute_getRedirectPage(IForm form);
    }
}
