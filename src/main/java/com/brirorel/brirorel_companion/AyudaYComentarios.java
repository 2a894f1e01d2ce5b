/*
 * Builds the help and feedback screen, which can send a user comment by email or print a flowmeter
 * diagnostic ticket. onCreateView fills the name and email fields from the signed-in Firebase user
 * and wires three buttons: send runs enviarMail, discard clears the form, and diagnostic runs
 * imprimirTicketDiagnostico. The diagnostic path first checks that the printer is connected. It
 * then queries the flowmeter over Bluetooth on a background AsyncTask, one command at a time, and
 * appends each reply to a text buffer. Finally it sends that whole buffer to the printer while a
 * progress dialog tracks the steps.
 */
package com.brirorel.brirorel_companion;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.brirorel.brirorel_companion.utils.Exceptions.BrirorelComandoErroneoException;
import com.brirorel.brirorel_companion.utils.Exceptions.BrirorelTimeOutException;
import com.brirorel.brirorel_companion.utils.Exceptions.FlowmeterOfflineException;
import com.brirorel.brirorel_companion.utils.Exceptions.PrinterOfflineException;
import com.brirorel.brirorel_companion.utils.Utils;
import com.brirorel.brirorel_companion.utils.bluetooth.BluetoothUtils;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;

/**
 * Fragment que implementa el envio de comentarios de los usuarios
 */
public class AyudaYComentarios extends Fragment {

    /**
     * Used both as the Logcat tag and as the screen name reported to Firebase Analytics in
     * onResume.
     */
    public static final String TAG = "Ayuda Y Comentarios";

    private Button btn_enviar;
    private Button btn_descartar;
    private Button btn_diagnostico;

    private EditText et_nombre;
    private EditText et_mail;
    private EditText et_contenido;

    private FirebaseUser acct;

    /**
     * Set in onAttach and again in onCreateView, and cleared in onDetach, so it is only valid
     * while the fragment is attached.
     */
    private OnFragmentInteractionListener mListener;

    public AyudaYComentarios() {
        // Required empty public constructor
    }

