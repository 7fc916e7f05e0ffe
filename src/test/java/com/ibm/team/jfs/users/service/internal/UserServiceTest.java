/*
 * Drives the users handler over HTTP. The tests create users from RDF/XML, read them in
 * representations chosen by Accept or a format parameter, query them into an Atom feed, update
 * them with entity tags, and store and serve photos. Every test uses its own nicks, because all
 * tests share the class's launcher and repository.
 */
package com.ibm.team.jfs.users.service.internal;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ibm.team.jfs.test.Served;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.net.URLEncoder;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;

import javax.imageio.ImageIO;

import org.junit.Test;

/**
 * The users REST handler as the launcher mounts it at /jazz/users.
 */
public class UserServiceTest extends Served {

    private static final String RDF_XML = "application/rdf+xml";

    /**
     * The nick goes into the about URL with spaces written as %20, and the nick element is left
     * out when nick is null, though "null" still lands in the URL and mailbox. Every person
     * carries one integer extension with key level and value 7.
     */
    private static String person(String nick, String name) {
        return "<rdf:RDF xmlns:rdf='http://www.w3.org/1999/02/22-rdf-syntax-ns#' xmlns:foaf='http://xmlns.com/foaf/0.1/'"
                + " xmlns:jfs='http://galbenia.net/xmlns/foundation/1.0/'><foaf:Person rdf:about='http://x/users/" + String.valueOf(nick).replace(" ", "%20") + "'>"
                + (nick == null ? "" : "<foaf:nick>" + nick + "</foaf:nick>") + "<foaf:name>" + name + "</foaf:name>"
                + "<foaf:mbox rdf:resource='mailto:" + nick + "@example.com'/>"
                + "<jfs:extension rdf:parseType='Resource'><jfs:type>integer</jfs:type><jfs:key>level</jfs:key><jfs:value>7</jfs:value></jfs:extension>"
                + "</foaf:Person></rdf:RDF>";
    }

    /**
     * Posts the person document with the RDF/XML content type.
     */
    private static HttpResponse<byte[]> create(String nick, String name) throws Exception {
        return send("POST", "users", person(nick, name), "Content-Type", RDF_XML);
    }

    private static HttpResponse<byte[]> get(String path, String accept) throws Exception {
        // A null accept sends no Accept header at all.
        return accept == null ? send("GET", path, (String) null) : send("GET", path, (String) null, "Accept", accept);
    }

    private static String query(String query, String more) throws Exception {
        // URLEncoder writes spaces as plus signs, so they are changed to %20. The feed text is the
        // failure message if the status is not 200.
        HttpResponse<byte[]> feed = get("users?query=" + URLEncoder.encode(query, StandardCharsets.UTF_8).replace("+", "%20") + more, null);
        assertEquals(text(feed), 200, feed.statusCode());
        return text(feed);
    }

    @Test
    public void createsAUser() throws Exception {
        HttpResponse<byte[]> created = create("carl", "Carl");
        assertEquals(201, created.statusCode());
        assertTrue(created.headers().firstValue("ETag").isPresent());
        // A nick with a space is refused, and nothing is stored under it.
        assertEquals(400, create("carl x", "Carl").statusCode());
        assertEquals(404, get("users/carl%20x", null).statusCode());
        // A second user with an existing nick is refused, even under another name.
        assertEquals(400, create("carl", "Another Carl").statusCode());
        // Splitting on "<entry>" gives one more piece than there are entries, so one is taken
        // away.
        assertEquals(1, query("foaf:nick=\"carl\"", "").split("<entry>").length - 1);
        assertTrue(text(get("users/carl", "application/ntriples")).contains("\"Carl\""));
        // A person without a nick is refused.
        assertEquals(400, create(null, "No Nick").statusCode());
        // A plain text body is an unsupported media type.
        assertEquals(415, send("POST", "users", person("dora", "Dora"), "Content-Type", "text/plain").statusCode());
    }

