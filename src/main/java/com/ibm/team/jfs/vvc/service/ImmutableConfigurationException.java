/*
 * A TeamRepositoryException subtype carrying only a message, so callers can catch this case apart
 * from other repository failures.
 */
package com.ibm.team.jfs.vvc.service;

import com.ibm.team.repository.common.TeamRepositoryException;

public class ImmutableConfigurationException extends TeamRepositoryException {

    private static final long serialVersionUID = -4681920973744560344L;

    /**
     * Construct an instance of ImmutableConfigurationException
     */
    public ImmutableConfigurationException(String string) {
        super(string);
    }

}
