package site.obvoro.common.pdm.services;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.mysql.MysqlQuery;

/**
 * The products of a supplier's corp mapped to those of its customers' corps (part_cus): in the
 * supplier's corp, its product PartCode_ is the product CusPart_ of the customer CusCode_, whose
 * corp is CusCorpNo_.
 */
@Component
@Scope("prototype")
public class ApiCusPart {

    /** Records (or changes) that the caller's product PartCode_ is CusPartCode_ of the customer CusCode_ (corp CusCorpNo_). */
    public DataSet appendPart_CusBySync(IHandle handle, DataRow headIn) {
        MysqlQuery ds = new MysqlQuery(handle);
        ds.add("select * from %s", "part_cus");
        ds.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("CusCode_", headIn.getString("CusCode_"))
                .eq("CusCorpNo_", headIn.getString("CusCorpNo_")).eq("PartCode_", headIn.getString("PartCode_"))
                .build();
        ds.open();
        if (ds.eof()) {
            ds.append();
            ds.setValue("CorpNo_", handle.getCorpNo());
            ds.setValue("CusCode_", headIn.getString("CusCode_"));
            ds.setValue("CusCorpNo_", headIn.getString("CusCorpNo_"));
            ds.setValue("PartCode_", headIn.getString("PartCode_"));
            ds.setValue("AppUser_", handle.getUserCode());
            ds.setValue("AppDate_", new Datetime());
        } else {
            ds.edit();
        }
        ds.setValue("CusPart_", headIn.getString("CusPartCode_"));
        ds.setValue("UpdateUser_", handle.getUserCode());
        ds.setValue("UpdateDate_", new Datetime());
        ds.post();
        return ds;
    }

    /** Removes the mapping of the caller's product PartCode_ to CusPart_ of the corp CusCorpNo_. */
    public DataSet deletePart_Cus(IHandle handle, DataRow headIn) {
        MysqlQuery ds = new MysqlQuery(handle);
        ds.add("select * from %s", "part_cus");
        ds.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("CusCorpNo_", headIn.getString("CusCorpNo_"))
                .eq("PartCode_", headIn.getString("PartCode_")).eq("CusPart_", headIn.getString("CusPart_"))
                .build();
        ds.open();
        while (!ds.eof())
            ds.delete();
        return new DataSet();
    }

}
