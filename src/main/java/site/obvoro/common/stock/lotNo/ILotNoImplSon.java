package site.obvoro.common.stock.lotNo;

import cn.cerc.db.core.FastDate;
import cn.cerc.mis.core.DataQueryException;
import cn.cerc.mis.core.DataValidateException;
import site.obvoro.common.core.WorkingException;

/**
 * The lot-number (批号) handling of a receipt that brings lots in (purchase, finished goods): each
 * line's lot is recorded with its production date, and taken back out when the receipt is undone.
 */
public interface ILotNoImplSon {

    /** Records that a line of the receipt brings num of the lot in. */
    void save(String tbNo, String lotNo, FastDate tbDate, String partCode, double num, String cwCode, String srcNo,
            FastDate productionDate);

    /** As save, with the line's storage code (STCode_); a receipt that keeps none records without it. */
    default void save(String tbNo, String lotNo, FastDate tbDate, String partCode, double num, String cwCode,
            String srcNo, FastDate productionDate, String stCode) {
        save(tbNo, lotNo, tbDate, partCode, num, cwCode, srcNo, productionDate);
    }

    /** Takes num of the lot back out of the receipt, then sets the receipt's lots of the part to status. */
    void updateNum_Status(String tbNo, String lotNo, String partCode, double num, int status)
            throws WorkingException, DataQueryException, DataValidateException;

    /** Marks the receipt's lots of the part effective (status above 0) or not. */
    void updateNum_Status(String tbNo, String partCode, int status) throws WorkingException;

}
