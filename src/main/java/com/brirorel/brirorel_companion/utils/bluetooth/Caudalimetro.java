/*
 * Talks to a flowmeter over an already-connected Bluetooth socket using newline-terminated text
 * commands, and caches the settings it reads back. The socket comes from outside through
 * setBluetoothSocket. The input and output streams are fetched from it lazily and kept until
 * desconectar closes and clears all three. enviar is the single request/response path: it drains
 * stale input, writes one command and polls until a reply ending in a newline arrives or the
 * timeout passes. getFlowmeterInfo runs a fixed sequence of enviar calls on a background thread,
 * stores the replies in fields and labels, and hands the labels to the owning activity through
 * InterfacePrueba on the UI thread.
 */
package com.brirorel.brirorel_companion.utils.bluetooth;

import android.app.Activity;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.AsyncTask;
import android.os.SystemClock;
import android.util.Log;

import com.brirorel.brirorel_companion.ticket.InterfacePrueba;
import com.brirorel.brirorel_companion.utils.Exceptions.BrirorelComandoErroneoException;
import com.brirorel.brirorel_companion.utils.Exceptions.BrirorelException;
import com.brirorel.brirorel_companion.utils.Exceptions.BrirorelTimeOutException;
import com.brirorel.brirorel_companion.utils.Exceptions.FlowmeterOfflineException;
import com.brirorel.brirorel_companion.utils.Protocolo;
import com.brirorel.brirorel_companion.utils.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class Caudalimetro extends Dispositivo {
    private static final String nombre = "BRIROREL";
    public static final String TAG = "Caudalimetro";
    /**
     * Measurement values. None of them is read from the device here; they change only through the
     * setters below, except firmwareVersion, which getFlowmeterInfo parses.
     */
    private Float       ttl,
                        acm,
                        acmC,
                        kTtl,
                        temp,
                        rate,
                        tempProm,
                        firmwareVersion;
    /**
     * Filled by getFlowmeterInfo from the FM+TKCPY and fm+tknum replies, and null until that
     * sequence reaches them.
     */
    private Integer     tkCpy,
                        tkNum;
    /**
     * True when the FM+TKINC or FM+SYS.CTEMP reply contains the character '1' anywhere in its
     * text.
     */
    private Boolean     tkInc,
                        cTemp;
    /**
     * Unit texts from the fm+unit.* replies, with newlines removed.
     */
    private String      uTtl,
                        uAcm,
                        uRate;

    /**
     * Device set by callers. tempDispositivoBluetooth is kept separately and is reached only
     * through get/setDeviceForConnection.
     */
    private BluetoothDevice     dispositivoBluetooth        = null;
    /**
     * Must be set and connected before enviar is used; while it is null the stream getters throw
     * FlowmeterOfflineException.
     */
    private BluetoothSocket     bluetoothSocket             = null;
    /**
     * Cached streams. Null means either not fetched yet or cleared by desconectar.
     */
    private InputStream         inputStream                 = null;
    private OutputStream        outputStream                = null;
    private BluetoothDevice     tempDispositivoBluetooth    = null;
    /**
     * Eight reply texts from the label commands; the array is recreated on each getFlowmeterInfo
     * run.
     */
    private String[]            labels;

    private Activity        activityMain;
    private InterfacePrueba callback;

    /**
     * The activity must implement InterfacePrueba because getFlowmeterInfo reports its results
     * through it. Otherwise construction fails with a ClassCastException naming the activity.
     */
    public Caudalimetro(Activity activity) {
        super();
        this.activityMain = activity;
        try {
            callback = (InterfacePrueba) activityMain;
        }
        catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement InterfacePrueba");

        }
    }


    public BluetoothDevice getBluetoothDevice() {
        return dispositivoBluetooth;
    }

    public void setBluetoothDevice(BluetoothDevice dispositivoBluetooth) {
        this.dispositivoBluetooth = dispositivoBluetooth;
    }

    /**
     * Fetches the stream from the socket once and caches it. A null socket surfaces as a
     * NullPointerException here, which is turned into FlowmeterOfflineException just like an
     * IOException.
     */
    public InputStream getInputStream() throws FlowmeterOfflineException {
        if (inputStream == null) {
            try {
                inputStream = bluetoothSocket.getInputStream();
                Log.e(TAG, "InputStream creado");
                return inputStream;
            } catch (IOException | NullPointerException e) {
                throw new FlowmeterOfflineException("InputStream no creado");
            }
        }
        else return inputStream;
    }

    /**
     * Same lazy caching as getInputStream, for the write side; the cached stream is reused even if
     * setBluetoothSocket later swaps the socket without desconectar.
     */
    public OutputStream getOutputStream() throws FlowmeterOfflineException {
        if (outputStream == null) {
            try {
                outputStream = bluetoothSocket.getOutputStream();
                Log.e(TAG, "OutputStream creado");
                return outputStream;
            } catch (IOException | NullPointerException e) {
                Log.e(TAG, "OutputStream no creado");
                throw new FlowmeterOfflineException("OutputStream no creado");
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
     * Closes the streams before the socket, logging and ignoring close errors. It then nulls each
     * one so the getters fetch fresh streams from a newly set socket. The connection state is
     * reported as false even if closing failed.
     */
    public void desconectar() {
        Log.e(TAG, "desconectando...");
        if (inputStream != null) {
            try { inputStream.close();
            } catch (IOException e) { Log.e(TAG, "inputStream IOE", e); }
            inputStream = null;
        }
        if (outputStream != null) {
            try { outputStream.close();
            } catch (IOException e) { Log.e(TAG, "outputStream IOE", e); }
            outputStream = null;
        }
        if (bluetoothSocket != null) {
            try { bluetoothSocket.close();
            } catch (IOException e) { Log.e(TAG, "socketBluetooth IOE", e); }
            bluetoothSocket = null;
        }
        Utils.setEstadoDeConexion(false, this);
        Log.d(TAG, "Todo cerrado");
    }

    /**
     * Synchronized, so callers sharing this instance send one command and read its reply at a
     * time. The timeout is in milliseconds: 1500 becomes 1,500,000,000 ns. Timeouts and ERROR
     * replies pass through as their own exceptions, while offline and I/O failures become a plain
     * FlowmeterOfflineException.
     */
    public synchronized String enviar(String comandoPasado, long timeout) throws FlowmeterOfflineException, BrirorelTimeOutException, BrirorelComandoErroneoException {
        String receivedData = null;
        byte[] buffer = new byte[512];
        long timeoutInNanos = timeout*1000000;
        String comando = comandoPasado;
        // Every command goes out newline-terminated whether or not the caller added the newline,
        // so "FM+ALIVE" and "FM+ALIVE\n" are sent identically.
        if (!comandoPasado.endsWith(String.valueOf('\n'))) {
            comando = comandoPasado + '\n';
        }

        // Drops leftover input so that bytes from an earlier reply are not prepended to this one.
        flush();

        try {
            InputStream inputStreamLocal = this.getInputStream();
            OutputStream outputStreamLocal = this.getOutputStream();

            outputStreamLocal.write(comando.getBytes());

            // Stays 0 until data arrives, so the loop keeps polling while nothing has come.
            char charUltimoRecibido = 0;
            long elapsedTime = 0;
            do {
                // Only time spent inside each pass is counted, including the 50 ms sleeps when
                // nothing is available.
                long startTime = System.nanoTime();
                if (inputStreamLocal.available()>0) {
                    int bytes = inputStreamLocal.read(buffer);    //lee los bytes desde el inputStream. La funcion requiere un buffer de bytes para guardar los datos recibidos
                    String readMessage = new String(buffer,0,bytes);
                    Log.d(TAG, "recibido: " + readMessage);
                    // Chunks are appended, so a reply split across reads is rebuilt. The loop then
                    // checks the last character of the whole text, not just of the latest chunk.
                    if (receivedData != null)
                        readMessage = receivedData + readMessage;
                    charUltimoRecibido = readMessage.charAt(readMessage.length()-1);
                    receivedData = readMessage;
                }
                else SystemClock.sleep(50);

                elapsedTime += System.nanoTime()-startTime;
                Log.d(TAG, "Elapsed=" + String.valueOf(elapsedTime/1000000) + "ms");
            } while ((charUltimoRecibido != '\n') && (elapsedTime <= timeoutInNanos));

            // A timeout of 0 never throws: the loop ends as soon as any time has passed, and
            // whatever arrived is handled below.
            if ((elapsedTime > timeoutInNanos) && (timeoutInNanos != 0))
            {
                throw new BrirorelTimeOutException();
            }

            // Only a reply that is exactly "ERROR\n" counts as a rejected command. Any other text,
            // trailing newline included, goes back to the caller.
            if (receivedData.equals("ERROR\n"))
            {
                throw new BrirorelComandoErroneoException(comando);
            }
        } catch (FlowmeterOfflineException | IOException e) {
            throw new FlowmeterOfflineException();
        }

        return receivedData;
    }

    public BluetoothDevice getDeviceForConnection() { return tempDispositivoBluetooth; }
    public void setDeviceForConnection(BluetoothDevice dispositivo) {tempDispositivoBluetooth = dispositivo;}
    /**
     * Reads at most one 512-byte chunk of pending input and discards it. All failures, including
     * having no socket yet, are swallowed so enviar can call it unconditionally.
     */
    public void flush() {
        try {
            InputStream inputStreamLocal = this.getInputStream();
            if (inputStreamLocal != null && inputStreamLocal.available() > 0) {
                byte[] buffer = new byte[512];
                int bytes = inputStreamLocal.read(buffer);    //lee los bytes desde el inputStream. La funcion requiere un buffer de bytes para guardar los datos recibidos
                String readMessage = new String(buffer,0,bytes);
                Log.e("Flusheado:", readMessage + "  cant bytes:"+ bytes);
            }
        }
        catch (FlowmeterOfflineException | IOException | NullPointerException e) {}
    }
    /**
     * Pushes any buffered output down the socket stream; a missing socket only prints a stack
     * trace.
     */
    public void flushAll() {
        try {
            OutputStream outputStreamLocal = this.getOutputStream();
            outputStreamLocal.flush();
        }
        catch (FlowmeterOfflineException | IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Starts the read-out and returns at once. Results arrive later through the callback, and only
     * if a whole pass of the sequence succeeded.
     */
    public void getFlowmeterInfo() {
        AsyncTask<Object, Void, Void> getFlowmeterInfoTask = new AsyncTask<Object, Void, Void>() {
            ProgressDialog dialog;
            boolean         exito = false;
            int intentos    = 0;

            @Override
            protected void onPreExecute() {
                // Runs on the UI thread before the background work. The bar maximum of 16 matches
                // eight setting commands plus eight label commands, each adding 1.
                labels = new String[8];
                dialog = new ProgressDialog(activityMain);
                dialog.setCancelable(false);
                dialog.setMessage("Adquiriendo datos del caudalimetro...");
                dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                dialog.setMax(16);
                dialog.setProgress(0);
                dialog.show();
            }


            @Override
            protected Void doInBackground(Object... params) {
                String respuesta;

                // Up to 3 attempts. Any BrirorelException, or a numeric reply that is not a number,
                // restarts the whole sequence from FM+ALIVE and resets the progress bar.
                while ((!exito) && (intentos<3)) {
                    try {
                        // The version is the last space-separated word, with dashes as separators.
                        // For example, a reply ending in " 2-1-5\n" becomes "2-1-5", then "2.1-5",
                        // then "2.15", which is parsed as 2.15. A non-numeric word throws
                        // NumberFormatException.
                        respuesta = enviar("FM+ALIVE\n", 1500);
                        //Quedarse sólo con el número de versión:
                        String respuesta1 = respuesta.replaceAll(String.valueOf('\n'), "");
                        String respuesta2 = respuesta1.substring(respuesta1.lastIndexOf(" ")+1, respuesta1.length());
                        String respuesta3 = respuesta2.replaceFirst("-", ".");
                        firmwareVersion = Float.parseFloat(respuesta3.replaceAll("-",""));
                        dialog.incrementProgressBy(1);

                        respuesta = enviar("FM+SYS.CTEMP\n", 1500);
                        cTemp = respuesta.contains("1");
                        dialog.incrementProgressBy(1);

                        respuesta = enviar("FM+TKCPY\n", 1500);
                        tkCpy = Integer.parseInt(respuesta.replaceAll(String.valueOf('\n'), ""));
                        dialog.incrementProgressBy(1);

                        respuesta = enviar("FM+TKINC\n", 1500);
                        tkInc = respuesta.contains("1");
                        dialog.incrementProgressBy(1);

                        respuesta = enviar("fm+unit.rate\n", 3000);
                        uRate = respuesta.replaceAll(String.valueOf('\n'), "");
                        dialog.incrementProgressBy(1);

                        respuesta = enviar("fm+unit.ttl\n", 3000);
                        uTtl = respuesta.replaceAll(String.valueOf('\n'), "");
                        dialog.incrementProgressBy(1);

                        respuesta = enviar("fm+unit.acm\n", 1500);
                        uAcm = respuesta.replaceAll(String.valueOf('\n'), "");
                        dialog.incrementProgressBy(1);

                        respuesta = enviar("fm+tknum\n", 1500);
                        tkNum = Integer.parseInt(respuesta.replaceAll(String.valueOf('\n'), ""));
                        dialog.incrementProgressBy(1);

                        // Label commands come from Protocolo.getLABEL in order, so labels[i] is
                        // the reply to the i-th entry.
                        for (int i=0; i<8; i++) {
                            respuesta = enviar(Protocolo.getLABEL[i], 1500);
                            labels[i] = respuesta.replaceAll(String.valueOf('\n'),"");
                            dialog.incrementProgressBy(1);
                        }
                        // Set only once all sixteen replies have been parsed. Fields written
                        // before a failure keep those values until a later pass overwrites them.
                        exito = true;
                    } catch (BrirorelException | NumberFormatException e) {
                        e.printStackTrace();
                        intentos += 1;
                        exito = false;
                        dialog.setProgress(0);
                    }
                }
                return null;
            }


            @Override
            protected void onPostExecute(Void result) {
                // Runs on the UI thread. After three failed passes nothing is published and only
                // the dialog is closed.
                if (exito) {
                    callback.publicarDatosTicket(1,false, labels[0]);
                    callback.publicarDatosTicket(2,false, labels[1]);
                    callback.publicarDatosTicket(3,false, labels[2]);
                    callback.publicarDatosTicket(4,false, labels[3]);

                    // Labels 5 to 8 are split at the first ':' into a caption that keeps the colon
                    // and a value, published with false and true respectively. For example,
                    // "Cliente:123" gives "Cliente:" and "123"; with no colon the caption is empty
                    // and the value is the whole text.
                    String label    = labels[4].substring(0, labels[4].indexOf(':') + 1);
                    String valor    = labels[4].substring(labels[4].indexOf(':') + 1, labels[4].length());
                    callback.publicarDatosTicket(5, false, label);
                    callback.publicarDatosTicket(5, true , valor);

                    label    = labels[5].substring(0, labels[5].indexOf(':') + 1);
                    valor    = labels[5].substring(labels[5].indexOf(':') + 1, labels[5].length());
                    callback.publicarDatosTicket(6, false, label);
                    callback.publicarDatosTicket(6, true , valor);

                    label    = labels[6].substring(0, labels[6].indexOf(':') + 1);
                    valor    = labels[6].substring(labels[6].indexOf(':') + 1, labels[6].length());
                    callback.publicarDatosTicket(7, false, label);
                    callback.publicarDatosTicket(7, true , valor);

                    label    = labels[7].substring(0, labels[7].indexOf(':') + 1);
                    valor    = labels[7].substring(labels[7].indexOf(':') + 1, labels[7].length());
                    callback.publicarDatosTicket(8, false, label);
                    callback.publicarDatosTicket(8, true , valor);
                }
                dialog.dismiss();
            }
        };

        // Runs on the shared thread pool instead of the default serial executor, so it is not
        // queued behind other AsyncTasks.
        getFlowmeterInfoTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public Float getTtl() {
        return ttl;
    }

    public void setTtl(Float ttl) {
        this.ttl = ttl;
    }

    public Float getAcm() {
        return acm;
    }

    public void setAcm(Float acm) {
        this.acm = acm;
    }

    public Float getRate() {
        return rate;
    }

    public void setRate(Float rate) {
        this.rate = rate;
    }

    public Float getTemp() {
        return temp;
    }

    public void setTemp(Float temp) {
        this.temp = temp;
    }

    public Float getTempProm() {
        return tempProm;
    }

    public void setTempProm(Float tempProm) {
        this.tempProm = tempProm;
    }
    public String getNombre() {return nombre;}

    public String getuRate() {
        return uRate;
    }

    public String getuAcm() {
        return uAcm;
    }

    public String getuTtl() {
        return uTtl;
    }

    public Integer getTkCpy() {
        return tkCpy;
    }

    public Boolean getTkInc() {
        return tkInc;
    }

    public Boolean getcTemp() {
        return cTemp;
    }

    public Float getFirmwareVersion() {
        return firmwareVersion;
    }

    public Float getAcmC() {
        return acmC;
    }

    public void setAcmC(Float acmC) {
        this.acmC = acmC;
    }

    /**
     * Unlike the other values read by getFlowmeterInfo, tkNum can also be overwritten by callers.
     */
    public Integer getTkNum() {
        return tkNum;
    }

    public void setTkNum(Integer tkNum) {
        this.tkNum = tkNum;
    }

}
