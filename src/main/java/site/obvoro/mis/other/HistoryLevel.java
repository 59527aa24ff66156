package site.obvoro.mis.other;

import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.mysql.BuildQuery;
import cn.cerc.db.mysql.MysqlQuery;

/** How long a line of the user's operation log (UserLogs) is kept; Level_ holds the ordinal. */
public enum HistoryLevel {
    Year1, Forever, Year3, Month3;

    public void append(IHandle handle, String log) {
        BuildQuery f = new BuildQuery(handle);
        f.add("select * from %s", "UserLogs");
        f.byParam("1=0");
        MysqlQuery ds = f.open();
        ds.append();
        ds.setValue("CorpNo_", handle.getCorpNo());
        ds.setValue("UserCode_", handle.getUserCode());
        ds.setValue("Level_", ordinal());
        ds.setValue("Log_", log);
        ds.setValue("AppDate_", new Datetime());
        ds.post();
    }

    /** How many months a line of this level is kept; 0 for ever. */
    public int getMonth() {
        switch (this) {
        case Year1:
            return 12;
        case Year3:
            return 36;
        case Month3:
            return 3;
        default:
            return 0;
        }
    }

}
