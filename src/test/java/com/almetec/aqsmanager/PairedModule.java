package com.almetec.aqsmanager;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Looper;
import android.widget.ListView;

import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothSocket;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.UUID;
import java.util.function.BooleanSupplier;

/**
 * The shifter module as Robolectric's Bluetooth shadows stand it in: the modules paired with the
 * adapter, and the one socket that all shadow devices hand out.
 */
class PairedModule {
    final BluetoothSocket socket;

    PairedModule(String... names) throws IOException {
        Set<BluetoothDevice> devices = new LinkedHashSet<>();
        for (String name : names) {
            BluetoothDevice device = ShadowBluetoothDevice.newInstance("00:11:22:33:44:0" + devices.size());
            shadowOf(device).setName(name);
            devices.add(device);
        }
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(devices);
        socket = ShadowBluetoothDevice.newInstance("00:11:22:33:44:FF")
                .createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805f9b34fb"));
    }

    ShadowBluetoothSocket shadow() {
        return shadowOf(socket);
    }

    /** Lines the module sends; fed before the app connects. */
    void reply(String lines) throws IOException {
        shadow().getInputStreamFeeder().write(lines.getBytes(StandardCharsets.US_ASCII));
    }

    /** What the app has written since the last call. */
    String written() throws IOException {
        InputStream sink = shadow().getOutputStreamSink();
        byte[] bytes = new byte[sink.available()];
        sink.read(bytes);
        return new String(bytes, StandardCharsets.US_ASCII);
    }

    /** Runs the main looper until the condition holds: the app connects on a thread of its own. */
    static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 250 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Picks a module by name in the paired-device dialog. */
    static void pick(String name) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ListView list = dialog.findViewById(R.id.listView);
        for (int i = 0; i < list.getCount(); i++) {
            if (name.equals(list.getItemAtPosition(i))) {
                shadowOf(list).performItemClick(i);
            }
        }
    }
}
