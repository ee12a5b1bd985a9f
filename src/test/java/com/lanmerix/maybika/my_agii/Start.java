/*
 * Launches the app's screen through Host, the same way the tests do, and prints its title and one
 * line per list row. It fails if the list stays empty.
 */
package com.lanmerix.maybika.my_agii;

import static org.junit.Assert.assertTrue;

import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The README's start command: launches Audio519660 in Robolectric and prints what it shows.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() {
        final Audio519660 screen = new Host().launch().get();
        final ListView list = screen.findViewById(R.id.list);
        System.out.println("== " + screen.getTitle() + " ==");
        for (int i = 0; i < list.getCount(); i++) {
            // Each row prints as its item's toString().
            System.out.println(list.getItemAtPosition(i));
        }
        assertTrue(list.getCount() > 0);
    }
}
