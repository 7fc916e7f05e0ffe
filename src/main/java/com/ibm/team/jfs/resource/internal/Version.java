/*
 * Stores one version record: the configuration and change set that hold it, the concept and
 * version strings, a storage URL, three status flags and a creation time. It is built on the
 * repository Item with the Version item type from ResourcePackage. Both configuration references
 * are handles to Configuration items, and each field is a plain value set through its setter.
 */
package com.ibm.team.jfs.resource.internal;

import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.model.Item;

import java.sql.Timestamp;

/**
 * A version of a concept in a configuration, with the URL of its storage.
 */
public class Version extends Item implements VersionHandle {

	private ConfigurationHandle configuration;
	private ConfigurationHandle changeSet;
	private String concept;
	private String version;
	private String storage;
	/**
	 * The three flags stay false until they are set.
	 */
	private boolean isCurrent;
	private boolean isDeleted;
	private boolean isUnreferenced;
	/**
	 * Stays null until setCreationTime is called.
	 */
	private Timestamp creationTime;
	private UUID contextId;

	public Version() {
		// Passes the Version item type so that the base Item records which kind of item this is.
		super(ResourcePackage.eINSTANCE.getVersion());
	}

	public ConfigurationHandle getConfiguration() {
		return configuration;
	}

	public void setConfiguration(ConfigurationHandle configuration) {
		this.configuration = configuration;
	}

	public ConfigurationHandle getChangeSet() {
		return changeSet;
	}

	public void setChangeSet(ConfigurationHandle changeSet) {
		this.changeSet = changeSet;
	}

	public String getConcept() {
		return concept;
	}

	public void setConcept(String concept) {
		this.concept = concept;
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public String getStorage() {
		return storage;
	}

	public void setStorage(String storage) {
		this.storage = storage;
	}

	public boolean isIsCurrent() {
		return isCurrent;
	}

	public void setIsCurrent(boolean isCurrent) {
		this.isCurrent = isCurrent;
	}

	public boolean isIsDeleted() {
		return isDeleted;
	}

	public void setIsDeleted(boolean isDeleted) {
		this.isDeleted = isDeleted;
	}

	public boolean isIsUnreferenced() {
		return isUnreferenced;
	}

	public void setIsUnreferenced(boolean isUnreferenced) {
		this.isUnreferenced = isUnreferenced;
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
