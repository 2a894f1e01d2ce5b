/*
 * Hosts the app's one screen: a toolbar with a connection item per Bluetooth device, a side drawer
 * listing the sections the signed-in user may open, and the chosen section's fragment in
 * content_frame. onCreate builds the toolbar and drawer, starts the Utils and BluetoothUtils
 * helpers, asks for location and storage permissions, then shows the receipt section. Drawer
 * clicks and relanzarFragment both go through mostrarSeccion, which swaps in a new fragment and
 * records its title. The activity also keeps the 8×2 ticket table that the tab fragments write and
 * read through InterfacePrueba.
 */
package com.brirorel.brirorel_companion;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.brirorel.brirorel_companion.ticket.ImprimirRecibo;
import com.brirorel.brirorel_companion.ticket.InterfacePrueba;
import com.brirorel.brirorel_companion.ticket.TabAdmin;
import com.brirorel.brirorel_companion.ticket.TabGps;
import com.brirorel.brirorel_companion.ticket.TabOperador;
import com.brirorel.brirorel_companion.utils.Utils;
import com.brirorel.brirorel_companion.utils.bluetooth.BluetoothUtils;
import com.google.firebase.auth.FirebaseAuth;

import java.util.ArrayList;
import java.util.List;

/**
 * Pantalla principal: la barra con los dos dispositivos, el menu lateral con las secciones y la
 * seccion elegida en content_frame. Guarda los datos del ticket que comparten las pestanas.
 */
