package site.obvoro.common.mall;

import site.obvoro.common.core.TBType;
import site.obvoro.common.trade.purchase.ShoppingRecord;

/** The documents a user is filling, one of each kind (the shopping cart). */
public interface ShoppingImpl {

    /** The user's document of that kind, or null when there is none. */
    ShoppingRecord read(TBType tb);

}
