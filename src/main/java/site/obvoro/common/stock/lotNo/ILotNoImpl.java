package site.obvoro.common.stock.lotNo;

import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.IHandle;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.core.AbstractForm;
import cn.cerc.mis.core.IPage;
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

}
