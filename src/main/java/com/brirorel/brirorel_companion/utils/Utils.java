/*
 * Static helpers shared across the app's screens: role checks by email, background mail sending,
 * toolbar connection icons, stored GPS settings, location tracking and bitmap downsampling.
 * inicializar must run before any method that uses the stored activity, toolbar, preferences, GPS
 * holder or location manager, because those static fields stay null until then. Location data
 * flows from habilitarGps, which registers MyLocationListener, into one shared GPS object.
 * Coordinates are written on each update, setLocation fills in the street address later on a
 * worker thread, and callers read both through getGps.
 */
package com.brirorel.brirorel_companion.utils;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.brirorel.brirorel_companion.R;
import com.brirorel.brirorel_companion.utils.bluetooth.Caudalimetro;
import com.brirorel.brirorel_companion.utils.bluetooth.Dispositivo;
import com.brirorel.brirorel_companion.utils.bluetooth.Impresora;
import com.brirorel.brirorel_companion.utils.mail.GMailSender;
import com.google.android.gms.common.SignInButton;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

public class Utils {

    public static final String TAG = "Utils";

    public static final String NOMBRE_ARCHIVO_AJUSTES = "ajustes";
    public static final String TAG_AJUSTES_GPS_OBLIGATORIO = "gps";
    public static final String TAG_AJUSTES_GPS_IMPRESO = "gpsPrinted";

    private static Activity activity;
    private static Toolbar toolbar;
    public static FragmentManager fragmentManager;

    /**
     * Replaces all the static references at once. Calling it again rebuilds the GPS holder, which
     * discards any coordinates and address gathered so far. It also replaces mlocListener, so a
     * later deshabilitarGps removes only the new listener.
     */
    public static void inicializar(Activity activityNueva, FragmentManager fragmentManagerSuplente, Toolbar toolbarNuevo) {
        activity = activityNueva;
        fragmentManager = fragmentManagerSuplente;
        toolbar = toolbarNuevo;

        ajustes = activity.getSharedPreferences(NOMBRE_ARCHIVO_AJUSTES, Context.MODE_PRIVATE);

        gps = new GPS();

        mlocManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        mlocListener = new MyLocationListener();
    }

    private static SharedPreferences ajustes;

    /**
     * Defaults to true when the key has never been written, so GPS counts as required until false
     * is stored.
     */
    public static boolean isGpsMandatory() {
        return ajustes.getBoolean(TAG_AJUSTES_GPS_OBLIGATORIO, true);
    }

    public static void setGpsMandatory(boolean obligatorio) {
        SharedPreferences.Editor editor = ajustes.edit();
        editor.putBoolean(TAG_AJUSTES_GPS_OBLIGATORIO, obligatorio);
        // commit writes synchronously on the calling thread before returning.
        editor.commit();
    }

    /**
     * Also defaults to true when the key has never been written.
     */
    public static boolean isGpsPrinted() {
        return ajustes.getBoolean(TAG_AJUSTES_GPS_IMPRESO, true);
    }

    public static void setGpsPrinted(boolean imprimible) {
        SharedPreferences.Editor editor = ajustes.edit();
        editor.putBoolean(TAG_AJUSTES_GPS_IMPRESO, imprimible);
        editor.commit();
    }

    public static boolean isAdmin(String email) {
        for (String admin : Protocolo.admins) {
            // Null entries are skipped, and a null email never matches.
            if (admin != null && admin.equals(email)) return true;
        }
        return false;
    }

    public static boolean isDeveloper(String email) {
        for (String developer : Protocolo.developers) {
            if (developer != null && developer.equals(email)) return true;
        }
        return false;
    }

