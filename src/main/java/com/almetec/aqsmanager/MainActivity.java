/*
 * Hosts one of two fragments in R.id.container, starting on the quick shifter screen, and the
 * screen button swaps between them. Both fragment instances are created once per activity and
 * reused on every swap. After a swap the button's label names the other screen.
 */
package com.almetec.aqsmanager;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.Button;

/**
 * Opens on the Quick Shifter screen; the button on top switches to Auto Blipper and back.
 */
public class MainActivity extends FragmentActivity {
    final Fragment quickShifter = new QuickShifterFragment();
    final Fragment autoBlipper = new AutoBlipperFragment();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        show(quickShifter);
        final Button screen = findViewById(R.id.screen);
        screen.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Whether the quick shifter is attached tells which screen is showing. This is
                // only current because show commits at once rather than queueing the swap.
                boolean toAutoBlipper = quickShifter.isAdded();
                show(toAutoBlipper ? autoBlipper : quickShifter);
                screen.setText(toAutoBlipper ? R.string.quick_shifter : R.string.auto_blipper);
            }
        });
    }

    void show(Fragment fragment) {
        // replace detaches whichever fragment held the container, so only one screen exists at a
        // time. commitNow applies the change before returning, so views looked up right after a
        // click already belong to the new screen.
        getSupportFragmentManager().beginTransaction().replace(R.id.container, fragment).commitNow();
    }
}
