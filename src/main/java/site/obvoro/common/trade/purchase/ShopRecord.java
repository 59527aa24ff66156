package site.obvoro.common.trade.purchase;

/** A product chosen to go into a document: its code and quantity. */
public class ShopRecord {
    private final String partCode;
    private final double num;

    /** The last flag is kept for the callers; no document reads it. */
    public ShopRecord(String partCode, double num, boolean flag) {
        this.partCode = partCode;
        this.num = num;
    }

    public String getPartCode() {
        return partCode;
    }

    public double getNum() {
        return num;
    }

}
