/*
 * Shows a flowmeter's configuration, read over Bluetooth, and lets an admin change it. When the
 * view is built, the fragment wires every view and then starts obtenerTodo. obtenerTodo queries
 * the meter in the background and fills each field and switch, with the switch listeners detached
 * so the loaded values are not sent back to the meter. After that, each switch toggle sends its
 * "=1" or "=0" command at once, and tapping a numeric field opens mostrarDialog. The dialog checks
 * the entry against a range before sending the command prefix followed by the value. The views,
 * the shared sw_listener and the dialogo field are shared across these callbacks, and every
 * command goes through BluetoothUtils.getCaudalimetro().
 */
package com.brirorel.brirorel_companion;

import android.app.Dialog;
import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

import com.brirorel.brirorel_companion.utils.Exceptions.BrirorelComandoErroneoException;
import com.brirorel.brirorel_companion.utils.Exceptions.BrirorelException;
import com.brirorel.brirorel_companion.utils.Exceptions.BrirorelTimeOutException;
import com.brirorel.brirorel_companion.utils.Exceptions.FlowmeterOfflineException;
import com.brirorel.brirorel_companion.utils.bluetooth.BluetoothUtils;
import com.google.firebase.analytics.FirebaseAnalytics;

/**
 * Fragmento disponible para el modo Admin de Brirorel-Companion, donde se puede ver la configuracion de los caudalímetros.
 * Desde el fragmento se pueden editar los offsets, la cantidad de copias, el factor K y los parámetros CTEMP, MTEMP, BACH y TKINC.
 * Principal uso:  Configuracion de parámetros.
 */
public class ConfiguracionAdminFragment extends Fragment {
    /**
     * Serves both as the log tag and as the screen name reported to Firebase Analytics in
     * onResume.
     */
    public static final String TAG = "Configuracion admin";
    private OnFragmentInteractionListener mListener;
    private EditText et_intoffset;
    private EditText et_extoffset;
    private EditText et_tkcpy;
    private EditText et_kttl;
    /**
     * A checked switch stands for the meter value "1" and an unchecked one for any other reply, as
     * mapped in onProgressUpdate.
     */
    private Switch sw_ctemp, sw_mtemp, sw_bach, sw_tkinc;
    /**
     * One listener is shared by all four switches and kept in a field so obtenerTodo can detach it
     * while loading and reattach the same instance afterwards.
     */
    private CompoundButton.OnCheckedChangeListener sw_listener;
    private Button btn_saveReset;
    private TextView tv_fecha, tv_hardware;
    /**
     * Holds only the most recently opened dialog, and the accept and cancel handlers dismiss it
     * through this field.
     */
    private Dialog dialogo;

