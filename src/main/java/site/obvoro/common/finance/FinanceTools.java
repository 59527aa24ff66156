package site.obvoro.common.finance;

import java.util.List;

import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.ado.EntityOne;
import cn.cerc.ui.core.UrlRecord;
import site.obvoro.common.finance.accounting.entity.AcSourceDataEntity;

/** Figures of the finance module that other modules show. */
public class FinanceTools {

    /** The link to the finance module's page that makes the voucher of the documents of that kind and dates. */
    public static UrlRecord FrmSourceRecordsUrl(String tb, String tbNo, FastDate dateFrom, FastDate dateTo) {
        return new UrlRecord().setName("生成会计凭证").setSite("FrmSourceRecords").putParam("tb", tb)
                .putParam("tbNo", tbNo).putParam("dateFrom", dateFrom.getDate()).putParam("dateTo", dateTo.getDate());
    }

    /**
     * What the customer owes in that currency (应收账款期末余额) now: the closing amount of the
     * customer's latest month in ARTotal up to this month; 0 when none is booked. A negative amount
     * is money the customer has paid ahead.
     */
    public static double getAREndAmount(IHandle handle, String cusCode, String currency) {
        MysqlQuery ds = new MysqlQuery(handle);
        ds.add("select EndAmount_ from %s", "ARTotal");
        ds.addWhere()
                .eq("CorpNo_", handle.getCorpNo())
                .eq("CusCode_", cusCode)
                .eq("Currency_", currency)
                .build();
        ds.add("and YM_<=?").sql().addParams(List.of(new Datetime().getYearMonth()));
        ds.add("order by YM_ desc");
        ds.sql().setMaximum(1);
        ds.open();
        return ds.eof() ? 0 : ds.getDouble("EndAmount_");
    }

    /**
     * Takes the document back from accounting (t_ac_source_data), so that no voucher is made of
     * it; false when accounting has already made its voucher.
     */
    public static boolean deleteAccBook(IHandle handle, String tbNo) {
        EntityOne<AcSourceDataEntity> entity = EntityOne.open(handle, AcSourceDataEntity.class, tbNo);
        if (entity.isPresent() && Boolean.TRUE.equals(entity.get().getTo_acc_()))
            return false;
        if (entity.isPresent())
            entity.delete();
        return true;
    }

}
