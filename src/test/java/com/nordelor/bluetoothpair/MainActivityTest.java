/*
 * Drives MainActivity under Robolectric with a shadowed Bluetooth adapter: each test sets up
 * bonded devices, starts the activity, then clicks, broadcasts or advances the main looper and
 * checks the screen. rows() reads the device list as text. A hierarchy listener on the coordinator
 * collects every Snackbar's text into snacks, so snack() gives the latest message even after it is
 * gone. start() must come before any helper that reads the activity, and idle() after each action
 * so that posted work runs.
 */
package com.nordelor.bluetoothpair;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.snackbar.Snackbar;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * The shadowed default adapter; tests change its enabled state and bonded set through
     * shadowOf.
     */
    private final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    private AppCompatActivity activity;
    /**
     * Texts of the Snackbars in the order they were added, cleared by each start().
     */
    private final List<String> snacks = new ArrayList<>();

    @Before
    public void setUp() {
        // Every test begins with Bluetooth on; those that need it off switch it later.
        shadowOf(adapter).setEnabled(true);
    }

    /** Lets the Snackbars time out, so that none is left showing for the next test. */
    @After
    public void tearDown() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
    }

    /**
     * Builds a device with the given name and bond state; a null name gives a device with no name,
     * as the nameless found case uses.
     */
    private BluetoothDevice device(String name, String address, int bondState) {
        BluetoothDevice device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(name);
        shadowOf(device).setBondState(bondState);
        return device;
    }

    /**
     * Replaces the whole bonded set, so calling it with no devices leaves none bonded.
     */
    private void bond(BluetoothDevice... devices) {
        shadowOf(adapter).setBondedDevices(new HashSet<>(Arrays.asList(devices)));
    }

    /**
     * Runs the activity through its create, start and resume steps, then hooks Snackbar recording
     * onto the parent of the floating button, taken to be the view that Snackbars are added to.
     */
    private void start() {
        activity = Robolectric.setupActivity(MainActivity.class);
        snacks.clear();
        ViewGroup coordinator = (ViewGroup) activity.findViewById(R.id.fab).getParent();
        ViewGroup.OnHierarchyChangeListener recorder = new ViewGroup.OnHierarchyChangeListener() {
            @Override
            public void onChildViewAdded(View parent, View child) {
                if (child instanceof Snackbar.SnackbarLayout) {
                    snacks.add(text(child, com.google.android.material.R.id.snackbar_text));
                }
            }

            @Override
            public void onChildViewRemoved(View parent, View child) {
            }
        };
        // Snackbars added while the activity was being set up came before the listener existed, so
        // the current children are fed to it once by hand.
        for (int i = 0; i < coordinator.getChildCount(); i++) {
            recorder.onChildViewAdded(coordinator, coordinator.getChildAt(i));
        }
        coordinator.setOnHierarchyChangeListener(recorder);
        // Lets work posted during start-up run before the test checks anything, such as the first
        // search message.
        idle();
    }

    /**
     * Advances the main looper's clock by 600 ms, running every task that is due by then.
     */
    private void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
    }

    /** Each shown row as "name address [button] [second button if shown]". */
    private List<String> rows() {
        RecyclerView list = activity.findViewById(R.id.device_rv);
        List<String> rows = new ArrayList<>();
        // A hidden list gives no rows, so a list left GONE by the empty state is not read for
        // stale children.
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

    /** The text of the latest Snackbar shown. */
    private String snack() {
        // Null when no Snackbar has been recorded since the last start().
        return snacks.isEmpty() ? null : snacks.get(snacks.size() - 1);
    }

    private void broadcast(Intent intent) {
        // Sent through the activity, then idled so that the receivers run before the assertions.
        activity.sendBroadcast(intent);
        idle();
    }

    @Test
    public void startListsBondedDevicesUnderTheTitleAndSearches() {
        bond(device("Speaker", "00:11:22:33:44:55", BluetoothDevice.BOND_BONDED),
                device("Car", "AA:BB:CC:DD:EE:FF", BluetoothDevice.BOND_BONDED));
        start();

        assertEquals("Bluetooth Pair", activity.getSupportActionBar().getTitle());
        // Compared as sets because the bonded devices come from a HashSet, whose order is not
        // fixed.
        assertEquals(new HashSet<>(Arrays.asList("Speaker 00:11:22:33:44:55 [CONNECT] [UNPAIR]",
                "Car AA:BB:CC:DD:EE:FF [CONNECT] [UNPAIR]")), new HashSet<>(rows()));
        // Opening the screen also starts a device search.
        assertTrue(adapter.isDiscovering());
        assertEquals("Searching for devices", snack());
    }

    @Test
    public void emptyTextTellsNoDevicesOrBluetoothOff() {
        start();
        // With no bonded devices the list is hidden and the empty view says so; a second start
        // with Bluetooth off shows the other message.
        assertEquals(View.GONE, activity.findViewById(R.id.device_rv).getVisibility());
        assertEquals("No Bluetooth devices", text(activity.getWindow().getDecorView(), R.id.empty_view));

        shadowOf(adapter).setEnabled(false);
        start();
        assertEquals("Bluetooth is off", text(activity.getWindow().getDecorView(), R.id.empty_view));
    }

    @Test
    public void fabTurnsBluetoothOffOrAsksToTurnItOn() {
        start();
        ImageView fab = activity.findViewById(R.id.fab);
        // While Bluetooth is on, the button shows the disable icon. One tap turns Bluetooth off
        // and switches the icon; a second tap asks the system to enable it.
        assertEquals(R.mipmap.ic_bluetooth_disabled_white_24dp, shadowOf(fab.getDrawable()).getCreatedFromResId());

        fab.performClick();
        assertFalse(adapter.isEnabled());
        assertEquals(R.mipmap.ic_bluetooth_white_24dp, shadowOf(fab.getDrawable()).getCreatedFromResId());

        fab.performClick();
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.getAction());
        shadowOf(adapter).setEnabled(true);
        bond(device("Speaker", "00:11:22:33:44:55", BluetoothDevice.BOND_BONDED));
        // Bluetooth is switched on and a device is bonded before the result arrives, so the
        // rebuilt list must come from the current bonded set.
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, null);
        idle();
        assertEquals(Arrays.asList("Speaker 00:11:22:33:44:55 [CONNECT] [UNPAIR]"), rows());
        assertEquals(R.mipmap.ic_bluetooth_disabled_white_24dp, shadowOf(fab.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void pullToRefreshRebuildsTheListFromBondedDevices() {
        bond(device("Speaker", "00:11:22:33:44:55", BluetoothDevice.BOND_BONDED));
        start();
        bond(device("Car", "AA:BB:CC:DD:EE:FF", BluetoothDevice.BOND_BONDED));
        // The listener is read from SwipeRefreshLayout's private field, so the refresh can be
        // fired without simulating a swipe.
        SwipeRefreshLayout.OnRefreshListener pull =
                ReflectionHelpers.getField(activity.findViewById(R.id.device_srl), "mListener");

        pull.onRefresh();
        idle();
        // Only Car remains, because the refresh rebuilds the list from the bonded set instead of
        // adding to it.
        assertEquals(Arrays.asList("Car AA:BB:CC:DD:EE:FF [CONNECT] [UNPAIR]"), rows());

        shadowOf(adapter).setEnabled(false);
        pull.onRefresh();
        idle();
        // Refreshing with Bluetooth off gives a message rather than a list.
        assertEquals("Bluetooth is off", snack());
    }

    @Test
    public void refreshBroadcastRebuildsTheListFromBondedDevices() {
        bond(device("Speaker", "00:11:22:33:44:55", BluetoothDevice.BOND_BONDED));
        start();
        bond(device("Car", "AA:BB:CC:DD:EE:FF", BluetoothDevice.BOND_BONDED));

        // The refresh broadcast behaves like the pull gesture.
        broadcast(new Intent(MainFragment.REFRESH_INTENT));
        assertEquals(Arrays.asList("Car AA:BB:CC:DD:EE:FF [CONNECT] [UNPAIR]"), rows());

        shadowOf(adapter).setEnabled(false);
        broadcast(new Intent(MainFragment.REFRESH_INTENT));
        assertEquals("Bluetooth is off", snack());
    }

    private Intent found(BluetoothDevice device) {
        return new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device);
    }

    /**
     * previous and now are BluetoothDevice bond states; for example, BOND_BONDING to BOND_BONDED
     * is a finished pairing.
     */
    private Intent bondChange(BluetoothDevice device, int previous, int now) {
        return new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED).putExtra(BluetoothDevice.EXTRA_DEVICE, device)
                .putExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE, previous)
                .putExtra(BluetoothDevice.EXTRA_BOND_STATE, now);
    }

    @Test
    public void bluetoothEventsUpdateTheListAndTellTheUser() {
        start();
        BluetoothDevice phone = device("Phone", "11:11:11:11:11:11", BluetoothDevice.BOND_NONE);

        broadcast(found(phone));
        // A second result for the same address adds no second row.
        broadcast(found(device("Phone", "11:11:11:11:11:11", BluetoothDevice.BOND_NONE)));
        assertEquals(Arrays.asList("Phone 11:11:11:11:11:11 [PAIR]"), rows());
        assertEquals("Found device Phone", snack());
        // A device with no name is reported by its address.
        broadcast(found(device(null, "22:22:22:22:22:22", BluetoothDevice.BOND_NONE)));
        assertEquals("Found device with no name. Address is 22:22:22:22:22:22", snack());

        broadcast(bondChange(phone, BluetoothDevice.BOND_BONDING, BluetoothDevice.BOND_BONDED));
        assertEquals("Paired with Phone", snack());
        broadcast(bondChange(phone, BluetoothDevice.BOND_BONDED, BluetoothDevice.BOND_NONE));
        assertEquals("Unpaired with Phone", snack());
        broadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_STARTED));
        // After a bond attempt that falls from BOND_BONDING back to BOND_NONE, the latest text
        // must still be the search message sent just before it.
        broadcast(bondChange(phone, BluetoothDevice.BOND_BONDING, BluetoothDevice.BOND_NONE));
        assertEquals("Searching for devices", snack());

        broadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        assertEquals("Finished searching for devices", snack());
        // Adapter state changes are reported as on or off, and turning off also changes the empty
        // view's text.
        broadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
        assertEquals("Bluetooth is on", snack());
        shadowOf(adapter).setEnabled(false);
        broadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF));
        assertEquals("Bluetooth is off", snack());
        assertEquals("Bluetooth is off", text(activity.getWindow().getDecorView(), R.id.empty_view));
    }

    @Test
    public void rowsShowTheActionsOfTheirBondState() {
        bond(device("Speaker", "00:11:22:33:44:55", BluetoothDevice.BOND_BONDED));
        start();
        // Rows keep their order: the bonded device first, then found devices as they arrive.
        broadcast(found(device("Phone", "11:11:11:11:11:11", BluetoothDevice.BOND_NONE)));
        broadcast(found(device("Watch", "33:33:33:33:33:33", BluetoothDevice.BOND_BONDING)));

        List<String> rows = rows();
        assertEquals("Speaker 00:11:22:33:44:55 [CONNECT] [UNPAIR]", rows.get(0));
        assertEquals("Phone 11:11:11:11:11:11 [PAIR]", rows.get(1));
        // Only the start of the still-pairing row is checked, so its second button is left out of
        // the check.
        assertTrue(rows.get(2), rows.get(2).startsWith("Watch 33:33:33:33:33:33 [PAIRING]"));
    }

    /**
     * Returns the first shown row whose name matches, and fails the test when none does.
     */
    private View row(String name) {
        RecyclerView list = activity.findViewById(R.id.device_rv);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (text(list.getChildAt(i), R.id.device_name_tv).equals(name)) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError("No row " + name);
    }

    @Test
    public void rowButtonsPairAndUnpair() {
        BluetoothDevice speaker = device("Speaker", "00:11:22:33:44:55", BluetoothDevice.BOND_BONDED);
        BluetoothDevice phone = device("Phone", "11:11:11:11:11:11", BluetoothDevice.BOND_NONE);
        // Lets the shadowed createBond report success for both devices.
        shadowOf(speaker).setCreatedBond(true);
        shadowOf(phone).setCreatedBond(true);
        bond(speaker);
        start();
        broadcast(found(phone));

        // Tapping PAIR on the found phone leaves it bonded, and tapping the speaker's second
        // button unbonds it, each with a message.
        row("Phone").findViewById(R.id.device_action_b).performClick();
        idle();
        assertEquals(BluetoothDevice.BOND_BONDED, phone.getBondState());
        assertEquals("Pairing with Phone", snack());

        row("Speaker").findViewById(R.id.device_action_b2).performClick();
        idle();
        assertEquals(BluetoothDevice.BOND_NONE, speaker.getBondState());
        assertEquals("Unpairing with Speaker", snack());
    }

    @Test
    public void connectHandsTheTappedDeviceToTheA2dpProxy() {
        // Gives the adapter an A2DP proxy to hand out when that profile is asked for.
        shadowOf(adapter).setProfileProxy(BluetoothProfile.A2DP, Shadow.newInstanceOf(BluetoothA2dp.class));
        bond(device("Speaker", "00:11:22:33:44:55", BluetoothDevice.BOND_BONDED),
                device("Speaker", "AA:BB:CC:DD:EE:FF", BluetoothDevice.BOND_BONDED));
        start();

        // Both rows bear the same name: each tap must connect its own device.
        RecyclerView list = activity.findViewById(R.id.device_rv);
        for (int i = 0; i < 2; i++) {
            list.getChildAt(i).findViewById(R.id.device_action_b).performClick();
            idle();
            String address = text(list.getChildAt(i), R.id.device_id_tv);
            // The expected log keeps only the last two parts of the address: for
            // 00:11:22:33:44:55, substring(12) is 44:55, so the entry is
            // connect(XX:XX:XX:XX:44:55).
            assertTrue(address, logged("connect(XX:XX:XX:XX:" + address.substring(12) + ")"));
        }
        // The connect attempt on the shadowed proxy is expected to log this line as well.
        assertTrue(logged("Proxy not attached to service"));
        assertEquals("Connecting with Speaker", snack());

        // Robolectric hands the proxy over at once, so the message would only queue behind
        // "Connecting with" unless the earlier one has timed out.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        // With nothing bonded, tapping the Speaker row that is still shown finds no device, and
        // the user gets the out-of-range message. contains is used because other messages may
        // follow it.
        bond();
        row("Speaker").findViewById(R.id.device_action_b).performClick();
        idle();
        assertTrue(snacks.contains("Speaker is not in range and can't be found."));
    }

    /**
     * True when any captured log line has exactly this message; it is public and static so that
     * the receiver tests can reuse it.
     */
    public static boolean logged(String message) {
        return ShadowLog.getLogs().stream().anyMatch(log -> message.equals(log.msg));
    }

    @Test
    public void withoutBluetoothTheScreenStillOpens() {
        // With no Bluetooth hardware the screen still opens: the button shows the enable icon, a
        // tap still asks to enable, and a refresh says Bluetooth is off.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        start();
        ImageView fab = activity.findViewById(R.id.fab);
        assertEquals(R.mipmap.ic_bluetooth_white_24dp, shadowOf(fab.getDrawable()).getCreatedFromResId());

        fab.performClick();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE,
                shadowOf(activity).getNextStartedActivityForResult().intent.getAction());
        broadcast(new Intent(MainFragment.REFRESH_INTENT));
        assertEquals("Bluetooth is off", snack());
    }

    @Test
    public void bluetoothErrorIsShown() {
        start();
        ((MainFragment) activity.getSupportFragmentManager().findFragmentById(android.R.id.content))
                .onBluetoothError();
        idle();
        assertEquals("Error enabling the Bluetooth Adapter", snack());
    }
}
