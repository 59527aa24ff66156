/*
 * Builds pie-chart data of the corporation's largest first-level part classes by part count.
 * process calls getStockByClass, which groups PartInfo rows by Class1_ in the database, then
 * copies each result row into output rows whose key_ and value_ match BodyOutEntity. The cache
 * annotation sets an expiry of 60*15 = 900.
 */
package site.obvoro.stock.report;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.ServiceException;
import cn.cerc.db.mysql.MysqlQuery;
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
import site.obvoro.common.core.IVuiReportPie;

@CardGroup("TStock")
@LastModified(name = "王明", date = "2023-09-27")
@Component
@Description("库存商品分类统计数据")
@Permission("stock.report.inout")
@ServiceCache(expire = 60 * 15)
public class SvrCardStockClassAnalysis
        extends CustomEntityService<EmptyEntity, EmptyEntity, EmptyEntity, SvrCardStockClassAnalysis.BodyOutEntity>
        implements IVuiReportPie {

    public static final String title = "库存商品分类统计数据";

    /**
     * Output columns; field names must equal the keys written in process or the report columns
     * stay empty.
     */
    public static class BodyOutEntity extends CustomEntity {
        @Column(length = 10, name = "类别")
        String key_;
        @Column(length = 20, name = "数量")
        Integer value_;
    }

    @Override
    protected DataSet process(IHandle handle, EmptyEntity headIn, List<EmptyEntity> bodyIn)
            throws ServiceException, DataException {
        DataSet dataOut = new DataSet();
        DataSet origin = this.getStockByClass(handle);
        origin.first();
        // An empty query result skips the loop, so the service still returns an ok, empty set.
        if (!origin.eof()) {
            while (origin.fetch()) {
                dataOut.append().setValue("key_",
                        origin.getString("name_")).setValue("value_", origin.getInt("value_"));
            }
        }
        return dataOut.setOk();
    }

    @Description("按分类统计商品")
    public DataSet getStockByClass(IHandle handle) {
        var query = new MysqlQuery(handle);
        // count(*) per Class1_ becomes the slice size, aliased so process can read name_ and
        // value_.
        query.add("select Class1_ as name_,count(*) as value_ from %s", "PartInfo");
        // Null and empty classes are both excluded, so no unnamed slice appears.
        query.addWhere().eq("CorpNo_", handle.getCorpNo()).isNull("Class1_", false).neq("Class1_",
                "").build();
        // Appended after build(), so it joins the already emitted where clause with and.
        query.add("and Code_ not REGEXP '{*}'");
        query.add("group by name_");
        query.add("order by value_ desc");
        // Together with the descending order, the limit of 5 keeps only the five largest classes.
        query.setMaximum(5);
        query.openReadonly();
        return query.setOk();
    }
}
