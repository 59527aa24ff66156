// Part of the replacement for the cn.cerc framework (see README, stubs/).
package cn.cerc.mis.core;

import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Handle;

/** A service bean: a public boolean method reads dataIn() and fills dataOut(). */
public abstract class CustomService extends Handle {
    private DataSet dataIn = new DataSet();
    private DataSet dataOut = new DataSet();

    /**
     * Works for owner: with owner's session and, when shareData, on owner's dataIn and dataOut, so
     * what this fills is owner's answer.
     */
    public void init(CustomService owner, boolean shareData) {
        setSession(owner.getSession());
        if (shareData) {
            this.dataIn = owner.dataIn;
            this.dataOut = owner.dataOut;
        }
    }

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
