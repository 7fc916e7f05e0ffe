// Stand-in for the team repository server's refusal of mail recipients (the server cannot be had here).
package com.ibm.team.repository.service;

import com.ibm.team.repository.common.TeamRepositoryException;

public class NotOnWhitelistException extends TeamRepositoryException {

    private static final long serialVersionUID = 1L;

    public NotOnWhitelistException(String message) {
        super(message);
    }
}
