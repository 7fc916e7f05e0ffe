package com.ibm.team.jfs.users.service.previews.internal;

import com.ibm.team.repository.service.ClientMessages;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Utility for externalized Strings.
 * <em>This class is not intended to be subclassed by clients</em>
 */
public class Messages {

    private static final String BUNDLE_NAME = "com.ibm.team.jfs.users.service.previews.internal.messages"; //$NON-NLS-1$
    /**
     * Passed to ClientMessages as the owner of the lookup.
     */
    private static final Messages SELF = new Messages();
    /**
     * Loaded once when the class initializes. A missing bundle makes class loading fail.
     */
    private static final ResourceBundle RESOURCE_BUNDLE = ResourceBundle.getBundle(BUNDLE_NAME);

    private Messages() {
    }

    /**
     * Returns the NL Strings for the supplied key. 
     * <em> This method is not intended for clients to use, it is intended for
     * internal use in client code.</em>
     * @param key id of the String to return
     * @return the NL Strings for the supplied key.
     */
    public static String getClientString(final String key) {
        return ClientMessages.getString(SELF, BUNDLE_NAME, key);
    }

    /**
     * Server-side lookup. A missing key returns the key wrapped in exclamation marks, for example
     * "!foo!", instead of throwing.
     */
    public static String getServerString(final String key) {
        try {
            return RESOURCE_BUNDLE.getString(key);
        }
        catch (MissingResourceException e) {
            return '!' + key + '!';
        }
    }
}
