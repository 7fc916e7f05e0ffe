/*
 * Builds a contributor in memory and turns it into RDF. It renders the hover preview and the
 * compact rendering into a proxied servlet response, whose bytes collect in body. The checks cover
 * escaping of the name, the mailto link, the default photo, the iframe of each contribution that
 * gives a URL, right-to-left pages, the refusal of unknown sizes, and the caps on the preferred
 * size. The registry holds the two nested contributions; the last test empties it through the
 * Activator and refills it in a finally, so later tests still see both.
 */
package com.ibm.team.jfs.users.service.previews.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.hp.hpl.jena.rdf.model.Model;
import com.ibm.team.jfs.core.Activator;
import com.ibm.team.jfs.test.Served;
import com.ibm.team.jfs.users.service.serialize.internal.ContributorRdfModel;
import com.ibm.team.repository.common.IContributor;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;

import javax.servlet.ServletOutputStream;
import javax.servlet.WriteListener;
import javax.servlet.http.HttpServletResponse;

import org.junit.Test;

/**
 * The previews with the contributions of the test plugin.xml, as the launcher registers them.
 */
public class UserPreviewTest extends Served {

    /** Shows the user's activity; 100 wide and 300 high. */
    public static class Activity implements IUserRichHoverContribution {
        public String getUrl(String userId, String serverAndContextURL) {
            return serverAndContextURL + "/activity/" + userId;
        }
    }

    /** Never has anything to show; 700 wide, and a height that is not a number. */
    public static class Nothing implements IUserRichHoverContribution {
        /**
         * A null URL makes the preview leave this contribution out, which is why exactly one
         * iframe is counted; its sizes still count in the compact rendering.
         */
        public String getUrl(String userId, String serverAndContextURL) {
            return null;
        }
    }

    /**
     * JUnit makes a new test instance for each test, so this starts empty in each one; a test that
     * renders twice must reset it in between.
     */
    private final ByteArrayOutputStream body = new ByteArrayOutputStream();

    /** A response that keeps what is written to it. */
    private HttpServletResponse response() {
        // Each byte written goes straight into body; isReady is always true and the listener is
        // ignored, because writes here are synchronous.
        ServletOutputStream out = new ServletOutputStream() {
            public void write(int b) {
                body.write(b);
            }

            public boolean isReady() {
                return true;
            }

            public void setWriteListener(WriteListener listener) {
            }
        };
        // The proxy answers only getOutputStream and getCharacterEncoding and returns null for
        // every other call. Setters are therefore ignored, and any called method with a primitive
        // return type would throw NullPointerException when the null is unboxed.
        return (HttpServletResponse) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {HttpServletResponse.class},
                (proxy, method, args) -> method.getName().equals("getOutputStream") ? out
                        : method.getName().equals("getCharacterEncoding") ? "UTF-8" : null);
    }

    private static IContributor user(boolean archived) {
        IContributor user = (IContributor) IContributor.ITEM_TYPE.createItem();
        // The angle brackets let the test check that the name is HTML-escaped.
        user.setName("Ann <Lee>");
        user.setUserId("ann");
        user.setEmailAddress("ann@example.com");
        user.setArchived(archived);
        return user;
    }

    private String preview(String language, String size) throws IOException {
        // The preview reads the user from this RDF model, not from the item; no details are given,
        // so no photo is set.
        Model rdf = new ContributorRdfModel(user(false), null, "http://h/jazz/users/ann", "http://h/jazz/", false, null).makeRdf();
        UserPreview preview = new UserPreview("http://h/jazz/");
        preview.setLanguage(language);
        preview.write(rdf, response(), size);
        return body.toString(StandardCharsets.UTF_8);
    }

    @Test
    public void thePreviewShowsTheUserAndTheContributions() throws Exception {
        String html = preview("en", UserPreview.SMALL_PREVIEW);
        // The name must appear escaped as &lt; and &gt;.
        assertTrue(html, html.contains("Ann &lt;Lee&gt;</td>"));
        assertTrue(html, html.contains("<td>ann</td>"));
        assertTrue(html, html.contains("<a href=\"mailto:ann@example.com\">ann@example.com</a>"));
        // With no photo, the preview falls back to the no-photo image under the root.
        assertTrue(html, html.contains("src=\"http://h/jazz/web/com.ibm.team.repository.web/ui/internal/admin/users/images/no-photo.png\""));
        // The iframe takes the 300 height of Activity but a width of 275, not the 100 it declares.
        assertTrue(html, html.contains("<iframe class=\"contributed\" height=\"300\" width=\"275\" src=\"http://h/jazz/activity/ann\""));
        // Splitting on "<iframe" gives one more piece than there are matches, so the count of 1
        // shows that the null URL of Nothing added no iframe.
        assertEquals(1, html.split("<iframe").length - 1);
        assertFalse(html.contains("dir=\"rtl\""));
        body.reset();
        // The large preview must produce exactly the same HTML as the small one.
        assertEquals(html, preview("en", UserPreview.LARGE_PREVIEW));
    }

    @Test
    public void arabicAndHebrewPagesRunRightToLeft() throws Exception {
        // The language code is copied into the html tag as given; both "ar" and "iw" switch the
        // page to right-to-left.
        assertTrue(preview("ar", UserPreview.SMALL_PREVIEW).startsWith("<html dir=\"rtl\" lang=\"ar\">"));
        body.reset();
        assertTrue(preview("iw", UserPreview.SMALL_PREVIEW).startsWith("<html dir=\"rtl\" lang=\"iw\">"));
    }

    @Test(expected = IllegalArgumentException.class)
    public void anyOtherSizeIsRefused() throws Exception {
        // Any size string other than the two constants must be refused with
        // IllegalArgumentException.
        preview("en", "mediumPreview");
    }

    @Test
    public void theCompactRenderingGrowsWithTheContributionsUpToItsCaps() throws Exception {
        // An archived user is passed, so the title and icon checks below can see the archived
        // marking.
        new UserCompactRenderingWriter(new UserCompactRenderingRepresentation(user(true), "http://h/jazz/users/ann", "http://h/jazz/"), response()).write();
        String xml = body.toString(StandardCharsets.UTF_8);
        assertTrue(xml, xml.contains(" (archived)</dc:title>"));
        assertTrue(xml, xml.contains("rdf:resource=\"http://h/jazz/web/com.ibm.team.repository.web/graphics/icons/arch-user_obj.gif\""));
        // Widest 700 + 20 capped at 600; height 125 + 300 + 0 (not a number) capped at 400.
        assertTrue(xml, xml.contains("jp:preferred_height=\"400\" jp:preferred_width=\"600\" rdf:resource=\"http://h/jazz/users/ann/smallPreview\""));
    }

    @Test
    public void theContributionsGoWhenTheActivatorStops() throws Exception {
        // Before the stop the registry holds both contributions; stop(null) must empty the shared
        // INSTANCE, and start() in the finally restores them for the other tests.
        Activator activator = new Activator();
        assertEquals(2, UserRichHoverContributionRegistry.INSTANCE.getContributions().size());
        activator.stop(null);
        try {
            assertTrue(UserRichHoverContributionRegistry.INSTANCE.getContributions().isEmpty());
        } finally {
            UserRichHoverContributionRegistry.start();
        }
    }
}
