// Stand-in for the team repository server's mailer (the server cannot be had here).
package com.ibm.team.repository.service;

import com.ibm.team.repository.common.TeamRepositoryException;

import java.io.IOException;
import java.io.InputStream;

import javax.mail.MessagingException;

public interface IMailerService {

    /** The default sender, or null when none is set. */
    MailSender getDefaultSender();

    boolean isMailEnabled();

    /** Sends to the allowed recipients, then throws NotOnWhitelistException naming the refused ones. */
    void sendRawMail(InputStream message) throws TeamRepositoryException, MessagingException, IOException;

    /** Sends nothing when any recipient is refused. */
    void sendRawMailAllOrNone(InputStream message) throws TeamRepositoryException, MessagingException, IOException;
}
