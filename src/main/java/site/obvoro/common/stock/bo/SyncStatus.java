package site.obvoro.common.stock.bo;

/**
 * The state of a record to synchronise with the ERP (SyncERP.Status_ holds the ordinal): waiting
 * to be taken, then marked done or failed by the ERP (TAppSyncERP.updateStatus).
 */
public enum SyncStatus {
    WAIT, SUCCESS, FAIL
}
