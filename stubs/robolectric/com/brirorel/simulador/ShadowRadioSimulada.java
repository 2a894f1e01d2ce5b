package com.brirorel.simulador;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothAdapter;

/**
 * Stand-in Bluetooth radio of the phone: it is on until the app turns it off, and a discovery
 * announces every stand-in device in range, as a phone's radio broadcasts them.
 */
@Implements(BluetoothAdapter.class)
public class ShadowRadioSimulada extends ShadowBluetoothAdapter {

    @Implementation
    @Override
    protected boolean isEnabled() {
        return getState() != BluetoothAdapter.STATE_OFF;
    }

    @Implementation
    @Override
    protected boolean startDiscovery() {
        super.startDiscovery();
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_STARTED));
        for (DispositivoSimulado simulado : DispositivoSimulado.todos()) {
            BluetoothDevice dispositivo = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(simulado.direccion);
            RuntimeEnvironment.getApplication().sendBroadcast(
                    new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, dispositivo));
        }
        cancelDiscovery();
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        return true;
    }
}
