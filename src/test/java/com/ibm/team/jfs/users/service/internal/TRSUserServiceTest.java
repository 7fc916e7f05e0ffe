/*
 * Saves three users and then renames one, with short sleeps so that each change gets its own
 * millisecond. One test checks that the HTTP feed is refused. The others call the service's
 * change-log and base methods directly, feed the results to a TRSModel, and read the written RDF
 * back. The page size and change limit are static, so tests adjust them and the after-test hook
 * resets them.
 */
package com.ibm.team.jfs.users.service.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ibm.team.jfs.test.Served;
import com.ibm.team.repository.common.IContributor;
import com.ibm.team.repository.common.service.IContributorService;
import com.ibm.team.repository.service.AbstractService;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.repository.service.standin.Settings;

import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.ModelFactory;
import com.hp.hpl.jena.rdf.model.RDFList;
import com.hp.hpl.jena.vocabulary.RDF;

import java.io.ByteArrayOutputStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.servlet.ServletOutputStream;
import javax.servlet.WriteListener;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The tracked users feed: refused over HTTP while the licence refuses, and its logic behind that
 * check, called as doGetOrHead calls it.
 */
public class TRSUserServiceTest extends Served {

    /**
     * bob and bobRenamed are the same user before and after the rename; each has its own modified
     * time.
     */
    private static IContributor ann, bob, bobRenamed, cat;
    private final TRSUserService service = new TRSUserService();

    @BeforeClass
    public static void users() throws Exception {
        ann = saveUser("ann", "Ann");
        // The sleeps keep the modified times distinct, so window edges can be placed between
        // changes.
        Thread.sleep(5);
        bob = saveUser("bob", "Bob");
        Thread.sleep(5);
        cat = saveUser("cat", "Cat");
        Thread.sleep(5);
        IContributor renamed = (IContributor) bob.getWorkingCopy();
        renamed.setName("Robert");
        bobRenamed = AbstractService.find(IContributorService.class).saveContributor(renamed);
    }

    @After
    public void defaults() {
        // Resets the static tuning values, so a value set in one test does not carry into later
        // ones.
        TRSUserService.PAGE_SIZE = TRSUserService.DEFAULT_PAGE_SIZE;
        TRSUserService.USER_CHANGES_LIMIT = TRSUserService.DEFAULT_USER_CHANGES_LIMIT;
    }

    /**
     * Returns the modified time in milliseconds; tests use it to place window ends and to build
     * expected orders and URNs.
     */
    private static long time(IContributor user) {
        return user.modified().getTime();
    }

    private static List<String> changes(TRSUserService.UserChanges changes) {
        List<String> listed = new ArrayList<String>();
        for (TRSUserService.UserChange change : changes.getChanges())
            listed.add(change.getContributor().getName());
        return listed;
    }

