package site.obvoro.common.stock.lotNo;

import java.util.ArrayList;
import java.util.List;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.SqlQuery;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.ado.EntityMany;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.client.ServiceExecuteException;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.AbstractForm;
import cn.cerc.mis.core.HtmlWriter;
import cn.cerc.mis.core.DataQueryException;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.vcl.UIForm;
import site.obvoro.common.stock.entity.LotNoDetailEntity;
import site.obvoro.common.pdm.entity.PartinfoEntity;
import site.obvoro.common.pdm.ui.DescSpecField;
import site.obvoro.common.stock.StockServices;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.parts.UIHeader;
import site.obvoro.common.ui.parts.UISheetHelp;
import site.obvoro.common.ui.parts.UIToolbar;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.OperaField;
import site.obvoro.common.core.TBType;
import site.obvoro.common.ui.parts.UIFooter;

/** The lot-number (批号) handling of one kind of document. */
public interface ILotNoImpl {

    /** The help lines of the lot-choosing page. */
    default void setSheetHelp(UIToolbar toolbar) {
        UISheetHelp section = new UISheetHelp(toolbar);
        if (isLotOnLine()) {
            section.addLine("启用批号管理的商品，录入或选择对应的批号");
            section.addLine("保存后，单据生效时按批号扣减库存");
        } else {
            section.addLine("启用批号管理的商品，选择对应的批号");
            section.addLine("点击下方选择批号按钮，按录入的批号登记，未录入的由系统自动选择");
        }
    }

    /**
     * The stock module's own documents (TranC2H/TranC2B) keep the lot on each line (LotNo_); the
     * trade documents record the lots chosen for their lines in t_lotno_detail.
     */
    default boolean isLotOnLine() {
        return "tranc2".equalsIgnoreCase(getTable());
    }

    /**
     * The page on which the lots of the document's lines are chosen: each line of a product kept
     * by lots takes its lot (LotNo_), shown beside the lots of the product in the line's
     * warehouse; 保存 writes them on the lines, 生效 also makes the document take effect. The trade
     * documents' page is selectChosenLotNo.
     */
    default IPage selectLotNo(AbstractForm form, String tbNo, int status) {
        if (!isLotOnLine())
            return selectChosenLotNo(form, tbNo, status);
        UICustomPage jspPage = new UICustomPage(form);
        setHeader(jspPage.getHeader());
        setSheetHelp(jspPage.getToolBar(form));
        String opera = form.getRequest().getParameter("opera");
        if (status == 0 && !Utils.isEmpty(opera)) {
            try {
                saveLotNo(form, tbNo, form.getRequest().getParameterValues("It_"),
                        form.getRequest().getParameterValues("LotNo_"));
                if ("1".equals(opera)) {
                    getServiceSign().callLocal(form, DataRow.of("TBNo_", tbNo, "Status_", 1)).isOkElseThrow();
                    return new RedirectPage(form, getFormId()).put("tbNo", tbNo);
                }
                jspPage.setMessage("保存成功！");
            } catch (DataValidateException | ServiceExecuteException e) {
                jspPage.setMessage(e.getMessage());
            }
        }
        if (status == 0) {
            jspPage.getFooter().addButton("保存", "javascript:submitForm('form2','save');");
            jspPage.getFooter().addButton("生效", "javascript:submitForm('form2','1');");
        }
        DataSet dataOut = StockServices.SvrLotNo.getLotData.callLocal(form, DataRow.of("TBNo_", tbNo, "Table", getTable()))
                .dataOut();
        UIForm form2 = new UIForm(jspPage.getContent());
        form2.setId("form2");
        form2.addHidden("tbNo", tbNo);
        form2.addHidden("status", String.valueOf(status));
        DataGrid grid = jspPage.createGrid(form2, dataOut);
        new StringField(grid, "序", "It_", 2).setAlign("center");
        new StringField(grid, "商品编号", "PartCode_", 5);
        new DescSpecField(grid, "品名规格", "PartCode_").setShortName("");
        new StringField(grid, "单位", "Unit_", 3);
        new StringField(grid, "仓别", "CWCode_", 4);
        new DoubleField(grid, "数量", "Num_", 4);
        new StringField(grid, "批号", "LotNo_", 6).setReadonly(status != 0);
        new StringField(grid, "可选批号（库存）", "lots", 8).createText((record, html) -> {
            DataSet lots = StockServices.SvrLotNo.importLotNo.callLocal(form, DataRow.of("PartCode_",
                    record.getString("PartCode_"), "CWCode_", record.getString("CWCode_"), "Stock", true)).dataOut();
            List<String> items = new ArrayList<>();
            for (DataRow lot : lots.records())
                items.add(String.format("%s（%s）", lot.getString("LotNo_"), lot.getString("Stock")));
            html.print(HtmlWriter.escape(String.join("，", items)));
        });
        return jspPage;
    }

    /**
     * The page on which the lots of the document's lines are chosen: 选择批号 records the lots typed
     * for the lines (SvrLotNo.autoSelectLotNo, which chooses those not typed) and shows the page again;
     * 生效 makes the document effective (getServiceSign, Status_ 1) and goes back to it (getFormId).
     */
    default IPage selectChosenLotNo(AbstractForm form, String tbNo, int status) {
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

    /**
     * Writes the lots on the lines It_ of the draft document tbNo (in the tables getTable() names,
     * its head ...H and lines ...B).
     */
    private void saveLotNo(IHandle handle, String tbNo, String[] its, String[] lotNos) throws DataValidateException {
        String tables = "Tran" + getTable().substring(4).toUpperCase();
        MysqlQuery head = new MysqlQuery(handle);
        head.add("select Status_ from %s", tables + "H");
        head.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("TBNo_", tbNo).build();
        head.open();
        DataValidateException.stopRun(String.format("单号 %s 不存在！", tbNo), head.eof());
        DataValidateException.stopRun("单据不是草稿，不允许修改批号！", head.getInt("Status_") != 0);
        if (its == null || lotNos == null)
            return;
        for (int i = 0; i < its.length && i < lotNos.length; i++) {
            SqlQuery.executeUpdate(String.format("update %s set LotNo_=? where CorpNo_=? and TBNo_=? and It_=?",
                    tables + "B"), List.of(lotNos[i].trim(), handle.getCorpNo(), tbNo, its[i]));
        }
    }

    /** The menus back to the document, and the title of the lot page. */
    default void setHeader(UIHeader header) {
        throw new UnsupportedOperationException("no lot page: " + getClass().getSimpleName());
    }

    /** The document's page, opened after it took effect on the lot page. */
    default String getFormId() {
        throw new UnsupportedOperationException("no lot page: " + getClass().getSimpleName());
    }

    /** The document's status service (TBNo_, Status_). */
    default ServiceSign getServiceSign() {
        throw new UnsupportedOperationException("no lot page: " + getClass().getSimpleName());
    }

    /** The document's tables without their H/B end, such as tranc2 (TranC2H and TranC2B). */
    default String getTable() {
        throw new UnsupportedOperationException("no lot page: " + getClass().getSimpleName());
    }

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
