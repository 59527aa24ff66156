package site.obvoro.common.utils;

/** The group of the locks (see Locker) taken by MRP work, such as making purchase orders. */
public final class MRPAutoLocker {

    private MRPAutoLocker() {
    }

}
