/*
 * Exercises the flowmeter screens against the simulated CAUDALIMETRO. Ver actividad shows
 * readings, sends key events and stops polling when left. Chat replies OFFLINE before a connection
 * and shows the device's answer after one. Configuracion usuario shows both clocks and syncs the
 * device date. Configuracion admin reads settings, writes edits and switches, and rejects bad
 * input in its edit dialog.
 */
package com.brirorel.brirorel_companion;

import android.app.Dialog;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.Switch;
import android.widget.TextView;

import com.brirorel.simulador.Telefono;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

import static com.brirorel.simulador.DispositivoSimulado.CAUDALIMETRO;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

public class PantallasCaudalimetroTest extends PruebaBase {

    @Test
    public void verActividadShowsReadingsAndSendsKeys() {
        iniciar();
        conectarCaudalimetro();
        // A rate reply that is not a number is shown as 0.0.
        CAUDALIMETRO.setValor("FM+RATE", "sin dato");
        Telefono.abrirSeccion(activity, "Ver actividad");
        // Readings arrive asynchronously; once the temperature shows, the other values are read
        // straight away.
        Telefono.esperar(() -> texto(R.id.tv_temperatura).equals("21.5"));
        assertEquals("1234.5", texto(R.id.tv_volumen));
        assertEquals("1230.2", texto(R.id.tv_volumenC));
        assertEquals("98765.4", texto(R.id.tv_volumenH));
        assertEquals("0.0", texto(R.id.tv_rate));
        assertEquals("L", texto(R.id.tv_volumen_unidad));
        assertEquals("L/min", texto(R.id.tv_rate_unidad));

        activity.findViewById(R.id.ver_actividad_ib_key_down).performClick();
        activity.findViewById(R.id.ver_actividad_ib_key_up).performClick();
        activity.findViewById(R.id.ver_actividad_ib_key_enter).performClick();
        activity.findViewById(R.id.ver_actividad_ib_key_esc).performClick();
        activity.findViewById(R.id.ver_actividad_ib_key_enter).performLongClick();
        activity.findViewById(R.id.ver_actividad_ib_key_esc).performLongClick();
        // Short clicks on down, up, enter and esc send events 10 to 13 in that order; long clicks
        // on enter and esc send 16 and 20.
        assertEquals(Arrays.asList("10", "11", "12", "13", "16", "20"), CAUDALIMETRO.eventos());

        Telefono.abrirSeccion(activity, "Ajustes");
        // Leaving the section must stop the polling: the wait ends once 500 ms pass with no new
        // bytes sent to the flowmeter.
        Telefono.esperar(() -> {
            int antes = CAUDALIMETRO.recibido().length();
            Thread.sleep(500);
            return CAUDALIMETRO.recibido().length() == antes;
        });
    }

    @Test
    public void chatSendsATypedCommandAndShowsTheReply() {
        iniciar();
        Telefono.abrirSeccion(activity, "Chat");
        AutoCompleteTextView mensaje = (AutoCompleteTextView) activity.findViewById(R.id.editText2);
        ListAdapter sugerencias = mensaje.getAdapter();
        // The suggestions must be sorted: each item compares at most equal to the next.
        for (int i = 1; i < sugerencias.getCount(); i++) {
            assertTrue(sugerencias.getItem(i - 1).toString().compareTo(sugerencias.getItem(i).toString()) <= 0);
        }
        mensaje.setText("FM+TKCPY");
        activity.findViewById(R.id.btn_enviar).performClick();
        // While offline, the command is echoed and answered with OFFLINE.
        assertEquals("[Yo]: FM+TKCPY\n OFFLINE\n", texto(R.id.tv_texto));

        Telefono.abrirSeccion(activity, "Ajustes");
        conectarCaudalimetro();
        Telefono.abrirSeccion(activity, "Chat");
        mensaje = (AutoCompleteTextView) activity.findViewById(R.id.editText2);
        mensaje.setText("FM+TKCPY");
        // The LF button appends a line feed to the typed command.
        activity.findViewById(R.id.btn_lf).performClick();
        assertEquals("FM+TKCPY\n", mensaje.getText().toString());
        activity.findViewById(R.id.btn_enviar).performClick();
        // Online, the echo keeps the line feed and the device's reply follows.
        Telefono.esperar(() -> texto(R.id.tv_texto).equals("[Yo]: FM+TKCPY\n\n[BRIROREL]: 2\n"));
    }

