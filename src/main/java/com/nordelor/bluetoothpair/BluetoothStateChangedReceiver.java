/*
 * Starts an automatic Bluetooth connection when the adapter reports it has turned on. onReceive
 * reads the auto-connect flag, the strategy number and the last device name from the default
 * shared preferences. On a STATE_ON change it fills the paired-device list, shows a toast, writes
 * the chosen name back and starts BluetoothConnectService with that name as the DEVICE_NAME extra.
 * The foreground check only logs and does not change what follows. Fields are reassigned on every
 * broadcast and shared with the helpers, so mContext and mBluetoothAdapter must be set before
 * showToast or getPairedDevices run.
 */
package com.nordelor.bluetoothpair;

import android.app.ActivityManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import com.nordelor.bluetoothpair.bluetooth.BluetoothConnectService;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class BluetoothStateChangedReceiver extends BroadcastReceiver {
	private static final String TAG = "BTStateChangedReceiver";
	Context mContext;
	
	//prefs
	SharedPreferences prefs;
	SharedPreferences.Editor prefsEditor;
	private static String AUTO_CONNECT_KEY = "com.nordelor.bluetoothpair.will_auto_connect_pref";
	private static String AUTO_CONNECT_STATE = "com.nordelor.bluetoothpair.auto_connect_state_pref";
	private static String MOST_RECENT_DEVICE_NAME =  "com.nordelor.bluetoothpair.auto_connect_most_recent_device";
	/**
	 * Extra key under which the chosen device name is handed to BluetoothConnectService.
	 */
	public final static String DEVICE_NAME = "com.nordelor.bluetoothpair.device_name";
	int autoConnectState;
	String mostRecentDeviceName;
	
	//BT
	private BluetoothAdapter mBluetoothAdapter;
	private ArrayList<BluetoothDevice> mPairedDeviceList;

	@Override
	public void onReceive(Context context, Intent intent) {
		mContext = context;
		
		if (isAppInForeground(context)) {
		    Log.d("Tag", "App is in foreground, broadcast receiver ignored");
		}  else {
		    Log.d("Tag", "App is not in foreground, broadcast receiver proceed");
		}
	        
        //Initiate prefs
        prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        prefsEditor = prefs.edit();
        // Defaults to true when the key is absent, so auto-connect is on until the preference is
        // saved as false.
        boolean willAutoConnect = prefs.getBoolean(AUTO_CONNECT_KEY, true);
        mostRecentDeviceName = prefs.getString(MOST_RECENT_DEVICE_NAME, "");
        autoConnectState = 0;
        try {
            //an empty or non-numeric value leaves the default of 0
            autoConnectState = Integer.parseInt(prefs.getString(AUTO_CONNECT_STATE, ""));
        }
        catch (NumberFormatException nfe)
        {
           System.out.println("Could not parse " + nfe);
        }
		
		if (willAutoConnect) {			
			Log.d(TAG, "Will auto connect");
			
			String action = intent.getAction();
			Log.d(TAG, "Action: "+action);
			if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
				// The -1 fallback matches neither STATE_OFF nor STATE_ON, so an intent without
				// EXTRA_STATE passes through with no action.
				if(intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1) == BluetoothAdapter.STATE_OFF) {
					Log.d(TAG, "Bluetooth disabled");
				}
				if(intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1) == BluetoothAdapter.STATE_ON) {
					Log.d(TAG, "Bluetooth enabled");
					//get most recent device
					//connect
					
					mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
					mPairedDeviceList = new ArrayList<BluetoothDevice>();
					getPairedDevices();
					
					showToast("Connecting...");
					String deviceName = "";
					// Strategies 0 and 1 both use the stored most-recent name; any other number,
					// for example 2, leaves the name empty, and that empty name is then saved and
					// sent.
					if (autoConnectState == 0) {
						//most recent
						Log.d(TAG, "MOST RECENT");
						deviceName = mostRecentDeviceName;
					}
					else if (autoConnectState == 1) {
						//most frequent
						Log.d(TAG, "MOST FREQUENT");
						deviceName = mostRecentDeviceName;
					}
					prefsEditor.putString(BluetoothStateChangedReceiver.MOST_RECENT_DEVICE_NAME, deviceName);
					// commit writes synchronously, so the name is stored before the service is
					// started.
					prefsEditor.commit();
					
					Intent intent2 = new Intent(mContext, BluetoothConnectService.class);
				    intent2.putExtra(DEVICE_NAME, deviceName);
				    mContext.startService(intent2);
					
				}
			}
		}
		else {
			Log.d(TAG, "Will not auto connect");
		}
	}
	
	/**
	 * Replaces mPairedDeviceList with a copy of the bonded set; when the set is null or empty, the
	 * empty list created just before the call is kept.
	 */
	private void getPairedDevices() {
		Set<BluetoothDevice> pairedDevices = mBluetoothAdapter.getBondedDevices();
        // If there are paired devices
        if (pairedDevices != null && pairedDevices.size() != 0 ) {
        	ArrayList<BluetoothDevice> bondedDeviceList = new ArrayList<BluetoothDevice>();
        	bondedDeviceList.addAll(pairedDevices);
        	mPairedDeviceList = bondedDeviceList;
        } else {
        	Log.d(TAG, "No Paired Devices Found");
        }
	}
	
	private void showToast(String msg) {
		Toast toast = Toast.makeText(mContext, msg, Toast.LENGTH_SHORT);
		toast.show();
	}
	
	/**
	 * Looks only at the top activity of the most recent task and returns true when the task list
	 * is empty.
	 */
	private boolean isAppInForeground(Context mContext) {
	    ActivityManager am = (ActivityManager) mContext.getSystemService(
	            Context.ACTIVITY_SERVICE);
	    List<ActivityManager.RunningTaskInfo> tasks = am.getRunningTasks(1);
	    if (!tasks.isEmpty()) {
	        ComponentName topActivity = tasks.get(0).topActivity;
	        if (!topActivity.getPackageName().equals(mContext.getPackageName())) {
	            return false;
	        }
	    }
	    return true;
	}
}
