/*
 * Lets the operator fill in four ticket lines and print the ticket on a Bluetooth printer, with
 * readings taken from the Bluetooth flowmeter. Each of fields 5 to 8 is a fixed text plus an
 * editable part. The host activity keeps both through InterfacePrueba: onResume loads them, each
 * edit is written back, and a shared array of eight flags disables printing while any line reaches
 * 24 characters. imprimir builds the ticket around a header, sends each of the eight labels to the
 * flowmeter, reads readings off the UI thread, then prints as many numbered copies as the FM+TKCPY
 * reply asks for.
 */
package com.brirorel.brirorel_companion.ticket;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.brirorel.brirorel_companion.R;
import com.brirorel.brirorel_companion.utils.Exceptions.BrirorelComandoErroneoException;
import com.brirorel.brirorel_companion.utils.Exceptions.BrirorelTimeOutException;
import com.brirorel.brirorel_companion.utils.Exceptions.FlowmeterOfflineException;
import com.brirorel.brirorel_companion.utils.Exceptions.PrinterOfflineException;
import com.brirorel.brirorel_companion.utils.Protocolo;
import com.brirorel.brirorel_companion.utils.Utils;
import com.brirorel.brirorel_companion.utils.bluetooth.BluetoothUtils;
import com.google.firebase.analytics.FirebaseAnalytics;

/**
 * A simple {@link Fragment} subclass.
 * Activities that contain this fragment must implement the
 * {@link OnFragmentInteractionListener} interface
 * to handle interaction events.
 */
public class TabOperador extends Fragment {
    /**
     * Host activity, cast in onCreateView. It reads ticket text by field number 1 to 8, with false
     * for the fixed part and true for the operator's part, and stores edits through
     * publicarDatosTicket. Unlike mListener it is not cleared in onDetach.
     */
    private InterfacePrueba callback;

    private OnFragmentInteractionListener mListener;
    public static final String TAG = "TabOperador";
    /**
     * Fixed part of fields 5 to 8. Its length counts against the 24-character limit together with
     * the text typed in the matching et_operador field.
     */
    private TextView tv_operador_1;
    private TextView tv_operador_2;
    private TextView tv_operador_3;
    private TextView tv_operador_4;
    /**
     * Editable part of fields 5 to 8, in the same order as the TextViews above.
     */
    private EditText et_operador_1;
    private EditText et_operador_2;
    private EditText et_operador_3;
    private EditText et_operador_4;
    /**
     * Characters left on each line, visible only while the matching EditText has focus.
     */
    private TextView tv_operador_1_count;
    private TextView tv_operador_2_count;
    private TextView tv_operador_3_count;
    private TextView tv_operador_4_count;
    private TextView tv_operador_error;
    private Button btn_imprimir;
    private TextView tv_volumen;
    /**
     * One flag per ticket field, with field n at index n-1. A single true flag is enough to
     * disable btn_imprimir through mensajeError().
     */
    private boolean[] errores;

