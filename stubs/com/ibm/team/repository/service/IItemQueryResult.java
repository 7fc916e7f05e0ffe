// Stand-in for the team repository server's item query result (the server cannot be had here).
package com.ibm.team.repository.service;

import com.ibm.team.repository.common.IItemHandle;

public interface IItemQueryResult {

    boolean hasNext();

    IItemHandle nextHandle();

    /** The handles not read yet. */
    IItemHandle[] toHandleArray();

    void close();
}
