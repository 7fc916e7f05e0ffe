/*
 * Looks up localized strings from a resource bundle loaded once when the class initializes. A
 * missing key returns the key wrapped in '!' instead of throwing, e.g. "x" gives "!x!".
 */
package com.ibm.team.jfs.mail.service.internal;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class Messages{

	private static final String BUNDLE_NAME = "com.ibm.team.jfs.mail.service.internal.messages"; //$NON-NLS-1$
	  private static final ResourceBundle RESOURCE_BUNDLE = ResourceBundle.getBundle(BUNDLE_NAME);
	  
	  private Messages(){}
	  
	  public static String getString(String key) {
	    try {
	      return RESOURCE_BUNDLE.getString(key);
	    } catch (MissingResourceException e) {
	      return '!' + key + '!';
	    }
	  }
}
