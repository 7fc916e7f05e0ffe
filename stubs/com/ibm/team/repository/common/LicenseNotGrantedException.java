// Stand-in for the team repository server's exception of that name (the server cannot be had here).
package com.ibm.team.repository.common;

public class LicenseNotGrantedException extends TeamRepositoryException {

    private static final long serialVersionUID = 1L;

    public LicenseNotGrantedException(String message) {
        super(message);
    }
}
