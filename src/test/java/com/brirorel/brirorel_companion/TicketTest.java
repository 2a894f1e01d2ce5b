/*
 * Tests the receipt flow end to end. Each test starts the activity, connects the flowmeter and the
 * printer, then drives fields, tabs and the print button. Assertions read the screen, the values
 * stored on the flowmeter and every byte the printer received. conectarAmbos must run before
 * pestana or any control of the receipt section, because pestana looks for its tabs inside the
 * section shown in content_frame.
 */
package com.brirorel.brirorel_companion;

import android.content.Context;
import android.location.Address;
import android.location.Location;
import android.location.LocationManager;
import android.support.v4.app.Fragment;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TabHost;
import android.widget.TextView;

import com.brirorel.brirorel_companion.ticket.TabAdmin;
import com.brirorel.brirorel_companion.ticket.TabGps;
import com.brirorel.brirorel_companion.utils.Utils;
import com.brirorel.simulador.ShadowGeocodificador;
import com.brirorel.simulador.Telefono;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Locale;

import static com.brirorel.simulador.DispositivoSimulado.CAUDALIMETRO;
import static com.brirorel.simulador.DispositivoSimulado.IMPRESORA;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class TicketTest extends PruebaBase {

    private void conectarAmbos() {
        conectarCaudalimetro();
        conectarImpresora();
        Telefono.abrirSeccion(activity, "Imprimir recibo");
    }

    @Test
    public void printingWritesTheLabelsAndPrintsEachCopy() {
        iniciarComoAdmin();
        conectarAmbos();
        // The label and the value together make up the flowmeter's LAB5 value, Patente:AB123CD.
        assertEquals("Patente:", texto(R.id.tab_operador_tv_campo_1));
        assertEquals("AB123CD", texto(R.id.tab_operador_et_campo_1));
        ((EditText) activity.findViewById(R.id.tab_operador_et_campo_2)).setText("Pedro");

        pestana(TabAdmin.TAG);
        // The flowmeter clock is set to 08:00 at reset and keeps running, so only the prefix is
        // stable.
        Telefono.esperar(() -> texto(R.id.tab_admin_tv_time).startsWith("08:00"));
        assertEquals("120", texto(R.id.tab_admin_tv_tknum));
        ((EditText) activity.findViewById(R.id.tab_admin_et_campo_1)).setText("EMPRESA NUEVA");
        ((EditText) activity.findViewById(R.id.tab_admin_et_campo_8)).setText("Orden:");
        pestana("TabOperador");
        assertEquals("Orden:", texto(R.id.tab_operador_tv_campo_4));

        activity.findViewById(R.id.tab_operador_btn_imprimir).performClick();
        Telefono.esperar(() -> IMPRESORA.recibido().contains("TICKET NUMERO: 119"));
        Telefono.esperar(() -> !ShadowDialog.getLatestDialog().isShowing());
        // Printing writes each label back with its typed value. LAB8 started as Remito:0001; the
        // admin changed the label to Orden: and the value 0001 was kept, giving Orden:0001.
        assertEquals("Chofer:Pedro", CAUDALIMETRO.valor("FM+LAB6"));
        assertEquals("Orden:0001", CAUDALIMETRO.valor("FM+LAB8"));
        // The printer keeps every byte written since reset, so the copy checked below is cut from
        // where the new first header line starts.
        String copia = IMPRESORA.recibido().substring(IMPRESORA.recibido().indexOf("EMPRESA NUEVA"));
        // No position was received in this test, so the latitude line reads NO ADQUIRIDA.
        assertTrue(copia, copia.startsWith("EMPRESA NUEVA\nRuta 9 km 12\nPlanta Norte\n\nDespacho\nPatente:AB123CD\n\n\nLat.: NO ADQUIRIDA\n"));
        assertTrue(copia, copia.contains("TICKET NUMERO: 120\n08:00"));
        assertTrue(copia, copia.contains("TEMPERATURA: 20.9 C\nVOLUMEN: 1234.5 L\nVOLUMEN A 15C: 1230.2 L\n\n\n"
                + "Chofer:Pedro\n\n\n\nCliente:\n\n\n\nOrden:0001\n"));
    }

    @Test
    public void aFieldOver24CharactersDisablesPrinting() {
        iniciar();
        conectarAmbos();
        EditText campo = (EditText) activity.findViewById(R.id.tab_operador_et_campo_3);
        campo.setText("12345678901234567");
        // The counter is 24 minus the label length minus the text length: 24 - 8 - 17 = -1.
        assertEquals("24 - 'Cliente:' - 17", "-1", texto(R.id.tab_operador_tv_campo_3_count));
        assertFalse(activity.findViewById(R.id.tab_operador_btn_imprimir).isEnabled());
        assertTrue(activity.findViewById(R.id.tab_operador_tv_error).isShown());
        assertEquals(activity.getResources().getColor(R.color.darkRed), campo.getCurrentTextColor());
        // With 15 characters the counter is 24 - 8 - 15 = 1, so printing is allowed again.
        campo.setText("123456789012345");
        assertTrue(activity.findViewById(R.id.tab_operador_btn_imprimir).isEnabled());
    }

    @Test
    public void aPositionReachesTabGpsAndTheTicket() {
        LocationManager gps = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        // With the GPS provider off at start, the activity shows a dialog. The provider is turned
        // back on before a position is sent.
        shadowOf(gps).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        iniciar();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        shadowOf(gps).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Address direccion = new Address(Locale.getDefault());
        direccion.setAddressLine(0, "Av. Siempre Viva 742");
        direccion.setLatitude(-34.60);
        direccion.setLongitude(-58.38);
        // The geocoder answers with this address, which the wait below expects to get back from
        // Utils.getGps().
        ShadowGeocodificador.agregar(direccion);
        Location posicion = new Location(LocationManager.GPS_PROVIDER);
        posicion.setLatitude(-34.6037);
        posicion.setLongitude(-58.3816);
        shadowOf(gps).simulateLocation(posicion);
        Telefono.esperar(() -> Utils.getGps().getDireccion().equals("Av. Siempre Viva 742"));

        conectarAmbos();
        pestana(TabGps.TAG);
        assertTrue(((CheckBox) activity.findViewById(R.id.tab_gps_cb_gps_enabled)).isChecked());
        assertEquals("-34.6037", texto(R.id.tab_gps_tv_latitud));
        assertEquals("-58.3816", texto(R.id.tab_gps_tv_longitud));
        assertEquals("Av. Siempre Viva 742", texto(R.id.tab_gps_tv_direccion));
        pestana("TabOperador");
        activity.findViewById(R.id.tab_operador_btn_imprimir).performClick();
        Telefono.esperar(() -> IMPRESORA.recibido().contains("TICKET NUMERO: 119"));
        assertTrue(IMPRESORA.recibido().contains("Lat.: -34.6037\nLong.: -58.3816\nDireccion: Av. Siempre Viva 742\n"));

        Telefono.esperar(() -> !ShadowDialog.getLatestDialog().isShowing());
        // Finishing and destroying the activity here lets the listener check run after shutdown.
        // PruebaBase.cerrar skips an activity that is already finishing.
        activity.finish();
        controlador.pause().stop().destroy();
        // Every location listener must be removed once the activity is destroyed.
        assertTrue("GPS apagado al cerrar", shadowOf(gps).getLocationUpdateListeners().isEmpty());
    }

    @Test
    public void withThePrinterOfflineNothingIsPrinted() {
        iniciar();
        conectarCaudalimetro();
        activity.findViewById(R.id.tab_operador_btn_imprimir).performClick();
        assertEquals("ERROR... Impresora desconectada", ultimoToast());
        // The connection dialog that opens for the printer shows its device name.
        assertEquals("PT-II", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tv_dispositivo_dialog_conexion)).getText().toString());
        ShadowDialog.getLatestDialog().dismiss();

        conectarImpresora();
        // Out of range, the printer's open link drops and every new connection to it fails.
        IMPRESORA.setFueraDeAlcance(true);
        // These are cleared so that the dialog and toast checked next can only come from this
        // second click.
        ShadowDialog.reset();
        ShadowToast.reset();
        activity.findViewById(R.id.tab_operador_btn_imprimir).performClick();
        Telefono.esperar(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.tv_dispositivo_dialog_conexion) != null);
        assertTrue(ShadowToast.showedToast("ERROR... Impresora desconectada"));
        assertFalse(IMPRESORA.recibido().contains("TICKET NUMERO"));
    }

    @Test
    public void aReadingThatFailsPrintsNoTicket() {
        iniciar();
        conectarAmbos();
        // A reply with a trailing carriage return, 120\r, is the first failing reading, and no
        // ticket may follow it.
        CAUDALIMETRO.setValor("FM+PTR", "120\r");
        activity.findViewById(R.id.tab_operador_btn_imprimir).performClick();
        Telefono.esperar(() -> !ShadowDialog.getLatestDialog().isShowing());

        CAUDALIMETRO.setValor("FM+PTR", "120");
        // FM+TIME now gets no reply at all. The run must still close its dialog and print nothing.
        CAUDALIMETRO.silenciar("FM+TIME");
        activity.findViewById(R.id.tab_operador_btn_imprimir).performClick();
        Telefono.esperar(() -> !ShadowDialog.getLatestDialog().isShowing());
        // Printer bytes accumulate across both attempts, so this one check proves that neither
        // attempt printed a ticket.
        assertFalse(IMPRESORA.recibido().contains("TICKET NUMERO"));
    }

    @Test
    public void theDiagnosticTicketReachesThePrinter() {
        iniciar();
        conectarAmbos();
        Telefono.abrirSeccion(activity, "Ayuda y comentarios");
        activity.findViewById(R.id.btn_ayuda_y_comentarios_impresion_diagnostico).performClick();
        Telefono.esperar(() -> IMPRESORA.recibido().contains("FIN DIAGNOSTICO"));
        String ticket = IMPRESORA.recibido();
        assertTrue(ticket, ticket.contains("INICIO DIAGNOSTICO"));
        // The ALIVE value is printed over two lines, split before FW 3-14.
        assertTrue(ticket, ticket.contains("ALIVE: BRIROREL FLOWMETER\n       FW 3-14\nTIME: 08:00"));
        // The device holds INTERNAL_OFFSET 1.2, which the ticket shows as 12. Temp* comes from
        // TEMP_PROM and Temp from TEMP.
        assertTrue(ticket, ticket.contains("INTOFFSET: 12\nEXTOFFSET: -3\nCTEMP: 1\nMTEMP: 0\nBACH: 1\nTKCPY: 2\nTKINC: 1\nKTTL: 1000\n\n"
                + "Temp*: 20.9 C\nTemp: 21.5 C\nACM: 1234.5 L\nACM @15g: 1230.2 L\nTTL: 98765.4 L\nURATE: L/min\n"));
    }

    private void pestana(String tag) {
        // The tabs belong to the TabHost that is the root view of the fragment currently in
        // content_frame, so the section must already be open.
        Fragment seccion = activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        ((TabHost) seccion.getView()).setCurrentTabByTag(tag);
        Telefono.esperar(() -> true);
    }
}
