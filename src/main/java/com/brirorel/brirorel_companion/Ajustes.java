package com.brirorel.brirorel_companion;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.CardView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.brirorel.brirorel_companion.utils.Exceptions.BrirorelCrashTestDummyException;
import com.brirorel.brirorel_companion.utils.Utils;
import com.google.android.gms.common.SignInButton;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.squareup.picasso.Picasso;

/**
 * Fragment que muestra las configuraciones de la app
 */
public class Ajustes extends Fragment {

    // Etiqueta de Logcat
    public static final String TAG = "Ajustes";

    private ImageView iv_imagen_perfil;

    private TextView tv_mail;
    private TextView tv_admin;
    private TextView tv_nombre;

    private Button btn_crash;

    private CardView cardView;

    private CheckBox cb_gps_on;
    private CheckBox cb_gps_print;

    private FirebaseUser acct;

    private TextView tv_developer;

    private CardView cv_developer;

    private OnFragmentInteractionListener mListener;

    public Ajustes() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_ajustes, container, false);

        // Chequeo que la activity donde se ejecute el fragment implemente
        // la interfaz de comunicacion
        try {
            // onAttach already throws for a host that does not implement the listener, so this
            // cast repeats that check against the host activity.
            mListener = (OnFragmentInteractionListener) getActivity();
        } catch (ClassCastException e) {
            throw new ClassCastException(getActivity().toString() + " must implement OnFragmentInteractionListener");
        }

        // Bloque de codigo de test (desarrolladores)
        cv_developer = rootView.findViewById(R.id.cv_ajustes_developer);
        tv_developer = rootView.findViewById(R.id.tv_ajustes_developer);

        btn_crash = rootView.findViewById(R.id.btn_ajustes_crash);

        btn_crash.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Nothing catches this exception in the click handler, so pressing the button ends
                // the app from the main thread. The button is shown only when checkDeveloperMode
                // finds a developer account.
                throw new BrirorelCrashTestDummyException("CRASH button pressed!");
            }
        });

        // Definicion CheckBoxes (GPS obligatorio e impresion de GPS)
        cb_gps_on = rootView.findViewById(R.id.ajustes_cb_gps_on);
        // The box is set before its listener is attached, so loading the stored value does not
        // call Utils.setGpsMandatory back with the same value.
        cb_gps_on.setChecked(Utils.isGpsMandatory());

        // Each toggle is stored at once through Utils; this screen has no separate save step.
        cb_gps_on.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                // Establezco si el GPS es obligatorio o no
                Utils.setGpsMandatory(b);
            }
        });

        cb_gps_print = rootView.findViewById(R.id.ajustes_cb_gps_print);
        // Same order as the GPS box above: set the stored state first, then attach the listener,
        // so the initial value is not written back through Utils.setGpsPrinted.
        cb_gps_print.setChecked(Utils.isGpsPrinted());

        cb_gps_print.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                // Establezco si se imprimen o no los datos de GPS
                Utils.setGpsPrinted(b);
            }
        });

        // Bloque de codigo de datos del usuario logueado
        cardView = rootView.findViewById(R.id.card_datos_personales);

        cardView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Sin accion por el momento
            }
        });

        tv_nombre = rootView.findViewById(R.id.tv_ajustes_nombre_usuario);
        tv_mail = rootView.findViewById(R.id.tv_ajustes_email);
        tv_admin = rootView.findViewById(R.id.tv_ajustes_es_admin);
        iv_imagen_perfil = rootView.findViewById(R.id.iv_ajustes_imagen_perfil);

        acct = FirebaseAuth.getInstance().getCurrentUser();

        getActivity().setTitle(getString(R.string.ajustes_item));

        SignInButton btn_cerrar_sesion = rootView.findViewById(R.id.btn_ajustes_google_sign_in_);

        Utils.setGooglePlusButtonText(btn_cerrar_sesion, "CERRAR SESION Y SALIR");

        btn_cerrar_sesion.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mListener.cerrarSesionSalir();
            }
        });

        // Developer controls are decided once, when the view is created. A change to the developer
        // list is seen only after the view is rebuilt.
        checkDeveloperMode(acct);

        return rootView;

    }

    /**
     * Muestra los cuadros relacionados con el modo desarrollador
     *
     * @param acct Usuario que inicio sesion en brirorel
     */
    private void checkDeveloperMode(FirebaseUser acct) {
        // Hidden controls get GONE, so they take no space in the layout, and they are also
        // disabled.
        if(Utils.isDeveloper(acct.getEmail())) {
            tv_developer.setVisibility(View.VISIBLE);
            tv_developer.setEnabled(true);

            cv_developer.setVisibility(View.VISIBLE);
            cv_developer.setEnabled(true);

            btn_crash.setVisibility(View.VISIBLE);
            btn_crash.setEnabled(true);

        } else {
            tv_developer.setVisibility(View.GONE);
            tv_developer.setEnabled(false);

            cv_developer.setVisibility(View.GONE);
            cv_developer.setEnabled(false);

            btn_crash.setVisibility(View.GONE);
            btn_crash.setEnabled(false);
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
        // Cleared so the fragment keeps no reference to the activity it was detached from.
        mListener = null;
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity and potentially other fragments contained in that
     * activity.
     */
    public interface OnFragmentInteractionListener {
        void cerrarSesionSalir();
    }

    @Override
    public void onResume() {
        super.onResume();

        Log.e(TAG, "resume");

        // Name, mail, photo and admin flag are refreshed on every resume, but always from the user
        // read once in onCreateView, not from a fresh FirebaseAuth lookup.
        tv_nombre.setText(acct.getDisplayName());
        tv_mail.setText(acct.getEmail());

        try {
            // When the account has no photo, getPhotoUrl() returns null and toString() throws,
            // which switches to the default picture. fit() scales the image to the ImageView
            // bounds.
            Picasso.with(getContext()).load(acct.getPhotoUrl().toString()).fit().into(iv_imagen_perfil);
        } catch(NullPointerException e) {
            Picasso.with(getContext()).load(R.drawable.default_profile_picture).fit().into(iv_imagen_perfil);
        }

        if(Utils.isAdmin(acct.getEmail())) {
            tv_admin.setText("SI");
        } else {
            tv_admin.setText("NO");
        }

        // Obtengo el Tracker de la app. para generar los hits
        FirebaseAnalytics mTracker = FirebaseAnalytics.getInstance(getContext());

        // Informo el evento a Google Analitycs
        mTracker.setCurrentScreen(getActivity(), TAG, null);

    }
}
