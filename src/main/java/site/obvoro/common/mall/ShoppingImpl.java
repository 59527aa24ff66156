package site.obvoro.common.mall;

import java.util.List;

import site.obvoro.common.core.TBType;
import site.obvoro.common.trade.purchase.ShoppingRecord;

/** The documents a user is filling, one of each kind (the shopping cart). */
public interface ShoppingImpl {

    /** The user's document of that kind, or null when there is none. */
    ShoppingRecord read(TBType tb);

    /** The user is filling the document tbNo, which has num lines. */
    void write(TBType tb, String tbNo, int num);

    /** The document tbNo is no longer being filled. */
    void delete(TBType tb, String tbNo);

    /** Every document the user is filling. */
    List<ShoppingRecord> list();

}
