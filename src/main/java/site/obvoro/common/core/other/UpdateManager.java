package site.obvoro.common.core.other;

import java.util.ArrayList;
import java.util.List;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.mysql.Transaction;
import site.obvoro.common.stock.bo.StockData;

/** Gathers stock changes and books them, in execute(), into each of its books at once. */
public class UpdateManager {
    private final IHandle handle;
    private final List<IBook> books = new ArrayList<>();
    private final List<StockData> items = new ArrayList<>();
    private String bookMonth;

    public UpdateManager(IHandle handle) {
        this.handle = handle;
    }

    /** The month (yyyyMM) the changes are booked in; without it, each change's own date tells. */
    public void setBookMonth(String bookMonth) {
        this.bookMonth = bookMonth;
    }

    public void addBook(IBook book) {
        books.add(book);
    }

    public <T extends StockData> T add(T data) {
        items.add(data);
        return data;
    }

    /** Books every change into every book, all or nothing; the changes are then done with. */
    public void execute() throws DataException {
        try (Transaction tx = new Transaction(handle)) {
            for (IBook book : books) {
                for (StockData data : items) {
                    String month = bookMonth != null ? bookMonth : data.getDate().getYearMonth();
                    book.update(handle, month, data);
                }
            }
            tx.commit();
        }
        items.clear();
    }

}
