// Stands in for the trade module's 销售单 screen (see README): its list, one document read only, and
// its lot page.
package site.obvoro.common.trade.forms;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import cn.cerc.mis.core.Application;
import site.obvoro.common.stock.lotNo.ILotNoImpl;
import site.obvoro.stock.lotNo.LotNo_BC;

/** 销售单 (BC, TranB1H and TranB1B). */
@Component
@Scope("prototype")
public class TFrmTranBC extends TradeDocumentForm {

    @Override
    protected String getTB() {
        return "BC";
    }

    @Override
    protected String getTitle() {
        return "销售单";
    }

    @Override
    protected String getHeadTable() {
        return "TranB1H";
    }

    @Override
    protected String getBodyTable() {
        return "TranB1B";
    }

    @Override
    protected ILotNoImpl getLotNo() {
        return Application.getBean(this, LotNo_BC.class);
    }

}
