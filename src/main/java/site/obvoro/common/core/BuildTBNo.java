package site.obvoro.common.core;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.List;

import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.SqlQuery;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.db.mysql.Transaction;

/** New document numbers: the kind, the day (yyMMdd) and the day's running number of the corp. */
public class BuildTBNo {

    /** A new number for a document of that kind, as AE2412170001; the count is kept in TBNoSerial. */
    public static String CreateOfTB(IHandle handle, TBType tb) {
        return CreateOfTB(handle, tb, "");
    }

    /**
     * A new number of that kind for the accounting corp corpCode, which stands after the kind
     * (AEC12412170001); the kind's running number of the day is shared with the corp's others.
     */
    public static String CreateOfTB(IHandle handle, TBType tb, String corpCode) {
        String day = LocalDate.now().format(DateTimeFormatter.ofPattern("yyMMdd"));
        try (Transaction tx = new Transaction(handle)) {
            // the day's row is made once; later callers wait on its lock below
            SqlQuery.executeUpdate(String.format(
                    "insert ignore into %s (CorpNo_,TB_,Date_,Serial_) values (?,?,?,0)", "TBNoSerial"),
                    List.of(handle.getCorpNo(), tb.name(), day));
            MysqlQuery ds = new MysqlQuery(handle);
            ds.add("select * from %s", "TBNoSerial");
            ds.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("TB_", tb.name()).eq("Date_", day).build();
            ds.add("for update");
            ds.open();
            int serial = ds.getInt("Serial_") + 1;
            ds.setValue("Serial_", serial);
            ds.post();
            tx.commit();
            return String.format("%s%s%s%04d", tb.name(), corpCode, day, serial);
        }
    }

}
