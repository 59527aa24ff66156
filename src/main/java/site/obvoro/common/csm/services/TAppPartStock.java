package site.obvoro.common.csm.services;

import java.util.List;

import org.springframework.stereotype.Component;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.SqlQuery;
import cn.cerc.mis.core.IService;

/** The stock of the products that the cloud warehouse corps keep for the signed-in corp. */
@Component
public class TAppPartStock implements IService {

    /**
     * Hands the MRP quantities of the signed-in corp's products to each cloud warehouse corp whose
     * access it was granted (t_csm_access, status 2): the cloud warehouse's stock row of the product of
     * the same code gets what is to be made (csm_make_num_ from MakeNum_) and to be drawn for
     * production (csm_plan_num_ from PlanNum_), which its own supply and demand analysis reads. The
     * head answers the number of stock rows set (Total_).
     */
    public DataSet syncCsmMRP(IHandle handle, DataRow headIn) {
        int total = SqlQuery.executeUpdate("update PartStock csm"
                + " inner join t_csm_access a on a.csm_corp_no_=csm.CorpNo_ and a.corp_no_=? and a.status_=2"
                + " inner join PartStock ps on ps.CorpNo_=a.corp_no_ and ps.Code_=csm.Code_"
                + " set csm.csm_make_num_=ps.MakeNum_,csm.csm_plan_num_=ps.PlanNum_", List.of(handle.getCorpNo()));
        DataSet dataOut = new DataSet();
        dataOut.head().setValue("Total_", total);
        return dataOut.setOk();
    }

}
