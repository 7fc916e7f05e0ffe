/*
 * Tracks the elements contributed to one extension point. start() reads the existing extensions
 * and then registers as a listener, after which the registry calls added and removed. Descriptors
 * are grouped by extension in insertion order, so removing an extension drops exactly the
 * descriptors made from it. The methods that touch the map are synchronized, so getDescriptors()
 * copies a consistent snapshot even while events arrive, and stop() unregisters and empties the
 * map.
 */
package com.ibm.team.jfs.app.util.registry;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.LogFactory;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtension;
import org.eclipse.core.runtime.IExtensionPoint;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.IRegistryEventListener;
import org.eclipse.core.runtime.RegistryFactory;

/**
 * Keeps a descriptor of each element contributed to an extension point while started, following
 * the extensions added and removed.
 */
public abstract class ExtensionRegistryReader<T> implements IRegistryEventListener {

	private final String pluginId;
	private final String extensionPointId;
	/**
	 * Keyed by extension so that removed() can drop all of one extension's descriptors at once;
	 * each list keeps the order of the elements.
	 */
	private final Map<IExtension, List<T>> descriptors = new LinkedHashMap<IExtension, List<T>>();
	private IExtensionRegistry registry;

	protected ExtensionRegistryReader(String pluginId, String extensionPointId) {
		this.pluginId = pluginId;
		this.extensionPointId = extensionPointId;
	}

	/**
	 * Makes a descriptor of an element; one that throws is logged and left out.
	 */
	protected abstract T handleExtensionAdded(IConfigurationElement element) throws Exception;

	public synchronized void start() {
		registry = RegistryFactory.getRegistry();
		// When no registry is available, the reader stays empty and listens for nothing.
		if (registry == null)
			return;
		IExtensionPoint point = registry.getExtensionPoint(pluginId, extensionPointId);
		if (point != null)
			added(point.getExtensions());
		// Registered after the initial read, under the full id pluginId.extensionPointId.
		registry.addListener(this, pluginId + '.' + extensionPointId);
	}

	public synchronized void stop() {
		if (registry != null)
			registry.removeListener(this);
		registry = null;
		descriptors.clear();
	}

	public synchronized List<T> getDescriptors() {
		List<T> all = new ArrayList<T>();
		descriptors.values().forEach(all::addAll);
		return all;
	}

	public synchronized void added(IExtension[] extensions) {
		for (IExtension extension : extensions) {
			List<T> made = new ArrayList<T>();
			for (IConfigurationElement element : extension.getConfigurationElements()) {
				try {
					made.add(handleExtensionAdded(element));
				} catch (Exception e) {
					LogFactory.getLog(getClass()).error("Left out an element of " + extension.getUniqueIdentifier(), e); //$NON-NLS-1$
				}
			}
			// An extension whose elements all failed is still stored, with an empty list.
			descriptors.put(extension, made);
		}
	}

	public synchronized void removed(IExtension[] extensions) {
		for (IExtension extension : extensions)
			descriptors.remove(extension);
	}

	public void added(IExtensionPoint[] extensionPoints) {
	}

	public void removed(IExtensionPoint[] extensionPoints) {
	}
}
