/*
 * Obtains an A2DP profile proxy asynchronously: request registers this object as the listener, and
 * when the system connects the profile, onServiceConnected casts it and hands it to the callback
 * given at construction.
 */
package com.nordelor.bluetoothpair.bluetooth;

import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothProfile;
import android.content.Context;

public class BluetoothA2DPRequester implements BluetoothProfile.ServiceListener{

    private Callback mCallback;

    public interface Callback {
        void onA2DPProxyReceived(BluetoothA2dp proxy);
    }

    public BluetoothA2DPRequester(Callback callback) {
        mCallback = callback;
    }

    public void request(Context context, BluetoothAdapter adapter) {
        adapter.getProfileProxy(context, this, BluetoothA2dp.A2DP);
    }

    @Override
    public void onServiceConnected(int i, BluetoothProfile bluetoothProfile) {
        // With a null callback the proxy is simply dropped; a later disconnection is ignored.
        if (mCallback != null)
            mCallback.onA2DPProxyReceived((BluetoothA2dp) bluetoothProfile);

    }

    @Override
    public void onServiceDisconnected(int i) {

    }
}
