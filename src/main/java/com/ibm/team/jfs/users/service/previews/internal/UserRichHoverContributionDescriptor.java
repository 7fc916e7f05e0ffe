/*
 * Wraps one userRichHoverContribution element from the extension registry. initialize copies its
 * class, preferred_width and preferred_height attributes into fields, and checkElement rejects an
 * element that has no class. getContribution builds the contributed object on first use and caches
 * it. Width and height stay as raw strings until getWidth or getHeight parses them, so a bad
 * number only shows up then, as a logged error and a size of 0.
 */
package com.ibm.team.jfs.users.service.previews.internal;

import com.ibm.team.jfs.app.util.registry.AbstractElementDescriptor;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.ILog;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.osgi.framework.Bundle;

public class UserRichHoverContributionDescriptor
                extends AbstractElementDescriptor
                implements IUserRichHoverContributionDescriptor {

        /* internal */
    public static final String EXTENSION_POINT = "com.ibm.team.jfs.core.internalUserRichHoverContribution";
    public static final String ELEMENT_NAME = "userRichHoverContribution";

    public static final String CLASS_ATTRIBUTE = "class";
    public static final String WIDTH_ATTRIBUTE = "preferred_width";
    public static final String HEIGHT_ATTRIBUTE = "preferred_height";

    public static final String BUNDLE_ID = "com.ibm.team.jfs.core";


    /**
     * Passes ELEMENT_NAME so the base class knows which element this descriptor handles; instances
     * come from the registry reader's handleExtensionAdded.
     */
    protected UserRichHoverContributionDescriptor(IConfigurationElement element) {
        super(element, ELEMENT_NAME);
    }

    /**
     * Of the three attributes only class is required; the value checked is the one initialize
     * stores in the field.
     */
    @Override
    protected void checkElement() {
        super.checkElement();

        final String value = this.getClassAttribute();
        checkAttributeIsSet(value, CLASS_ATTRIBUTE);
    }

    public String getClassAttribute() {
        return fClassAttribute;
    }

    /**
     * The contribution is created from the class attribute and cached, so later calls return the
     * same instance; if createInstance throws, nothing is cached and the next call tries again.
     */
    public IUserRichHoverContribution getContribution() throws CoreException {

        // Locking on the descriptor stops two first callers from both creating an instance.
        synchronized (this) {
            if (fContribution == null) {
                IUserRichHoverContribution contribution = (IUserRichHoverContribution) createInstance(UserRichHoverContributionDescriptor.CLASS_ATTRIBUTE);
                setContribution(contribution);
            }
        }

        return fContribution;
    }

    /**
     * For example, "240" gives 240 and an absent attribute gives 0 without logging, while "tall"
     * logs an error and also gives 0, so callers cannot tell a bad value from none.
     */
    public int getHeight() {

        int height = 0;

        if(getHeightAttribute() != null) {
            try {
                height = Integer.parseInt(fHeightAttribute);
            }
            catch(NumberFormatException e) {
                log(Messages.getServerString("UserRichHoverContributionDescriptor.error.preferredHeight")); //$NON-NLS-1$
            }
        }

        return height;
    }

    public String getHeightAttribute() {
        return fHeightAttribute;
    }

    /**
     * Follows the same rules as getHeight, applied to preferred_width.
     */
    public int getWidth() {

        int width = 0;

        if(getWidthAttribute() != null) {
            try {
                width = Integer.parseInt(fWidthAttribute);
            }
            catch(NumberFormatException e) {
                log(Messages.getServerString("UserRichHoverContributionDescriptor.error.preferredWidth")); //$NON-NLS-1$
            }
        }

        return width;
    }

    public String getWidthAttribute() {
        return fWidthAttribute;
    }


    /*
     * @see com.ibm.team.jfs.app.util.registry.AbstractElementDescriptor#initialize()
     */
    @Override
    protected void initialize() {
        super.initialize();

        // Only raw strings are stored here; parsing and class loading wait for the getters.
        setClassAttribute(getAttribute(CLASS_ATTRIBUTE));
        setWidthAttribute(getAttribute(WIDTH_ATTRIBUTE));
        setHeightAttribute(getAttribute(HEIGHT_ATTRIBUTE));
    }

    private void log(String message) {
        // If the core bundle is not found, the message is dropped.
        Bundle bundle = Platform.getBundle(BUNDLE_ID);
        if (bundle != null) {
            ILog log = Platform.getLog(bundle);
            log.log(new Status(IStatus.ERROR, BUNDLE_ID, message));
        }
    }


    /* internal */
    private String fClassAttribute;
    private IUserRichHoverContribution fContribution;
    private String fHeightAttribute;
    private String fWidthAttribute;


    private void setClassAttribute(String attribute) {
        fClassAttribute = attribute;
    }

    private void setContribution(IUserRichHoverContribution contribution) {
        fContribution = contribution;
    }

    private void setHeightAttribute(String attribute) {
        fHeightAttribute = attribute;
    }

    private void setWidthAttribute(String attribute) {
        fWidthAttribute = attribute;
    }
}
