/*
 * Wraps a Bluetooth socket to a printer, using the same lazy stream handling, input draining,
 * reply polling and disconnect logic as the flowmeter class, and reports failures as
 * PrinterOfflineException. Callers set a connected socket and then call enviar. enviar discards
 * stale input, writes the command bytes and polls for a reply ending in a newline until the
 * timeout. desconectar closes the streams and the socket and clears them so a new socket can be
 * used. Unlike the flowmeter, it has no settings to read, adds no newline and never inspects the
 * reply text.
 */
package com.brirorel.brirorel_companion.utils.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.SystemClock;
import android.util.Log;

import com.brirorel.brirorel_companion.utils.Exceptions.BrirorelTimeOutException;
import com.brirorel.brirorel_companion.utils.Exceptions.PrinterOfflineException;
import com.brirorel.brirorel_companion.utils.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class Impresora extends Dispositivo {
    private static final String nombre = "PTP-II";
    public static final String TAG = "Impresora";

    /**
     * Device set by callers. tempDispositivoBluetooth is reached only through
     * get/setDeviceForConnection.
     */
    private BluetoothDevice     dispositivoBluetooth        = null;
    private BluetoothSocket     bluetoothSocket             = null;
    /**
     * Streams cached from the socket; they are null until first requested and again after
     * desconectar.
     */
    private InputStream         inputStream                 = null;
    private OutputStream        outputStream                = null;
    private BluetoothDevice     tempDispositivoBluetooth    = null;



    public Impresora() {
        super();
    }

    public BluetoothDevice getBluetoothDevice() {
        return dispositivoBluetooth;
    }

    public void setBluetoothDevice(BluetoothDevice dispositivoBluetooth) {
        this.dispositivoBluetooth = dispositivoBluetooth;
    }

    /**
     * Fetches the stream once and caches it. A missing socket raises a NullPointerException, which
     * is reported like an IOException, as a PrinterOfflineException without a message.
     */
    public InputStream getInputStream() throws PrinterOfflineException {
        if (inputStream == null) {
            try {
                inputStream = bluetoothSocket.getInputStream();
                Log.e(TAG, "InputStream creado");
                return inputStream;
            } catch (IOException | NullPointerException e) {
                throw new PrinterOfflineException();
            }
        }
        else return inputStream;
    }

    /**
     * Same lazy caching for the write side. Later calls return the cached stream even if
     * setBluetoothSocket has replaced the socket without a desconectar in between.
     */
    public OutputStream getOutputStream() throws PrinterOfflineException {
        if (outputStream == null) {
            try {
                outputStream = bluetoothSocket.getOutputStream();
                Log.e(TAG, "OutputStream creado");
                return outputStream;
            } catch (IOException | NullPointerException e) {
                Log.e(TAG, "OutputStream no creado");
                throw new PrinterOfflineException();
            }
        }
        else return outputStream;
    }

    public BluetoothSocket getBluetoothSocket() {
        return bluetoothSocket;
    }
    public void setBluetoothSocket(BluetoothSocket bluetoothSocket) {
        this.bluetoothSocket = bluetoothSocket;
    }

    /**
     * Closes the input stream, the output stream and then the socket, ignoring close errors. It
     * always reports the connection as down afterwards.
     */
    public void desconectar() {
        Log.e(TAG, "desconectando...");
        if (inputStream != null) {
            try {
                inputStream.close();
            } catch (IOException e) {
                Log.e(TAG, "inputStream IOE", e);
            }
            inputStream = null;
        }
        if (outputStream != null) {
            try {
                outputStream.close();
            } catch (IOException e) {
                Log.e(TAG, "outputStream IOE", e);
            }
            outputStream = null;
        }
        if (bluetoothSocket != null) {
            try {
                bluetoothSocket.close();
            } catch (IOException e) {
                Log.e(TAG, "socketBluetooth IOE", e);
            }
            bluetoothSocket = null;
        }
        Utils.setEstadoDeConexion(false, this);
        Log.d(TAG, "Todo cerrado");
    }

    /**
     * Timeout is given in milliseconds and converted to nanoseconds. Running out of time raises
     * BrirorelTimeOutException, while I/O and offline errors become PrinterOfflineException.
     */
    public String enviar(String comando, long timeout) throws PrinterOfflineException, BrirorelTimeOutException {
        String receivedData = null;
        byte[] buffer = new byte[512];
        long timeoutInNanos = timeout*1000000;

        flush();

        try {
            InputStream inputStreamLocal = this.getInputStream();
            OutputStream outputStreamLocal = this.getOutputStream();

            // Bytes are sent exactly as given, encoded with the platform default charset; the
            // caller supplies any line ending.
            outputStreamLocal.write(comando.getBytes());

            char charUltimoRecibido = 0;
            long elapsedTime = 0;
            // Polls every 50 ms while nothing is available. Chunks accumulate until the last
            // received character is a newline or the counted time passes the timeout.
            do {
                long startTime = System.nanoTime();
                if (inputStreamLocal.available()>0) {
                    int bytes = inputStreamLocal.read(buffer);    //lee los bytes desde el inputStream. La funcion requiere un buffer de bytes para guardar los datos recibidos
                    String readMessage = new String(buffer,0,bytes);
                    Log.d(TAG, "recibido: " + readMessage);
                    if (receivedData != null)
                        readMessage = receivedData + readMessage;
                    charUltimoRecibido = readMessage.charAt(readMessage.length()-1);
                    receivedData = readMessage;
                }
                else SystemClock.sleep(50);

                elapsedTime += System.nanoTime()-startTime;
                Log.d(TAG, "Elapsed=" + String.valueOf(elapsedTime/1000000) + "ms");
            } while ((charUltimoRecibido != '\n') && (elapsedTime <= timeoutInNanos));

            // With a timeout of 0 no exception is raised; the method returns once any time has
            // passed, with whatever arrived, which is null if nothing did.
            if ((elapsedTime > timeoutInNanos) && (timeoutInNanos != 0))
            {
                throw new BrirorelTimeOutException();
            }
        } catch (PrinterOfflineException | IOException e) {
            throw new PrinterOfflineException();
        }

        // The full reply keeps its trailing newline; with a timeout of 0 it may be partial.
        return receivedData;
    }

    public BluetoothDevice getDeviceForConnection() { return tempDispositivoBluetooth; }
    public void setDeviceForConnection(BluetoothDevice dispositivo) {tempDispositivoBluetooth = dispositivo;}

    /**
     * Discards up to 512 pending bytes before a command so they do not join the next reply.
     * Errors, including a missing socket, are ignored.
     */
    public void flush() {
        try {
            InputStream inputStreamLocal = this.getInputStream();
            if (inputStreamLocal != null && inputStreamLocal.available() > 0) {
                byte[] buffer = new byte[512];
                int bytes = inputStreamLocal.read(buffer);    //lee los bytes desde el inputStream. La funcion requiere un buffer de bytes para guardar los datos recibidos
                String readMessage = new String(buffer,0,bytes);
                Log.e("Flusheado:", readMessage + "cant bytes:"+ bytes);
            }
        }
        catch (PrinterOfflineException | IOException | NullPointerException e) {}
    }

    /**
     * Flushes the output stream; failures are only printed.
     */
    public void flushAll() {
        try {
            OutputStream outputStreamLocal = this.getOutputStream();
            outputStreamLocal.flush();
        }
        catch (PrinterOfflineException | IOException e) {
            e.printStackTrace();
        }
    }

    public String getNombre() {return nombre;}


}
