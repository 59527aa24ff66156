/*
 * Records each state change of a stock document in t_ac_source_data, one row per document number,
 * and answers whether accounting has made that document's voucher.
 */
package site.obvoro.common.finance.accounting.transfer;

import org.springframework.stereotype.Component;

import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.IHandle;
import cn.cerc.mis.ado.EntityOne;
import site.obvoro.common.core.TBType;
import site.obvoro.common.finance.accounting.entity.AcSourceDataEntity;

/** Hands the stock documents to accounting through t_ac_source_data. */
@Component
public class TransferAccStock implements ITransferAcc {

    @Override
    public TBType[] getTBTypes() {
        // There are seven kinds; ITransferAcc.getBean returns this bean only when every kind asked
        // for is among them.
        return new TBType[] { TBType.AE, TBType.AH, TBType.AL, TBType.AO, TBType.BO, TBType.BI, TBType.BR };
    }

    @Override
    public void sendToAccQueue(IHandle handle, String tbNo, FastDate tbDate, TBType tb,
            AcSourceDataEntity.TbStateEnum state) {
        EntityOne<AcSourceDataEntity> entity = EntityOne.open(handle, AcSourceDataEntity.class, tbNo);
        // The kind, the number and a to_acc_ of false are set only when no row exists, so sending
        // the document again keeps a voucher flag that is already set.
        AcSourceDataEntity item = entity.orElseInsert(row -> {
            row.setTb_(tb.name());
            row.setTb_no_(tbNo);
            row.setTo_acc_(false);
        });
        item.setTb_date_(tbDate);
        item.setTb_state_(state);
        item.setUpdate_time_(new Datetime());
        item.post();
    }

    @Override
    public boolean isToAcc(IHandle handle, String tbNo) {
        // get() is null when no row exists, which answers false, as does a null to_acc_.
        AcSourceDataEntity item = EntityOne.open(handle, AcSourceDataEntity.class, tbNo).get();
        return item != null && Boolean.TRUE.equals(item.getTo_acc_());
    }

}
