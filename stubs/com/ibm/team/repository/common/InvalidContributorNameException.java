// Stand-in for the team repository server's exception of that name (the server cannot be had here).
package com.ibm.team.repository.common;

public class InvalidContributorNameException extends TeamRepositoryException {

    private static final long serialVersionUID = 1L;

    public InvalidContributorNameException(String message) {
        super(message);
    }
}
