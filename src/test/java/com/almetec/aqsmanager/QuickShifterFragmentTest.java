/*
 * Robolectric tests of the quick shifter screen, which MainActivity shows first. They check that
 * the cut time stays within 0 to 255 and that a paired module is picked from a dialog. The app is
 * expected to connect on a worker thread, write its frames on the module's socket, and close the
 * link on disconnect or on leaving the screen. connect pairs one module and feeds its reply. It
 * then picks the module and waits until the reply's value is shown, and drains what the app wrote
 * on connecting.
 */
package com.almetec.aqsmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class QuickShifterFragmentTest {
    MainActivity activity;
    QuickShifterFragment fragment;
    EditText val;

    @Before
    public void start() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The activity keeps the fragment instance, so the test can read its device and worker
        // thread directly.
        fragment = (QuickShifterFragment) activity.quickShifter;
        val = activity.findViewById(R.id.valQS);
    }

    void click(int id) {
        activity.findViewById(id).performClick();
    }

    String status() {
        return ((TextView) activity.findViewById(R.id.status)).getText().toString();
    }

    void enter() {
        val.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
    }

    boolean shows(String value) {
        return value.equals(val.getText().toString());
    }

    PairedModule connect(String value) throws Exception {
        PairedModule module = new PairedModule("AQS");
        module.reply("OFF\n" + value + "\n");
        click(R.id.renew);
        PairedModule.pick("AQS");
        PairedModule.await(() -> shows(value));
        // Discards the connect-time write, so each test sees only the bytes its own clicks
        // produce.
        module.written();
        return module;
    }

    @Test
    public void advanceSetsCutTime() {
        click(R.id.advance);
        assertEquals("1", val.getText().toString());
    }

    @Test
    public void cutTimeStaysWithin0To255() {
        // Retard at 0 stays at 0, and 400 with Enter then advance is capped at 255.
        click(R.id.retard);
        assertEquals("0", val.getText().toString());
        val.setText("400");
        enter();
        click(R.id.advance);
        assertEquals("255", val.getText().toString());
        val.setText("");
        enter();
        assertEquals("0", val.getText().toString());
        // Text too large for an int is expected to fall back to 0, so one advance gives "1".
        val.setText("99999999999");
        enter();
        click(R.id.advance);
        assertEquals("1", val.getText().toString());
    }

    @Test
    public void connectReadsModuleSettings() throws Exception {
        // Two paired modules both appear in the dialog, and the second is picked. The "\r\n" line
        // end must still read as "ON".
        PairedModule module = new PairedModule("AQS front", "AQS rear");
        module.reply("ON\r\n85\n");
        click(R.id.renew);
        assertEquals("Trying", status());
        ListView list = ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.listView);
        assertEquals(2, list.getCount());
        PairedModule.pick("AQS rear");
        // Picking a module alone does not finish the connection; the looper has to run first.
        assertEquals("Trying", status());
        PairedModule.await(() -> shows("85"));
        assertEquals("AQS rear", fragment.bluetoothDevice.getName());
        assertEquals("C", module.written());
        assertEquals("Connected", status());
        Switch aSwitch = activity.findViewById(R.id.switch2);
        assertTrue(aSwitch.isChecked());
        assertEquals("ON", aSwitch.getText().toString());
        assertEquals("85", val.getText().toString());
        click(R.id.renew);
    }

    @Test
    public void connectWithoutALink() throws Exception {
        // With no paired devices the status still turns to "Trying", but no dialog opens.
        new PairedModule();
        click(R.id.renew);
        assertEquals("Trying", status());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // The shadow socket's connect throws once the socket is closed.
        new PairedModule("AQS").socket.close();
        click(R.id.renew);
        PairedModule.pick("AQS");
        // The closed socket makes the connection attempt fail on the worker thread, and the status
        // ends as "Failed".
        PairedModule.await(() -> status().equals("Failed"));
        assertEquals("Failed", status());
    }

    @Test
    public void sendFramesFieldText() throws Exception {
        PairedModule module = connect("5");
        val.setText("120");
        click(R.id.reqQS);
        // Field text goes out framed as "A" + text + "E", and a "DONE" toast follows.
        assertEquals("A120E", module.written());
        assertEquals("DONE", ShadowToast.getTextOfLatestToast());

        click(R.id.renew);
        // After disconnecting, sending writes nothing but still shows "DONE". Resetting the toasts
        // first makes sure that toast is a new one.
        ShadowToast.reset();
        click(R.id.reqQS);
        assertEquals("", module.written());
        assertEquals("DONE", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void switchWritesGAndLabelFollowsIt() throws Exception {
        PairedModule module = connect("5");
        Switch aSwitch = activity.findViewById(R.id.switch2);
        // Each toggle writes "G" in either direction, and the label tracks the checked state.
        aSwitch.performClick();
        assertEquals("G", module.written());
        assertEquals("ON", aSwitch.getText().toString());
        aSwitch.performClick();
        assertEquals("G", module.written());
        assertEquals("OFF", aSwitch.getText().toString());
        click(R.id.renew);
    }

    @Test
    public void disconnectClosesLink() throws Exception {
        PairedModule module = connect("42");
        click(R.id.renew);
        assertEquals("Disconnected", status());
        assertEquals("0", val.getText().toString());
        assertFalse(module.socket.isConnected());
        // join waits at most two seconds, so the test fails rather than hangs if the worker thread
        // never ends.
        fragment.workerThread.join(2000);
        assertFalse(fragment.workerThread.isAlive());
    }

    @Test
    public void leavingTheScreenClosesLink() throws Exception {
        PairedModule module = connect("42");
        click(R.id.screen);
        assertFalse(module.socket.isConnected());
        fragment.workerThread.join(2000);
        assertFalse(fragment.workerThread.isAlive());
    }
}