    /**
     * Returns at once and sends the mail on AsyncTask's thread pool instead of the default serial
     * executor, so several sends can overlap. The caller gets no result, because any exception
     * from sendMail is only logged.
     */
    public static void sendEmail(final String nombre, final String origen, final String destino, final String contenido, final String[] adjuntos) {
         new AsyncTask<Object, Void, Void>() {
            private GMailSender sender;

            @Override
            protected void onPreExecute() {
                // onPreExecute runs on the thread that calls executeOnExecutor, so the sender
                // exists before doInBackground starts.
                sender = new GMailSender("companion@mail.example", "YOUR_MAIL_PASSWORD");
            }

            @Override
            protected Void doInBackground(Object... arg) {
                try {
                    sender.sendMail("Meter App", "[" + nombre + "]:" + origen + "\n" + contenido, origen, destino, adjuntos);
                } catch (Exception e) {
                    Log.e("SendMail", e.getMessage(), e);
                }
                return null;
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Only Caudalimetro and Impresora instances change an icon. Any other Dispositivo, or null,
     * leaves the toolbar as it is. This needs the toolbar stored by inicializar, and its menu must
     * hold both items.
     */
    public static void setEstadoDeConexion(boolean connected, Dispositivo dispositivo) {

        if (dispositivo instanceof Caudalimetro) {
            if (connected)
                toolbar.getMenu().findItem(R.id.conexion_caudalimetro).setIcon(R.drawable.caudalimetroonline);
            else
                toolbar.getMenu().findItem(R.id.conexion_caudalimetro).setIcon(R.drawable.caudalimetrooffline);
        } else
        if (dispositivo instanceof Impresora) {
            if (connected)
                toolbar.getMenu().findItem(R.id.conexion_impresora).setIcon(R.drawable.impresoraonline);
            else
                toolbar.getMenu().findItem(R.id.conexion_impresora).setIcon(R.drawable.impresoraoffline);
        }
    }

    // Nuestra posicion GPS
    public static class GPS {
        /**
         * An empty string means the value has not been acquired yet, and each getter then returns
         * "NO ADQUIRIDA" instead.
         */
        private String latitud = "";
        private String longitud = "";
        private String direccion = "";

        public String getLatitud() {
            if (latitud.length() > 0)
                return latitud;
            else
                return "NO ADQUIRIDA";
        }

        public void setLatitud(String latitud) {
            this.latitud = latitud;
        }

        public String getLongitud() {
            if (longitud.length() > 0)
                return longitud;
            else
                return "NO ADQUIRIDA";
        }

        public void setLongitud(String longitud) {
            this.longitud = longitud;
        }

        public String getDireccion() {
            if (direccion.length() > 0)
                return direccion;
            else
                return "NO ADQUIRIDA";
        }

        public void setDireccion(String direccion) {
            this.direccion = direccion;
        }
    }

    /**
     * The single holder created by inicializar, written by the listener and setLocation and read
     * through getGps.
     */
    private static GPS gps;
    private static LocationManager mlocManager;
    private static MyLocationListener mlocListener;

    /**
     * Does nothing when GPS is not mandatory. If the provider is off, it shows the settings dialog
     * but still registers the listener, so updates can start once GPS is turned on. The request
     * asks for updates no more often than every 2000 ms or 10 metres.
     */
    public static void habilitarGps() {
        if (isGpsMandatory()) {
            if (!mlocManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                buildAlertMessageNoGps();
            }
            try {
                mlocManager.requestLocationUpdates( LocationManager.GPS_PROVIDER, 2000, 10, mlocListener);
            } catch (SecurityException e) {
                Log.e("PERMISSION_EXCEPTION", "PERMISSION_NOT_GRANTED");
            }
        }
    }

    // Stops the updates that habilitarGps asked for, when the activity goes away.
    public static void deshabilitarGps() {
        mlocManager.removeUpdates(mlocListener);
    }

    public static class MyLocationListener implements LocationListener {
        @Override
        public void onLocationChanged(final Location location) {
            // Coordinates are stored at once, so until the background lookup finishes,
            // getDireccion still shows the previous address or the placeholder.
            gps.setLatitud(String.valueOf(location.getLatitude()));
            gps.setLongitud(String.valueOf(location.getLongitude()));
            // The Geocoder blocks until it answers, so the address is looked up off the UI thread.
            AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
                @Override
                public void run() {
                    setLocation(location);
                }
            });
        }

        @Override
        public void onStatusChanged(String s, int i, Bundle bundle) {
        }

        @Override
        public void onProviderEnabled(String s) {
            // Uses the activity stored by inicializar.
            Toast.makeText(activity.getApplicationContext(), "GPS activado!", Toast.LENGTH_SHORT).show();
        }

        @Override
        public void onProviderDisabled(String s) {
        }
    }

    /**
     * Called off the UI thread because getFromLocation blocks. The lookup is skipped when either
     * coordinate is exactly 0.0. If no address comes back or an IOException occurs, the previous
     * address is kept. Otherwise only the first line of the first result is stored.
     */
    public static void setLocation(Location loc) {
        /*Obtener la direccion de la calle a partir de la latitud y la longitud*/
        if (loc.getLatitude() != 0.0 && loc.getLongitude() != 0.0) {
            try {
                Geocoder geocoder = new Geocoder(activity.getApplicationContext(), Locale.getDefault());
                List<Address> list = geocoder.getFromLocation(loc.getLatitude(), loc.getLongitude(), 1);
                if (!list.isEmpty()) {
                    Address dirCalle = list.get(0);
                    gps.setDireccion(dirCalle.getAddressLine(0));
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The dialog cannot be dismissed by back press or an outside touch, so the user must pick
     * "Si", which opens the system location settings, or "No", which closes it. It is shown on the
     * stored activity.
     */
    private static void buildAlertMessageNoGps() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setMessage("Su GPS se encuentra desactivado, desea activarlo?")
                .setCancelable(false)
                .setPositiveButton("Si", new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int id) {
                        activity.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                    }
                })
                .setNegativeButton("No", new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int id) {
                        dialog.cancel();
                    }
                });
        final AlertDialog alert = builder.create();
        alert.show();
    }

