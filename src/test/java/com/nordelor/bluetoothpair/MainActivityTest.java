package com.nordelor.bluetoothpair;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.snackbar.Snackbar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    private AppCompatActivity activity;

    @Before
    public void setUp() {
        shadowOf(adapter).setEnabled(true);
    }

    private BluetoothDevice device(String name, String address, int bondState) {
        BluetoothDevice device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(name);
        shadowOf(device).setBondState(bondState);
        return device;
    }

    private void bond(BluetoothDevice... devices) {
        shadowOf(adapter).setBondedDevices(new HashSet<>(Arrays.asList(devices)));
    }

    private void start() {
        activity = Robolectric.setupActivity(MainActivity.class);
        idle();
    }

    private void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
    }

    /** Each shown row as "name address [button] [second button if shown]". */
    private List<String> rows() {
        RecyclerView list = activity.findViewById(R.id.device_rv);
        List<String> rows = new ArrayList<>();
        for (int i = 0; list.isShown() && i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            View unpair = row.findViewById(R.id.device_action_b2);
            rows.add(text(row, R.id.device_name_tv) + " " + text(row, R.id.device_id_tv) + " ["
                    + text(row, R.id.device_action_b) + "]"
                    + (unpair.getVisibility() == View.VISIBLE ? " [" + text(row, R.id.device_action_b2) + "]" : ""));
        }
        return rows;
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private String snack() {
        ViewGroup coordinator = (ViewGroup) activity.findViewById(R.id.fab).getParent();
        for (int i = coordinator.getChildCount() - 1; i >= 0; i--) {
            if (coordinator.getChildAt(i) instanceof Snackbar.SnackbarLayout) {
                return text(coordinator.getChildAt(i), com.google.android.material.R.id.snackbar_text);
            }
        }
        return null;
    }

    private void broadcast(Intent intent) {
        activity.sendBroadcast(intent);
        idle();
    }

    @Test
    public void startListsBondedDevicesUnderTheTitleAndSearches() {
        bond(device("Speaker", "00:11:22:33:44:55", BluetoothDevice.BOND_BONDED),
                device("Car", "AA:BB:CC:DD:EE:FF", BluetoothDevice.BOND_BONDED));
        start();

        assertEquals("Bluetooth Pair", activity.getSupportActionBar().getTitle());
        assertEquals(new HashSet<>(Arrays.asList("Speaker 00:11:22:33:44:55 [CONNECT] [UNPAIR]",
                "Car AA:BB:CC:DD:EE:FF [CONNECT] [UNPAIR]")), new HashSet<>(rows()));
        assertTrue(adapter.isDiscovering());
        assertEquals("Searching for devices", snack());
    }
}
