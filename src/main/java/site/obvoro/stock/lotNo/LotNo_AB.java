/*
 * Records inbound lot-number quantities for purchase receipts and reverses them. save adds the
 * quantity to the detail row keyed by part, lot and document, creating that row at zero first. It
 * also adds it to the lot total keyed by part and lot, whose first-in date and document are filled
 * only when blank. updateNum_Status subtracts a quantity from both after checking that neither
 * would drop below what is already used or out. It then recomputes the first-in fields from the
 * earliest other inbound detail and sets Final_ on the document's detail rows for the part.
 */
package site.obvoro.stock.lotNo;

import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.Handle;
import cn.cerc.db.core.SqlText;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.ado.EntityMany;
import cn.cerc.mis.ado.EntityOne;
import cn.cerc.mis.core.LastModified;

import java.util.function.Consumer;

import org.springframework.context.annotation.Description;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.core.WorkingException;
import site.obvoro.common.stock.entity.LotNoDetailEntity;
import site.obvoro.common.stock.entity.LotNoTotalEntity;
import site.obvoro.common.stock.lotNo.ILotNoImplSon;

@LastModified(name = "王五", date = "2023-11-16")
@Description("进货单批号实现类")
@Component
@Scope("prototype")
public class LotNo_AB extends Handle implements ILotNoImplSon {

    /**
     * Delegates with an empty STCode_.
     */
    @Override
    public void save(String tbNo, String lotNo, FastDate tbDate, String partCode, double num, String cwCode, String srcNo, FastDate productionDate) {
        save(tbNo, lotNo, tbDate, partCode, num, cwCode, srcNo, productionDate, "");
    }

    @Override
    public void save(String tbNo, String lotNo, FastDate tbDate, String partCode, double num, String cwCode, String srcNo, FastDate productionDate, String stCode) {
        // 增加批号明细
        var entityOneD = EntityOne.open(this, LotNoDetailEntity.class, new String[] { partCode, lotNo, tbNo  });
        var entity = entityOneD.get();
        // A new row starts at zero so the addition below gives exactly num; an existing row
        // accumulates, so saving the same line twice doubles it.
        if (entityOneD.isEmpty()) {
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
        entity.setFinal_(true);
        entity.setCWCode_(cwCode);
        entity.setSTCode_(stCode);
        entity.setTBDate_(tbDate);
        entity.setSTCode_(stCode);
        entityOneD.post(entity);

        // 增加批号汇总
        var entityOneT = EntityOne.open(this, LotNoTotalEntity.class, new String[] { partCode, lotNo });
        if (entityOneT.isEmpty()) {
            var LotNoTotalInfo = new LotNoTotalEntity();
            LotNoTotalInfo.setCorpNo_(getCorpNo());
            LotNoTotalInfo.setPartCode_(partCode);
            LotNoTotalInfo.setLotNo_(lotNo);
            LotNoTotalInfo.setFirstInDate_(tbDate);
            LotNoTotalInfo.setFirstInNo_(tbNo);
            LotNoTotalInfo.setInNum_(num);
            LotNoTotalInfo.setProductionDate_(productionDate);
            entityOneT.post(LotNoTotalInfo);
        } else {
            var entity2 = entityOneT.get();
            entity2.setInNum_(entity2.getInNum_() + num);
            if (entity2.getFirstInDate_().isEmpty())
                entity2.setFirstInDate_(tbDate);
            if (Utils.isEmpty(entity2.getFirstInNo_()))
                entity2.setFirstInNo_(tbNo);
            // The production date is overwritten on every save, so the latest receipt's date wins.
            entity2.setProductionDate_(productionDate);
            entity2.post();
        }
    }

    // 减少批号数量，及修改 Final_ 状态
    @Override
    public void updateNum_Status(String tbNo, String lotNo, String partCode, double num, int status) throws WorkingException {
        // 减少批号明细数量
        var entityD = EntityOne
                .open(this, LotNoDetailEntity.class, new String[]{partCode, lotNo, tbNo})
                .isEmptyThrow(() -> new WorkingException("批号明细不存在，无法回写！"));
        var lotDetail = entityD.get();
        // Free quantity is Num_ minus UsedNum_; with Num_ 10, UsedNum_ 4 and num 7 the result is
        // -1, so it throws rather than go below what is used.
        if (Utils.roundTo(lotDetail.getNum_() - num - lotDetail.getUsedNum_(), -4) < 0)
            throw new WorkingException(String.format("商品 %s 扣减批号[%s]数量 %s 后将变成负数！", partCode, lotNo, num));
        lotDetail.setNum_(lotDetail.getNum_() - num);
        lotDetail.post();

        // 减少批号汇总，及最早入库日期、单号、生产日期
        var entityT = EntityOne.open(this, LotNoTotalEntity.class, new String[]{partCode, lotNo})
                .isEmptyThrow(() -> new WorkingException("批号汇总不存在，无法回写！"));
        var total = entityT.get();
        // Same check on the total, against OutNum_, rounded to four decimals.
        if (Utils.roundTo(total.getInNum_() - num - total.getOutNum_(), -4) < 0)
            throw new WorkingException(String.format("商品 %s 扣减批号[%s]数量 %s 后将变成负数！", partCode, lotNo, num));

        // Candidates are rows of other documents for this part and lot with Type_ 0 and a null or
        // empty SrcNo_.
        SqlText sql = SqlWhere.create(this, LotNoDetailEntity.class)
                .eq("PartCode_", partCode)
                .eq("LotNo_", lotNo)
                .neq("TBNo_", tbNo)
                .eq("Type_", 0)
                .AND()
                .isNull("SrcNo_", true)
                .or()
                .eq("SrcNo_", "")
                .build();
        // Lowest UID_ first with one row at most, so the earliest created match is taken.
        sql.add("order by UID_ asc");
        sql.setMaximum(1);

        var detail = EntityOne.open(this, LotNoDetailEntity.class, sql).get();
        // With no other such receipt left, the first-in date and document are cleared.
        if (detail == null) {
            total.setFirstInDate_(null);
            total.setFirstInNo_("");
        } else {
            total.setFirstInDate_(detail.getTBDate_());
            total.setFirstInNo_(detail.getTBNo_());
        }
        total.setInNum_(total.getInNum_() - num);
        // The production date is cleared rather than taken from the remaining receipt.
        total.setProductionDate_(null);
        total.post();

        // 修改 Final_ 状态
        updateNum_Status(tbNo, partCode, status);
    }

    /**
     * Sets Final_ on every detail row of this part and document, whatever the lot; any status
     * above zero marks them final, and zero or below clears the flag.
     */
    @Override
    public void updateNum_Status(String tbNo, String partCode, int status) throws WorkingException {
        var lotDetailMany = EntityMany.open(this, LotNoDetailEntity.class, (Consumer<SqlWhere>) where -> {
            where.eq("PartCode_", partCode).eq("TBNo_", tbNo);
        });
        lotDetailMany.updateAll(item -> item.setFinal_(status > 0));
    }
}
