package com.google.firebase.analytics;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

/**
 * Stand-in for Firebase Analytics, which is not served: nothing is sent anywhere. It keeps the last
 * screen name that the app reported and writes it to the log.
 */
public class FirebaseAnalytics {

    private static final FirebaseAnalytics instancia = new FirebaseAnalytics();

    private String pantallaActual;

    public static FirebaseAnalytics getInstance(Context context) {
        return instancia;
    }

    public void setCurrentScreen(Activity activity, String screenName, String screenClassOverride) {
        pantallaActual = screenName;
        Log.i("FirebaseAnalytics", "pantalla: " + pantallaActual);
    }
}
