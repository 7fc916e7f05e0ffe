// Stand-in for the team repository server's query service (the server cannot be had here).
package com.ibm.team.repository.service;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.query.IDataQuery;
import com.ibm.team.repository.common.query.IItemQuery;

public interface IServerQueryService {

    Object[] EMPTY_PARAMETERS = {};

    /** Handles of the current states that match. */
    IItemQueryResult queryItems(IItemQuery query, Object[] parameters) throws TeamRepositoryException;

    IDataQueryResult queryData(IDataQuery query, Object[] parameters) throws TeamRepositoryException;
}
