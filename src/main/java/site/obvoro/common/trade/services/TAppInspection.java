package site.obvoro.common.trade.services;

import java.util.List;
import java.util.Map;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataValidateException;

/**
 * The checking of a document's goods by scanning them (扫描检验), in inspection: a row per line of
 * the document (TBNo_, It_) with its quantity (Num_) and how many were scanned (CheckNum_).
 */
@Component
@Scope("prototype")
public class TAppInspection extends CustomService {
    // the table of the lines of each kind of document checked
    private static final Map<String, String> BODIES = Map.of("AO", "TranC2B", "BO", "TranC2B", "AB", "TranA2B",
            "BC", "TranB1B");

    /** Takes the lines of document TBNo_ to be checked; the counts scanned of lines kept stay. */
    public boolean save() throws DataValidateException {
        String tbNo = dataIn().head().getString("TBNo_");
        DataValidateException.stopRun("单号不允许为空！", tbNo.length() < 2);
        String body = BODIES.get(tbNo.substring(0, 2));
        DataValidateException.stopRun(String.format("单据 %s 不支持扫描检验！", tbNo), body == null);
        MysqlQuery lines = new MysqlQuery(this);
        lines.add("select It_,PartCode_,Num_ from %s", body);
        lines.addWhere().eq("CorpNo_", getCorpNo()).eq("TBNo_", tbNo).build();
        lines.add("order by It_");
        lines.openReadonly();
        DataValidateException.stopRun(String.format("单据 %s 没有明细，不允许检验！", tbNo), lines.eof());
        MysqlQuery rows = open(tbNo);
        while (lines.fetch()) {
            if (rows.locate("It_", lines.getInt("It_"))) {
                rows.edit();
            } else {
                rows.append();
                rows.setValue("CorpNo_", getCorpNo());
                rows.setValue("TBNo_", tbNo);
                rows.setValue("It_", lines.getInt("It_"));
                rows.setValue("CheckNum_", 0);
            }
            rows.setValue("PartCode_", lines.getString("PartCode_"));
            rows.setValue("Num_", lines.getDouble("Num_"));
            rows.post();
        }
        rows.first();
        while (!rows.eof()) {
            if (lines.locate("It_", rows.getInt("It_")))
                rows.next();
            else
                rows.delete();
        }
        return true;
    }

    /**
     * The lines of document TBNo_ to be checked, with the codes of their products a scan may read
     * (Barcode_, OldBarcode_, IDCode_, BoxCode_ counting BoxNum_).
     */
    public boolean search() throws DataValidateException {
        String tbNo = dataIn().head().getString("TBNo_");
        DataValidateException.stopRun("单号不允许为空！", Utils.isEmpty(tbNo));
        MysqlQuery query = new MysqlQuery(this);
        query.add("select i.TBNo_,i.It_,i.PartCode_,i.Num_,i.CheckNum_,pi.Desc_,pi.Spec_,pi.Unit_,pi.Barcode_,");
        query.add("pi.OldBarcode_,pi.IDCode_,pi.BoxCode_,pi.BoxNum_ from %s i", "inspection");
        query.add("left join %s pi on pi.CorpNo_=i.CorpNo_ and pi.Code_=i.PartCode_", "PartInfo");
        query.add("where i.CorpNo_=? and i.TBNo_=? order by i.It_");
        query.sql().addParams(List.of(getCorpNo(), tbNo));
        dataOut().appendDataSet(query.openReadonly());
        return true;
    }

    /** Adds the count scanned (CheckNum_ of the body) to line It_ of document TBNo_ of the head. */
    public boolean update() throws DataValidateException {
        DataRow headIn = dataIn().head();
        MysqlQuery rows = open(headIn.getString("TBNo_"));
        DataValidateException.stopRun(String.format("单据 %s 序 %s 不在检验中！", headIn.getString("TBNo_"),
                headIn.getString("It_")), !rows.locate("It_", headIn.getInt("It_")));
        double checkNum = rows.getDouble("CheckNum_") + dataIn().getDouble("CheckNum_");
        DataValidateException.stopRun(String.format("商品 %s 扫描数量 %s 超过单据数量 %s！", rows.getString("PartCode_"),
                checkNum, Math.abs(rows.getDouble("Num_"))), checkNum > Math.abs(rows.getDouble("Num_")));
        rows.edit();
        rows.setValue("CheckNum_", checkNum);
        rows.post();
        return true;
    }

    private MysqlQuery open(String tbNo) {
        MysqlQuery rows = new MysqlQuery(this);
        rows.add("select * from %s", "inspection");
        rows.addWhere().eq("CorpNo_", getCorpNo()).eq("TBNo_", tbNo).build();
        rows.add("order by It_");
        rows.open();
        return rows;
    }

}
