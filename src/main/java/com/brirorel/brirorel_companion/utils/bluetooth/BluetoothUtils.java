/*
 * Gives the app one static hub for Bluetooth work: switching the adapter on and off, discovering
 * devices in a connection dialog, and connecting the shared Caudalimetro and Impresora objects.
 * inicializar must run first, because every other method reads the static adapter, activity,
 * progress dialog and device instances it sets. A tap in the dialog's list, or register for an
 * already known Impresora, calls conectar, which shows the progress dialog and starts a Conectador
 * task. That task tries the link off the main thread and reports success or failure back on it.
 * conectionStateReceiver, active between register and unregister, fills the device list during
 * discovery and starts automatic reconnection when a known device drops its link.
 */
package com.brirorel.brirorel_companion.utils.bluetooth;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.AsyncTask;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.brirorel.brirorel_companion.MainActivity;
import com.brirorel.brirorel_companion.R;
import com.brirorel.brirorel_companion.utils.Exceptions.BrirorelException;
import com.brirorel.brirorel_companion.utils.Utils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

//Clase cuya funcion principal es otorgar soporte'a las distintas actividades de la aplicacion en lo
//que respecto al uso de comunicaciones bluetooth, con los dispositivos correspondientes.
public class BluetoothUtils {

    //CONSTANTES////////////////////////////////////////////////////////////////////////////////////
    private static final String TAG = "BluetoothUtils";
    /**
     * Progress text for a connection the user asked for; the reconnect text below replaces it when
     * conectar runs with initiate true.
     */
    private static final String CONECTION_MESSAGE = "Conectando...";
    private static final String RECONECTION_MESSAGE = "Desconectado. Intentando reconectar...";
    /**
     * Passed as tries by the receiver when a known device disconnects, so an automatic
     * reconnection runs up to 2 rounds of the Conectador loop.
     */
    private static final int RECONECTION_TRIES = 2; //intentos de reconexion automatica
    /**
     * Sent with the enable request in encenderBluetooth and matched again in onActivityResult to
     * tell that answer apart.
     */
    private static final int ENABLE_BT_REQUEST_CODE = 1; //Request code
    /**
     * Compared against resultCode in onActivityResult, because a discoverability request reports
     * the granted duration in seconds as its result code.
     */
    private static final int DISCOVERABLE_DURATION = 60; //En segundos
    private static final int DISCOVERABLE_BT_REQUEST_CODE = 2; //Request code

    //BLUETOOTH////////////////////////////////////////////////////////////////////////////////////
    private static BluetoothAdapter adaptadorBluetooth;
    /**
     * Handed to every BluetoothConnector the Conectador builds; inicializar fills it with a single
     * UUID.
     */
    private static List<UUID> uuidCandidates;

    //UI///////////////////////////////////////////////////////////////////////////////////////////
    private static Activity activityMain;
    /**
     * Kept from inicializar; mostrarDialogConexion looks up the content frame through it.
     */
    private static FragmentManager fragmentManager;
    /**
     * The dialog views and list state below are static so the receiver and onActivityResult can
     * reach them; they stay null until mostrarDialogConexion first runs.
     */
    private static Button btn_buscar;
    private static Button btn_cancelar;
    private static ProgressDialog progressdialog;
    private static Dialog dialogConexion;
    private static ToggleButton tb_bluetooth;
    private static ListView listView;
    /**
     * Holds one "name\naddress" string per device found and is the source the adapter is rebuilt
     * from; the dialog's onStop empties it.
     */
    private static ArrayList<String> listaDeDispositivos;
    private static ArrayAdapter adapter;

    //DISPOSITIVOS/////////////////////////////////////////////////////////////////////////////////
    private static Caudalimetro caudalimetro;
    /**
     * Created once in inicializar and shared by every caller of getImpresora, the receiver and the
     * tasks.
     */
    private static Impresora impresora;

    //TASK/////////////////////////////////////////////////////////////////////////////////////////
    private static Conectador conectador;


