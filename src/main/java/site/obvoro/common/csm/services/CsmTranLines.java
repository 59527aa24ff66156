package site.obvoro.common.csm.services;

import java.util.ArrayList;
import java.util.List;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.SqlQuery;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.DataValidateException;

/**
 * The lines of the documents a cloud warehouse corp (corp_no_) keeps of the goods of its client
 * corps (entrust_corp_no_): t_csm_tran_h / t_csm_tran_b, of the kind tb_ (AQ 云仓入库单, BQ 云仓出库单).
 * A client corp takes them into its own documents; a line taken is marked with that document
 * (to_tb_no_) and is not offered again.
 */
class CsmTranLines {

    /**
     * The effective lines of the kind kept for the signed-in corp and not yet taken: by dates
     * (Date_From, Date_To), cloud warehouse corp (entrust_code_), number (tb_no_) and a text in the
     * product's code, description or specification (search_text_).
     */
    static DataSet search(IHandle handle, String tb, DataRow headIn) {
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select h.tb_no_,h.tb_date_,h.corp_no_ as entrust_code_,o.ShortName_ as entrust_name_,");
        query.add("b.it_,b.part_code_,b.desc_,b.spec_,b.unit_,b.num_ from %s h", "t_csm_tran_h");
        query.add("inner join %s b on b.corp_no_=h.corp_no_ and b.tb_no_=h.tb_no_", "t_csm_tran_b");
        query.add("left join %s o on o.CorpNo_=h.corp_no_", "OurInfo");
        List<Object> params = new ArrayList<>(List.of(handle.getCorpNo(), tb));
        query.add("where h.entrust_corp_no_=? and h.tb_=? and h.status_=1 and b.to_tb_no_=''");
        if (headIn.hasValue("Date_From")) {
            query.add("and h.tb_date_ between ? and ?");
            params.add(headIn.getFastDate("Date_From").toString());
            params.add(headIn.getFastDate("Date_To").toString());
        }
        if (headIn.hasValue("entrust_code_")) {
            query.add("and h.corp_no_=?");
            params.add(headIn.getString("entrust_code_"));
        }
        if (headIn.hasValue("tb_no_")) {
            query.add("and h.tb_no_=?");
            params.add(headIn.getString("tb_no_"));
        }
        if (headIn.hasValue("search_text_")) {
            String text = "%" + headIn.getString("search_text_") + "%";
            query.add("and (b.part_code_ like ? or b.desc_ like ? or b.spec_ like ?)");
            params.addAll(List.of(text, text, text));
        }
        query.add("order by h.tb_date_,h.tb_no_,b.it_");
        query.sql().addParams(params);
        return new DataSet().appendDataSet(query.openReadonly()).setOk();
    }

    /**
     * Adds the lines (noField, itField of the body) to the signed-in corp's document TBNo_ of the
     * head, through its services (download, modify), and marks them taken; answers the count of
     * the document's lines (Size_).
     */
    static DataSet append(IHandle handle, String tb, DataSet dataIn, String noField, String itField,
            ServiceSign download, ServiceSign modify) throws DataValidateException {
        String tbNo = dataIn.head().getString("TBNo_");
        DataValidateException.stopRun("单号不允许为空！", "".equals(tbNo));
        ServiceSign svr = download.callLocal(handle, DataRow.of("TBNo_", tbNo));
        DataValidateException.stopRun(svr.message(), svr.isFail());
        DataSet doc = svr.dataOut();
        String whCode = doc.head().getString("WHCode_");
        List<DataRow> taken = new ArrayList<>();
        for (DataRow item : dataIn.records()) {
            MysqlQuery line = new MysqlQuery(handle);
            line.add("select b.* from %s h", "t_csm_tran_h");
            line.add("inner join %s b on b.corp_no_=h.corp_no_ and b.tb_no_=h.tb_no_", "t_csm_tran_b");
            line.add("where h.entrust_corp_no_=? and h.tb_=? and h.status_=1 and b.tb_no_=? and b.it_=?");
            line.sql().addParams(List.of(handle.getCorpNo(), tb, item.getString(noField), item.getInt(itField)));
            line.openReadonly();
            DataValidateException.stopRun(String.format("单据 %s-%s 不存在！", item.getString(noField),
                    item.getString(itField)), line.eof());
            DataValidateException.stopRun(String.format("单据 %s-%s 已导入单据 %s！", item.getString(noField),
                    item.getString(itField), line.getString("to_tb_no_")), !"".equals(line.getString("to_tb_no_")));
            doc.append();
            doc.setValue("It_", doc.size());
            doc.setValue("PartCode_", line.getString("part_code_"));
            doc.setValue("Desc_", line.getString("desc_"));
            doc.setValue("Spec_", line.getString("spec_"));
            doc.setValue("Unit_", line.getString("unit_"));
            doc.setValue("Num_", line.getDouble("num_"));
            doc.setValue("CWCode_", whCode);
            doc.setValue("SpareNum_", 0);
            doc.setValue("CostUP_", 0);
            doc.setValue("Final_", false);
            doc.setValue("Remark_", line.getString("tb_no_"));
            taken.add(line.current());
        }
        ServiceSign saved = modify.callLocal(handle, doc);
        DataValidateException.stopRun(saved.message(), saved.isFail());
        for (DataRow line : taken)
            SqlQuery.executeUpdate(String.format("update %s set to_tb_no_=? where UID_=?", "t_csm_tran_b"),
                    List.of(tbNo, line.getValue("UID_")));
        DataSet dataOut = new DataSet();
        dataOut.head().setValue("Size_", saved.dataOut().size());
        return dataOut.setOk();
    }

}
