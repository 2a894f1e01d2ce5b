/*
 * Builds the receipt section as a tab host of child fragments: the operator tab, an admin tab
 * added only when the signed-in email counts as admin, and the GPS tab, in that order.
 */
package com.brirorel.brirorel_companion.ticket;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTabHost;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.brirorel.brirorel_companion.R;
import com.brirorel.brirorel_companion.utils.Utils;
import com.google.firebase.auth.FirebaseAuth;

/**
 * Seccion Imprimir recibo: muestra TabOperador, TabAdmin (solo administradores) y TabGps como
 * pestanas.
 */
public class ImprimirRecibo extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FragmentTabHost tabHost = new FragmentTabHost(getActivity());
        // The child fragment manager ties the tab fragments to this fragment, so they go when it
        // is replaced; their views are placed in contenido_pestanas.
        tabHost.setup(getActivity(), getChildFragmentManager(), R.id.contenido_pestanas);
        tabHost.addTab(tabHost.newTabSpec(TabOperador.TAG).setIndicator("Operador"), TabOperador.class, null);
        // Needs a signed-in user, just as MainActivity.onCreate does.
        if (Utils.isAdmin(FirebaseAuth.getInstance().getCurrentUser().getEmail())) {
            tabHost.addTab(tabHost.newTabSpec(TabAdmin.TAG).setIndicator("Admin"), TabAdmin.class, null);
        }
        tabHost.addTab(tabHost.newTabSpec(TabGps.TAG).setIndicator("GPS"), TabGps.class, null);
        // The tab host itself is the fragment's root view, which is why tests cast getView() to
        // TabHost.
        return tabHost;
    }
}
