package site.obvoro.common.trade.purchase;

/** The document of a kind a user is filling (the shopping cart): its kind, number and count of lines. */
public class ShoppingRecord {
    private final String tb;
    private final String tbNo;
    private final int count;

    public ShoppingRecord(String tb, String tbNo, int count) {
        this.tb = tb;
        this.tbNo = tbNo;
        this.count = count;
    }

    public String getTb() {
        return tb;
    }

    public String getTbNo() {
        return tbNo;
    }

    public int getCount() {
        return count;
    }

}
