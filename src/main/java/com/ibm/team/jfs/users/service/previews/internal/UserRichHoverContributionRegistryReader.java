/*
 * Reads the internalUserRichHoverContribution extension point. For each configuration element that
 * the base reader passes to handleExtensionAdded, it keeps a UserRichHoverContributionDescriptor.
 * getContributions turns the current descriptors into records, each carrying a contribution with
 * its preferred height and width.
 */
package com.ibm.team.jfs.users.service.previews.internal;

import com.ibm.team.jfs.app.util.registry.ExtensionRegistryReader;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.ILog;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.osgi.framework.Bundle;

public class UserRichHoverContributionRegistryReader
            extends ExtensionRegistryReader<IUserRichHoverContributionDescriptor>
            implements IUserRichHoverContributionRegistryReader {

    private static final String BUNDLE_ID = "com.ibm.team.jfs.core"; //$NON-NLS-1$


    protected UserRichHoverContributionRegistryReader(String pluginId, String extensionPointId) {
        super(pluginId, extensionPointId);
    }

    /**
     * Builds a new list on each call. A descriptor whose contribution cannot be created is logged
     * and skipped, so the rest are still returned; an empty list means none are registered or none
     * succeeded.
     */
    public List<IUserRichHoverContributionRecord> getContributions() {
        List<IUserRichHoverContributionRecord> contributions = new ArrayList<IUserRichHoverContributionRecord>();
        List<IUserRichHoverContributionDescriptor> descriptors = getDescriptors();

        for (IUserRichHoverContributionDescriptor userRichHoverContributionDescriptor : descriptors) {
            try {
                IUserRichHoverContribution contribution = userRichHoverContributionDescriptor.getContribution();
                contributions.add(new UserRichHoverContributionRecord(contribution, userRichHoverContributionDescriptor.getHeight(), userRichHoverContributionDescriptor.getWidth()));
            } catch (Exception e) {
                // If the core bundle cannot be found, the failure is dropped without being logged.
                Bundle bundle = Platform.getBundle(BUNDLE_ID);
                if (bundle != null) {
                    ILog log = getLog(bundle);
                    log.log(new Status(IStatus.ERROR, BUNDLE_ID, Messages.getServerString("UserRichHoverContributionRegistry.0"), e)); //$NON-NLS-1$
                }
            }
        }

        return contributions;
    }


    /**
     * A subclass may override this to supply another log.
     */
    protected ILog getLog(Bundle bundle) {
        return Platform.getLog(bundle);
    }


    /*
     * @see com.ibm.team.jfs.app.util.registry.ExtensionRegistryReader#handleExtensionAdded(org.eclipse.core.runtime.IConfigurationElement)
     */
    @Override
    protected IUserRichHoverContributionDescriptor handleExtensionAdded(IConfigurationElement element) throws Exception {
        // Only wraps the element; the contribution class is not loaded until getContribution is
        // called.
        return new UserRichHoverContributionDescriptor(element);
    }
}
