package site.obvoro.common.core.other;

import java.util.ArrayList;
import java.util.List;

import cn.cerc.db.core.Handle;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.core.CustomService;

/**
 * A document held in memory: open() reads its head and lines into queries that keep their changes
 * (batch save) until save() writes them together.
 */
public abstract class TBStore extends Handle {
    private final List<MysqlQuery> queries = new ArrayList<>();

    /** Reads the document; answers how many heads were found (0 or 1). */
    public abstract int open(String tbNo);

    /** Writes the changes of the document's queries. */
    public abstract void save();

    public abstract TBSaveOperate getSaveOperate(CustomService owner);

    public abstract TBStatusOperate getStatusOperate();

    /** Adds a query of the document to those it holds. */
    public TBStore addQuery(MysqlQuery query) {
        queries.add(query);
        return this;
    }

}
