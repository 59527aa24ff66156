/*
 * Handles lot numbers for retail documents. save inserts an outbound detail row only when its
 * four-part key is absent. updateNum_Status walks the document's detail rows for one part, sets
 * Final_, and adds quantity times status to the source row's UsedNum_ and the lot total's OutNum_.
 * It then resets the total's last outbound date and number. Only the lot total balance is checked
 * here, and a missing total raises WorkingException.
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
import cn.cerc.mis.client.ServiceSign;

import org.springframework.context.annotation.Description;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.core.WorkingException;
import site.obvoro.common.stock.entity.LotNoDetailEntity;
import site.obvoro.common.stock.entity.LotNoTotalEntity;
import site.obvoro.common.stock.lotNo.ILotNoImpl;
import site.obvoro.common.trade.TradeServices;
import site.obvoro.common.ui.parts.UIHeader;

@Description("零售单批号实现类")
@Component
@Scope("prototype")
public class LotNo_BE extends Handle implements ILotNoImpl {

    public void setHeader(UIHeader header) {
        header.addLeftMenu("TFrmTranBE", "零售单");
        header.addLeftMenu("TFrmTranBE.modify", "修改");
        header.setPageTitle("选择批号");
    }

    public String getFormId() {
        return "TFrmTranBE.modify";
    }

    /**
     * Status service used for retail documents of this type.
     */
    public ServiceSign getServiceSign() {
        return TradeServices.TAppTranBE.update_status;
    }

    /**
     * Table name identifying retail detail rows to lot services.
     */
    public String getTable() {
        return "tranb2";
    }

    // 在tbDetail插入单据明细时同步进行插入Stock_LotNoDetail的方法
    @Override
    public void save(String tbNo, String lotNo, FastDate tbDate, String partCode, double num, String cwCode, String srcNo) {
        // Same insert-if-absent rule as the sales variant: the key is partCode, lotNo, tbNo,
        // srcNo, and new rows start unfinalized with UsedNum_ 0.
        EntityOne.open(this,
                LotNoDetailEntity.class,
                new String[]{partCode, lotNo, tbNo, srcNo}).orElseInsert(item -> {
            item.setCorpNo_(this.getCorpNo());
            item.setPartCode_(partCode);
            item.setLotNo_(lotNo);
            item.setTBDate_(tbDate);
            item.setTBNo_(tbNo);
            item.setType_(LotNoDetailEntity.LotNoTypeEnum.出库);
            item.setNum_(num);
            item.setUsedNum_(0D);
            item.setCWCode_(cwCode);
            item.setFinal_(false);
            item.setSrcNo_(srcNo);
        });
    }

    // 单据生效或撤销时，更新批号明细状态及已用、出库数量
    public void updateNum_Status(String tbNo, String partCode, int status) throws WorkingException {
        // Rows are matched only on PartCode_ and TBNo_, so each call handles one part on one
        // document across all its lots.
        EntityMany<LotNoDetailEntity> entityMany = EntityMany.open(this, LotNoDetailEntity.class, where ->
                where.eq("PartCode_", partCode).eq("TBNo_", tbNo));
        for (LotNoDetailEntity item : entityMany) {
            String lotNo = item.getLotNo_();
            String srcNo = item.getSrcNo_();
            Datetime outDate = item.getTBDate_();
            item.setFinal_(status > 0);
            item.post();

            // 批号单据出库数量增加，单据解审时数量回退
            EntityOne.open(this, LotNoDetailEntity.class, new String[]{partCode, lotNo, srcNo}).
                    update(entity -> entity.setUsedNum_(entity.getUsedNum_() + (item.getNum_() * status)));

            // TB单据出库数量增加，单据解审时数量回退
            EntityOne<LotNoTotalEntity> total = EntityOne.open(this, LotNoTotalEntity.class, new String[]{partCode, lotNo})
                    .isEmptyThrow(() -> new WorkingException("批号汇总不存在，无法回写！"));
            // The preceding isEmptyThrow raises WorkingException when no total exists for this
            // part and lot.
            LotNoTotalEntity obj = total.get();
            obj.setOutNum_(obj.getOutNum_() + (item.getNum_() * status));

            // 判断商品出库数量是否大于入库数量
            if (Utils.roundTo(obj.getInNum_() - obj.getOutNum_(), -4) < 0) {
                throw new WorkingException(String.format("商品 %s 扣减批号[%s]数量 %s 后将变成负数！",
                        partCode, lotNo, item.getNum_() * status));
            }

            // 往总表写入出库时间及单据号信息
            if (status == 1) {
                // 根据审核状态写入末次出库单号及末次出库时间
                obj.setLastOutDate_(outDate);
                obj.setLastOutNo_(tbNo);
            } else {
                // 上一次出库单据毫无疑问是出库类型的，同时要剔除本次反审核中所涉及的单据号
                SqlText sql = SqlWhere.create(this, LotNoDetailEntity.class)
                        .eq("PartCode_", partCode)
                        .eq("LotNo_", lotNo)
                        .neq("TBNo_", tbNo)
                        .eq("Type_", 1)
                        .eq("Final_", true)
                        .build();
                // The newest remaining finalized outbound row by UID_ supplies the last-outbound
                // fields after a reversal.
                sql.add("order by UID_ desc");
                sql.setMaximum(1);
                LotNoDetailEntity detail = EntityOne.open(this, LotNoDetailEntity.class, sql).get();
                if (detail == null) {
                    // 若没有其他出库明细，则将总表中末次出库时间等字段置空
                    obj.setLastOutDate_(null);
                    obj.setLastOutNo_("");
                } else {
                    obj.setLastOutDate_(detail.getTBDate_());
                    obj.setLastOutNo_(detail.getTBNo_());
                }
            }
            // The total is saved once per detail row, after its quantity check and last-outbound
            // update.
            obj.post();
        }
    }
}
