/*
 * Wraps the Spring transaction manager, so callers open a transaction themselves and later pass
 * the same status object to commit or rollback.
 */
package com.torrorex.serverless.dao;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.support.DefaultTransactionDefinition;

/**
 * 手动事务
 */
@Service
public class TransactionService {

    @Autowired
    private PlatformTransactionManager transactionManager;

    public TransactionStatus begin() {
        // The default definition uses REQUIRED propagation, so a call made inside an existing
        // transaction joins it instead of starting a new one.
        return transactionManager.getTransaction(new DefaultTransactionDefinition());
    }

    public void commit(TransactionStatus status) {
        transactionManager.commit(status);
    }

    public void rollback(TransactionStatus status) {
        transactionManager.rollback(status);
    }
}
