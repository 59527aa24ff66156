package site.obvoro.common.trade.purchase;

/** What adding products to a document (ShoppingForm.appendBody) came to: its messages, result and lines. */
public class ShoppingHandle {
    private ShoppingRecord sr;
    private String msg;
    private boolean result;
    private int num;

    public void setSr(ShoppingRecord sr) {
        this.sr = sr;
    }

    public void addMessage(String message) {
        msg = msg == null ? message : msg + "<br>" + message;
    }

    public String getMsg() {
        return msg;
    }

    public void setResult(boolean result) {
        this.result = result;
    }

    public boolean isResult() {
        return result;
    }

    /** The document's count of lines now. */
    public void setNum(int num) {
        this.num = num;
    }

    public int getNum() {
        return num;
    }

}
