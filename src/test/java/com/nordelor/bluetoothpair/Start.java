/*
 * Sets up the simulated phone from system properties and opens MainActivity. It then prints the
 * title, each shown row, the empty text and any Snackbar text, and renders the window into
 * target/screen.png. The adapter and bonded set are configured before the activity starts, because
 * the screen reads them while it starts.
 */
package com.nordelor.bluetoothpair;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * The start, not a test: plays the phone's part (Bluetooth on or off, bonded devices from
 * -Dbluetooth=on|off and -Ddevices="Name=address,..."), starts MainActivity, prints what the
 * screen shows and writes target/screen.png. Run it with `mvn test -Dtest=Start`.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void start() throws Exception {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // Bluetooth is on unless the property is exactly off; the check is case-sensitive, so OFF
        // leaves it on.
        shadowOf(adapter).setEnabled(!"off".equals(System.getProperty("bluetooth", "on")));
        // Keeps the devices in the order given on the command line.
        Set<BluetoothDevice> bonded = new LinkedHashSet<>();
        // Each entry splits at its first '=': "Car=AA:BB:CC:DD:EE:FF" gives the name Car and that
        // address. An empty property yields one empty entry, which has no '=' and is skipped. An
        // address that is not in the XX:XX:XX:XX:XX:XX form makes getRemoteDevice throw.
        for (String entry : System.getProperty("devices", "").split(",")) {
            if (entry.contains("=")) {
                BluetoothDevice device = adapter.getRemoteDevice(entry.substring(entry.indexOf('=') + 1));
                shadowOf(device).setName(entry.substring(0, entry.indexOf('=')));
                shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED);
                bonded.add(device);
            }
        }
        shadowOf(adapter).setBondedDevices(bonded);

        AppCompatActivity activity = Robolectric.setupActivity(MainActivity.class);
        // Runs the queued main-thread tasks without advancing the clock, so a Snackbar shown at
        // start-up has not timed out yet.
        shadowOf(Looper.getMainLooper()).idle();
        View screen = activity.getWindow().getDecorView();

        System.out.println("Title: " + activity.getSupportActionBar().getTitle());
        RecyclerView list = activity.findViewById(R.id.device_rv);
        for (int i = 0; list.isShown() && i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            System.out.println("Row: " + text(row, R.id.device_name_tv) + " " + text(row, R.id.device_id_tv)
                    + " [" + text(row, R.id.device_action_b) + "] [" + text(row, R.id.device_action_b2) + "]");
        }
        System.out.println("Empty text: " + text(screen, R.id.empty_view));
        System.out.println("Snackbar: " + text(screen, com.google.android.material.R.id.snackbar_text));

        // Real pixels come from the native graphics mode set on the class. The target directory
        // must already exist, or FileOutputStream throws.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /** The text of the shown view with that id under root, or "" when none is shown. */
    private static String text(View root, int id) {
        TextView view = root.findViewById(id);
        // Missing and hidden views both give "", so a run with no Snackbar prints an empty value
        // for it.
        return view != null && view.isShown() ? view.getText().toString() : "";
    }
}
