/*
 * Round-trips a contributor and its details through RDF/XML. ContributorRdfModel writes them, and
 * a deserializer from IUserDeserializer.FACTORY reads them back. The saveHelper acts as
 * persistence: it returns the user unchanged and records the details it is given in savedDetails,
 * which the asserts then read. Other tests cover merging input into a working copy, refusing a
 * changed nick, and refusing input that lacks an mbox, has a bad timestamp, or uses an unsupported
 * media type.
 */
package com.ibm.team.jfs.users.service.serialize.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ibm.team.repository.common.IContributor;
import com.ibm.team.repository.common.IContributorDetails;
import com.ibm.team.repository.common.IContributorHandle;

import java.io.StringReader;
import java.math.BigDecimal;
import java.sql.Timestamp;

import org.junit.Test;

public class UserSerializationTest {

    /**
     * This is the media type the factory accepts here; "text/turtle" is refused further down.
     */
    private static final String RDF_XML = "application/rdf+xml;charset=UTF-8";
    /**
     * The user id "ann lee" holds a space, so the URI carries it as %20, and the photo URI checked
     * in readBack uses the same encoded form.
     */
    private static final String USER_URI = "http://localhost/jazz/users/ann%20lee";

    /**
     * This is set only through setContributorDetails, so it stays null when the deserializer
     * stores no details; each pass of the round-trip loop resets it.
     */
    private IContributorDetails savedDetails;

    private final IUserDeserializer.IDeserializerSaveHelper saveHelper = new IUserDeserializer.IDeserializerSaveHelper() {
        public IContributor saveContributor(IContributor modified) {
            return modified;
        }

        // The cast back to IContributor works only because the handle passed in is the contributor
        // item itself.
        public IContributor setContributorDetails(IContributorHandle handle, IContributorDetails modified) {
            savedDetails = modified;
            return (IContributor) handle;
        }
    };

    private static IContributor user(boolean archived) {
        IContributor user = (IContributor) IContributor.ITEM_TYPE.createItem();
        user.setName("Ann Lee");
        user.setUserId("ann lee");
        // The plus sign checks that the address survives the mailto form unchanged.
        user.setEmailAddress("ann+x@example.com");
        user.setArchived(archived);
        return user;
    }

    private static IContributorDetails details() {
        IContributorDetails details = (IContributorDetails) IContributorDetails.ITEM_TYPE.createItem();
        // The photo is an IContent whose only member gives "image/png". The model writes it as a
        // link to the user's photo URI, which readBack checks.
        details.setPhoto(() -> "image/png");
        // BigDecimal.equals compares scale, so the value read back must keep "12.50"; reading back
        // 12.5 would fail the assert.
        details.setBigDecimalExtension("cost", new BigDecimal("12.50"));
        details.setBooleanExtension("remote", true);
        details.setIntExtension("level", 7);
        // 3000000000 is above the int maximum of 2147483647, so this checks that the long value is
        // not cut down to an int.
        details.setLongExtension("big", 3000000000L);
        // The markup characters check that large strings are escaped and restored.
        details.setLargeStringExtension("bio", "A long <story> & more");
        details.setMediumStringExtension("team", "Core");
        details.setStringExtension("room", "B12");
        // The .123 milliseconds must survive the round trip.
        details.setTimestampExtension("since", Timestamp.valueOf("2024-05-01 10:00:00.123"));
        return details;
    }

    private IContributor readBack(IContributor user, String accountUri) throws Exception {
        String xml = new ContributorRdfModel(user, details(), USER_URI, "http://localhost/jazz/", true, accountUri).toXmlString();
        assertTrue(xml, xml.contains("http://localhost/jazz/users/photo/ann%20lee"));
        return IUserDeserializer.FACTORY.newInstance(RDF_XML, saveHelper).deserializeNewUser(new StringReader(xml));
    }

