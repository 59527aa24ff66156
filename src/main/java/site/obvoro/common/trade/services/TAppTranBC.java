package site.obvoro.common.trade.services;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.ServiceException;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.CustomService;
import site.obvoro.common.core.other.DocumentLock;
import site.obvoro.common.core.other.TBNoNotFindException;
import cn.cerc.db.mysql.BuildQuery;
import site.obvoro.common.core.TBType;
import site.obvoro.stock.lotNo.LotNo_BC;
import site.obvoro.stock.scan.ScanStatus;
import site.obvoro.stock.scan.TranSNProcess;

/** 销货单 (BC, TranB1H). */
@Component
@Scope("prototype")
public class TAppTranBC extends CustomService {

    /** Locks the documents the ERP audited (head Status_ true), or frees them. */
    public boolean updateLock() throws TBNoNotFindException {
        return DocumentLock.update(this, "TranB1H");
    }

    /** Makes the document TBNo_ effective (Status_ 1) or takes it back to draft (0), its lots with it. */
    public boolean update_status() throws ServiceException, DataException {
        LotNo_BC bean = Application.getBean(this, LotNo_BC.class);
        return TradeLotStatus.update(this, dataIn().head(), "TranB1H", "TranB1B", bean, bean::updateNum_Status);
    }

    /** Closes the picking lists (SBNo_ of each record) whose products are all packed. */
    public boolean batchfinish() {
        return finish(ScanStatus.备货结案, true);
    }

    /** Closes the picking lists, packed in full or not. */
    public boolean batchfinish2() {
        return finish(ScanStatus.备货结案, false);
    }

    /** Opens the closed picking lists again: they are being stocked up. */
    public boolean batchfinish0() {
        return finish(ScanStatus.备货中, false);
    }

    /** Sets the status of each list; the lists that cannot take it are answered with ErrInfo_. */
    private boolean finish(ScanStatus status, boolean check) {
        DataSet items = new DataSet().appendDataSet(dataIn());
        dataOut().clear();
        TranSNProcess process = new TranSNProcess(this);
        for (DataRow item : items.records()) {
            String sbNo = item.getString("SBNo_");
            try {
                if (!check || process.checkDetail(sbNo))
                    process.process(sbNo, status);
            } catch (Exception e) {
                dataOut().append().setValue("SBNo_", sbNo).setValue("ErrInfo_", e.getMessage());
            }
        }
        return true;
    }

    /**
     * The lines of the invoices of the picking list SBNo_ not packed in full: what each ships
     * (Num_), how much of it is packed (OutNum_, the packed quantity of a product filling its lines
     * in order) and what is left (NoNum_).
     */
    public boolean noscan_detail() {
        String sbNo = dataIn().head().getString("SBNo_");
        MysqlQuery lines = new MysqlQuery(this);
        lines.add("select b.TBNo_,b.It_,b.PartCode_,b.Desc_,b.Spec_,b.Unit_,b.Num_,b.CWCode_ from %s h", "TranB1H");
        lines.add("inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "TranB1B");
        lines.addWhere().eq("h.CorpNo_", getCorpNo()).eq("h.SBNo_", sbNo).build();
        lines.add("and b.UPControl_>-1 order by b.TBNo_,b.It_");
        lines.open();
        MysqlQuery scans = new MysqlQuery(this);
        scans.add("select PartCode_,sum(Num_) as Num_ from %s", "ScanBCB");
        scans.addWhere().eq("CorpNo_", getCorpNo()).eq("SBNo_", sbNo).build();
        scans.add("group by PartCode_");
        scans.open();
        java.util.Map<String, Double> packed = new java.util.HashMap<>();
        for (DataRow row : scans.records())
            packed.put(row.getString("PartCode_"), row.getDouble("Num_"));
        for (DataRow row : lines.records()) {
            double left = packed.getOrDefault(row.getString("PartCode_"), 0d);
            double outNum = Math.min(left, row.getDouble("Num_"));
            packed.put(row.getString("PartCode_"), left - outNum);
            if (outNum >= row.getDouble("Num_"))
                continue;
            dataOut().append().current().copyValues(row);
            dataOut().setValue("OutNum_", outNum);
            dataOut().setValue("NoNum_", row.getDouble("Num_") - outNum);
        }
        return true;
    }

    /**
     * The lines of the confirmed sales (销售单), for taking into another document. Search:
     * TBDate_From/TBDate_To, TBNo_, CusCode_.
     */
    public boolean searchBCInfo() {
        DataRow headIn = dataIn().head();
        BuildQuery f = new BuildQuery(this);
        f.byField("h.CorpNo_", getCorpNo());
        f.byField("h.TB_", TBType.BC.name());
        f.byField("h.Status_", 1);
        if (headIn.hasValue("TBDate_From"))
            f.byBetween("h.TBDate_", headIn.getFastDate("TBDate_From"), headIn.getFastDate("TBDate_To"));
        for (String field : new String[] { "TBNo_", "CusCode_" })
            if (headIn.hasValue(field))
                f.byField("h." + field, headIn.getString(field));
        f.add("select h.TBDate_,h.CusCode_,b.TBNo_,b.It_,b.PartCode_,b.Desc_,b.Spec_,b.Unit_,b.Num_,b.SpareNum_,");
        f.add("b.OriUP_,b.OriAmount_,b.Remark_");
        f.add("from %s h inner join %s b on b.CorpNo_=h.CorpNo_ and b.TBNo_=h.TBNo_", "TranB1H", "TranB1B");
        f.setOrderText("order by h.TBDate_,b.TBNo_,b.It_");
        dataOut().appendDataSet(f.open());
        return true;
    }

}
