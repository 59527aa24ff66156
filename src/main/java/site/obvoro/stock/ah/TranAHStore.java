/*
 * Loads and saves one 库别调拨单 document as a header query on TranB3H and a line query on TranB3B,
 * both filtered by the current corporation and document number. open builds both queries and
 * registers them with the base store. It returns the header row count, so 0 means no such
 * document. save writes the header and then the lines inside one transaction. Prototype scope
 * gives each lookup a fresh instance, which matters because open may run only once per instance.
 * Requests for save or status operation objects throw.
 */
package site.obvoro.stock.ah;

import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.db.mysql.Transaction;
import cn.cerc.mis.core.CustomService;

import org.springframework.context.annotation.Description;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.core.other.TBSaveOperate;
import site.obvoro.common.core.other.TBStatusOperate;
import site.obvoro.common.core.other.TBStore;

@Description("库别调拨单")
@Component
@Scope("prototype")
public class TranAHStore extends TBStore {

    private MysqlQuery cdsTranH;
    private MysqlQuery cdsTranB;

    @Override
    public int open(String tbNo) {
        // A non-null header query means open already ran; a second call throws rather than
        // replacing the loaded data.
        if (this.cdsTranH != null) {
            throw new RuntimeException("不允许打开多次！");
        }
        this.cdsTranH = new MysqlQuery(this);
        // Batch save on both queries means edits are sent when save runs.
        this.cdsTranH.setBatchSave(true);

        this.cdsTranB = new MysqlQuery(this);
        this.cdsTranB.setBatchSave(true);

        this.cdsTranH.add("select * from %s ", "TranB3H");
        this.cdsTranH.add("where CorpNo_=N'%s' and TBNo_='%s'", this.getCorpNo(), tbNo);
        this.cdsTranH.open();

        this.cdsTranB.add("select * from %s ", "TranB3B");
        this.cdsTranB.add("where CorpNo_='%s' and TBNo_='%s'", this.getCorpNo(), tbNo);
        this.cdsTranB.open();

        // Registering both queries hands them to the base TBStore.
        this.addQuery(this.cdsTranH).addQuery(this.cdsTranB);
        return this.cdsTranH.size();
    }

    @Override
    public void save() {
        // The commit is reached only after both the header and line saves succeed.
        try (Transaction tx = new Transaction(this)) {
            this.cdsTranH.save();
            this.cdsTranB.save();
            tx.commit();
        }
    }

    @Override
    public TBSaveOperate getSaveOperate(CustomService owner) {
        throw new RuntimeException("暂不支持此操作");
    }

    @Override
    public TBStatusOperate getStatusOperate() {
        throw new RuntimeException("暂不支持此操作");
    }

    /**
     * Both getters return null until open has been called.
     */
    public MysqlQuery getTranH() {
        return cdsTranH;
    }

    public MysqlQuery getTranB() {
        return cdsTranB;
    }
}
