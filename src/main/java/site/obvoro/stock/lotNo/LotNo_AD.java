/*
 * Records lot quantities for finished-goods receipt documents in two tables: a detail row keyed by
 * part, lot and document number, and a total row keyed by part and lot. save creates or adds to
 * both rows and marks the detail effective. The five-argument updateNum_Status takes a quantity
 * back out of both rows and refuses any result below zero. It then recomputes the lot's
 * first-receipt date and number from the other receipts, and calls the three-argument overload to
 * reset the effective flag. Both paths write the detail row before the total row.
 */
package site.obvoro.stock.lotNo;

import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.Handle;
import cn.cerc.db.core.SqlText;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.ado.EntityMany;
import cn.cerc.mis.ado.EntityOne;
import cn.cerc.mis.core.DataQueryException;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.LastModified;

import org.springframework.context.annotation.Description;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.stock.entity.LotNoDetailEntity;
import site.obvoro.common.stock.entity.LotNoTotalEntity;
import site.obvoro.common.stock.lotNo.ILotNoImplSon;

/**
 * Prototype scope makes the container build a new instance on each lookup, so the corporation
 * number read through Handle when inserting rows comes from the caller that obtained it.
 */
@Description("完工入库单批号实现类")
@Component
@Scope("prototype")
@LastModified(name = "张三", date = "2023-11-16")
public class LotNo_AD extends Handle implements ILotNoImplSon {

    /**
     * 完工入库单保存批号
     *
     * @param tbNo           单号
     * @param lotNo          批号
     * @param tbDate         日期
     * @param partCode       商品代码
     * @param num            数量
     * @param cwCode         仓位
     * @param srcNo          源单号
     * @param productionDate 生产日期
     */
    public void save(String tbNo, String lotNo, FastDate tbDate, String partCode, double num, String cwCode,
                     String srcNo, FastDate productionDate) {
        // Delegates with a null final time and an empty STCode_, so a new detail row keeps the
        // entity's default LotNoFinalTime_ and an existing row gets its STCode_ overwritten with
        // an empty string.
        save(tbNo, lotNo, tbDate, partCode, num, cwCode, srcNo, productionDate, null, "");
    }

    /**
     * Acts as an upsert: repeating a call for the same part, lot and document adds num onto the
     * stored quantities rather than replacing them, e.g. saving 5 then 3 leaves 8 in both the
     * detail Num_ and the total InNum_.
     */
    public void save(String tbNo, String lotNo, FastDate tbDate, String partCode, double num, String cwCode,
                     String srcNo, FastDate productionDate, Datetime lotNoFinalTime, String stCode) {
        // 明细表
        EntityOne<LotNoDetailEntity> entityOneD = EntityOne.open(this, LotNoDetailEntity.class,
                new String[]{partCode, lotNo, tbNo});
        // A new detail row is an inbound receipt with nothing used yet and is marked effective at
        // once.
        if (entityOneD.isEmpty()) {
            LotNoDetailEntity entity = new LotNoDetailEntity();
            entity.setCorpNo_(this.getCorpNo());
            entity.setPartCode_(partCode);
            entity.setLotNo_(lotNo);
            entity.setTBDate_(tbDate);
            entity.setTBNo_(tbNo);
            entity.setType_(LotNoDetailEntity.LotNoTypeEnum.入库);
            entity.setNum_(num);
            entity.setUsedNum_(0D);
            entity.setCWCode_(cwCode);
            entity.setFinal_(true);
            // Only set when supplied, so the ten-argument save never writes a null final time.
            if (lotNoFinalTime != null) {
                entity.setLotNoFinalTime_(lotNoFinalTime);
            }
            entity.setSTCode_(stCode);
            entityOneD.post(entity);
        } else {
            // An existing row accumulates quantity, while warehouse position, date and STCode_
            // take the latest call's values; LotNoFinalTime_ is left as it was.
            LotNoDetailEntity entity = entityOneD.get();
            entity.setNum_(entity.getNum_() + num);
            entity.setCWCode_(cwCode);
            entity.setTBDate_(tbDate);
            entity.setFinal_(true);
            entity.setSTCode_(stCode);
            entity.post();
        }
        // 总计表
        EntityOne<LotNoTotalEntity> entityOneT = EntityOne.open(this, LotNoTotalEntity.class,
                new String[]{partCode, lotNo});
        // The first receipt of a lot claims the first-in date and number.
        if (entityOneT.isEmpty()) {
            LotNoTotalEntity entity = new LotNoTotalEntity();
            entity.setCorpNo_(this.getCorpNo());
            entity.setPartCode_(partCode);
            entity.setLotNo_(lotNo);
            entity.setFirstInDate_(tbDate);
            entity.setFirstInNo_(tbNo);
            entity.setProductionDate_(productionDate);
            entity.setInNum_(num);
            entityOneT.post(entity);
        } else {
            LotNoTotalEntity entity = entityOneT.get();
            entity.setInNum_(entity.getInNum_() + num);
            // The first-in fields are filled only when blank, so an earlier receipt keeps them;
            // the production date, by contrast, is always replaced with the latest value.
            if (entity.getFirstInDate_().isEmpty()) {
                entity.setFirstInDate_(tbDate);
            }
            if (Utils.isEmpty(entity.getFirstInNo_())) {
                entity.setFirstInNo_(tbNo);
            }
            entity.setProductionDate_(productionDate);
            entity.post();
        }
    }

