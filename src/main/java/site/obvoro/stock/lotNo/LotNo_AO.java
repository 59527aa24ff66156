/*
 * Keeps the lots of the other receipts for the lot services: save adds a line's quantity to its
 * detail row and to the lot's total, making either when absent, and updateNum_Status subtracts it
 * from both again. The getters tie this to its form, its status service and its document tables.
 * The bean is prototype-scoped and is itself the Handle that the entity calls and getCorpNo run
 * on.
 */
package site.obvoro.stock.lotNo;

import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.Handle;
import cn.cerc.db.core.SqlText;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.ado.EntityMany;
import cn.cerc.mis.ado.EntityOne;
import cn.cerc.mis.client.ServiceSign;

import org.springframework.context.annotation.Description;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.core.WorkingException;
import site.obvoro.common.stock.StockServices;
import site.obvoro.common.stock.entity.LotNoDetailEntity;
import site.obvoro.common.stock.entity.LotNoTotalEntity;
import site.obvoro.common.stock.lotNo.ILotNoImpl;
import site.obvoro.common.ui.parts.UIHeader;

/**
 * Lots of the other receipts (其它入库单): a confirmed line brings its quantity in as a lot (a detail
 * row keyed by part, lot and document, added to the lot's total); undoing it takes the quantity out
 * again.
 */
@Description("其它入库单批号实现类")
@Component
@Scope("prototype")
public class LotNo_AO extends Handle implements ILotNoImpl {

    /**
     * The lot-choosing page sits under the receipt form and its modify page.
     */
    public void setHeader(UIHeader header) {
        header.addLeftMenu("FrmTranAO", "其它入库单");
        header.addLeftMenu("FrmTranAO.modify", "修改");
        header.setPageTitle("选择批号");
    }

    public String getFormId() {
        return "FrmTranAO.modify";
    }

    public ServiceSign getServiceSign() {
        return StockServices.SvrTranAO.update_status;
    }

    /**
     * Names TranC2H and TranC2B without their H/B end.
     */
    public String getTable() {
        return "tranc2";
    }

    @Override
    public void save(String tbNo, String lotNo, FastDate tbDate, String partCode, double num, String cwCode,
            String srcNo) {
        // The detail is keyed by part, lot and document, so a second save of the same three adds
        // to its Num_ rather than making another row.
        EntityOne<LotNoDetailEntity> detail = EntityOne.open(this, LotNoDetailEntity.class,
                new String[] { partCode, lotNo, tbNo });
        LotNoDetailEntity entity = detail.get();
        if (detail.isEmpty()) {
            // A new row starts at zero so the addition below yields num; UsedNum_ starts at zero
            // too.
            entity = new LotNoDetailEntity();
            entity.setCorpNo_(getCorpNo());
            entity.setPartCode_(partCode);
            entity.setLotNo_(lotNo);
            entity.setTBNo_(tbNo);
            entity.setType_(LotNoDetailEntity.LotNoTypeEnum.入库);
            entity.setNum_(0.0);
            entity.setUsedNum_(0.0);
        }
        entity.setNum_(entity.getNum_() + num);
        // Each save marks the row effective and takes the latest warehouse and date.
        entity.setFinal_(true);
        entity.setCWCode_(cwCode);
        entity.setTBDate_(tbDate);
        detail.post(entity);

        EntityOne<LotNoTotalEntity> total = EntityOne.open(this, LotNoTotalEntity.class,
                new String[] { partCode, lotNo });
        // A new total records this document as the lot's first receipt; an existing one fills the
        // first date and number only when blank, so an earlier first receipt stays.
        if (total.isEmpty()) {
            LotNoTotalEntity item = new LotNoTotalEntity();
            item.setCorpNo_(getCorpNo());
            item.setPartCode_(partCode);
            item.setLotNo_(lotNo);
            item.setFirstInDate_(tbDate);
            item.setFirstInNo_(tbNo);
            item.setInNum_(num);
            total.post(item);
        } else {
            LotNoTotalEntity item = total.get();
            item.setInNum_(item.getInNum_() + num);
            if (item.getFirstInDate_().isEmpty())
                item.setFirstInDate_(tbDate);
            if (Utils.isEmpty(item.getFirstInNo_()))
                item.setFirstInNo_(tbNo);
            item.post();
        }
    }

    /**
     * Takes num of the lot, brought in by document tbNo, out again (refused when some of it is
     * used, or the lot would fall below zero), and marks the document's lots of the part effective
     * when status is positive.
     */
    public void updateNum_Status(String tbNo, String lotNo, String partCode, double num, int status)
            throws WorkingException {
        LotNoDetailEntity detail = EntityOne.open(this, LotNoDetailEntity.class, new String[] { partCode, lotNo, tbNo })
                .isEmptyThrow(() -> new WorkingException("批号明细不存在，无法回写！")).get();
        // The rest must still cover what is used: Num_ 10, UsedNum_ 4 and num 7 give -1 and are
        // refused. Rounding to four decimals keeps float noise from refusing an exact zero.
        if (Utils.roundTo(detail.getNum_() - num - detail.getUsedNum_(), -4) < 0)
            throw new WorkingException(String.format("商品 %s 扣减批号[%s]数量 %s 后将变成负数！", partCode, lotNo, num));
        detail.setNum_(detail.getNum_() - num);
        detail.post();

        LotNoTotalEntity total = EntityOne.open(this, LotNoTotalEntity.class, new String[] { partCode, lotNo })
                .isEmptyThrow(() -> new WorkingException("批号汇总不存在，无法回写！")).get();
        // The same check on the total: InNum_ less num must still cover OutNum_.
        if (Utils.roundTo(total.getInNum_() - num - total.getOutNum_(), -4) < 0)
            throw new WorkingException(String.format("商品 %s 扣减批号[%s]数量 %s 后将变成负数！", partCode, lotNo, num));
        // the first receipt is now the earliest other receipt of the lot, or none
        SqlText sql = SqlWhere.create(this, LotNoDetailEntity.class).eq("PartCode_", partCode).eq("LotNo_", lotNo)
                .neq("TBNo_", tbNo).eq("Type_", 0).build();
        // Ordering by UID_ with a maximum of one picks the earliest such row.
        sql.add("order by UID_ asc");
        sql.setMaximum(1);
        LotNoDetailEntity other = EntityOne.open(this, LotNoDetailEntity.class, sql).get();
        // With no other receipt, the first date becomes null and the first number empty.
        total.setFirstInDate_(other == null ? null : other.getTBDate_());
        total.setFirstInNo_(other == null ? "" : other.getTBNo_());
        total.setInNum_(total.getInNum_() - num);
        total.post();

        // The status goes to every detail row of this document and part, whatever its lot, not
        // only the row reduced above.
        EntityMany.open(this, LotNoDetailEntity.class, (SqlWhere where) -> where.eq("PartCode_", partCode)
                .eq("TBNo_", tbNo)).updateAll(item -> item.setFinal_(status > 0));
    }

}
