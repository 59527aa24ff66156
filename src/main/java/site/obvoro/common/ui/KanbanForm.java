package site.obvoro.common.ui;

import java.util.List;
import java.util.function.Consumer;

import org.springframework.util.ClassUtils;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.HtmlWriter;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import site.obvoro.common.stock.StockServices.SvrStockPanel;

/**
 * A kanban (看板) page: the panels of the stock figures, each read through a getter of
 * SvrStockPanel. A panel whose figures are not built yet shows 暂无数据 (reading it has queued
 * their building), so the page opened again shows them. Off the manufacturing path the documents of
 * production (生产领料单, 完工入库单) are left out.
 */
public abstract class KanbanForm extends CustomForm {
    private static final List<String> PRODUCTION = List.of("BA", "AD");

    /** Whether the page takes the manufacturing path; a kanban of a corp that makes goods says so. */
    protected boolean isManufacturing() {
        return false;
    }

    @Override
    public IPage execute() {
        UICustomPage page = new UICustomPage(this);
        Webform info = ClassUtils.getUserClass(this).getAnnotation(Webform.class);
        page.getHeader().setPageTitle(info != null ? info.name() : getId());

        panel(page, "库存概况", SvrStockPanel.getTopData, grid -> {
            new DoubleField(grid, "库存金额", "StockAmount_");
            new DoubleField(grid, "呆滞库存金额", "DullAmount_");
            new DoubleField(grid, "报废报损金额", "ScrapAmount_");
        });
        panel(page, "本月单据", SvrStockPanel.getCenterData, grid -> {
            new StringField(grid, "单据", "Name_");
            new DoubleField(grid, "单数", "Count_");
            new DoubleField(grid, "金额", "Amount_");
        });
        panel(page, "分类库存预警统计", SvrStockPanel.getStockWarnStatis, grid -> {
            new StringField(grid, "商品大类", "Class1_");
            new DoubleField(grid, "商品数", "Total_");
            new DoubleField(grid, "低于安全库存", "Lower_");
            new DoubleField(grid, "高于库存上限", "Upper_");
        });
        panel(page, "库存呆滞占比(按类别)", SvrStockPanel.getDullStockRate, grid -> {
            new StringField(grid, "商品大类", "Class1_");
            new DoubleField(grid, "库存金额", "StockAmount_");
            new DoubleField(grid, "呆滞库存金额", "DullAmount_");
            new DoubleField(grid, "呆滞占比(%)", "Rate_");
        });
        panel(page, "库存金额占比(按分类)", SvrStockPanel.getStockAmountRate, grid -> {
            new StringField(grid, "商品大类", "Class1_");
            new DoubleField(grid, "库存金额", "Amount_");
            new DoubleField(grid, "金额占比(%)", "Rate_");
        });
        panel(page, "库存供需分析", SvrStockPanel.getSupplyDemandAnalysis, grid -> {
            new StringField(grid, "商品大类", "Class1_");
            new DoubleField(grid, "库存数量", "Stock_");
            new DoubleField(grid, "采购未到", "PurNum_");
            new DoubleField(grid, "订单未出", "OrdNum_");
            new DoubleField(grid, "供需结余", "BalanceNum_");
        });
        panel(page, "进出库金额汇总", SvrStockPanel.getInOutStock, grid -> {
            new StringField(grid, "年月", "YM_");
            new DoubleField(grid, "入库金额", "InAmount_");
            new DoubleField(grid, "出库金额", "OutAmount_");
        });
        return page;
    }

    /** A panel: its title, then its rows in a grid of the given columns, or 暂无数据. */
    private void panel(UICustomPage page, String title, ServiceSign sign, Consumer<DataGrid> columns) {
        page.appendContent(html -> html.println("<h2>" + HtmlWriter.escape(title) + "</h2>"));
        ServiceSign svr = sign.callLocal(this, new DataRow());
        if (svr.isFail()) {
            String message = HtmlWriter.escape(svr.message());
            page.appendContent(html -> html.println("<p class=\"message\">" + message + "</p>"));
            return;
        }
        DataSet dataSet = svr.dataOut();
        if (!isManufacturing())
            dataSet.records().removeIf(row -> PRODUCTION.contains(row.getString("TB_")));
        dataSet.first();
        if (dataSet.eof())
            new UINoData(page.getContent());
        else
            columns.accept(page.createGrid(page.getContent(), dataSet));
    }

}
