/*
 * Loads and saves one stock-count document as a header query on TranC2H and a body query on
 * TranC2B, both filtered by the company number and the document number. Call open once before save
 * or the getters, because each new instance has no queries until then. Save and status operations
 * are not supported and throw.
 */
package site.obvoro.stock.ae;

import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.db.mysql.Transaction;
import cn.cerc.mis.core.CustomService;

import org.springframework.context.annotation.Description;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.core.other.TBSaveOperate;
import site.obvoro.common.core.other.TBStatusOperate;
import site.obvoro.common.core.other.TBStore;

@Description("库存盘点单")
@Component
@Scope("prototype")
public class TranAEStore extends TBStore {
    private MysqlQuery cdsTranH;
    private MysqlQuery cdsTranB;

    /**
     * Returns the number of header rows found, so 0 means the document does not exist; a second
     * call on the same instance throws.
     */
    @Override
    public int open(String tbNo) {
        // 只允许打开一次
        if (this.cdsTranH != null)
            throw new RuntimeException("不允许打开多次！");
        cdsTranH = new MysqlQuery(this);
        cdsTranH.setBatchSave(true);
        cdsTranB = new MysqlQuery(this);
        cdsTranB.setBatchSave(true);

        // 得到主表数据
        cdsTranH.add("select * from %s ", "TranC2H");
        cdsTranH.add("where CorpNo_=N'%s' and TBNo_='%s'", this.getCorpNo(), tbNo);
        cdsTranH.open();
        // 得到从表数据
        cdsTranB.add("select * from %s ", "TranC2B");
        cdsTranB.add("where CorpNo_='%s' and TBNo_='%s'", this.getCorpNo(), tbNo);
        cdsTranB.open();
        // 添加到保存清单
        addQuery(cdsTranH).addQuery(cdsTranB);
        return cdsTranH.size();
    }

    @Override
    public void save() {
        // The header saves before the body, and the commit runs only after both succeed; an
        // exception skips it.
        try (Transaction tx = new Transaction(this)) {
            cdsTranH.save();
            cdsTranB.save();
            tx.commit();
        }
    }

    public TBSaveOperate getSaveOperate(CustomService owner) {
        throw new RuntimeException("暂不支持此操作");
    }

    public TBStatusOperate getStatusOperate() {
        throw new RuntimeException("暂不支持此操作");
    }

    public MysqlQuery getTranH() {
        return cdsTranH;
    }

    public MysqlQuery getTranB() {
        return cdsTranB;
    }
}
