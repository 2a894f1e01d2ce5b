package com.brirorel.simulador;

import com.brirorel.brirorel_companion.MainActivity;
import com.brirorel.brirorel_companion.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app on the stand-in phone and prints its screen, then connects the stand-in
 * flowmeter and printer through the connection dialog, as a user would, and prints it again.
 * Run: mvn -q test -Dtest=Arranque -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class Arranque {

    @Test
    public void iniciar() {
        MainActivity activity = Telefono.iniciar().get();
        System.out.println("== Al iniciar\n" + Telefono.pantalla(activity));
        Telefono.conectar(activity, R.id.conexion_caudalimetro, DispositivoSimulado.CAUDALIMETRO);
        Telefono.conectar(activity, R.id.conexion_impresora, DispositivoSimulado.IMPRESORA);
        System.out.println("== Con el caudalimetro y la impresora conectados\n" + Telefono.pantalla(activity));
        System.out.println("Campos del ticket: " + activity.adquirirDatosTicket(1, false) + " / "
                + activity.adquirirDatosTicket(5, false) + activity.adquirirDatosTicket(5, true));
        System.out.println("Impreso: " + DispositivoSimulado.IMPRESORA.recibido().trim());
    }
}