    /**
     * Writes the model to a servlet stream that copies each byte into memory and always reports
     * ready, so no real response is needed.
     */
    private static String write(TRSModel model) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        model.write(new ServletOutputStream() {
            public void write(int b) {
                out.write(b);
            }

            public boolean isReady() {
                return true;
            }

            public void setWriteListener(WriteListener listener) {
            }
        });
        return out.toString(StandardCharsets.UTF_8);
    }

    private static TRSModel model() {
        // Builds a fresh model from the public root and the contributor service; every build in
        // these tests gets its own model.
        return new TRSModel(Settings.publicUriRoot(), AbstractService.find(IContributorService.class));
    }

    @Test
    public void theFeedIsRefusedWhileTheLicenceRefuses() throws Exception {
        // Each feed path, meaning the root, a base page, a later base page and a change-log page,
        // is refused for GET and HEAD alike.
        for (String path : new String[] {"trsUsers", "trsUsers/base?ts=1", "trsUsers/base/page2?ts=1", "trsUsers/changeLog/page1?ts=1"}) {
            assertEquals(403, send("GET", path, (String) null).statusCode());
            assertEquals(403, send("HEAD", path, (String) null).statusCode());
        }
        assertTrue(text(send("GET", "trsUsers", (String) null)).contains("No licence is granted for com.ibm.team.jis.trs.read"));
        // Methods that would change the feed are not allowed.
        for (String method : new String[] {"POST", "PUT", "DELETE"})
            assertEquals(405, send(method, "trsUsers", "x").statusCode());
    }

    @Test
    public void theChangeLogListsTheChangesNewestFirst() throws Exception {
        // The window ends one millisecond after the rename, so the rename falls inside it and all
        // four changes are listed.
        TRSUserService.UserChanges changes = service.getUserChanges(time(bobRenamed) + 1, 0, 49);
        assertEquals(List.of("Robert", "Cat", "Bob", "Ann"), changes(changes));
        assertFalse(changes.hasPreviousPage());
        // The newest change's order is its milliseconds times 1000 plus 999; for example, a rename
        // at 5000 ms gives 5000999.
        assertEquals(time(bobRenamed) * 1000 + 999, changes.getChanges()[0].getOrder());

        TRSModel model = model();
        model.buildTrsDocument(changes);
        // Parses the written RDF/XML back, so the assertions check triples rather than text
        // layout.
        Model rdf = ModelFactory.createDefaultModel().read(new StringReader(write(model)), null);
        String trs = Settings.publicUriRoot() + "/trsUsers";
        assertTrue(rdf.contains(rdf.createResource(trs), RDF.type, rdf.createResource(TRSModel.OSLC_TRS)));
        assertTrue(rdf.contains(rdf.createResource(trs), rdf.createProperty(TRSModel.OSLC_TRS_BASE), rdf.createResource(trs + "/base?ts=" + changes.getTimestamp())));
        // An event URN is "urn:", the user's item id, a colon and a time, so each of one user's
        // changes gets its own resource.
        String bobUrn = "urn:" + bob.getItemId().getUuidValue() + ":";
        // The rename is typed as a modification event, and the first save as a creation event.
        assertTrue(rdf.contains(rdf.createResource(bobUrn + time(bobRenamed)), RDF.type, rdf.createResource(TRSModel.OSLC_TRS_MODIFICATION_EVENT)));
        assertTrue(rdf.contains(rdf.createResource(bobUrn + time(bob)), RDF.type, rdf.createResource(TRSModel.OSLC_TRS_CREATION_EVENT)));
        // The changed resource is the user's public URL, which ends in the user id.
        assertTrue(rdf.contains(rdf.createResource(bobUrn + time(bob)), rdf.createProperty(TRSModel.OSLC_TRS_CHANGED), rdf.createResource(Settings.publicUriRoot() + "/users/bob")));
        // The change list holds four events, one for each change.
        assertEquals(4, rdf.listObjectsOfProperty(rdf.createProperty(TRSModel.OSLC_TRS_CHANGES)).next().as(RDFList.class).size());
    }

    @Test
    public void theWindowLeavesOutItsEdgesAndReadsStatesAsOfItsEnd() throws Exception {
        // Ends at Cat's creation: Cat is left out, and Bob's rename after the end gives way to his creation.
        assertEquals(List.of("Bob", "Ann"), changes(service.getUserChanges(time(cat), 0, 49)));
        // With the limit at the first user's creation, that creation sits on the lower edge and is
        // left out.
        TRSUserService.USER_CHANGES_LIMIT = time(ann);
        assertEquals(List.of("Robert", "Cat", "Bob"), changes(service.getUserChanges(time(bobRenamed) + 1, 0, 49)));
        // Offset 1 and count 1 skip the newest change and return just the next one.
        assertEquals(List.of("Cat"), changes(service.getUserChanges(time(bobRenamed) + 1, 1, 1)));

        // No change in the window: the last change before it stands in.
        TRSUserService.USER_CHANGES_LIMIT = time(bobRenamed);
        // The rename sits on the lower edge and is excluded from the window, yet it is still
        // returned, with the same order value it has in the full log.
        TRSUserService.UserChanges last = service.getUserChanges(time(bobRenamed) + 1000, 0, 49);
        assertEquals(List.of("Robert"), changes(last));
        assertEquals(time(bobRenamed) * 1000 + 999, last.getChanges()[0].getOrder());
    }

    @Test
    public void changesInOneMillisecondAreOrderedByTheirCounters() throws Exception {
        IRepositoryItemService items = AbstractService.find(IRepositoryItemService.class);
        IContributor first, second;
        do {
            Thread.sleep(2); // so that the saves of a try before are out of the window
            first = (IContributor) items.saveItem(cat.getWorkingCopy());
            second = (IContributor) items.saveItem(ann.getWorkingCopy());
        } while (time(first) != time(second));
        // The limit one millisecond before the pair, and the end one millisecond after it, leave
        // just the two saves in the window.
        TRSUserService.USER_CHANGES_LIMIT = time(first) - 1;
        TRSUserService.UserChanges changes = service.getUserChanges(time(first) + 1, 0, 49);
        assertEquals(2, changes.getChanges().length);
        assertEquals(time(first) * 1000 + 999, changes.getChanges()[0].getOrder());
        // Within one millisecond the counters count down from 999, so the later save gets 999 and
        // the earlier one 998.
        assertEquals(time(first) * 1000 + 998, changes.getChanges()[1].getOrder());
        assertTrue(TRSModel.getEventUrn(changes.getChanges()[1]).endsWith(":" + (time(first) * 1000 + 998)));
        // The 999 event's URN ends in the bare milliseconds, while the other's ends in its full
        // order value; for example, ":5000" and ":5000998".
        assertTrue(TRSModel.getEventUrn(changes.getChanges()[0]).endsWith(":" + time(first)));
    }

    @Test
    public void theBaseListsTheUsersAsOfItsTimestampInPages() throws Exception {
        // A page size of two with three users forces a second base page.
        TRSUserService.PAGE_SIZE = 2;
        long timestamp = time(bobRenamed);
        // Page 1 with no token starts from the first user.
        TRSUserService.BaseQueryResult firstPage = service.getUsers(timestamp, 1, null);
        List<IContributor> users = List.of(firstPage.next(), firstPage.next());
        assertTrue(firstPage.hasNext());
        firstPage.close();

        TRSModel model = model();
        // The second user's item id is passed as the token for the next page.
        model.buildTRSBasePage(users, true, null, 1, 2, timestamp, null);
        String rdf = write(model);
        String token = users.get(1).getItemId().getUuidValue();
        // The next-page link carries the timestamp and the token; "&amp;" is the ampersand as
        // written in XML.
        assertTrue(rdf, rdf.contains("/trsUsers/base/page2?ts=" + timestamp + "&amp;tk=" + token + "\""));
        // The first page names rdf:nil as its cutoff event.
        assertTrue(rdf, rdf.contains("<trs:cutoffEvent rdf:resource=\"http://www.w3.org/1999/02/22-rdf-syntax-ns#nil\"/>"));

        // Passing the token resumes the listing after the user it names.
        TRSUserService.BaseQueryResult secondPage = service.getUsers(timestamp, 2, token);
        IContributor rest = secondPage.next();
        assertFalse(secondPage.hasNext());
        assertFalse(users.contains(rest));
        Set<String> names = new HashSet<String>(List.of(users.get(0).getName(), users.get(1).getName(), rest.getName()));
        // Together the two pages list each user once. The renamed user appears under the first
        // name, because the rename, made at the timestamp itself, is not counted.
        assertEquals(Set.of("Ann", "Bob", "Cat"), names);
        TRSModel last = model();
        last.buildTRSBasePage(List.of(rest), false, null, 2, 2, timestamp, token);
        // The last page names rdf:nil as its next page.
        assertTrue(write(last).contains("<trs:nextPage rdf:resource=\"http://www.w3.org/1999/02/22-rdf-syntax-ns#nil\"/>"));

        // At the first creation time no user counts yet, so the base is empty and next returns
        // null.
        TRSUserService.BaseQueryResult beforeAll = service.getUsers(time(ann), 1, null);
        assertFalse(beforeAll.hasNext());
        assertNull(beforeAll.next());
    }
}