    public static GPS getGps() {
        return gps;
    }

    /* REDIMENSIONA LA IMAGEN */
    public static Bitmap decodeSampledBitmapFromResource(Resources res, int resId, int reqWidth, int reqHeight) {
        // Decodificar un mapa de bits con inJustDecodeBounds = true
        // para obtener solo las dimensiones de la imagen.
        final BitmapFactory.Options opciones = new BitmapFactory.Options();
        // This first pass only fills outWidth and outHeight, without allocating pixels.
        // inJustDecodeBounds must be set back to false before the second decode, or that decode
        // would return no bitmap either.
        opciones.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(res, resId, opciones);

        // Calcular inSampleSize
        opciones.inSampleSize = calculateInSampleSize(opciones, reqWidth, reqHeight);

        // Decodificar mapa de bits con inSampleSize establecido
        opciones.inJustDecodeBounds = false;
        return BitmapFactory.decodeResource(res, resId, opciones);
    }

    /**
     * Returns the largest power of two that keeps both halved dimensions above the request.
     * Example: a 2000x1500 image with a 400x300 request has halves of 1000x750. A sample size of 1
     * leaves 1000x750, both above the request, so it becomes 2. That leaves 500x375, still above,
     * so it becomes 4. That leaves 250 in width, no longer above 400, so the loop stops and
     * returns 4. The image then decodes to 500x375. An image already within the request returns 1.
     */
    public static int calculateInSampleSize(BitmapFactory.Options opciones, int reqWidth, int reqHeight) {
        // Raw height and width of image
        final int height = opciones.outHeight;
        final int width = opciones.outWidth;
        int inSampleSize = 1;

        if (height > reqHeight || width > reqWidth) {

            final int halfHeight = height / 2;
            final int halfWidth = width / 2;

            // Calcula el mayor inSampleSize que es un poder de 2 y mantiene la altura y el ancho
            // mayor do la altura solicitada y el ancho.
            while ((halfHeight / inSampleSize) > reqHeight
                    && (halfWidth / inSampleSize) > reqWidth) {
                inSampleSize *= 2;
            }
        }

        return inSampleSize;
    }

    /**
     * Only direct children are searched, and only the first TextView found is changed. If there is
     * none, the button keeps its text.
     */
    public static void setGooglePlusButtonText(SignInButton signInButton, String buttonText) {
        // Busca el TextView en el SignInButton y cambia su texto a buttonText.
        for (int i = 0; i < signInButton.getChildCount(); i++) {
            View v = signInButton.getChildAt(i);

            if (v instanceof TextView) {
                TextView tv = (TextView) v;
                tv.setText(buttonText);
                return;
            }
        }
    }
}
