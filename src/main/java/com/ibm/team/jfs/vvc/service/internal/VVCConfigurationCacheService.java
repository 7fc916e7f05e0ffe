package com.ibm.team.jfs.vvc.service.internal;

import com.ibm.team.jfs.resource.internal.Configuration;
import com.ibm.team.jfs.resource.internal.ConfigurationHandle;
import com.ibm.team.jfs.resource.internal.ConfigurationType;
import com.ibm.team.jfs.resource.internal.ResourcePackage;
import com.ibm.team.jfs.resource.internal.Version;
import com.ibm.team.jfs.resource.internal.VersionHandle;
import com.ibm.team.jfs.resource.internal.query.BaseConfigurationQueryModel.ConfigurationQueryModel;
import com.ibm.team.jfs.resource.internal.query.BaseVersionQueryModel.VersionQueryModel;
import com.ibm.team.jfs.vvc.service.IVVCConfigurationCacheService;
import com.ibm.team.jfs.vvc.service.ImmutableConfigurationException;
import com.ibm.team.repository.common.IContext;
import com.ibm.team.repository.common.IItemType;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.query.IDataQuery;
import com.ibm.team.repository.common.query.IDataRow;
import com.ibm.team.repository.common.query.IItemQuery;
import com.ibm.team.repository.common.query.ast.IPredicate;
import com.ibm.team.repository.service.AbstractService;
import com.ibm.team.repository.service.IDataQueryResult;
import com.ibm.team.repository.service.IItemQueryResult;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.repository.service.IServerQueryService;
import com.ibm.team.repository.service.ITransactionRunnable;
import com.ibm.team.repository.service.ITransactionService;

import java.sql.Timestamp;
import java.util.Collection;
import java.util.Map;

