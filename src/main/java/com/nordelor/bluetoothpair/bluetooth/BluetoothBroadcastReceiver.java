package com.nordelor.bluetoothpair.bluetooth;

import android.content.BroadcastReceiver;

/**
 * Receiver for Bluetooth connection events. Only its Callback is in use: MainFragment implements
 * it, and nothing creates or registers the receiver itself.
 */
public abstract class BluetoothBroadcastReceiver extends BroadcastReceiver {

    public interface Callback {
        void onBluetoothConnected();

        void onBluetoothError();
    }
}
