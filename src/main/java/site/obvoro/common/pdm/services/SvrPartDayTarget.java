package site.obvoro.common.pdm.services;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import cn.cerc.db.core.DataSet;
import cn.cerc.db.mysql.BuildQuery;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataValidateException;

/** The products' arrivals at the overseas warehouses. */
@Component
@Scope("prototype")
public class SvrPartDayTarget extends CustomService {

    /**
     * The rows of an arrival file (ManageNo_ the shipment, Sku_, Num_ received) as arrivals of the
     * lines of the transfers on the way: TBNo_, ManageNo_, PartCode_ (the sku's product), SrcWHCode_
     * (the transfer's warehouse on the way), TarWHCode_ (its end warehouse) and Num_.
     */
    public boolean getArrivalAHData() throws DataValidateException {
        DataSet dataIn = dataIn();
        dataIn.first();
        while (dataIn.fetch()) {
            String manageNo = dataIn.getString("ManageNo_");
            String sku = dataIn.getString("Sku_");
            BuildQuery s = new BuildQuery(this);
            s.byField("CorpNo_", getCorpNo());
            s.byField("Sku_", sku);
            s.add("select PartCode_ from %s", "t_part_way_sku");
            MysqlQuery part = s.open();
            DataValidateException.stopRun(String.format("sku %s 还未对照商品编号，导入失败！", sku), part.eof());

            BuildQuery f = new BuildQuery(this);
            f.byField("h.CorpNo_", getCorpNo());
            f.byField("h.Status_", 1);
            f.byField("h.WayStatus_", 1);
            f.byField("b.ManageNo_", manageNo);
            f.byField("b.PartCode_", part.getString("PartCode_"));
            f.add("select b.TBNo_,h.TarWHCode_,h.EndWHCode_ from %s h", "TranB3H");
            f.add("inner join %s b on b.CorpNo_=h.CorpNo_ and b.TBNo_=h.TBNo_", "TranB3B");
            MysqlQuery line = f.open();
            DataValidateException.stopRun(String.format("编号 %s 的商品 %s 没有在途的调拨单！", manageNo, sku), line.eof());
            dataOut().append();
            dataOut().setValue("TBNo_", line.getString("TBNo_"));
            dataOut().setValue("ManageNo_", manageNo);
            dataOut().setValue("PartCode_", part.getString("PartCode_"));
            dataOut().setValue("SrcWHCode_", line.getString("TarWHCode_"));
            dataOut().setValue("TarWHCode_", line.getString("EndWHCode_"));
            dataOut().setValue("Num_", dataIn.getDouble("Num_"));
        }
        return true;
    }

}
