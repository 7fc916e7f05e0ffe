// Stand-in for the team repository server's lookup of client-side strings (the server cannot be had here).
package com.ibm.team.repository.service;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class ClientMessages {

    /**
     * The key's text in the bundle, loaded with the owner's class loader (the owner is a class or an
     * instance); a missing key gives "!key!".
     */
    public static String getString(Object owner, String bundleName, String key) {
        Class<?> ownerClass = owner instanceof Class ? (Class<?>) owner : owner.getClass();
        try {
            return ResourceBundle.getBundle(bundleName, java.util.Locale.getDefault(), ownerClass.getClassLoader()).getString(key);
        } catch (MissingResourceException e) {
            return '!' + key + '!';
        }
    }
}