public class MainActivity extends AppCompatActivity implements InterfacePrueba,
        VerActividad.OnFragmentInteractionListener, VerLog.OnFragmentInteractionListener,
        Chat.OnFragmentInteractionListener, ConfiguracionUsuarioFragment.OnFragmentInteractionListener,
        ConfiguracionAdminFragment.OnFragmentInteractionListener, Ajustes.OnFragmentInteractionListener,
        AyudaYComentarios.OnFragmentInteractionListener, TabOperador.OnFragmentInteractionListener,
        TabAdmin.OnFragmentInteractionListener, TabGps.OnFragmentInteractionListener {

    // Campos 1 a 8 del ticket; la columna 1 guarda la variante incompleta (lo que escribe el operador).
    private final String[][] datosTicket = new String[8][2];

    private Toolbar toolbar;
    private DrawerLayout drawerLayout;
    /**
     * String-resource ids of the drawer entries in display order; entry i is the title at list
     * position i, which is how a click position is turned back into a section.
     */
    private final List<Integer> secciones = new ArrayList<>();
    /**
     * Title id of the section on screen, kept so relanzarFragment can rebuild it.
     */
    private int seccionActual;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        toolbar = findViewById(R.id.toolbar);
        // The menu is inflated here, so both items exist before Utils.setEstadoDeConexion.
        toolbar.inflateMenu(R.menu.menu_main);
        toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // Any item other than the flowmeter one opens the printer's dialog.
                if (item.getItemId() == R.id.conexion_caudalimetro) {
                    BluetoothUtils.mostrarDialogConexion(BluetoothUtils.getCaudalimetro().getNombre());
                } else {
                    BluetoothUtils.mostrarDialogConexion(BluetoothUtils.getImpresora().getNombre());
                }
                return true;
            }
        });

        drawerLayout = findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar,
                R.string.drawer_abierto, R.string.drawer_cerrado);
        drawerLayout.addDrawerListener(toggle);
        // syncState makes the drawer icon match the drawer's current open or closed state.
        toggle.syncState();

        // Needs a signed-in Firebase user: getCurrentUser() is dereferenced without a check.
        boolean admin = Utils.isAdmin(FirebaseAuth.getInstance().getCurrentUser().getEmail());
        List<String> titulos = new ArrayList<>();
        for (int titulo : new int[]{R.string.ver_actividad_item, R.string.imprimir_recibo_item,
                R.string.log_item, R.string.chat_item, R.string.configuracion_usuario_item,
                R.string.configuracion_admin_item, R.string.ajustes_item, R.string.ayuda_y_comentarios_item}) {
            // Non-admins skip the admin entry in both lists, so the lists keep the same length and
            // order; e.g. a non-admin gets 7 entries and position 5 maps to ajustes_item.
            if (titulo == R.string.configuracion_admin_item && !admin) continue;
            secciones.add(titulo);
            titulos.add(getString(titulo));
        }
        ListView lista = findViewById(R.id.lv_drawer);
        lista.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, titulos));
        lista.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                mostrarSeccion(secciones.get(position));
                drawerLayout.closeDrawer(GravityCompat.START);
            }
        });

        Utils.inicializar(this, getSupportFragmentManager(), toolbar);
        BluetoothUtils.inicializar(this, getSupportFragmentManager());
        // GPS is asked for at once when the permissions are there, else once they are answered.
        String[] permisos = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE};
        boolean concedidos = true;
        for (String permiso : permisos) {
            // &= keeps the flag true only if every permission is granted; one denial sends the
            // request for both.
            concedidos &= ContextCompat.checkSelfPermission(this, permiso) == PackageManager.PERMISSION_GRANTED;
        }
        if (concedidos) Utils.habilitarGps();
        else ActivityCompat.requestPermissions(this, permisos, 0);

        // The receipt section is also what mostrarSeccion falls back to.
        mostrarSeccion(R.string.imprimir_recibo_item);
    }

    /**
     * Always builds a new fragment instance; any title without its own case, imprimir_recibo_item
     * included, gets ImprimirRecibo.
     */
    private void mostrarSeccion(int titulo) {
        Fragment seccion;
        switch (titulo) {
            case R.string.ver_actividad_item: seccion = new VerActividad(); break;
            case R.string.log_item: seccion = new VerLog(); break;
            case R.string.chat_item: seccion = new Chat(); break;
            case R.string.configuracion_usuario_item: seccion = new ConfiguracionUsuarioFragment(); break;
            case R.string.configuracion_admin_item: seccion = new ConfiguracionAdminFragment(); break;
            case R.string.ajustes_item: seccion = new Ajustes(); break;
            case R.string.ayuda_y_comentarios_item: seccion = new AyudaYComentarios(); break;
            default: seccion = new ImprimirRecibo(); break;
        }
        seccionActual = titulo;
        // setTitle(int) ends in onTitleChanged below, which copies the text onto the toolbar.
        setTitle(titulo);
        // commitAllowingStateLoss lets the swap go through even after the state has been saved,
        // though a swap made then is not kept in that saved state.
        getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, seccion).commitAllowingStateLoss();
    }

    @Override
    protected void onTitleChanged(CharSequence title, int color) {
        super.onTitleChanged(title, color);
        // No setSupportActionBar call is made here, so the toolbar text is updated by hand
        // whenever the activity title changes.
        toolbar.setTitle(title);
    }

    public void abrirDrawer() {
        drawerLayout.openDrawer(GravityCompat.START);
    }

    public void relanzarFragment() {
        // Replaces the current section with a fresh instance of the same class.
        mostrarSeccion(seccionActual);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Paired with unregister in onPause, so BluetoothUtils stays registered only while the
        // activity is in the foreground.
        BluetoothUtils.register();
    }

    @Override
    protected void onPause() {
        // Unregistered before super.onPause, the reverse of the order used in onResume.
        BluetoothUtils.unregister();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // GPS is turned off only when the activity is destroyed, not on pause.
        Utils.deshabilitarGps();
        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Called whatever the user answered; the grant results are not read.
        Utils.habilitarGps();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        BluetoothUtils.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void publicarDatosTicket(int idTicket, boolean incompleto, String datosTicket) {
        // idTicket runs from 1 to 8 and column 1 holds the incomplete variant; e.g.
        // publicarDatosTicket(8, true, "0001") stores into datosTicket[7][1]. An id outside 1..8
        // throws ArrayIndexOutOfBoundsException.
        this.datosTicket[idTicket - 1][incompleto ? 1 : 0] = datosTicket;
    }

    @Override
    public String adquirirDatosTicket(int idTicket, boolean incompleto) {
        String dato = datosTicket[idTicket - 1][incompleto ? 1 : 0];
        // Slots never published are null and come back as the empty string.
        return dato == null ? "" : dato;
    }

    @Override
    public void cerrarSesionSalir() {
        // Signs out before finishing, so afterwards FirebaseAuth reports no current user.
        FirebaseAuth.getInstance().signOut();
        finish();
    }

    @Override
    public void onFragmentInteraction(Uri uri) {
    }
}
