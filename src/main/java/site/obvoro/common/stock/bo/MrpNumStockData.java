package site.obvoro.common.stock.bo;

/** A change of the quantity on sales orders not yet shipped (PartStock.OrdNum_) of a part. */
public class MrpNumStockData extends StockData {
    private double ordNum;

    public double getOrdNum() {
        return ordNum;
    }

    public MrpNumStockData setOrdNum(double ordNum) {
        this.ordNum = ordNum;
        return this;
    }

}
