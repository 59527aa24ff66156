// Part of the replacement for the cn.cerc framework (see README, stubs/).
package cn.cerc.mis.core;

import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.mis.client.ServiceSign;

/** Runs a service named "ServiceClass.method" in this process; exec() tells whether it went well. */
public class LocalService {
    private final IHandle handle;
    private String service;
    private final DataSet dataIn = new DataSet();
    private ServiceSign result;

    public LocalService(IHandle handle) {
        this.handle = handle;
    }

    public LocalService(IHandle handle, String service) {
        this.handle = handle;
        this.service = service;
    }

    public LocalService setService(String service) {
        this.service = service;
        return this;
    }

    public DataSet dataIn() {
        return dataIn;
    }

    /** Runs the service; the pairs given are set on the head of dataIn first. */
    public boolean exec(Object... args) {
        for (int i = 0; i + 1 < args.length; i += 2)
            dataIn.head().setValue((String) args[i], args[i + 1]);
        result = new ServiceSign(service).callLocal(handle, dataIn);
        return result.isOk();
    }

    public DataSet dataOut() {
        return result.dataOut();
    }

    public String message() {
        return result.message();
    }

    /** The name of the service run. */
    public String service() {
        return service;
    }

    /** The key under which the input of the run is kept, for an export to run it again. */
    public String getExportKey() {
        return result.getExportKey();
    }

}
