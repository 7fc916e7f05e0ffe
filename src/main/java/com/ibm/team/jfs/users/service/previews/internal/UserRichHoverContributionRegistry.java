/*
 * Holds the single registry reader for the core plugin's internalUserRichHoverContribution
 * extension point; start and stop cast it to the concrete reader class to reach its lifecycle
 * methods.
 */
package com.ibm.team.jfs.users.service.previews.internal;

public class UserRichHoverContributionRegistry {

	private static final String PLUGIN_ID = "com.ibm.team.jfs.core"; //$NON-NLS-1$
	private static final String EXTENSION_POINT_ID = "internalUserRichHoverContribution"; //$NON-NLS-1$

	public static final IUserRichHoverContributionRegistryReader INSTANCE = new UserRichHoverContributionRegistryReader(PLUGIN_ID, EXTENSION_POINT_ID);


	public static void start() {
		((UserRichHoverContributionRegistryReader)INSTANCE).start();
	}

	public static void stop() {
		((UserRichHoverContributionRegistryReader)INSTANCE).stop();
	}

}
