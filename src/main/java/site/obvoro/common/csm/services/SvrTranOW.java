package site.obvoro.common.csm.services;

import org.springframework.stereotype.Component;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.mysql.BuildQuery;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.core.IService;
import site.obvoro.common.cache.OurInfoList;
import site.obvoro.common.stock.bo.GetStockDetail;

/**
 * The outbound applications (出库申请单, outbound_apply_h/_b) a cloud warehouse corp (the signed-in
 * corp of the call) keeps for the documents of its client corps.
 */
@Component
public class SvrTranOW implements IService {

    /**
     * The application made for the client's document origin_no_: its head (est_name_ the client's
     * name, total_num_) and lines, each with the stock of its product in the application's
     * warehouse (stock_); none when there is no such application.
     */
    public DataSet download(IHandle handle, DataRow headIn) {
        DataSet dataOut = new DataSet();
        BuildQuery f = new BuildQuery(handle);
        f.byField("corp_no_", handle.getCorpNo());
        f.byField("origin_no_", headIn.getString("origin_no_"));
        f.add("select * from %s", "outbound_apply_h");
        MysqlQuery head = f.open();
        if (head.eof())
            return dataOut.setOk();
        dataOut.head().copyValues(head.current());
        dataOut.head().setValue("est_name_", OurInfoList.getShortName(head.getString("entrust_code_")));

        BuildQuery b = new BuildQuery(handle);
        b.byField("corp_no_", handle.getCorpNo());
        b.byField("tb_no_", head.getString("tb_no_"));
        b.add("select * from %s", "outbound_apply_b");
        b.setOrderText("order by it_");
        dataOut.appendDataSet(b.open());
        double total = 0;
        while (dataOut.fetch()) {
            dataOut.setValue("Desc_", dataOut.getString("desc_"));
            dataOut.setValue("Spec_", dataOut.getString("spec_"));
            dataOut.setValue("stock_", GetStockDetail.getStockNum(handle, dataOut.getString("part_code_"),
                    head.getString("wh_code_")));
            total += dataOut.getDouble("num_");
        }
        dataOut.first();
        dataOut.head().setValue("total_num_", total);
        return dataOut.setOk();
    }

}
