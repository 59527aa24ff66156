package site.obvoro.common.finance.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.mysql.BuildQuery;
import cn.cerc.mis.core.DataValidateException;
import site.obvoro.common.TBStatusEnum;
import site.obvoro.common.core.TBType;
import site.obvoro.common.core.other.TBNoNotFindException;

/** A payment (付款单) or receipt (收款单) of cash: its lines name a Subject_ and an Amount_. */
public abstract class CashTran extends FinanceTran {

    protected abstract TBType tb();

    /**
     * The documents not voided: the one of TBNo_, or those whose ERP number (ManageNo_) or remark
     * holds Remark_.
     */
    public boolean Search() {
        DataRow headIn = dataIn().head();
        BuildQuery f = new BuildQuery(this);
        f.byField("CorpNo_", getCorpNo());
        f.byParam("Status_<>" + TBStatusEnum.已作废.ordinal());
        if (headIn.hasValue("TBNo_"))
            f.byField("TBNo_", headIn.getString("TBNo_"));
        if (headIn.hasValue("Remark_"))
            f.byLink(new String[] { "ManageNo_", "Remark_" }, headIn.getString("Remark_"));
        f.add("select * from %s", headTable());
        f.setOrderText("order by TBNo_");
        dataOut().appendDataSet(f.open());
        return true;
    }

    /** Saves the document (a new one, or the draft TBNo_ names); answers TBNo_. */
    public boolean save() throws DataValidateException, TBNoNotFindException {
        dataOut().head().setValue("TBNo_", saveDocument(tb()));
        return true;
    }

}
