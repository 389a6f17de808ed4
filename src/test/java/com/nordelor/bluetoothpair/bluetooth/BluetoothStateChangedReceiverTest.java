/*
 * Checks how the app reacts when the adapter turns on. A state broadcast to the application,
 * together with preferences saved under PREFS_FILE, decides whether a BluetoothConnectService
 * start is requested and for which device name. The service is then run by hand to check that it
 * connects and stops itself. setUp gives every test two bonded devices and an A2DP proxy.
 */
package com.nordelor.bluetoothpair.bluetooth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.nordelor.bluetoothpair.MainActivityTest.logged;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;

@RunWith(RobolectricTestRunner.class)
public class BluetoothStateChangedReceiverTest {
    private final Application application = RuntimeEnvironment.getApplication();
    private final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();

    private BluetoothDevice device(String name, String address) {
        BluetoothDevice device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(name);
        return device;
    }

    @Before
    public void setUp() {
        // The kitchen speaker's name has a space and parentheses, which must come through verbatim
        // in the messages and logs.
        shadowOf(adapter).setBondedDevices(new HashSet<>(Arrays.asList(device("Car", "AA:BB:CC:DD:EE:FF"),
                device("Speaker (Kitchen)", "00:11:22:33:44:55"))));
        shadowOf(adapter).setProfileProxy(BluetoothProfile.A2DP, Shadow.newInstanceOf(BluetoothA2dp.class));
    }

    /** Sends the state broadcast and returns the service start it led to, or null. */
    private Intent bluetoothTurns(int state) {
        application.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, state));
        // The receiver runs only once the main looper is idled; the next started service is null
        // when nothing was started.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(application).getNextStartedService();
    }

    private void savePreferences(String deviceName, boolean autoConnect) {
        // commit writes synchronously, so the values are stored before the broadcast is sent.
        application.getSharedPreferences("PREFS_FILE", Context.MODE_PRIVATE).edit()
                .putString("devicePref", deviceName).putBoolean("auto_connect", autoConnect).commit();
    }

    @Test
    public void bluetoothOnConnectsTheSavedDeviceThroughTheService() {
        savePreferences("Speaker (Kitchen)", true);

        Intent start = bluetoothTurns(BluetoothAdapter.STATE_ON);
        assertEquals(BluetoothConnectService.class.getName(), start.getComponent().getClassName());
        assertEquals("Connecting to Speaker (Kitchen)", ShadowToast.getTextOfLatestToast());

        // Runs onCreate and then onStartCommand with flags 0 and start id 1. The proxy is
        // delivered during that call, so by the time get() returns, the service has tried to
        // connect and stopped itself.
        BluetoothConnectService service = Robolectric.buildService(BluetoothConnectService.class, start)
                .create().startCommand(0, 1).get();
        assertTrue(logged("Found device with name Speaker (Kitchen) and address 00:11:22:33:44:55."));
        assertTrue(logged("Proxy not attached to service"));
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void withoutASavedNameTheFirstBondedDeviceIsUsed() {
        // With no saved preferences and a single bonded device, the service is still started, for
        // Car.
        shadowOf(adapter).setBondedDevices(Collections.singleton(device("Car", "AA:BB:CC:DD:EE:FF")));
        Intent start = bluetoothTurns(BluetoothAdapter.STATE_ON);

        assertEquals("Car", start.getStringExtra(BluetoothStateChangedReceiver.DEVICE_NAME));
        assertEquals("Connecting to Car", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void nothingStartsWhenAutoConnectIsOffOrBluetoothTurnsOff() {
        // Turning off starts nothing, and neither does turning on while auto_connect is saved as
        // false.
        assertNull(bluetoothTurns(BluetoothAdapter.STATE_OFF));

        savePreferences("Car", false);
        assertNull(bluetoothTurns(BluetoothAdapter.STATE_ON));
    }
}
