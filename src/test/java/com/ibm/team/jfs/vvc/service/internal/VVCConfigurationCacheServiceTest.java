/*
 * Tests the configuration cache that AbstractService.find returns from the served host, with its
 * enabled property set before each test and cleared after. Setup builds workspace ws with a=a1 and
 * b=b1, takes snapshot snap of it, then sets a=a2 and removes b in ws. The tests check lookups
 * through the parent chain, the change set lifecycle (open, complete, then commit or discard),
 * unreferenced storage over a time window, and refusals. Each step is followed by tick, so every
 * change lands in a later millisecond.
 */
package com.ibm.team.jfs.vvc.service.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ibm.team.jfs.test.Served;
import com.ibm.team.jfs.vvc.service.IVVCConfigurationCacheService;
import com.ibm.team.jfs.vvc.service.IVVCConfigurationCacheService.VersionAndStorage;
import com.ibm.team.jfs.vvc.service.ImmutableConfigurationException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.service.AbstractService;
import com.ibm.team.repository.service.IDataQueryResult;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The configuration cache as other services reach it, through the host's service registry.
 */
public class VVCConfigurationCacheServiceTest extends Served {

    /**
     * The property name is the service's full class name plus ".enabled". Clearing it mid-test
     * makes later calls fail, as the last test shows.
     */
    private static final String ENABLED = VVCConfigurationCacheService.class.getName() + ".enabled";
    /**
     * This is static, so the numbering continues across test instances and created names never
     * repeat within a run: config1, config2, and so on.
     */
    private static int names;

    private IVVCConfigurationCacheService cache;
    private String ws, snap;

    @Before
    public void enable() throws Exception {
        // The property must be set before the service is looked up and used.
        System.setProperty(ENABLED, "true");
        cache = AbstractService.find(IVVCConfigurationCacheService.class);
        ws = create(IVVCConfigurationCacheService.CONFIG_TYPE_WORKSPACE, null);
        update(ws, "a", "a1", "b", "b1");
        snap = create(IVVCConfigurationCacheService.CONFIG_TYPE_SNAPSHOT, ws);
        update(ws, "a", "a2");
        // A null map with the list ["b"] removes b from ws; the asserts show ws no longer has b
        // while snap still does.
        cache.updateConfiguration(ws, null, List.of("b"));
        tick();
    }

    @After
    public void disable() {
        System.clearProperty(ENABLED);
    }

    /**
     * Sleeping 3 ms gives the next change a later millisecond timestamp than the one before, which
     * the time-based unreferenced query relies on.
     */
    private static void tick() throws InterruptedException {
        Thread.sleep(3);
    }

    private String create(String type, String parent) throws Exception {
        String name = "config" + ++names;
        cache.createConfiguration(name, type, parent);
        tick();
        return name;
    }

    /**
     * The arguments are read as pairs of concept and version, and storage is "store/" plus the
     * version; for example ("a", "a1") becomes VersionAndStorage("a1", "store/a1"). Each pair is a
     * separate update call, and an odd count throws ArrayIndexOutOfBoundsException.
     */
    private void update(String configuration, String... conceptsAndVersions) throws Exception {
        for (int i = 0; i < conceptsAndVersions.length; i += 2)
            cache.updateConfiguration(configuration, Map.of(conceptsAndVersions[i], new VersionAndStorage(conceptsAndVersions[i + 1], "store/" + conceptsAndVersions[i + 1])), null);
        tick();
    }

    private Set<String> unreferenced(long since) throws TeamRepositoryException {
        Set<String> storage = new HashSet<String>();
        // The upper bound of now + 1 includes changes made in the current millisecond. The cast is
        // needed because this query is on the internal interface only; column 0 of each row is a
        // storage URL, and the set drops duplicates.
        IDataQueryResult result = ((IInternalVVCConfigurationCacheService) cache).getUnreferencedStorageURLsSince(since, System.currentTimeMillis() + 1);
        while (result.hasNext())
            storage.add(result.nextDataRow().getString(0));
        result.close();
        return storage;
    }

    /**
     * Passes only when the call throws an exception of the given type or a subtype; any other
     * exception is rethrown. The AssertionError from fail is an Error, not an Exception, so the
     * catch never swallows it.
     */
    private static void assertRefused(Class<? extends Exception> refusal, Callable<?> call) throws Exception {
        try {
            call.call();
            fail("not refused");
        } catch (Exception e) {
            if (!refusal.isInstance(e))
                throw e;
        }
    }

    @Test
    public void aSnapshotKeepsTheVersionsOfItsTimeAndChangeSetsCommitToTheirWorkspace() throws Exception {
        assertEquals("a2", cache.getVersionInConfiguration(ws, "a"));
        assertEquals("a1", cache.getVersionInConfiguration(snap, "a"));
        assertNull(cache.getVersionInConfiguration(ws, "b"));
        // With the last argument true, lookups count what comes from the parent; with false, only
        // the configuration's own entries. For example, a child of snap finds b with true but not
        // with false.
        assertFalse(cache.isConceptInConfiguration(ws, "b", true));
        assertTrue(cache.isConceptInConfiguration(snap, "b", true));
        assertTrue(cache.isVersionInConfiguration(ws, "a2", false));
        assertFalse(cache.isVersionInConfiguration(ws, "a1", true));
        assertTrue(cache.isVersionInConfiguration(snap, "a1", true));
        assertEquals("snapshot", cache.getConfigurationType(snap));

        // The change set sees its own c1 and, through ws, a2; ws itself does not see c until the
        // commit.
        String changeSet = create(IVVCConfigurationCacheService.CONFIG_TYPE_CHANGE_SET_OPEN, ws);
        update(changeSet, "c", "c1");
        assertEquals("c1", cache.getVersionInConfiguration(changeSet, "c"));
        assertEquals("a2", cache.getVersionInConfiguration(changeSet, "a"));
        assertNull(cache.getVersionInConfiguration(ws, "c"));
        cache.completeChangeSet(changeSet);
        // Once completed, the change set refuses updates; committing then copies c1 into ws and
        // changes its type to changeSetCommitted.
        assertRefused(ImmutableConfigurationException.class, () -> { update(changeSet, "c", "c2"); return null; });
        cache.commitChangeSet(changeSet);
        assertEquals("c1", cache.getVersionInConfiguration(ws, "c"));
        assertEquals("changeSetCommitted", cache.getConfigurationType(changeSet));
    }

