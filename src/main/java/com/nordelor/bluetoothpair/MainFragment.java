/*
 * Shows the phone's bonded Bluetooth devices plus those found by discovery, lets the user pair or
 * unpair them, and connects a tapped device over A2DP. onCreateView gets the adapter, starts
 * discovery, fills the shared items list from bonded devices and wires the FAB, pull-to-refresh
 * and a refresh receiver. onResume registers mPairReceiver for adapter and device broadcasts; each
 * broadcast can append found devices to items, then the FlexibleAdapter is resynced and the view
 * redrawn. Taps arrive in onButtonAction, which records the device, then either calls hidden bond
 * methods by reflection or requests an A2DP proxy. onA2DPProxyReceived later connects that
 * recorded device.
 */
package com.nordelor.bluetoothpair;

import android.app.Activity;
import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;
import com.nordelor.bluetoothpair.bluetooth.BluetoothA2DPRequester;
import com.nordelor.bluetoothpair.bluetooth.BluetoothBroadcastReceiver;
import com.nordelor.bluetoothpair.deviceitem.DeviceItem;

import eu.davidea.flexibleadapter.FlexibleAdapter;
import eu.davidea.flexibleadapter.common.FlexibleItemDecoration;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Lists bonded and newly discovered devices, pairs or unpairs them through hidden BluetoothDevice
 * methods, and connects the last tapped device over A2DP while it is still bonded.
 */
