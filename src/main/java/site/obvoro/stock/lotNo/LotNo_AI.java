/*
 * Records inbound lot rows for a document and books them when its status changes. save inserts a
 * non-final detail row linked to a source number. updateNum_Status later marks the document's rows
 * for a part final. It then moves their quantities back against the source detail row and the lot
 * total.
 */
package site.obvoro.stock.lotNo;

import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.Handle;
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

/**
 * Prototype scope gives each injection or lookup its own handler instance.
 */
@Scope("prototype")
@Component
@Description("零售退货单批号实现类")
public class LotNo_AI extends Handle implements ILotNoImpl {

    public void setHeader(UIHeader header) {
        header.addLeftMenu("TFrmTranAI", "零售退货单");
        header.addLeftMenu("TFrmTranAI.modify", "修改");
        header.setPageTitle("选择批号");
    }

    public String getFormId() {
        return "TFrmTranAI.modify";
    }

    public ServiceSign getServiceSign() {
        return TradeServices.TAppTranAI.update_status;
    }

    public String getTable() {
        return "tranb2";
    }

    @Override
    public void save(String tbNo, String lotNo, FastDate tbDate, String partCode, double num, String cwCode, String srcNo) {
        // The row is keyed by part, lot, document and source number and is inserted only when
        // missing, so a second save with the same key keeps the first quantity; new rows start
        // inbound, with zero used quantity and not final.
        EntityOne.open(this, LotNoDetailEntity.class, new String[]{partCode, lotNo, tbNo, srcNo})
                .orElseInsert(item -> {
                    item.setCorpNo_(this.getCorpNo());
                    item.setPartCode_(partCode);
                    item.setLotNo_(lotNo);
                    item.setTBDate_(tbDate);
                    item.setTBNo_(tbNo);
                    item.setType_(LotNoDetailEntity.LotNoTypeEnum.入库);
                    item.setNum_(num);
                    item.setUsedNum_(0.0);
                    item.setCWCode_(cwCode);
                    item.setFinal_(false);
                    item.setSrcNo_(srcNo);
                });
    }

    /**
     * status acts as a signed multiplier on each row's Num_, so 1 and -1 apply opposite changes,
     * while 0 changes no quantity and only clears Final_.
     */
    public void updateNum_Status(String tbNo, String partCode, int status) throws WorkingException {
        EntityMany<LotNoDetailEntity> entityMany = EntityMany.open(this, LotNoDetailEntity.class, (SqlWhere where) -> {
            where.eq("PartCode_", partCode);
            where.eq("TBNo_", tbNo);
        });
        for (LotNoDetailEntity item : entityMany) {
            String lotNo = item.getLotNo_();
            String srcNo = item.getSrcNo_();
            item.setFinal_(status > 0);
            // Once this row is posted, its source row is opened with SrcNo_ in the document-number
            // position of the key.
            item.post();
            // 回写来源批号明细
            // 来源批号->已用数量
            EntityOne.open(this, LotNoDetailEntity.class, new String[]{partCode, lotNo, srcNo})
                    .update(entity -> entity.setUsedNum_(entity.getUsedNum_() + item.getNum_() * status * -1));
            // 更新批号汇总
            EntityOne<LotNoTotalEntity> total = EntityOne.open(this, LotNoTotalEntity.class, new String[]{partCode, lotNo});
            LotNoTotalEntity obj = total.get();
            // Status 1 lowers OutNum_ and the source UsedNum_ by Num_, and status -1 adds it back;
            // e.g. Num_ 3 with status 1 takes 3 off each.
            obj.setOutNum_(obj.getOutNum_() + item.getNum_() * status * -1);
            // The balance is rounded to 4 decimals before the sign test. E.g. InNum_ 10, OutNum_ 9
            // and a status -1 reversal of 3 gives -2, which throws before this total is posted.
            if (Utils.roundTo(obj.getInNum_() - obj.getOutNum_(), -4) < 0)
                throw new WorkingException(String.format("商品 %s 扣减批号[%s]数量 %s 后将变成负数！", partCode, lotNo, item.getNum_() * status));
            obj.post();
        }
    }
}
