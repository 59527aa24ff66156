/*
 * Records the lot numbers used by another document type and settles them against their source
 * lots. save creates an outbound lot detail for a part, lot, document and source document.
 * updateNum_Status marks the document's rows final or not, adds num times status to the source
 * row's UsedNum_ and to the total's OutNum_, and refreshes the total's last outbound fields. Each
 * row first finds its source detail and then its total; a missing source, missing total or
 * negative result throws. The getters give ILotNoImpl callers the menu, form id, status service
 * and table name.
 */
package site.obvoro.stock.lotNo;

import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.Handle;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.ado.EntityMany;
import cn.cerc.mis.ado.EntityOne;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.LastModified;

import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import org.springframework.context.annotation.Description;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.core.WorkingException;
import site.obvoro.common.stock.StockServices;
import site.obvoro.common.stock.entity.LotNoDetailEntity;
import site.obvoro.common.stock.entity.LotNoTotalEntity;
import site.obvoro.common.stock.lotNo.ILotNoImpl;
import site.obvoro.common.ui.parts.UIHeader;

@Description("报损单批号实现类")
@Component
@Scope("prototype")
@LastModified(name = "张三", date = "2023-09-08")
public class LotNo_BR extends Handle implements ILotNoImpl {

    /**
     * Adds the list and modify forms to the left menu and titles the lot picker page.
     */
    public void setHeader(UIHeader header) {
        header.addLeftMenu("TFrmTranBR", "库存报损单");
        header.addLeftMenu("TFrmTranBR.modify", "修改");
        header.setPageTitle("选择批号");
    }

    public String getFormId() {
        return "TFrmTranBR.modify";
    }

    public ServiceSign getServiceSign() {
        return StockServices.TAppTranBR.update_status;
    }

    public String getTable() {
        return "tranc2";
    }

    @Override
    public void save(String tbNo, String lotNo, FastDate tbDate, String partCode, double num, String cwCode, String srcNo) {
        // An existing row with the same partCode, lotNo, tbNo and srcNo is kept, so a repeated
        // save adds nothing.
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
     * Each change is num times status. With num 5, status 1 adds 5, -1 removes 5, and 0 changes
     * nothing but clears Final_.
     */
    public void updateNum_Status(String tbNo, String partCode, int status) throws WorkingException {
        // 这里把操作到的数据先加载出来 后面循环操作就直接从加载的 dataSet 里面操作 不要再直接去操作数据库
        EntityMany<LotNoDetailEntity> entityMany = EntityMany.open(this, LotNoDetailEntity.class, (SqlWhere where) -> {
            where.eq("PartCode_", partCode).eq("TBNo_", tbNo);
        });
        // Distinct lots of this document; an empty list skips both bulk loads, so every row then
        // hits the missing-source error.
        List<String> lotNos = entityMany
                .stream()
                .map(m -> m.getLotNo_())
                .distinct()
                .collect(Collectors.toList());

        EntityMany<LotNoDetailEntity> detailMany = null;
        EntityMany<LotNoTotalEntity> totalMany = null;
        // 有可能是空的 in 会报错
        if (!Utils.isEmpty(lotNos)) {
            // Includes every document's rows for these lots, which the source lookup and the
            // search for another outbound document both need.
            detailMany = EntityMany.open(this, LotNoDetailEntity.class, (SqlWhere where) -> {
                where.eq("PartCode_", partCode).in("LotNo_", lotNos);
            });

            totalMany = EntityMany.open(this, LotNoTotalEntity.class, (SqlWhere where) -> {
                where.eq("PartCode_", partCode).in("LotNo_", lotNos);
            });
        }

        for (LotNoDetailEntity item : entityMany) {
            var lotNo = item.getLotNo_();
            var srcNo = item.getSrcNo_();
            var outDate = item.getTBDate_();

            // Final_ is true only for a positive status.
            item.setFinal_(status > 0);
            item.post();

            // The source row is the detail of this lot whose TBNo_ equals this row's SrcNo_ and
            // whose Type_ is 0.
            if (detailMany != null && detailMany.dataSet().locate("LotNo_;TBNo_;Type_", lotNo, srcNo, 0)) {
                // locate positions the cursor, and recNo() minus one gives the index for get.
                LotNoDetailEntity objdetail = detailMany.get(detailMany.dataSet().recNo() - 1);
                // Throws when Num_ minus UsedNum_ minus the delta, after Utils.roundTo at -4, is
                // negative. For example, Num_ 8, UsedNum_ 6 and a delta of 3 gives -1.
                if (Utils.roundTo(objdetail.getNum_() - objdetail.getUsedNum_() - item.getNum_() * status, -4) < 0) {
                    throw new WorkingException(String.format("商品 %s 扣减批号[%s]数量 %s 后将变成负数！", partCode, lotNo, item.getNum_() * status));
                }
                // The change lands on the loaded copy, so later rows of the same lot are checked
                // against it.
                objdetail.setUsedNum_(objdetail.getUsedNum_() + item.getNum_() * status);
                objdetail.post();

                // Locating by lot alone works because totalMany holds only this part.
                if (totalMany != null && totalMany.dataSet().locate("LotNo_", lotNo)) {
                    LotNoTotalEntity obj = totalMany.get(totalMany.dataSet().recNo() - 1);
                    // OutNum_ rises before the check, so InNum_ 15, OutNum_ 14 and a delta of 2
                    // gives -1 and throws.
                    obj.setOutNum_(obj.getOutNum_() + item.getNum_() * status);
                    if (Utils.roundTo(obj.getInNum_() - obj.getOutNum_(), -4) < 0) {
                        throw new WorkingException(String.format("商品 %s 扣减批号[%s]数量 %s 后将变成负数！", partCode, lotNo, item.getNum_() * status));
                    }

                    // Only status 1 sets this document as the last outbound. Other statuses pick a
                    // replacement.
                    if (status == 1) {
                        obj.setLastOutDate_(outDate);
                        obj.setLastOutNo_(tbNo);
                    } else {
                        // The replacement is the loaded final 出库 detail of this lot from another
                        // document with the largest UID_.
                        Optional<LotNoDetailEntity> detail = detailMany
                                .//批号明细本身已经带上了单据，所以这里只需要判断批号、出库单还有明细类型就能找到初批号对应的其他出库单
                                stream()
                                .filter(f -> f.getLotNo_().equals(lotNo) && !f.getTBNo_().equals(tbNo) && f.getType_() == LotNoDetailEntity.LotNoTypeEnum.出库 && f.getFinal_())
                                .max(Comparator.comparing(LotNoDetailEntity::getUID_));
                        // With no candidate, the total gets a null date and an empty document
                        // number.
                        if (detail.isEmpty()) {
                            obj.setLastOutDate_(null);
                            obj.setLastOutNo_("");
                        } else {
                            obj.setLastOutDate_(detail.get().getTBDate_());
                            obj.setLastOutNo_(detail.get().getTBNo_());
                        }
                    }
                    obj.post();
                } else {
                    throw new WorkingException(String.format("批号 %s 不存在！", lotNo));
                }
            } else {
                throw new WorkingException(String.format("单据 %s 的批号 %s 不存在！", srcNo, lotNo));
            }

        }
    }
}
