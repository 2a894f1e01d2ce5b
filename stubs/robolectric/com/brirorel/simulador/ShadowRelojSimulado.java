package com.brirorel.simulador;

import android.os.SystemClock;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPausedSystemClock;

/**
 * The stand-in phone's clock: SystemClock.sleep() takes real time, as on a phone, so the app's
 * polling loops wait between rounds instead of spinning; Robolectric's clock advances with it.
 */
@Implements(SystemClock.class)
public class ShadowRelojSimulado extends ShadowPausedSystemClock {

    @Implementation
    protected static void sleep(long millis) {
        long fin = System.nanoTime() + millis * 1000000L;
        boolean interrumpido = false;
        for (long resto = millis; resto > 0; resto = (fin - System.nanoTime()) / 1000000L) {
            try {
                Thread.sleep(resto);
            } catch (InterruptedException e) {
                interrumpido = true;
            }
        }
        ShadowPausedSystemClock.sleep(millis);
        if (interrumpido) Thread.currentThread().interrupt();
    }
}
