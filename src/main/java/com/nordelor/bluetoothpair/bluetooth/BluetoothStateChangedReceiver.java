/*
 * Reacts to Bluetooth adapter broadcasts by starting BluetoothConnectService when the adapter
 * turns on. The target device name comes from the PREFS_FILE shared preferences or, when none is
 * stored, from the first bonded device the adapter reports. It travels to the service as the
 * DEVICE_NAME extra. The auto_connect preference can suppress the whole step. A foreground check
 * runs on every broadcast but only chooses which message is logged.
 */
package com.nordelor.bluetoothpair.bluetooth;

import android.app.ActivityManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class BluetoothStateChangedReceiver extends BroadcastReceiver {

    private static final String TAG = "BTStateChangedReceiver";
    /**
     * Set from each onReceive call, so the Intent construction and startService below use the
     * context of the current broadcast.
     */
    Context context;
    /**
     * Extra key under which the chosen device name is passed to BluetoothConnectService.
     */
    public static final String DEVICE_NAME = "com.example.bluetoothpair.device_name";

    @Override
    public void onReceive(Context context, Intent intent) {
        this.context = context;

        if (isAppInForeground(context)) {
            Log.wtf(TAG, "App is in foreground, broadcast receiver ignored");
        } else { //app in background then we will trigger
            Log.wtf(TAG, "App is not in foreground, broadcast receiver proceed");
        }

        String action = intent.getAction();
        Log.wtf(TAG, "Action: " + action);

        if(BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {

            // EXTRA_STATE is read with a default of -1, so a broadcast lacking it matches neither
            // STATE_OFF nor STATE_ON and does nothing.
            if(intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1) == BluetoothAdapter.STATE_OFF) {
                Log.wtf(TAG, "Bluetooth off");
            }

            if(intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1) == BluetoothAdapter.STATE_ON) {

                Log.wtf(TAG, "Bluetooth on");

                // get connection data from shared preferences
                SharedPreferences pairing_device_sp = context.getSharedPreferences("PREFS_FILE", Context.MODE_PRIVATE);
                // The empty default marks that no device was saved, which selects the
                // bonded-device fallback below.
                String deviceName = pairing_device_sp.getString("devicePref", "");
                // A missing key counts as enabled, so auto-connect runs unless the preference was
                // explicitly set to false.
                boolean auto_connect = pairing_device_sp.getBoolean("auto_connect", true);

                if (!auto_connect) {
                    return;
                }

                List<BluetoothDevice> pairedDevices = getPairedDevices(BluetoothAdapter.getDefaultAdapter());

                //show toast to inform user that we are connecting
                if(!deviceName.isEmpty()) {
                    Toast.makeText(context, "Connecting to " + deviceName, Toast.LENGTH_SHORT).show();

                    Intent startConnection = new Intent(this.context, BluetoothConnectService.class);
                    startConnection.putExtra(DEVICE_NAME, deviceName);
                    this.context.startService(startConnection);
                } else {
                    if(pairedDevices.size() > 0) {
                        // Bonded devices come from a Set, so which device is "first" follows that
                        // set's iteration order, not any user choice.
                        BluetoothDevice bluetoothDevice = pairedDevices.get(0);
                        Toast.makeText(context, "Connecting to " + bluetoothDevice.getName(), Toast.LENGTH_SHORT).show();

                        Intent startConnection = new Intent(this.context, BluetoothConnectService.class);
                        startConnection.putExtra(DEVICE_NAME, bluetoothDevice.getName());
                        // If starting the service fails here, a toast reports it instead of the
                        // exception leaving onReceive.
                        try {
                            this.context.startService(startConnection);
                        } catch (Exception e) {
                            e.printStackTrace();
                            Toast.makeText(context, "Auto connection error - report to developer.", Toast.LENGTH_SHORT).show();
                        }
                    }
                }
            }
        }
    }

    /**
     * Copies the adapter's bonded set into a list, returning an empty list when the set is null or
     * empty, so callers can test size without a null check.
     */
    private List<BluetoothDevice> getPairedDevices(BluetoothAdapter bluetoothAdapter) {
        List<BluetoothDevice> list;

        Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();

        if (pairedDevices == null || pairedDevices.size() == 0) {
            list = new ArrayList<>();
        } else {
            list = new ArrayList<>(pairedDevices);
        }

        return list;
    }

    private boolean isAppInForeground(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Only the single most recent task is requested; its top activity decides the answer.
        List<ActivityManager.RunningTaskInfo> runningTaskInfo = am.getRunningTasks(1);

        if (runningTaskInfo.isEmpty()) {
            // An empty task list gives no top activity to compare, so it is counted as foreground.
            return true; // empty is app foreground
        }
        ComponentName componentInfo = runningTaskInfo.get(0).topActivity;
        if (componentInfo.getPackageName().equals(context.getPackageName()))
            return true; // is app foreground
        else
            return false; // is app background
    }
}
