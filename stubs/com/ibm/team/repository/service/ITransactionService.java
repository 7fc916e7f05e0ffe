// Stand-in for the team repository server's transaction service (the server cannot be had here).
package com.ibm.team.repository.service;

import com.ibm.team.repository.common.TeamRepositoryException;

public interface ITransactionService {

    <T> T runInTransaction(boolean readOnly, ITransactionRunnable<T> runnable) throws TeamRepositoryException;
}
