package site.obvoro.common.finance.accounting.transfer;

import java.util.Arrays;

import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.IHandle;
import cn.cerc.mis.core.Application;
import site.obvoro.common.core.TBType;
import site.obvoro.common.finance.accounting.entity.AcSourceDataEntity;

/** Hands documents of some kinds to accounting, which turns them into vouchers. */
public interface ITransferAcc {

    /** The kinds of document handed over. */
    TBType[] getTBTypes();

    /** Records the document's new state for accounting. */
    void sendToAccQueue(IHandle handle, String tbNo, FastDate tbDate, TBType tb, AcSourceDataEntity.TbStateEnum state);

    /** Accounting has already made the document's voucher. */
    boolean isToAcc(IHandle handle, String tbNo);

    /** The bean handing over documents of these kinds, or null when none does. */
    static ITransferAcc getBean(TBType... tbs) {
        return Application.getContext().getBeansOfType(ITransferAcc.class).values().stream()
                .filter(bean -> Arrays.asList(bean.getTBTypes()).containsAll(Arrays.asList(tbs)))
                .findFirst().orElse(null);
    }

}
