package site.obvoro.common.stock.lotNo;

import java.util.List;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.SqlQuery;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.ado.EntityMany;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.client.ServiceExecuteException;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.AbstractForm;
import cn.cerc.mis.core.DataQueryException;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.vcl.UIForm;
import site.obvoro.common.core.TBType;
import site.obvoro.common.pdm.ui.DescSpecField;
import site.obvoro.common.stock.StockServices;
import site.obvoro.common.stock.entity.LotNoDetailEntity;
import site.obvoro.common.pdm.entity.PartinfoEntity;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.parts.UIFooter;
import site.obvoro.common.ui.parts.UIHeader;
import site.obvoro.common.ui.parts.UISheetHelp;
import site.obvoro.common.ui.parts.UIToolbar;

/** The lot-number (批号) handling of one kind of document. */
public interface ILotNoImpl {

    /** The help lines of the lot-choosing page. */
    default void setSheetHelp(UIToolbar toolbar) {
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine("启用批号管理的商品，选择对应的批号");
        section.addLine("点击下方选择批号按钮，按录入的批号登记，未录入的由系统自动选择");
    }

    /**
     * The page on which the lots of the document's lines are chosen: 选择批号 records the lots typed
     * for the lines (SvrLotNo.autoSelectLotNo, which chooses those not typed) and shows the page again;
     * 生效 makes the document effective (getServiceSign, Status_ 1) and goes back to it (getFormId).
     */
    default IPage selectLotNo(AbstractForm form, String tbNo, int status) {
        UICustomPage jspPage = new UICustomPage(form);
        setHeader(jspPage.getHeader());
        setSheetHelp(jspPage.getToolBar(form));
        // the returns (AG, AI) bring their lots back, the other documents take them out
        boolean out = !tbNo.startsWith(TBType.AG.name()) && !tbNo.startsWith(TBType.AI.name());
        DataSet dataOut = StockServices.SvrLotNo.getLotData
                .callLocal(form, DataRow.of("TBNo_", tbNo, "Table", getTable())).dataOut();

        // "0" comes from 生效, another value from 选择批号
        String submit = form.getRequest().getParameter("opera");
        if (!Utils.isEmpty(submit)) {
            try {
                if ("0".equals(submit)) {
                    getServiceSign().callLocal(form, DataRow.of("TBNo_", tbNo, "Status_", 1)).isOkElseThrow();
                    return new RedirectPage(form, getFormId()).put("tbNo", tbNo);
                }
                // the 录入批号 inputs come in the order of the lines
                String[] lotNos = form.getRequest().getParameterValues("LotNo_");
                DataSet dataIn = new DataSet();
                dataIn.head().setValue("TBNo_", tbNo).setValue("Type_", out).setValue("Table", getTable());
                for (dataOut.first(); lotNos != null && dataOut.fetch() && dataOut.recNo() <= lotNos.length;)
                    dataIn.append().setValue("It_", dataOut.getInt("It_")).setValue("LotNo_",
                            lotNos[dataOut.recNo() - 1].trim());
                StockServices.SvrLotNo.autoSelectLotNo.callLocal(form, dataIn).isOkElseThrow();
                String page = getFormId().substring(0, getFormId().indexOf('.')) + ".selectLotNo";
                return new RedirectPage(form, page).put("tbNo", tbNo).put("status", String.valueOf(status));
            } catch (ServiceExecuteException e) {
                jspPage.setMessage(e.getMessage());
            }
        }

        if (status == 0) {
            UIFooter footer = jspPage.getFooter();
            footer.addButton("选择批号", "javascript:submitForm('form2','1');");
            footer.addButton("生效", "javascript:submitForm('form2','0');");
        }
        UIForm form2 = new UIForm(jspPage.getContent());
        form2.setId("form2");
        form2.addHidden("tbNo", tbNo);
        form2.addHidden("status", String.valueOf(status));
        DataGrid grid = jspPage.createGrid(form2, dataOut);
        ItField it = new ItField(grid);
        StringField col0 = new StringField(grid, "商品编号", "PartCode_", 5);
        DescSpecField col1 = new DescSpecField(grid, "品名规格", "PartCode_");
        col1.setShortName("");
        StringField col2 = new StringField(grid, "单位", "Unit_", 3);
        DoubleField col3 = new DoubleField(grid, "数量", "Num_", 4);
        StringField col4 = new StringField(grid, "已选批号", "LotNos", 6);
        OperaField opera = null;
        if (status == 0) {
            opera = new OperaField(grid);
            opera.setShortName("").setValue("选择批号").createUrl((ds, url) -> url.setSite(
                    "javascript:selectLotNo('%s','%s', %s, '%s', '%s', '%s');", ds.getString("PartCode_"), out,
                    ds.getDouble("Num_"), tbNo, ds.getFastDate("TBDate_"), ds.getString("CWCode_")));
            new StringField(grid, "录入批号", "LotNo_", 5).setReadonly(false);
        }
        if (form.getClient().isPhone()) {
            grid.addLine().addItem(it, col1, opera);
            grid.addLine().addItem(col0, col2).setTable(true);
            grid.addLine().addItem(col3, col4).setTable(true);
        }
        return jspPage;
    }

    /** The left menus and the title of the lot page. */
    void setHeader(UIHeader header);

    /** The document's page (Form.handler) the lot page goes back to. */
    String getFormId();

    /** The service that changes the document's status (TBNo_, Status_). */
    ServiceSign getServiceSign();

    /** The document's tables, as SvrLotNo.getLotData takes them ("tranb1" for TranB1H and TranB1B). */
    String getTable();

    /** Records that a line of the document moves num of the lot; srcNo names the lot's receipt. */
    void save(String tbNo, String lotNo, FastDate tbDate, String partCode, double num, String cwCode, String srcNo);

    /** The product's stock is kept by lot numbers (PartInfo.UseLotNumber_). */
    default boolean isUseLotNo(IHandle handle, String partCode) {
        return EntityQuery.findOne(handle, PartinfoEntity.class, partCode)
                .map(PartinfoEntity::getUseLotNumber_)
                .orElse(false);
    }

    /**
     * Whether the lots recorded for the product's lines of the document add up to num (the lines'
     * quantities); a product without any, or with another sum, is refused.
     */
    default boolean checkLotNo(IHandle handle, String tbNo, String partCode, double num)
            throws DataQueryException, DataValidateException {
        PartinfoEntity part = EntityQuery.findOne(handle, PartinfoEntity.class, partCode)
                .orElseThrow(() -> new DataQueryException("商品不存在"));
        EntityMany<LotNoDetailEntity> items = EntityMany.open(handle, LotNoDetailEntity.class,
                where -> where.eq("PartCode_", partCode).eq("TBNo_", tbNo));
        double total = 0;
        for (LotNoDetailEntity item : items)
            total += item.getNum_();
        if (Utils.roundTo(total, -4) != Utils.roundTo(num, -4))
            throw new DataValidateException(String.format("商品【%s,%s】%s单据数量与已选批号数量不一致，不允许生效！",
                    part.getDesc_(), part.getSpec_(), partCode));
        return true;
    }

    /** Removes the lots recorded for the document. */
    default void delete(IHandle handle, String tbNo) {
        SqlQuery.executeUpdate(String.format("delete from %s where CorpNo_=? and TBNo_=?", "t_lotno_detail"),
                List.of(handle.getCorpNo(), tbNo));
    }

}
