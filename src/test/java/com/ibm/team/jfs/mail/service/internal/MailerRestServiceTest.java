/*
 * Drives the mailer over HTTP against the launcher the base class starts. Settings are passed as
 * system properties, and sent mail is counted as files in a fresh temporary outbox for each test.
 * Users are saved once per class. Settings are set before each test and cleared after it, so a
 * setting made in one test does not leak into the next.
 */
package com.ibm.team.jfs.mail.service.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ibm.team.jfs.test.Served;
import com.ibm.team.repository.service.standin.Settings;

import java.io.File;
import java.net.http.HttpResponse;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The mailer as the launcher mounts it at /jazz/mailer; sent mail lands in the outbox folder.
 */
public class MailerRestServiceTest extends Served {

    /**
     * Has two recipients in different domains, so a whitelist can let one through and stop the
     * other.
     */
    private static final String MESSAGE = "From: admin@example.com\r\nTo: bob@example.com, eve@elsewhere.org\r\nSubject: Hello\r\n\r\nHi there\r\n";
    /**
     * Lists every property a test here may set; the after-test hook clears each of them.
     */
    private static final String[] SETTINGS = {Settings.MAIL_OUTBOX, Settings.MAIL_WHITELIST, Settings.MAIL_ENABLED, Settings.GROUP + "JazzAdmins",
            Settings.IS_APPLICATION, Settings.MAIL_FROM, Settings.MAIL_REPLY_TO};

    private File outbox;

    @BeforeClass
    public static void users() throws Exception {
        saveUser("admin", "Admin");
        saveUser("bob", "Bob");
    }

    @Before
    public void settings() throws Exception {
        // A new outbox for each test keeps mail sent by earlier tests out of the counts.
        outbox = Files.createTempDirectory("outbox").toFile();
        System.setProperty(Settings.MAIL_OUTBOX, outbox.getPath());
        // Makes admin the only member of the admin group, so posts sent as bob are refused.
        System.setProperty(Settings.GROUP + "JazzAdmins", "admin");
    }

    @After
    public void clearSettings() {
        for (String setting : SETTINGS)
            System.clearProperty(setting);
    }

    /**
     * Sends a raw message with basic credentials and, as a second Authorization header, an OAuth
     * header naming the consumer key.
     */
    private static HttpResponse<byte[]> post(String query, String user, String consumer, String message) throws Exception {
        return send("POST", "mailer" + query, message, "Content-Type", "message/rfc822", "Authorization", basic(user),
                "Authorization", "OAuth oauth_consumer_key=\"" + consumer + "\", oauth_version=\"1.0\"");
    }

    /**
     * Counts the files in the recipient's outbox folder; if the folder was never created the count
     * is zero.
     */
    private int sent(String recipient) {
        String[] files = new File(outbox, recipient).list();
        return files == null ? 0 : files.length;
    }

    @Test
    public void describesItselfAndSendsMail() throws Exception {
        System.setProperty(Settings.MAIL_FROM, "jazz@example.com");
        HttpResponse<byte[]> description = send("GET", "mailer", (String) null);
        assertEquals(200, description.statusCode());
        String rdf = text(description);
        assertTrue(rdf, rdf.contains("<jfs:service>Mailer</jfs:service>") && rdf.contains("<jfs:status>running</jfs:status>")
                && rdf.contains("<jfs:queued>0</jfs:queued>") && rdf.contains("<jfs:from>jazz@example.com</jfs:from>"));
        // HEAD is answered with the same status as GET.
        assertEquals(200, send("HEAD", "mailer", (String) null).statusCode());

        // A single post delivers one file to each recipient's folder.
        assertEquals(200, post("", "admin", "c1", MESSAGE).statusCode());
        assertEquals(1, sent("bob@example.com"));
        assertEquals(1, sent("eve@elsewhere.org"));
        assertEquals(405, send("PUT", "mailer", "x").statusCode());
        assertEquals(405, send("DELETE", "mailer", (String) null).statusCode());
    }

    @Test
    public void aRecipientOffTheWhitelistStopsAllUnlessForced() throws Exception {
        System.setProperty(Settings.MAIL_WHITELIST, "example.com, carol@elsewhere.net");
        // One recipient off the whitelist fails the whole post with 502, and nothing is sent, not
        // even to the listed domain.
        assertEquals(502, post("", "admin", "c1", MESSAGE).statusCode());
        assertEquals(0, sent("bob@example.com"));

        // With force=true the listed recipients get the mail, and the reply names the one that was
        // dropped.
        HttpResponse<byte[]> forced = post("?force=true", "admin", "c1", MESSAGE);
        assertEquals(200, forced.statusCode());
        assertTrue(text(forced), text(forced).contains("eve@elsewhere.org"));
        assertEquals(1, sent("bob@example.com"));
        assertEquals(0, sent("eve@elsewhere.org"));

        // A whitelist entry may be a whole domain or a single address.
        assertEquals(200, post("", "admin", "c1", MESSAGE.replace("eve@elsewhere.org", "carol@elsewhere.net")).statusCode());
        assertEquals(1, sent("carol@elsewhere.net"));
    }

    @Test
    public void refusesWhatItMayNotSend() throws Exception {
        assertEquals(403, post("", "bob", "c1", MESSAGE).statusCode());
        // The admin is refused too when the OAuth header is missing.
        assertEquals(403, send("POST", "mailer", MESSAGE, "Content-Type", "message/rfc822", "Authorization", basic("admin")).statusCode());
        // A body with no header block before the blank line is a bad request.
        assertEquals(400, post("", "admin", "c1", "no header line\r\n\r\nbody").statusCode());
        System.setProperty(Settings.MAIL_ENABLED, "false");
        // With mail disabled a post gets 503, and the description reports the disabled status.
        assertEquals(503, post("", "admin", "c1", MESSAGE).statusCode());
        assertTrue(text(send("GET", "mailer", (String) null)).contains("<jfs:status>disabled</jfs:status>"));
        System.setProperty(Settings.IS_APPLICATION, "true");
        // With the application flag set the post gets 405, even while mail is disabled.
        assertEquals(405, post("", "admin", "c1", MESSAGE).statusCode());
        // None of the refused posts reached the outbox.
        assertEquals(0, sent("bob@example.com"));
    }
}
