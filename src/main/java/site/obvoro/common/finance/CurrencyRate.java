package site.obvoro.common.finance;

import java.util.Map;

import org.springframework.stereotype.Component;

import cn.cerc.db.core.IHandle;
import cn.cerc.db.mysql.MysqlQuery;

/** The currencies (币别) a corp's stock documents are written in. */
@Component
public class CurrencyRate {

    /**
     * Puts the choices of a currency filter in items (code to name): first all currencies (the empty
     * code, which is answered as the default), then each currency of the corp's documents.
     */
    public String loadToMap(IHandle handle, Map<String, String> items) {
        items.put("", "所有币别");
        MysqlQuery ds = new MysqlQuery(handle);
        ds.add("select distinct Currency_ from (");
        ds.add("select Currency_ from %s where CorpNo_=? union", "TranA2H");
        ds.add("select Currency_ from %s where CorpNo_=? union", "TranB1H");
        ds.add("select Currency_ from %s where CorpNo_=? union", "TranB2H");
        ds.add("select Currency_ from %s where CorpNo_=?) c", "TranC2H");
        ds.add("where Currency_<>'' order by Currency_");
        String corpNo = handle.getCorpNo();
        ds.sql().addParams(java.util.List.of(corpNo, corpNo, corpNo, corpNo));
        ds.open();
        while (ds.fetch())
            items.put(ds.getString("Currency_"), ds.getString("Currency_"));
        return "";
    }

}