    @Test
    public void configuracionUsuarioSyncsTheFlowmeterClock() {
        iniciar();
        conectarCaudalimetro();
        Telefono.abrirSeccion(activity, "Configuracion usuario");
        // The device clock's text ends with the simulated device's date.
        Telefono.esperar(() -> texto(R.id.textView4).endsWith("01/01/2020"));
        assertTrue(texto(R.id.configuracion_usuario_tv_fecha_android).matches("\\d\\d:\\d\\d:\\d\\d \\d\\d/\\d\\d/\\d{4}"));

        String reloj = texto(R.id.configuracion_usuario_tv_fecha_android);
        // Pausing and resuming the activity must restart the Android clock display, so its text
        // changes.
        controlador.pause().resume();
        Telefono.esperar(() -> !texto(R.id.configuracion_usuario_tv_fecha_android).equals(reloj));

        // The sync runs off the UI thread, so the click returns before it is done.
        activity.findViewById(R.id.btn_sincronizar).performClick();
        assertNotEquals("Fecha y hora sincronizada con exito!", ultimoToast());
        Telefono.esperar(() -> "Fecha y hora sincronizada con exito!".equals(ultimoToast()));
        String hoy = new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault()).format(new Date());
        // hoy is dd/MM/yyyy, so substring(8) keeps only the last two digits of the year, and the
        // year goes to the device in that two-digit form.
        assertTrue(CAUDALIMETRO.recibido().contains("FM+YEAR=" + hoy.substring(8) + "\n"));
        // After the sync, the device's stored time and the screen both end with today's date.
        assertTrue(CAUDALIMETRO.valor("FM+TIME").endsWith(hoy));
        Telefono.esperar(() -> texto(R.id.textView4).endsWith(hoy));
    }

    @Test
    public void configuracionAdminReadsEditsAndSwitches() {
        iniciarComoAdmin();
        conectarCaudalimetro();
        String antes = CAUDALIMETRO.recibido();
        Telefono.abrirSeccion(activity, "Configuracion admin");
        // Opening the section reads the values from the device.
        Telefono.esperar(() -> texto(R.id.et_config_admin_kttl_value).equals("1000"));
        assertEquals("BRIROREL FLOWMETER FW 3-14", texto(R.id.tv_config_admin_hardware_value));
        assertEquals("12", texto(R.id.et_config_admin_intoffset_value));
        assertEquals("2", texto(R.id.et_config_admin_tkcpy_value));
        assertTrue(((Switch) activity.findViewById(R.id.sw_admin_config_ctemp)).isChecked());
        assertFalse(((Switch) activity.findViewById(R.id.sw_admin_config_mtemp)).isChecked());
        // Setting the switches from the values read must not send any assignment back to the
        // device.
        assertFalse("no switch is sent back", CAUDALIMETRO.recibido().substring(antes.length()).contains("="));

        // A valid value closes the dialog, is written to the device and is shown in the field.
        Dialog dialogo = editar(R.id.et_config_admin_tkcpy_value, "3");
        assertFalse(dialogo.isShowing());
        assertEquals("3", CAUDALIMETRO.valor("FM+TKCPY"));
        assertEquals("3", texto(R.id.et_config_admin_tkcpy_value));

        ((Switch) activity.findViewById(R.id.sw_admin_config_mtemp)).setChecked(true);
        ((Switch) activity.findViewById(R.id.sw_admin_config_bach)).setChecked(false);
        // Each switch change is written to the device at once, as 1 or 0.
        assertEquals("1", CAUDALIMETRO.valor("FM+SYS.MTEMP"));
        assertEquals("0", CAUDALIMETRO.valor("FM+SYS.BACH"));
        activity.findViewById(R.id.btn_config_admin_save_reset).performClick();
        // Save-and-reset is the last command sent.
        assertTrue(CAUDALIMETRO.recibido().endsWith("FM+SAVE.RESET\n"));
    }

    @Test
    public void theEditDialogRejectsBadInput() {
        iniciarComoAdmin();
        conectarCaudalimetro();
        Telefono.abrirSeccion(activity, "Configuracion admin");
        Telefono.esperar(() -> texto(R.id.et_config_admin_intoffset_value).equals("12"));
        String antes = CAUDALIMETRO.recibido();
        // Empty, not a number, just out of range on either side, and too large for an int: each
        // keeps the dialog open with ERROR and sends nothing.
        for (String malo : new String[]{"", "abc", "201", "-201", "99999999999"}) {
            Dialog dialogo = editar(R.id.et_config_admin_intoffset_value, malo);
            assertTrue(malo, dialogo.isShowing());
            assertEquals("ERROR", ((EditText) dialogo.findViewById(R.id.et_dialog_config_admin_ingreso)).getText().toString());
            dialogo.dismiss();
        }
        assertEquals(antes, CAUDALIMETRO.recibido());
        assertEquals("12", texto(R.id.et_config_admin_intoffset_value));
        // -200 is accepted while -201 was not, so -200 is the lower bound.
        editar(R.id.et_config_admin_intoffset_value, "-200");
        assertEquals("-200", CAUDALIMETRO.valor("FM+INTERNAL_OFFSET"));
    }

    /**
     * Opens the edit dialog by clicking the field, types the value and presses accept; the dialog
     * is returned so the caller can check whether it closed.
     */
    private Dialog editar(int campo, String valor) {
        activity.findViewById(campo).performClick();
        Dialog dialogo = ShadowDialog.getLatestDialog();
        ((EditText) dialogo.findViewById(R.id.et_dialog_config_admin_ingreso)).setText(valor);
        dialogo.findViewById(R.id.btn_dialog_config_admin_aceptar).performClick();
        return dialogo;
    }
}
