// Stand-in host: the team repository server's licence service. No licence can be had here, so it always refuses.
package com.ibm.team.repository.service.standin;

import com.ibm.team.repository.common.ILicenseService;
import com.ibm.team.repository.common.LicenseNotGrantedException;

public class LicenseRefusal implements ILicenseService {

    public void assertLicense(String licenseId) throws LicenseNotGrantedException {
        throw new LicenseNotGrantedException("No licence is granted for " + licenseId); //$NON-NLS-1$
    }
}
