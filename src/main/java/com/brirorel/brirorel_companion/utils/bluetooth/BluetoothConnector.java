package com.brirorel.brirorel_companion.utils.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.util.Log;

import java.io.IOException;
import java.util.List;
import java.util.UUID;

/**
 * Opens the RFCOMM link to the device chosen for a Dispositivo, trying each candidate UUID in
 * turn, and hands the connected socket to the Dispositivo, whose streams then use it.
 */
public class BluetoothConnector {
    private static final String TAG = "BluetoothConnector";

    private final Dispositivo dispositivo;
    private final boolean secure;
    private final BluetoothAdapter adapter;
    private final List<UUID> uuidCandidates;

    public BluetoothConnector(Dispositivo dispositivo, boolean secure, BluetoothAdapter adapter, List<UUID> uuidCandidates) {
        this.dispositivo = dispositivo;
        this.secure = secure;
        this.adapter = adapter;
        this.uuidCandidates = uuidCandidates;
    }

    /**
     * Discovery slows a connection down, so it is stopped first. When every candidate fails, the
     * last failure is thrown.
     */
    public void connect() throws IOException {
        adapter.cancelDiscovery();
        BluetoothDevice device = dispositivo.getDeviceForConnection();
        IOException ultimoError = new IOException("Sin UUID candidatos");
        for (UUID uuid : uuidCandidates) {
            BluetoothSocket socket = null;
            try {
                socket = secure ? device.createRfcommSocketToServiceRecord(uuid)
                        : device.createInsecureRfcommSocketToServiceRecord(uuid);
                socket.connect();
                dispositivo.setBluetoothSocket(socket);
                return;
            } catch (IOException e) {
                Log.e(TAG, "UUID " + uuid + ": " + e.getMessage());
                ultimoError = e;
                if (socket != null) {
                    try { socket.close();
                    } catch (IOException ignorada) { }
                }
            }
        }
        throw ultimoError;
    }
}