    //INICIALIZACION///////////////////////////////////////////////////////////////////////////////
    public static void inicializar(Activity activity, FragmentManager manager) {
        // getDefaultAdapter gives null on hardware without Bluetooth; the toggle handler checks
        // for that case.
        adaptadorBluetooth = BluetoothAdapter.getDefaultAdapter();
        uuidCandidates = new ArrayList<>();
        // Only UUID candidate the connector receives.
        uuidCandidates.add(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
        activityMain = activity;
        fragmentManager = manager;
        // One progress dialog is reused for every connection attempt; conectar resets its message
        // each time.
        progressdialog = new ProgressDialog(activityMain);
        // With back disabled, the Cancelar button is the only way out while a task runs.
        progressdialog.setCancelable(false); //evitar cancel con boton atras
        progressdialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Cancelar", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Cancels the task most recently stored by conectar, interrupting it; AsyncTask
                // then calls onCancelled instead of onPostExecute.
                conectador.cancel(true);
            }
        });

        listaDeDispositivos= new ArrayList<>();

        //Instancias de los dispositivos
        caudalimetro = new Caudalimetro(activityMain);
        impresora = new Impresora();
    }

    //Cancela el registro del receptor de broadcasts en si mismo e indica al Impresora que finalice
    //la comunicacion en ambitos especificos de la aplicacion
    public static void unregister() {
        // Sending comes first; a BrirorelException from enviar is only printed, so desconectar and
        // unregistering the receiver still run.
        try {
            impresora.enviar("----> Conexion perdida <----\n\n\n", 2L);
            Log.e("BluetoothUtils", "desconectado");
        } catch (BrirorelException e) {
            e.printStackTrace();
        }
        impresora.desconectar();
        // Must follow a matching register call, since the receiver is only registered there.
        activityMain.unregisterReceiver(conectionStateReceiver);
        Log.e("BluetoothUtils", "unregistered receiver");
    }


    public static void register() {
        // Listens for link connect, disconnect and disconnect-request events plus the discovery
        // events that feed the dialog list.
        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
        filter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
        filter.addAction(BluetoothDevice.ACTION_FOUND);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
        filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECT_REQUESTED);
        activityMain.registerReceiver(conectionStateReceiver, filter);
        // A printer that has a stored device is connected again at once, with the plain message
        // and a single round.
        if(impresora.getBluetoothDevice() != null)
            conectar(impresora, false, 1);
    }


    /////////////////////////////////////
    // Administracion del Adaptador BT //
    /////////////////////////////////////
    public static BluetoothAdapter getAdaptadorBluetooth() { return adaptadorBluetooth; }
    /**
     * Switches the radio off directly, while switching it on goes through the system request
     * below.
     */
    public static void apagarBluetooth() { adaptadorBluetooth.disable(); }
    public static void encenderBluetooth() {
        Intent enableBluetoothIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
        // Asynchronous; the answer arrives in onActivityResult under ENABLE_BT_REQUEST_CODE.
        activityMain.startActivityForResult(enableBluetoothIntent, ENABLE_BT_REQUEST_CODE);
    }
    public static boolean estaBluetoothEncendido() { return adaptadorBluetooth.isEnabled(); }


    /////////////////////////////////////////////
    // Metodo de conexion con el BluetoothTask //
    /////////////////////////////////////////////

    /*
     *
     * Si initiate = true y tries > 1, se pressume que se quiere realizar una reconexion automatica
     *
     * @param dispositivo   Dispositivo a conectar; si es nulo no se hace nada
     * @param initiate      Indica si se quiere mostrar el cartel donde se indica que una reconexion
     *                      automatica esta siendo realizada
     * @param tries         Si es 1, se refiere simplemente a la reconexion simple. Si, en cambio es
     *                      mayor, se refiere a la reconexion automatica. Ver el caso en el que
     *                      initiate == true
     */
    public static void conectar(Dispositivo dispositivo, boolean initiate, int tries) {

        // Nothing happens without a device chosen for connection, so a call before one was set is
        // silently dropped.
        if(dispositivo!=null && dispositivo.getDeviceForConnection()!=null) {
            if (initiate) {
                Log.e("BTU.reconectar()", "reconectando");
                // The device is disconnected before the new attempt, so the task starts from a
                // closed link.
                dispositivo.desconectar();
                progressdialog.setMessage(RECONECTION_MESSAGE);
                progressdialog.show();
                // The enable request is only asked for; the task below starts without waiting for
                // the user's answer.
                if (!estaBluetoothEncendido())
                    encenderBluetooth();
            } else {
                progressdialog.setMessage(CONECTION_MESSAGE);
                progressdialog.show();
            }
            // Replaces the stored task, so the Cancelar button always cancels the newest one.
            conectador = new Conectador(dispositivo, tries);
            // The thread pool executor lets this task run alongside other AsyncTasks rather than
            // queue behind them on the serial default.
            conectador.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    public static void buscarDispositivos() {
        // A running discovery is stopped so the search restarts from the beginning; results come
        // back as ACTION_FOUND broadcasts to the receiver.
        if (getAdaptadorBluetooth().isDiscovering()) { // cancela la búsqueda actual
            getAdaptadorBluetooth().cancelDiscovery();
        }
        getAdaptadorBluetooth().startDiscovery();
    }

    public static void isBluetoothConnectedforToast(Dispositivo dispositivo, Context context){
        // The toast always names the Caudalimetro, whatever device is passed.
        if(!BluetoothUtils.isBluetoothConnected(dispositivo))
            Toast.makeText(context, "Caudalimetro desconectado", Toast.LENGTH_LONG).show();
    }

    //Testea que el canal de comunicacion Bluetooth con los respectivos sockets del dispositivo este
    //abierto y funcional.
    public static boolean isBluetoothConnected(Dispositivo dispositivo){
        // True only if both streams are obtained without BrirorelException; no data is actually
        // sent.
        try {
            // Only a BrirorelException counts as not connected; the streams are fetched and not
            // used.
            dispositivo.getInputStream();
            dispositivo.getOutputStream();
        } catch (BrirorelException e) {
            return false;
        }
        return true;
    }

    /*
     * Generara un Dialog customizado, otorgando la posibilidad de indicar informacion especifica
     * del proceso en curso de conexion con los dispositivos.
     *
     * @param titulo Indicacion con contenido relacionado al Dialog o al agente Bluetooth
     */
    public static void mostrarDialogConexion(String titulo) {

        fragmentManager.findFragmentById(R.id.content_frame);

        // onStop empties the found-device list, so the duplicate check starts fresh the next time
        // the dialog opens.
        dialogConexion = new Dialog(activityMain) {

            @Override
            protected void onStart() {
                super.onStart();
            }

            @Override
            protected void onStop() {
                listaDeDispositivos.clear();
                super.onStop();
            }
        };
        // Layout ids are resolved after setContentView, so the findViewById calls below must come
        // after it.
        dialogConexion.setContentView(R.layout.dialog_conexion);
        dialogConexion.setTitle("Conexion");
        dialogConexion.setCancelable(true);
        TextView descripcionConexion = dialogConexion.findViewById(R.id.tv_dispositivo_dialog_conexion);
        descripcionConexion.setTextColor(Color.parseColor("#ff0000"));
        descripcionConexion.setText(titulo);

        btn_buscar = dialogConexion.findViewById(R.id.btn_buscar_dialog_conexion);
        btn_buscar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Buscar stays disabled until ACTION_DISCOVERY_FINISHED reaches the receiver and
                // enables it again.
                btn_buscar.setEnabled(false);
                buscarDispositivos();
            }
        });

        btn_cancelar = dialogConexion.findViewById(R.id.btn_cancelar_dialog_conexion);
        btn_cancelar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialogConexion.dismiss();
            }
        });

        listView = dialogConexion.findViewById(R.id.lv_dialog_conexion);
        // A new adapter per dialog; the receiver adds found devices to whichever adapter is
        // current.
        adapter = new ArrayAdapter(activityMain, android.R.layout.simple_list_item_1);
        //Inicialización adaptador
        listView.setAdapter(adapter);

        //Inicialización boton bluetooth
        tb_bluetooth = dialogConexion.findViewById(R.id.toggle_bluetooth_dialog_conexion);
        tb_bluetooth.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Any toggle change empties the shown list first.
                adapter.clear();
                ToggleButton toggleDeBluetooth = (ToggleButton) v;
                // A null adapter means no Bluetooth hardware, so the toggle is forced back off.
                if (getAdaptadorBluetooth() == null) { // Device doesn't support Bluetooth
                    Toast.makeText(activityMain, "ERROR: Su dispositivo no soporta Bluetooth", Toast.LENGTH_SHORT).show();
                    toggleDeBluetooth.setChecked(false);
                } else if (toggleDeBluetooth.isChecked()) {
                    if (!estaBluetoothEncendido()) {
                        encenderBluetooth();
                    }
                } else {
                    // Switching off disables Buscar as well, since there is nothing to search
                    // with.
                    btn_buscar.setEnabled(false);
                    apagarBluetooth();
                    adapter.clear();
                    Toast.makeText(activityMain, "Bluetooth desactivado", Toast.LENGTH_SHORT).show();
                }


            }
        });


        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Rows have the form "name\naddress", so the last 17 characters are the
                // colon-separated MAC address that getRemoteDevice needs.
                String mensaje = (String) listView.getItemAtPosition(position);
                String macHex = mensaje.substring(mensaje.length() - 17);
                Log.e("MAC:", macHex);
                conectarDispositivo(getAdaptadorBluetooth().getRemoteDevice(macHex));
            }
        });

        // When the radio is already on, the search starts at once; otherwise the enable request is
        // made and onActivityResult starts the search again once the user agrees.
        if (estaBluetoothEncendido()) {
            tb_bluetooth.setChecked(true);
            btn_buscar.setEnabled(false);
            buscarDispositivos();
        } else {
            encenderBluetooth();
            buscarDispositivos();
            tb_bluetooth.setChecked(true);
            btn_buscar.setEnabled(false);
        }


        dialogConexion.show();

    }

    ////////////////////////////////////////
    // Resultados de las request locales  //
    ////////////////////////////////////////
    public static void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Uses btn_buscar and tb_bluetooth, which are only set once mostrarDialogConexion has run.
        if (requestCode == ENABLE_BT_REQUEST_CODE) {
            // A granted request starts the search with Buscar disabled until discovery finishes.
            if (resultCode == Activity.RESULT_OK) { //Bluetooth se encendió correctamente
                btn_buscar.setEnabled(false);
                buscarDispositivos();
            } else {
                Toast.makeText(activityMain, "Cancelado", Toast.LENGTH_SHORT).show();
                // A refused request puts the toggle back to off to match the radio.
                tb_bluetooth.setChecked(false);
            }
        }else if (requestCode == DISCOVERABLE_BT_REQUEST_CODE) {

            if (resultCode == DISCOVERABLE_DURATION) {
                Toast.makeText(activityMain,
                        "Your device is now discoverable by other devices for " +
                                DISCOVERABLE_DURATION + " seconds",
                        Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(activityMain,
                        "Fail to enable discoverability on your device.",
                        Toast.LENGTH_SHORT).show();
            }
        }
    }

    /////////////////////
    // Otros private   //
    /////////////////////

    private static void conectarDispositivo(BluetoothDevice btDevice){
        // The Caudalimetro name is checked first, so a device whose name contains both names is
        // treated as the Caudalimetro; a name matching neither is ignored.
        if(btDevice.getName().contains(caudalimetro.getNombre())) {
            // The chosen device is only stored for the attempt; it becomes the device's Bluetooth
            // device in onPostExecute after a success.
            caudalimetro.setDeviceForConnection(btDevice);
            conectar(caudalimetro, false, 1);
        }else if(btDevice.getName().contains(impresora.getNombre())) {
            impresora.setDeviceForConnection(btDevice);
            conectar(impresora, false, 1);
        }
    }


    /////////////////////
    // Getters/Setters //
    /////////////////////
    public static Caudalimetro getCaudalimetro(){
        return caudalimetro;
    }
    public static Impresora getImpresora(){
        return impresora;
    }

    ///////////////////////////////////////////
    // Task que realiza la conexion Bluetooth //
    ///////////////////////////////////////////
    private static class Conectador extends AsyncTask<Void, String, Boolean> {

        /**
         * Runs one connection for this device, with the round count given by conectar.
         */
        private Dispositivo dispositivo;
        private Integer tries;
        private BluetoothConnector bTC;

        public Conectador(Dispositivo dispositivo, int maxTries) {
            Log.e("BTU.conectador", "constructor");
            this.dispositivo = dispositivo;
            this.tries = maxTries;
        }

        @Override
        protected void onPreExecute() {
            Log.e("BTU.conectador", "pre");
        }

        @Override
        protected Boolean doInBackground(Void... arg) {
            Log.e("BTU.conectador", "background");
            // Stays false when tries is 0 or less, because the loop then never runs.
            Boolean result = false;

            int intento = 1;

            // Stops on cancel, on success, or after the last round; with tries 2 there are at most
            // 2 rounds.
            while (!isCancelled() && !result && intento <= tries) {
                // Round numbers are shown only for automatic reconnection, e.g. "Intento 1 de 2"
                // with tries 2.
                if (tries != 1) {
                    publishProgress(RECONECTION_MESSAGE + "\n" + "Intento " + String.valueOf(intento) + " de " + tries);
                }
                Log.e("BTU.conectador", "intento" + String.valueOf(intento));
                try {
                    // Each round tries a BluetoothConnector built with true and, if that throws
                    // IOException, one built with false; tries 2 can thus mean up to 4 connect
                    // calls.
                    bTC = new BluetoothConnector(dispositivo, true, adaptadorBluetooth, uuidCandidates);
                    bTC.connect();
                    result = true;
                } catch (IOException e) {
                    Log.e("BTU_true", e.toString());
                    try {
                        // Skips the second variant once Cancelar was pressed, so the loop ends
                        // soon after.
                        if (!isCancelled()) {
                            bTC = new BluetoothConnector(dispositivo, false, adaptadorBluetooth, uuidCandidates);
                            bTC.connect();
                            result = true;
                        }
                    } catch (IOException ex) {
                        Log.e("BTU_false", ex.toString());
                        result = false;
                    }

                }
                intento++;
            }
            return result;
        }

        @Override
        protected void onProgressUpdate(String... values) {
            // Runs on the main thread, where the progress dialog may be updated.
            progressdialog.setMessage(values[0]);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            if (result) {
                // The device tried becomes the device's stored Bluetooth device; register later
                // reconnects an Impresora that has one.
                dispositivo.setBluetoothDevice(dispositivo.getDeviceForConnection());
                Toast.makeText(activityMain, "Conectado a: " + dispositivo.getNombre(), Toast.LENGTH_SHORT).show();
                ((MainActivity) activityMain).abrirDrawer();
                // Marks this device as connected for the rest of the app.
                Utils.setEstadoDeConexion(true, dispositivo);
                // Requires the connection dialog to have been created by mostrarDialogConexion.
                dialogConexion.dismiss();
                // After a success the Impresora gets a text notice, and any other device is asked
                // for its flowmeter info instead.
                if (dispositivo instanceof Impresora) {
                    try {
                        BluetoothUtils.getImpresora().enviar("----> Conexion establecida <----\n\n\n", 2L);
                    } catch (BrirorelException e) {
                        e.printStackTrace();
                    }
                } else {
                    BluetoothUtils.getCaudalimetro().getFlowmeterInfo();
                }
            } else {
                Log.e("reconexion", "sin exito");
                // Clearing the stored device keeps register from trying it again on the next call.
                dispositivo.setBluetoothDevice(null);
                dispositivo.desconectar();
                ((MainActivity) activityMain).relanzarFragment();
                Toast.makeText(activityMain, "Reconexion fallida", Toast.LENGTH_LONG).show();
            }
            // Closed on both paths, so the dialog never stays up after the task ends.
            progressdialog.cancel();
        }

        @Override
        protected void onCancelled(Boolean result) {
            // Receives doInBackground's value, so it can be true when the connection succeeded
            // before the cancel was noticed, and null when the task was cancelled before it began.
            if (Boolean.TRUE.equals(result)) {
                // This path keeps the link, yet unlike onPostExecute it neither updates the
                // connection state nor sends the notice or info request.
                dispositivo.setBluetoothDevice(dispositivo.getDeviceForConnection());
                ((MainActivity) activityMain).abrirDrawer();
                dialogConexion.dismiss();
            } else {
                Log.e("reconexion", "sin exito");
                ((MainActivity) activityMain).relanzarFragment();
                Toast.makeText(activityMain, "Reconexion fallida", Toast.LENGTH_LONG).show();
                // Unlike onPostExecute's failure path, the stored Bluetooth device is left in
                // place here.
                dispositivo.desconectar();
            }
            progressdialog.cancel();
            Log.e("BluetoothUtils", "cancelado");
        }
        //Aqui termina la AsyncTask
    }

    //////////////////////////////////////////////////
    // Broadcast receiver de estado de la conexion  //
    //////////////////////////////////////////////////
    private static final BroadcastReceiver conectionStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            // The device extra is used only by the cases that read it; discovery start and finish
            // carry none.
            String action = intent.getAction();
            BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            switch (action) {

                //Cuando el dispositivo esta listo para mandar y recibir datos
                case BluetoothDevice.ACTION_ACL_CONNECTED:
                    Toast.makeText(activityMain, "Conectado a: " + device.getName(), Toast.LENGTH_SHORT).show();
                    break;
                //Cuando el dispositivo no esta disponible se intenta reconectar
                case BluetoothDevice.ACTION_ACL_DISCONNECTED:
                    // Losing a known device starts an automatic reconnection with the reconnect
                    // dialog shown. An unnamed device is none of them.
                    if (device.getName() == null) break;
                    // Same name order as conectarDispositivo: the Caudalimetro wins when both
                    // names match.
                    if (device.getName().contains(caudalimetro.getNombre())) {
                        conectar(caudalimetro, true, RECONECTION_TRIES);
                    } else if (device.getName().contains(impresora.getNombre())){
                        conectar(impresora, true, RECONECTION_TRIES);
                    }
                    break;
                case BluetoothDevice.ACTION_ACL_DISCONNECT_REQUESTED:
                    // Only shows the raw action name; no reconnection is started here.
                    Toast.makeText(activityMain, "ACTION_ACL_DISCONNECT_REQUESTED", Toast.LENGTH_LONG).show();
                    break;

                case BluetoothAdapter.ACTION_DISCOVERY_STARTED:

                    // Shown for any discovery start, including the one buscarDispositivos begins.
                    Toast.makeText(activityMain, "Buscando dispositivos...", Toast.LENGTH_SHORT).show();
                    break;
                case BluetoothAdapter.ACTION_DISCOVERY_FINISHED:
                    Log.e(TAG, "ACTION_DISCOVERY_FINISHED");
                    // Re-enabling Buscar lets the user run another search once this one is over.
                    Toast.makeText(activityMain, "Si su dispositivo no se mostro, presione BUSCAR", Toast.LENGTH_SHORT).show();
                    // The button exists once the connection dialog has been shown.
                    if (btn_buscar != null) btn_buscar.setEnabled(true);
                    break;
                case BluetoothDevice.ACTION_FOUND:
                    Log.e(TAG, "ACTION_FOUND: " + device.getName());
                    // Unnamed devices are skipped because both selection and matching depend on
                    // the name, and so is every device found before the connection dialog (and its
                    // list) was first shown.
                    if(device.getName() != null && adapter != null) {
                        String deviceInfo = device.getName() + "\n" + device.getAddress();
                        // A device found again within one dialog session adds no second row, since
                        // the same name and address make an equal string.
                        if(listaDeDispositivos.size() == 0 || !listaDeDispositivos.contains(deviceInfo)) {
                            listaDeDispositivos.add(deviceInfo);

                            // The adapter is rebuilt from the full list instead of appending one
                            // row, keeping both in the same order.
                            adapter.clear();
                            adapter.addAll(listaDeDispositivos);

                            Log.d(TAG, "dispositivo agregado");
                        }
                    }
                    break;
            }
        }
    };
}
