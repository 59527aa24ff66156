/*
 * Builds a grouped summary of up to five labelled counts for the stock dashboard. Five
 * SvrStockInOutStatis queries run with empty parameter rows, and the current row of each result
 * supplies one count. A query returning no rows drops its line instead of showing zero, so the
 * output may hold fewer than five rows, always in the fixed order below.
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
import site.obvoro.common.core.IVuiReportGroup;
import site.obvoro.stock.services.SvrStockInOutStatis;

@CardGroup("TStock")
@LastModified(name = "王明", date = "2023-09-27")
@Component
@Description("库存数据摘要")
@Permission("stock.report.inout")
@ServiceCache(expire = 60 * 5)
public class SvrCardStockSummary
        extends CustomEntityService<EmptyEntity, EmptyEntity, EmptyEntity, SvrCardStockSummary.BodyOutEntity>
        implements IVuiReportGroup {

    public static final String title = "库存数据摘要";
    /**
     * key_ holds the fixed Chinese label and value_ the count read from the matching query.
     */
    public static class BodyOutEntity extends CustomEntity {
        @Column(length = 10, name = "名称")
        String key_;
        @Column(length = 20, name = "数量")
        Integer value_;
    }

    @Override
    protected DataSet process(IHandle handle, EmptyEntity headIn, List<EmptyEntity> bodyIn)
            throws ServiceException, DataException {
        DataSet dataOut = new DataSet();
        SvrStockInOutStatis stockSvr = new SvrStockInOutStatis();
        // 获取当天库存出入情况
        DataSet outToday = stockSvr.getOutToday(handle, DataRow.of());
        DataSet inToday = stockSvr.getInToday(handle, DataRow.of());
        DataSet onlinePurCount = stockSvr.getOnlinePurCount(handle, DataRow.of());
        DataSet stockWarn = stockSvr.getStockWarn(handle, DataRow.of());
        DataSet supPurCount = stockSvr.getSupPurCount(handle, DataRow.of());

        // The eof checks guard each read; an empty set would otherwise have no row to read the
        // count from.
        if (!outToday.eof()) {
            dataOut.append().setValue("key_", "当天出库单据数量").setValue("value_", outToday.getInt("outTotal"));
        }
        if (!inToday.eof()) {
            dataOut.append().setValue("key_", "当天入库单据数量").setValue("value_", inToday.getInt("inTotal"));
        }
        if (!onlinePurCount.eof()) {
            // Both purchase counts use a column named num, so the two queries must keep that
            // alias.
            dataOut.append().setValue("key_", "今日在线采购单数").setValue("value_", onlinePurCount.getInt("num"));
        }
        if (!stockWarn.eof()) {
            dataOut.append().setValue("key_", "库存不足预警数").setValue("value_", stockWarn.getInt("warn_num_"));
        }
        if (!supPurCount.eof()) {
            dataOut.append().setValue("key_", "采购供应商总计").setValue("value_", supPurCount.getInt("num"));
        }
        return dataOut.setOk();
    }

}
