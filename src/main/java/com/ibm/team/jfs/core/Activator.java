/*
 * Plugin lifecycle hook that ties the user rich-hover contribution registry to the bundle: the
 * registry is started after the plugin starts and stopped before it stops, mirroring the order.
 */
package com.ibm.team.jfs.core;

import com.ibm.team.jfs.users.service.previews.internal.UserRichHoverContributionRegistry;

import org.eclipse.core.runtime.Plugin;
import org.osgi.framework.BundleContext;

public class Activator extends Plugin {

    @Override
    public void start(BundleContext context) throws Exception {
        super.start(context);
        UserRichHoverContributionRegistry.start();
    }

    @Override
    public void stop(BundleContext context) throws Exception {
        UserRichHoverContributionRegistry.stop();
        super.stop(context);
    }

}
