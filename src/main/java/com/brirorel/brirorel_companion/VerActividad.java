/*
 * Fragment that shows live readings from the flowmeter returned by
 * BluetoothUtils.getCaudalimetro() and forwards keypad presses to it. onResume starts an
 * Actualizador AsyncTask on the thread pool, and onPause cancels it. The task keeps sending five
 * query commands in turn and passes each reply, with its index, to the UI thread. There the reply
 * is parsed as a float, shown in the matching TextView and stored on the flowmeter object, and the
 * unit labels are filled in from that object. The host activity must implement
 * OnFragmentInteractionListener, or onAttach throws.
 */
package com.brirorel.brirorel_companion;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.brirorel.brirorel_companion.utils.Exceptions.BrirorelComandoErroneoException;
import com.brirorel.brirorel_companion.utils.Exceptions.BrirorelException;
import com.brirorel.brirorel_companion.utils.Exceptions.BrirorelTimeOutException;
import com.brirorel.brirorel_companion.utils.Exceptions.FlowmeterOfflineException;
import com.brirorel.brirorel_companion.utils.bluetooth.BluetoothUtils;
import com.google.firebase.analytics.FirebaseAnalytics;

/**
 * Ver Actividad
 * En este fragmento se ven los datos instantáneos.
 * */

public class VerActividad extends Fragment {

    //TAG
    public static final String TAG = "Ver Actividad";

    private OnFragmentInteractionListener mListener;
    /**
     * Each value view has a unit view next to it, and both accumulated views (acm and acmC) show
     * the one unit read with getuAcm.
     */
    private TextView tv_acm, tv_acm_unidad, tv_rate, tv_rate_unidad, tv_acmC, tv_acmC_unidad, tv_ttl, tv_ttl_unidad, tv_temp, tv_temp_unidad;
    private ImageButton btn_esc, btn_enter, btn_up, btn_down;

    public VerActividad() {
    }


    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        final View view = inflater.inflate(R.layout.fragment_ver_actividad, container, false);
        // These lookups must happen before the task starts, because onPreExecute copies the
        // references into its arrays, and onCreateView runs before onResume.
        tv_acm = view.findViewById(R.id.tv_volumen);
        tv_acm_unidad = view.findViewById(R.id.tv_volumen_unidad);

        tv_acmC = view.findViewById(R.id.tv_volumenC);
        tv_acmC_unidad = view.findViewById(R.id.tv_volumenC_unidad);

        tv_ttl = view.findViewById(R.id.tv_volumenH);
        tv_ttl_unidad = view.findViewById(R.id.tv_volumenH_unidad);

        tv_rate = view.findViewById(R.id.tv_rate);
        tv_rate_unidad = view.findViewById(R.id.tv_rate_unidad);

        tv_temp = view.findViewById(R.id.tv_temperatura);
        tv_temp_unidad = view.findViewById(R.id.tv_temperatura_unidad);

