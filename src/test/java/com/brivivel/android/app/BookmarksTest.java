/*
 * Covers bookmarks and search, starting from a logged-in app built with the GuideTest helpers.
 * Bookmarks are written straight into the app's BriefcaseHelper with saveLocal: each record holds
 * an event id, an item id and a kind, plus an active flag. The tests then check how the bookmarks
 * screens count, group, sync and open them. Sync is checked against the server's account state
 * after pulling the list, including a pull made while the server is down.
 */
package com.brivivel.android.app;

import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.AdapterView;

import com.brivivel.android.app.activities.MainActivity;
import com.brivivel.android.app.activities.ModalEventActivity;
import com.brivivel.android.app.fragments.bookmarks.BookmarksFragment;
import com.brivivel.android.app.fragments.guide.SpeakerDetailsFragment;
import com.brivivel.android.app.model.briefcase.FollowBriefcase;
import com.brivivel.android.app.model.briefcase.ScheduleBriefcase;
import com.brivivel.android.app.persistance.BriefcaseHelper;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.stream.Collectors;

import stubserver.Server;


import static com.brivivel.android.app.AppRun.content;
import static com.brivivel.android.app.GuideTest.screen;
import static com.brivivel.android.app.GuideTest.rows;
import static com.brivivel.android.app.GuideTest.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Bookmarks and search from the app's start: the per-event bookmarks screen (from the app's
 * account settings), an event's bookmarks opening each item, and search across the summit.
 */
@RunWith(RobolectricTestRunner.class)
public class BookmarksTest {

    @Rule
    public final AppRun.StandIn standIn = new AppRun.StandIn();

    /** A speaker and an exhibitor bookmarked and a session reminded in the summit, as the controllers save them. */
    private static BriefcaseHelper bookmarkSummit(MainActivity a) {
        BriefcaseHelper briefcases = a.getBriefcaseHelper();
        briefcases.saveLocal(new FollowBriefcase("ev-summit", "sp-ada", "speaker", true));
        briefcases.saveLocal(new FollowBriefcase("ev-summit", "ex-acme", "exhibitor", true));
        briefcases.saveLocal(new ScheduleBriefcase("ev-summit", "s-rx", 15, true));
        // The helper is returned so a test can add more records to the same store.
        return briefcases;
    }

    @Test
    public void perEventBookmarksCountActiveBookmarksAndOpenTheEventsOnes() throws Exception {
        // After this call the summit has three active records and one inactive one, so its
        // per-event row reads "Brivivel Summit|3": the row's texts separated by |, with a count
        // that leaves out the inactive record.
        MainActivity a = GuideTest.loggedIn();
        // a bookmark taken away again is not counted
        bookmarkSummit(a).saveLocal(new FollowBriefcase("ev-summit", "spn-initech", "sponsor", false));
        // The account settings entry becomes visible only after the login state has loaded, so the
        // test waits for it before clicking.
        assertTrue(AppRun.waitFor(() -> a.findViewById(R.id.account_settings_container).getVisibility() == View.VISIBLE));
        a.findViewById(R.id.account_settings_container).performClick();
        GuideTest.idle(300);
        screen(a).findViewById(R.id.bookmarks_button).performClick();
        AppRun.settle(100);
        AdapterView<?> events = (AdapterView<?>) screen(a).findViewById(R.id.list);
        assertTrue(AppRun.waitFor(() -> rows(events).equals(Arrays.asList("Brivivel Summit|3"))));
        assertEquals("Bookmarks", a.getSupportActionBar().getTitle().toString());
        // a pull that fails to sync leaves the next pull syncing again
        SwipeRefreshLayout swipe = (SwipeRefreshLayout) screen(a).findViewById(R.id.swipe_layout);
        // The failing pull runs while the server is stopped. The wait needs both the alert and the
        // spinner gone, so a failure that left refreshing on would time out. The second pull, back
        // online, must then sync again rather than treat the data as already sent.
        AppRun.offline(() -> {
            AppRun.pull(swipe);
            assertTrue(AppRun.waitFor(() -> "Can not update bookmarks".equals(AppRun.alert()) && !swipe.isRefreshing()));
        });
        AppRun.pull(swipe);
        assertTrue(AppRun.waitFor(() -> !swipe.isRefreshing()));
        // Counts are compared, not contents: as many records as the local store returns must now
        // be on the account held by the server.
        assertEquals(a.getBriefcaseHelper().getAllBriefcases().size(), Server.getState().accounts.get("acc-alice").briefcases.size());
        // Tapping the event row opens that event's BookmarksFragment in the content frame,
        // recognised by a bookmarked speaker's name appearing.
        tap(events, "Brivivel Summit");
        assertTrue(AppRun.waitFor(() -> content(a) instanceof BookmarksFragment
                && AppRun.texts(screen(a)).contains("Ada Lovelace")));
    }

