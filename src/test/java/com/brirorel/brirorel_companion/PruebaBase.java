/*
 * Base for the app's Robolectric tests. Before each test it resets both Bluetooth device objects,
 * the geocoder addresses and the account properties, so every test starts from the same state.
 * After each test it shuts the activity down. Subclasses call iniciar or iniciarComoAdmin first,
 * because activity, texto and the connect helpers all need the started activity.
 */
package com.brirorel.brirorel_companion;

import android.widget.TextView;

import com.brirorel.simulador.DispositivoSimulado;
import com.brirorel.simulador.ShadowGeocodificador;
import com.brirorel.simulador.Telefono;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import static com.brirorel.simulador.DispositivoSimulado.CAUDALIMETRO;
import static com.brirorel.simulador.DispositivoSimulado.IMPRESORA;

/** Starts each test with the stand-ins reset and a plain account; closes the app after it. */
@RunWith(RobolectricTestRunner.class)
public abstract class PruebaBase {

    protected ActivityController<MainActivity> controlador;
    protected MainActivity activity;

    @Before
    public void reiniciar() {
        DispositivoSimulado.reiniciarTodos();
        ShadowGeocodificador.olvidarTodas();
        // With these cleared, FirebaseAuth falls back to its plain default account, so only a test
        // that sets them itself sees another account.
        System.clearProperty("cuenta.email");
        System.clearProperty("cuenta.nombre");
        System.clearProperty("cuenta.foto");
    }

    @After
    public void cerrar() {
        // A test that has already finished and destroyed the activity is skipped here, so its
        // controller is not driven through destroy a second time.
        if (controlador != null && !activity.isFinishing()) controlador.pause().stop().destroy();
    }

    protected MainActivity iniciar() {
        controlador = Telefono.iniciar();
        activity = controlador.get();
        return activity;
    }

    protected void iniciarComoAdmin() {
        // The property is set before iniciar, so the activity starts with this account instead of
        // the default one.
        System.setProperty("cuenta.email", "dev1@mail.example");
        iniciar();
    }

    protected void conectarCaudalimetro() {
        Telefono.conectar(activity, R.id.conexion_caudalimetro, CAUDALIMETRO);
    }

    protected void conectarImpresora() {
        Telefono.conectar(activity, R.id.conexion_impresora, IMPRESORA);
    }

    protected String texto(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    protected static String ultimoToast() {
        return ShadowToast.getTextOfLatestToast();
    }
}