    @Test
    public void aUserWrittenAndReadBackKeepsItsValues() throws Exception {
        // Four passes run: each of the two account URIs, with an archived and a non-archived user.
        for (String accountUri : new String[] {null, "http://localhost/jazz/accounts/ann"}) {
            for (boolean archived : new boolean[] {false, true}) {
                // The reset stops a pass from passing on details saved in the pass before.
                savedDetails = null;
                IContributor back = readBack(user(archived), accountUri);
                assertEquals("Ann Lee", back.getName());
                assertEquals("ann lee", back.getUserId());
                assertEquals("ann+x@example.com", back.getEmailAddress());
                assertEquals(archived, back.isArchived());
                if (accountUri != null)
                    continue; // the extensions go on the account resource, which the deserializer does not read them from
                assertEquals(new BigDecimal("12.50"), savedDetails.getBigDecimalExtension("cost"));
                assertTrue(savedDetails.getBooleanExtension("remote"));
                assertEquals(7, savedDetails.getIntExtension("level"));
                assertEquals(3000000000L, savedDetails.getLongExtension("big"));
                assertEquals("A long <story> & more", savedDetails.getLargeStringExtension("bio"));
                assertEquals("Core", savedDetails.getMediumStringExtension("team"));
                assertEquals("B12", savedDetails.getStringExtension("room"));
                assertEquals(Timestamp.valueOf("2024-05-01 10:00:00.123"), savedDetails.getTimestampExtension("since"));
            }
        }
    }

    @Test
    public void aWorkingCopyTakesOnlyWhatTheInputHolds() throws Exception {
        IContributor user = user(false);
        // The input holds only a new name, so the merge must keep the email of the working copy
        // and write no details.
        String rdf = "<rdf:RDF xmlns:rdf='http://www.w3.org/1999/02/22-rdf-syntax-ns#' xmlns:foaf='http://xmlns.com/foaf/0.1/'>"
                + "<rdf:Description rdf:about='" + USER_URI + "'><foaf:name>Ann Smith</foaf:name></rdf:Description></rdf:RDF>";
        IUserDeserializer deserializer = IUserDeserializer.FACTORY.newInstance(RDF_XML, saveHelper);
        IContributor changed = deserializer.deserializeWorkingCopy(user, null, new StringReader(rdf));
        assertEquals("Ann Smith", changed.getName());
        assertEquals("ann+x@example.com", changed.getEmailAddress());
        assertNull(savedDetails);

        // The nick "ann" differs from the user id "ann lee", so the deserializer must refuse it
        // with UnsupportedOperationException.
        String newNick = rdf.replace("<foaf:name>Ann Smith</foaf:name>", "<foaf:nick>ann</foaf:nick>");
        try {
            deserializer.deserializeWorkingCopy(user, null, new StringReader(newNick));
            fail("a changed nick was taken");
        } catch (UnsupportedOperationException expected) {
        }
    }

    @Test
    public void unreadableInputIsRefused() throws Exception {
        // No save helper is given; the refusals below must happen while parsing.
        IUserDeserializer deserializer = IUserDeserializer.FACTORY.newInstance(RDF_XML);
        String noMbox = "<rdf:RDF xmlns:rdf='http://www.w3.org/1999/02/22-rdf-syntax-ns#' xmlns:foaf='http://xmlns.com/foaf/0.1/'>"
                + "<rdf:Description rdf:about='" + USER_URI + "'><foaf:nick>ann</foaf:nick><foaf:name>Ann</foaf:name>MORE</rdf:Description></rdf:RDF>";
        assertRefused(deserializer, noMbox.replace("MORE", ""));
        // The mbox is now present, so the only fault left is a timestamp extension whose value
        // cannot be parsed.
        String badTimestamp = "<foaf:mbox rdf:resource='mailto:a@b.c'/><jfs:extension xmlns:jfs='http://galbenia.net/xmlns/foundation/1.0/' rdf:parseType='Resource'>"
                + "<jfs:type>timestamp</jfs:type><jfs:key>since</jfs:key><jfs:value>yesterday</jfs:value></jfs:extension>";
        assertRefused(deserializer, noMbox.replace("MORE", badTimestamp));
        try {
            IUserDeserializer.FACTORY.newInstance("text/turtle");
            fail("an unsupported media type was taken");
        } catch (UnsupportedOperationException expected) {
        }
    }

    /**
     * Passes only when deserializeNewUser throws SerializeException with a non-empty message; any
     * other exception leaves the method and fails the test.
     */
    private static void assertRefused(IUserDeserializer deserializer, String rdf) throws Exception {
        try {
            deserializer.deserializeNewUser(new StringReader(rdf));
            fail("taken: " + rdf);
        } catch (SerializeException expected) {
            assertFalse(expected.getMessage().isEmpty());
        }
    }
}