    @Test
    public void readsAUserInEachRepresentation() throws Exception {
        create("erin", "Erin");
        // withExtensions=true adds the level extension to the output.
        HttpResponse<byte[]> rdf = get("users/erin?withExtensions=true", null);
        assertEquals(200, rdf.statusCode());
        // With no Accept header the answer is RDF/XML.
        assertEquals(RDF_XML, rdf.headers().firstValue("Content-Type").get());
        assertTrue(text(rdf), text(rdf).contains("<rdf:type rdf:resource=\"http://xmlns.com/foaf/0.1/Person\"/>"));
        assertTrue(text(rdf), text(rdf).contains(">level<"));
        assertTrue(text(get("users/erin", "application/ntriples")).contains("<" + publicRoot + "users/erin> <http://xmlns.com/foaf/0.1/nick> \"erin\" ."));
        // The compact rendering points at the user's small preview resource.
        assertTrue(text(get("users/erin", "application/x-jazz-compact-rendering")).contains("rdf:resource=\"" + publicRoot + "users/erin/smallPreview\""));
        HttpResponse<byte[]> html = get("users/erin", "text/html");
        // An HTML request is redirected to the admin profile view, picked by the user's item id.
        assertEquals(302, html.statusCode());
        assertTrue(html.headers().firstValue("Location").get().startsWith(publicRoot + "admin#action=com.ibm.team.repository.viewUserProfile&itemId=_"));
        assertTrue(text(get("users/erin/smallPreview", "text/html")).contains("<td>erin</td>"));
        assertEquals(404, get("users/nobody", null).statusCode());
        // A type the handler cannot produce gives 406.
        assertEquals(406, get("users/erin", "image/png").statusCode());
        assertEquals(200, send("HEAD", "users/erin", (String) null).statusCode());
    }

    @Test
    public void theFirstRecognizedMediaRangeWins() throws Exception {
        create("finn", "Finn");
        // The png range is skipped, and ntriples wins over RDF/XML because it comes first, despite
        // its q of 0.1.
        assertEquals("application/ntriples", get("users/finn", "image/png, application/ntriples;q=0.1, application/rdf+xml").headers().firstValue("Content-Type").get());
        assertEquals(RDF_XML, get("users/finn", "application/rdf+xml, application/ntriples").headers().firstValue("Content-Type").get());
        // The format parameter overrides Accept; its plus is written %2B so that it is not read as
        // a space.
        assertEquals(RDF_XML, get("users/finn?format=application/rdf%2Bxml", "application/ntriples").headers().firstValue("Content-Type").get());
    }

    @Test
    public void queriesUsers() throws Exception {
        create("gail", "Gail");
        create("gus", "Gus");
        create("Gwen", "Gwen");
        // Wildcard matching is case-sensitive by default, so the capitalised nick is left out
        // until ignoreCase is set.
        String feed = query("foaf:nick=\"g*\"", "");
        assertTrue(feed, feed.startsWith("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<feed xmlns=\"http://www.w3.org/2005/Atom\">"));
        assertTrue(feed, feed.contains("<title>Jazz user Gail</title>") && feed.contains("<title>Jazz user Gus</title>"));
        assertFalse(feed, feed.contains("Gwen"));
        assertTrue(query("foaf:nick=\"g*\"", "&ignoreCase=true").contains("Gwen"));
        // Extensions appear in feed entries only when withExtensions is set.
        assertTrue(query("foaf:name=\"Gus\"", "&withExtensions=true").contains(">level<"));
        assertFalse(query("foaf:name=\"Gus\"", "").contains(">level<"));
        // A since condition with a dateTime can be joined with a nick condition.
        assertTrue(query("since>=\"2000-01-01T00:00:00Z\"^^xsd:dateTime and foaf:nick=\"gus\"", "").contains("Jazz user Gus"));
        assertFalse(query("since>=\"2999-01-01T00:00:00Z\"^^xsd:dateTime", "").contains("<entry>"));
        // limit 1 keeps one of the matching users.
        assertEquals(1, query("foaf:nick=\"g*\" limit 1", "").split("<entry>").length - 1);

        // A union is refused here, as are an unknown property and a since value that is not a
        // dateTime.
        assertEquals(400, get("users?query=" + URLEncoder.encode("foaf:nick=\"a\" or foaf:nick=\"b\"", StandardCharsets.UTF_8), null).statusCode());
        assertEquals(400, get("users?query=" + URLEncoder.encode("foaf:knows=\"a\"", StandardCharsets.UTF_8), null).statusCode());
        assertEquals(400, get("users?query=" + URLEncoder.encode("since>=\"soon\"", StandardCharsets.UTF_8), null).statusCode());
        // Listing users with no query is not allowed.
        assertEquals(405, get("users", null).statusCode());
    }

