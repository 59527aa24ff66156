package site.obvoro.common.finance;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.AbstractForm;

/**
 * A document of a screen, read by its download service (open) and saved whole by its modify
 * service (modify); the services are named by the subclass.
 */
public abstract class TDataSetRecord implements AutoCloseable {
    private final AbstractForm owner;
    private DataSet dataSet = new DataSet();
    private String message = "";

    public TDataSetRecord(AbstractForm owner) {
        this.owner = owner;
    }

    public abstract String getAppendService();

    public abstract String getDeleteService();

    public abstract String getModifyService();

    public abstract String getDownloadService();

    public abstract String getUpdateStatusService();

    /** The document tbNo, its head and lines, to change and then save by modify(); fails when it cannot be read. */
    public DataSet open(String tbNo) {
        ServiceSign svr = new ServiceSign(getDownloadService()).callLocal(owner, DataRow.of("TBNo_", tbNo));
        if (svr.isFail())
            throw new IllegalStateException(svr.message());
        dataSet = svr.dataOut();
        return dataSet;
    }

    /** Saves the document; on failure getMessage() tells why. */
    public boolean modify() {
        ServiceSign svr = new ServiceSign(getModifyService()).callLocal(owner, dataSet);
        message = svr.message();
        return svr.isOk();
    }

    public String getMessage() {
        return message;
    }

    @Override
    public void close() {
    }

}
