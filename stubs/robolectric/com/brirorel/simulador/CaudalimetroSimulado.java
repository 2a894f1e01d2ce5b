package com.brirorel.simulador;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in flowmeter. It answers each command line with its own state: a query "FM+KEY" gets the
 * stored value, "FM+KEY=value" stores it and answers OK, so the next query returns it. FM+SEC, MIN,
 * HOUR, DAY, MON and YEAR set its clock, which FM+TIME reads and which keeps running. FM+EVENT=nn
 * is kept in eventos(); FM+LOG answers its records "seconds,acm,rate,event", one a line. A blank line
 * or a silenced key gets no answer, anything else unknown "ERROR\n". Keys are not case-sensitive.
 */
public class CaudalimetroSimulado extends DispositivoSimulado {

    private static final DateTimeFormatter RELOJ = DateTimeFormatter.ofPattern("HH:mm:ss dd/MM/yyyy");

    private final Map<String, String> valores = new HashMap<>();
    private final List<String> eventos = new ArrayList<>();
    private final Set<String> silenciadas = new HashSet<>();
    private LocalDateTime hora;
    private long horaFijadaEn;

    CaudalimetroSimulado(String nombre, String direccion) {
        super(nombre, direccion);
        reiniciar();
    }

    @Override
    protected synchronized void reiniciar() {
        super.reiniciar();
        valores.clear();
        eventos.clear();
        silenciadas.clear();
        fijarHora(LocalDateTime.of(2020, 1, 1, 8, 0, 0));
        valores.put("FM+ALIVE", "BRIROREL FLOWMETER FW 3-14");
        valores.put("FM+INTERNAL_OFFSET", "1.2");
        valores.put("FM+OFFSET", "-3");
        valores.put("FM+SYS.CTEMP", "1");
        valores.put("FM+SYS.MTEMP", "0");
        valores.put("FM+SYS.BACH", "1");
        valores.put("FM+TKCPY", "2");
        valores.put("FM+TKINC", "1");
        valores.put("FM+KTTL", "1000");
        valores.put("FM+PTR", "120");
        valores.put("FM+TKNUM", "120");
        valores.put("FM+UNIT.RATE", "L/min");
        valores.put("FM+UNIT.TTL", "L");
        valores.put("FM+UNIT.ACM", "L");
        valores.put("FM+ACM", "1234.5");
        valores.put("FM+ACMC", "1230.2");
        valores.put("FM+TTL", "98765.4");
        valores.put("FM+RATE", "12.3");
        valores.put("FM+TEMP", "21.5");
        valores.put("FM+TEMP_PROM", "20.9");
        valores.put("FM+LAB1", "EMPRESA EJEMPLO");
        valores.put("FM+LAB2", "Ruta 9 km 12");
        valores.put("FM+LAB3", "Planta Norte");
        valores.put("FM+LAB4", "Despacho");
        valores.put("FM+LAB5", "Patente:AB123CD");
        valores.put("FM+LAB6", "Chofer:Juan");
        valores.put("FM+LAB7", "Cliente:");
        valores.put("FM+LAB8", "Remito:0001");
        valores.put("FM+LOG", "1577869200,10.5,.5,a\n1577880000,20.0,1.25,b\n1577966400,35.2,0.0,m\n1578052800,40.1,2.5,e\n");
    }

    /** The value a query of clave gets now, or null for an unknown key. */
    public synchronized String valor(String clave) {
        return clave.equalsIgnoreCase("FM+TIME") ? horaActual().format(RELOJ) : valores.get(clave.toUpperCase(Locale.ROOT));
    }

    /** Sets what a query of clave answers, as the device's own settings or readings would. */
    public synchronized void setValor(String clave, String valor) {
        valores.put(clave.toUpperCase(Locale.ROOT), valor);
    }

    /** From now on the device leaves clave unanswered, as one that hangs on that command. */
    public synchronized void silenciar(String clave) {
        silenciadas.add(clave.toUpperCase(Locale.ROOT));
    }

    /** The FM+EVENT codes received, in order. */
    public synchronized List<String> eventos() {
        return new ArrayList<>(eventos);
    }

    @Override
    protected synchronized String atender(String linea) {
        if (linea.trim().isEmpty()) return null;
        int igual = linea.indexOf('=');
        String clave = (igual < 0 ? linea : linea.substring(0, igual)).trim().toUpperCase(Locale.ROOT);
        if (silenciadas.contains(clave)) return null;
        if (igual >= 0) {
            String valor = linea.substring(igual + 1);
            if (clave.equals("FM+EVENT")) {
                eventos.add(valor);
            } else if (!cambiarReloj(clave, valor)) {
                valores.put(clave, valor);
            }
            return "OK\n";
        }
        if (clave.equals("FM+SAVE.RESET")) return "OK\n";
        if (clave.equals("FM+LOG")) return valores.get(clave);
        String valor = valor(clave);
        return valor == null ? "ERROR\n" : valor + "\n";
    }

    private LocalDateTime horaActual() {
        return hora.plusNanos((System.nanoTime() - horaFijadaEn));
    }

    private void fijarHora(LocalDateTime nueva) {
        hora = nueva;
        horaFijadaEn = System.nanoTime();
    }

    private boolean cambiarReloj(String clave, String valor) {
        LocalDateTime ahora = horaActual();
        int n;
        try {
            n = Integer.parseInt(valor.trim());
        } catch (NumberFormatException e) {
            return false;
        }
        switch (clave) {
            case "FM+SEC": fijarHora(ahora.withSecond(n).withNano(0)); return true;
            case "FM+MIN": fijarHora(ahora.withMinute(n)); return true;
            case "FM+HOUR": fijarHora(ahora.withHour(n)); return true;
            case "FM+DAY": fijarHora(ahora.withDayOfMonth(n)); return true;
            case "FM+MON": fijarHora(ahora.withMonth(n)); return true;
            case "FM+YEAR": fijarHora(ahora.withYear(2000 + n)); return true;
            default: return false;
        }
    }
}