public class MainFragment extends Fragment implements BluetoothBroadcastReceiver.Callback,
                                                      BluetoothA2DPRequester.Callback, DeviceItem.Callback {
    private static final String TAG = MainFragment.class.getSimpleName();
    /**
     * Request code for the system enable-Bluetooth dialog; onActivityResult acts only on results
     * carrying this code.
     */
    private static final int REQUEST_BT = 9025;
    /**
     * Can be null when the system offers no adapter; the FAB, refresh and view code test for that
     * before calling into it.
     */
    private BluetoothAdapter bluetoothAdapter;
    /**
     * List backing flexibleAdapter. Refreshes replace it with a fresh list from getPairedDevices,
     * and ACTION_FOUND appends to whichever list is current, so each change is followed by
     * updateDataSet to keep the adapter in step.
     */
    private List<DeviceItem> items;
    private FlexibleAdapter<DeviceItem> flexibleAdapter;
    /**
     * Actions mPairReceiver listens for; built in onCreateView and registered in onResume, which
     * the fragment lifecycle runs later.
     */
    private IntentFilter filter;
    private IntentFilter refreshFilter;
    /**
     * Any broadcast with this action delivered to the activity while the fragment is resumed
     * restarts discovery and rebuilds the list; public so other code can build that intent.
     */
    public static final String REFRESH_INTENT = "REFRESH_INTENT";
    private BroadcastReceiver refreshReceiver;
    /**
     * Name and device of the last tapped item, kept because the A2DP proxy arrives asynchronously
     * and onA2DPProxyReceived needs to know which device to connect and what to show on failure.
     */
    private String deviceName;
    private BluetoothDevice selectedDevice;

    /**
     * Attaches an empty argument Bundle, so getArguments never returns null for fragments made
     * here.
     */
    public static MainFragment newInstance() {
        MainFragment mainFragment = new MainFragment();
        Bundle args = new Bundle();

        if (mainFragment.getArguments() == null) {
            mainFragment.setArguments(args);
        }

        return mainFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // attachToRoot is false because the fragment hands the view back to its host rather than
        // adding it to the container itself.
        View v = inflater.inflate(R.layout.fragment_main, container, false);

        ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle("Bluetooth Pair");

        // Set up broadcast receiver
        this.filter = new IntentFilter();
        // Each action added here has a matching branch in mPairReceiver.
        this.filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        this.filter.addAction(BluetoothDevice.ACTION_FOUND);
        // For searching devices
        this.filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
        this.filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        this.filter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);

        // Get the Bluetooth adapter
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            // BluetoothManager exists from API 18; older releases fall back to the static default
            // adapter.
            BluetoothManager bluetoothManager = (BluetoothManager)
                    getActivity().getSystemService(Context.BLUETOOTH_SERVICE);
            this.bluetoothAdapter = bluetoothManager.getAdapter();
        } else {
            this.bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        }

        // Search for devices
        if (this.bluetoothAdapter != null && this.bluetoothAdapter.isEnabled()) {
            // Discovery is asynchronous: found devices arrive as ACTION_FOUND broadcasts, which
            // mPairReceiver handles only once onResume has registered it.
            this.bluetoothAdapter.startDiscovery();
            Snackbar.make(v, "Searching for devices", Snackbar.LENGTH_SHORT).show();

        }

        // Also get already bonded devices
        this.items = getPairedDevices(this.bluetoothAdapter);
        // The initial list holds bonded devices only; discovered ones are added later by
        // mPairReceiver.
        this.flexibleAdapter = new FlexibleAdapter<>(this.items);

        // Bluetooth on/off floating action button
        final FloatingActionButton fab = v.findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A missing or disabled adapter opens the system dialog, while an enabled one is
                // turned off directly.
                if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled()) {
                    try {
                        // Intent for system Bluetooth enable dialog
                        Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                        // The user's answer comes back through onActivityResult with REQUEST_BT.
                        startActivityForResult(enableBtIntent, REQUEST_BT);
                    } catch (ActivityNotFoundException acne) {
                        Toast.makeText(getActivity(), "Try manually enabling Bluetooth",
                                Toast.LENGTH_SHORT).show();
                    }
                } else {
                    bluetoothAdapter.disable();
                }

                // Both enabling and disabling finish asynchronously, so this redraw reflects the
                // state at tap time; onActivityResult redraws again after the dialog closes.
                updateFABIcon(fab, bluetoothAdapter);
                refreshView(bluetoothAdapter, flexibleAdapter);
            }
        });
        updateFABIcon(fab, this.bluetoothAdapter);

        // DEVICES RECYCLERVIEW
        // Set up RecyclerView
        RecyclerView recyclerView = v.findViewById(R.id.device_rv);
        // Set up SwipeRefreshLayout
        final SwipeRefreshLayout refreshLayout = v.findViewById(R.id.device_srl);

        // Vertical list with default dividers, fed by flexibleAdapter.
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.setAdapter(this.flexibleAdapter);
        recyclerView.setItemAnimator(new DefaultItemAnimator());

        recyclerView.addItemDecoration(new FlexibleItemDecoration(getActivity())
                .withDefaultDivider());

        // Show header items
        flexibleAdapter.setDisplayHeadersAtStartUp(true)
                .setStickyHeaders(true);
        // Returns false for every position; device actions reach this fragment through
        // DeviceItem.Callback and onButtonAction instead.
        flexibleAdapter.addListener(new FlexibleAdapter.OnItemClickListener() {
            @Override
            public boolean onItemClick(View view, int position) {
                return false;
            }
        });

        // Implement pull to refresh
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A running scan is cancelled first so a fresh one starts. The list is rebuilt
                // from bonded devices, so unbonded devices drop out until discovery finds them
                // again.
                if (bluetoothAdapter != null && bluetoothAdapter.isEnabled()) {
                    if (bluetoothAdapter.isDiscovering()) {
                        bluetoothAdapter.cancelDiscovery();
                    }

                    bluetoothAdapter.startDiscovery();

                    items = getPairedDevices(bluetoothAdapter);
                    flexibleAdapter.updateDataSet(items);
                    flexibleAdapter.notifyDataSetChanged();
                } else {
                    showSnack("Bluetooth is off");
                    refreshLayout.setRefreshing(false);
                }
                // The spinner stops at once instead of waiting for discovery to finish; results
                // keep arriving through mPairReceiver.
                refreshLayout.setRefreshing(false);
            }
        });

        this.refreshFilter = new IntentFilter(REFRESH_INTENT);
        // Performs the same steps as pull-to-refresh but without touching the spinner.
        this.refreshReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (bluetoothAdapter != null && bluetoothAdapter.isEnabled()) {
                    if (bluetoothAdapter.isDiscovering()) {
                        bluetoothAdapter.cancelDiscovery();
                    }

                    bluetoothAdapter.startDiscovery();

                    items = getPairedDevices(bluetoothAdapter);
                    flexibleAdapter.updateDataSet(items);
                    flexibleAdapter.notifyDataSetChanged();
                } else {
                    showSnack("Bluetooth is off");
                }
            }
        };

        return v;
    }

    /**
     * Margins are in pixels and change only when the view's layout params support margins;
     * otherwise the call does nothing.
     */
    public static void setMargins(View v, int l, int t, int r, int b) {
        if (v.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
            ViewGroup.MarginLayoutParams p = (ViewGroup.MarginLayoutParams) v.getLayoutParams();
            p.setMargins(l, t, r, b);
            v.requestLayout();
        }
    }



    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // getView is non-null from here on, so refreshView can choose between the list and the
        // empty message.
        refreshView(this.bluetoothAdapter, this.flexibleAdapter);
    }


    @Override
    public void onButtonAction(final BluetoothDevice device, DeviceItem.BT_ACTION btAction) {
        // Recorded before acting so later asynchronous callbacks can refer to this device.
        deviceName = device.getName();
        selectedDevice = device;

        if (btAction == DeviceItem.BT_ACTION.UNPAIR) {
            // The pairing or unpairing outcome is reported later by mPairReceiver on
            // ACTION_BOND_STATE_CHANGED, not here.
            unpairDevice(device);
            showSnack("Unpairing with " + deviceName);
        } else if (btAction == DeviceItem.BT_ACTION.PAIR) {
            pairDevice(device);
            showSnack("Pairing with " + deviceName);
        } else if (btAction == DeviceItem.BT_ACTION.CONNECT) {
            // Only requests the A2DP proxy; the connect happens later in onA2DPProxyReceived, so
            // this snackbar appears before the attempt completes.
            onBluetoothConnected();
            showSnack("Connecting with " + deviceName);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // On RESULT_OK discovery starts and the list is rebuilt; for every result code the view
        // and icon are redrawn, so a cancelled dialog still leaves the correct state shown.
        if (requestCode == REQUEST_BT) {
            if (resultCode == Activity.RESULT_OK) {
                this.bluetoothAdapter.startDiscovery();

                this.items = getPairedDevices(this.bluetoothAdapter);
                System.out.println(this.items.toString());
                this.flexibleAdapter.updateDataSet(this.items);
                this.flexibleAdapter.notifyDataSetChanged();
            }

            View v = getView();

            // Exceptions here, such as a null view once the fragment's view is gone, are printed
            // and ignored.
            try {
                FloatingActionButton fab = v.findViewById(R.id.fab);
                refreshView(this.bluetoothAdapter, this.flexibleAdapter);
                updateFABIcon(fab, this.bluetoothAdapter);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * While Bluetooth is on, the button shows the disabled graphic, matching the tap action of
     * turning it off; otherwise it shows the plain Bluetooth graphic.
     */
    private void updateFABIcon(FloatingActionButton fab, BluetoothAdapter btAdapter) {
        if (btAdapter != null && btAdapter.isEnabled()) {
            // Change graphic
            fab.setImageResource(R.mipmap.ic_bluetooth_disabled_white_24dp);
        } else {
            fab.setImageResource(R.mipmap.ic_bluetooth_white_24dp);
        }
    }

    /**
     * Picks which of the list and the empty message is visible, returning early when there is no
     * view yet.
     */
    private void refreshView(BluetoothAdapter btAdapter, FlexibleAdapter<DeviceItem> flexAdapter) {
        View v = getView();

        if (v == null) {
            return;
        }

        RecyclerView recyclerView = v.findViewById(R.id.device_rv);
        TextView emptyView = v.findViewById(R.id.empty_view);

        // With either argument null nothing changes. Example: enabled with 0 items shows "No
        // Bluetooth devices"; enabled with 3 items shows the list; disabled always shows
        // "Bluetooth is off".
        if (btAdapter != null && flexAdapter != null) {
            if (btAdapter.isEnabled()) {
                if (flexAdapter.getItemCount() == 0) {
                    recyclerView.setVisibility(View.GONE);
                    emptyView.setVisibility(View.VISIBLE);
                    emptyView.setText("No Bluetooth devices");
                } else {
                    recyclerView.setVisibility(View.VISIBLE);
                    emptyView.setVisibility(View.GONE);
                }
            } else {
                recyclerView.setVisibility(View.GONE);
                emptyView.setVisibility(View.VISIBLE);
                emptyView.setText("Bluetooth is off");
            }
        }
    }

    /**
     * Returns a new list on each call, holding one DeviceItem per bonded device with this fragment
     * as its callback. A null adapter or set gives an empty list.
     */
    private List<DeviceItem> getPairedDevices(BluetoothAdapter adapter) {
        Set<BluetoothDevice> pairedDevices = adapter != null ? adapter.getBondedDevices() : null;
        List<DeviceItem> pairedDeviceItems = new ArrayList<>();

        if (pairedDevices != null) {
            for (BluetoothDevice device : pairedDevices) {
                // Add paired devices to list on start up
                DeviceItem deviceItem = new DeviceItem(this, device, device.getName(),
                        device.getAddress());

                pairedDeviceItems.add(deviceItem);
            }
        }

        return pairedDeviceItems;
    }

    /**
     * Silently skips when there is no view, since getView is null outside the view's lifetime.
     */
    private void showSnack(String s) {
        try {
            View v = getView();

            if (v != null) {
                Snackbar.make(v, s, Snackbar.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Looks up the no-argument createBond by reflection and invokes it; failures are only printed,
     * and the result arrives later as a bond-state broadcast.
     */
    private void pairDevice(BluetoothDevice device) {
        try {
            Method m = device.getClass()
                    .getMethod("createBond", (Class[]) null);
            m.invoke(device, (Object[]) null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same reflective pattern as pairDevice, using removeBond.
     */
    private void unpairDevice(BluetoothDevice device) {
        try {
            Method m = device.getClass()
                    .getMethod("removeBond", (Class[]) null);
            m.invoke(device, (Object[]) null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // refreshReceiver is registered only when onCreateView has built it; mPairReceiver is
        // registered with the filter from onCreateView.
        if (this.refreshReceiver != null && this.refreshFilter != null) {
            getActivity().registerReceiver(this.refreshReceiver, this.refreshFilter);
        }
        getActivity().registerReceiver(mPairReceiver, this.filter);

        if (this.bluetoothAdapter != null) {
            refreshView(this.bluetoothAdapter, this.flexibleAdapter);
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // Mirrors onResume, so neither receiver handles broadcasts while the fragment is paused.
        getActivity().unregisterReceiver(mPairReceiver);
        getActivity().unregisterReceiver(refreshReceiver);
    }

    /**
     * Dispatches on the broadcast action; after any branch, including unmatched actions, the
     * adapter data is resynced and the view redrawn.
     */
    private final BroadcastReceiver mPairReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action)) {
                // Missing extras default to ERROR, so neither transition below matches.
                int bondState = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE,
                        BluetoothDevice.ERROR);
                int prevBondState = intent.getIntExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE,
                        BluetoothDevice.ERROR);

                BluetoothDevice deviceAction = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

                // Only BONDING to BONDED and BONDED to NONE are announced; other transitions, such
                // as BONDING to NONE, produce no message.
                if (bondState == BluetoothDevice.BOND_BONDED &&
                        prevBondState == BluetoothDevice.BOND_BONDING) {
                    showSnack("Paired with " + deviceAction.getName());
                } else if (bondState == BluetoothDevice.BOND_NONE &&
                        prevBondState == BluetoothDevice.BOND_BONDED) {
                    showSnack("Unpaired with " + deviceAction.getName());
                }
            } else if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
                int btState = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE,
                        BluetoothAdapter.ERROR);

                if (btState == BluetoothAdapter.STATE_ON) {
                    showSnack("Bluetooth is on");
                } else if (btState == BluetoothAdapter.STATE_OFF) {
                    showSnack(getResources().getString(R.string.text_bluetooth_off));
                }
            } else if (BluetoothAdapter.ACTION_DISCOVERY_STARTED.equals(action)) {
                showSnack(getResources().getString(R.string.toast_searching));
            } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
                showSnack(getResources().getString(R.string.toast_finished_searching));
            } else if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                BluetoothDevice deviceFound = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                // Whether a device found twice is skipped depends on how DeviceItem defines
                // equality for contains.
                DeviceItem deviceItem = new DeviceItem(MainFragment.this,
                        deviceFound, deviceFound.getName(), deviceFound.getAddress());

                if (!items.contains(deviceItem)) {
                    items.add(deviceItem);
                }

                // This local shadows the deviceName field, so a found device never changes the
                // name used for connect messages.
                String deviceName = deviceFound.getName();
                if (deviceName == null) {
                    deviceName = "with no name. " +
                            "Address is " + deviceFound.getAddress();
                }

                showSnack("Found device " + deviceName);
            }

            flexibleAdapter.updateDataSet(items);
            flexibleAdapter.notifyDataSetChanged();
            refreshView(bluetoothAdapter, flexibleAdapter);
        }
    };

    @Override
    public void onBluetoothConnected() {
        // Passes this fragment as the callback; the proxy handed back through
        // BluetoothA2DPRequester.Callback arrives in onA2DPProxyReceived.
        new BluetoothA2DPRequester(this).request(getActivity(), bluetoothAdapter);
    }

    /**
     * Looks up connect(BluetoothDevice) declared on BluetoothA2dp; returns null and logs when it
     * is missing.
     */
    public static Method getConnectMethod() {
        try {
            return BluetoothA2dp.class.getDeclaredMethod("connect", BluetoothDevice.class);
        } catch (NoSuchMethodException ns) {
            Log.wtf(TAG, "Unable to find connect(BluetoothDevice) method in BluetoothA2dp proxy.");

            return null;
        }
    }

    @Override
    public void onA2DPProxyReceived(BluetoothA2dp proxy) {
        // Get connect method from proxy using reflection
        Method connect = getConnectMethod();

        // The tapped device, while it is still bonded
        BluetoothDevice device = getBondedDevices(this.bluetoothAdapter).contains(selectedDevice)
                ? selectedDevice : null;

        // A missing connect method and a tapped device that is no longer bonded both end up in the
        // same "not in range" message.
        if (connect != null && device != null) {
            try {
                // Access is forced because the declared method is looked up directly and may not
                // be public; invocation failures are only logged.
                connect.setAccessible(true);
                connect.invoke(proxy, device);
            } catch (InvocationTargetException ite) {
                Log.wtf(TAG, "Unable to invoke connect(BluetoothDevice) method on proxy. "
                        + ite.toString());
            } catch (IllegalAccessException ia) {
                Log.wtf(TAG, "Illegal Access! " + ia.toString());
            }
        } else {
            // Uses the name of the last tapped device recorded by onButtonAction.
            showSnack(deviceName + " is not in range and can't be found.");
        }
    }

    /**
     * Returns null when the adapter or name is null or no bonded device's name matches exactly;
     * names are compared case-sensitively.
     */
    public static BluetoothDevice findBondedDeviceByName(BluetoothAdapter adapter,
                                                          String name) {
        if (adapter != null && name != null) {
            for (BluetoothDevice device : getBondedDevices(adapter)) {
                // The stored name must equal the bonded device's name. The first bonded device that
                // matches wins.
                if (device != null && device.getName() != null && name.equals(device.getName())) {
                    Log.wtf(TAG, String.format("Found device with name %s and address %s.",
                            device.getName(),
                            device.getAddress()));

                    return device;
                }
            }

            Log.wtf(TAG, String.format("Unable to find device with name %s.", name));
        }

        return null;
    }

    /**
     * Never returns null, but the adapter must be non-null because it is dereferenced directly.
     */
    private static Set<BluetoothDevice> getBondedDevices(BluetoothAdapter adapter) {
        Set<BluetoothDevice> devices = adapter.getBondedDevices();

        if (devices == null) {
            devices = new HashSet<>();
        }

        return devices;
    }

    /**
     * Logs the failure and shows it as a snackbar when the view exists.
     */
    @Override
    public void onBluetoothError() {
        Log.wtf(TAG, "There was an error enabling the Bluetooth Adapter.");
        showSnack("Error enabling the Bluetooth Adapter");
    }
}
