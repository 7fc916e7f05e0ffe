// Stand-in for the team repository server's mail sender description (the server cannot be had here).
package com.ibm.team.repository.service;

import javax.mail.internet.InternetAddress;

public class MailSender {

    private final InternetAddress from;
    private final InternetAddress replyTo;

    public MailSender(InternetAddress from, InternetAddress replyTo) {
        this.from = from;
        this.replyTo = replyTo;
    }

    public InternetAddress getFrom() {
        return from;
    }

    public InternetAddress getReplyTo() {
        return replyTo;
    }
}
