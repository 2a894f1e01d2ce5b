package com.brirorel.brirorel_companion;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;

import com.brirorel.brirorel_companion.utils.bluetooth.BluetoothUtils;
import com.brirorel.simulador.Telefono;

import org.junit.Test;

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
        assertEquals(3.14f, BluetoothUtils.getCaudalimetro().getFirmwareVersion(), 0.0001f);
        assertEquals("L", BluetoothUtils.getCaudalimetro().getuAcm());
        assertEquals("EMPRESA EJEMPLO", activity.adquirirDatosTicket(1, false));
        assertEquals("Patente:", activity.adquirirDatosTicket(5, false));
        assertEquals("AB123CD", activity.adquirirDatosTicket(5, true));
        assertEquals("Cliente:", activity.adquirirDatosTicket(7, false));
        assertEquals("", activity.adquirirDatosTicket(7, true));
    }

    @Test
    public void connectingThePrinterPrintsTheGreeting() {
        iniciar();
        conectarImpresora();
        assertTrue(Telefono.pantalla(activity).contains("[Impresora: impresoraonline]"));
        assertTrue(IMPRESORA.recibido().contains("----> Conexion establecida <----"));
    }

    @Test
    public void aFailedConnectionLeavesTheDeviceUnbound() {
        iniciar();
        CAUDALIMETRO.setFueraDeAlcance(true);
        conectarCaudalimetro();
        assertEquals("Reconexion fallida", ultimoToast());
        assertNull(BluetoothUtils.getCaudalimetro().getBluetoothDevice());
        assertFalse(BluetoothUtils.isBluetoothConnected(BluetoothUtils.getCaudalimetro()));
        assertTrue(Telefono.pantalla(activity).contains("[Caudalimetro: caudalimetrooffline]"));
    }

    @Test
    public void aLostLinkReconnectsByItself() {
        iniciar();
        conectarCaudalimetro();
        BluetoothDevice dispositivo = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(CAUDALIMETRO.direccion);
        activity.sendBroadcast(new Intent(BluetoothDevice.ACTION_ACL_DISCONNECTED).putExtra(BluetoothDevice.EXTRA_DEVICE, dispositivo));
        Telefono.esperar(() -> CAUDALIMETRO.getConexiones() == 2 && BluetoothUtils.isBluetoothConnected(BluetoothUtils.getCaudalimetro()));
        Telefono.esperar(() -> Telefono.pantalla(activity).contains("[Caudalimetro: caudalimetroonline]"));
    }
}
