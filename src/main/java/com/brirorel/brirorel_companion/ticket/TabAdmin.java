/*
 * Shows an editing screen for eight ticket text fields next to readings taken from
 * BluetoothUtils.getCaudalimetro(). The hosting activity acts as the store: it must implement
 * InterfacePrueba. On each resume its adquirirDatosTicket fills the fields and labels, and its
 * publicarDatosTicket receives every edit, keyed by a field number from 1 to 8. Each field has a
 * remaining-characters label that is shown only while the field has focus and is colored by a
 * 24-character budget. onCreateView must run before onResume, because it binds the views and the
 * callback that onResume reads. The device time is fetched off the main thread and written to its
 * label when it arrives.
 */
package com.brirorel.brirorel_companion.ticket;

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
import android.widget.EditText;
import android.widget.TextView;

import com.brirorel.brirorel_companion.R;
import com.brirorel.brirorel_companion.utils.Exceptions.BrirorelException;
import com.brirorel.brirorel_companion.utils.bluetooth.BluetoothUtils;
import com.google.firebase.analytics.FirebaseAnalytics;

/**
 * A simple {@link Fragment} subclass.
 * Activities that contain this fragment must implement the
 * {@link TabAdmin.OnFragmentInteractionListener} interface
 * to handle interaction events.
 */
public class TabAdmin extends Fragment {
    public static final String TAG = "TabAdmin";
    /**
     * Set in onAttach and cleared in onDetach, so it is null whenever the fragment is not
     * attached; onButtonPressed checks for that.
     */
    private OnFragmentInteractionListener mListener;
    /**
     * The hosting activity, cast in onCreateView; every TextWatcher and onResume go through it to
     * read and write ticket values.
     */
    private InterfacePrueba callback;

    /**
     * Remaining-character labels, one per field; campos[n-1] pairs with tv_campo_n_count. They
     * start GONE and appear only while their own field has focus.
     */
    private TextView tv_campo_1_count;
    private TextView tv_campo_2_count;
    private TextView tv_campo_3_count;
    private TextView tv_campo_4_count;
    private TextView tv_campo_5_count;
    private TextView tv_campo_6_count;
    private TextView tv_campo_7_count;
    private TextView tv_campo_8_count;

    /**
     * Filled synchronously in onResume from the getCaudalimetro() object, except tv_time, which is
     * filled later when the background request finishes.
     */
    private TextView tv_acm;
    private TextView tv_acm_u;
    private TextView tv_acmc;
    private TextView tv_acmc_u;
    private TextView tv_tknum;
    private TextView tv_time;

    /**
     * tv_campo_5 to tv_campo_8 show what adquirirDatosTicket returns with the flag true, while
     * fields 5 to 8 in campos are loaded with the flag false.
     */
    private TextView tv_temp;
    private TextView tv_temp_u;
    private TextView tv_campo_5;
    private TextView tv_campo_6;
    private TextView tv_campo_7;
    private TextView tv_campo_8;

    /**
     * The eight editable fields; position i is loaded and published as field number i+1.
     */
    private EditText[] campos;


    public TabAdmin() {
        // Required empty public constructor
    }

