/*
 * Tests the log screen. descargar starts the app, connects the flowmeter, opens Ver log and
 * downloads the device's log, waiting until the first raw line appears. Each test then does one of
 * four things: switches between the raw and translated views, filters by day, saves the files and
 * mails them, or checks the screen with the flowmeter missing, silent or out of range.
 */
package com.brirorel.brirorel_companion;

import android.app.Dialog;
import android.os.Environment;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ToggleButton;

import com.brirorel.simulador.Telefono;
import com.icegreen.greenmail.util.GreenMail;
import com.squareup.timessquare.CalendarPickerView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Locale;

import javax.mail.internet.MimeMultipart;

import static com.brirorel.simulador.DispositivoSimulado.CAUDALIMETRO;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class VerLogTest extends PruebaBase {

    private void descargar() {
        iniciar();
        conectarCaudalimetro();
        Telefono.abrirSeccion(activity, "Ver log");
        activity.findViewById(R.id.btn_actualizar).performClick();
        // In the raw view each device record takes one line, with its first field in brackets and
        // its event letter in parentheses; .5 is kept exactly as the device sent it.
        Telefono.esperar(() -> texto(R.id.tv_log).startsWith("[1577869200]   10.5   .5  (a)\n"));
    }

    @Test
    public void downloadShowsProcessedAndTranslatedLog() {
        descargar();
        // Four, one for each line of the flowmeter's default FM+LOG value.
        assertEquals("Campos: 4", texto(R.id.log_tv_cantidad_de_campos));
        assertTrue(texto(R.id.tv_log).endsWith("[1578052800]   40.1   2.5  (e)\n"));

        ToggleButton traducir = (ToggleButton) activity.findViewById(R.id.tb_traducir);
        traducir.setChecked(true);
        // In the translated view each record becomes a time and date, ACM and RATE, then the event
        // text. Letter a gives Muestreo normal, b gives Fluido dinamico, and .5 becomes 0.5.
        assertTrue(texto(R.id.tv_log).startsWith("09:00:00 01/01/2020\nACM =10.5\nRATE = 0.5\nMuestreo normal\n\n\n"
                + "12:00:00 01/01/2020\nACM =20.0\nRATE = 1.25\nFluido dinamico\n\n\n"));
        assertTrue(texto(R.id.tv_log).contains("Ticket impreso"));
        // Switching back restores the raw text and keeps the same record count.
        traducir.setChecked(false);
        assertTrue(texto(R.id.tv_log).startsWith("[1577869200]   10.5"));
        assertEquals("Campos: 4", texto(R.id.log_tv_cantidad_de_campos));
    }

    @Test
    public void filterShowsOnlyTheChosenDays() throws Exception {
        // One more line is appended to the device log before the download, so the filter runs over
        // five lines.
        CAUDALIMETRO.setValor("FM+LOG", CAUDALIMETRO.valor("FM+LOG") + ",41.0,0.0,a\n");
        descargar();
        ((ToggleButton) activity.findViewById(R.id.tb_traducir)).setChecked(true);
        activity.findViewById(R.id.log_btn_filtrar).performClick();
        Dialog dialogo = ShadowDialog.getLatestDialog();
        // Accepting with no date picked is refused with a toast.
        dialogo.findViewById(R.id.filtrar_log_btn_aceptar).performClick();
        assertEquals("Seleccione un dia o un rango de dias", ultimoToast());

        CalendarPickerView calendario = (CalendarPickerView) dialogo.findViewById(R.id.calendar_view);
        // Picking a single day sets both ends of the range to that day, as the legend shows.
        calendario.selectDate(new SimpleDateFormat("dd/MM/yyyy", Locale.ROOT).parse("01/01/2020"));
        dialogo.findViewById(R.id.filtrar_log_btn_aceptar).performClick();
        assertEquals("Mostrando registro de 01/01/2020 a 01/01/2020", texto(R.id.log_tv_leyenda_filtro));
        assertTrue(texto(R.id.tv_log).contains("12:00:00 01/01/2020"));
        assertFalse(texto(R.id.tv_log).contains("02/01/2020"));

        activity.findViewById(R.id.log_btn_filtrar).performClick();
        dialogo = ShadowDialog.getLatestDialog();
        calendario = (CalendarPickerView) dialogo.findViewById(R.id.calendar_view);
        // After picking 03/01/2020 in a new filter, the record with ACM 40.1 is shown.
        calendario.selectDate(new SimpleDateFormat("dd/MM/yyyy", Locale.ROOT).parse("03/01/2020"));
        dialogo.findViewById(R.id.filtrar_log_btn_aceptar).performClick();
        assertTrue(texto(R.id.tv_log).contains("ACM =40.1"));
    }

    @Test
    public void saveWritesTheFourFilesAndMailsThem() throws Exception {
        // The SMTP server runs for this test only, and the finally block stops it even when an
        // assertion fails.
        GreenMail smtp = AyudaYComentariosTest.iniciarServidorSmtp();
        try {
            descargar();
            ((ToggleButton) activity.findViewById(R.id.tb_traducir)).setChecked(true);
            // A second download puts the view back to raw text, as the wait below requires, before
            // saving.
            activity.findViewById(R.id.btn_actualizar).performClick();
            Telefono.esperar(() -> texto(R.id.tv_log).startsWith("[1577869200]") && !ShadowDialog.getLatestDialog().isShowing());
            activity.findViewById(R.id.btn_guardarArch).performClick();
            Dialog dialogo = ShadowDialog.getLatestDialog();
            ((CheckBox) dialogo.findViewById(R.id.cb_log_crudo)).setChecked(true);
            ((CheckBox) dialogo.findViewById(R.id.cb_enviar_log)).setChecked(true);
            // The mail field starts with the signed-in account's address. Here that is the default
            // account, because no account property was set.
            assertEquals("operador@mail.example", ((EditText) dialogo.findViewById(R.id.et_mail_log)).getText().toString());
            dialogo.findViewById(R.id.btn_aceptar_log).performClick();

            File carpeta = new File(Environment.getExternalStorageDirectory(), "Brirorel Companion/LOG");
            String[] archivos = carpeta.list();
            // If all four names share one timestamp, uppercase sorts before lowercase, so the
            // order is EN, SP, crudo_EN, crudo_SP.
            Arrays.sort(archivos);
            assertEquals(4, archivos.length);
            assertTrue(archivos[0], archivos[0].matches("Log_\\d{8}_\\d{6}_EN\\.csv"));
            assertTrue(archivos[3], archivos[3].matches("Log_\\d{8}_\\d{6}_crudo_SP\\.csv"));
            // After saving, the log view names the raw Spanish file.
            assertTrue(texto(R.id.tv_log).contains(archivos[3]));
            // The Spanish files write decimals with a comma and separate raw fields with
            // semicolons, so 10.5 becomes 10,5.
            assertTrue(leer(carpeta, archivos[3]).startsWith("1577869200;10,5;,5;a\n"));
            assertTrue(leer(carpeta, archivos[1]).startsWith("09:00:00 01/01/2020\nACM =10,5\nRATE = 0,5\n"));

            assertTrue(smtp.waitForIncomingEmail(10000, 1));
            assertEquals("operador@mail.example", smtp.getReceivedMessages()[0].getAllRecipients()[0].toString());
            assertEquals("texto y 4 adjuntos", 5, ((MimeMultipart) smtp.getReceivedMessages()[0].getContent()).getCount());
        } finally {
            smtp.stop();
        }
    }

    @Test
    public void withoutTheFlowmeterTheLogCannotBeUsed() {
        iniciar();
        Telefono.abrirSeccion(activity, "Ver log");
        // Opening the section without a flowmeter shows a toast and disables the update, save and
        // translate buttons.
        assertEquals("Caudalimetro desconectado", ultimoToast());
        assertFalse(activity.findViewById(R.id.btn_actualizar).isEnabled());
        assertFalse(activity.findViewById(R.id.btn_guardarArch).isEnabled());
        assertFalse(activity.findViewById(R.id.tb_traducir).isEnabled());

        conectarCaudalimetro();
        Telefono.abrirSeccion(activity, "Ver log");
        // FM+LOG now gets no reply. Once the download ends, the buttons come back and the log
        // stays empty.
        CAUDALIMETRO.silenciar("FM+LOG");
        activity.findViewById(R.id.btn_actualizar).performClick();
        Telefono.esperar(() -> activity.findViewById(R.id.btn_actualizar).isEnabled() && !ShadowDialog.getLatestDialog().isShowing());
        assertEquals("", texto(R.id.tv_log));

        Telefono.abrirSeccion(activity, "Ver log");
        // Out of range, the open link drops and the next connection fails. Toggling translate on
        // the empty result must keep the log empty.
        CAUDALIMETRO.setFueraDeAlcance(true);
        activity.findViewById(R.id.btn_actualizar).performClick();
        Telefono.esperar(() -> activity.findViewById(R.id.tb_traducir).isEnabled());
        ToggleButton traducir = (ToggleButton) activity.findViewById(R.id.tb_traducir);
        traducir.setChecked(true);
        traducir.setChecked(false);
        assertEquals("", texto(R.id.tv_log));
    }

    private static String leer(File carpeta, String archivo) throws Exception {
        return new String(Files.readAllBytes(new File(carpeta, archivo).toPath()), StandardCharsets.UTF_8);
    }
}
