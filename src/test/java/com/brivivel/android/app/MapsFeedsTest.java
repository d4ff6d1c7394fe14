/*
 * Checks the summit's map, news and Twitter features against the stub server, reusing
 * ScheduleTest's helpers for opening the summit, waiting for text and finding rows and pages.
 * openSummitFeature fills the event and content fields that every test then reads, so it must run
 * first. Maps are checked through list mode, filtering, place details and the navigation intent.
 * Feeds are checked through their pager pages, search, an offline refresh and a feed the server
 * cannot serve.
 */
package com.brivivel.android.app;

import android.content.Intent;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.brivivel.android.app.activities.MainActivity;
import com.brivivel.android.app.fragments.guide.MapFragment;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;


import static com.brivivel.android.app.ScheduleTest.await;
import static com.brivivel.android.app.ScheduleTest.find;
import static com.brivivel.android.app.ScheduleTest.menu;
import static com.brivivel.android.app.ScheduleTest.open;
import static com.brivivel.android.app.ScheduleTest.page;
import static com.brivivel.android.app.ScheduleTest.pass;
import static com.brivivel.android.app.ScheduleTest.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MapsFeedsTest {

    private MainActivity event;
    private View content;

    @Rule
    public final AppRun.StandIn standIn = new AppRun.StandIn();

    /**
     * Waiting for shownText makes sure the feature has loaded before a test touches content.
     */
    private void openSummitFeature(String feature, String shownText) {
        event = ScheduleTest.openSummit();
        content = open(event, feature);
        await(content, shownText);
    }

    private ListView placesList() {
        // Switches the map to list mode; the list only exists after this click.
        content.findViewById(R.id.list_button).performClick();
        return (ListView) content.findViewById(R.id.list);
    }

    @Test
    public void mapListsThePlacesAndAGroupFilterNarrowsThem() {
        openSummitFeature("Map", "List");
        ListView places = placesList();
        // Texts alternate between each place's name and its address.
        assertTrue(AppRun.waitFor(() -> AppRun.texts(places).equals(Arrays.asList(
                "Quay Cafe", "3 Quay Street", "Harbour Inn", "9 Dock Road", "Dockside Bistro", "11 Dock Road"))));

        menu(event, R.id.menu_filter);
        ListView groups = (ListView) content.findViewById(R.id.list);
        await(groups, "Hotels");
        // Picking this group and confirming makes its one place drop out while the other two stay.
        groups.performItemClick(row(groups, "Hotels"), 1, 1);
        menu(event, 1);
        AppRun.settle(300);
        assertEquals(Arrays.asList("Quay Cafe", "3 Quay Street", "Dockside Bistro", "11 Dock Road"),
                AppRun.texts(content.findViewById(R.id.list)));
    }

    @Test
    public void aMapWhoseFeatureIsGoneLeavesItsFilterAlone() {
        openSummitFeature("Map", "List");
        // Opens a map for a feature id absent from the config.
        event.switchContent(MapFragment.newInstance("f-gone", "Gone"));
        pass(500);
        menu(event, R.id.menu_filter);
        // The filter action must neither crash nor leave the map screen.
        assertTrue(AppRun.content(event) instanceof MapFragment);
    }

    @Test
    public void placeShowsItsDetailsPinAndNavigation() {
        openSummitFeature("Map", "List");
        ListView places = placesList();
        await(places, "Harbour Inn");
        row(places, "Harbour Inn").performClick();
        await(content, "9 Dock Road");
        assertEquals("Harbour Inn", event.getSupportActionBar().getTitle().toString());
        ImageView pin = (ImageView) content.findViewById(R.id.map_pin);
        // A nonzero resource id shows the pin was set from a drawable resource.
        assertNotEquals(0, shadowOf(pin.getDrawable()).getCreatedFromResId());

        content.findViewById(R.id.move_to_button).performClick();
        Intent navigation = shadowOf(event).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, navigation.getAction());
        // Coordinates come first and the address is the query, with spaces turned to plus signs:
        // "9 Dock Road" becomes "9+Dock+Road".
        assertEquals("geo:52.518,13.401?q=9+Dock+Road", navigation.getDataString());
    }

    @Test
    public void newsListsTheFeedSearchNarrowsItAndAnEntryOpens() {
        openSummitFeature("News", "Ada Lovelace opens the summit.");
        ViewPager feeds = (ViewPager) content.findViewById(R.id.pager);
        assertEquals("Summit news", feeds.getAdapter().getPageTitle(0));
        ListView entries = (ListView) find(content, R.id.list, "Schedule published");
        assertEquals(Arrays.asList("Schedule published", "The full schedule is online.",
                "Keynote speaker announced", "Ada Lovelace opens the summit.",
                "Early bird ends", "Last chance for early bird tickets."), AppRun.texts(entries));

        Toolbar bar = (Toolbar) event.findViewById(android.support.v7.appcompat.R.id.action_bar);
        MenuItem search = bar.getMenu().findItem(R.id.action_search);
        MenuItemCompat.expandActionView(search);
        ((SearchView) MenuItemCompat.getActionView(search)).setQuery("KEYNOTE", false);
        AppRun.settle(300);
        assertEquals(Arrays.asList("Keynote speaker announced", "Ada Lovelace opens the summit."), AppRun.texts(entries));

        // After filtering, the first visible child is the single matching entry.
        entries.performItemClick(entries.getChildAt(0), 0, 0);
        pass(500);
        assertEquals("Keynote speaker announced", event.getSupportActionBar().getTitle().toString());
    }

    @Test
    public void twitterListsTheQueryTweetsAndTheUserTimeline() throws Exception {
        openSummitFeature("Twitter", "Heading to the #brivivel summit!");
        ViewPager queries = (ViewPager) content.findViewById(R.id.pager);
        ListView query = (ListView) find(content, R.id.list, "Heading to the #brivivel summit!");
        assertEquals(3, query.getAdapter().getCount());
        assertFalse(AppRun.texts(query).contains("Thanks for coming, everyone!"));
        // a refresh that fails says so; the page it leaves still refreshes and loads the tweets
        AppRun.offline(() -> {
            AppRun.pull(swipe(queries));
            assertTrue(AppRun.waitFor(() -> AppRun.texts(page(queries, 0)).equals(Arrays.asList("No internet connection"))));
        });
        // The page is looked up again because a refresh rebuilds the pages.
        AppRun.pull(swipe(queries));
        assertTrue(AppRun.waitFor(() -> AppRun.texts(page(queries, 0)).contains("Heading to the #brivivel summit!")));
        assertFalse(swipe(queries).isRefreshing());

        // The second page holds the user timeline, loaded only when selected.
        queries.setCurrentItem(1);
        await(content, "Thanks for coming, everyone!");
        ListView user = (ListView) find(content, R.id.list, "Thanks for coming, everyone!");
        assertEquals(3, user.getAdapter().getCount());
        assertFalse(AppRun.texts(user).contains("Heading to the #brivivel summit!"));
    }

    /** The first page's pull-to-refresh; each refresh of the config builds the pages again. */
    private static SwipeRefreshLayout swipe(ViewPager pager) {
        return (SwipeRefreshLayout) page(pager, 0).findViewById(R.id.swipe_layout);
    }

    @Test
    public void aFeedTheServerCannotServeShowsTheError() throws Exception {
        Path seed = Files.createTempFile("seed", ".json");
        String json = new String(Files.readAllBytes(Paths.get("stubs/server/seed.json")), "UTF-8");
        // A temporary copy of the seed points the blog feed at a path the server does not serve;
        // it must be started before the summit opens.
        Files.write(seed, json.replace("/feeds/blog.xml", "/feeds/gone.xml").getBytes("UTF-8"));
        AppRun.startServer(seed.toString());

        openSummitFeature("News", "Blog");
        // The error dialog appears asynchronously after the feed request fails.
        assertTrue(AppRun.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null));
        assertEquals("Error", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }
}
