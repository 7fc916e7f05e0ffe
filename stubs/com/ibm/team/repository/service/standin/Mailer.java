// Stand-in host: the team repository server's mailer. No mail server can be had, so each message sent
// is written, as it would go out, to the outbox folder of a setting, under a folder for each recipient.
package com.ibm.team.repository.service.standin;

import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.service.IMailerService;
import com.ibm.team.repository.service.MailSender;
import com.ibm.team.repository.service.NotOnWhitelistException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.mail.Address;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.ParseException;

public class Mailer implements IMailerService {

    public MailSender getDefaultSender() {
        String from = System.getProperty(Settings.MAIL_FROM);
        String replyTo = System.getProperty(Settings.MAIL_REPLY_TO);
        if (from == null && replyTo == null)
            return null;
        return new MailSender(address(from), address(replyTo));
    }

    private static InternetAddress address(String text) {
        try {
            return text == null ? null : new InternetAddress(text);
        } catch (AddressException e) {
            throw new IllegalStateException("Not a mail address: " + text, e); //$NON-NLS-1$
        }
    }

    public boolean isMailEnabled() {
        return Boolean.parseBoolean(System.getProperty(Settings.MAIL_ENABLED, "true")); //$NON-NLS-1$
    }

    public void sendRawMail(InputStream message) throws NotOnWhitelistException, MessagingException, IOException {
        send(message, false);
    }

    public void sendRawMailAllOrNone(InputStream message) throws NotOnWhitelistException, MessagingException, IOException {
        send(message, true);
    }

    private void send(InputStream raw, boolean allOrNone) throws NotOnWhitelistException, MessagingException, IOException {
        MimeMessage message = new MimeMessage(Session.getInstance(new Properties()), raw);
        Address[] recipients = message.getAllRecipients();
        if (recipients == null)
            throw new ParseException("The message names no recipient"); //$NON-NLS-1$
        List<String> allowed = new ArrayList<String>();
        List<String> refused = new ArrayList<String>();
        for (Address recipient : recipients) {
            String address = ((InternetAddress) recipient).getAddress();
            (isWhitelisted(address) ? allowed : refused).add(address);
        }
        // Without allOrNone, the allowed recipients still get their files, and the refusal is
        // thrown only after those are written.
        NotOnWhitelistException refusal = refused.isEmpty() ? null : new NotOnWhitelistException("Not on the whitelist: " + String.join(", ", refused)); //$NON-NLS-1$ //$NON-NLS-2$
        if (allOrNone && refusal != null)
            throw refusal;
        // When the outbox setting is absent, the folder is jfs-outbox under java.io.tmpdir. Every
        // allowed recipient's folder gets a copy under the same generated file name.
        File outbox = new File(System.getProperty(Settings.MAIL_OUTBOX, new File(System.getProperty("java.io.tmpdir"), "jfs-outbox").getPath())); //$NON-NLS-1$ //$NON-NLS-2$
        String name = UUID.generate().getUuidValue() + ".eml"; //$NON-NLS-1$
        for (String address : allowed) {
            File folder = new File(outbox, address);
            folder.mkdirs();
            try (OutputStream out = new FileOutputStream(new File(folder, name))) {
                message.writeTo(out);
            }
        }
        if (refusal != null)
            throw refusal;
    }

    /** With no whitelist set every address is allowed; an entry is an address, or a domain. */
    private static boolean isWhitelisted(String address) {
        List<String> whitelist = Settings.list(Settings.MAIL_WHITELIST);
        String domain = address.substring(address.indexOf('@') + 1);
        for (String entry : whitelist) {
            if (entry.equalsIgnoreCase(entry.indexOf('@') >= 0 ? address : domain))
                return true;
        }
        return whitelist.isEmpty();
    }
}
