package com.ibm.team.jfs.vvc.service;

import com.ibm.team.jfs.resource.internal.ConfigurationType;
import com.ibm.team.repository.common.TeamRepositoryException;

import java.util.Collection;
import java.util.Map;

/**
 * This service is used to manage a cache of which versions are found in which stored data objects (configurations).
 */
public interface IVVCConfigurationCacheService {

    /**
     * Interface fields are implicitly public static final. These take the ConfigurationType
     * literals when the interface is first initialized.
     */
    final String CONFIG_TYPE_WORKSPACE = ConfigurationType.WORKSPACE_LITERAL.getLiteral();
    final String CONFIG_TYPE_SNAPSHOT = ConfigurationType.SNAPSHOT_LITERAL.getLiteral();
    /**
     * The change-set types run open, then complete, then committed. commitChangeSet and
     * discardChangeSet act only on nodes still in the first two.
     */
    final String CONFIG_TYPE_CHANGE_SET_OPEN = ConfigurationType.CHANGE_SET_OPEN_LITERAL.getLiteral();
    final String CONFIG_TYPE_CHANGE_SET_COMPLETE = ConfigurationType.CHANGE_SET_COMPLETE_LITERAL.getLiteral();
    final String CONFIG_TYPE_CHANGE_SET_COMMITTED = ConfigurationType.CHANGE_SET_COMMITTED_LITERAL.getLiteral();

    /**
     * Create a new configuration
     * @param nodeId - the id of the configuration to create, or null to create an id
     * @param configType - the type of the configuration to create
     * @param parentNode - the creator's basis, may be a configuration or a change set node or null
     * @throws TeamRepositoryException
     */
    void createConfiguration(String nodeId, String configType, String parentNode) throws TeamRepositoryException;

    /**
     * Does this configuration contain this version?
     * @param configurationId
     * @param versionToQuery
     * @param considerBasis
     * @return true if the versionId is in the configuration
     * @throws TeamRepositoryException
     */
    boolean isVersionInConfiguration(String configurationId, String versionToQuery, boolean considerBasis) throws TeamRepositoryException;

    /**
     * Does this configuration contain any version in this concept?
     * @param configurationId
     * @param conceptToQuery
     * @param considerBasis
     * @return true if any version-id in this concept is in the configuration
     * @throws TeamRepositoryException
     */
    boolean isConceptInConfiguration(String configurationId, String conceptToQuery, boolean considerBasis) throws TeamRepositoryException;

    /**
     * Which version of this concept is in the configuration?
     * @param configurationId
     * @param conceptToQuery
     * @return version-id, if any, of the concept-id currently in the configuration
     * @throws TeamRepositoryException
     */
    String getVersionInConfiguration(String configurationId, String conceptToQuery) throws TeamRepositoryException;

    /**
     * Update a configuration/change set
     * @param nodeId
     * @param mutations a map from concept-id to version-id, storage-url
     * @param removals list of concept-ids whose non-null versions are to be removed
     * @throws TeamRepositoryException
     */
    void updateConfiguration(String nodeId, Map<String, VersionAndStorage> mutations, Collection<String> removals) throws TeamRepositoryException;

    /**
     * Determines the type of the configuration specified by nodeId.
     *
     * @param nodeId
     * @return the configuration type of the specified object
     * @throws TeamRepositoryException
     */
    String getConfigurationType(String nodeId) throws TeamRepositoryException;

    /**
     * Complete the change set specified by configurationId.
     * @param configurationId
     * @throws TeamRepositoryException
     */
    void completeChangeSet(String configurationId) throws TeamRepositoryException;

    /**
     * Change the state of any nodes in the cache whose state is CHANGE_SET_OPEN or CHANGE_SET_COMPLETED to CHANGE_SET_COMMITTED.
     * This is the normal sequence of states for a change set.  The state change does not affect queries.
     * @param configurationId
     * @throws TeamRepositoryException
     */
    void commitChangeSet(String configurationId) throws TeamRepositoryException;

    /**
     * Physically delete any nodes in the cache whose state is CHANGE_SET_OPEN or CHANGE_SET_COMPLETED.
     * @param configurationId
     * @throws TeamRepositoryException
     */
    void discardChangeSet(String configurationId) throws TeamRepositoryException;

    /**
     * Version-id and storage-url for memberVersionId, the value of a storageVersionMap.
     */
    public static class VersionAndStorage {
        /**
         * Public mutable fields set by the constructor. A value placed in a mutations map can
         * still be changed through them.
         */
        public String version;
        public String storage;

        /**
         * Construct an instance of version and storage
         */
        public VersionAndStorage(String version, String storage) {
            this.version = version;
            this.storage = storage;
        }
    }

}
