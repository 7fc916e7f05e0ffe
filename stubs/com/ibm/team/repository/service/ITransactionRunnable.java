// Stand-in for the team repository server's unit of work in a transaction (the server cannot be had here).
package com.ibm.team.repository.service;

import com.ibm.team.repository.common.TeamRepositoryException;

public interface ITransactionRunnable<T> {

    T run() throws TeamRepositoryException;
}
