// Stand-in for the team repository server's licence service (the server cannot be had here).
package com.ibm.team.repository.common;

public interface ILicenseService {

    void assertLicense(String licenseId) throws LicenseNotGrantedException;
}
