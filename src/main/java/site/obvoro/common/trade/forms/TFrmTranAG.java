// Stands in for the trade module's 销售退货单 screen (see README): its list, one document read only, and
// its lot page, whose 保存 comes to updateLotNoData.
package site.obvoro.common.trade.forms;

import java.io.IOException;
import java.util.List;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.SqlQuery;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.db.mysql.Transaction;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.ui.page.ResultMessage;
import site.obvoro.common.core.BufferType;
import site.obvoro.common.stock.lotNo.ILotNoImpl;
import site.obvoro.stock.lotNo.LotNo_AG;

/** 销售退货单 (AG, TranB2H and TranB2B). */
@Component
@Scope("prototype")
public class TFrmTranAG extends TradeDocumentForm {

    @Override
    protected String getTB() {
        // execute filters the head table by this TB_ value, so only this kind's documents are
        // listed.
        return "AG";
    }

    @Override
    protected String getTitle() {
        return "销售退货单";
    }

    @Override
    protected String getHeadTable() {
        // TFrmTranAI uses the same head and line tables, so in the list only the TB_ code keeps
        // the two kinds apart.
        return "TranB2H";
    }

    @Override
    protected String getBodyTable() {
        return "TranB2B";
    }

    @Override
    protected ILotNoImpl getLotNo() {
        // selectLotNo builds the lot page through this; updateLotNoData fetches the LotNo_AG bean
        // itself.
        return Application.getBean(this, LotNo_AG.class);
    }

    /**
     * The lots typed on the lot page (data: its changed lines, PartCode_ and LotNo_): the lines of
     * the product take the lot, which the return brings in as its own receipt (LotNo_AG.save).
     */
    public void updateLotNoData() throws IOException {
        ResultMessage rm = new ResultMessage();
        DataSet rows = new DataSet().setJson(getRequest().getParameter("data"));
        // An empty submission is refused before any buffer or transaction is opened, so nothing is
        // written.
        if (rows.eof()) {
            getResponse().getWriter().print(rm.setMessage("未做任何改动，拒绝处理"));
            return;
        }
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranAG.modify");
                Transaction tx = new Transaction(this)) {
            // selectLotNo stores tbNo under this same key (TFrmTranAG.modify), so the right
            // document is found only after the lot page was opened through selectLotNo.
            String tbNo = buff.getString("tbNo");
            MysqlQuery head = open(getHeadTable(), tbNo);
            if (head.eof()) {
                getResponse().getWriter().print(rm.setMessage(String.format("单号 %s 不存在！", tbNo)));
                return;
            }
            LotNo_AG bean = Application.getBean(this, LotNo_AG.class);
            while (rows.fetch()) {
                String partCode = rows.getString("PartCode_");
                String lotNo = rows.getString("LotNo_").trim();
                // The lines are reopened for each submitted row, and every line of the product
                // gets the lot. num adds up Num_ and cwCode keeps the last line's, e.g. lines of 2
                // in W1 and 3 in W2 give 5 and W2.
                MysqlQuery lines = open(getBodyTable(), tbNo);
                double num = 0;
                String cwCode = "";
                while (lines.fetch()) {
                    if (!partCode.equals(lines.getString("PartCode_")))
                        continue;
                    lines.edit();
                    lines.setValue("LotNo_", lotNo);
                    lines.post();
                    num += lines.getDouble("Num_");
                    cwCode = lines.getString("CWCode_");
                }
                // The product's earlier lot records on this document go first, so a blank lot only
                // clears them.
                SqlQuery.executeUpdate("delete from t_lotno_detail where CorpNo_=? and TBNo_=? and PartCode_=?",
                        List.of(getCorpNo(), tbNo, partCode));
                if (!Utils.isEmpty(lotNo))
                    bean.save(tbNo, lotNo, head.getFastDate("TBDate_"), partCode, num, cwCode, tbNo);
            }
            // Commit is reached only after every row; a missing head returns without it.
            tx.commit();
        }
        getResponse().getWriter().print(rm.setResult(true).setMessage("保存成功！"));
    }

}
