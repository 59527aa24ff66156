package site.obvoro.common.mall;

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

    @Override
    public ShoppingRecord read(TBType tb) {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getShopping, getCorpNo(), getUserCode())) {
            String[] value = buff.getString(tb.name()).split(",");
            return value.length < 2 ? null : new ShoppingRecord(value[0], Integer.parseInt(value[1]));
        }
    }

}
