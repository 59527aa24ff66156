package site.obvoro.common.csm.services;

import org.springframework.stereotype.Component;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.mysql.BuildQuery;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.core.DataQueryException;
import cn.cerc.mis.core.IService;
import site.obvoro.common.cache.OurInfoList;

/**
 * The inbound applications (入库申请单, inbound_apply_h/_b) a cloud warehouse corp (the signed-in corp
 * of the call) keeps for the documents of its client corps.
 */
@Component
public class SvrTranIW implements IService {

    /**
     * The application made for document src_no_ of the client corp netCorpNo: its head (with
     * entrustName, the client's name, and num_ the total) and lines.
     */
    public DataSet searchIwByAb(IHandle handle, DataRow headIn) throws DataQueryException {
        BuildQuery f = new BuildQuery(handle);
        f.byField("corp_no_", handle.getCorpNo());
        f.byField("src_no_", headIn.getString("src_no_"));
        f.byField("entrust_code_", headIn.getString("netCorpNo"));
        f.add("select * from %s", "inbound_apply_h");
        MysqlQuery head = f.open();
        if (head.eof())
            throw new DataQueryException(String.format("没有找到单据 %s 的入库申请单！", headIn.getString("src_no_")));
        DataSet dataOut = new DataSet();
        dataOut.head().copyValues(head.current());
        dataOut.head().setValue("entrustName", OurInfoList.getShortName(head.getString("entrust_code_")));

        BuildQuery b = new BuildQuery(handle);
        b.byField("corp_no_", handle.getCorpNo());
        b.byField("tb_no_", head.getString("tb_no_"));
        b.add("select * from %s", "inbound_apply_b");
        b.setOrderText("order by it_");
        dataOut.appendDataSet(b.open());
        double total = 0;
        while (dataOut.fetch())
            total += dataOut.getDouble("num_");
        dataOut.first();
        dataOut.head().setValue("num_", total);
        return dataOut.setOk();
    }

}
