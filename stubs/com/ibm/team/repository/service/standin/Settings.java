// Stand-in host: the settings of the stand-in team repository server, read from Java system properties.
package com.ibm.team.repository.service.standin;

import java.util.ArrayList;
import java.util.List;

public class Settings {

    public static final String PORT = "jfs.port"; //$NON-NLS-1$
    public static final String PUBLIC_URI_ROOT = "jfs.publicUriRoot"; //$NON-NLS-1$
    public static final String IS_APPLICATION = "jfs.isApplication"; //$NON-NLS-1$
    public static final String MAIL_ENABLED = "jfs.mail.enabled"; //$NON-NLS-1$
    public static final String MAIL_FROM = "jfs.mail.from"; //$NON-NLS-1$
    public static final String MAIL_REPLY_TO = "jfs.mail.replyTo"; //$NON-NLS-1$
    public static final String MAIL_WHITELIST = "jfs.mail.whitelist"; //$NON-NLS-1$
    public static final String MAIL_OUTBOX = "jfs.mail.outbox"; //$NON-NLS-1$
    /** Followed by a group name, such as jfs.group.JazzAdmins: the user ids in that group. */
    public static final String GROUP = "jfs.group."; //$NON-NLS-1$

    public static int port() {
        return Integer.parseInt(System.getProperty(PORT, "9080")); //$NON-NLS-1$
    }

    public static String publicUriRoot() {
        return System.getProperty(PUBLIC_URI_ROOT, "http://localhost:" + port() + "/jazz"); //$NON-NLS-1$ //$NON-NLS-2$
    }

    /** The comma-separated values of a setting, trimmed; none when it is unset or blank. */
    public static List<String> list(String name) {
        List<String> values = new ArrayList<String>();
        for (String value : System.getProperty(name, "").split(",")) { //$NON-NLS-1$ //$NON-NLS-2$
            if (!value.isBlank())
                values.add(value.trim());
        }
        return values;
    }
}