    public TabOperador() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_tab_operador, container, false);
        // The host must implement both InterfacePrueba here and OnFragmentInteractionListener in
        // onAttach. If either is missing, the cast fails at once and the message names the
        // activity.
        try {
            callback = (InterfacePrueba) getActivity();
        } catch (ClassCastException e) {
            throw new ClassCastException(getActivity().toString() + " must implement InterfacePrueba");
        }

        btn_imprimir = v.findViewById(R.id.tab_operador_btn_imprimir);
        btn_imprimir.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                imprimir();
            }
        });

        // Sized for fields 1 to 8 and allocated before onResume sets text and fires the watchers
        // below, which write into it.
        errores = new boolean[8];

        tv_operador_1= v.findViewById(R.id.tab_operador_tv_campo_1);
        tv_operador_2= v.findViewById(R.id.tab_operador_tv_campo_2);
        tv_operador_3= v.findViewById(R.id.tab_operador_tv_campo_3);
        tv_operador_4= v.findViewById(R.id.tab_operador_tv_campo_4);

        tv_operador_1_count = v.findViewById(R.id.tab_operador_tv_campo_1_count);
        // Counters start hidden; the focus listeners show one only while its field is being
        // edited.
        tv_operador_1_count.setVisibility(View.GONE);
        tv_operador_2_count = v.findViewById(R.id.tab_operador_tv_campo_2_count);
        tv_operador_2_count.setVisibility(View.GONE);
        tv_operador_3_count = v.findViewById(R.id.tab_operador_tv_campo_3_count);
        tv_operador_3_count.setVisibility(View.GONE);
        tv_operador_4_count = v.findViewById(R.id.tab_operador_tv_campo_4_count);
        tv_operador_4_count.setVisibility(View.GONE);

        tv_operador_error = v.findViewById(R.id.tab_operador_tv_error);

        et_operador_1= v.findViewById(R.id.tab_operador_et_campo_1);
        et_operador_1.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if(hasFocus){
                    tv_operador_1_count.setVisibility(View.VISIBLE);
                }else tv_operador_1_count.setVisibility(View.GONE);
            }
        });
        et_operador_1.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, final int start, int count, int after) {
            }

            @Override
            public void onTextChanged(final CharSequence s, final int start, final int before, final int count) {
                // Fixed text plus typed text of 24 or more flags field 5 (index 4). Example: a
                // 10-character label with 14 typed characters gives 24, so the line turns red and
                // the counter shows 0. With 13 typed it shows 1 and the flag clears.
                if(tv_operador_1.getText().toString().length()+s.length()>=24){
                    et_operador_1.setTextColor(ContextCompat.getColor(getContext(),R.color.darkRed));
                    tv_operador_1_count.setTextColor(ContextCompat.getColor(getContext(),R.color.darkRed));
                    mensajeError(5,true);
                }else{
                    et_operador_1.setTextColor(Color.BLACK);
                    tv_operador_1_count.setTextColor(ContextCompat.getColor(getContext(),R.color.olive));
                    mensajeError(5,false);
                }
                // The count is not clamped: a 10-character label with 16 typed characters shows
                // -2.
                tv_operador_1_count.setText(String.valueOf(24-tv_operador_1.getText().toString().length()-s.length()));
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Each change writes the whole text back to the host as field 5's editable part,
                // including the change caused by setText in onResume.
                callback.publicarDatosTicket(5,true,s.toString());
            }
        });
        // Field 6 repeats field 5's focus, limit and publish logic with flag index 5.
        et_operador_2= v.findViewById(R.id.tab_operador_et_campo_2);
        et_operador_2.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if(hasFocus){
                    tv_operador_2_count.setVisibility(View.VISIBLE);
                }else tv_operador_2_count.setVisibility(View.GONE);
            }
        });
        et_operador_2.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, final int start, int count, int after) {
            }

            @Override
            public void onTextChanged(final CharSequence s, final int start, final int before, final int count) {
                if(tv_operador_2.getText().toString().length()+s.length()>=24){
                    et_operador_2.setTextColor(ContextCompat.getColor(getContext(),R.color.darkRed));
                    tv_operador_2_count.setTextColor(ContextCompat.getColor(getContext(),R.color.darkRed));
                    mensajeError(6,true);
                }else{
                    et_operador_2.setTextColor(Color.BLACK);
                    tv_operador_2_count.setTextColor(ContextCompat.getColor(getContext(),R.color.olive));
                    mensajeError(6,false);
                }
                tv_operador_2_count.setText(String.valueOf(24-tv_operador_2.getText().toString().length()-s.length()));
            }

            @Override
            public void afterTextChanged(Editable s) {
                callback.publicarDatosTicket(6,true,s.toString());
            }
        });
        // Field 7 repeats the same logic with flag index 6.
        et_operador_3= v.findViewById(R.id.tab_operador_et_campo_3);
        et_operador_3.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if(hasFocus){
                    tv_operador_3_count.setVisibility(View.VISIBLE);
                }else tv_operador_3_count.setVisibility(View.GONE);
            }
        });

        et_operador_3.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, final int start, int count, int after) {
            }

            @Override
            public void onTextChanged(final CharSequence s, final int start, final int before, final int count) {
                if(tv_operador_3.getText().toString().length()+s.length()>=24){
                    et_operador_3.setTextColor(ContextCompat.getColor(getContext(),R.color.darkRed));
                    tv_operador_3_count.setTextColor(ContextCompat.getColor(getContext(),R.color.darkRed));
                    mensajeError(7,true);
                }else{
                    et_operador_3.setTextColor(Color.BLACK);
                    tv_operador_3_count.setTextColor(ContextCompat.getColor(getContext(),R.color.olive));
                    mensajeError(7,false);
                }
                tv_operador_3_count.setText(String.valueOf(24-tv_operador_3.getText().toString().length()-s.length()));
            }

            @Override
            public void afterTextChanged(Editable s) {
                callback.publicarDatosTicket(7,true,s.toString());
            }
        });
        // Field 8 repeats the same logic with flag index 7.
        et_operador_4= v.findViewById(R.id.tab_operador_et_campo_4);
        et_operador_4.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if(hasFocus){
                    tv_operador_4_count.setVisibility(View.VISIBLE);
                }else tv_operador_4_count.setVisibility(View.GONE);
            }
        });

        et_operador_4.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, final int start, int count, int after) {
            }

            @Override
            public void onTextChanged(final CharSequence s, final int start, final int before, final int count) {
                if(tv_operador_4.getText().toString().length()+s.length()>=24){
                    et_operador_4.setTextColor(ContextCompat.getColor(getContext(),R.color.darkRed));
                    tv_operador_4_count.setTextColor(ContextCompat.getColor(getContext(),R.color.darkRed));
                    mensajeError(8,true);
                }else{
                    et_operador_4.setTextColor(Color.BLACK);
                    tv_operador_4_count.setTextColor(ContextCompat.getColor(getContext(),R.color.olive));
                    mensajeError(8,false);
                }
                tv_operador_4_count.setText(String.valueOf(24-tv_operador_4.getText().toString().length()-s.length()));
            }

            @Override
            public void afterTextChanged(Editable s) {
                callback.publicarDatosTicket(8,true,s.toString());
            }
        });
        tv_volumen=v.findViewById(R.id.tab_operador_tv_volumen);
        // The volume is fetched each time the view is created; onResume does not refresh it.
        actualizarVolumen();
        return v;
    }

    /**
     * Recomputes all eight flags from the host's stored text with the same >= 24 rule as the
     * watchers. Fields 1 to 4 are checked on their fixed part alone, fields 5 to 8 on fixed plus
     * editable parts. Example: a 24-character fixed text in field 3 sets errores[2] and blocks
     * printing, though this tab has no box to edit it.
     */
    private void actualizarError() {
        for(int i=0;i<4;i++){
            if(callback.adquirirDatosTicket(i+1,false).length()>=24){
                errores[i]=true;
            } else errores[i]=false;
        }
        for(int i=4;i<8;i++){
            if((callback.adquirirDatosTicket(i+1,false).length()+callback.adquirirDatosTicket(i+1,true).length())>=24){
                errores[i]=true;
            } else errores[i]=false;
        }

        mensajeError();
    }

    /**
     * Turns the flags into UI state. With no flag set, the error text is hidden and printing is
     * enabled. Otherwise the message is shown in dark red and the print button is disabled.
     */
    public void mensajeError() {
        if(!errores[0] && !errores[1] && !errores[2] && !errores[3] && !errores[4] && !errores[5] && !errores[6] && !errores[7]){
            tv_operador_error.setVisibility(View.GONE);
            btn_imprimir.setEnabled(true);
            return;
        }
        tv_operador_error.setVisibility(View.VISIBLE);
        tv_operador_error.setText("Al menos un campo excede el limite de caracteres");
        tv_operador_error.setTextColor(ContextCompat.getColor(getContext(),R.color.darkRed));
        btn_imprimir.setEnabled(false);
    }

    /**
     * n is the 1-based field number from 1 to 8, so field 5 lands at index 4. Any other n falls
     * outside the array and throws.
     */
    public void mensajeError(int n,boolean error) {
        errores[n-1]=error;
        mensajeError();
    }

    /**
     * Sends FM+ACM to the flowmeter with a 3000 ms timeout off the UI thread and shows the reply
     * unchanged. On a timeout, an offline flowmeter or a rejected command, the view gets the
     * initial empty string.
     */
    private void actualizarVolumen() {
        new AsyncTask<Object, Void, Void>() {
            String recibido = "";

            @Override
            protected Void doInBackground(Object... params) {

                try {
                    recibido = BluetoothUtils.getCaudalimetro().enviar("FM+ACM\n", 3000);
                } catch (FlowmeterOfflineException | BrirorelTimeOutException e) {
                    Log.d(TAG,"Caudalimetro offline");
                } catch (BrirorelComandoErroneoException e) {
                    e.printStackTrace();
                }

                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                tv_volumen.setText(recibido);
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

    }

    /**
     * Forwards only while attached, since onDetach sets the listener to null.
     */
    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A host without the listener fails at attach time rather than on the first button press.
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
     * Flags are recomputed from stored text first. Then the fixed TextViews are filled before the
     * EditTexts, because setting an EditText fires its watcher, which reads the TextView's length;
     * this order gives the watcher the current label. Each EditText setText also republishes the
     * same value to the host.
     */
    @Override
    public void onResume() {
        super.onResume();
        actualizarError();
        tv_operador_1.setText(callback.adquirirDatosTicket(5,false));
        tv_operador_2.setText(callback.adquirirDatosTicket(6,false));
        tv_operador_3.setText(callback.adquirirDatosTicket(7,false));
        tv_operador_4.setText(callback.adquirirDatosTicket(8,false));
        et_operador_1.setText(callback.adquirirDatosTicket(5,true));
        et_operador_2.setText(callback.adquirirDatosTicket(6,true));
        et_operador_3.setText(callback.adquirirDatosTicket(7,true));
        et_operador_4.setText(callback.adquirirDatosTicket(8,true));
        Log.e(TAG, "onResume()");
        // Reports this tab as the current screen to Firebase Analytics.
        FirebaseAnalytics.getInstance(getContext()).setCurrentScreen(getActivity(),"Imprimir Recibo: TabOperador",null);
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.e(TAG, "onPause()");
    }

    /**
     * Printing needs a connected printer up front; otherwise a toast and the PT-II connection
     * dialog are shown and nothing is sent to either device. When connected, onPreExecute runs on
     * the UI thread, doInBackground on the thread pool, and onPostExecute back on the UI thread.
     */
    public void imprimir(){
        if (! BluetoothUtils.isBluetoothConnected(BluetoothUtils.getImpresora())){
            Toast.makeText(getActivity(), "ERROR... Impresora desconectada", Toast.LENGTH_LONG).show();
            BluetoothUtils.mostrarDialogConexion("PT-II");
        }else new AsyncTask<Object, Void, Void>() {
            ProgressDialog dialog;
            // Kept for the printer warnings, which may come after the user has left this tab.
            final Activity actividad = getActivity();
            // Ticket text that comes before the ticket number: the header, field 5 and the
            // optional GPS lines.
            private StringBuilder textoPre = new StringBuilder();
            private StringBuilder textoTkNum;
            // Ticket text after the number: time, readings and fields 6 to 8, built in
            // doInBackground.
            private StringBuilder textoPost = new StringBuilder();
            private String recibido;
            // Copy count, starting number and whether the number steps between copies. They stay
            // null or false until read from the flowmeter.
            Integer tkNum;
            Integer tkCpy;
            boolean tkInc;


            @Override
            protected void onPreExecute() {
                // The dialog cannot be cancelled, so the screen stays blocked until onPostExecute
                // dismisses it after the last copy.
                dialog = new ProgressDialog(getActivity());
                dialog.setCancelable(false);
                dialog.setMessage("Imprimiendo...");
                dialog.show();

                // The header is built on the UI thread from the stored fields. Fields 1 to 4 use
                // only their fixed text, and a blank line follows field 3.
                textoPre.append(callback.adquirirDatosTicket(1,false)+"\n");
                textoPre.append(callback.adquirirDatosTicket(2,false)+"\n");
                textoPre.append(callback.adquirirDatosTicket(3,false)+"\n\n");
                textoPre.append(callback.adquirirDatosTicket(4,false)+"\n");
                textoPre.append(callback.adquirirDatosTicket(5,false)+callback.adquirirDatosTicket(5,true)+"\n");

                // Coordinates and address are added only when GPS printing is switched on.
                if(Utils.isGpsPrinted()) {
                    textoPre.append("\n\n");
                    textoPre.append("Lat.: " + Utils.getGps().getLatitud() + "\n");
                    textoPre.append("Long.: " + Utils.getGps().getLongitud() + "\n");
                    textoPre.append("Direccion: " + Utils.getGps().getDireccion() + "\n");
                }

                textoPre.append("\n\n");
            }

            @Override
            protected Void doInBackground(Object... params) {
                // ticket data is only read back if the flowmeter answered the labels
                boolean continuar = true;

                try {
                    // Each ticket line is stored on the flowmeter under its label, in field order,
                    // with a 2000 ms timeout per command. Any exception skips the labels after it.
                    // A rejected command still lets the readings run, while a timeout or an
                    // offline flowmeter skips them too.
                    BluetoothUtils.getCaudalimetro().enviar(Protocolo.setLABEL[0] + callback.adquirirDatosTicket(1,false),2000);
                    BluetoothUtils.getCaudalimetro().enviar(Protocolo.setLABEL[1] + callback.adquirirDatosTicket(2,false),2000);
                    BluetoothUtils.getCaudalimetro().enviar(Protocolo.setLABEL[2] + callback.adquirirDatosTicket(3,false),2000);
                    BluetoothUtils.getCaudalimetro().enviar(Protocolo.setLABEL[3] + callback.adquirirDatosTicket(4,false),2000);
                    BluetoothUtils.getCaudalimetro().enviar(Protocolo.setLABEL[4] + callback.adquirirDatosTicket(5,false) + callback.adquirirDatosTicket(5,true), 2000);
                    BluetoothUtils.getCaudalimetro().enviar(Protocolo.setLABEL[5] + callback.adquirirDatosTicket(6,false) + callback.adquirirDatosTicket(6,true), 2000);
                    BluetoothUtils.getCaudalimetro().enviar(Protocolo.setLABEL[6] + callback.adquirirDatosTicket(7,false) + callback.adquirirDatosTicket(7,true), 2000);
                    BluetoothUtils.getCaudalimetro().enviar(Protocolo.setLABEL[7] + callback.adquirirDatosTicket(8,false) + callback.adquirirDatosTicket(8,true), 2000);
                } catch (BrirorelComandoErroneoException e) {
                    e.printStackTrace();
                    Log.e(TAG,"campos erroneos");
                }catch (BrirorelTimeOutException e) {
                    Log.e(TAG,"timeout");
                    continuar = false;
                } catch (FlowmeterOfflineException e) {
                    Log.e(TAG,"caudalimetro desconectado");
                    continuar = false;
                }

                // Any exception in this block stops the remaining reads. After a rejected command,
                // whatever textoPost and tkCpy already hold is still printed; any other failure
                // clears tkCpy, so no incomplete ticket is printed.
                if (continuar) {
                    try {
                        recibido=BluetoothUtils.getCaudalimetro().enviar("FM+TKCPY\n",2000);
                        Log.e(TAG,recibido);
                        // Newlines are removed so parseInt sees only the digits. Any other extra
                        // character makes it throw NumberFormatException, which is handled below.
                        recibido=recibido.replaceAll(String.valueOf('\n'),"");
                        tkCpy= Integer.parseInt(recibido);

                        recibido=BluetoothUtils.getCaudalimetro().enviar("FM+TKINC\n",2000);
                        Log.e(TAG,recibido);
                        recibido=recibido.replaceAll(String.valueOf('\n'),"");
                        // Any reply that contains the character 1 turns on stepping of the ticket
                        // number.
                        tkInc=recibido.contains("1");

                        recibido=BluetoothUtils.getCaudalimetro().enviar("FM+PTR\n",2000);
                        recibido=recibido.replaceAll(String.valueOf('\n'),"");
                        tkNum= Integer.parseInt(recibido);

                        recibido=BluetoothUtils.getCaudalimetro().enviar("FM+TIME\n",2000);
                        recibido=recibido.replaceAll(String.valueOf('\n'),"");
                        Log.e(TAG,recibido);
                        textoPost.append(recibido+"\n");

                        // Firmware above 3.13 picks FM+TEMP_PROM or FM+TEMP from the FM+SYS.CTEMP
                        // reply; older firmware always uses FM+TEMP.
                        if(BluetoothUtils.getCaudalimetro().getFirmwareVersion()>3.13){
                            recibido = BluetoothUtils.getCaudalimetro().enviar("FM+SYS.CTEMP\n", 2000);
                            Log.e(TAG, recibido);
                            if (recibido.contains("1")) {
                                recibido = BluetoothUtils.getCaudalimetro().enviar("FM+TEMP_PROM\n", 2000);
                                recibido = recibido.replaceAll(String.valueOf('\n'), "");
                                textoPost.append("TEMPERATURA: " + recibido + " C\n");
                            } else {
                                recibido = BluetoothUtils.getCaudalimetro().enviar("FM+TEMP\n", 2000);
                                recibido = recibido.replaceAll(String.valueOf('\n'), "");
                                textoPost.append("TEMPERATURA: " + recibido + " C\n");
                            }
                        }else {
                            recibido = BluetoothUtils.getCaudalimetro().enviar("FM+TEMP\n", 2000);
                            recibido = recibido.replaceAll(String.valueOf('\n'), "");
                            textoPost.append("TEMPERATURA: " + recibido + " C\n");
                        }

                        recibido=BluetoothUtils.getCaudalimetro().enviar("FM+ACM\n",2000);
                        Log.e(TAG,recibido);
                        recibido=recibido.replaceAll(String.valueOf('\n'),"");
                        textoPost.append("VOLUMEN: "+recibido+" ");

                        // The unit reply is appended without removing newlines, unlike the other
                        // readings, so any line break it carries stays in the ticket.
                        recibido=BluetoothUtils.getCaudalimetro().enviar("fm+unit.acm"+String.valueOf('\n'),2000);
                        Log.e(TAG,recibido);
                        textoPost.append(recibido);

                        // FM+SYS.CTEMP is asked again. A reply containing 1 adds the FM+ACMC
                        // volume with its unit; otherwise the volume line just ends.
                        recibido=BluetoothUtils.getCaudalimetro().enviar("FM+SYS.CTEMP\n",2000);
                        Log.e(TAG,recibido);
                        if(recibido.contains("1")){
                            recibido=BluetoothUtils.getCaudalimetro().enviar("FM+ACMC\n",2000);
                            Log.e(TAG,recibido);
                            recibido=recibido.replaceAll(String.valueOf('\n'),"");
                            textoPost.append("VOLUMEN A 15C: "+recibido+" ");

                            recibido=BluetoothUtils.getCaudalimetro().enviar("fm+unit.acm"+String.valueOf('\n'),2000);
                            Log.e(TAG,recibido);
                            textoPost.append(recibido+"\n\n");
                        }else textoPost.append("\n\n");


                        // Fields 6 to 8 close the ticket, each followed by blank lines, and then
                        // extra feed lines are added.
                        textoPost.append(callback.adquirirDatosTicket(6,false)+callback.adquirirDatosTicket(6,true)+"\n\n\n\n");
                        textoPost.append(callback.adquirirDatosTicket(7,false)+callback.adquirirDatosTicket(7,true)+"\n\n\n\n");
                        textoPost.append(callback.adquirirDatosTicket(8,false)+callback.adquirirDatosTicket(8,true)+"\n\n\n\n");
                        textoPost.append("\n\n\n\n\n");

                    } catch (BrirorelComandoErroneoException e1) {
                        e1.printStackTrace();
                    } catch (BrirorelTimeOutException e1) {
                        Log.e(TAG,"timeout");
                        tkCpy = null;
                    } catch (FlowmeterOfflineException e1) {
                        Log.e(TAG,"caudalimetro desconectado");
                        tkCpy = null;
                    } catch (NumberFormatException e1) {
                        Log.e(TAG,"respuesta no numerica");
                        tkCpy = null;
                    }
                }


                // A copy is printed only when the readings were read. A null tkCpy (a timeout, an
                // offline flowmeter or a reply that is not a number) prints nothing.
                for(int i=0; tkCpy != null && i<tkCpy;i++){
                    try {
                        textoTkNum = new StringBuilder();
                        textoTkNum.append("TICKET NUMERO: "+ tkNum +"\n");
                        // 200 ms timeout. A printer timeout is ignored and the loop moves on to
                        // the next copy. An offline printer posts one warning for each copy that
                        // fails.
                        BluetoothUtils.getImpresora().enviar(textoPre.toString()+textoTkNum.toString()+textoPost.toString(),200);
                    } catch (PrinterOfflineException e) {
                        // Los avisos se muestran en el hilo de la interfaz
                        actividad.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(actividad, "ERROR... Impresora desconectada", Toast.LENGTH_LONG).show();
                                BluetoothUtils.mostrarDialogConexion("PT-II");
                            }
                        });
                    } catch (BrirorelTimeOutException e) {
                    }
                    Log.e(TAG,"Enviando:"+"FM+PTR\n");
                    if(tkInc)tkNum--;
                }

                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                // Runs after every copy has been attempted, whether or not anything was printed.
                dialog.dismiss();
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity.
     */
    public interface OnFragmentInteractionListener {
        /**
         * Receives a Uri from onButtonPressed; the host activity must implement this, as onAttach
         * checks.
         */
        void onFragmentInteraction(Uri uri);
    }
}
