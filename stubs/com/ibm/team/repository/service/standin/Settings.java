// Stand-in host: the settings of the stand-in team repository server, read from Java system properties.
package com.ibm.team.repository.service.standin;

public class Settings {

    public static final String PORT = "jfs.port"; //$NON-NLS-1$
    public static final String PUBLIC_URI_ROOT = "jfs.publicUriRoot"; //$NON-NLS-1$
    public static final String IS_APPLICATION = "jfs.isApplication"; //$NON-NLS-1$

    public static int port() {
        return Integer.parseInt(System.getProperty(PORT, "9080")); //$NON-NLS-1$
    }

    public static String publicUriRoot() {
        return System.getProperty(PUBLIC_URI_ROOT, "http://localhost:" + port() + "/jazz"); //$NON-NLS-1$ //$NON-NLS-2$
    }
}
