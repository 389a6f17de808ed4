/*
 * Started with a device name in its intent, the service asks for the A2DP profile proxy. When the
 * proxy arrives, it looks up the bonded device through MainFragment.findBondedDeviceByName with
 * that name. It then invokes the connect method, obtained from MainFragment, on the proxy through
 * reflection. After that one attempt it stops itself, whether or not the connection was made.
 */
package com.nordelor.bluetoothpair.bluetooth;

import android.app.Service;
import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.nordelor.bluetoothpair.MainFragment;

import java.lang.reflect.Method;

/**
 * Connects the bonded device named under BluetoothStateChangedReceiver.DEVICE_NAME over A2DP once
 * the proxy arrives, then stops itself.
 */
public class BluetoothConnectService extends Service implements BluetoothA2DPRequester.Callback {
    private static final String TAG = BluetoothConnectService.class.getSimpleName();
    private BluetoothAdapter bluetoothAdapter;
    private String deviceName;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        this.deviceName = intent.getStringExtra(BluetoothStateChangedReceiver.DEVICE_NAME);
        this.bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // The service is passed as both context and callback, so onA2DPProxyReceived runs on this
        // instance with the fields set above.
        new BluetoothA2DPRequester(this).request(this, this.bluetoothAdapter);

        return START_NOT_STICKY;
    }

    @Override
    public void onA2DPProxyReceived(BluetoothA2dp proxy) {
        Method connect = MainFragment.getConnectMethod();
        BluetoothDevice device = MainFragment.findBondedDeviceByName(this.bluetoothAdapter,
                this.deviceName);

        // If either lookup comes back null, no connection is tried, but the service still stops
        // below.
        if (connect != null && device != null) {
            try {
                connect.setAccessible(true);
                connect.invoke(proxy, device);
            } catch (Exception e) {
                Log.wtf(TAG, "Unable to invoke connect(BluetoothDevice) method on proxy. " + e);
            }
        }

        stopSelf();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