    public ConfiguracionAdminFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_configuracion_admin, container, false);


        // Chooses the command by the switch's view id and sends 1 when checked and 0 when
        // unchecked. The call is made inside the callback, so the callback returns only once
        // enviar returns.
        sw_listener = new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {

                switch (compoundButton.getId()) {
                    case R.id.sw_admin_config_ctemp:
                        try {
                            if (b) {
                                String recibido = BluetoothUtils.getCaudalimetro().enviar("FM+SYS.CTEMP=1\n", 2000);
                                Log.d(TAG, "Enviado: " + "FM+SYS.CTEMP=1\n");
                                Log.d(TAG, "Recibido: " + recibido);
                            } else {
                                String recibido = BluetoothUtils.getCaudalimetro().enviar("FM+SYS.CTEMP=0\n", 2000);
                                Log.d(TAG, "Enviado: " + "FM+SYS.CTEMP=0\n");
                                Log.d(TAG, "Recibido: " + recibido);
                            }
                        } catch (FlowmeterOfflineException | BrirorelTimeOutException e) {
                            Log.e(TAG, "error");
                        } catch (BrirorelComandoErroneoException e) {
                            e.printStackTrace();
                        }
                        break;
                    case R.id.sw_admin_config_mtemp:
                        try {
                            if (b) {
                                String recibido = BluetoothUtils.getCaudalimetro().enviar("FM+SYS.MTEMP=1\n", 2000);
                                Log.d(TAG, "Enviado: " + "FM+SYS.MTEMP=1\n");
                                Log.d(TAG, "Recibido: " + recibido);
                            } else {
                                String recibido = BluetoothUtils.getCaudalimetro().enviar("FM+SYS.MTEMP=0\n", 2000);
                                Log.d(TAG, "Enviado: " + "FM+SYS.MTEMP=0\n");
                                Log.d(TAG, "Recibido: " + recibido);
                            }
                        } catch (FlowmeterOfflineException | BrirorelTimeOutException e) {
                            Log.e(TAG, "error");
                        } catch (BrirorelComandoErroneoException e) {
                            e.printStackTrace();
                        }
                        break;
                    case R.id.sw_admin_config_bach:
                        try {
                            if (b) {
                                String recibido = BluetoothUtils.getCaudalimetro().enviar("FM+SYS.BACH=1\n", 2000);
                                Log.d(TAG, "Enviado: " + "FM+SYS.BACH=1\n");
                                Log.d(TAG, "Recibido: " + recibido);
                            } else {
                                String recibido = BluetoothUtils.getCaudalimetro().enviar("FM+SYS.BACH=0\n", 2000);
                                Log.d(TAG, "Enviado: " + "FM+SYS.BACH=0\n");
                                Log.d(TAG, "Recibido: " + recibido);
                            }

                        } catch (FlowmeterOfflineException | BrirorelTimeOutException e) {
                            Log.e(TAG, "error");
                        } catch (BrirorelComandoErroneoException e) {
                            e.printStackTrace();
                        }
                        break;
                    // Unlike the other three switches, this command has no "SYS." part, which
                    // matches the FM+TKINC query in obtenerTodo.
                    case R.id.sw_admin_config_tkinc:
                        try {
                            if (b) {
                                String recibido = BluetoothUtils.getCaudalimetro().enviar("FM+TKINC=1\n", 2000);
                                Log.d(TAG, "Enviado: " + "FM+TKINC=1\n");
                                Log.d(TAG, "Recibido: " + recibido);
                            } else {
                                String recibido = BluetoothUtils.getCaudalimetro().enviar("FM+TKINC=0\n", 2000);
                                Log.d(TAG, "Enviado: " + "FM+TKINC=0\n");
                                Log.d(TAG, "Recibido: " + recibido);
                            }

                        } catch (FlowmeterOfflineException | BrirorelTimeOutException e) {
                            Log.e(TAG, "error");
                        } catch (BrirorelComandoErroneoException e) {
                            e.printStackTrace();
                        }
                        break;

                }
            }
        };

        // Both text views are read-only and are filled from the FM+TIME and FM+ALIVE replies in
        // obtenerTodo.
        tv_fecha = v.findViewById(R.id.tv_config_admin_fecha_value);

        tv_hardware = v.findViewById(R.id.tv_config_admin_hardware_value);

        et_intoffset = v.findViewById(R.id.et_config_admin_intoffset_value);
        // A tap opens the dialog prefilled with the field's current text. mostrarDialog enforces
        // the inclusive range -200 to 200 before it sends, for example,
        // "FM+INTERNAL_OFFSET=150\n".
        et_intoffset.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                mostrarDialog("Offset", "RANGO DE OFFSET: [-200,200].", et_intoffset.getText().toString(), -200, 200, "FM+INTERNAL_OFFSET=", et_intoffset);
            }
        });

        // Uses the same -200 to 200 range as the internal offset but a different command prefix,
        // FM+OFFSET=.
        et_extoffset = v.findViewById(R.id.et_config_admin_extoffset_value);
        et_extoffset.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mostrarDialog("ExtOffset", "RANGO DE EXTOFFSET: [-200,200].", et_extoffset.getText().toString(), -200, 200, "FM+OFFSET=", et_extoffset);
            }
        });

        // Listeners are attached here, but obtenerTodo, called at the end of onCreateView, removes
        // them again until loading finishes.
        sw_ctemp = v.findViewById(R.id.sw_admin_config_ctemp);
        sw_ctemp.setOnCheckedChangeListener(sw_listener);

        sw_mtemp = v.findViewById(R.id.sw_admin_config_mtemp);
        sw_mtemp.setOnCheckedChangeListener(sw_listener);

        sw_bach = v.findViewById(R.id.sw_admin_config_bach);
        sw_bach.setOnCheckedChangeListener(sw_listener);


        et_tkcpy = v.findViewById(R.id.et_config_admin_tkcpy_value);
        et_tkcpy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The number of copies is limited to 1 through 5 inclusive.
                mostrarDialog("Tkcpy", "Cantidad de copias: [1,5].", et_tkcpy.getText().toString(), 1, 5, "FM+TKCPY=", et_tkcpy);
            }
        });

        sw_tkinc = v.findViewById(R.id.sw_admin_config_tkinc);
        sw_tkinc.setOnCheckedChangeListener(sw_listener);

        et_kttl = v.findViewById(R.id.et_config_admin_kttl_value);
        et_kttl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The upper bound 999999999 is below Integer.MAX_VALUE (2147483647), so any
                // in-range entry parses. A ten-digit entry such as 3000000000 overflows int, so
                // parseInt throws and the dialog shows ERROR.
                mostrarDialog("KTTL", "Factor K: [1,999999999].", et_kttl.getText().toString(), 1, 999999999, "FM+KTTL=", et_kttl);
            }
        });

        btn_saveReset = v.findViewById(R.id.btn_config_admin_save_reset);
        // Sends FM+SAVE.RESET with a 3000 wait argument. The reply is discarded and no view
        // changes, and failures are only logged.
        btn_saveReset.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    BluetoothUtils.getCaudalimetro().enviar("FM+SAVE.RESET\n", 3000);

                } catch (BrirorelTimeOutException | FlowmeterOfflineException e) {
                    Log.e(TAG, "NO SAVE RESET");
                } catch (BrirorelComandoErroneoException e) {
                    e.printStackTrace();
                }
            }
        });

        // Called last because onPreExecute runs right away on this thread and detaches the
        // listeners from switches that must already be looked up.
        obtenerTodo();
        return v;
    }

    /**
     * Builds a fresh dialog on each call. min and max are inclusive bounds, command is the prefix
     * to which the value and a newline are appended, and et_modificado is the field that shows the
     * accepted value.
     */
    private void mostrarDialog(String titulo, String descripcion, String initial, final Integer min, final Integer max, final String command, final EditText et_modificado) {
        dialogo = new Dialog(getActivity());
        dialogo.setContentView(R.layout.dialog_config_admin);
        dialogo.setTitle(titulo);
        dialogo.setCancelable(true);

        TextView tv_descripcion = dialogo.findViewById(R.id.tv_dialog_config_admin_descripcion);
        tv_descripcion.setText(descripcion);

        final EditText et_ingreso = dialogo.findViewById(R.id.et_dialog_config_admin_ingreso);
        final Button btn_aceptar = dialogo.findViewById(R.id.btn_dialog_config_admin_aceptar);
        // Pressing Done on the keyboard goes through the same validation as the accept button, by
        // clicking it.
        et_ingreso.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    btn_aceptar.performClick();
                    return true;
                }
                return false;
            }
        });

        btn_aceptar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Example with the offset range: " 150 " trims to "150", passes the check, and is
                // sent. "250" or an empty entry replaces the input with ERROR and leaves the
                // dialog open.
                if (et_ingreso.getText().toString().trim().length() > 0) {
                    Integer numero;
                    try {
                        // parseInt accepts a leading sign, so "-50" is valid. Text such as "1.5"
                        // or the earlier "ERROR" throws, and the input becomes ERROR again.
                        numero = Integer.parseInt(et_ingreso.getText().toString().trim());
                    } catch (NumberFormatException e) {
                        et_ingreso.setText("ERROR");
                        return;
                    }

                    if (numero >= min && numero <= max) {
                        // The source field is updated before the send, so it shows the new value
                        // whether or not the meter accepts it.
                        et_modificado.setText(String.valueOf(numero));
                        try {
                            // Sends the trimmed text rather than numero. For example, "+5" parses
                            // to 5 and passes the check, but is transmitted as "FM+TKCPY=+5\n".
                            BluetoothUtils.getCaudalimetro().enviar(command + et_ingreso.getText().toString().trim() + "\n", 2000);
                        } catch (FlowmeterOfflineException e) {
                            e.printStackTrace();
                        } catch (BrirorelTimeOutException e) {
                            e.printStackTrace();
                        } catch (BrirorelComandoErroneoException e) {
                            e.printStackTrace();
                        }
                        // After a valid entry the dialog closes whatever the send outcome, and
                        // each failure only prints a stack trace.
                        dialogo.dismiss();
                    } else {
                        et_ingreso.setText("ERROR");

                    }
                } else {
                    et_ingreso.setText("ERROR");
                }
            }
        });
        Button btn_cancelar = dialogo.findViewById(R.id.btn_dialog_config_admin_cancelar);
        btn_cancelar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialogo.dismiss();
            }
        });
        // The initial text is set after the listeners are installed. setText does not raise an
        // editor action, so this does not trigger a send.
        et_ingreso.setText(initial);
        dialogo.show();
    }


    /**
     * Forwards the uri to the host activity while the fragment is attached, and does nothing after
     * onDetach has cleared the listener.
     */
    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity must implement OnFragmentInteractionListener, or attaching fails with
        // a RuntimeException.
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
        // Cleared so that onButtonPressed does nothing once the fragment has left its activity.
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
     * Loads all values without blocking the UI thread. THREAD_POOL_EXECUTOR lets this task run
     * alongside other AsyncTasks instead of waiting in the default serial queue.
     */
    private void obtenerTodo() {
        new AsyncTask<Object, String, Void>() {
            private String recibido;

            @Override
            protected void onPreExecute() {
                // Detaching first means that setChecked in onProgressUpdate changes only the
                // switch and does not send an "=1" or "=0" command back to the meter.
                sw_ctemp.setOnCheckedChangeListener(null);
                sw_mtemp.setOnCheckedChangeListener(null);
                sw_bach.setOnCheckedChangeListener(null);
                sw_tkinc.setOnCheckedChangeListener(null);
            }

            @Override
            protected Void doInBackground(Object... objects) {
                // Queries run one after another in a fixed order. Each reply is published with a
                // tag from "1" to "10" that onProgressUpdate maps to one view. A BrirorelException
                // stops the remaining queries, and views already filled keep their values.
                try {

                    recibido = BluetoothUtils.getCaudalimetro().enviar("FM+ALIVE\n", 3000);
                    // The string "\n" is used as a regex and matches a literal newline, so every
                    // newline in the reply is removed.
                    recibido = recibido.replaceAll(String.valueOf('\n'), "");
                    publishProgress(recibido, "1");

                    recibido = BluetoothUtils.getCaudalimetro().enviar("FM+TIME\n", 3000);
                    recibido = recibido.replaceAll(String.valueOf('\n'), "");
                    publishProgress(recibido, "2");

                    recibido = BluetoothUtils.getCaudalimetro().enviar("FM+INTERNAL_OFFSET\n", 3000);
                    recibido = recibido.replaceAll(String.valueOf('\n'), "");
                    // Dots are stripped from the offset and KTTL replies so the fields hold only
                    // digits and signs. For example, "12.5" becomes "125".
                    recibido = recibido.replaceAll("\\.", "");
                    publishProgress(recibido, "3");

                    recibido = BluetoothUtils.getCaudalimetro().enviar("FM+OFFSET\n", 3000);
                    recibido = recibido.replaceAll(String.valueOf('\n'), "");
                    recibido = recibido.replaceAll("\\.", "");
                    publishProgress(recibido, "4");

                    recibido = BluetoothUtils.getCaudalimetro().enviar("FM+SYS.CTEMP\n", 3000);
                    recibido = recibido.replaceAll(String.valueOf('\n'), "");
                    publishProgress(recibido, "5");

                    recibido = BluetoothUtils.getCaudalimetro().enviar("FM+SYS.MTEMP\n", 3000);
                    recibido = recibido.replaceAll(String.valueOf('\n'), "");
                    publishProgress(recibido, "6");

                    Log.e(TAG, "FM+SYS.BACH\n");
                    recibido = BluetoothUtils.getCaudalimetro().enviar("FM+SYS.BACH\n", 3000);
                    recibido = recibido.replaceAll(String.valueOf('\n'), "");
                    Log.e(TAG, recibido);
                    publishProgress(recibido, "7");

                    recibido = BluetoothUtils.getCaudalimetro().enviar("FM+TKCPY\n", 3000);
                    recibido = recibido.replaceAll(String.valueOf('\n'), "");
                    publishProgress(recibido, "8");

                    recibido = BluetoothUtils.getCaudalimetro().enviar("FM+TKINC\n", 3000);
                    recibido = recibido.replaceAll(String.valueOf('\n'), "");
                    publishProgress(recibido, "9");

                    recibido = BluetoothUtils.getCaudalimetro().enviar("FM+KTTL\n", 3000);
                    recibido = recibido.replaceAll(String.valueOf('\n'), "");
                    recibido = recibido.replaceAll("\\.", "");
                    publishProgress(recibido, "10");


                } catch (BrirorelException e) {
                    e.printStackTrace();
                }
                return null;
            }

            @Override
            protected void onProgressUpdate(String... values) {
                // values[0] is the cleaned reply and values[1] is the tag. A switch is checked
                // only when the reply equals "1" exactly, and any other text, including an error
                // reply, leaves it unchecked.
                switch (values[1]) {
                    case "1":
                        tv_hardware.setText(values[0]);
                        break;
                    case "2":
                        tv_fecha.setText(values[0]);
                        break;
                    case "3":
                        et_intoffset.setText(values[0]);
                        break;
                    case "4":
                        et_extoffset.setText(values[0]);
                        break;
                    case "5":
                        sw_ctemp.setChecked(values[0].equals("1"));
                        break;
                    case "6":
                        sw_mtemp.setChecked(values[0].equals("1"));
                        break;
                    case "7":
                        sw_bach.setChecked(values[0].equals("1"));
                        break;
                    case "8":
                        et_tkcpy.setText(values[0]);
                        break;
                    case "9":
                        sw_tkinc.setChecked(values[0].equals("1"));
                        break;
                    case "10":
                        et_kttl.setText(values[0]);
                        break;
                }
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                // onPostExecute runs even after a caught BrirorelException, so the listeners are
                // always restored once loading stops, whether or not every query was answered.
                sw_ctemp.setOnCheckedChangeListener(sw_listener);
                sw_mtemp.setOnCheckedChangeListener(sw_listener);
                sw_bach.setOnCheckedChangeListener(sw_listener);
                sw_tkinc.setOnCheckedChangeListener(sw_listener);
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void enviar(final String comando, final EditText editText) {
        new AsyncTask<Object, Void, Void>() {
            private String recibido;

            @Override
            protected Void doInBackground(Object... objects) {
                try {
                    recibido = BluetoothUtils.getCaudalimetro().enviar(comando, 600);
                    Log.e(TAG, "Enviando:" + comando);
                    Log.e(TAG, "recibido:" + recibido);
                    recibido = recibido.replaceAll(String.valueOf('\n'), "");
                } catch (BrirorelException e) {
                    e.printStackTrace();
                }
                return null;
            }


            @Override
            protected void onPreExecute() {
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                if (recibido != null) {
                    editText.setText(recibido);
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }


    @Override
    public void onPause() {
        // Logs the pause and otherwise leaves the default behavior unchanged.
        Log.e(TAG, "pausado");
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reports TAG as the current screen each time the fragment resumes, not only on first
        // display.
        FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(getContext());
        firebaseAnalytics.setCurrentScreen(getActivity(), TAG, null);
    }
}
