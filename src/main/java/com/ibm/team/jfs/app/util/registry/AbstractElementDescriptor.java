package com.ibm.team.jfs.app.util.registry;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;

/**
 * Keeps a configuration element: a subclass reads its attributes in initialize() and checks them in
 * checkElement(), both run when the descriptor is made.
 */
public abstract class AbstractElementDescriptor implements IAbstractElementDescriptor {

	private final IConfigurationElement element;
	private final String elementName;

	/**
	 * @throws IllegalArgumentException when the element is not named elementName, or lacks a required attribute
	 */
	protected AbstractElementDescriptor(IConfigurationElement element, String elementName) {
		this.element = element;
		this.elementName = elementName;
		initialize();
		checkElement();
	}

	protected void initialize() {
	}

	protected void checkElement() {
		if (!elementName.equals(element.getName()))
			throw new IllegalArgumentException("Expected a " + elementName + " element, not " + element.getName()); //$NON-NLS-1$ //$NON-NLS-2$
	}

	protected void checkAttributeIsSet(String value, String attributeName) {
		if (value == null || value.isEmpty())
			throw new IllegalArgumentException("The " + elementName + " element lacks the attribute " + attributeName); //$NON-NLS-1$ //$NON-NLS-2$
	}

	protected String getAttribute(String attributeName) {
		return element.getAttribute(attributeName);
	}

	/**
	 * Creates the executable extension the attribute names.
	 */
	protected Object createInstance(String attributeName) throws CoreException {
		return element.createExecutableExtension(attributeName);
	}
}
