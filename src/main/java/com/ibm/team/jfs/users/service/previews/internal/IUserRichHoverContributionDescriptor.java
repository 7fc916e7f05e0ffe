package com.ibm.team.jfs.users.service.previews.internal;

import com.ibm.team.jfs.app.util.registry.IAbstractElementDescriptor;

import org.eclipse.core.runtime.CoreException;

/**
 * A registry descriptor for a rich hover contribution. It creates the contribution object and
 * reports the display size the contribution asks for.
 */
public interface IUserRichHoverContributionDescriptor extends IAbstractElementDescriptor {

    /**
     * Gets the contribution object as an instance of
     * <code>IUserRichHoverContribution</code>
     * 
     * @return the <code>IUserRichHoverContribution</code>
     * @throws CoreException
     */
    public IUserRichHoverContribution getContribution() throws CoreException;

    /**
     * Height desired by the contribution.
     * 
     * @return positive int
     */
    public int getHeight();

    /**
     * Width desired by the contribution.
     * 
     * @return positive int
     */
    public int getWidth();

}
