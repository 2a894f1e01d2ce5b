/*
 * Checks the Ajustes section on the activity set up by iniciar. The GPS checkboxes keep their
 * state when the section is reopened, and the GPS tab follows them. A plain account shows its
 * profile and no crash button, an admin account sees the crash button throw, and signing out
 * finishes the activity.
 */
package com.brirorel.brirorel_companion;

import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.brirorel.brirorel_companion.utils.Exceptions.BrirorelCrashTestDummyException;
import com.brirorel.simulador.Telefono;
import com.google.android.gms.common.SignInButton;
import com.google.firebase.auth.FirebaseAuth;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

public class AjustesTest extends PruebaBase {

    @Test
    public void theGpsSwitchesAreKept() {
        iniciar();
        Telefono.abrirSeccion(activity, "Ajustes");
        assertTrue(casilla(R.id.ajustes_cb_gps_on).isChecked());
        casilla(R.id.ajustes_cb_gps_on).setChecked(false);
        casilla(R.id.ajustes_cb_gps_print).setChecked(false);
        // Reopening replaces the fragment with a new one, because mostrarSeccion always builds a
        // fresh instance, so the unchecked boxes must come from stored state.
        Telefono.abrirSeccion(activity, "Ajustes");
        assertFalse(casilla(R.id.ajustes_cb_gps_on).isChecked());
        assertFalse(casilla(R.id.ajustes_cb_gps_print).isChecked());
        // The GPS tab is not the current one when the section opens, so it is selected by tag.
        Telefono.abrirSeccion(activity, "Imprimir recibo");
        ((android.widget.TabHost) activity.getSupportFragmentManager().findFragmentById(R.id.content_frame).getView()).setCurrentTabByTag("TabGPS");
        // The tab's content is built after the switch, so the test waits for its checkbox to exist
        // before reading it.
        Telefono.esperar(() -> activity.findViewById(R.id.tab_gps_cb_gps_enabled) != null);
        // The tab's enabled box follows the setting turned off in Ajustes.
        assertFalse(casilla(R.id.tab_gps_cb_gps_enabled).isChecked());
    }

    @Test
    public void aPlainAccountIsNoAdminAndHasNoCrashButton() {
        iniciar();
        Telefono.abrirSeccion(activity, "Ajustes");
        assertEquals("Operador", texto(R.id.tv_ajustes_nombre_usuario));
        assertEquals("operador@mail.example", texto(R.id.tv_ajustes_email));
        assertEquals("NO", texto(R.id.tv_ajustes_es_admin));
        // For a plain account the crash button is GONE, not merely invisible.
        assertEquals(View.GONE, activity.findViewById(R.id.btn_ajustes_crash).getVisibility());
        ImageView foto = (ImageView) activity.findViewById(R.id.iv_ajustes_imagen_perfil);
        // The profile picture shows up later than the rest of the screen, so it is polled for.
        Telefono.esperar(() -> foto.getDrawable() != null);
    }

    @Test
    public void aDeveloperSeesSiAndTheCrashButton() {
        iniciarComoAdmin();
        Telefono.abrirSeccion(activity, "Ajustes");
        assertEquals("SI", texto(R.id.tv_ajustes_es_admin));
        View crash = activity.findViewById(R.id.btn_ajustes_crash);
        assertEquals(View.VISIBLE, crash.getVisibility());
        try {
            crash.performClick();
            // Reached only if the click does not throw, which fails the test.
            fail();
        } catch (BrirorelCrashTestDummyException esperada) {
            assertEquals("CRASH button pressed!", esperada.getMessage());
        }
    }

    @Test
    public void signingOutClosesTheApp() {
        iniciar();
        Telefono.abrirSeccion(activity, "Ajustes");
        SignInButton boton = (SignInButton) activity.findViewById(R.id.btn_ajustes_google_sign_in_);
        // The sign-in button's first child carries the label and takes the click.
        assertEquals("CERRAR SESION Y SALIR", ((TextView) boton.getChildAt(0)).getText().toString());
        boton.getChildAt(0).performClick();
        // Both effects are checked: the activity is finishing and Firebase has no current user.
        assertTrue(activity.isFinishing());
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
    }

    private CheckBox casilla(int id) {
        return (CheckBox) activity.findViewById(id);
    }
}
