/*
 * Holds, for each corp and user, one document per kind in a MemoryBuffer of type getShopping. Each
 * TBType name is a field whose value is "tbNo,count". read, write, delete and list each open and
 * close their own buffer, so no state is kept between calls.
 */
package site.obvoro.common.mall;

import java.util.ArrayList;
import java.util.List;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import cn.cerc.db.core.Handle;
import cn.cerc.mis.other.MemoryBuffer;
import site.obvoro.common.core.BufferType;
import site.obvoro.common.core.TBType;
import site.obvoro.common.trade.purchase.ShoppingRecord;

/** The user's shopping cart, kept in Redis: a field per kind of document, holding "tbNo,count". */
@Component
@Scope("prototype")
public class ShoppingCart extends Handle implements ShoppingImpl {

    private MemoryBuffer open() {
        return new MemoryBuffer(BufferType.getShopping, getCorpNo(), getUserCode());
    }

    @Override
    public ShoppingRecord read(TBType tb) {
        try (MemoryBuffer buff = open()) {
            return record(tb, buff.getString(tb.name()));
        }
    }

    private static ShoppingRecord record(TBType tb, String text) {
        String[] value = text.split(",");
        // A value with no comma splits into fewer than 2 parts and yields null; "AB001,3" gives
        // tbNo AB001 and count 3. A count that is not a number throws from parseInt.
        return value.length < 2 ? null : new ShoppingRecord(tb.name(), value[0], Integer.parseInt(value[1]));
    }

    @Override
    public void write(TBType tb, String tbNo, int num) {
        try (MemoryBuffer buff = open()) {
            buff.setValue(tb.name(), tbNo + "," + num);
        }
    }

    @Override
    public void delete(TBType tb, String tbNo) {
        try (MemoryBuffer buff = open()) {
            // The field is cleared only while it still holds this tbNo. The comma in the prefix
            // keeps tbNo AB1 from clearing a field holding AB12.
            if (buff.getString(tb.name()).startsWith(tbNo + ","))
                buff.setValue(tb.name(), "");
        }
    }

    @Override
    public List<ShoppingRecord> list() {
        List<ShoppingRecord> result = new ArrayList<>();
        try (MemoryBuffer buff = open()) {
            // Every kind is read, and kinds whose field gives no record are skipped.
            for (TBType tb : TBType.values()) {
                ShoppingRecord record = record(tb, buff.getString(tb.name()));
                if (record != null)
                    result.add(record);
            }
        }
        return result;
    }

}