        btn_down = view.findViewById(R.id.ver_actividad_ib_key_down);
        // Each keypad click sends one newline-terminated event line with a 300 ms wait; a failure
        // is only printed, so the screen gives no feedback.
        btn_down.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    BluetoothUtils.getCaudalimetro().enviar("FM+EVENT=10\n", 300);
                } catch (FlowmeterOfflineException e) {
                    e.printStackTrace();
                } catch (BrirorelTimeOutException e) {
                    e.printStackTrace();
                } catch (BrirorelComandoErroneoException e) {
                    e.printStackTrace();
                }
            }
        });
        btn_up = view.findViewById(R.id.ver_actividad_ib_key_up);
        btn_up.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    BluetoothUtils.getCaudalimetro().enviar("FM+EVENT=11\n", 300);
                } catch (FlowmeterOfflineException e) {
                    e.printStackTrace();
                } catch (BrirorelTimeOutException e) {
                    e.printStackTrace();
                } catch (BrirorelComandoErroneoException e) {
                    e.printStackTrace();
                }
            }
        });
        btn_enter = view.findViewById(R.id.ver_actividad_ib_key_enter);
        btn_enter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    BluetoothUtils.getCaudalimetro().enviar("FM+EVENT=12\n", 300);
                } catch (FlowmeterOfflineException e) {
                    e.printStackTrace();
                } catch (BrirorelTimeOutException e) {
                    e.printStackTrace();
                } catch (BrirorelComandoErroneoException e) {
                    e.printStackTrace();
                }
            }
        });
        // A long press on enter sends event 16 instead of 12, and returning true consumes the
        // press so the click listener does not also send 12.
        btn_enter.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                try {
                    BluetoothUtils.getCaudalimetro().enviar("FM+EVENT=16\n", 300);
                    Log.e("Ver Actividad", "long");
                } catch (FlowmeterOfflineException e) {
                    e.printStackTrace();
                } catch (BrirorelTimeOutException e) {
                    e.printStackTrace();
                } catch (BrirorelComandoErroneoException e) {
                    e.printStackTrace();
                }
                return true;
            }
        });

        btn_esc = view.findViewById(R.id.ver_actividad_ib_key_esc);
        btn_esc.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    BluetoothUtils.getCaudalimetro().enviar("FM+EVENT=13\n", 300);
                } catch (FlowmeterOfflineException e) {
                    e.printStackTrace();
                } catch (BrirorelTimeOutException e) {
                    e.printStackTrace();
                } catch (BrirorelComandoErroneoException e) {
                    e.printStackTrace();
                }
            }
        });
        // A long press on escape sends event 20 instead of 13, and returning true again keeps the
        // plain click from firing as well.
        btn_esc.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                try {
                    BluetoothUtils.getCaudalimetro().enviar("FM+EVENT=20\n", 300);
                    Log.e("Ver Actividad", "long");
                } catch (FlowmeterOfflineException e) {
                    e.printStackTrace();
                } catch (BrirorelTimeOutException e) {
                    e.printStackTrace();
                } catch (BrirorelComandoErroneoException e) {
                    e.printStackTrace();
                }
                return true;
            }
        });


        getActivity().setTitle(getString(R.string.ver_actividad_item));


        return view;
    }

    /**
     * Forwards the uri to the host only while it is attached; after onDetach the listener is null
     * and the call does nothing.
     */
    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The check fails fast at attach time if the host cannot receive interaction callbacks.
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
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity.
     */
    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }

    /**
     * Stays null until the first onResume; onPause relies on the fragment lifecycle calling
     * onResume before it.
     */
    private Actualizador actualizador = null;

    @Override
    public void onPause() {
        // Cancelling stops the loop only when the while condition is checked again, so the current
        // round can still finish; publishProgress does nothing once the task is cancelled, so
        // those late replies never reach the views.
        actualizador.cancel(true);
        Log.e("VerActividad", "onPause");
        super.onPause();
    }

    @Override
    public void onResume() {
        // A new task is built on every resume because an AsyncTask instance can be executed only
        // once, and the thread pool keeps it from waiting behind tasks on the default serial
        // executor.
        actualizador = new Actualizador();
        actualizador.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        super.onResume();
        FirebaseAnalytics.getInstance(this.getContext()).setCurrentScreen(this.getActivity(), "Ver Actividad", null);
        Log.e("VerActividad", "resumido");
    }


    /**
     * Read and set by both the task and getUnidades; once it is true, units are never read again
     * for this fragment instance, even after pause and resume.
     */
    private boolean unidadesActualizadas = false;


    /**
     * Este actualizador ejecuta el envio de mensajes y recpeción de estados del caudal
     */

    private class Actualizador extends AsyncTask<String, String, String> {
        private String recibido = null;
        /**
         * Parallel arrays: index i pairs command i with view i, and the same index travels through
         * publishProgress to pick the view and the setter.
         */
        private TextView[] textViews = new TextView[5];
        private String[] comandos = new String[5];

        private Float numF;

        @Override
        protected void onPreExecute() {

            // Runs on the UI thread before doInBackground, when the views from onCreateView
            // already exist.
            Log.e("VerActividad", "PreExecute");
            textViews[0] = tv_acm;
            comandos[0] = "FM+ACM\n";
            textViews[1] = tv_acmC;
            comandos[1] = "FM+ACMC\n";
            textViews[2] = tv_ttl;
            comandos[2] = "FM+TTL\n";
            textViews[3] = tv_rate;
            comandos[3] = "FM+RATE\n";
            textViews[4] = tv_temp;
            comandos[4] = "FM+TEMP\n";

        }

        @Override
        protected String doInBackground(String... params) {
            Log.d("VerActividad", "Execute");
            // Each pass of the while loop is one round of the five commands, in order from index 0
            // to 4.
            while (!isCancelled()) {
                for (int i = 0; i < 5; i++) {
                    recibido = null;
                    String comando = comandos[i];
                    try {
                        // Each command waits up to 2000 ms. Any BrirorelException breaks the for
                        // loop, and the while loop restarts at index 0 with no pause, so a command
                        // that keeps failing stops the later ones from being polled.
                        recibido = BluetoothUtils.getCaudalimetro().enviar(comando,  2000);
                    } catch (BrirorelException e) {
                        // Se reinicia la ronda de comandos
                        break;
                    }
                    Log.d("VerActividad", "mensaje enviado: " + comando);
                    // Newlines are removed so the reply can be parsed as a float, for example
                    // "12.5\n" becomes "12.5".
                    recibido = recibido.replaceAll(String.valueOf('\n'), "");
                    // The index is sent as a String because the task's progress type is String.
                    publishProgress(recibido, String.valueOf(i));
                    Log.d(TAG, "recibido=" + recibido);
                    // A 50 ms gap follows each command, so a full round takes at least 250 ms plus
                    // the reply times.
                    SystemClock.sleep(50);
                }
            }
            return "hola";
        }

        @Override
        protected void onProgressUpdate(String... valores) {

            // Reset to 0 so a reply that does not parse is shown and stored as 0.0 rather than as
            // the previous value; for example, "abc" gives "0.0".
            numF = 0f;

            // A null reply or one containing ERROR leaves the old text and the stored value
            // untouched, but the units check below still runs.
            if (valores[0] != null && !valores[0].contains("ERROR")) {
                try {
                    numF = Float.parseFloat(valores[0]);
                } catch (NumberFormatException nfe) {
                    Log.e(TAG, "Float invalido");
                }

                // The switch below writes the same text again; Float.toString and String.valueOf
                // give the same result, for example 12.5 becomes "12.5".
                textViews[Integer.parseInt(valores[1])].setText(numF.toString());

                // Maps the index to the flowmeter setter: 0 acm, 1 acmC, 2 ttl, 3 rate and 4 temp.
                switch (Integer.parseInt(valores[1])) {
                    case 0:
                        BluetoothUtils.getCaudalimetro().setAcm(numF);
                        textViews[0].setText(String.valueOf(numF));
                        break;

                    case 1:
                        BluetoothUtils.getCaudalimetro().setAcmC(numF);
                        textViews[1].setText(String.valueOf(numF));
                        break;
                    case 2:
                        BluetoothUtils.getCaudalimetro().setTtl(numF);
                        textViews[2].setText(String.valueOf(numF));
                        break;
                    case 3:
                        BluetoothUtils.getCaudalimetro().setRate(numF);
                        textViews[3].setText(String.valueOf(numF));
                        break;

                    case 4:
                        BluetoothUtils.getCaudalimetro().setTemp(numF);
                        textViews[4].setText(String.valueOf(numF));
                        break;

                }
            }
            // Unit lookup is retried on every progress update until all three units have been
            // found.
            if (!unidadesActualizadas) {
                getUnidades();
            }

        }

        @Override
        protected void onPostExecute(String s) {
            Log.e("VerActividad", "PostExecute");
        }

        @Override
        protected void onCancelled(String s) {
            Log.e("VerActividad", "cancelado");
        }
    }

    /**
     * Runs on the UI thread. A null unit means it has not been received yet and blocks the flag; a
     * unit containing ERROR is shown blank but still counts as received.
     */
    private void getUnidades() {
        if (!unidadesActualizadas) {
            boolean todoRecibido = true;
            String unidad = BluetoothUtils.getCaudalimetro().getuAcm();
            if (unidad != null) {
                unidad = unidad.contains("ERROR") ? "" : unidad;
                tv_acm_unidad.setText(unidad);
                tv_acmC_unidad.setText(unidad);
            } else {
                todoRecibido = false;
            }

            unidad = BluetoothUtils.getCaudalimetro().getuTtl();
            if (unidad != null) {
                unidad = unidad.contains("ERROR") ? "" : unidad;
                tv_ttl_unidad.setText(unidad);
            } else {
                todoRecibido = false;
            }
            unidad = BluetoothUtils.getCaudalimetro().getuRate();
            if (unidad != null) {
                unidad = unidad.contains("ERROR") ? "" : unidad;
                tv_rate_unidad.setText(unidad);
            } else {
                todoRecibido = false;
            }
            // The flag flips only when acm, ttl and rate units are all non-null, so a partial set
            // is retried on the next update.
            if (todoRecibido) {
                unidadesActualizadas = true;
            }
        }
    }


}
