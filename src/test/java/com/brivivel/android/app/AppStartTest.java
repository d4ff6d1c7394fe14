/*
 * Checks the first screen after launch against the server's default seed. The side menu shows its
 * header and the features from the config, the action bar takes the events list's title, and the
 * bar's background has the configured colour. Menu rows arrive through background loading, so the
 * test waits for the last expected row before it compares the whole list.
 */
package com.brivivel.android.app;

import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.ListView;

import java.util.Arrays;

import com.brivivel.android.app.activities.MainActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;


import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Rule
    public final AppRun.StandIn standIn = new AppRun.StandIn();

    @Test
    public void startShowsTitledColouredBarAndConfigFeaturesInMenu() {
        MainActivity activity = AppRun.launch();
        ListView menu = (ListView) activity.findViewById(R.id.menu_list_view);
        assertTrue(AppRun.waitFor(() -> AppRun.texts(menu).contains("Badges")));
        assertEquals(Arrays.asList("MAIN MENU", "Events", "Badges"), AppRun.texts(menu));
        // the first screen of a multi-event app is its events list, which titles the bar
        assertEquals("Events", activity.getSupportActionBar().getTitle().toString());
        View bar = activity.findViewById(android.support.v7.appcompat.R.id.action_bar_container);
        // The action bar container keeps its background in a private field that is read by
        // reflection; the expected colour is an ARGB int, with alpha in the high byte.
        ColorDrawable background = ReflectionHelpers.getField(bar, "mBackground");
        assertEquals(0xE61E88E5, background.getColor());
    }
}
