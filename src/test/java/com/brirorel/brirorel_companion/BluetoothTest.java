/*
 * Drives the Bluetooth layer against the simulated CAUDALIMETRO and IMPRESORA. Connecting the
 * flowmeter sets the toolbar state, firmware, unit and ticket fields, and connecting the printer
 * prints a greeting. A failed attempt leaves the device unbound and offline, and a disconnect
 * reconnects only when it names the flowmeter's own address.
 */
package com.brirorel.brirorel_companion;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;

import com.brirorel.brirorel_companion.utils.bluetooth.BluetoothUtils;
import com.brirorel.simulador.Telefono;

import org.junit.Test;

import java.lang.reflect.Field;

import static com.brirorel.simulador.DispositivoSimulado.CAUDALIMETRO;
import static com.brirorel.simulador.DispositivoSimulado.IMPRESORA;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class BluetoothTest extends PruebaBase {

    @Test
    public void connectingTheFlowmeterReadsItsInfo() {
        iniciar();
        conectarCaudalimetro();
        assertTrue(Telefono.pantalla(activity).contains("[Caudalimetro: caudalimetroonline]"));
        // The firmware version is a float, so it is compared within 0.0001.
        assertEquals(3.14f, BluetoothUtils.getCaudalimetro().getFirmwareVersion(), 0.0001f);
        assertEquals("L", BluetoothUtils.getCaudalimetro().getuAcm());
        // Connecting publishes ticket fields: field 1 gets a text, field 5 both a label and an
        // operator value, field 7 a label with an empty operator value.
        assertEquals("EMPRESA EJEMPLO", activity.adquirirDatosTicket(1, false));
        assertEquals("Patente:", activity.adquirirDatosTicket(5, false));
        assertEquals("AB123CD", activity.adquirirDatosTicket(5, true));
        assertEquals("Cliente:", activity.adquirirDatosTicket(7, false));
        assertEquals("", activity.adquirirDatosTicket(7, true));
    }

    @Test
    public void aReplyThatIsNotANumberLeavesTheTicketFieldsEmpty() {
        iniciar();
        // The simulated reply to FM+TKCPY is set to "2\r" before connecting; the link still comes
        // up but ticket field 1 stays empty.
        CAUDALIMETRO.setValor("FM+TKCPY", "2\r");
        conectarCaudalimetro();
        assertTrue(Telefono.pantalla(activity).contains("[Caudalimetro: caudalimetroonline]"));
        assertEquals("", activity.adquirirDatosTicket(1, false));
    }

    @Test
    public void connectingThePrinterPrintsTheGreeting() {
        iniciar();
        conectarImpresora();
        assertTrue(Telefono.pantalla(activity).contains("[Impresora: impresoraonline]"));
        // The printer is sent a greeting line as soon as it is connected.
        assertTrue(IMPRESORA.recibido().contains("----> Conexion establecida <----"));
    }

    @Test
    public void aFailedConnectionLeavesTheDeviceUnbound() {
        iniciar();
        // An out-of-range device makes the connection attempt fail.
        CAUDALIMETRO.setFueraDeAlcance(true);
        conectarCaudalimetro();
        assertEquals("Reconexion fallida", ultimoToast());
        // After the failure no device is kept, the link reads as down and the toolbar shows
        // offline.
        assertNull(BluetoothUtils.getCaudalimetro().getBluetoothDevice());
        assertFalse(BluetoothUtils.isBluetoothConnected(BluetoothUtils.getCaudalimetro()));
        assertTrue(Telefono.pantalla(activity).contains("[Caudalimetro: caudalimetrooffline]"));
    }

    @Test
    public void aLostLinkReconnectsByItself() throws Exception {
        iniciar();
        // As on a fresh start, no connection dialog has been shown when another app searches.
        for (String campo : new String[]{"btn_buscar", "adapter"}) {
            // Reflection is needed because the fields are private; set(null, null) works only
            // because they are static.
            Field estatico = BluetoothUtils.class.getDeclaredField(campo);
            estatico.setAccessible(true);
            estatico.set(null, null);
        }
        // Discovery is started as if by another app before the flowmeter is connected.
        BluetoothAdapter.getDefaultAdapter().startDiscovery();
        Telefono.esperar(() -> true);
        conectarCaudalimetro();
        BluetoothDevice ajeno = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:99");
        // A disconnect for some other device must not start a reconnect, so the flowmeter's
        // connection count stays at 1.
        activity.sendBroadcast(new Intent(BluetoothDevice.ACTION_ACL_DISCONNECTED).putExtra(BluetoothDevice.EXTRA_DEVICE, ajeno));
        Telefono.esperar(() -> true);
        assertEquals(1, CAUDALIMETRO.getConexiones());
        BluetoothDevice dispositivo = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(CAUDALIMETRO.direccion);
        // A disconnect naming the flowmeter's own address does: the test waits until it has
        // connected twice and is linked again, then until the toolbar shows it online.
        activity.sendBroadcast(new Intent(BluetoothDevice.ACTION_ACL_DISCONNECTED).putExtra(BluetoothDevice.EXTRA_DEVICE, dispositivo));
        Telefono.esperar(() -> CAUDALIMETRO.getConexiones() == 2 && BluetoothUtils.isBluetoothConnected(BluetoothUtils.getCaudalimetro()));
        Telefono.esperar(() -> Telefono.pantalla(activity).contains("[Caudalimetro: caudalimetroonline]"));
    }
}
