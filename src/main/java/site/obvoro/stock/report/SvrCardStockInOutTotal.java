/*
 * Produces line-chart data pairing in and out stock totals per date_, both taken from
 * SvrStockInOutStatis with empty parameter rows. The in-total set drives the output: each of its
 * rows yields one output row, and the out-total set is searched for the same date_. A date present
 * only in the out-total set never appears in the output.
 */
package site.obvoro.stock.report;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.ServiceException;
import cn.cerc.mis.ado.CustomEntity;
import cn.cerc.mis.ado.EmptyEntity;
import cn.cerc.mis.core.CustomEntityService;
import cn.cerc.mis.core.LastModified;
import cn.cerc.mis.core.ServiceCache;
import cn.cerc.mis.security.Permission;

import java.util.List;

import javax.persistence.Column;

import org.springframework.context.annotation.Description;
import org.springframework.stereotype.Component;

import site.obvoro.common.core.CardGroup;
import site.obvoro.common.core.IVuiReportLine;
import site.obvoro.stock.services.SvrStockInOutStatis;

@CardGroup("TStock")
@LastModified(name = "王明", date = "2023-09-27")
@Component
@Description("最近一年每月进出库数据汇总")
@Permission("stock.report.inout")
@ServiceCache(expire = 60 * 5)
public class SvrCardStockInOutTotal
        extends CustomEntityService<EmptyEntity, EmptyEntity, EmptyEntity, SvrCardStockInOutTotal.BodyOutEntity>
        implements IVuiReportLine {

    public static final String title = "最近一年每月进出库数据汇总";

    /**
     * value1_ carries the in-total and value2_ the out-total for the date in key_.
     */
    public static class BodyOutEntity extends CustomEntity {
        @Column(length = 10, name = "月份")
        String key_;
        @Column(length = 20, name = "进库")
        double value1_;
        @Column(length = 20, name = "出库")
        double value2_;
    }

    @Override
    protected DataSet process(IHandle handle, EmptyEntity headIn, List<EmptyEntity> bodyIn)
            throws ServiceException, DataException {
        SvrStockInOutStatis inOutStatis = new SvrStockInOutStatis();
        DataSet inStatis = inOutStatis.getStockInTotal(handle, DataRow.of());
        DataSet outStatis = inOutStatis.getStockOutTotal(handle, DataRow.of());
        DataSet dataOut = new DataSet();
        while (inStatis.fetch()) {
            String date = inStatis.getString("date_");
            double inValue = inStatis.getDouble("stock_in_total_", 0);
            // Stays 0 when no out row shares the date; for example, in-dates A and B with only B
            // in the out set give A a value2_ of 0.
            double outValue = 0;
            // locate moves the outStatis cursor onto the matching row, so the read below takes
            // that row's total.
            if (outStatis.locate("date_", date)) {
                outValue = outStatis.getDouble("stock_out_total_", 0);
            }
            dataOut.append().setValue("key_", date).setValue("value1_", inValue).setValue("value2_", outValue);
        }
        return dataOut.setOk();
    }
}
