/*
 * Robolectric tests of MainActivity's start-up and screen switching. The first test checks the
 * quick shifter screen's start values. It also checks that the activity asks to enable Bluetooth,
 * and that each press of the screen button leaves only one fragment's views in the window.
 */
package com.almetec.aqsmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void startsOnQuickShifterAndSwitchesScreens() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("Not connected", ((TextView) activity.findViewById(R.id.status)).getText().toString());
        assertEquals("0", ((TextView) activity.findViewById(R.id.valQS)).getText().toString());
        // Starting the activity is expected to launch the system request to enable Bluetooth.
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE,
                shadowOf(activity).getNextStartedActivity().getAction());

        Button screen = activity.findViewById(R.id.screen);
        screen.performClick();
        assertNotNull(activity.findViewById(R.id.autoBlip));
        // Once the swap has happened, the quick shifter's views are gone, not just hidden.
        assertEquals(null, activity.findViewById(R.id.valQS));

        screen.performClick();
        assertNotNull(activity.findViewById(R.id.valQS));
        assertEquals(null, activity.findViewById(R.id.autoBlip));
    }

    @Test
    public void startWithoutBluetoothAdapterSaysSo() {
        // With no adapter, start-up is expected to show a toast instead of the enable request.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals("BLUETOOTH NOT ENABLED", ShadowToast.getTextOfLatestToast());
    }
}
