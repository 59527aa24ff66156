// Stands in for the trade module's 零售单 screen (see README): its list, one document read only, and
// its lot page.
package site.obvoro.common.trade.forms;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import cn.cerc.mis.core.Application;
import site.obvoro.common.stock.lotNo.ILotNoImpl;
import site.obvoro.stock.lotNo.LotNo_BE;

/** 零售单 (BE, TranB2H and TranB2B). */
@Component
@Scope("prototype")
public class TFrmTranBE extends TradeDocumentForm {

    @Override
    protected String getTB() {
        return "BE";
    }

    @Override
    protected String getTitle() {
        return "零售单";
    }

    @Override
    protected String getHeadTable() {
        return "TranB2H";
    }

    @Override
    protected String getBodyTable() {
        return "TranB2B";
    }

    @Override
    protected ILotNoImpl getLotNo() {
        return Application.getBean(this, LotNo_BE.class);
    }

}