    /**
     * Requires a signed-in Firebase user, since the display name and email are read from acct
     * without a null check.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflo la vista de Ayuda Y Comentarios
        View rootView = inflater.inflate(R.layout.fragment_ayuda_y_comentarios, container, false);

        // Chequeo que la activity donde se ejecute el fragment implemente
        // la interfaz de comunicacion
        try {
            // The cast fails when the host activity does not implement the listener, and the catch
            // rethrows it with a message naming the activity.
            mListener = (OnFragmentInteractionListener) getActivity();
        } catch (ClassCastException e) {
            throw new ClassCastException(getActivity().toString() + " must implement OnFragmentInteractionListener");
        }

        acct = FirebaseAuth.getInstance().getCurrentUser();

        et_nombre = rootView.findViewById(R.id.et_nombre);
        // Prefills the form so a signed-in user normally only has to type the comment.
        et_nombre.setText(acct.getDisplayName());

        et_mail = rootView.findViewById(R.id.et_mail_log);
        et_mail.setText(acct.getEmail());

        et_contenido = rootView.findViewById(R.id.et_contenido);

        btn_enviar = rootView.findViewById(R.id.btn_enviar_mail);

        // Delegates to enviarMail, which validates all three fields before anything is sent.
        btn_enviar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Intento enviar el mail
                enviarMail();
            }
        });

        btn_descartar = rootView.findViewById(R.id.btn_descartar_mail);

        // Clears the prefilled name and email too, so a later send fails validation until both are
        // typed again.
        btn_descartar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Limpio los campos del formulario
                et_contenido.setText("");
                et_mail.setText("");
                et_nombre.setText("");
            }
        });

        btn_diagnostico = rootView.findViewById(R.id.btn_ayuda_y_comentarios_impresion_diagnostico);

        // The printer connection is checked inside imprimirTicketDiagnostico, not here, so the
        // button is always enabled.
        btn_diagnostico.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Imprimo el tiket con el diagnostico
                imprimirTicketDiagnostico();
            }
        });

        // The flags go on the activity window, not the fragment view, so the window resizes around
        // the keyboard and shows it for every screen the activity hosts until another mode is set.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
                | WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);

        // Seteo el titulo del fragment
        getActivity().setTitle(getString(R.string.ayuda_y_comentarios_item));

        return rootView;
    }

    /**
     * Imprime un tiket que incluye un diagnostico del caudalimetro y sus datos
     * En caso de imprimir periodicamente, ayuda a determinar problemas de hardware
     */
    private void imprimirTicketDiagnostico() {

        // When the printer link is down, no flowmeter query is made; the user gets a toast and the
        // connection dialog for the device named "PT-II".
        if(!BluetoothUtils.isBluetoothConnected(BluetoothUtils.getImpresora())) {
            Toast.makeText(getActivity(), "ERROR... Impresora desconectada", Toast.LENGTH_LONG).show();
            BluetoothUtils.mostrarDialogConexion("PT-II");
        } else new AsyncTask<Object, Void, Void>() {

            // Created and shown in onPreExecute and dismissed in onPostExecute, both on the UI
            // thread.
            private ProgressDialog dialog;
            // Kept for the printer warnings, which may come after the user has left this screen.
            private final Activity actividad = getActivity();
            // Holds only the latest flowmeter reply; each command overwrites it.
            private String recibido;
            // Collects the whole ticket and is sent to the printer in one call at the end of
            // doInBackground.
            private StringBuilder texto = new StringBuilder(); // Texto a imprimir
            private Integer tkCpy;

            @Override
            protected void onPreExecute() {
                // Creo el dialog para mostrar el progreso del proceso
                dialog = new ProgressDialog(getActivity());

                // Le pongo estilo
                dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                // Not cancelable, so the user cannot dismiss it while the Bluetooth queries are
                // still running.
                dialog.setCancelable(false);
                dialog.setMessage("Adquiriendo informacion...");

                // Establezco la cantidad de llamadas a realizar al caudalimetro
                // TODO corregir si cambia la cantidad de comandos a enviar
                dialog.setMax(16);
                // doInBackground calls incrementProgressBy sixteen times on a full run, matching
                // the max of 16. There are ten for ALIVE through KTTL, one for the temperature
                // block, one each for ACM and its unit, one for the compensated block, one for
                // TTL, and one for URATE.
                dialog.setProgress(0);

                // Muestro el dialog
                dialog.show();

            }

            @Override
            protected Void doInBackground(Object... objects) {
                // One try covers every flowmeter query, so the first exception skips all later
                // commands and the footer.
                try {
                    texto.append("\n\n<----> INICIO DIAGNOSTICO <---->\n\n\n");
                    // A fixed banner is appended before any device query, so it is printed even
                    // when the first command fails.
                    texto.append("&&&&&&&&&&&&&&&&&&&&&&&&&&&&&\n" +
                            "&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&\n" +
                            "&&&&&      &&&&&&  &&&&&&  &&&&&\n" +
                            "&&&&&&&&    &&&&&  &&&&&&  &&&&&\n" +
                            "&&&&&&&&&&   &&&&  &&&&&&  &&&&&\n" +
                            "&&&&&&&&&&&        &&&&&&  &&&&&\n" +
                            "&&&&&              &&&&&&  &&&&&\n" +
                            "&&&&&\n" +
                            "&&&&&        WWW.EMPRESA.EXAMPLE\n\n\n");

                    // Each enviar call sends one command line and blocks this background thread
                    // until a reply arrives or the timeout argument runs out.
                    recibido = BluetoothUtils.getCaudalimetro().enviar("FM+ALIVE\n", 3000L);
                    recibido = recibido.replaceAll(String.valueOf('\n'),"");
                    // A limit of 3 keeps any further spaces in the last part; for example, a reply
                    // of "A B C D" gives "A", "B" and "C D".
                    String[] aux = recibido.split(" ",3);
                    // The first two words go on the ALIVE line and the rest go on an indented
                    // second line.
                    texto.append("ALIVE: " + aux[0] + " " + aux[1] + "\n       " + aux[2] + "\n");
                    dialog.incrementProgressBy(1);

                    recibido = BluetoothUtils.getCaudalimetro().enviar("FM+TIME\n", 3000L);
                    recibido = recibido.replaceAll(String.valueOf('\n'),"");
                    texto.append("TIME: " + recibido + "\n");
                    dialog.incrementProgressBy(1);

                    recibido = BluetoothUtils.getCaudalimetro().enviar("FM+INTERNAL_OFFSET\n", 3000L);
                    recibido = recibido.replaceAll(String.valueOf('\n'),"");
                    // Dots are stripped from the offset, so a reply such as "12.5" is printed as
                    // "125".
                    recibido = recibido.replaceAll("\\.","");
                    texto.append("INTOFFSET: " + recibido + "\n");
                    dialog.incrementProgressBy(1);

                    recibido = BluetoothUtils.getCaudalimetro().enviar("FM+OFFSET\n", 3000L);
                    recibido = recibido.replaceAll(String.valueOf('\n'),"");
                    recibido = recibido.replaceAll("\\.","");
                    texto.append("EXTOFFSET: " + recibido + "\n");
                    dialog.incrementProgressBy(1);

                    recibido = BluetoothUtils.getCaudalimetro().enviar("FM+SYS.CTEMP\n", 3000L);
                    recibido = recibido.replaceAll(String.valueOf('\n'),"");
                    texto.append("CTEMP: " + recibido + "\n");
                    dialog.incrementProgressBy(1);

                    recibido = BluetoothUtils.getCaudalimetro().enviar("FM+SYS.MTEMP\n", 3000L);
                    recibido = recibido.replaceAll(String.valueOf('\n'),"");
                    texto.append("MTEMP: " + recibido + "\n");
                    dialog.incrementProgressBy(1);

                    recibido = BluetoothUtils.getCaudalimetro().enviar("FM+SYS.BACH\n", 3000L);
                    recibido = recibido.replaceAll(String.valueOf('\n'),"");
                    texto.append("BACH: " + recibido + "\n");
                    dialog.incrementProgressBy(1);

                    recibido = BluetoothUtils.getCaudalimetro().enviar("FM+TKCPY\n", 3000L);
                    recibido = recibido.replaceAll(String.valueOf('\n'),"");
                    texto.append("TKCPY: " + recibido + "\n");
                    dialog.incrementProgressBy(1);

                    recibido = BluetoothUtils.getCaudalimetro().enviar("FM+TKINC\n", 3000L);
                    recibido = recibido.replaceAll(String.valueOf('\n'),"");
                    texto.append("TKINC: " + recibido + "\n");
                    dialog.incrementProgressBy(1);

                    recibido = BluetoothUtils.getCaudalimetro().enviar("FM+KTTL\n", 3000L);
                    recibido = recibido.replaceAll(String.valueOf('\n'),"");
                    recibido = recibido.replaceAll("\\.","");
                    texto.append("KTTL: " + recibido + "\n\n");
                    dialog.incrementProgressBy(1);

                    // Imprimir la temperatura promedio y instantanea
                    if(BluetoothUtils.getCaudalimetro().getFirmwareVersion() > 3.13) {
                        // Reached only when the firmware version is above 3.13. SYS.CTEMP is
                        // queried again with the shorter timeout, and its reply is only tested for
                        // the character 1.
                        recibido = BluetoothUtils.getCaudalimetro().enviar("FM+SYS.CTEMP\n", 2000L);

                        Log.e(TAG, recibido);

                        // When the reply contains a 1, both the TEMP_PROM reading (labelled
                        // "Temp*") and the TEMP reading are printed. Otherwise only TEMP is
                        // printed.
                        if(recibido.contains("1")) {
                            recibido = BluetoothUtils.getCaudalimetro().enviar("FM+TEMP_PROM\n", 2000L);
                            recibido = recibido.replaceAll(String.valueOf('\n'),"");
                            texto.append("Temp*: " + recibido + " C\n");

                            recibido = BluetoothUtils.getCaudalimetro().enviar("FM+TEMP\n", 2000L);
                            recibido = recibido.replaceAll(String.valueOf('\n'),"");
                            texto.append("Temp: " + recibido + " C\n");
                        } else {
                            recibido = BluetoothUtils.getCaudalimetro().enviar("FM+TEMP\n", 2000L);
                            recibido = recibido.replaceAll(String.valueOf('\n'),"");
                            texto.append("Temp: " + recibido + " C\n");
                        }
                    } else {
                        // Older firmware is asked only for TEMP, with no SYS.CTEMP check.
                        recibido = BluetoothUtils.getCaudalimetro().enviar("FM+TEMP\n", 2000L);
                        recibido = recibido.replaceAll(String.valueOf('\n'),"");
                        texto.append("Temp: " + recibido + " C\n");
                    }
                    // The temperature block counts as a single progress step whichever branch ran.
                    dialog.incrementProgressBy(1);

                    recibido = BluetoothUtils.getCaudalimetro().enviar("FM+ACM\n", 2000L);
                    recibido = recibido.replaceAll(String.valueOf('\n'),"");
                    // The ACM value ends with a space so that the unit from the next command lands
                    // on the same line.
                    texto.append("ACM: " + recibido + " ");
                    dialog.incrementProgressBy(1);

                    recibido = BluetoothUtils.getCaudalimetro().enviar("fm+unit.acm" + String.valueOf('\n'), 2000L);
                    recibido = recibido.replaceAll(String.valueOf('\n'),"");
                    texto.append(recibido + "\n");
                    dialog.incrementProgressBy(1);

                    // The same SYS.CTEMP check decides whether the ACMC reading, labelled "ACM
                    // @15g", and its unit are added.
                    recibido = BluetoothUtils.getCaudalimetro().enviar("FM+SYS.CTEMP\n", 2000L);
                    if(recibido.contains("1")) {
                        recibido = BluetoothUtils.getCaudalimetro().enviar("FM+ACMC\n", 2000L);
                        recibido = recibido.replaceAll(String.valueOf('\n'),"");
                        texto.append("ACM @15g: " + recibido + " ");

                        recibido = BluetoothUtils.getCaudalimetro().enviar("fm+unit.acm" + String.valueOf('\n'), 2000L);
                        recibido = recibido.replaceAll(String.valueOf('\n'),"");
                        texto.append(recibido + "\n");
                    } else {
                        // With no compensated reading, only a newline is added, which leaves a
                        // blank line on the ticket.
                        texto.append("\n");
                    }
                    dialog.incrementProgressBy(1);

                    // The progress step for TTL comes only after its unit has also been read.
                    recibido = BluetoothUtils.getCaudalimetro().enviar("FM+TTL\n", 2000L);
                    recibido = recibido.replaceAll(String.valueOf('\n'),"");
                    texto.append("TTL: " + recibido + " ");

                    recibido = BluetoothUtils.getCaudalimetro().enviar("fm+unit.acm" + String.valueOf('\n'), 2000L);
                    recibido = recibido.replaceAll(String.valueOf('\n'),"");
                    texto.append(recibido + "\n");
                    dialog.incrementProgressBy(1);

                    // The label is appended before the query, so a failure here leaves "URATE: "
                    // on the ticket with no value.
                    texto.append("URATE: ");
                    recibido = BluetoothUtils.getCaudalimetro().enviar("fm+unit.rate" + String.valueOf('\n'), 2000L);
                    recibido = recibido.replaceAll(String.valueOf('\n'),"");
                    texto.append(recibido + "\n");
                    dialog.incrementProgressBy(1);

                    // Reached only when every query succeeded, so a ticket without this footer
                    // means the diagnosis was cut short.
                    texto.append("\n\n\n<-----> FIN DIAGNOSTICO <----->\n\n\n");

                } catch (BrirorelTimeOutException e) {
                    // Query failures are only logged; the text gathered so far is still printed
                    // below.
                    Log.e(TAG, "timeout");
                } catch (FlowmeterOfflineException e) {
                    Log.e(TAG, "caudalimetro desconectado");
                } catch (BrirorelComandoErroneoException e) {
                    e.printStackTrace();
                }

                // Runs whatever the outcome of the queries, so a partial ticket, or only the
                // header and banner, still gets printed.
                try {
                    // Envio el texto a la impresora
                    BluetoothUtils.getImpresora().enviar(texto.toString(), 2L);
                } catch (PrinterOfflineException e) {
                    // Los avisos se muestran en el hilo de la interfaz
                    actividad.runOnUiThread(new Runnable() {
                        // A Toast and the connection dialog have to be created on the UI thread,
                        // so this uses the activity captured when the task was built.
                        @Override
                        public void run() {
                            Toast.makeText(actividad, "ERROR... Impresora desconectada", Toast.LENGTH_LONG).show();
                            BluetoothUtils.mostrarDialogConexion("PT-II");
                        }
                    });
                } catch (BrirorelTimeOutException e) {}

                // A printer timeout falls through to here with no message to the user, and the
                // dialog still closes.
                return null;
            }

            // Runs on the UI thread after doInBackground returns, whether the queries succeeded or
            // not.
            @Override
            protected void onPostExecute(Void dummy) {
                // Remuevo el progress dialog
                dialog.dismiss();
            }

        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR); // Ejecuto el thread
    }

