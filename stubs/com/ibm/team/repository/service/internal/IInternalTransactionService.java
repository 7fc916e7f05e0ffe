// Stand-in for the team repository server's internal transaction service, which the project only names (the server cannot be had here).
package com.ibm.team.repository.service.internal;

public interface IInternalTransactionService {
}
