// Stand-in host: the team repository server's transactions; one runs at a time.
package com.ibm.team.repository.service.standin;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.service.ITransactionRunnable;
import com.ibm.team.repository.service.ITransactionService;

public class Transactions implements ITransactionService {

    public synchronized <T> T runInTransaction(boolean readOnly, ITransactionRunnable<T> runnable) throws TeamRepositoryException {
        return runnable.run();
    }
}
