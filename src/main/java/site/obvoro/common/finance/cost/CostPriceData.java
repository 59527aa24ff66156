package site.obvoro.common.finance.cost;

/** A message of QueueCostPrice: the document tbNo changed to status (1 confirmed, 0 cancelled). */
public class CostPriceData {
    private final String tbNo;
    private final int status;

    public CostPriceData(String tbNo, int status) {
        this.tbNo = tbNo;
        this.status = status;
    }

    public String getTbNo() {
        return tbNo;
    }

    public int getStatus() {
        return status;
    }

}
