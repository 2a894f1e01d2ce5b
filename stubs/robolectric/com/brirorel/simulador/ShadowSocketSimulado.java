package com.brirorel.simulador;

import android.bluetooth.BluetoothSocket;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothSocket;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Stand-in RFCOMM socket: connect() opens a link to its stand-in device (and fails as a real one
 * would when the device is out of range or unknown); the streams are that link's.
 */
@Implements(BluetoothSocket.class)
public class ShadowSocketSimulado extends ShadowBluetoothSocket {

    DispositivoSimulado simulado;
    private DispositivoSimulado.Enlace enlace;

    @Implementation
    @Override
    protected void connect() throws IOException {
        if (simulado == null) throw new IOException("read failed, socket might closed or timeout");
        enlace = simulado.conectar();
    }

    @Implementation
    @Override
    protected InputStream getInputStream() {
        return enlace == null ? null : enlace.entrada;
    }

    @Implementation
    @Override
    protected OutputStream getOutputStream() {
        return enlace == null ? null : enlace.salida;
    }

    @Implementation
    @Override
    protected void close() {
        if (enlace != null) enlace.cerrar();
    }
}