public class VVCConfigurationCacheService extends AbstractService implements
		IVVCConfigurationCacheService, IInternalVVCConfigurationCacheService {

	/**
	 * A System property that must be set to true in order for this service to
	 * run.
	 */
	private static final String ENABLED_PROPERTY = VVCConfigurationCacheService.class
			.getName() + ".enabled"; //$NON-NLS-1$

	/**
	 * Marker object used in the {@link Version} to indicate that the concept
	 * has been deleted in the configuration or change set.
	 */
	private static final VersionAndStorage DELETED_MARKER = new VersionAndStorage("<deleted>", "<deleted>"); //$NON-NLS-1$ //$NON-NLS-2$

	/**
	 * Cache of item type for configurations.
	 */
	private static final IItemType CONFIGURATION_ITEM_TYPE = IItemType.IRegistry.INSTANCE
			.getItemType(ResourcePackage.eINSTANCE.getConfiguration().getName(),
					"com.ibm.team.jfs.resource"); //$NON-NLS-1$

	/**
	 * Cache of item type for versions.
	 */
	private static final IItemType VERSION_ITEM_TYPE = IItemType.IRegistry.INSTANCE
			.getItemType(ResourcePackage.eINSTANCE.getVersion().getName(),
					"com.ibm.team.jfs.resource"); //$NON-NLS-1$

	public void createConfiguration(String configurationId,
			String configurationTypeString, String parentConfigurationId)
			throws TeamRepositoryException {
		checkServiceEnabled();
		if (configurationTypeString == null)
			throw new IllegalArgumentException("configurationTypeString may not be null"); //$NON-NLS-1$

		// Type values used in this class are 0 workspace, 1 snapshot, 2 open change set, 3
		// completed change set and 4 committed change set.
		ConfigurationType configurationType = ConfigurationType
				.get(configurationTypeString);
		if (configurationType == null)
			throw new IllegalArgumentException(
					"Illegal value for configurationTypeString:  " //$NON-NLS-1$
							+ configurationTypeString);
		// completed and committed change sets cannot be created directly
		if (configurationType.getValue() == 3
				|| configurationType.getValue() == 4)
			throw new IllegalArgumentException(
					"May not create a configuration of type " //$NON-NLS-1$ 
							+ configurationType.getLiteral());

		if (parentConfigurationId == null  &&  configurationType.getValue() != 0)
			throw new TeamRepositoryException("parentConfigurationId may be null only if configurationType is CONFIG_TYPE_WORKSPACE"); //$NON-NLS-1$
		
		// Stored as the snapshot's point in time: versions of the parent workspace created at or
		// before this millisecond belong to the snapshot. Example: a version at 1000 ms is in a
		// snapshot created at 1000 ms, while one at 1001 ms is not.
		Timestamp creationTimestamp = new Timestamp(System.currentTimeMillis());
		
		Configuration parent = null;
		if (parentConfigurationId != null) {
			parent = getConfiguration(parentConfigurationId);

			// Allowed parents: a workspace under a snapshot, a snapshot under a workspace, and an
			// open change set under a workspace. searchConfigurationHierarchy relies on this
			// alternation.
			if (configurationType.getValue() == 0
					&& parent.getType().getValue() != 1) {
				throw new TeamRepositoryException(
						"Workspaces can only inherit from snapshots"); //$NON-NLS-1$
			} else if (configurationType.getValue() == 1
					&& parent.getType().getValue() != 0) {
				throw new TeamRepositoryException(
						"Snapshots can only inherit from workspaces"); //$NON-NLS-1$
			} else if (configurationType.getValue() == 2
					&& parent.getType().getValue() != 0) {
				throw new TeamRepositoryException(
						"Change sets can only inherit from workspaces"); //$NON-NLS-1$
			}
		}
		
		Configuration configuration = (Configuration) CONFIGURATION_ITEM_TYPE.createItem();
		if (parent != null) 
			configuration.setParent(parent);
		configuration.setContextId(IContext.PUBLIC);
		// The configurationId becomes the name that every later lookup matches on.
		configuration.setName(configurationId);
		configuration.setCreationTime(creationTimestamp);
		configuration.setType(configurationType);
		
		getRepositoryItemService().saveItem(configuration);
	}

	public boolean isVersionInConfiguration(String configurationId,
			String versionUri, boolean includeParentConfigurations)
			throws TeamRepositoryException {
		checkServiceEnabled();
		if (configurationId == null)
			throw new IllegalArgumentException("configurationId must not be null"); //$NON-NLS-1$
		if (versionUri == null)
			throw new IllegalArgumentException("versionUri must not be null"); //$NON-NLS-1$
		
		String concept = getConceptForVersion(configurationId, versionUri, includeParentConfigurations);
		if (concept == null) {
			return false;
		}
		
		// The concept may have been matched through an older version that is no longer in effect.
		// Comparing against the version currently visible for that concept gives true only if
		// versionUri is still the one in effect. This lookup always includes parent
		// configurations, whatever includeParentConfigurations says.
		String versionForFoundConcept = getVersionInConfiguration(configurationId, concept);
		return versionUri.equals(versionForFoundConcept);
	}
	
	private String getConceptForVersion(String configurationId, String versionUri, boolean includeParentConfigurations)
		throws TeamRepositoryException {
		// A null result means the version URI is not at this level and the walk continues; a
		// concept string ends it.
		ConfigurationSearchStep<String> step = new ConfigurationSearchStep<String>() {
			public String searchChangeSet(
					Configuration configuration, String searchUri)
					throws TeamRepositoryException {
				return doGetConceptForVersionInChangeSet(configuration, searchUri);
			}

			public String searchWorkspace(
					Configuration configuration, String searchUri)
					throws TeamRepositoryException {
				return doGetConceptForVersionInWorkspace(configuration, searchUri);
			}

			public String searchSnapshot(
					Configuration workspaceParent, String searchUri, Timestamp creationTime)
					throws TeamRepositoryException {
				return doGetConceptForVersionInSnapshot(workspaceParent, searchUri, creationTime);
			}

			public boolean searchIsComplete(String result) {
				if (result != null) return true;
				return false;
			}

			public String notFoundResult() {
				return null;
			}

			public String returnValueForResult(String result) {
				return result;
			}
		};
		Configuration configuration = getConfiguration(configurationId);
		return searchConfigurationHierarchy(step, configuration, versionUri, includeParentConfigurations);


	}
	
	/**
	 * Change sets are searched across all their versions, current or not, so more than one
	 * matching row is possible and makes the shared lookup throw.
	 */
	private String doGetConceptForVersionInChangeSet(
			ConfigurationHandle changeSet, String versionUri)
			throws TeamRepositoryException {
		return doGetConceptForVersionInConfiguration(changeSet, versionUri, false);
	}
	
	/**
	 * Perform a search in a workspace for a concept by version.
	 * @param workspace the workspace to search
	 * @param versionUri the version to search for
	 * @return the concept, or null if not found
	 * @throws TeamRepositoryException when an error occurs
	 */
	private String doGetConceptForVersionInWorkspace(
			ConfigurationHandle workspace, String versionUri) throws TeamRepositoryException {
		return doGetConceptForVersionInConfiguration(workspace, versionUri, true);
	}
	
	private String doGetConceptForVersionInConfiguration(
			ConfigurationHandle workspace, String versionUri,
			boolean limitToCurrent)
			throws TeamRepositoryException {
		IDataQueryResult queryResult = getServerQueryService().queryData(
				getDataQueryVersionConceptByConfigurationVersion(limitToCurrent),
				new Object[] {workspace, versionUri});
		try {
			if (!queryResult.hasNext()) return null;

			IDataRow row = queryResult.nextDataRow();

			// A second row means the same version URI appears twice among the matching versions.
			// It is reported as an error rather than picking one.
			if (queryResult.hasNext()) {
				String message = buildExceptionMessageForTwoCurrents(
						workspace, versionUri);
				throw new TeamRepositoryException(message);
			}

			return row.getString(0);
		} finally {
			queryResult.close();
		}
	}
	
	private String doGetConceptForVersionInSnapshot(
			ConfigurationHandle workspace, String versionUri,
			Timestamp snapshotTime)
			throws TeamRepositoryException {
		IDataQueryResult queryResult = getServerQueryService().queryData(
				getDataQueryVersionConceptByConfigurationVersionTimestamp(),
				new Object[] {workspace, versionUri, snapshotTime});
		try {
			// No duplicate check is needed: the query returns at most one row, the newest at or
			// before snapshotTime.
			if (!queryResult.hasNext()) return null;

			IDataRow row = queryResult.nextDataRow();
			return row.getString(0);
		} finally {
			queryResult.close();
		}
	}

	public boolean isConceptInConfiguration(String configurationId,
			String conceptUri, boolean includeParentConfigurations)
			throws TeamRepositoryException {
		checkServiceEnabled();
		if (configurationId == null)
			throw new IllegalArgumentException("configurationId must not be null"); //$NON-NLS-1$
		if (conceptUri == null)
			throw new IllegalArgumentException("conceptUri must not be null"); //$NON-NLS-1$
		
		ConfigurationSearchStep<Boolean> step = new ConfigurationSearchStep<Boolean>() {

			public Boolean searchChangeSet(Configuration configuration,
					String searchUri) throws TeamRepositoryException {
				return isConceptInChangeSet(configuration, searchUri);
			}

			public Boolean searchWorkspace(Configuration configuration,
					String searchUri) throws TeamRepositoryException {
				return isConceptInWorkspace(configuration, searchUri);
			}

			public Boolean searchSnapshot(Configuration workspaceParent,
					String searchUri, Timestamp creationTime)
					throws TeamRepositoryException {
				return isConceptInSnapshot(workspaceParent, searchUri, creationTime);
			}

			// A false result, meaning the concept is deleted at this level, is non-null and also
			// stops the search. Only a missing row lets the walk continue upward.
			public boolean searchIsComplete(Boolean result) {
				if (result != null) return true;
				return false;
			}

			public Boolean notFoundResult() {
				return Boolean.FALSE;
			}

			public Boolean returnValueForResult(Boolean result) {
				return result;
			}
			
		};
		Configuration configuration = getConfiguration(configurationId);
		Boolean result = searchConfigurationHierarchy(step, configuration, conceptUri, includeParentConfigurations);
		if (result == null) return false;
		return result;
	}
	
	/**
	 * Check whether the given concept is in the given change set.
	 * @param changeSet the change set
	 * @param conceptUri the concept to search for
	 * @return true if the concept is found and not deleted, false if it is found and deleted, null if it is not found
	 * @throws TeamRepositoryException
	 */
	private Boolean isConceptInChangeSet(Configuration changeSet, String conceptUri) throws TeamRepositoryException {
		// As for change sets in general, all versions are considered, not only current ones.
		return doIsConceptInWorkspace(changeSet, conceptUri, false);
	}

	/**
	 * Check whether the given concept is current and not deleted in a workspace.
	 * @param workspace the workspace
	 * @param conceptUri the concept to search for
	 * @return true if the concept is current and not deleted, false if it is current and deleted, null if there is no current version
	 * @throws TeamRepositoryException
	 */
	private Boolean isConceptInWorkspace(Configuration workspace, String conceptUri) throws TeamRepositoryException {
		return doIsConceptInWorkspace(workspace, conceptUri, true);
	}

	private Boolean doIsConceptInWorkspace(Configuration config, String conceptUri, boolean limitToCurrent) throws TeamRepositoryException {
		IDataQueryResult queryResult = getServerQueryService().queryData(
				getDataQueryVersionIsDeletedCurrentByConfigurationConcept(limitToCurrent),
				new Object[] {config, conceptUri});
		try {
			if (!queryResult.hasNext()) return null;

			IDataRow row = queryResult.nextDataRow();

			// More than one matching row for the concept is an error, as in
			// doGetConceptForVersionInConfiguration.
			if (queryResult.hasNext()) {
				String message = buildExceptionMessageForTwoCurrents(
						config, conceptUri);
				throw new TeamRepositoryException(message);
			}

			boolean deleted = row.getBoolean(0);
			return !deleted;
		} finally {
			queryResult.close();
		}
	}

	/**
	 * Check whether a concept is in a snapshot.  This uses the most recent version of the concept
	 * in the workspace created at or before the time of snapshot creation.
	 * @param workspace the workspace to search
	 * @param conceptUri the concept URI to search for
	 * @param creationTime the timestamp at which the snapshot was created
	 * @return true if the concept was in the snapshot, false if it was deleted, null if no version was found
	 * @throws TeamRepositoryException if an error occurs
	 */
	private Boolean isConceptInSnapshot(Configuration workspace, String conceptUri, Timestamp creationTime) throws TeamRepositoryException {
		IDataQueryResult queryResult = getServerQueryService().queryData(
				getDataQueryVersionIsDeletedByConfigurationConceptTimestamp(),
				new Object[] {workspace, conceptUri, creationTime});
		try {
			// At most one row: the newest version at or before creationTime.
			if (!queryResult.hasNext()) return null;

			IDataRow row = queryResult.nextDataRow();

			boolean deleted = row.getBoolean(0);
			return !deleted;
		} finally {
			queryResult.close();
		}
	}

	public String getVersionInConfiguration(String configurationId, String conceptUri)
			throws TeamRepositoryException {
		checkServiceEnabled();
		if (configurationId == null)
			throw new IllegalArgumentException("configurationId must not be null"); //$NON-NLS-1$
		if (conceptUri == null)
			throw new IllegalArgumentException("conceptUri must not be null"); //$NON-NLS-1$

		ConfigurationSearchStep<String> step = new ConfigurationSearchStep<String>() {
			public String searchChangeSet(
					Configuration configuration, String searchUri)
					throws TeamRepositoryException {
				return getVersionInChangeSet(configuration, searchUri);
			}

			public String searchWorkspace(
					Configuration configuration, String searchUri)
					throws TeamRepositoryException {
				return getVersionInWorkspace(configuration, searchUri);
			}

			public String searchSnapshot(
					Configuration workspaceParent, String searchUri, Timestamp creationTime)
					throws TeamRepositoryException {
				return getVersionInSnapshot(workspaceParent, searchUri, creationTime);
			}

			public boolean searchIsComplete(String result) {
				if (result != null) return true;
				return false;
			}

			public String notFoundResult() {
				return null;
			}

			public String returnValueForResult(String result) {
				// The deleted marker is a non-null result, so it stops the search at the level
				// that recorded the deletion. Only here is it turned into null for the caller.
				if (DELETED_MARKER.version.equals(result))
					return null;
				else
					return result;
			}
		};
		Configuration configuration = getConfiguration(configurationId);
		return searchConfigurationHierarchy(step, configuration, conceptUri, true);
	}
	
	private String getVersionInChangeSet(Configuration changeSet,
			String conceptUri) throws TeamRepositoryException {
		return doGetVersionInConfiguration(changeSet, conceptUri, false);
	}

	private String getVersionInWorkspace(Configuration workspace, String conceptUri) throws TeamRepositoryException {
		return doGetVersionInConfiguration(workspace, conceptUri, true);
	}

	private String doGetVersionInConfiguration(Configuration configuration,
			String conceptUri, boolean limitToCurrent) throws TeamRepositoryException {
		IDataQueryResult queryResult = getServerQueryService().queryData(
				getDataQueryVersionAndIsDeletedByConfigurationConcept(limitToCurrent),
				new Object[] {configuration, conceptUri});
		try {
			if (!queryResult.hasNext()) return null;

			IDataRow row = queryResult.nextDataRow();

			// More than one matching row for the concept is an error, as in
			// doGetConceptForVersionInConfiguration.
			if (queryResult.hasNext()) {
				String message = buildExceptionMessageForTwoCurrents(
						configuration, conceptUri);
				throw new TeamRepositoryException(message);
			}

			boolean isDeleted = row.getBoolean(1);
			if (isDeleted)
				return DELETED_MARKER.version;
			else
				return row.getString(0);
		} finally {
			queryResult.close();
		}
	}

	/**
	 * Get the version of the concept contained in a snapshot.  This uses the most recent version of the
	 * concept in the workspace created at or before the time of snapshot creation.
	 * @param snapshot the workspace the snapshot was taken from
	 * @param conceptUri the concept URI of the concept to get
	 * @param creationTime the timestamp at which the snapshot was created
	 * @return the version URI for the concept in the workspace at the time of snapshot creation,
	 *    the version of {@link #DELETED_MARKER} if the concept was deleted in the snapshot,
	 *    or null if no version was found.
	 * @throws TeamRepositoryException if an error occurs
	 */
	private String getVersionInSnapshot(Configuration snapshot,
			String conceptUri, Timestamp creationTime) throws TeamRepositoryException {
		IDataQueryResult queryResult = getServerQueryService().queryData(
				getDataQueryVersionAndIsDeletedByConfigurationConceptTimestamp(),
				new Object[] {snapshot, conceptUri, creationTime});
		try {
			// At most one row: the newest version at or before creationTime.
			if (!queryResult.hasNext()) return null;

			IDataRow row = queryResult.nextDataRow();

			boolean isDeleted = row.getBoolean(1);
			if (isDeleted)
				return DELETED_MARKER.version;
			else
				return row.getString(0);
		} finally {
			queryResult.close();
		}
	}
	
	public void updateConfiguration(final String configurationId,
			final Map<String, VersionAndStorage> addedVersions,
			final Collection<String> removedConcepts)
			throws TeamRepositoryException {
		checkServiceEnabled();
		if (configurationId == null)
			throw new IllegalArgumentException("configurationId must not be null"); //$NON-NLS-1$
		
		// One of the two may be null, but not both. Empty collections are accepted and change
		// nothing.
		if (addedVersions == null  &&  removedConcepts == null)
			throw new IllegalArgumentException("either addedVersions or removedVersions must not be null"); //$NON-NLS-1$

		// The immutability check and the writes for every concept run in one transaction.
		getTransactionService().runInTransaction(false, new ITransactionRunnable<Void>() {

			public Void run() throws TeamRepositoryException {
				Configuration configuration = getConfiguration(configurationId);
				// Snapshots and completed or committed change sets reject updates with
				// ImmutableConfigurationException. Only workspaces and open change sets accept
				// them.
				if (isConfigurationTypeImmutable(configuration.getType().getValue())) {
					throw new ImmutableConfigurationException(
							"Configuration " + configurationId + " is immutable"); //$NON-NLS-1$ //$NON-NLS-2$
				}
				
				// Removals are written before additions, so a concept named in both ends with the
				// added version current and its deletion marker no longer current.
				if (removedConcepts != null)
					removeConceptsFromConfiguration(configuration, removedConcepts);
				if (addedVersions != null)
					addVersionsToConfiguration(configuration, addedVersions);
				return null;
			}
			
		});

	}
	
	/**
	 * Snapshots and completed or committed change sets are immutable.
	 */
	private boolean isConfigurationTypeImmutable(int configurationType) {
		if (configurationType == 1 ||
			configurationType == 3  ||
			configurationType == 4)
			return true;
		return false;
	}
	
	private void removeConceptsFromConfiguration(
			Configuration configuration, Collection<String> removedConcepts)
			throws TeamRepositoryException {
		for (String removedConcept : removedConcepts) {
			createVersionItem(configuration, removedConcept, DELETED_MARKER, true);
		}
	}
	
	private void addVersionsToConfiguration(Configuration configuration,
			Map<String, VersionAndStorage> addedVersions)
			throws TeamRepositoryException {
		for (Map.Entry<String, VersionAndStorage> addedVersionEntry : addedVersions.entrySet()) {
			String concept = addedVersionEntry.getKey();
			VersionAndStorage version = addedVersionEntry.getValue();
			
			createVersionItem(configuration, concept, version, false);
		}
	}
	
	private void createVersionItem(Configuration configuration, String conceptName,
			VersionAndStorage versionAndStorage, boolean isDeleted) throws TeamRepositoryException {
		Version version = (Version) VERSION_ITEM_TYPE.createItem();

		version.setContextId(IContext.PUBLIC);
		version.setConfiguration(configuration);
		version.setConcept(conceptName);
		version.setVersion(versionAndStorage.version);
		version.setStorage(versionAndStorage.storage);
		version.setIsCurrent(true);
		version.setIsDeleted(isDeleted);
		// Only versions written to an open change set get the changeSet link. commitChangeSet and
		// discardChangeSet find the change set's versions through it.
		if (configuration.getType().getValue() == 2) {
			version.setChangeSet(configuration);		
		}
		
		Timestamp creationTime = new Timestamp(System.currentTimeMillis());
		version.setCreationTime(creationTime);

		// Look up the previous current version before the new one is saved. Once the new row with
		// isCurrent true exists, this query would find two current versions and throw.
		VersionHandle oldCurrentHandle = queryForCurrentVersion(configuration, conceptName);		
		Version oldCurrent = null;
		if (oldCurrentHandle != null) {
			oldCurrent = (Version) getRepositoryItemService().fetchItem(
					oldCurrentHandle, IRepositoryItemService.COMPLETE);
			// A snapshot does not copy versions; it reads the workspace history as of its creation
			// time. So the outgoing version stays referenced only if a child configuration of this
			// one was created at or after the old version's creation time and before now. Example:
			// old version at 100 ms, snapshot at 150 ms, new version at 200 ms gives a count of 1,
			// and the old version stays referenced. With nothing in between it is marked
			// unreferenced, and its storage is then reported by getUnreferencedStorageURLsSince.
			boolean referencedBySnapshot = doesSnapshotExistBetweenTimes(oldCurrent.getCreationTime(), creationTime, version.getConfiguration());
			oldCurrent = (Version) oldCurrent.getWorkingCopy();
			oldCurrent.setIsCurrent(false);
			oldCurrent.setIsUnreferenced(! referencedBySnapshot);
			getRepositoryItemService().saveItem(oldCurrent);
		}
		
		// Saved only after the old current version has been demoted, so each configuration and
		// concept has at most one current version after each call.
		getRepositoryItemService().saveItem(version);
	}

	private VersionHandle queryForCurrentVersion(
			ConfigurationHandle configuration, String conceptName)
			throws TeamRepositoryException {
		IItemQueryResult queryResult = getServerQueryService().queryItems(
				getItemQueryVersionCurrentByConfigurationConcept(),
				new Object[] {configuration, conceptName});
		try {
			if (!queryResult.hasNext()) return null;
			
			VersionHandle result = (VersionHandle) queryResult.nextHandle();
			
			// Two current versions of one concept in one configuration is an error, not a case to
			// choose from.
			if (queryResult.hasNext()) {
				String message = buildExceptionMessageForTwoCurrents(
						configuration, conceptName);
				throw new TeamRepositoryException(message);
			}

			return result;
		} finally {
			queryResult.close();
		}
	}

	public String getConfigurationType(String configurationId)
			throws TeamRepositoryException {
		checkServiceEnabled();
		if (configurationId == null)
			throw new IllegalArgumentException("configurationId must not be null"); //$NON-NLS-1$
		
		IDataQueryResult queryResult = getServerQueryService().queryData(
				getDataQueryConfigurationTypeByName(),
				new String[] {configurationId});
		int typeLiteral = -1;
		try {
			if (!queryResult.hasNext()) {
				throw new TeamRepositoryException("Did not find configuration " + configurationId); //$NON-NLS-1$
			}
			// Exactly one configuration must match the name; none or several throw.
			IDataRow row = queryResult.nextDataRow();
			typeLiteral = row.getInt(0);
			if (queryResult.hasNext()) {
				throw new TeamRepositoryException("Too many configurations found for " + configurationId); //$NON-NLS-1$
			}
		} finally {
			queryResult.close();
		}
		// Converts the stored integer type back to its literal string.
		return ConfigurationType.get(typeLiteral).getLiteral();
	}

	public IDataQueryResult getUnreferencedStorageURLsSince(
			long sinceTimestamp, long untilTimestamp) throws TeamRepositoryException {
		checkServiceEnabled();
		Timestamp since = new Timestamp(sinceTimestamp);
		Timestamp until = new Timestamp(untilTimestamp);
		
		// The result is returned open; the caller owns it and must close it. Both bounds are
		// exclusive and apply to the version's creation time, not to when it was marked
		// unreferenced.
		return getServerQueryService().queryData(getDataQueryVersionStorageByUnreferencedStartEndTime(), new Timestamp[] {since, until});
	}
	
	/**
	 * Counts child configurations of any type under this parent whose creation time lies at or
	 * after startTime and before endTime; a snapshot made in the millisecond of startTime reads the
	 * version created then. A count query that yields no row or more than one throws.
	 */
	private boolean doesSnapshotExistBetweenTimes(Timestamp startTime, Timestamp endTime,
			ConfigurationHandle configuration) throws TeamRepositoryException {
		IDataQueryResult queryResult = getServerQueryService().queryData(
				getDataQueryConfigurationCountBetweenTimes(),
				new Object[] {configuration, startTime, endTime});
		int count = 0;
		try {
			if (!queryResult.hasNext()) {
				throw new TeamRepositoryException("There should always be a result for a count query"); //$NON-NLS-1$
			}
			IDataRow row = queryResult.nextDataRow();
			count = row.getInt(0);
			if (queryResult.hasNext()) {
				throw new TeamRepositoryException("There should always be exactly one result for a count query"); //$NON-NLS-1$
			}
		} finally {
			queryResult.close();
		}
		return (count > 0);
	}

	/**
	 * {@inheritDoc}
	 * 
	 * Once completed, the change set is immutable, so no further versions can be added to it.
	 */
	public void completeChangeSet(final String openChangeSetId) throws TeamRepositoryException {
		checkServiceEnabled();
		if (openChangeSetId == null)
			throw new IllegalArgumentException("openChangeSetId must not be null"); //$NON-NLS-1$
		
		getTransactionService().runInTransaction(false, new ITransactionRunnable<Void>() {
			public Void run() throws TeamRepositoryException {
				Configuration configuration = getConfiguration(openChangeSetId);
				// Only an open change set becomes completed, so completing twice, or completing a
				// committed change set, throws.
				if (configuration.getType().getValue() != 2)
					throw new TeamRepositoryException("Only an open change set may be completed.  This configuration has type " + configuration.getType().getLiteral()); //$NON-NLS-1$
				
				configuration = (Configuration) configuration.getWorkingCopy();
				configuration.setType(ConfigurationType.CHANGE_SET_COMPLETE_LITERAL);
				
				getRepositoryItemService().saveItem(configuration);
				return null;
			}
		});
	}

	public void commitChangeSet(final String changeSetId) throws TeamRepositoryException {
		checkServiceEnabled();
		if (changeSetId == null)
			throw new IllegalArgumentException("changeSetId must not be null"); //$NON-NLS-1$
		
		getTransactionService().runInTransaction(false, new ITransactionRunnable<Void>() {
			public Void run() throws TeamRepositoryException {
				Configuration configuration = getConfiguration(changeSetId);
				// Both open and completed change sets may be committed, so completing first is
				// optional.
				if (configuration.getType().getValue() != 2  &&  configuration.getType().getValue() != 3)
					throw new TeamRepositoryException("Only an open change set may be completed.  This configuration has type " + configuration.getType().getLiteral()); //$NON-NLS-1$
				
				commitAllVersions(configuration);

				configuration = (Configuration) configuration.getWorkingCopy();
				configuration.setType(ConfigurationType.CHANGE_SET_COMMITTED_LITERAL);

				getRepositoryItemService().saveItem(configuration);
				return null;
			}
		});
	}

	private void commitAllVersions(Configuration changeSet) throws TeamRepositoryException {
		// One timestamp for the whole commit, so every committed version gets the same creation
		// time. A snapshot of the parent workspace then sees either all of them or none. The time
		// a version was first written to the change set is replaced, so snapshot queries treat it
		// as created at commit.
		Timestamp commitTimestamp = new Timestamp(System.currentTimeMillis());
		// Matches on the changeSet link, so every version written while the change set was open is
		// moved, current or not.
		IItemQueryResult queryResult = getServerQueryService().queryItems(getItemQueryVersionsByChangeSet(), new Object[] {changeSet});
		try {
			while (queryResult.hasNext()) {
				VersionHandle versionHandle = (VersionHandle) queryResult.nextHandle();
				Version version = (Version) getRepositoryItemService().fetchItem(versionHandle, IRepositoryItemService.COMPLETE);
				
				// mark the current version (in the parent workspace) not current
				VersionHandle oldCurrentHandle = queryForCurrentVersion(changeSet.getParent(), version.getConcept());
				Version oldCurrent = null;
				if (oldCurrentHandle != null) {
					oldCurrent = (Version) getRepositoryItemService().fetchItem(oldCurrentHandle, IRepositoryItemService.COMPLETE);
					// The snapshot check is made against the parent workspace, between the old
					// version's creation time and the commit time.
					boolean referencedBySnapshot = doesSnapshotExistBetweenTimes(oldCurrent.getCreationTime(), commitTimestamp, changeSet.getParent());
					oldCurrent = (Version) oldCurrent.getWorkingCopy();
					oldCurrent.setIsCurrent(false);
					oldCurrent.setIsUnreferenced(! referencedBySnapshot);
					getRepositoryItemService().saveItem(oldCurrent);
				}
				
				// mark the change set versions current
				version = (Version) version.getWorkingCopy();
				version.setCreationTime(commitTimestamp);
				// From here the version belongs to the parent workspace, and queries keyed on the
				// change set as configuration no longer return it. The changeSet link is kept.
				version.setConfiguration(changeSet.getParent());
				version.setIsCurrent(true);
				
				getRepositoryItemService().saveItem(version);
			}
		} finally {
			queryResult.close();
		}
	}

	public void discardChangeSet(final String changeSetId) throws TeamRepositoryException {
		checkServiceEnabled();
		if (changeSetId == null)
			throw new IllegalArgumentException("changeSetId must not be null"); //$NON-NLS-1$
		
		getTransactionService().runInTransaction(false, new ITransactionRunnable<Void>() {
			public Void run() throws TeamRepositoryException {
				Configuration configuration = getConfiguration(changeSetId);
				// Open or completed change sets may be discarded; snapshots, workspaces and
				// committed change sets throw.
				if (configuration.getType().getValue() != 2  &&  configuration.getType().getValue() != 3)
					throw new TeamRepositoryException("Only an open or completed change set may be discarded.  This configuration has type " + configuration.getType().getLiteral()); //$NON-NLS-1$
				
				getRepositoryItemService().deleteItem(configuration);
				// The change set's versions are only flagged, not deleted, so their storage can be
				// reported by getUnreferencedStorageURLsSince.
				markUnreferencedVersions(configuration);

				return null;
			}
		});
	}
	
	/**
	 * For each version related to this change set, mark that version unreferenced.
	 * @param changeSet the change set
	 * @throws TeamRepositoryException
	 */
	private void markUnreferencedVersions(Configuration changeSet) throws TeamRepositoryException {
		IItemQueryResult queryResult = getServerQueryService().queryItems(getItemQueryVersionsByChangeSet(), new Object[] {changeSet});
		try {
			while (queryResult.hasNext()) {
				VersionHandle versionHandle = (VersionHandle) queryResult.nextHandle();
				Version version = (Version) getRepositoryItemService().fetchItem(versionHandle, IRepositoryItemService.COMPLETE);
				version = (Version) version.getWorkingCopy();
				version.setIsUnreferenced(true);
				getRepositoryItemService().saveItem(version);
			}
		} finally {
			queryResult.close();
		}
		
	}
	
	/**
	 * One kind of search through a configuration hierarchy, applied in turn to a change set,
	 * a workspace and the snapshots above it.
	 */
	private interface ConfigurationSearchStep<T> {
		/**
		 * Search for the given desired URI in a change set.
		 * @param configuration the change set
		 * @param searchUri the URI to search for
		 * @return the search result
		 * @throws TeamRepositoryException when an error occurs
		 */
		T searchChangeSet(Configuration configuration, String searchUri) throws TeamRepositoryException;
		/**
		 * Search for the given desired URI in a workspace.
		 * @param configuration the workspace
		 * @param searchUri the URI to search for
		 * @return the search result
		 * @throws TeamRepositoryException when an error occurs
		 */
		T searchWorkspace(Configuration configuration, String searchUri) throws TeamRepositoryException;
		/**
		 * Search for the given desired URI in a snapshot.
		 * @param workspaceParent the configuration to search
		 * @param searchUri the URI to search for
		 * @param creationTime the time at which the snapshot was created
		 * @return the search result
		 * @throws TeamRepositoryException when an error occurs
		 */
		T searchSnapshot(Configuration workspaceParent, String searchUri, Timestamp creationTime) throws TeamRepositoryException;
		/**
		 * Check whether the search is now complete
		 * @param result the result from the most recent search step
		 * @return true if the search is complete, false if we must continue
		 */
		boolean searchIsComplete(T result);
		/**
		 * Given the result from this search step, return a value appropriate to return to the caller.
		 * @param result the result to convert
		 * @return the appropriate object to return
		 */
		T returnValueForResult(T result);
		/**
		 * @return the value to return when nothing was found
		 */
		T notFoundResult();
	}
	
	/**
	 * Walks from the given configuration toward the root: a change set first, then its parent
	 * workspace, then each snapshot above, alternating with the workspaces they were taken from.
	 * The first result the step accepts as complete ends the walk, so a deletion recorded closer
	 * to the start hides any version further up. With includeParentConfigurations false, only the
	 * first level reached is searched.
	 */
	private <T> T searchConfigurationHierarchy(ConfigurationSearchStep<T> step, Configuration configuration, String searchString, boolean includeParentConfigurations)
		throws TeamRepositoryException {
		Configuration currentConfig = configuration;
		// Committed change sets are searched here too. Commit moves their versions to the parent
		// workspace, so a search starting at a committed change set finds them only through the
		// parent.
		if (isChangeSet(currentConfig.getType().getValue())) {
			T result = step.searchChangeSet(currentConfig, searchString);
			if (step.searchIsComplete(result))
				return step.returnValueForResult(result);
			
			if ( ! includeParentConfigurations)
				return step.notFoundResult();
			
			// By the rules in createConfiguration, the parent of a change set is a workspace.
			currentConfig = getConfigurationParent(currentConfig);
		}
		// Reached for a workspace start or after a change set; a snapshot start goes straight to
		// the loop below.
		if (currentConfig.getType().getValue() == 0) {
			T result = step.searchWorkspace(currentConfig, searchString);
			if (step.searchIsComplete(result))
				return step.returnValueForResult(result);
			
			if ( ! includeParentConfigurations)
				return step.notFoundResult();

			currentConfig = getConfigurationParent(currentConfig);
		}
		// snapshots are searched in the workspace they were taken from, as of their creation time
		while (currentConfig != null) {
			Configuration workspaceParent = getConfigurationParent(currentConfig);
			T result = step.searchSnapshot(workspaceParent, searchString, currentConfig.getCreationTime());
			if (step.searchIsComplete(result))
				return step.returnValueForResult(result);
			
			if ( ! includeParentConfigurations)
				return step.notFoundResult();
			
			// The workspace's present state is not searched here; the next level is that
			// workspace's parent snapshot, or null, which ends the walk.
			currentConfig = getConfigurationParent(workspaceParent);
		}
		return step.notFoundResult();
	}
	
	private Configuration getConfiguration(String configurationId) throws TeamRepositoryException {
		ConfigurationHandle handle = getConfigurationHandle(configurationId);
		return (Configuration) getRepositoryItemService().fetchItem(
				handle, IRepositoryItemService.COMPLETE);
	}
	
	/**
	 * Exactly one configuration must carry this name; zero or several throw.
	 */
	private ConfigurationHandle getConfigurationHandle(String configurationId) throws TeamRepositoryException {
		IItemQueryResult queryResult = getServerQueryService().queryItems(getItemQueryConfigurationByName(), new String[] {configurationId});
		try {
			if (!queryResult.hasNext())
				throw new TeamRepositoryException("Did not find configuration " + configurationId); //$NON-NLS-1$
			ConfigurationHandle result = (ConfigurationHandle) queryResult.nextHandle();
			if (queryResult.hasNext()) {
				throw new TeamRepositoryException("Too many configurations found for " + configurationId); //$NON-NLS-1$
			}
			return result;
		} finally {
			queryResult.close();
		}
	}
	
	private Configuration getConfigurationParent(Configuration configuration)
			throws TeamRepositoryException {
		ConfigurationHandle parent = configuration.getParent();
		if (parent == null) return null;
		return (Configuration) getRepositoryItemService().fetchItem(
				parent, IRepositoryItemService.COMPLETE);
	}

	private String buildExceptionMessageForTwoCurrents(
			ConfigurationHandle workspace, String uri) {
		String workspaceId;
		// Handles passed in may carry no state, for example a parent handle. The name is read only
		// when the handle holds a full Configuration.
		if (workspace.hasFullState()) {
			workspaceId = ((Configuration)workspace).getName();
		} else {
			workspaceId = "<unknown>"; //$NON-NLS-1$
		}
		
		StringBuilder sb = new StringBuilder();
		sb .append("ERROR:  Found two current identical concepts ") //$NON-NLS-1$
			.append(uri)
			.append(" in configuration ") //$NON-NLS-1$
			.append(workspaceId);
		return sb.toString();
	}

	/**
	 * Open, completed and committed change sets.
	 */
	private boolean isChangeSet(int configType) {
		if (configType == 2 ||
			configType == 4 ||
			configType == 3)
			return true;
		return false;
	}

	/**
	 * Throw a runtime exception if the system property has not been set to enable this service.
	 */
	private void checkServiceEnabled() {
		// Read on every call, so the property can be switched while running. Boolean.parseBoolean
		// treats "true" in any case as enabled and anything else, including an absent property, as
		// disabled.
		String enabledString = System.getProperty(ENABLED_PROPERTY, "false"); //$NON-NLS-1$
		boolean enabled = Boolean.parseBoolean(enabledString);
		if ( ! enabled) {
			throw new RuntimeException("This service is not enabled by default in the 4.0.6 stream.  To enable it, set the system property \""+ENABLED_PROPERTY+"\" to \"true\"."); //$NON-NLS-1$ //$NON-NLS-2$
		}
	}

	
	/**
	 * Query by the name of a configuration.
	 * @return the query
	 */
	private IItemQuery getItemQueryConfigurationByName() {
		ConfigurationQueryModel model = ConfigurationQueryModel.ROOT;
		IItemQuery query = (IItemQuery) IItemQuery.FACTORY
				.newInstance(model);

		query.filter(model.name()._eq(query.newStringArg()));
		
		return query;
	}

	/**
	 * Query for the type of a configuration
	 * @return the query
	 */
	private IDataQuery getDataQueryConfigurationTypeByName() {
		ConfigurationQueryModel model = ConfigurationQueryModel.ROOT;
		IDataQuery query = (IDataQuery) IDataQuery.FACTORY
				.newInstance(model);

		query.filter(model.name()._eq(query.newStringArg()));
		query.select(model.type());
		
		return query;
	}
	
	/**
	 * Query for configurations that have the given parent configuration and
	 * that creation time is between the given begin and end times.  Useful for
	 * counting configurations.
	 * @return the query
	 */
	private IDataQuery getDataQueryConfigurationCountBetweenTimes() {
		ConfigurationQueryModel model = ConfigurationQueryModel.ROOT;
		IDataQuery query = (IDataQuery) IDataQuery.FACTORY
				.newInstance(model);
		
		// Argument order is parent handle, lower bound, upper bound, matching the array built in
		// doesSnapshotExistBetweenTimes.
		query.filter(
				model.parent()._eq(query.newItemHandleArg())
				._and(model.creationTime()._gtOrEq(query.newDateTimeArg()))
				._and(model.creationTime()._lt(query.newDateTimeArg())));
		query.select(query.count());
		
		return query;
	}
	
	/**
	 * Query for the current version identified by the given configuration and concept.
	 * @return the item query
	 */
	private IItemQuery getItemQueryVersionCurrentByConfigurationConcept() {
		VersionQueryModel model = VersionQueryModel.ROOT;
		IItemQuery query = (IItemQuery) IItemQuery.FACTORY
				.newInstance(model);
		
		query.filter(
				model.configuration()._eq(query.newItemHandleArg())
				._and(model.concept()._eq(query.newStringArg()))
				._and(model.isCurrent()._eq(true)));
		
		return query;
	}
	
	/**
	 * Query for a concept identified by configuration and version URI.
	 * @param limitToCurrent if true, additionally limit the query to current versions.  If true,
	 *   this query should return zero or one results.  Currently, there are scenarios
	 *   where this query can return more than one result if this flag is false, so the caller
	 *   should call {@link IDataQueryResult#hasNext()} a second time to check if there is more
	 *   than one result.
	 * @return the query
	 */
	private IDataQuery getDataQueryVersionConceptByConfigurationVersion(boolean limitToCurrent) {
		VersionQueryModel model = VersionQueryModel.ROOT;
		IDataQuery query = (IDataQuery) IDataQuery.FACTORY
				.newInstance(model);
		
		IPredicate filter = model.configuration()._eq(query.newItemHandleArg())
				._and(model.version()._eq(query.newStringArg()));
		if (limitToCurrent)
			filter = filter._and(model.isCurrent()._eq(true));
		query.filter(filter);
		query.select(model.concept());
		
		return query;
	}
	
	/**
	 * Query for the change history for the given version URI and configuration URI.
	 * The query returns the versions that correspond to this configuration and version URI
	 * that is most recent at or before the specified timestamp.
	 * 
	 * @return the query
	 */
	private IDataQuery getDataQueryVersionConceptByConfigurationVersionTimestamp() {
		VersionQueryModel model = VersionQueryModel.ROOT;
		IDataQuery query = (IDataQuery) IDataQuery.FACTORY
				.newInstance(model);

		query.filter(
				model.configuration()._eq(query.newItemHandleArg())
				._and(model.version()._eq(query.newStringArg()))
				._and(model.creationTime()._ltOrEq(query.newDateTimeArg())));
		// Newest first with a limit of one, so only the latest version at or before the given time
		// is returned.
		query.orderByDsc(model.creationTime());
		query.setResultLimit(1);
		query.select(model.concept());
		
		return query;
	}
	
	/**
	 * Query for the version URI of a concept and whether that version is deleted, from
	 * the given configuration.
	 * @param limitToCurrent if true, additionally limit the query to current versions.
	 * @return the query
	 */
	private IDataQuery getDataQueryVersionAndIsDeletedByConfigurationConcept(boolean limitToCurrent) {
		VersionQueryModel model = VersionQueryModel.ROOT;
		IDataQuery query = (IDataQuery) IDataQuery.FACTORY
				.newInstance(model);
		
		IPredicate filter = model.configuration()._eq(query.newItemHandleArg())
				._and(model.concept()._eq(query.newStringArg()));
		if (limitToCurrent)
			filter = filter._and(model.isCurrent()._eq(true));
		query.filter(filter);
		query.select(model.version(), model.isDeleted());
		
		return query;
	}
	
	/**
	 * Get the version of a concept in the workspace at the time a snapshot is created.  Return the
	 * version URI and whether that version is deleted or not.
	 * @return the query
	 */
	private IDataQuery getDataQueryVersionAndIsDeletedByConfigurationConceptTimestamp() {
		VersionQueryModel model = VersionQueryModel.ROOT;
		IDataQuery query = (IDataQuery) IDataQuery.FACTORY
				.newInstance(model);

		query.filter(
				model.configuration()._eq(query.newItemHandleArg())
				._and(model.concept()._eq(query.newStringArg()))
				._and(model.creationTime()._ltOrEq(query.newDateTimeArg())));
		// Newest first with a limit of one, so only the version in effect at the given time is
		// returned.
		query.orderByDsc(model.creationTime());
		query.setResultLimit(1);
		query.select(model.version(), model.isDeleted());
		
		return query;
	}
	
	/**
	 * Query for whether a version is deleted, from the version in the given workspace at
	 * the time the snapshot is created.
	 * @return the query
	 */
	private IDataQuery getDataQueryVersionIsDeletedByConfigurationConceptTimestamp() {
		VersionQueryModel model = VersionQueryModel.ROOT;
		IDataQuery query = (IDataQuery) IDataQuery.FACTORY
				.newInstance(model);

		query.filter(
				model.configuration()._eq(query.newItemHandleArg())
				._and(model.concept()._eq(query.newStringArg()))
				._and(model.creationTime()._ltOrEq(query.newDateTimeArg())));
		query.orderByDsc(model.creationTime());
		query.setResultLimit(1);
		query.select(model.isDeleted());
		
		return query;
	}
	
	/**
	 * Query for whether the version of a concept in the given configuration is deleted.
	 * @param limitToCurrent if true, additionally limit the query to current versions.
	 * @return the query
	 */
	private IDataQuery getDataQueryVersionIsDeletedCurrentByConfigurationConcept(boolean limitToCurrent) {
		VersionQueryModel model = VersionQueryModel.ROOT;
		IDataQuery query = (IDataQuery) IDataQuery.FACTORY
				.newInstance(model);
		
		IPredicate filter = model.configuration()._eq(query.newItemHandleArg())
				._and(model.concept()._eq(query.newStringArg()));
		if (limitToCurrent)
			filter = filter._and(model.isCurrent()._eq(true));
		query.filter(filter);
		query.select(model.isDeleted());
		
		return query;
	}
	
	/**
	 * Query for the storage of unreferenced versions created between the start and end times.
	 * @return the query
	 */
	private IDataQuery getDataQueryVersionStorageByUnreferencedStartEndTime() {
		VersionQueryModel model = VersionQueryModel.ROOT;
		IDataQuery query = (IDataQuery) IDataQuery.FACTORY
				.newInstance(model);
		
		// Both time bounds are exclusive.
		query.filter(
				model.isUnreferenced()._eq(true)
				._and(model.creationTime()._gt(query.newDateTimeArg()))
				._and(model.creationTime()._lt(query.newDateTimeArg()))
				);
		
		query.select(model.storage());
		
		return query;
	}

	/**
	 * Query for versions related to a given change set.
	 * @return the query
	 */
	private IItemQuery getItemQueryVersionsByChangeSet() {
		VersionQueryModel model = VersionQueryModel.ROOT;
		IItemQuery query = (IItemQuery) IItemQuery.FACTORY.newInstance(model);
		// Matches only versions carrying the changeSet link, which createVersionItem sets for open
		// change sets.
		query.filter(model.changeSet()._eq(query.newItemHandleArg()));
		
		return query;
	}

	
	private IRepositoryItemService getRepositoryItemService() {
		return getService(IRepositoryItemService.class);
	}
	
	private IServerQueryService getServerQueryService() {
		return getService(IServerQueryService.class);
	}
	
	private ITransactionService getTransactionService() {
		return getService(ITransactionService.class);
	}

}
