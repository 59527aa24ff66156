package site.obvoro.common.trade.purchase;

/** The document of a kind a user is filling (the shopping cart): its number and count of lines. */
public class ShoppingRecord {
    private final String tbNo;
    private final int count;

    public ShoppingRecord(String tbNo, int count) {
        this.tbNo = tbNo;
        this.count = count;
    }

}
