/*
 * Downloads a flowmeter's event log over Bluetooth, then shows it raw, reformatted, translated or
 * filtered by date, and saves it as CSV files that can also be emailed. The update button sends
 * the log command and starts a background listener that appends each received chunk to the raw
 * buffer until the line goes quiet. When the listener finishes, the raw text is parsed into rows
 * of four fields that feed the field count, the processed view and the date filter. The translated
 * text is built lazily from the raw buffer and cached until the next download, and the save dialog
 * writes whichever versions are ticked.
 */
package com.brirorel.brirorel_companion;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.brirorel.brirorel_companion.utils.Exceptions.FlowmeterOfflineException;
import com.brirorel.brirorel_companion.utils.Protocolo;
import com.brirorel.brirorel_companion.utils.Utils;
import com.brirorel.brirorel_companion.utils.bluetooth.BluetoothUtils;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.squareup.timessquare.CalendarPickerView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class VerLog extends Fragment {
    private OnFragmentInteractionListener mListener;
    private TextView tv_log;
    /**
     * Raw text as received from the flowmeter, one comma-separated record per newline. It is the
     * single source that the parsing, the translation and the saved raw files all read from, and
     * it is emptied at the start of every download.
     */
    private StringBuilder strLogCrudo;
    /**
     * Reformatted raw view, with each record laid out as "[timestamp]   accumulated   rate
     * (event)". It is rebuilt by procesarLog after each download and shown again when the
     * translate toggle is switched off.
     */
    private StringBuilder strLogProcesado = new StringBuilder();
    /**
     * Cached human-readable log. It is null until the first translation, and traducir only
     * rebuilds it when it is null or empty, so actualizar empties it to force a rebuild from the
     * new data.
     */
    private StringBuilder strLogTraducido = null;
    private ArrayList<String> listedLog;
    /**
     * Parsed records with four columns each: timestamp in seconds, accumulated, rate and event.
     * The number of rows equals the newline count of the raw text, and both the date filter and
     * the filtered view read from it.
     */
    private String[][] log;
    private Button btn_actualizar;
    private Button btn_guardarArch;
    private Button btn_filtrar;
    private ProgressDialog dialog;
    private HiloEscuchador escuchador;
    private ToggleButton tb_traducir;
    private TextView tv_cant_campos;
    private ScrollView mScrollView;
    private AlertDialog ad;
    private TextView tv_leyenda_filtro;
    /**
     * Signed-in user, used to prefill the email address and to give the sender name and address
     * when the log is emailed.
     */
    private FirebaseUser acct;

    public static final String TAG = "Ver Log";

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        final View rootView = inflater.inflate(R.layout.fragment_log, container, false);

        // The host activity must implement the listener interface; a failed cast is rethrown with
        // a message that names the activity.
        try {
            mListener=(OnFragmentInteractionListener)getActivity();
        }catch (ClassCastException e) {
            throw new ClassCastException(getActivity().toString() + " must implement OnFragmentInteractionListener");
        }

        tv_log=rootView.findViewById(R.id.tv_log);
        tv_log.setTextSize(15);
        tv_leyenda_filtro=rootView.findViewById(R.id.log_tv_leyenda_filtro);
        tv_cant_campos=rootView.findViewById(R.id.log_tv_cantidad_de_campos);
        mScrollView = rootView.findViewById(R.id.SCROLLER_ID);

        btn_actualizar=rootView.findViewById(R.id.btn_actualizar);
        btn_actualizar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                actualizar();
            }
        });

        btn_guardarArch=rootView.findViewById(R.id.btn_guardarArch);
        btn_guardarArch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                guardarLog(rootView);
            }
        });
        // Saving stays disabled until a download has filled the raw buffer. It is enabled in the
        // listener's onPostExecute or onCancelled.
        btn_guardarArch.setEnabled(false);

        strLogCrudo =new StringBuilder();

        tb_traducir=rootView.findViewById(R.id.tb_traducir);
        tb_traducir.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                // Checked means the translated view is shown and the legend reports that no date
                // filter is applied. Unchecked returns to the processed raw view and clears the
                // legend.
                if(b){
                    mostrarLogTraducido();
                    tv_leyenda_filtro.setText("Mostrando todo el historial");
                }
                else{
                    mostrarLogCrudo();
                    tv_leyenda_filtro.setText("");
                }
            }
        });

        btn_filtrar=rootView.findViewById(R.id.log_btn_filtrar);
        btn_filtrar.setEnabled(false);
        btn_filtrar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
               mostrarDialogFiltro();
            }
        });
        // Translating needs downloaded data, so the toggle starts disabled and unchecked. Its
        // labels name the view that pressing it will switch to.
        tb_traducir.setEnabled(false);
        tb_traducir.setTextOn("LOG CRUDO");
        tb_traducir.setTextOff("TRADUCIR LOG");
        tb_traducir.setChecked(false);
        listedLog=new ArrayList<>(50);
        getActivity().setTitle(getString(R.string.log_item));
        acct = FirebaseAuth.getInstance().getCurrentUser();
        return rootView;
    }

    /**
     * Starts a new download. Controls that depend on the old data are disabled, a non-cancellable
     * progress dialog is shown, both text buffers are cleared, and the listener is started before
     * the request is written so it is already polling when the reply arrives. If the output stream
     * can't be reached, only a log message is written; the listener then ends on its own after 2 s
     * of silence, or at once when it has no input stream.
     */
    public void actualizar(){
        tb_traducir.setEnabled(false);

        btn_filtrar.setEnabled(false);

        dialog=new ProgressDialog(getActivity());
        // The dialog cannot be cancelled, because the message warns that stopping the transfer can
        // give unexpected results. It is dismissed when the listener finishes or is cancelled.
        dialog.setCancelable(false);
        dialog.setMessage("Recuperando historial. Por favor espere.\nDetener este proceso puede provocar resultados inesperados...");
        dialog.show();

        // Emptying rather than nulling the cache still makes traducir rebuild it from the new raw
        // text.
        if (strLogTraducido!=null)strLogTraducido.delete(0,strLogTraducido.length());

        Log.e("tam antes",String.valueOf(strLogCrudo.length()));
        strLogCrudo.delete(0,strLogCrudo.length());
        Log.e("tam antes",String.valueOf(strLogCrudo.length()));

        tv_log.setText("");
        escuchador=new HiloEscuchador();
        escuchador.execute();

        Log.e("enviar","Enviando:"+"FM+LOG"+"\n");
        try {
            // The request is the text "FM+LOG" ended by a newline, sent as bytes through the
            // flowmeter's Bluetooth output stream.
            BluetoothUtils.getCaudalimetro().getOutputStream().write(("FM+LOG"+"\n").getBytes());
        }catch (IOException| FlowmeterOfflineException e) {
            Log.e(TAG,"Outstream no creado");
        }
    }

    /**
     * Writes the chosen versions of the log to external storage, each as a pair of CSV files. The
     * EN file keeps the text as it is, and the SP file uses semicolons as separators and commas as
     * decimal marks. Every written path is collected in order, raw before translated, and when an
     * address is given all of them are attached to one email. Each version has its own try block,
     * so a failure in one shows a toast and does not stop the other.
     */
    public void escribirArchivo(boolean crudo, boolean traducido, String email){
        /* DEFINIR NOMBRE DEL ARCHIVO */
        String timeStamp=null;
        Calendar c=Calendar.getInstance();
        String[] fechas=new String[6];

        fechas[0]=new SimpleDateFormat("ss",Locale.getDefault()).format(c.getTime());
        fechas[1]=new SimpleDateFormat("mm",Locale.getDefault()).format(c.getTime());
        fechas[2]=new SimpleDateFormat("HH",Locale.getDefault()).format(c.getTime());
        fechas[3]=new SimpleDateFormat("dd",Locale.getDefault()).format(c.getTime());
        fechas[4]=new SimpleDateFormat("MM",Locale.getDefault()).format(c.getTime());
        fechas[5]=new SimpleDateFormat("yyyy",Locale.getDefault()).format(c.getTime());

        // The name runs from the largest unit to the smallest: "Log_", then year, month and day,
        // an underscore, then hour, minute and second. The raw and translated files of one save
        // share this prefix.
        timeStamp="Log_"+fechas[5]+fechas[4]+fechas[3]+"_"+fechas[2]+fechas[1]+fechas[0];
        ArrayList<String> rutas=new ArrayList<>();


            if(crudo){
                try{
                    File nombre=new File(Environment.getExternalStorageDirectory(), "Brirorel Companion/LOG");

                    // The folder under external storage is created on first use, together with any
                    // missing parents.
                    if(!nombre.exists()) nombre.mkdirs();

                    File file= new File (nombre.getAbsolutePath(),timeStamp+"_crudo_EN.csv");
                    rutas.add(file.getAbsolutePath());
                    OutputStreamWriter archivoCrudo=new OutputStreamWriter(new FileOutputStream(file));
                    archivoCrudo.write(strLogCrudo.toString());
                    archivoCrudo.flush();
                    archivoCrudo.close();

                    File file2= new File (nombre.getAbsolutePath(),timeStamp+"_crudo_SP.csv");
                    rutas.add(file2.getAbsolutePath());
                    OutputStreamWriter archivoCrudo2=new OutputStreamWriter(new FileOutputStream(file2));
                    // The order of the two replacements matters. For example,
                    // "3600,3.999,0.999,RAMPA" becomes "3600;3,999;0,999;RAMPA"; if the dots were
                    // replaced first, the new decimal commas would then be turned into semicolons.
                    archivoCrudo2.write(strLogCrudo.toString().replaceAll(",", ";").replaceAll("\\.", ","));
                    archivoCrudo2.flush();
                    archivoCrudo2.close();

                    Toast.makeText(getActivity(), "Los datos fueron grabados correctamente" , Toast.LENGTH_SHORT).show();
                    tv_log.append("\n\nLog guardado correctamente!");
                    tv_log.append("\nRUTA: "+nombre.getAbsolutePath());
                    tv_log.append("\nNOMBRE: " +file.getName()+"\n");
                    tv_log.append("                   "+file2.getName()+"\n\n\n\n");
                    mScrollView.scrollTo(0,tv_log.getBottom());
                }catch (IOException e){
                    Toast.makeText(getActivity(), "No se pudo grabar", Toast.LENGTH_SHORT).show();
                }
            }
            if(traducido){
                try{
                    File nombre=new File(Environment.getExternalStorageDirectory(), "Brirorel Companion/LOG");

                    if(!nombre.exists()) nombre.mkdirs();

                    File file= new File (nombre.getAbsolutePath(),timeStamp+"_EN.csv");
                    rutas.add(file.getAbsolutePath());
                    OutputStreamWriter archivoCrudo=new OutputStreamWriter(new FileOutputStream(file));

                    // The translated text is built on demand, after the file is opened, for when
                    // the toggle was never switched on or a new download emptied it.
                    traducir();
                    archivoCrudo.write(strLogTraducido.toString());
                    archivoCrudo.flush();
                    archivoCrudo.close();

                    File file2= new File (nombre.getAbsolutePath(),timeStamp+"_SP.csv");
                    rutas.add(file2.getAbsolutePath());
                    OutputStreamWriter archivoCrudo2=new OutputStreamWriter(new FileOutputStream(file2));
                    archivoCrudo2.write(strLogTraducido.toString().replaceAll(",", ";").replaceAll("\\.", ","));

                    archivoCrudo2.flush();
                    archivoCrudo2.close();

                    Toast.makeText(getActivity(), "Los datos fueron grabados correctamente" , Toast.LENGTH_SHORT).show();
                    tv_log.append("\n\nLog guardado correctamente!");
                    tv_log.append("\nRUTA: "+nombre.getAbsolutePath());
                    tv_log.append("\nNOMBRE: " +file.getName()+"\n");
                    tv_log.append("                   "+file2.getName()+"\n\n\n\n");
                    mScrollView.scrollTo(0,tv_log.getBottom());
                }catch (IOException e){
                    Toast.makeText(getActivity(), "No se pudo grabar", Toast.LENGTH_SHORT).show();
                }
            }

        // A null address means the user did not ask for an email, so the files are only saved.
        if(email!=null){
            String userName = acct.getDisplayName();
            String userMail = acct.getEmail();

            String[] rutas_array = new String[rutas.size()];
            int size = rutas.size();
            for (int i = 0; i < size; i++) {
                // Each pass removes the head of the list, so the array keeps the order in which
                // the paths were added and the list ends up empty.
                rutas_array[i] = rutas.remove(0);
            }

            Utils.sendEmail(userName,userMail,email, "LOG",rutas_array);
        }
        mScrollView.scrollTo(0,tv_log.getBottom());
    }

    /**
     * Parses the raw buffer into the log table and the processed text. The progress dialog and the
     * table allocation run first on the UI thread. The background step then cuts out one line at a
     * time and publishes each parsed row to the UI thread, where it is appended both to the view
     * and to strLogProcesado. It runs on the thread-pool executor rather than the default serial
     * one.
     */
    private void procesarLog(){
        strLogProcesado=new StringBuilder();
        new AsyncTask <Object, String,String>(){
            private AlertDialog dialogProcesando;
            private int indexStr_fin;
            private int indexStr_inicio;
            private int fila;
            private String reg;

            @Override
            protected void onPreExecute(){
                Log.e("Async","pre");
                dialogProcesando=new ProgressDialog(getActivity());
                dialogProcesando.setCancelable(false);
                dialogProcesando.setMessage("Procesando...");
                dialogProcesando.show();
                // One row is allocated per newline. For example, raw text "1,2,3,A\n4,5,6,B\n"
                // gives two rows of four cells each.
                log=new String[contarCampos(strLogCrudo.toString())][4];
                tv_log.setText("");
            }

            @Override
            protected String doInBackground(Object[] objects) {
                Log.e("Async","back");
                indexStr_fin=0;fila=0;

                Log.e("Async",String.valueOf(strLogCrudo.length()));
                while(indexStr_fin<strLogCrudo.length()){

                    indexStr_inicio=indexStr_fin;
                    // Each record ends at the next newline. The end index is then advanced past
                    // that newline, so the next search starts on the following record.
                    indexStr_fin=(strLogCrudo.indexOf(String.valueOf('\n'),indexStr_inicio));
                    reg=(strLogCrudo.substring(indexStr_inicio,indexStr_fin));
                    // A limit of 4 keeps any commas inside the event text within the fourth field,
                    // instead of splitting it further.
                    String[] campos=reg.split(",",4);


                    log[fila][0]=campos[0];
                    log[fila][1]=campos[1];
                    log[fila][2]=campos[2];
                    log[fila][3]=campos[3];
                    // The row is handed to onProgressUpdate, because the view and the processed
                    // buffer are only written on the UI thread.
                    publishProgress(log[fila]);

                    indexStr_fin++;
                    fila ++;
                }
                return null;
            }

            @Override
            protected void onProgressUpdate(String ... valores) {
                tv_log.append("["+valores[0]+"]"+"   ");
                strLogProcesado.append("["+valores[0]+"]"+"   ");
                tv_log.append(valores[1]+"   ");
                strLogProcesado.append(valores[1]+"   ");
                tv_log.append(valores[2]+"  ");
                strLogProcesado.append(valores[2]+"  ");
                tv_log.append("("+valores[3]+")"+"\n");
                strLogProcesado.append("("+valores[3]+")"+"\n");
                scrollToBottom();
            }

            @Override
            protected void onPostExecute(String s){
                // The processed raw view is shown at this point, and filtering is only offered
                // from the translated view, so the filter button is disabled again after the
                // listener enabled it.
                btn_filtrar.setEnabled(false);
                tv_cant_campos.setText("Campos: "+String.valueOf(log.length));
                scrollToBottom();
                dialogProcesando.dismiss();
            }

        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Builds the translation if the cache is empty and shows it. The date filter is enabled
     * because this view matches the filter's output, and the field count is cleared.
     */
    private void mostrarLogTraducido(){
        traducir();
        btn_filtrar.setEnabled(true);
        tv_log.setText(strLogTraducido);
        scrollToBottom();
        tv_cant_campos.setText("");
    }

    /**
     * Shows the processed text built by procesarLog and recounts its lines. The filter is disabled
     * because it only applies to the translated view.
     */
    private void mostrarLogCrudo(){
        btn_filtrar.setEnabled(false);
        tv_log.setText(strLogProcesado);
        tv_cant_campos.setText("Campos: "+String.valueOf(contarCampos(strLogProcesado.toString())));
        scrollToBottom();
    }

    /**
     * Builds the translated text once per download from the raw buffer. Each record becomes four
     * lines: a GMT time and date, ACM, RATE and the decoded event, followed by blank lines.
     * Records whose timestamp is empty or "0" are skipped, and a record with a timestamp that is
     * not a number is logged and skipped.
     */
    public void traducir(){
        /*LOGIC CODE: FECHA  ,ACUMULADO, CAUDAL, EVENTO*/
        if(strLogTraducido==null || strLogTraducido.length()==0){
            int indexStr_fin=0;        //EJEMPLO
            int indexStr_inicio;       // 3600,3.999,  0.999, RAMPA                (log)
            String linea;                        //entero,flotan,. flot, resto

            strLogTraducido=new StringBuilder();
            while(indexStr_fin<strLogCrudo.length()){
                indexStr_inicio=indexStr_fin;
                indexStr_fin=(strLogCrudo.indexOf( String.valueOf('\n'),indexStr_inicio));
                String[] campos=strLogCrudo.substring(indexStr_inicio,indexStr_fin).split(",",4);
                if(!campos[0].equals("")&&!campos[0].equals("0")) {
                    try {
                        // The timestamp is in seconds; for example, 3600 becomes 3,600,000 ms,
                        // which is formatted as 01:00:00 on the first day of the epoch, because
                        // the formatter uses GMT.
                        long milis = Long.parseLong(campos[0])*1000;
                        Date date = new Date(milis);
                        SimpleDateFormat formatter = new SimpleDateFormat("HH:mm:ss dd/MM/yyyy");
                        formatter.setTimeZone(TimeZone.getTimeZone("GMT"));

                        linea=formatter.format(date);
                        strLogTraducido.append(linea);
                        strLogTraducido.append("\n");
                        strLogTraducido.append("ACM ="+campos[1]);
                        strLogTraducido.append("\n");

                        // A rate sent without a leading zero, such as ".999", is shown as "0.999".
                        if(campos[2].startsWith(".")) campos[2]="0"+campos[2];
                        strLogTraducido.append("RATE = "+campos[2]);
                        strLogTraducido.append("\n");

                        // The event field is turned into readable text by the protocol helper.
                        strLogTraducido.append(Protocolo.traducirEvento(campos[3]));
                        strLogTraducido.append("\n\n\n");

                    }catch (NumberFormatException e) {
                        Log.e(TAG,"NumberFormatException"); }
                }
                // Moves past the newline that ended this record, so the loop ends once the last
                // newline has been consumed.
                indexStr_fin++;
            }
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
        // Drops the reference so the detached activity is not held.
        mListener = null;
    }

    /**
     * Marker interface that the host activity must implement; it declares no callbacks.
     */
    public interface OnFragmentInteractionListener {
    }

    /**
     * Background listener that collects the flowmeter's reply into the raw buffer. It ends after 2
     * s without a new chunk, or when it is cancelled, and only a normal end starts parsing.
     */
    private class HiloEscuchador extends AsyncTask <String,String,String> {
        private InputStream inputStream;
        /**
         * If the flowmeter is offline, the exception is printed and inputStream stays null; the
         * first available() call then throws a NullPointerException, and that cancels the task.
         */
        public HiloEscuchador(){
            try {
                inputStream = BluetoothUtils.getCaudalimetro().getInputStream();
            } catch (FlowmeterOfflineException e) {
                e.printStackTrace();
            }
        }

        @Override
        protected void onPreExecute() {
            btn_actualizar.setEnabled(false);
            btn_guardarArch.setEnabled(false);
            Log.e("AsyncTask","PreExecute");
        }
        @Override
        protected String doInBackground(String... strings) {
            // Each read takes up to 1024 bytes, so a long log arrives as several chunks that are
            // appended in order.
            byte [] buf= new byte[1024];
            int cantBytes;
            int i=0;
            String recibido;
            Log.e("AsyncTask","Execute");
            long diferencia = System.nanoTime();
            do{
                if(isCancelled()) break;

                if (i==10) break;
                try {
                    // The loop polls available() so that it never blocks on a read. When nothing
                    // is waiting it sleeps 50 ms and checks the silence timeout again.
                    if(inputStream.available() > 0) {
                        diferencia = System.nanoTime();
                        Log.e("START=",String.valueOf(diferencia/1000000));
                        cantBytes=inputStream.read(buf);
                        recibido=new String(buf,0,cantBytes);
                        Log.e("byte recibido",recibido+"cant bytes:"+cantBytes);

                        // Chunks are published to the UI thread, where they are shown and added to
                        // the raw buffer.
                        if(cantBytes>0) publishProgress(recibido);

                    }else SystemClock.sleep(50);

                    Log.e("DIFERENCIA",String.valueOf((System.nanoTime()-diferencia)/1000000));
                    // diferencia starts when the listener does, so a flowmeter that never answers
                    // ends the task too. The transfer ends when no new chunk has started for 2 s
                    // (2,000,000,000 ns), and i=10 makes the check at the top of the loop exit.
                    if((System.nanoTime()-diferencia)>=2000000000){
                        i=10;
                        Log.e("STOP",String.valueOf(System.nanoTime()/1000000));
                    }

                } catch (NullPointerException | IOException e) {
                    Log.e("AsyncTask","Error en available");
                    // cancel(true) only sets the cancelled flag here; the isCancelled check at the
                    // top of the next pass then leaves the loop, and onCancelled runs instead of
                    // onPostExecute.
                    cancel(true);
                }
            }while(true);
            return null;
        }
        @Override
        protected void onProgressUpdate(String ...datos) {
            tv_log.append(datos[0]);
            strLogCrudo.append(datos[0]);
            scrollToBottom();
        }
        @Override
        protected void onPostExecute(String s) {
            Log.e("AsyncTask","PostExecute");
            btn_actualizar.setEnabled(true);
            btn_guardarArch.setEnabled(true);
            tb_traducir.setEnabled(true);
            tb_traducir.setChecked(false);
            btn_filtrar.setEnabled(true);
            tv_cant_campos.setText("Campos: "+String.valueOf(contarCampos(strLogCrudo.toString())));
            dialog.dismiss();
            scrollToBottom();
            procesarLog();
        }
        @Override
        protected void onCancelled(String s){
            btn_actualizar.setEnabled(true);
            btn_guardarArch.setEnabled(true);
            tb_traducir.setEnabled(true);
            dialog.dismiss();
            scrollToBottom();
            Log.e("AsyncTask","cancelado");
        }
    }

    /**
     * The scroll is posted so that it runs after the pending layout, when tv_log's bottom already
     * includes the newly appended text.
     */
    private void scrollToBottom(){
        mScrollView.post(new Runnable() {
            @Override
            public void run() {
                mScrollView.smoothScrollTo(0,tv_log.getBottom());
            }
        });
    }

    /**
     * Shows the save dialog. By default only the translated version is ticked and email is off.
     * Ticking email enables the address field and fills it with the signed-in user's address, and
     * unticking it clears the field.
     */
    public void guardarLog(View view){
        final View alertView= this.getActivity().getLayoutInflater().inflate(R.layout.dialog_guardar_log,null);
        final EditText et_mail=alertView.findViewById(R.id.et_mail_log);
        et_mail.setEnabled(false);
        final CheckBox cb_crudo=alertView.findViewById(R.id.cb_log_crudo);
        cb_crudo.setChecked(false);
        final CheckBox cb_traducido=alertView.findViewById(R.id.cb_log_traducido);
        cb_traducido.setChecked(true);
        final CheckBox cb_enviar=alertView.findViewById(R.id.cb_enviar_log);
        cb_enviar.setChecked(false);
            cb_enviar.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                et_mail.setEnabled(b);
                if(b){
                    et_mail.setText(acct.getEmail());
                }else{
                    et_mail.setText("");
                }
            }
        });
        Button aceptar=alertView.findViewById(R.id.btn_aceptar_log);
        Button cancelar=alertView.findViewById(R.id.btn_cancelar_log);

        AlertDialog.Builder alertDialogBuilder= new AlertDialog.Builder(view.getContext());
        alertDialogBuilder.setView(alertView);
        alertDialogBuilder.setTitle("Guardar log");
        ad = alertDialogBuilder.show();

        aceptar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // When email is unticked, the address passed on is null, so escribirArchivo saves
                // the files but sends nothing.
                String email = cb_enviar.isChecked() ? et_mail.getText().toString() : null;
                escribirArchivo(cb_crudo.isChecked(), cb_traducido.isChecked(), email);
               ad.dismiss();
            }
        });

        cancelar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ad.dismiss();
            }
        });
    }

    @Override
    public void onResume(){
        super.onResume();
        BluetoothUtils.isBluetoothConnectedforToast(BluetoothUtils.getCaudalimetro(),getActivity());
        if(!BluetoothUtils.isBluetoothConnected(BluetoothUtils.getCaudalimetro())){
            btn_actualizar.setEnabled(false);
            btn_guardarArch.setEnabled(false);
            tb_traducir.setEnabled(false);
        }
        FirebaseAnalytics.getInstance(getContext()).setCurrentScreen(getActivity(),"Ver Log",null);
    }
    /**
     * Counts newline characters by measuring how much shorter the text becomes without them. For
     * example, "a\nb\n" has length 4 and "ab" has length 2, which gives 2.
     */
    private int contarCampos(String s){
        return s.length()-s.replace("\n","").length();
    }

    /**
     * Opens a calendar in range mode that covers the log's dates. The days that have records are
     * highlighted, and the confirmed selection is passed on to mostrarLogFiltrado. Confirming with
     * no day selected shows a toast and leaves the dialog open.
     */
    private void mostrarDialogFiltro(){
        final Dialog dialog= new Dialog(getActivity());
        dialog.setContentView(R.layout.dialog_filtrar_log);
        dialog.setTitle("Seleccione rango de fecha");
        dialog.setCancelable(true);

        // Rows with an empty timestamp, or one of 0 or less, are left out.
        Long maxDate= Long.MIN_VALUE;
        Long minDate=Long.MAX_VALUE;
        ArrayList<Date> listDate=new ArrayList<>();

        for (int i=0; i<log.length; i++){
            // The empty check has to come first, because parseLong would throw on an empty string.
            if (!log[i][0].equals("") && Long.parseLong(log[i][0]) > 0) {
                long milis = Long.parseLong(log[i][0]) * 1000;
                if (milis < minDate) minDate = milis;
                if (milis > maxDate) maxDate = milis;
                listDate.add(new Date(milis));
            }
        }

        final CalendarPickerView calendar = dialog.findViewById(R.id.calendar_view);
        Button okBtn = dialog.findViewById(R.id.filtrar_log_btn_aceptar);

        okBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(!calendar.getSelectedDates().isEmpty()){
                    dialog.dismiss();
                    ArrayList<Date> dias = (ArrayList<Date>) calendar.getSelectedDates();

                    mostrarLogFiltrado(dias);
                }else{
                    Toast.makeText(getActivity(), "Seleccione un dia o un rango de dias", Toast.LENGTH_SHORT).show();
                }
            }
        });
        // The calendar bounds are widened by one day (86,400,000 ms) on each side of the earliest
        // and latest record, so the first and last days can be selected.
        Date maxAux = new Date(maxDate+86400000L);
        Date minAux = new Date(minDate-86400000L);
        // The dialog is only shown when at least one record has a usable timestamp; otherwise
        // nothing appears.
        if(listDate.size() >= 1){
            calendar.init(minAux, maxAux) // mínimo y máximo rango del calendario
                    .inMode(CalendarPickerView.SelectionMode.RANGE);  // rango o multíples días
            calendar.highlightDates(listDate); // días habilitados
            Log.e(TAG,"getDiasSeleccionables()  post");
            dialog.show();
        }
    }

    /**
     * Rewrites the view with the translated form of the records that fall within the selected
     * days, and puts the chosen range in the legend.
     */
    private void mostrarLogFiltrado(ArrayList<Date> dias) {
        SimpleDateFormat formatter = new SimpleDateFormat("HH:mm:ss dd/MM/yyyy");
        formatter.setTimeZone(TimeZone.getTimeZone("GMT"));
        tv_log.setText("");

        // The selected dates come back in order, so the first is the start. The end is the last
        // selected day plus 86,400 s, to include that whole day; a single selected day starting at
        // T seconds therefore matches timestamps from T to T+86400 inclusive.
        long segFrom=dias.get(0).getTime()/1000;
        long segTo=dias.get(dias.size()-1).getTime()/1000+86400;

        SimpleDateFormat formatterAux = new SimpleDateFormat("dd/MM/yyyy");
        formatter.setTimeZone(TimeZone.getTimeZone("GMT"));
        String from=formatterAux.format(dias.get(0));
        String to=formatterAux.format(dias.get(dias.size()-1));

        tv_leyenda_filtro.setText("Mostrando registro de "+from+" a "+to);

        for (int i=0; i<log.length; i++) {
            // Rows with an empty timestamp or a time outside the range are skipped before any
            // formatting.
            if (log[i][0].equals("") || !((Long.parseLong(log[i][0]) <= segTo) && (Long.parseLong(log[i][0]) >= segFrom))) continue;
            String linea;
            try {
                long milis = Long.parseLong(log[i][0]) * 1000;
                Date date = new Date(milis);
                linea = formatter.format(date);
                tv_log.append(linea);
            }catch (NumberFormatException e) {
                Log.e(TAG,"NumberFormatException"); }
            tv_log.append("\n");
            tv_log.append("ACM ="+log[i][1]);
            tv_log.append("\n");
            tv_log.append("RATE = "+log[i][2]);
            tv_log.append("\n");
            // Each row is written with the same layout as traducir produces, so filtered output
            // looks like the full translated view.
            tv_log.append(Protocolo.traducirEvento(log[i][3]));
            tv_log.append("\n\n\n");
        }
    }
}
