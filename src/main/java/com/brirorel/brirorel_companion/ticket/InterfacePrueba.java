package com.brirorel.brirorel_companion.ticket;

/**
 * Interfaz de prueba para los datos de un ticket.
 */

public interface InterfacePrueba {
    /**
     * The read method below takes the same idTicket and incompleto arguments.
     */
    void publicarDatosTicket(int idTicket, boolean incompleto, String datosTicket);
    String adquirirDatosTicket(int idTicket, boolean incompleto);
}
