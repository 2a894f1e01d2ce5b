/*
 * Checks MainActivity's screen and drawer. A plain account sees both devices offline, seven drawer
 * entries and the receipt section without the admin tab. An admin gets all eight entries, and each
 * one opens its fragment class and sets the title. Also checks that both variants of a ticket
 * field are stored apart.
 */
package com.brirorel.brirorel_companion;

import android.support.v4.app.Fragment;
import android.widget.ListView;
import android.widget.TabHost;

import com.brirorel.brirorel_companion.ticket.ImprimirRecibo;
import com.brirorel.brirorel_companion.ticket.TabAdmin;
import com.brirorel.brirorel_companion.ticket.TabGps;
import com.brirorel.brirorel_companion.ticket.TabOperador;
import com.brirorel.simulador.Telefono;

import org.junit.Test;

import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MainActivityTest extends PruebaBase {

    /**
     * Admin drawer order; it must follow the title array in MainActivity.onCreate, since entry i
     * is compared with element i.
     */
    private static final List<Class<?>> SECCIONES_ADMIN = Arrays.<Class<?>>asList(VerActividad.class,
            ImprimirRecibo.class, VerLog.class, Chat.class, ConfiguracionUsuarioFragment.class,
            ConfiguracionAdminFragment.class, Ajustes.class, AyudaYComentarios.class);

    @Test
    public void startShowsToolbarDrawerAndTicketScreen() {
        iniciar();
        String pantalla = Telefono.pantalla(activity);
        assertTrue(pantalla, pantalla.contains("Barra: [Caudalimetro: caudalimetrooffline] [Impresora: impresoraoffline]"));
        // A plain account's drawer has 7 entries, with Configuracion admin left out.
        assertTrue(pantalla, pantalla.contains("Menu lateral: [Ver actividad] [Imprimir recibo] [Ver log] [Chat] "
                + "[Configuracion usuario] [Ajustes] [Ayuda y comentarios]"));
        assertTrue(pantalla, pantalla.contains("Seccion: ImprimirRecibo"));
        // The admin tab is absent for a plain account while the other two tabs exist.
        assertNull(pestana(TabAdmin.TAG));
        assertNotNull(pestana(TabOperador.TAG));
        assertNotNull(pestana(TabGps.TAG));
    }

    @Test
    public void adminSeesEveryEntryAndEachShowsItsSection() {
        iniciarComoAdmin();
        ListView drawer = (ListView) activity.findViewById(R.id.lv_drawer);
        // An admin gets all 8 entries.
        assertEquals(SECCIONES_ADMIN.size(), drawer.getCount());
        for (int i = 0; i < drawer.getCount(); i++) {
            String titulo = (String) drawer.getItemAtPosition(i);
            Telefono.abrirSeccion(activity, titulo);
            // Each entry opens the matching fragment class and becomes the activity title.
            assertEquals(titulo, SECCIONES_ADMIN.get(i), seccion().getClass());
            assertEquals(titulo, activity.getTitle().toString());
        }
        Telefono.abrirSeccion(activity, "Imprimir recibo");
        // With admin rights the receipt section also gets the admin tab.
        assertNotNull(pestana(TabAdmin.TAG));
    }

    @Test
    public void ticketFieldsKeepBothVariants() {
        iniciar();
        // A field never published reads as the empty string.
        assertEquals("", activity.adquirirDatosTicket(3, false));
        activity.publicarDatosTicket(8, false, "Remito:");
        activity.publicarDatosTicket(8, true, "0001");
        // The complete and incomplete variants of one field are kept apart.
        assertEquals("Remito:", activity.adquirirDatosTicket(8, false));
        assertEquals("0001", activity.adquirirDatosTicket(8, true));
        assertFalse(activity.isFinishing());
    }

    private TabHost.TabSpec pestana(String tag) {
        // Robolectric's shadow looks a tab up by tag and returns null when none was added with
        // that tag.
        return shadowOf((TabHost) seccion().getView()).getSpecByTag(tag);
    }

    private Fragment seccion() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }
}
