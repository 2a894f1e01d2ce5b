package com.brirorel.simulador;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.util.UUID;

/**
 * Stand-in remote device: a BluetoothDevice whose address is a stand-in's takes its name from it,
 * and each socket opened to it is a new link to that stand-in.
 */
@Implements(BluetoothDevice.class)
public class ShadowDispositivoBluetoothSimulado extends ShadowBluetoothDevice {

    @RealObject
    private BluetoothDevice dispositivo;

    private DispositivoSimulado simulado() {
        return DispositivoSimulado.porDireccion(dispositivo.getAddress());
    }

    @Implementation
    @Override
    protected String getName() {
        return simulado() != null ? simulado().nombre : super.getName();
    }

    @Implementation
    @Override
    protected BluetoothSocket createRfcommSocketToServiceRecord(UUID uuid) {
        BluetoothSocket socket = Shadow.newInstanceOf(BluetoothSocket.class);
        ((ShadowSocketSimulado) Shadow.extract(socket)).simulado = simulado();
        return socket;
    }

    @Implementation
    protected BluetoothSocket createInsecureRfcommSocketToServiceRecord(UUID uuid) {
        return createRfcommSocketToServiceRecord(uuid);
    }
}
