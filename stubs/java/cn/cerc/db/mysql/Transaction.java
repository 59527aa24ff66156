// Part of the replacement for the cn.cerc framework (see README, stubs/).
package cn.cerc.db.mysql;

import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.support.DefaultTransactionDefinition;

import cn.cerc.db.core.IHandle;
import cn.cerc.mis.core.Application;

/** A database transaction: what is not committed is rolled back on close. */
public class Transaction implements AutoCloseable {
    private final PlatformTransactionManager manager;
    private final TransactionStatus status;

    public Transaction(IHandle handle) {
        manager = Application.getBean(PlatformTransactionManager.class);
        status = manager.getTransaction(new DefaultTransactionDefinition());
    }

    public void commit() {
        manager.commit(status);
    }

    @Override
    public void close() {
        if (!status.isCompleted())
            manager.rollback(status);
    }

}