    @Test
    public void aQueryTakesUnderscoresLiterallyAndStarsAsWildcards() throws Exception {
        create("h_1", "Hal");
        create("hx1", "Hex");
        // The underscore matches only itself and the star matches the rest, so "h_1" is found and
        // "hx1" is not.
        String feed = query("foaf:nick=\"h_*\"", "");
        assertTrue(feed, feed.contains("Jazz user Hal"));
        assertFalse(feed, feed.contains("Jazz user Hex"));
        // With no star the nick must match exactly, and no nick is just "h_".
        assertFalse(query("foaf:nick=\"h_\"", "").contains("<entry>"));
    }

    @Test
    public void updatesAUserWithItsCurrentETag() throws Exception {
        String etag = create("ivy", "Ivy").headers().firstValue("ETag").get();
        // The body has no nick and no mailbox, and it names this user's URL.
        String renamed = person(null, "Ivy Long").replace("<foaf:mbox rdf:resource='mailto:null@example.com'/>", "").replace("users/null", "users/ivy");
        HttpResponse<byte[]> updated = send("PUT", "users/ivy", renamed, "Content-Type", RDF_XML, "ETag", etag);
        assertEquals(200, updated.statusCode());
        String ntriples = text(get("users/ivy", "application/ntriples"));
        // A field the body leaves out keeps its stored value, so the mailbox survives the rename.
        assertTrue(ntriples, ntriples.contains("\"Ivy Long\"") && ntriples.contains("<mailto:ivy@example.com>"));
        String plus = renamed.replace("<foaf:name>", "<foaf:mbox rdf:resource='mailto:ivy+jfs@example.com'/><foaf:name>");
        assertEquals(200, send("PUT", "users/ivy", plus, "Content-Type", RDF_XML, "ETag", updated.headers().firstValue("ETag").get()).statusCode());
        // The plus in the mailbox is written back as %2B.
        assertTrue(text(get("users/ivy", "application/ntriples")).contains("<mailto:ivy%2Bjfs@example.com>"));
        // The first tag went stale when the user was updated, so sending it again gives 409.
        assertEquals(409, send("PUT", "users/ivy", renamed, "Content-Type", RDF_XML, "ETag", etag).statusCode());
        // An update without an ETag is refused.
        assertEquals(400, send("PUT", "users/ivy", renamed, "Content-Type", RDF_XML).statusCode());
    }

    @Test
    public void storesAndServesAPhoto() throws Exception {
        // The user is saved through the service, not over HTTP, so the photo is the only thing
        // stored over HTTP.
        saveUser("jo", "Jo");
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB), "png", png);
        // The first photo store needs no ETag.
        HttpResponse<byte[]> stored = send("PUT", "users/photo/jo", png.toByteArray(), "Content-Type", "image/png");
        assertEquals(200, stored.statusCode());
        // A second store passes the tag that the first store returned.
        assertEquals(200, send("PUT", "users/photo/jo", png.toByteArray(), "Content-Type", "image/png", "ETag", stored.headers().firstValue("ETag").get()).statusCode());
        HttpResponse<byte[]> photo = get("users/photo/jo", null);
        assertEquals(200, photo.statusCode());
        assertEquals("image/png", photo.headers().firstValue("Content-Type").get());
        assertArrayEquals(png.toByteArray(), photo.body());
        HttpResponse<byte[]> head = send("HEAD", "users/photo/jo", (String) null);
        assertEquals(200, head.statusCode());
        // HEAD gives the photo's status but an empty body.
        assertEquals(0, head.body().length);
        // The user's img property points at the photo URL.
        assertTrue(text(get("users/jo", "application/ntriples")).contains("<http://xmlns.com/foaf/0.1/img> <" + publicRoot + "users/photo/jo>"));

        String etag = get("users/jo", "application/ntriples").headers().firstValue("ETag").get();
        // Bytes that are not an image are refused, even with a current tag.
        assertEquals(400, send("PUT", "users/photo/jo", "not an image", "Content-Type", "image/png", "ETag", etag).statusCode());
        // A request whose Referer is another site is refused.
        assertEquals(403, send("GET", "users/photo/jo", (String) null, "Referer", "http://elsewhere.example/page").statusCode());
    }
}
