package com.almetec.aqsmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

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

    void connect() {
        click(R.id.renewab);
        PairedModule.pick("AQS");
    }

    @Test
    public void addAndDropSetBlipTime() {
        click(R.id.add);
        click(R.id.add);
        click(R.id.drop);
        assertEquals("1", val.getText().toString());
    }

    @Test
    public void connectReadsModuleSettings() throws IOException {
        module.reply("ON\n120\n");
        connect();
        assertEquals("D", module.written());
        assertEquals("Connected", status());
        assertTrue(((Switch) activity.findViewById(R.id.switch2)).isChecked());
        assertEquals("120", val.getText().toString());
        click(R.id.renewab);
    }

    @Test
    public void sendFramesFieldText() throws IOException {
        connect();
        module.written();
        val.setText("90");
        click(R.id.reqAuto);
        assertEquals("B90F", module.written());
        click(R.id.renewab);
    }

    @Test
    public void switchWritesH() throws IOException {
        connect();
        module.written();
        click(R.id.switch2);
        assertEquals("H", module.written());
        assertEquals("ON", ((Switch) activity.findViewById(R.id.switch2)).getText().toString());
        click(R.id.renewab);
    }

    @Test
    public void disconnectResetsStatusAndField() {
        connect();
        click(R.id.renewab);
        assertEquals("Disconnected", status());
        assertEquals("0", val.getText().toString());
    }
}
