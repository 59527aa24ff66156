package site.obvoro.common.core.other;

import cn.cerc.db.core.IHandle;
import cn.cerc.db.mysql.BuildQuery;

/** New codes of master records (customers, suppliers): the corp number and a running number. */
public class NewCode {

    /** The first code of the corp, as 1000010001, that no row of the table has yet. */
    public static String of(IHandle handle, String table) {
        for (int serial = count(handle, table) + 1;; serial++) {
            String code = String.format("%s%04d", handle.getCorpNo(), serial);
            BuildQuery f = new BuildQuery(handle);
            f.byField("CorpNo_", handle.getCorpNo());
            f.byField("Code_", code);
            f.add("select UID_ from %s", table);
            if (f.open().eof())
                return code;
        }
    }

    private static int count(IHandle handle, String table) {
        BuildQuery f = new BuildQuery(handle);
        f.byField("CorpNo_", handle.getCorpNo());
        f.add("select count(*) as Count_ from %s", table);
        return f.open().getInt("Count_");
    }

}
