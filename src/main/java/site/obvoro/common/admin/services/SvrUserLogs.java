package site.obvoro.common.admin.services;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.mysql.BuildQuery;
import cn.cerc.mis.core.CustomService;
import site.obvoro.mis.other.HistoryLevel;

/** The users' operation log (UserLogs, written by HistoryLevel.append). */
@Component
@Scope("prototype")
public class SvrUserLogs extends CustomService {

    /**
     * The lines of the corp's log, newest first: of the level kept Level_ months (see
     * HistoryLevel.getMonth), from DateFrom_ on, whose text holds SearchText_; at most MaxRecord_.
     */
    public boolean Search() {
        DataRow headIn = dataIn().head();
        BuildQuery f = new BuildQuery(this);
        f.byField("CorpNo_", getCorpNo());
        if (headIn.hasValue("Level_")) {
            for (HistoryLevel level : HistoryLevel.values())
                if (level.getMonth() == headIn.getInt("Level_"))
                    f.byField("Level_", level.ordinal());
        }
        if (headIn.hasValue("DateFrom_"))
            f.byParam("AppDate_>=?", headIn.getDatetime("DateFrom_"));
        if (headIn.hasValue("SearchText_"))
            f.byParam("Log_ like ?", "%" + headIn.getString("SearchText_") + "%");
        if (headIn.hasValue("MaxRecord_"))
            f.setMaximum(headIn.getInt("MaxRecord_"));
        f.add("select UserCode_,Level_,Log_,AppDate_ from %s", "UserLogs");
        f.setOrderText("order by AppDate_ desc,UID_ desc");
        dataOut().appendDataSet(f.open());
        return true;
    }

}
