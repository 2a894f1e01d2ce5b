/*
 * Shows a checkbox bound to the flag kept by Utils.isGpsPrinted and setGpsPrinted, along with the
 * address, latitude and longitude from Utils.getGps(). The location labels are filled only when
 * the flag is on at the moment the view is built.
 */
package com.brirorel.brirorel_companion.ticket;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.brirorel.brirorel_companion.R;
import com.brirorel.brirorel_companion.utils.Utils;
import com.google.firebase.analytics.FirebaseAnalytics;

/**
 * A simple {@link Fragment} subclass.
 * Activities that contain this fragment must implement the
 * {@link TabGps.OnFragmentInteractionListener} interface
 * to handle interaction events.
 */
public class TabGps extends Fragment {
    public static final String TAG = "TabGPS";
    private OnFragmentInteractionListener mListener;
    private CheckBox cb_Gps;

    private TextView tv_dir;
    private TextView tv_lat;
    private TextView tv_long;
    public TabGps() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_tab_gps, container, false);


        cb_Gps = view.findViewById(R.id.tab_gps_cb_gps_enabled);
        // The saved state is applied before the listener is attached, so restoring it does not
        // call setGpsPrinted.
        cb_Gps.setChecked(Utils.isGpsPrinted());
        cb_Gps.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Each toggle writes straight through to Utils; it does not refresh the location
                // labels below.
                Utils.setGpsPrinted(isChecked);
            }
        });
        tv_dir = view.findViewById(R.id.tab_gps_tv_direccion);
        tv_lat = view.findViewById(R.id.tab_gps_tv_latitud);
        tv_long = view.findViewById(R.id.tab_gps_tv_longitud);
        // Location is shown only if the flag was on when the view was created. Turning it on later
        // leaves the labels as the layout set them until the view is rebuilt.
        if(cb_Gps.isChecked()){
            tv_lat.setText(Utils.getGps().getLatitud());
            tv_long.setText(Utils.getGps().getLongitud());
            tv_dir.setText(Utils.getGps().getDireccion());
        }

        return view;
    }

    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Throws unless the context implements OnFragmentInteractionListener; onDetach clears the
        // reference again.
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

    @Override
    public void onResume() {
        super.onResume();
        // Reports this tab to Firebase Analytics under a fixed screen name on every resume.
        FirebaseAnalytics.getInstance(getContext()).setCurrentScreen(getActivity(),"Imprimir Recibo: TabGPS",null);
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity.
     */
    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }
}
