package site.obvoro.common.stock.lotNo;

import java.util.List;

import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.SqlQuery;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.ado.EntityMany;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.core.AbstractForm;
import cn.cerc.mis.core.DataQueryException;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.IPage;
import site.obvoro.common.stock.entity.LotNoDetailEntity;
import site.obvoro.common.pdm.entity.PartinfoEntity;
import site.obvoro.common.ui.parts.UIToolbar;

/** The lot-number (批号) handling of one kind of document. */
public interface ILotNoImpl {

    /** The help lines of the lot-choosing page. */
    void setSheetHelp(UIToolbar toolbar);

    /** The page on which the lots of the document's lines are chosen. */
    IPage selectLotNo(AbstractForm form, String tbNo, int status);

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
