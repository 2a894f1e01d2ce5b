package com.brirorel.simulador;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for a Bluetooth peer (devices are not rebuilt). It keeps every byte the app wrote to it,
 * answers each complete line through atender(), and hands out the streams of one RFCOMM link per
 * connection. The streams are plain synchronized buffers, so no thread of the app or of the device
 * has to stay alive for them to work.
 */
public abstract class DispositivoSimulado {

    /** The stand-in devices the radio finds: one flowmeter and one printer. */
    public static final CaudalimetroSimulado CAUDALIMETRO = new CaudalimetroSimulado("BRIROREL-01", "00:11:22:33:44:01");
    public static final ImpresoraSimulada IMPRESORA = new ImpresoraSimulada("PTP-II", "00:11:22:33:44:02");

    public static List<DispositivoSimulado> todos() {
        List<DispositivoSimulado> todos = new ArrayList<>();
        todos.add(CAUDALIMETRO);
        todos.add(IMPRESORA);
        return todos;
    }

    public static DispositivoSimulado porDireccion(String direccion) {
        for (DispositivoSimulado dispositivo : todos()) {
            if (dispositivo.direccion.equals(direccion)) return dispositivo;
        }
        return null;
    }

    /** Both stand-ins back in range, with their state as new: for a new run in the same JVM. */
    public static void reiniciarTodos() {
        for (DispositivoSimulado dispositivo : todos()) dispositivo.reiniciar();
    }

    public final String nombre;
    public final String direccion;
    private final ByteArrayOutputStream recibido = new ByteArrayOutputStream();
    private final List<Enlace> enlaces = new ArrayList<>();
    private boolean fueraDeAlcance;
    private int conexiones;

    protected DispositivoSimulado(String nombre, String direccion) {
        this.nombre = nombre;
        this.direccion = direccion;
    }

    /** The reply to one line the app sent (without its '\n'), or null for none. */
    protected abstract String atender(String linea);

    protected synchronized void reiniciar() {
        synchronized (recibido) { recibido.reset(); }
        enlaces.clear();
        fueraDeAlcance = false;
        conexiones = 0;
    }

    /** Out of range, its open links drop and a connection to it fails. */
    public synchronized void setFueraDeAlcance(boolean fueraDeAlcance) {
        this.fueraDeAlcance = fueraDeAlcance;
        if (fueraDeAlcance) {
            for (Enlace enlace : enlaces) enlace.cerrar();
            enlaces.clear();
        }
    }

    /** All the app has written to this device, over every connection. */
    public String recibido() {
        synchronized (recibido) { return recibido.toString(); }
    }

    public int getConexiones() {
        return conexiones;
    }

    synchronized Enlace conectar() throws IOException {
        if (fueraDeAlcance) throw new IOException(nombre + " fuera de alcance");
        conexiones++;
        Enlace enlace = new Enlace();
        enlaces.add(enlace);
        return enlace;
    }

    /** One connection: what the app reads, and what it writes, answered line by line. */
    class Enlace {
        private final StringBuilder respuestas = new StringBuilder();
        private final StringBuilder linea = new StringBuilder();
        private boolean cerrado;

        final InputStream entrada = new InputStream() {
            @Override
            public int available() throws IOException {
                synchronized (Enlace.this) {
                    if (cerrado) throw new IOException("Socket cerrado");
                    return respuestas.length();
                }
            }

            @Override
            public int read() throws IOException {
                byte[] uno = new byte[1];
                return read(uno, 0, 1) < 0 ? -1 : uno[0] & 0xff;
            }

            @Override
            public int read(byte[] buffer, int desde, int cantidad) throws IOException {
                synchronized (Enlace.this) {
                    while (respuestas.length() == 0) {
                        if (cerrado) throw new IOException("Socket cerrado");
                        try {
                            Enlace.this.wait(100);
                        } catch (InterruptedException e) {
                            throw new IOException(e);
                        }
                    }
                    byte[] datos = respuestas.substring(0, Math.min(cantidad, respuestas.length())).getBytes("ISO-8859-1");
                    respuestas.delete(0, datos.length);
                    System.arraycopy(datos, 0, buffer, desde, datos.length);
                    return datos.length;
                }
            }

            @Override
            public void close() {
                cerrar();
            }
        };

        final OutputStream salida = new OutputStream() {
            @Override
            public void write(int b) throws IOException {
                String respuesta;
                synchronized (Enlace.this) {
                    if (cerrado) throw new IOException("Socket cerrado");
                    synchronized (recibido) { recibido.write(b); }
                    if (b != '\n') {
                        linea.append((char) (b & 0xff));
                        return;
                    }
                    respuesta = atender(linea.toString().replace("\r", ""));
                    linea.setLength(0);
                    if (respuesta != null) {
                        respuestas.append(respuesta);
                        Enlace.this.notifyAll();
                    }
                }
            }

            @Override
            public void close() {
                cerrar();
            }
        };

        synchronized void cerrar() {
            cerrado = true;
            notifyAll();
        }
    }
}
