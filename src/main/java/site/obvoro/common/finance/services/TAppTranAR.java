/*
 * Supplies CashTran with the document kind AR and the tables it works on, ARCashH for heads and
 * ARCashB for lines; Spring makes a new instance on each lookup.
 */
package site.obvoro.common.finance.services;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.core.TBType;

/** 收款单 (AR): ARCashH and its lines ARCashB. */
@Component
@Scope("prototype")
public class TAppTranAR extends CashTran {

    @Override
    protected TBType tb() {
        return TBType.AR;
    }

    @Override
    protected String headTable() {
        return "ARCashH";
    }

    @Override
    protected String bodyTable() {
        return "ARCashB";
    }

}
