package com.ibm.team.jfs.vvc.service.internal;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.service.IDataQueryResult;

/**
 * This service is used to manage a cache of which versions are found in which stored data objects (configurations).
 * These interfaces are not for customer use.
 */
public interface IInternalVVCConfigurationCacheService {

    /**
     * Takes two longs, lastURLTouchTime then startTime. Swapping them compiles without error.
     */
    public IDataQueryResult getUnreferencedStorageURLsSince(long lastURLTouchTime, long startTime) throws TeamRepositoryException;

}
