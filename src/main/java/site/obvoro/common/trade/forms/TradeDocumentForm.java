// Stands in for the trade module's document screens (see README): the shortest pages that let the
// stock module's lot pages (LotNo_AG ... LotNo_BG) come from and go back to a trade document.
package site.obvoro.common.trade.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.core.HtmlWriter;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import site.obvoro.common.core.BufferType;
import site.obvoro.common.stock.lotNo.ILotNoImpl;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.parts.UISheetUrl;

/**
 * A kind of trade document (its TB_, name, head and line tables, and its lot handling): the list of
 * the documents, one document read only, and its lot page.
 */
public abstract class TradeDocumentForm extends CustomForm {

    protected abstract String getTB();

    protected abstract String getTitle();

    protected abstract String getHeadTable();

    protected abstract String getBodyTable();

    protected abstract ILotNoImpl getLotNo();

    /** The documents of the kind, newest first, each a link to its page. */
    @Override
    public IPage execute() {
        UICustomPage page = new UICustomPage(this);
        page.getHeader().setPageTitle(getTitle());
        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select TBNo_,TBDate_,Status_ from %s", getHeadTable());
        ds.addWhere().eq("CorpNo_", getCorpNo()).eq("TB_", getTB()).build();
        ds.add("order by TBNo_ desc");
        DataGrid grid = page.createGrid(page.getContent(), ds.open());
        new ItField(grid);
        new StringField(grid, "单号", "TBNo_", 6);
        new StringField(grid, "日期", "TBDate_", 5);
        new StringField(grid, "状态", "Status_", 3).createText((row, html) -> html.print(statusText(row)));
        new OperaField(grid).setValue("内容").createUrl(
                (rows, url) -> url.setSite(getClass().getSimpleName() + ".modify").putParam("tbNo", rows.getString("TBNo_")));
        return page;
    }

    /** The document tbNo (or the one kept): its head and lines, read only, and the link to its lot page. */
    public IPage modify() {
        UICustomPage page = new UICustomPage(this);
        String form = getClass().getSimpleName();
        page.getHeader().addLeftMenu(form, getTitle());
        page.getHeader().setPageTitle("修改");
        String tbNo;
        // the number asked for, else the one kept for the page (the lot page's menu 修改 has none)
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), form + ".modify")) {
            tbNo = page.getValue(buff, "tbNo");
        }
        MysqlQuery head = open(getHeadTable(), tbNo);
        if (head.eof())
            return page.setMessage(String.format("单号 %s 不存在！", tbNo));
        DataRow row = head.current();
        boolean purchase = getHeadTable().startsWith("TranA");
        page.appendContent(html -> {
            html.println("<table class=\"head\">");
            html.println("<tr><td>单号</td><td>%s</td><td>日期</td><td>%s</td><td>状态</td><td>%s</td></tr>",
                    HtmlWriter.escape(tbNo), row.getFastDate("TBDate_"), statusText(row));
            html.println("<tr><td>%s</td><td>%s</td><td>仓别</td><td>%s</td><td></td><td></td></tr>",
                    purchase ? "厂商" : "客户", HtmlWriter.escape(row.getString(purchase ? "SupCode_" : "CusCode_")),
                    HtmlWriter.escape(row.getString("WHCode_")));
            html.println("</table>");
        });
        UISheetUrl section = new UISheetUrl(page.getToolBar(this));
        section.addUrl().setName("批号管理").setSite(form + ".selectLotNo").putParam("tbNo", tbNo)
                .putParam("status", String.valueOf(row.getInt("Status_")));
        DataGrid grid = page.createGrid(page.getContent(), open(getBodyTable(), tbNo));
        new StringField(grid, "序", "It_", 2);
        new StringField(grid, "商品编号", "PartCode_", 5);
        new StringField(grid, "品名", "Desc_", 8);
        new StringField(grid, "规格", "Spec_", 6);
        new StringField(grid, "单位", "Unit_", 3);
        new StringField(grid, "仓别", "CWCode_", 4);
        new DoubleField(grid, "数量", "Num_", 4);
        new StringField(grid, "批号", "LotNo_", 5);
        return page;
    }

    /** The lot page of the document (tbNo, status), as the lot handling builds it. */
    public IPage selectLotNo() {
        int status = Integer.valueOf(getRequest().getParameter("status"));
        String tbNo = getRequest().getParameter("tbNo");
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                getClass().getSimpleName() + ".modify")) {
            buff.setValue("tbNo", tbNo);
        }
        return getLotNo().selectLotNo(this, tbNo, status);
    }

    protected MysqlQuery open(String table, String tbNo) {
        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select * from %s", table);
        ds.addWhere().eq("CorpNo_", getCorpNo()).eq("TBNo_", tbNo).build();
        ds.add("order by UID_");
        return ds.open();
    }

    private static String statusText(DataRow row) {
        int status = row.getInt("Status_");
        return status == 1 ? "已生效" : status == -1 ? "已作废" : "草稿";
    }

}
