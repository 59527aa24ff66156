/*
 * Services for expense documents, with heads in APDeptH and lines in APDeptB. append files a new
 * draft through FinanceTran's saveDocument, delete removes a draft and its lines in one
 * transaction, and search_FY lists documents that are not voided. append and delete read their
 * input from the head of dataIn, and the kinds accepted are fixed to RA, RB, PA and PB.
 */
package site.obvoro.common.finance.services;

import java.util.List;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.mysql.BuildQuery;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.db.mysql.Transaction;
import cn.cerc.mis.core.DataValidateException;
import site.obvoro.common.TBStatusEnum;
import site.obvoro.common.core.TBType;
import site.obvoro.common.core.other.TBNoNotFindException;

/** Expense documents (费用报销单, TB_ RA RB PA PB): APDeptH and its lines APDeptB. */
@Component
@Scope("prototype")
public class TAppTranFY extends FinanceTran {

    @Override
    protected String headTable() {
        return "APDeptH";
    }

    @Override
    protected String bodyTable() {
        return "APDeptB";
    }

    /** A new draft of the kind TB_ with its lines; answers TBNo_. */
    public boolean append() throws DataValidateException, TBNoNotFindException {
        String tb = dataIn().head().getString("TB_");
        // Any other TB_ stops the call before anything is saved, so TBType.of below only ever
        // receives one of these four kinds.
        DataValidateException.stopRun(String.format("单别 %s 不是费用单别！", tb),
                !List.of("RA", "RB", "PA", "PB").contains(tb));
        // Blanking TBNo_ keeps a number sent by the client out of the new draft; the number
        // answered is the value saveDocument returns.
        dataIn().head().setValue("TBNo_", "");
        dataOut().head().setValue("TBNo_", saveDocument(TBType.of(tb)));
        return true;
    }

    /** Deletes the draft TBNo_ with its lines. */
    public boolean delete() throws DataValidateException, TBNoNotFindException {
        String tbNo = dataIn().head().getString("TBNo_");
        DataValidateException.stopRun("单号不允许为空！", tbNo.isEmpty());
        // Lines and head go in one transaction: when the status check below throws, control leaves
        // before commit, so no deletion is committed.
        try (Transaction tx = new Transaction(this)) {
            MysqlQuery head = openHead(tbNo);
            // Only a document whose Status_ equals the ordinal of 未生效 may be deleted; a document
            // at any other status is refused.
            DataValidateException.stopRun(String.format("单据 %s 不是草稿，不允许删除！", tbNo),
                    head.getInt("Status_") != TBStatusEnum.未生效.ordinal());
            MysqlQuery body = openBody(tbNo);
            // The loop relies on delete moving on to the next line until eof, so every line of the
            // document is removed before its head.
            while (!body.eof())
                body.delete();
            head.delete();
            tx.commit();
        }
        return true;
    }

    /** The documents not voided, of the kind TB_, whose number, ERP number or remark holds SearchText_. */
    public boolean search_FY() {
        DataRow headIn = dataIn().head();
        BuildQuery f = new BuildQuery(this);
        f.byField("CorpNo_", getCorpNo());
        // Voided documents are excluded by comparing Status_ with the ordinal of 已作废.
        f.byParam("Status_<>" + TBStatusEnum.已作废.ordinal());
        // Without TB_, documents of every kind in APDeptH are listed.
        if (headIn.hasValue("TB_"))
            f.byField("TB_", headIn.getString("TB_"));
        if (headIn.hasValue("SearchText_"))
            f.byLink(new String[] { "TBNo_", "ManageNo_", "Remark_" }, headIn.getString("SearchText_"));
        f.add("select * from %s", headTable());
        f.setOrderText("order by TBNo_");
        dataOut().appendDataSet(f.open());
        return true;
    }

}
