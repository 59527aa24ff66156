/*
 * Records the lot numbers used by a further document type and settles them with a separate query
 * for each row. save inserts an outbound lot detail keyed by part, lot, document and source
 * document only if none exists. updateNum_Status marks each of the document's rows final or not,
 * adds num times status to the source row's UsedNum_ and to the lot total's OutNum_, and
 * recomputes the total's last outbound date and document. The getters give ILotNoImpl callers the
 * menu, form id, status service and table name.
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

@Description("其它出库单批号实现类")
@Component
@Scope("prototype")
public class LotNo_BO extends Handle implements ILotNoImpl {
    /**
     * Adds the list and modify forms as left menu entries and sets the lot picker's title.
     */
    public void setHeader(UIHeader header) {
        header.addLeftMenu("FrmTranBO", "其它出库单");
        header.addLeftMenu("FrmTranBO.modify", "修改");
        header.setPageTitle("选择批号");
    }

    public String getFormId() {
        return "FrmTranBO.modify";
    }

    public ServiceSign getServiceSign() {
        return StockServices.SvrTranBO.update_status;
    }

    public String getTable() {
        return "tranc2";
    }

    @Override
    public void save(String tbNo, String lotNo, FastDate tbDate, String partCode, double num, String cwCode, String srcNo) {
        // Keyed by partCode, lotNo, tbNo and srcNo; an existing row is kept, so repeating a save
        // changes nothing.
        EntityOne.open(this, LotNoDetailEntity.class, new String[]{partCode, lotNo, tbNo, srcNo}).orElseInsert(item -> {
            item.setCorpNo_(this.getCorpNo());
            item.setPartCode_(partCode);
            item.setLotNo_(lotNo);
            item.setTBDate_(tbDate);
            item.setTBNo_(tbNo);
            item.setType_(LotNoDetailEntity.LotNoTypeEnum.出库);
            item.setNum_(num);
            item.setUsedNum_(0.0);
            item.setCWCode_(cwCode);
            item.setFinal_(false);
            item.setSrcNo_(srcNo);
        });
    }

    /**
     * status decides Final_ and scales every change. With num 6, status 1 adds 6, -1 subtracts 6,
     * and 0 leaves quantities unchanged.
     */
    public void updateNum_Status(String tbNo, String partCode, int status) throws WorkingException {
        EntityMany<LotNoDetailEntity> entityMany = EntityMany.open(this, LotNoDetailEntity.class, (SqlWhere where) -> {
            where.eq("PartCode_", partCode).eq("TBNo_", tbNo);
        });
        for (LotNoDetailEntity item : entityMany) {
            var lotNo = item.getLotNo_();
            var srcNo = item.getSrcNo_();
            var outDate = item.getTBDate_();

            // Final_ is true only when status is positive.
            item.setFinal_(status > 0);
            item.post();

            // Updates the Type_ 0 detail of the same part and lot whose TBNo_ equals this row's
            // SrcNo_, moving its UsedNum_ by the scaled quantity.
            EntityOne.open(this, LotNoDetailEntity.class, (SqlWhere where) -> {
                where.eq("PartCode_", partCode)
                        .eq("LotNo_", lotNo)
                        .eq("TBNo_", srcNo)
                        .eq("Type_", 0);
            }).update(entity -> {
                entity.setUsedNum_(entity.getUsedNum_() + item.getNum_() * status);
            });

            // The lot total is opened by part and lot.
            var total = EntityOne.open(this, LotNoTotalEntity.class, new String[]{partCode, lotNo});
            LotNoTotalEntity obj = total.get();

            // OutNum_ is raised before the check, so InNum_ 12, OutNum_ 11 and a delta of 2 gives
            // -1 after Utils.roundTo at -4 and throws.
            obj.setOutNum_(obj.getOutNum_() + item.getNum_() * status);
            if (Utils.roundTo(obj.getInNum_() - obj.getOutNum_(), -4) < 0) {
                throw new WorkingException(String.format("商品 %s 扣减批号[%s]数量 %s 后将变成负数！", partCode, lotNo, item.getNum_() * status));
            }

            // Only status 1 makes this document the last outbound. Other statuses look up a
            // replacement.
            if (status == 1) {
                obj.setLastOutDate_(outDate);
                obj.setLastOutNo_(tbNo);
            } else {
                // Searches final Type_ 1 details of the same part and lot from any document other
                // than tbNo.
                SqlText sql = SqlWhere.create(this, LotNoDetailEntity.class).eq("PartCode_", partCode).eq("LotNo_", lotNo).neq("TBNo_", tbNo).eq("Type_", 1).eq("Final_", true).build();
                sql.add("order by UID_ desc");
                // With the descending UID_ order, the one row kept has the highest UID_.
                sql.setMaximum(1);
                LotNoDetailEntity detail = EntityOne.open(this, LotNoDetailEntity.class, sql).get();
                // No match leaves the total with a null date and an empty document number.
                if (detail == null) {
                    obj.setLastOutDate_(null);
                    obj.setLastOutNo_("");
                } else {
                    obj.setLastOutDate_(detail.getTBDate_());
                    obj.setLastOutNo_(detail.getTBNo_());
                }
            }
            obj.post();
        }
    }
}
