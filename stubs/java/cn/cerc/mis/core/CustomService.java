// Part of the replacement for the cn.cerc framework (see README, stubs/).
package cn.cerc.mis.core;

import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Handle;

/** A service bean: a public boolean method reads dataIn() and fills dataOut(). */
public abstract class CustomService extends Handle {
    private DataSet dataIn = new DataSet();
    private final DataSet dataOut = new DataSet();

    public DataSet dataIn() {
        return dataIn;
    }

    public void setDataIn(DataSet dataIn) {
        this.dataIn = dataIn;
    }

    public DataSet dataOut() {
        return dataOut;
    }

    /** The message of the last call, as a caller of the bean reads it. */
    public String message() {
        return dataOut.message();
    }

    /** Fails the call with the message. */
    public boolean fail(String message) {
        dataOut.setMessage(message);
        return false;
    }

}
