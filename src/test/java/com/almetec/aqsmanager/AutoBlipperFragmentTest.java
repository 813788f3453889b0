/*
 * Robolectric tests of the auto blipper screen, driving it through MainActivity's views. Each test
 * starts the activity and clicks the screen button to reach auto blipper, with one paired module
 * named "AQS". connect feeds the module's reply before asking to connect. It then picks the module
 * in the dialog and polls the main looper until the blip field shows the reply's value. Tests that
 * connect click renewab again at the end, which closes the link.
 */
package com.almetec.aqsmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;

@RunWith(RobolectricTestRunner.class)
public class AutoBlipperFragmentTest {
    MainActivity activity;
    EditText val;
    PairedModule module;

    @Before
    public void startOnAutoBlipper() throws IOException {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The swap commits synchronously, so R.id.autoBlip can be found on the very next line.
        activity.findViewById(R.id.screen).performClick();
        val = activity.findViewById(R.id.autoBlip);
        module = new PairedModule("AQS");
    }

    void click(int id) {
        activity.findViewById(id).performClick();
    }

    String status() {
        return ((TextView) activity.findViewById(R.id.states)).getText().toString();
    }

    boolean shows(String value) {
        return value.equals(val.getText().toString());
    }

    void connect(String value) throws Exception {
        // Reply lines give the switch state first and the blip time second, for example "OFF" and
        // then "5".
        module.reply("OFF\n" + value + "\n");
        click(R.id.renewab);
        PairedModule.pick("AQS");
        PairedModule.await(() -> shows(value));
    }

    @Test
    public void addAndDropSetBlipTime() {
        click(R.id.add);
        click(R.id.add);
        click(R.id.drop);
        assertEquals("1", val.getText().toString());
        // The value is larger than any int. After Enter, one drop is expected to give "0", the
        // lowest value.
        val.setText("99999999999");
        val.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        click(R.id.drop);
        assertEquals("0", val.getText().toString());
    }

    @Test
    public void connectReadsModuleSettings() throws Exception {
        module.reply("ON\n120\n");
        click(R.id.renewab);
        PairedModule.pick("AQS");
        // Right after the pick the status is still "Trying", because the connection finishes on
        // another thread and is only seen once await idles the looper.
        assertEquals("Trying", status());
        PairedModule.await(() -> shows("120"));
        // Connecting from this screen writes "D", where the quick shifter screen writes "C".
        assertEquals("D", module.written());
        assertEquals("Connected", status());
        assertTrue(((Switch) activity.findViewById(R.id.switch2)).isChecked());
        assertEquals("120", val.getText().toString());
        click(R.id.renewab);
    }

    @Test
    public void sendFramesFieldText() throws Exception {
        connect("5");
        // Drains the "D" written on connect so the next assertion sees only the new frame.
        module.written();
        val.setText("90");
        click(R.id.reqAuto);
        // The field text is framed between "B" and "F": "90" goes out as "B90F".
        assertEquals("B90F", module.written());
        click(R.id.renewab);
    }

    @Test
    public void switchWritesH() throws Exception {
        connect("5");
        module.written();
        click(R.id.switch2);
        // Toggling the switch writes "H". The label follows the new state, going from the replied
        // OFF to ON.
        assertEquals("H", module.written());
        assertEquals("ON", ((Switch) activity.findViewById(R.id.switch2)).getText().toString());
        click(R.id.renewab);
    }

    @Test
    public void disconnectResetsStatusAndField() throws Exception {
        connect("5");
        click(R.id.renewab);
        assertEquals("Disconnected", status());
        assertEquals("0", val.getText().toString());
    }

    @Test
    public void leavingTheScreenClosesLink() throws Exception {
        connect("5");
        click(R.id.screen);
        assertFalse(module.socket.isConnected());
        // The fragment instance outlives its removal, so its worker thread can still be joined
        // after the swap.
        Thread worker = ((AutoBlipperFragment) activity.autoBlipper).workerThread;
        worker.join(2000);
        assertFalse(worker.isAlive());
    }
}
