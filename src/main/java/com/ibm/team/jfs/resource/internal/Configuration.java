/*
 * Stores a configuration item's name, type, parent handle, creation time and context id as plain
 * fields. It is built on the repository Item with the Configuration item type from
 * ResourcePackage.
 */
package com.ibm.team.jfs.resource.internal;

import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.model.Item;

import java.sql.Timestamp;

/**
 * A workspace, snapshot or change set of the configuration cache, found by its name.
 */
public class Configuration extends Item implements ConfigurationHandle {

	private String name;
	private ConfigurationType type;
	/**
	 * Refers to another configuration by its handle rather than by the item itself.
	 */
	private ConfigurationHandle parent;
	private Timestamp creationTime;
	private UUID contextId;

	public Configuration() {
		// Passes the Configuration item type so that the base Item knows which kind of item this
		// is.
		super(ResourcePackage.eINSTANCE.getConfiguration());
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public ConfigurationType getType() {
		return type;
	}

	public void setType(ConfigurationType type) {
		this.type = type;
	}

	public ConfigurationHandle getParent() {
		return parent;
	}

	public void setParent(ConfigurationHandle parent) {
		this.parent = parent;
	}

	public Timestamp getCreationTime() {
		return creationTime;
	}

	public void setCreationTime(Timestamp creationTime) {
		this.creationTime = creationTime;
	}

	public void setContextId(UUID contextId) {
		this.contextId = contextId;
	}
}
