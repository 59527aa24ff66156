package site.obvoro.common.stock.bo;

import cn.cerc.db.core.FastDate;

/** One change of stock of a part in a warehouse, booked by UpdateManager into its books. */
public class StockData {
    private FastDate date;
    private String partCode;
    private String cwCode;
    // the change of the quantity in stock
    private double stock;
    // the change of the adjusted (stock-take) quantity and amount
    private double adjuNum;
    private double adjuAmount;
    private double inNum;
    private double inAmount;
    private double outNum;
    private double outAmount;
    // the change of the quantity and amount moved by transfers
    private double ahNum;
    private double ahAmount;

    public FastDate getDate() {
        return date;
    }

    public StockData setDate(FastDate date) {
        this.date = date;
        return this;
    }

    public String getPartCode() {
        return partCode;
    }

    public StockData setPartCode(String partCode) {
        this.partCode = partCode;
        return this;
    }

    public String getCwCode() {
        return cwCode;
    }

    public StockData setCwCode(String cwCode) {
        this.cwCode = cwCode;
        return this;
    }

    public double getStock() {
        return stock;
    }

    public StockData setStock(double stock) {
        this.stock = stock;
        return this;
    }

    public double getAdjuNum() {
        return adjuNum;
    }

    public StockData setAdjuNum(double adjuNum) {
        this.adjuNum = adjuNum;
        return this;
    }

    public double getAdjuAmount() {
        return adjuAmount;
    }

    public StockData setAdjuAmount(double adjuAmount) {
        this.adjuAmount = adjuAmount;
        return this;
    }

    // the change of the quantity and amount moved by assemblies (拆装单)
    private double alNum;
    private double alAmount;

    public double getAlNum() {
        return alNum;
    }

    public StockData setAlNum(double alNum) {
        this.alNum = alNum;
        return this;
    }

    public double getAlAmount() {
        return alAmount;
    }

    public StockData setAlAmount(double alAmount) {
        this.alAmount = alAmount;
        return this;
    }

    public double getInNum() {
        return inNum;
    }

    /** The quantity received (StockNum.InNum_). */
    public StockData setInNum(double inNum) {
        this.inNum = inNum;
        return this;
    }

    public double getInAmount() {
        return inAmount;
    }

    public StockData setInAmount(double inAmount) {
        this.inAmount = inAmount;
        return this;
    }

    public double getOutNum() {
        return outNum;
    }

    /** The quantity issued (StockNum.OutNum_). */
    public StockData setOutNum(double outNum) {
        this.outNum = outNum;
        return this;
    }

    public double getOutAmount() {
        return outAmount;
    }

    public StockData setOutAmount(double outAmount) {
        this.outAmount = outAmount;
        return this;
    }

    // the change of the quantity and amount lost (报损)
    private double brNum;
    private double brAmount;

    public double getBrNum() {
        return brNum;
    }

    public StockData setBrNum(double brNum) {
        this.brNum = brNum;
        return this;
    }

    public double getBrAmount() {
        return brAmount;
    }

    public StockData setBrAmount(double brAmount) {
        this.brAmount = brAmount;
        return this;
    }

    public double getAhNum() {
        return ahNum;
    }

    /** The change of the quantity moved by transfers (调拨). */
    public StockData setAhNum(double ahNum) {
        this.ahNum = ahNum;
        return this;
    }

    public double getAhAmount() {
        return ahAmount;
    }

    public StockData setAhAmount(double ahAmount) {
        this.ahAmount = ahAmount;
        return this;
    }

}
