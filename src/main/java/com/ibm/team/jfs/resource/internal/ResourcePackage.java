package com.ibm.team.jfs.resource.internal;

import com.ibm.team.repository.common.IItemType;
import com.ibm.team.repository.common.model.ItemType;

/**
 * The item types of the configuration cache, registered with the repository in the namespace
 * com.ibm.team.jfs.resource.
 */
public class ResourcePackage {

	public static final String NS_URI = "com.ibm.team.jfs.resource"; //$NON-NLS-1$

	public static final ResourcePackage eINSTANCE = new ResourcePackage();

	private final IItemType configuration = new ItemType("Configuration", NS_URI, Configuration::new); //$NON-NLS-1$
	private final IItemType version = new ItemType("Version", NS_URI, Version::new); //$NON-NLS-1$

	public IItemType getConfiguration() {
		return configuration;
	}

	public IItemType getVersion() {
		return version;
	}
}
