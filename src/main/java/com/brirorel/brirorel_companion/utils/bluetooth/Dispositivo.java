/*
 * Common contract for the Bluetooth peers in this package, implemented by Caudalimetro and
 * Impresora: callers set a connected socket, exchange text through enviar, and release everything
 * with desconectar.
 */
package com.brirorel.brirorel_companion.utils.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import com.brirorel.brirorel_companion.utils.Exceptions.BrirorelException;

import java.io.InputStream;
import java.io.OutputStream;

public abstract class Dispositivo {
    public abstract BluetoothDevice getBluetoothDevice();
    public abstract void setBluetoothDevice(BluetoothDevice dispositivoBluetooth);
    public abstract InputStream getInputStream() throws BrirorelException;
    public abstract OutputStream getOutputStream() throws BrirorelException;
    public abstract BluetoothSocket getBluetoothSocket();
    public abstract void setBluetoothSocket(BluetoothSocket bluetoothSocket);
    public abstract void desconectar();
    /**
     * Implementations narrow the checked exception to subclasses of BrirorelException, so callers
     * holding a Dispositivo must handle the base type.
     */
    public abstract String enviar(String comando, long timeout) throws BrirorelException;
    public abstract BluetoothDevice getDeviceForConnection();
    public abstract void setDeviceForConnection(BluetoothDevice dispositivo);
    public abstract void flush();
    public abstract void flushAll();
    public abstract String getNombre();

}
