/*
 * Supplies CashTran with the document kind AP and the tables it works on, APCashH for heads and
 * APCashB for lines; Spring makes a new instance on each lookup.
 */
package site.obvoro.common.finance.services;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.core.TBType;

/** 付款单 (AP): APCashH and its lines APCashB. */
@Component
@Scope("prototype")
public class TAppTranAP extends CashTran {

    @Override
    protected TBType tb() {
        return TBType.AP;
    }

    @Override
    protected String headTable() {
        return "APCashH";
    }

    @Override
    protected String bodyTable() {
        return "APCashB";
    }

}
