/*
 * A chat screen that exchanges text lines with a Bluetooth device obtained from
 * BluetoothUtils.getCaudalimetro(). Sending writes the typed text plus a newline to the device's
 * output stream and echoes it into a scrolling transcript. A background AsyncTask polls the
 * device's input stream and appends whatever arrives to the same transcript. The listener task is
 * created in onResume and cancelled in onPause, so reading only runs while the fragment is in the
 * foreground, and onPause relies on the task stored by the preceding onResume.
 */
package com.brirorel.brirorel_companion;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.TextView;

import com.brirorel.brirorel_companion.utils.Exceptions.FlowmeterOfflineException;
import com.brirorel.brirorel_companion.utils.bluetooth.BluetoothUtils;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

public class Chat extends Fragment {
    public static final String TAG = "Chat";
    private OnFragmentInteractionListener mListener;
    private AutoCompleteTextView actv_mensaje;
    private TextView tv_texto;
    private Button btn_enviar, btn_lf;
    /**
     * Holds the listener task for the current resumed period; each onResume replaces it with a
     * fresh instance.
     */
    private HiloEscuchador escuchador=null;



    public Chat() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_chat, container, false);
        actv_mensaje = v.findViewById(R.id.editText2);
        tv_texto = v.findViewById(R.id.tv_texto);
        tv_texto.setMovementMethod(new ScrollingMovementMethod());
        String[] protocol_array = getResources().getStringArray(R.array.protocol_array);
        // Suggestions are offered in natural String order, so uppercase entries come before
        // lowercase ones.
        Arrays.sort(protocol_array);
        ArrayAdapter adapter = new ArrayAdapter(getActivity(), android.R.layout.simple_list_item_1, protocol_array);
        actv_mensaje.setAdapter(adapter);
        // The box can hold embedded newlines added by agregarLF, so two visible lines leave room
        // for them.
        actv_mensaje.setMaxLines(2);
        btn_enviar = v.findViewById(R.id.btn_enviar);
        btn_enviar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                enviar();
            }
        });
        btn_lf = v.findViewById(R.id.btn_lf);
        btn_lf.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                agregarLF();
            }
        });
        return v;
    }

    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Attaching to a host that does not implement the listener fails immediately rather than
        // leaving mListener null.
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
     * The text is sent even when empty, which writes just "\n". On success the device name is
     * appended without a newline, so the reply published by the listener task continues that line,
     * for example "[Dev]: OK".
     */
    public void enviar() {
        String trama = actv_mensaje.getText().toString();
        tv_texto.append("[Yo]: " + trama + "\n");
        actv_mensaje.setText("");
        Log.e("", "Enviando:" + trama);

        try {
            BluetoothUtils.getCaudalimetro().getOutputStream().write((trama + "\n").getBytes());
            //se pudo enviar, entonces...
            tv_texto.append("[" + BluetoothUtils.getCaudalimetro().getNombre() + "]: ");
        } catch (IOException | FlowmeterOfflineException e) {
            Log.e("BLUETOOTH_COMMS", "Offline...");
            // The "[Yo]" line already ended with a newline, so the failure appears on its own
            // line.
            tv_texto.append(" OFFLINE\n");
        }
    }

    @Override
    public void onPause() {
        // cancel(true) interrupts the worker, and the loop in doInBackground also stops once
        // isCancelled() turns true.
        escuchador.cancel(true);
        Log.e(TAG, "pausado");
        super.onPause();
    }

    @Override
    public void onResume() {
        // A new instance is needed each time because an AsyncTask can be executed only once. The
        // thread pool keeps this endless loop off the serial default executor, where it would
        // block other tasks.
        escuchador = new HiloEscuchador();
        escuchador.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        Log.e(TAG, "resumido");
        super.onResume();
        FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(getContext());
        firebaseAnalytics.setCurrentScreen(getActivity(), "Chat", null);
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity.
     */
    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }

    private class HiloEscuchador extends AsyncTask<String, String, String> {
        private InputStream inStream;

        public HiloEscuchador() {
            try {
                // If the device is offline, inStream stays null, and the first read in
                // doInBackground throws NullPointerException, which triggers a new fetch.
                inStream = BluetoothUtils.getCaudalimetro().getInputStream();
            } catch (FlowmeterOfflineException e) {
                e.printStackTrace();
            }
        }

        @Override
        protected void onPreExecute() {
            Log.e("AsyncTask", "PreExecute");
        }

        @Override
        protected String doInBackground(String... strings) {
            int bytes; // bytes returned from read()
            byte[] buffer = new byte[1024];  // buffer store for the stream
            Log.e("AsyncTask", "Execute");
            // The loop polls: when bytes are waiting it reads up to 1024 of them, otherwise it
            // sleeps 500 ms, so replies can appear up to half a second late.
            while (!isCancelled()) {
                try {
                    if (inStream.available() > 0) {
                        bytes = inStream.read(buffer);
                        String readMessage = new String(buffer, 0, bytes);
                        // Send the obtained bytes to the UI so it can display it in the TextView
                        Log.e(TAG, "byte recibido: " + readMessage + "cant bytes:" + bytes);
                        if (bytes > 0)
                            publishProgress(readMessage);

                    } else
                        SystemClock.sleep(500);
                } catch (IOException | NullPointerException e) {
                    // On a read error or a missing stream, the worker fetches the stream again and
                    // keeps looping.
                    try {
                        inStream = BluetoothUtils.getCaudalimetro().getInputStream();
                    } catch (FlowmeterOfflineException e1) {
                        e1.printStackTrace();
                    }
                }

            }
            return "hola";
        }

        @Override
        protected void onProgressUpdate(String... values) {
            // This runs on the UI thread and appends each raw chunk as received, so a reply may
            // arrive split across several calls.
            tv_texto.append(values[0]);
        }

        @Override
        protected void onCancelled(String s) {
            // After cancel, AsyncTask calls this instead of onPostExecute.
            Log.e(TAG, "cancelado");
        }
    }
    /**
     * Lets a multi-line frame be typed; enviar still adds its own trailing newline when sending.
     */
    public void agregarLF(){

        actv_mensaje.append("\n");
    }
}
