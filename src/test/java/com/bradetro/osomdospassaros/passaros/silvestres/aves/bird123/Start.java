/*
 * Robolectric drives one activity through its startup lifecycle, then prints its title and the
 * rows of its list once they appear.
 */
package com.bradetro.osomdospassaros.passaros.silvestres.aves.bird123;

import android.app.Activity;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts a screen as its host would: launches the activity named by -Dscreen (default
 * Audio154697), runs the services it starts, and prints what the screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() throws Exception {
        // The property is appended to this package's name, so -Dscreen=Foo loads ...bird123.Foo,
        // and a wrong name makes Class.forName throw.
        String name = Start.class.getPackage().getName() + "." + System.getProperty("screen", "Audio154697");
        Host host = new Host();
        @SuppressWarnings("unchecked")
        Activity screen = Robolectric.buildActivity((Class<? extends Activity>) Class.forName(name)).setup().get();
        ListView list = screen.findViewById(R.id.list);
        // Rows may arrive only after setup, so the host keeps running until the list reports a row
        // before anything is printed.
        host.runUntil(() -> list.getCount() > 0);
        System.out.println(screen.getTitle() + " (" + screen.getLocalClassName() + ")");
        for (int i = 0; i < list.getCount(); i++) System.out.println("  " + list.getItemAtPosition(i));
    }
}