    /**
     * Rejects any host that does not implement the listener, failing as soon as the fragment is
     * attached.
     */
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
        // Dropping the reference here keeps the detached fragment from holding on to the activity.
        mListener = null;
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity and potentially other fragments contained in that
     * activity.
     */
    public interface OnFragmentInteractionListener {
    }

    /**
     * Checks the name, then the email, then the content, in that order. Only the first failing
     * check shows a toast; for example, an empty name with a bad email shows only the name error.
     */
    private void enviarMail() {
        // Valido los parametros primero
        if (et_nombre.getText().length() == 0) {
            Toast.makeText(getActivity(), "ERROR: Ingrese nombre", Toast.LENGTH_SHORT).show();
            // Valido el email
        } else if ((et_mail.getText().length() == 0) || !Patterns.EMAIL_ADDRESS.matcher(et_mail.getText()).matches()) {
            Toast.makeText(getActivity(), "ERROR: Email invalido", Toast.LENGTH_SHORT).show();
        } else if ((et_contenido.getText().length() == 0)) {
            Toast.makeText(getActivity(), "ERROR: Ingrese comentario", Toast.LENGTH_SHORT).show();
        } else {
            // Envio el comentario por email
            Toast.makeText(getActivity(), "Enviando comentario...", Toast.LENGTH_SHORT).show();
            // The support address is fixed in code, and the name and email typed in the form are
            // passed as the sender data.
            Utils.sendEmail(et_nombre.getText().toString(), et_mail.getText().toString(), "contacto@soporte.example", et_contenido.getText().toString(), null);
            // Shown as soon as sendEmail returns; this method does not inspect any result from it.
            Toast.makeText(getActivity(), "Comentario enviado. Gracias!!", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Reports this screen under TAG to Firebase Analytics each time the fragment resumes, so
     * returning to it logs a new screen view.
     */
    @Override
    public void onResume() {
        super.onResume();

        // Obtengo el Tracker de la app. para generar los hits
        FirebaseAnalytics mTracker = FirebaseAnalytics.getInstance(getContext());

        // Informo el evento a Analitycs
        mTracker.setCurrentScreen(getActivity(), TAG, null);
    }
}
