package com.brirorel.brirorel_companion.utils.mail;

import java.util.Properties;

import javax.mail.Authenticator;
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
 * Sends mail over authenticated SMTP. The server is a setting: the system properties
 * mail.smtp.host, mail.smtp.port and mail.smtp.ssl.enable, by default Gmail's SSL port.
 */
public class GMailSender extends Authenticator {

    private final String user;
    private final String password;
    private final Session session;

    public GMailSender(String user, String password) {
        this.user = user;
        this.password = password;
        Properties props = new Properties();
        props.put("mail.smtp.host", System.getProperty("mail.smtp.host", "smtp.gmail.com"));
        props.put("mail.smtp.port", System.getProperty("mail.smtp.port", "465"));
        props.put("mail.smtp.ssl.enable", System.getProperty("mail.smtp.ssl.enable", "true"));
        props.put("mail.smtp.auth", "true");
        session = Session.getInstance(props, this);
    }

    @Override
    protected PasswordAuthentication getPasswordAuthentication() {
        return new PasswordAuthentication(user, password);
    }

    /**
     * recipients is a comma-separated list. Each attachment is a file path and goes as a part of
     * its own after the body; attachments may be null.
     */
    public synchronized void sendMail(String subject, String body, String sender, String recipients, String[] attachments) throws Exception {
        MimeMessage message = new MimeMessage(session);
        message.setFrom(new InternetAddress(sender));
        message.setRecipients(Message.RecipientType.TO, InternetAddress.parse(recipients));
        message.setSubject(subject);

        Multipart partes = new MimeMultipart();
        MimeBodyPart texto = new MimeBodyPart();
        texto.setText(body);
        partes.addBodyPart(texto);
        if (attachments != null) {
            for (String ruta : attachments) {
                MimeBodyPart adjunto = new MimeBodyPart();
                adjunto.attachFile(ruta);
                partes.addBodyPart(adjunto);
            }
        }
        message.setContent(partes);
        Transport.send(message);
    }
}
