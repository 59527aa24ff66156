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
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.AbstractForm;
import cn.cerc.mis.core.DataQueryException;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.vcl.UIForm;
import site.obvoro.common.stock.StockServices;
import site.obvoro.common.stock.entity.LotNoDetailEntity;
import site.obvoro.common.pdm.entity.PartinfoEntity;
import site.obvoro.common.pdm.ui.DescSpecField;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.parts.UIHeader;
import site.obvoro.common.ui.parts.UISheetHelp;
import site.obvoro.common.ui.parts.UIToolbar;

/** The lot-number (批号) handling of one kind of document. */
public interface ILotNoImpl {

    /** The help lines of the lot-choosing page. */
    default void setSheetHelp(UIToolbar toolbar) {
        new UISheetHelp(toolbar).addLine("启用批号管理的商品，查看单据各明细的批号");
    }

    /**
     * The page of the lots of the document's lines (those of products kept by lots, with the lot
     * each takes); a draft (status 0) is confirmed from it (生效), going back to the document.
     */
    default IPage selectLotNo(AbstractForm form, String tbNo, int status) {
        UICustomPage page = new UICustomPage(form);
        setHeader(page.getHeader());
        setSheetHelp(page.getToolBar(form));
        if (status == 0)
            page.getFooter().addButton("生效", "javascript:submitForm('form2');");
        if (!Utils.isEmpty(form.getRequest().getParameter("opera"))) {
            ServiceSign svr = getServiceSign().callLocal(form, DataRow.of("TBNo_", tbNo, "Status_", 1));
            if (svr.isFail()) {
                page.setMessage(svr.message());
                return page;
            }
            return new RedirectPage(form, getFormId()).put("tbNo", tbNo);
        }
        DataSet dataOut = StockServices.SvrLotNo.getLotData.callLocal(form, DataRow.of("TBNo_", tbNo, "Table", getTable()))
                .dataOut();
        UIForm form2 = new UIForm(page.getContent());
        form2.setId("form2");
        form2.addHidden("tbNo", tbNo);
        form2.addHidden("status", String.valueOf(status));
        DataGrid grid = page.createGrid(form2, dataOut);
        new ItField(grid);
        new StringField(grid, "商品编号", "PartCode_", 5);
        new DescSpecField(grid, "品名规格", "PartCode_").setShortName("");
        new StringField(grid, "单位", "Unit_", 3);
        new DoubleField(grid, "数量", "Num_", 4);
        new StringField(grid, "批号", "LotNo_", 5);
        return page;
    }

    /** The menus of the lot page, back to the document's screen. */
    void setHeader(UIHeader header);

    /** The document's page (form.handler) the lot page goes back to. */
    String getFormId();

    /** The service that changes the document's status. */
    ServiceSign getServiceSign();

    /** The document's tables without their H/B end (see SvrLotNo.getLotData). */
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