    @Test
    public void aWorkspaceSeesItsBasisThroughTheHierarchy() throws Exception {
        // A workspace based on the snapshot inherits a1 and b1 from it.
        String child = create(IVVCConfigurationCacheService.CONFIG_TYPE_WORKSPACE, snap);
        assertEquals("a1", cache.getVersionInConfiguration(child, "a"));
        assertTrue(cache.isConceptInConfiguration(child, "b", true));
        assertFalse(cache.isConceptInConfiguration(child, "b", false));
        assertFalse(cache.isVersionInConfiguration(child, "a1", false));
        update(child, "b", "b2");
        assertEquals("b2", cache.getVersionInConfiguration(child, "b"));
        // The child's own b2 hides b1 only in the child; the snapshot keeps b1.
        assertEquals("b1", cache.getVersionInConfiguration(snap, "b"));
    }

    @Test
    public void replacedAndDiscardedVersionsAreReportedUnreferenced() throws Exception {
        // The window starts one second back so the changes made in setup fall inside it.
        long start = System.currentTimeMillis() - 1000;
        update(ws, "a", "a3");
        String changeSet = create(IVVCConfigurationCacheService.CONFIG_TYPE_CHANGE_SET_OPEN, ws);
        update(changeSet, "d", "d1");
        cache.discardChangeSet(changeSet);
        // After the discard, the change set is unknown and any lookup of it is refused.
        assertRefused(TeamRepositoryException.class, () -> cache.getConfigurationType(changeSet));
        for (int i = 0; i < 20; i++) {
            // Each snapshot reads the version just written, mostly made in the same millisecond.
            cache.updateConfiguration(ws, Map.of("e", new VersionAndStorage("e" + i, "store/e" + i)), null);
            cache.createConfiguration("config" + ++names, IVVCConfigurationCacheService.CONFIG_TYPE_SNAPSHOT, ws);
            tick();
        }
        Set<String> unreferenced = unreferenced(start);
        assertFalse(unreferenced.toString(), unreferenced.toString().contains("store/e"));
        // a2 was replaced by a3 and d1 was discarded, so both are reported. a1 is still held by
        // snap and a3 is current, so neither is.
        assertTrue(unreferenced.toString(), unreferenced.contains("store/a2") && unreferenced.contains("store/d1"));
        assertFalse(unreferenced.toString(), unreferenced.contains("store/a1"));
        assertFalse(unreferenced.toString(), unreferenced.contains("store/a3"));
    }

    @Test
    public void refusesWhatTheHierarchyDoesNotAllow() throws Exception {
        // Snapshots are immutable. The creates below refuse a workspace on a workspace, a snapshot
        // or change set based on a snapshot, and a snapshot with no parent; a complete change set
        // cannot be created directly, and an unknown type is refused.
        assertRefused(ImmutableConfigurationException.class, () -> { update(snap, "a", "a9"); return null; });
        assertRefused(TeamRepositoryException.class, () -> create(IVVCConfigurationCacheService.CONFIG_TYPE_WORKSPACE, ws));
        assertRefused(TeamRepositoryException.class, () -> create(IVVCConfigurationCacheService.CONFIG_TYPE_SNAPSHOT, snap));
        assertRefused(TeamRepositoryException.class, () -> create(IVVCConfigurationCacheService.CONFIG_TYPE_CHANGE_SET_OPEN, snap));
        assertRefused(TeamRepositoryException.class, () -> create(IVVCConfigurationCacheService.CONFIG_TYPE_SNAPSHOT, null));
        assertRefused(IllegalArgumentException.class, () -> create(IVVCConfigurationCacheService.CONFIG_TYPE_CHANGE_SET_COMPLETE, ws));
        assertRefused(IllegalArgumentException.class, () -> create("branch", ws));
        assertRefused(TeamRepositoryException.class, () -> cache.getVersionInConfiguration("unknown", "a"));
        assertRefused(TeamRepositoryException.class, () -> { cache.completeChangeSet(ws); return null; });
        assertRefused(TeamRepositoryException.class, () -> { cache.discardChangeSet(snap); return null; });
        // With the property cleared, even existing configurations are refused; the @After clears
        // it again, which does no harm.
        System.clearProperty(ENABLED);
        assertRefused(RuntimeException.class, () -> cache.getVersionInConfiguration(ws, "a"));
        assertRefused(RuntimeException.class, () -> { cache.createConfiguration("late", IVVCConfigurationCacheService.CONFIG_TYPE_WORKSPACE, null); return null; });
    }
}