    @Test
    public void eventBookmarksAreGroupedByFeatureAndOpenEach() {
        MainActivity a = GuideTest.loggedIn();
        BriefcaseHelper briefcases = bookmarkSummit(a);
        briefcases.saveLocal(new FollowBriefcase("ev-summit", "spn-umbrella", "sponsor", true));
        briefcases.saveLocal(new FollowBriefcase("ev-summit", "at-bob", "attendee", true));
        // The fragment is switched in directly with the app and event ids, skipping the settings
        // path that the previous test walks.
        a.switchContent(BookmarksFragment.newInstance("stub-app", "ev-summit"));
        AppRun.settle(100);
        AdapterView<?> list = (AdapterView<?>) screen(a).findViewById(R.id.list);
        // Ten rows are expected: five feature headers, each followed by its one bookmarked item.
        // Only the first text of each row is compared, since a row may carry more texts after the
        // separator.
        assertTrue(AppRun.waitFor(() -> rows(list).size() == 10));
        assertEquals(Arrays.asList("Schedule", "Reactive apps", "Speakers", "Ada Lovelace", "Exhibitors",
                "Acme Widgets", "Sponsors", "Umbrella", "People", "Bob Builder"),
                rows(list).stream().map(row -> row.split("\\|")[0]).collect(Collectors.toList()));
        for (String item : new String[]{"Reactive apps", "Ada Lovelace", "Acme Widgets", "Umbrella", "Bob Builder"}) {
            tap(list, item);
            // Each tap starts ModalEventActivity, and its intent is consumed from the shadow here,
            // so the next pass of the loop sees only the intent from its own tap.
            FragmentActivity modal = AppRun.start(ModalEventActivity.class, shadowOf(a).getNextStartedActivity());
            assertTrue(item, AppRun.waitFor(() -> AppRun.texts(modal.getWindow().getDecorView()).contains(item)));
        }
    }

    @Test
    public void searchFindsGuideItemsAndPeopleIgnoringCaseAndOpensDetails() {
        MainActivity a = GuideTest.openSummit();
        GuideTest.menu(a, "Search");
        AdapterView<?> list = (AdapterView<?>) screen(a).findViewById(R.id.list);
        // The query "RA" matches lowercase text in names, titles and companies, so results come
        // from both the speakers and the people lists, each under its own header.
        GuideTest.search(a, "RA");
        assertTrue(AppRun.waitFor(() -> rows(list).equals(Arrays.asList("Speakers",
                "Grace Hopper|Rear Admiral|Navy Labs", "People", "Carol Camera|Photographer|Photo Co"))));
        // an empty search clears the results
        GuideTest.search(a, "");
        // An empty query removes the adapter rather than setting an empty one.
        assertNull(list.getAdapter());
        GuideTest.search(a, "hopper");
        // tap sits inside waitFor because it returns false until the row for the new query is
        // listed.
        assertTrue(AppRun.waitFor(() -> tap(list, "Grace Hopper")));
        assertTrue(AppRun.waitFor(() -> content(a) instanceof SpeakerDetailsFragment
                && AppRun.texts(screen(a)).contains("Growing a community")));
    }
}
