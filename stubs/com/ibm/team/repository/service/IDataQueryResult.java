// Stand-in for the team repository server's data query result (the server cannot be had here).
package com.ibm.team.repository.service;

import com.ibm.team.repository.common.query.IDataRow;

public interface IDataQueryResult {

    boolean hasNext();

    IDataRow nextDataRow();

    void close();
}
