/*
 * Opens an SMTP session to Gmail's server on port 465 with implicit SSL and login, where the
 * sender is itself the Authenticator that supplies the stored account. Callers add file
 * attachments first and then call sendMail, which places the text body in front of them in the one
 * multipart the instance keeps and sends the message.
 */
package de.ralnonor.supportlibrary.mail;

import java.util.Properties;

import javax.activation.DataHandler;
import javax.activation.FileDataSource;
import javax.mail.Message;
import javax.mail.Multipart;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

/**
 * Sends a mail with attachments through Gmail's SMTP server over SSL, logging in with the given
 * account.
 */
public class GMailSender extends javax.mail.Authenticator {

    private static final String MAIL_HOST = "smtp.gmail.com";
    private static final String SSL_PORT = "465";

    private final String user;
    private final String password;
    private final Session session;
    private final Multipart multipart = new MimeMultipart();

    public GMailSender(String user, String password) {
        this.user = user;
        this.password = password;
        Properties props = new Properties();
        props.setProperty("mail.transport.protocol", "smtp");
        props.setProperty("mail.smtp.host", MAIL_HOST);
        props.setProperty("mail.smtp.port", SSL_PORT);
        props.setProperty("mail.smtp.ssl.enable", "true");
        props.setProperty("mail.smtp.auth", "true");
        // Passing this as authenticator makes the session call getPasswordAuthentication when
        // mail.smtp.auth asks for a login.
        session = Session.getInstance(props, this);
    }

    @Override
    protected PasswordAuthentication getPasswordAuthentication() {
        return new PasswordAuthentication(user, password);
    }

    public void addAttachment(String filePath, String fileName) throws Exception {
        MimeBodyPart attachment = new MimeBodyPart();
        // FileDataSource reads the file only when the message is written out, so it must still
        // exist at send time.
        attachment.setDataHandler(new DataHandler(new FileDataSource(filePath)));
        attachment.setFileName(fileName);
        multipart.addBodyPart(attachment);
    }

    /**
     * Sends the body and the attachments to the comma-separated recipients; throws when it fails.
     */
    public synchronized void sendMail(String subject, String body, String sender, String recipients) throws Exception {
        MimeMessage message = new MimeMessage(session);
        message.setFrom(new InternetAddress(sender));
        message.setSubject(subject);
        MimeBodyPart text = new MimeBodyPart();
        text.setText(body);
        // Index 0 puts the body ahead of the attachments added earlier.
        multipart.addBodyPart(text, 0);
        message.setContent(multipart);
        // parse takes a comma-separated list and throws AddressException on bad syntax;
        // Transport.send throws MessagingException when connecting, login or delivery fails.
        message.setRecipients(Message.RecipientType.TO, InternetAddress.parse(recipients));
        Transport.send(message);
    }
}
