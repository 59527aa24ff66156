// Stands in for the trade module's 进货退回单 screen (see README): its list, one document read only, and
// its lot page.
package site.obvoro.common.trade.forms;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import cn.cerc.mis.core.Application;
import site.obvoro.common.stock.lotNo.ILotNoImpl;
import site.obvoro.stock.lotNo.LotNo_BG;

/** 进货退回单 (BG, TranA2H and TranA2B). */
@Component
@Scope("prototype")
public class TFrmTranBG extends TradeDocumentForm {

    @Override
    protected String getTB() {
        return "BG";
    }

    @Override
    protected String getTitle() {
        return "进货退回单";
    }

    @Override
    protected String getHeadTable() {
        return "TranA2H";
    }

    @Override
    protected String getBodyTable() {
        return "TranA2B";
    }

    @Override
    protected ILotNoImpl getLotNo() {
        return Application.getBean(this, LotNo_BG.class);
    }

}
