package site.obvoro.common.cache;

import java.util.Optional;

import cn.cerc.db.core.EntityTables;
import cn.cerc.db.core.Handle;
import cn.cerc.db.mysql.BuildQuery;
import cn.cerc.db.mysql.MysqlQuery;
import site.obvoro.common.admin.entity.OurInfoEntity;

/** Names of the corps by corp number. */
public class OurInfoList {

    /** The corp's short name, or empty when no corp has that number. */
    public static String getShortName(String corpNo) {
        BuildQuery f = new BuildQuery(new Handle());
        f.byField("CorpNo_", corpNo);
        f.add("select ShortName_ from %s", "OurInfo");
        MysqlQuery ds = f.open();
        return ds.eof() ? "" : ds.getString("ShortName_");
    }

    /** The corp of that number, when there is one. */
    public static Optional<OurInfoEntity> get(String corpNo) {
        BuildQuery f = new BuildQuery(new Handle());
        f.byField("CorpNo_", corpNo);
        f.add("select * from %s", "OurInfo");
        MysqlQuery ds = f.open();
        return ds.eof() ? Optional.empty() : Optional.of(EntityTables.toEntity(ds.current(), OurInfoEntity.class));
    }

}