    /**
     * Binds every view and wires each field's listeners but loads no values; those are set in
     * onResume, so they are refreshed each time the tab comes back.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        final View view = inflater.inflate(R.layout.fragment_tab_admin, container, false);

        // Fails at once when the host activity lacks InterfacePrueba, rethrowing with the
        // activity's name, instead of failing later inside a TextWatcher or onResume.
        try{
            callback = (InterfacePrueba) getActivity();
        }catch (ClassCastException e){
            throw new ClassCastException(getActivity().toString()
                    +" must implement InterfacePrueba");
        }

        tv_campo_1_count = view.findViewById(R.id.tab_admin_tv_campo_1_count);
        // Hidden until the matching field gains focus, so only the field being edited shows its
        // counter.
        tv_campo_1_count.setVisibility(View.GONE);
        tv_campo_2_count = view.findViewById(R.id.tab_admin_tv_campo_2_count);
        tv_campo_2_count.setVisibility(View.GONE);
        tv_campo_3_count = view.findViewById(R.id.tab_admin_tv_campo_3_count);
        tv_campo_3_count.setVisibility(View.GONE);
        tv_campo_4_count = view.findViewById(R.id.tab_admin_tv_campo_4_count);
        tv_campo_4_count.setVisibility(View.GONE);
        tv_campo_5_count = view.findViewById(R.id.tab_admin_tv_campo_5_count);
        tv_campo_5_count.setVisibility(View.GONE);
        tv_campo_6_count = view.findViewById(R.id.tab_admin_tv_campo_6_count);
        tv_campo_6_count.setVisibility(View.GONE);
        tv_campo_7_count = view.findViewById(R.id.tab_admin_tv_campo_7_count);
        tv_campo_7_count.setVisibility(View.GONE);
        tv_campo_8_count = view.findViewById(R.id.tab_admin_tv_campo_8_count);
        tv_campo_8_count.setVisibility(View.GONE);

        tv_acm = view.findViewById(R.id.tab_admin_tv_acm);
        tv_acm_u = view.findViewById(R.id.tab_admin_tv_acm_unidad);
        tv_acmc = view.findViewById(R.id.tab_admin_tv_acmc);
        tv_acmc_u = view.findViewById(R.id.tab_admin_tv_acmc_unidad);
        tv_tknum = view.findViewById(R.id.tab_admin_tv_tknum);
        tv_time = view.findViewById(R.id.tab_admin_tv_time);

        tv_temp= view.findViewById(R.id.tab_admin_tv_temp);
        tv_temp_u = view.findViewById(R.id.tab_admin_tv_temp_unidad);
        tv_campo_5 = view.findViewById(R.id.tab_admin_tv_campo_5);
        tv_campo_6 = view.findViewById(R.id.tab_admin_tv_campo_6);
        tv_campo_7 = view.findViewById(R.id.tab_admin_tv_campo_7);
        tv_campo_8 = view.findViewById(R.id.tab_admin_tv_campo_8);

        // The same block repeats for each of the eight fields. Each copy differs only in the array
        // index, the counter label, the published field number and, for fields 5 to 8, the
        // under-limit text color.
        campos = new EditText[8];
        campos[0] = view.findViewById(R.id.tab_admin_et_campo_1);
        campos[0].setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Focus switches the counter between VISIBLE and GONE; GONE also removes it from
                // the layout, so it takes no space.
                if(hasFocus){
                    tv_campo_1_count.setVisibility(View.VISIBLE);
                }else{
                    tv_campo_1_count.setVisibility(View.GONE);
                }
            }
        });
        campos[0].addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Measures the field's current text. At 24 characters or more, both the text and
                // its counter turn darkRed; below that, the text is black and the counter olive.
                if(campos[0].getText().toString().length() >= 24 ){
                    campos[0].setTextColor(ContextCompat.getColor(getContext(),R.color.darkRed));
                    tv_campo_1_count.setTextColor(ContextCompat.getColor(getContext(),R.color.darkRed));
                }else{
                    campos[0].setTextColor(Color.BLACK);
                    tv_campo_1_count.setTextColor(ContextCompat.getColor(getContext(),R.color.olive));
                }
                // Shows characters left out of 24. "ABC" gives 21, exactly 24 characters gives 0,
                // and 26 characters give -2, since nothing here stops longer input.
                tv_campo_1_count.setText(String.valueOf(24 - campos[0].getText().toString().length()));
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Publishes on every change, including each setText in onResume, so loading a
                // value also sends it straight back. The first argument is the 1-based field
                // number, and false matches the flag used when the fields are loaded.
                callback.publicarDatosTicket(1,false,s.toString());
            }
        });

        campos[1] = view.findViewById(R.id.tab_admin_et_campo_2);
        campos[1].setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if(hasFocus){
                    tv_campo_2_count.setVisibility(View.VISIBLE);
                }else{
                    tv_campo_2_count.setVisibility(View.GONE);
                }
            }
        });
        campos[1].addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if(campos[1].getText().toString().length() >= 24 ){
                    campos[1].setTextColor(ContextCompat.getColor(getContext(),R.color.darkRed));
                    tv_campo_2_count.setTextColor(ContextCompat.getColor(getContext(),R.color.darkRed));
                }else{
                    campos[1].setTextColor(Color.BLACK);
                    tv_campo_2_count.setTextColor(ContextCompat.getColor(getContext(),R.color.olive));
                }
                tv_campo_2_count.setText(String.valueOf(24 - campos[1].getText().toString().length()));
            }

            @Override
            public void afterTextChanged(Editable s) {
                callback.publicarDatosTicket(2,false,s.toString());
            }
        });

        campos[2] = view.findViewById(R.id.tab_admin_et_campo_3);
        campos[2].setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if(hasFocus){
                    tv_campo_3_count.setVisibility(View.VISIBLE);
                }else{
                    tv_campo_3_count.setVisibility(View.GONE);
                }
            }
        });
        campos[2].addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if(campos[2].getText().toString().length() >= 24 ){
                    campos[2].setTextColor(ContextCompat.getColor(getContext(),R.color.darkRed));
                    tv_campo_3_count.setTextColor(ContextCompat.getColor(getContext(),R.color.darkRed));
                }else{
                    campos[2].setTextColor(Color.BLACK);
                    tv_campo_3_count.setTextColor(ContextCompat.getColor(getContext(),R.color.olive));
                }
                tv_campo_3_count.setText(String.valueOf(24 - campos[2].getText().toString().length()));
            }

            @Override
            public void afterTextChanged(Editable s) {
                callback.publicarDatosTicket(3,false,s.toString());
            }
        });

        campos[3] = view.findViewById(R.id.tab_admin_et_campo_4);
        campos[3].setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if(hasFocus){
                    tv_campo_4_count.setVisibility(View.VISIBLE);
                }else{
                    tv_campo_4_count.setVisibility(View.GONE);
                }
            }
        });
        campos[3].addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if(campos[3].getText().toString().length() >= 24 ){
                    campos[3].setTextColor(ContextCompat.getColor(getContext(),R.color.darkRed));
                    tv_campo_4_count.setTextColor(ContextCompat.getColor(getContext(),R.color.darkRed));
                }else{
                    campos[3].setTextColor(Color.BLACK);
                    tv_campo_4_count.setTextColor(ContextCompat.getColor(getContext(),R.color.olive));
                }
                tv_campo_4_count.setText(String.valueOf(24 - campos[3].getText().toString().length()));
            }

            @Override
            public void afterTextChanged(Editable s) {
                callback.publicarDatosTicket(4,false,s.toString());
            }
        });

        campos[4] = view.findViewById(R.id.tab_admin_et_campo_5);
        campos[4].setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if(hasFocus){
                    tv_campo_5_count.setVisibility(View.VISIBLE);
                }else{
                    tv_campo_5_count.setVisibility(View.GONE);
                }
            }
        });
        campos[4].addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if(campos[4].getText().toString().length() >= 24 ){
                    campos[4].setTextColor(ContextCompat.getColor(getContext(),R.color.darkRed));
                    tv_campo_5_count.setTextColor(ContextCompat.getColor(getContext(),R.color.darkRed));
                }else{
                    // Fields 5 to 8 show under-limit text in holo_green_dark instead of black; the
                    // darkRed over-limit state and the counter colors match fields 1 to 4.
                    campos[4].setTextColor(ContextCompat.getColor(getContext(),R.color.holo_green_dark));
                    tv_campo_5_count.setTextColor(ContextCompat.getColor(getContext(),R.color.olive));
                }
                tv_campo_5_count.setText(String.valueOf(24 - campos[4].getText().toString().length()));
            }

            @Override
            public void afterTextChanged(Editable s) {
                callback.publicarDatosTicket(5,false,s.toString());
            }
        });

        campos[5] = view.findViewById(R.id.tab_admin_et_campo_6);
        campos[5].setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if(hasFocus){
                    tv_campo_6_count.setVisibility(View.VISIBLE);
                }else{
                    tv_campo_6_count.setVisibility(View.GONE);
                }
            }
        });
        campos[5].addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if(campos[5].getText().toString().length() >= 24 ){
                    campos[5].setTextColor(ContextCompat.getColor(getContext(),R.color.darkRed));
                    tv_campo_6_count.setTextColor(ContextCompat.getColor(getContext(),R.color.darkRed));
                }else{
                    campos[5].setTextColor(ContextCompat.getColor(getContext(),R.color.holo_green_dark));
                    tv_campo_6_count.setTextColor(ContextCompat.getColor(getContext(),R.color.olive));
                }
                tv_campo_6_count.setText(String.valueOf(24 - campos[5].getText().toString().length()));
            }

            @Override
            public void afterTextChanged(Editable s) {
                callback.publicarDatosTicket(6,false,s.toString());
            }
        });

        campos[6] = view.findViewById(R.id.tab_admin_et_campo_7);
        campos[6].setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if(hasFocus){
                    tv_campo_7_count.setVisibility(View.VISIBLE);
                }else{
                    tv_campo_7_count.setVisibility(View.GONE);
                }
            }
        });
        campos[6].addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if(campos[6].getText().toString().length() >= 24 ){
                    campos[6].setTextColor(ContextCompat.getColor(getContext(),R.color.darkRed));
                    tv_campo_7_count.setTextColor(ContextCompat.getColor(getContext(),R.color.darkRed));
                }else{
                    campos[6].setTextColor(ContextCompat.getColor(getContext(),R.color.holo_green_dark));
                    tv_campo_7_count.setTextColor(ContextCompat.getColor(getContext(),R.color.olive));
                }
                tv_campo_7_count.setText(String.valueOf(24 - campos[6].getText().toString().length()));
            }

            @Override
            public void afterTextChanged(Editable s) {
                callback.publicarDatosTicket(7,false,s.toString());
            }
        });

        campos[7] = view.findViewById(R.id.tab_admin_et_campo_8);
        campos[7].setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if(hasFocus){
                    tv_campo_8_count.setVisibility(View.VISIBLE);
                }else{
                    tv_campo_8_count.setVisibility(View.GONE);
                }
            }
        });
        campos[7].addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if(campos[7].getText().toString().length() >= 24 ){
                    campos[7].setTextColor(ContextCompat.getColor(getContext(),R.color.darkRed));
                    tv_campo_8_count.setTextColor(ContextCompat.getColor(getContext(),R.color.darkRed));
                }else{
                    campos[7].setTextColor(ContextCompat.getColor(getContext(),R.color.holo_green_dark));
                    tv_campo_8_count.setTextColor(ContextCompat.getColor(getContext(),R.color.olive));
                }
                tv_campo_8_count.setText(String.valueOf(24 - campos[7].getText().toString().length()));
            }

            @Override
            public void afterTextChanged(Editable s) {
                callback.publicarDatosTicket(8,false,s.toString());
            }
        });

        return view;
    }

    /**
     * Forwards a Uri to the host only while attached; with no listener the call does nothing.
     */
    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Throws a RuntimeException unless the context implements OnFragmentInteractionListener,
        // so a host must provide both this interface and InterfacePrueba.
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
        // Clearing the host reference keeps onButtonPressed from calling into a detached activity.
        mListener = null;
    }

    /**
     * Refreshes everything on each resume in a fixed order: the four read-only ticket labels, the
     * readings from getCaudalimetro(), a background time request, then the eight editable fields.
     */
    @Override
    public void onResume() {
        super.onResume();
        tv_campo_5.setText(callback.adquirirDatosTicket(5,true));
        tv_campo_6.setText(callback.adquirirDatosTicket(6,true));
        tv_campo_7.setText(callback.adquirirDatosTicket(7,true));
        tv_campo_8.setText(callback.adquirirDatosTicket(8,true));

        // Each getter is read once per resume; these labels do not change again until the next
        // onResume.
        tv_acm.setText(String.valueOf(BluetoothUtils.getCaudalimetro().getAcm()));
        tv_acm_u.setText(BluetoothUtils.getCaudalimetro().getuAcm());
        tv_acmc.setText(String.valueOf(BluetoothUtils.getCaudalimetro().getAcmC()));
        tv_acmc_u.setText(BluetoothUtils.getCaudalimetro().getuAcm());
        tv_tknum.setText(String.valueOf(BluetoothUtils.getCaudalimetro().getTkNum()));

        // Sends the time query from the thread pool, so the enviar call, which is given 3000L,
        // does not run on the main thread. THREAD_POOL_EXECUTOR lets it run alongside other
        // AsyncTasks instead of queuing on the default serial executor. onResume returns before
        // the reply, so tv_time is set later in onPostExecute.
        new AsyncTask<Object, Void, Void>() {
            // Written by doInBackground and read by onPostExecute, which AsyncTask runs on the
            // main thread after the background step has finished.
            String hora = null;
            @Override
            protected Void doInBackground(Object... params) {
                //RTC get time command
                try {
                    // On BrirorelException, hora stays null and the time label is cleared in
                    // onPostExecute rather than keeping an older value.
                    hora = BluetoothUtils.getCaudalimetro().enviar("FM+TIME\n", 3000L);
                } catch (BrirorelException e) {
                    e.printStackTrace();
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                if(hora!=null){
                    // Removes every newline character from the reply, so a reply that ends in a
                    // newline is shown on one line without it.
                    hora = hora.replaceAll(String.valueOf('\n'),"");
                    tv_time.setText(hora);
                }else{
                    tv_time.setText("");
                }
            }
        }.executeOnExecutor( AsyncTask.THREAD_POOL_EXECUTOR);

        // The unit is always the fixed text °C rather than a value read from the device.
        tv_temp.setText(String.valueOf(BluetoothUtils.getCaudalimetro().getTemp()));
        tv_temp_u.setText("°C");

        // Loaded last, after all watchers are attached. Each setText fires that field's
        // TextWatcher, so its counter and colors update at once and the value is republished
        // through publicarDatosTicket.
        campos[0].setText(callback.adquirirDatosTicket(1,false));
        campos[1].setText(callback.adquirirDatosTicket(2,false));
        campos[2].setText(callback.adquirirDatosTicket(3,false));
        campos[3].setText(callback.adquirirDatosTicket(4,false));
        campos[4].setText(callback.adquirirDatosTicket(5,false));
        campos[5].setText(callback.adquirirDatosTicket(6,false));
        campos[6].setText(callback.adquirirDatosTicket(7,false));
        campos[7].setText(callback.adquirirDatosTicket(8,false));
        Log.e(TAG,"onResume()");
        // Reports this tab to Firebase Analytics under a fixed screen name on every resume.
        FirebaseAnalytics.getInstance(getContext()).setCurrentScreen(getActivity(),"Imprimir Recibo: TabAdmin",null);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pausing only logs; field values need no saving here because each edit was already
        // published while typing.
        Log.e(TAG,"onPause()");
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity.
     */
    public interface OnFragmentInteractionListener {
        /**
         * Implemented by the host; onButtonPressed is its only caller in this class.
         */
        void onFragmentInteraction(Uri uri);
    }
}
