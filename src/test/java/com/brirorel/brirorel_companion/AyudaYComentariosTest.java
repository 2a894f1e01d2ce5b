/*
 * Sends feedback from the Ayuda y comentarios form to a GreenMail SMTP server on this machine and
 * checks what arrives: sender, support recipient, subject and body. The second test checks that
 * each missing or bad field gets its own error toast and that nothing is sent. Each test starts
 * the server and opens the section in @Before, and stops the server in @After.
 */
package com.brirorel.brirorel_companion;

import android.widget.EditText;

import com.brirorel.simulador.Telefono;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import javax.mail.internet.MimeMessage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class AyudaYComentariosTest extends PruebaBase {

    private GreenMail smtp;

    @Before
    public void iniciarSmtp() {
        // The server and the mail properties are set before iniciar, so they are in place before
        // the app builds any GMailSender, which reads them in its constructor.
        smtp = iniciarServidorSmtp();
        iniciar();
        Telefono.abrirSeccion(activity, "Ayuda y comentarios");
    }

    /** An SMTP server on this machine that the app's mail setting points at. */
    static GreenMail iniciarServidorSmtp() {
        // Plain SMTP on port 3025; the properties below point the app there with SSL off, since
        // GMailSender otherwise defaults to SSL on port 465.
        GreenMail smtp = new GreenMail(new ServerSetup(3025, "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
        smtp.start();
        // Registers the account the app logs in as, so its authenticated SMTP login is accepted.
        smtp.setUser("companion@mail.example", "YOUR_MAIL_PASSWORD");
        System.setProperty("mail.smtp.host", "127.0.0.1");
        System.setProperty("mail.smtp.port", "3025");
        System.setProperty("mail.smtp.ssl.enable", "false");
        return smtp;
    }

    @After
    public void detenerSmtp() {
        // Stopped after every test so the next @Before can bind the same port again.
        smtp.stop();
    }

    @Test
    public void theFeedbackArrivesAtTheSupportAddress() throws Exception {
        assertEquals("Operador", campo(R.id.et_nombre).getText().toString());
        campo(R.id.et_contenido).setText("La impresora corta el papel");
        activity.findViewById(R.id.btn_enviar_mail).performClick();
        // The toast is checked right after the click, before the message is known to have arrived.
        assertEquals("Comentario enviado. Gracias!!", ultimoToast());

        // Delivery can lag behind the toast, so this waits up to 10 s for one message.
        assertTrue(smtp.waitForIncomingEmail(10000, 1));
        MimeMessage mensaje = smtp.getReceivedMessages()[0];
        // The sender is the signed-in user's address and the recipient is the fixed support
        // address.
        assertEquals("operador@mail.example", mensaje.getFrom()[0].toString());
        assertEquals("contacto@soporte.example", mensaje.getAllRecipients()[0].toString());
        assertEquals("Meter App", mensaje.getSubject());
        // The body holds "[name]:email" and, somewhere, the typed comment.
        assertTrue(GreenMailUtil.getBody(mensaje).contains("[Operador]:operador@mail.example"));
        assertTrue(GreenMailUtil.getBody(mensaje).contains("La impresora corta el papel"));
    }

    @Test
    public void eachMissingFieldIsReportedAndNothingIsSent() throws Exception {
        campo(R.id.et_contenido).setText("Hola");
        campo(R.id.et_nombre).setText("");
        enviar("ERROR: Ingrese nombre");
        campo(R.id.et_nombre).setText("Ana");
        campo(R.id.et_mail_log).setText("no es un mail");
        enviar("ERROR: Email invalido");
        campo(R.id.et_mail_log).setText("");
        // An empty email fails the same check as a malformed one.
        enviar("ERROR: Email invalido");
        campo(R.id.et_mail_log).setText("ana@mail.example");
        campo(R.id.et_contenido).setText("");
        enviar("ERROR: Ingrese comentario");
        // None of the rejected sends reached the server.
        assertEquals(0, smtp.getReceivedMessages().length);

        // Discard clears the name and email fields; their concatenation is empty only if both are.
        activity.findViewById(R.id.btn_descartar_mail).performClick();
        assertEquals("", campo(R.id.et_nombre).getText().toString() + campo(R.id.et_mail_log).getText());
    }

    private void enviar(String error) {
        activity.findViewById(R.id.btn_enviar_mail).performClick();
        assertEquals(error, ultimoToast());
    }

    private EditText campo(int id) {
        return (EditText) activity.findViewById(id);
    }
}
