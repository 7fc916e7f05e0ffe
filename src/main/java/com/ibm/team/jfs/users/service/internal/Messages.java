/*
 * Looks up localized text from one message bundle. Client strings go through ClientMessages, while
 * server strings are read directly from the bundle that is loaded once when the class is
 * initialized.
 */
package com.ibm.team.jfs.users.service.internal;

import com.ibm.team.repository.service.ClientMessages;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class Messages {

    private static final String BUNDLE_NAME = "com.ibm.team.jfs.users.service.internal.messages";

    private static final ResourceBundle RESOURCE_BUNDLE =
            ResourceBundle.getBundle(BUNDLE_NAME);

    /** A utility class. */
    private Messages() {
    }

    public static String getClientString(String key) {
        String value = ClientMessages.getString(Messages.class, BUNDLE_NAME, key);
        return value;
    }

    public static String getServerString(String key) {
        try {
            return RESOURCE_BUNDLE.getString(key);
        } catch (MissingResourceException e) {
            // An absent key does not throw; key "a.b" comes back as "!a.b!", which makes the
            // missing entry visible in output.
            return '!' + key + '!';
        }
    }

}
