package com.brirorel.simulador;

import android.location.Address;
import android.location.Geocoder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Stand-in reverse-geocoding service for every Geocoder the app creates: it answers the known
 * addresses (each with its latitude and longitude) nearest to the position asked, nearest first.
 */
@Implements(Geocoder.class)
public class ShadowGeocodificador {

    private static final List<Address> conocidas = new ArrayList<>();

    /** Adds an address to the service's map. */
    public static synchronized void agregar(Address direccion) {
        conocidas.add(direccion);
    }

    public static synchronized void olvidarTodas() {
        conocidas.clear();
    }

    @Implementation
    protected List<Address> getFromLocation(final double latitud, final double longitud, int maximo) {
        List<Address> cercanas;
        synchronized (ShadowGeocodificador.class) {
            cercanas = new ArrayList<>(conocidas);
        }
        Collections.sort(cercanas, new Comparator<Address>() {
            @Override
            public int compare(Address a, Address b) {
                return Double.compare(distancia(a, latitud, longitud), distancia(b, latitud, longitud));
            }
        });
        return cercanas.subList(0, Math.min(maximo, cercanas.size()));
    }

    private static double distancia(Address direccion, double latitud, double longitud) {
        return Math.hypot(direccion.getLatitude() - latitud, direccion.getLongitude() - longitud);
    }
}
