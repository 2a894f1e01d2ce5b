/*
 * Shows the phone's clock beside the clock of the device returned by
 * BluetoothUtils.getCaudalimetro(), and lets the user copy the phone's time onto that device.
 * While the fragment is resumed, a background loop formats the phone time once a second and shows
 * it in tv_fecha_android. On each tick it also sends the "FM+TIME" query through enviar, whose
 * reply replaces tv_fecha. onResume starts that loop and onPause cancels it. The sync button runs
 * sincronizarFecha, which sends six set commands and then queries the device once more.
 */
package com.brirorel.brirorel_companion;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.brirorel.brirorel_companion.utils.Exceptions.BrirorelException;
import com.brirorel.brirorel_companion.utils.bluetooth.BluetoothUtils;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class ConfiguracionUsuarioFragment extends Fragment {

    public static final String TAG = "ConfigUsuarioFragment";

    private OnFragmentInteractionListener mListener;

    private TextView tv_fecha_android;
    private TextView tv_fecha;
    private Button btn_sincronizar;
    /**
     * Holds the running clock loop so onPause can cancel it; onResume replaces it with a new task
     * each time.
     */
    private AsyncTask actualizadorFechaAndroid;
    private SharedPreferences configCaudalimetro;

    public interface OnFragmentInteractionListener {

        void onFragmentInteraction(Uri uri);
    }

    public ConfiguracionUsuarioFragment() {
        // Required empty public constructor
    }



    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment


        View rootView = inflater.inflate(R.layout.fragment_configuracion_usuario, container, false);

        tv_fecha_android = rootView.findViewById(R.id.configuracion_usuario_tv_fecha_android);
        tv_fecha_android.setText("");

        // Shows the device's time, set first from preferences and then from each reply in enviar.
        tv_fecha = rootView.findViewById(R.id.textView4);

        btn_sincronizar = rootView.findViewById(R.id.btn_sincronizar);
        btn_sincronizar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sincronizarFecha();
            }
        });

        // The value stored under "time" is only the initial text, empty if nothing was stored;
        // this fragment reads it but never writes it.
        configCaudalimetro = getActivity().getSharedPreferences("configCaudalimetro",Context.MODE_PRIVATE);
        tv_fecha.setText(configCaudalimetro.getString("time",""));

        return rootView;
    }

    private void obtenerFechaAndroid(){
        actualizadorFechaAndroid = new AsyncTask<Object, String, Void>() {

            // One buffer is reused across passes and emptied after each publish.
            private StringBuilder fecha = new StringBuilder();

            @Override
            protected Void doInBackground(Object... params) {
                // The cancelled flag set by onPause is checked only here, once per pass.
                while (!isCancelled()) {

                    Calendar calendar = Calendar.getInstance();

                    // The pieces build "HH:mm:ss dd/MM/yyyy"; at 14:03:09 the text starts with
                    // "14:03:09 " and the year has four digits.
                    SimpleDateFormat sdf = new SimpleDateFormat("HH", Locale.getDefault());
                    fecha.append(sdf.format(calendar.getTime()));

                    sdf = new SimpleDateFormat("mm", Locale.getDefault());
                    fecha.append(":" + sdf.format(calendar.getTime()) + ":");

                    sdf = new SimpleDateFormat("ss", Locale.getDefault());
                    fecha.append(sdf.format(calendar.getTime()));

                    fecha.append(" ");

                    sdf = new SimpleDateFormat("dd", Locale.getDefault());
                    fecha.append(sdf.format(calendar.getTime()) + "/");

                    sdf = new SimpleDateFormat("MM", Locale.getDefault());
                    fecha.append(sdf.format(calendar.getTime()) + "/");

                    sdf = new SimpleDateFormat("yyyy", Locale.getDefault());
                    fecha.append(sdf.format(calendar.getTime()));
                    publishProgress(fecha.toString());

                    // Sets the one-second refresh period; cancellation can take up to this long to
                    // end the loop.
                    SystemClock.sleep(1000);

                    fecha.delete(0,fecha.length());
                }
                return null;
            }

            @Override
            protected void onProgressUpdate(String... values) {
                // Runs on the UI thread. Because AsyncTask skips progress updates after cancel,
                // neither the label update nor the device query happens once onPause has run.
                tv_fecha_android.setText(values[0]);
                //Pido la hora al dispositivo BT
                enviar("FM+TIME\n");
            }
            @Override
            protected void onPostExecute(Void aVoid) {
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    /**
     * Sends one command and shows the device's reply in tv_fecha. Each call starts its own task on
     * the shared thread pool, so calls from the clock loop and from sincronizarFecha can overlap.
     */
    public void enviar(final String mensaje){

        new AsyncTask<Object,Void,Void>(){

            private String recibido ;

            @Override
            protected Void doInBackground(Object... params) {
                try {
                    Log.e(TAG,"Enviando:"+mensaje);
                    recibido = BluetoothUtils.getCaudalimetro().enviar(mensaje,1500);
                } catch (BrirorelException e) {
                    e.printStackTrace();
                    // On a failed exchange the device link is flushed so leftover data does not
                    // mix into the next reply; recibido stays null, so the label keeps its old
                    // text.
                    BluetoothUtils.getCaudalimetro().flushAll();
                    Log.e(TAG,"FlushAll()");
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                if(recibido != null){
                    // Strips every newline, so a reply ending in "\n" shows as a single line.
                    recibido = recibido.replaceAll(String.valueOf('\n'),"");
                    Log.e(TAG,"recibido: "+ recibido);
                    tv_fecha.setText(recibido);
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }


    @Override
    public void onPause() {
        if(actualizadorFechaAndroid != null){
            // Cancelling here pairs with the new loop started in onResume, so only one loop runs
            // at a time.
            actualizadorFechaAndroid.cancel(true);
        }
        Log.e("Fechayhora","destruido");
        super.onPause();
    }

    /**
     * Sends the phone's current time to the device as six commands, seconds first and year last,
     * e.g. "FM+SEC=07\n". The commands go out in the background, up to 1000 ms each, so the
     * screen does not freeze while the device answers.
     */
    public void sincronizarFecha(){
        Calendar calendar = Calendar.getInstance();

        SimpleDateFormat sdf;

        // Filled in the same order as FM_TIME: seconds, minutes, hours, day, month, year. The year
        // uses "yy", so only its last two digits are sent.
        final String[] fechayhora = new String[6];

        sdf = new SimpleDateFormat("ss", Locale.getDefault());
        fechayhora[0] = sdf.format(calendar.getTime());

        sdf = new SimpleDateFormat("mm", Locale.getDefault());
        fechayhora[1] = sdf.format(calendar.getTime());

        sdf = new SimpleDateFormat("HH", Locale.getDefault());
        fechayhora[2] = sdf.format(calendar.getTime());

        sdf = new SimpleDateFormat("dd", Locale.getDefault());
        fechayhora[3] = sdf.format(calendar.getTime());

        sdf = new SimpleDateFormat("MM", Locale.getDefault());
        fechayhora[4] = sdf.format(calendar.getTime());

        sdf = new SimpleDateFormat("yy", Locale.getDefault());
        fechayhora[5] = sdf.format(calendar.getTime());

        final String[] FM_TIME = {"FM+SEC=","FM+MIN=","FM+HOUR=","FM+DAY=","FM+MON=","FM+YEAR="};
        // Captured when the button is pressed, so the toast can use it once the background work
        // ends.
        final Context contexto = getActivity();

        new AsyncTask<Object, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Object... params) {
                try {

                    for(int i = 0; i < 6; i++){
                        // For example, at 7 seconds past the minute the first command is
                        // "FM+SEC=07\n".
                        String mensaje_enviado  = FM_TIME[i] + fechayhora[i] + "\n" ;
                        Log.d("FechaYHora","mensaje enviado: "+mensaje_enviado);
                        BluetoothUtils.getCaudalimetro().enviar(mensaje_enviado,1000);
                    }
                    return true;

                } catch (BrirorelException e) {
                    Log.e(TAG,"Fecha y hora no sincronizada");
                    return false;
                }
            }

            @Override
            protected void onPostExecute(Boolean sincronizada) {
                // A toast appears only when all six commands were sent without an exception.
                if (sincronizada)
                    Toast.makeText(contexto,"Fecha y hora sincronizada con exito!",Toast.LENGTH_LONG).show();

                // The device is queried whatever the outcome, so tv_fecha shows what the device
                // now holds.
                enviar("FM+TIME\n");
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Restarts the clock loop that onPause cancelled, then reports this screen name to
        // Firebase Analytics.
        obtenerFechaAndroid();

        FirebaseAnalytics analytics = FirebaseAnalytics.getInstance(getContext());
        analytics.setCurrentScreen(getActivity(), "ConfigUsuarioFragment", null);
    }
}
