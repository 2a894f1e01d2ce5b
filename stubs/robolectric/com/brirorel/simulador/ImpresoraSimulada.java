package com.brirorel.simulador;

/**
 * Stand-in ticket printer: it prints whatever the app writes (recibido() holds it) and answers
 * nothing.
 */
public class ImpresoraSimulada extends DispositivoSimulado {

    ImpresoraSimulada(String nombre, String direccion) {
        super(nombre, direccion);
    }

    @Override
    protected String atender(String linea) {
        return null;
    }
}