    /**
     * 完工入库单扣减批号数量
     *
     * @param tbNo   单号
     * @param lotNo  批号
     * @param partCode    商品代码
     * @param num    数量
     * @param status 状态
     * @throws DataQueryException
     * @throws DataValidateException
     */
    public void updateNum_Status(String tbNo, String lotNo, String partCode, double num, int status) throws DataQueryException, DataValidateException {
        // 进行批号明细表修改
        EntityOne<LotNoDetailEntity> entityD = EntityOne.open(this, LotNoDetailEntity.class,
                new String[]{partCode, lotNo, tbNo}).isEmptyThrow(() -> new DataQueryException("批号明细不存在，无法回写！"));
        LotNoDetailEntity lotDetail = entityD.get();
        // Only the unused part of this receipt may be removed: with Num_ 10 and UsedNum_ 4,
        // removing 7 leaves -1 and throws, while removing 6 leaves 0 and passes. The rounding
        // keeps floating-point residue from counting as negative.
        if (Utils.roundTo(lotDetail.getNum_() - num - lotDetail.getUsedNum_(), -4) < 0) {
            throw new DataValidateException(String.format("商品 %s 扣减批号[%s]数量 %s 后将变成负数！", partCode, lotNo, num));
        }
        lotDetail.setNum_(lotDetail.getNum_() - num);
        lotDetail.post();

        // 进行批号汇总表修改
        EntityOne<LotNoTotalEntity> entityT = EntityOne.open(this, LotNoTotalEntity.class,
                new String[]{partCode, lotNo}).isEmptyThrow(() -> new DataQueryException("批号汇总不存在，无法回写！"));
        LotNoTotalEntity total = entityT.get();
        // The lot-wide check uses what has come in minus what has gone out across all documents,
        // not just this receipt.
        if (Utils.roundTo(total.getInNum_() - num - total.getOutNum_(), -4) < 0) {
            throw new DataValidateException(String.format("商品 %s 扣减批号[%s]数量 %s 后将变成负数！", partCode, lotNo, num));
        }
        // 查询此批号最早一次入库日期与单号
        SqlText sql = SqlWhere
                .create(this, LotNoDetailEntity.class)
                .eq("PartCode_", partCode).eq("LotNo_", lotNo)
                .neq("TBNo_", tbNo).eq("Type_", 0).AND()
                .isNull("SrcNo_", true).or().eq("SrcNo_", "").build();
        // Lowest UID_ wins, so the row taken is the earliest inserted other receipt of this
        // lot. This document is excluded.
        sql.add("order by UID_ asc");
        // Only the single earliest matching row is needed.
        sql.setMaximum(1);
        LotNoDetailEntity detail = EntityOne.open(this, LotNoDetailEntity.class, sql).get();
        // When no other receipt remains, the first-in fields are cleared, because this document is
        // about to stop counting as one.
        if (detail == null) {
            total.setFirstInDate_(null);
            total.setFirstInNo_("");
        } else {
            total.setFirstInDate_(detail.getTBDate_());
            total.setFirstInNo_(detail.getTBNo_());
        }
        // InNum_ is reduced only after both checks pass and the first-in fields are recomputed.
        total.setInNum_(total.getInNum_() - num);
        total.post();

        // 进行完工入库状态修改
        updateNum_Status(tbNo, partCode, status);
    }

    /**
     * 修改状态
     */
    public void updateNum_Status(String tbNo, String partCode, int status) {
        // Touches every detail row of this part in the document across all lots, whatever the
        // type, and changes no quantities. Any positive status makes them effective, while 0 or a
        // negative status makes them not effective.
        EntityMany.open(this, LotNoDetailEntity.class, (SqlWhere where) -> {
            where.eq("PartCode_", partCode).eq("TBNo_", tbNo);
        }).updateAll((LotNoDetailEntity entity) -> {
                entity.setFinal_(status > 0);
        });
    }
}
