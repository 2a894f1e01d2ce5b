package com.brirorel.simulador;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.widget.ListView;

import com.brirorel.brirorel_companion.MainActivity;
import com.brirorel.brirorel_companion.R;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.concurrent.Callable;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part on the stand-in phone that Robolectric provides: it starts MainActivity as a
 * launcher would, does what a user's finger does (toolbar icon, drawer entry, a device in the
 * connection dialog), waits for the app's background work, and tells what the screen shows.
 */
public class Telefono {

    /** Starts MainActivity with the app's permissions granted, as after the first start. */
    public static ActivityController<MainActivity> iniciar() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ActivityController<MainActivity> controlador = Robolectric.buildActivity(MainActivity.class).setup();
        esperar(() -> true);
        return controlador;
    }

    /** Lets the phone's time pass until condicion holds, for at most 10 s of background work. */
    public static void esperar(Callable<Boolean> condicion) {
        long limite = System.currentTimeMillis() + 10000;
        try {
            while (true) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
                if (condicion.call()) return;
                if (System.currentTimeMillis() > limite) throw new AssertionError("la app no termino a tiempo");
                Thread.sleep(20);
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** Taps the toolbar icon, then the stand-in's line in the connection dialog, and waits. */
    public static void conectar(Activity activity, int icono, DispositivoSimulado simulado) {
        Menu menu = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
        menu.performIdentifierAction(icono, 0);
        esperar(() -> true);
        Dialog dialogo = ShadowDialog.getLatestDialog();
        ListView lista = (ListView) dialogo.findViewById(R.id.lv_dialog_conexion);
        for (int i = 0; i < lista.getCount(); i++) {
            if (lista.getItemAtPosition(i).toString().endsWith(simulado.direccion)) {
                shadowOf(lista).performItemClick(i);
            }
        }
        esperar(() -> !dialogo.isShowing() || ShadowDialog.getLatestDialog() != dialogo);
        esperar(() -> !ShadowDialog.getLatestDialog().isShowing());
    }

    /** Opens the drawer and taps the entry with that title. */
    public static void abrirSeccion(Activity activity, String titulo) {
        ListView drawer = (ListView) activity.findViewById(R.id.lv_drawer);
        for (int i = 0; i < drawer.getCount(); i++) {
            if (drawer.getItemAtPosition(i).equals(titulo)) shadowOf(drawer).performItemClick(i);
        }
        esperar(() -> true);
    }

    /** What the screen shows: title, toolbar icons, drawer entries and the section shown. */
    public static String pantalla(FragmentActivity activity) {
        Toolbar toolbar = (Toolbar) activity.findViewById(R.id.toolbar);
        StringBuilder texto = new StringBuilder("Titulo: " + toolbar.getTitle() + "\nBarra:");
        Menu menu = toolbar.getMenu();
        for (int i = 0; i < menu.size(); i++) {
            Drawable icono = menu.getItem(i).getIcon();
            texto.append(" [").append(menu.getItem(i).getTitle()).append(": ")
                    .append(activity.getResources().getResourceEntryName(shadowOf(icono).getCreatedFromResId())).append("]");
        }
        texto.append("\nMenu lateral:");
        ListView drawer = (ListView) activity.findViewById(R.id.lv_drawer);
        for (int i = 0; i < drawer.getCount(); i++) texto.append(" [").append(drawer.getItemAtPosition(i)).append("]");
        Fragment seccion = activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        texto.append("\nSeccion: ").append(seccion == null ? "ninguna" : seccion.getClass().getSimpleName());
        return texto.toString();
    }
}
