/*
 * Drives the whole app under Robolectric against a local stub server, checking the guide
 * dashboards and the summit's feature screens. Each test builds an app through guideApp or
 * openSummit, moves through it with menu, tap and search, and reads results back through screen,
 * rows and webText. Those helpers walk the live view tree and adapters on every call rather than
 * holding references, so they keep working after fragments are replaced. Loading is asynchronous,
 * so assertions follow polling with AppRun.waitFor or draining with settle and idle. Some tests
 * edit the stub server's state directly to simulate new content.
 */
package com.brivivel.android.app;

import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.SearchView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.TextView;

import com.brivivel.android.app.activities.MainActivity;
import com.brivivel.android.app.fragments.base.BaseFragment;
import com.brivivel.android.app.fragments.guide.AboutListFragment;
import com.brivivel.android.app.fragments.guide.ExhibitorDetailsFragment;
import com.brivivel.android.app.fragments.guide.GuideDashboardListFragment;
import com.brivivel.android.app.fragments.guide.SpeakerDetailsFragment;
import com.brivivel.android.app.fragments.guide.SpeakersFragment;
import com.brivivel.android.app.fragments.guide.SponsorDetailsFragment;
import com.brivivel.android.app.providers.SocialProvider;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import stubserver.Server;
import stubserver.State;

import static com.brivivel.android.app.AppRun.alert;
import static com.brivivel.android.app.AppRun.content;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The guide from the app's start: the dashboards of a guide app (seed-guide.json, is_social
 * off), and the exhibitors, speakers, sponsors, about and web page features of the summit.
 */
@RunWith(RobolectricTestRunner.class)
public class GuideTest {

    @Rule
    public final AppRun.StandIn standIn = new AppRun.StandIn();

    @After
    public void tearDown() {
        // Both properties are process-wide, so without clearing them a test that sets them would
        // change how the app starts in every later test in the same JVM.
        System.clearProperty("brivivel.social");
        System.clearProperty("brivivel.guide_list");
    }

    // ---- helpers (also used by BookmarksTest) ----

    /** Logs Alice in through the app's SocialProvider, then starts the app afresh. */
    static MainActivity loggedIn() {
        // The first launch serves only to reach the private mSocialProvider by reflection; if that
        // field is renamed, this fails at run time, not at compile time.
        SocialProvider social = ReflectionHelpers.getField(AppRun.launch(), "mSocialProvider");
        // Blocking on single() makes the login finish before the relaunch, so the second start
        // already sees the session.
        social.login("alice@example.com", "alice-pass").toBlockingObservable().single();
        return AppRun.launch();
    }

    /** The summit opened from "YOUR EVENTS" in the left menu of the logged-in app. */
    static MainActivity openSummit() {
        MainActivity app = loggedIn();
        // The menu rows load asynchronously, so tap is retried until a row with that text exists.
        // The summit opens as a new activity, which Robolectric only records, so it is started by
        // hand from the recorded intent.
        assertTrue(AppRun.waitFor(() -> tap(app.findViewById(R.id.menu_list_view), "Brivivel Summit")));
        return AppRun.start(MainActivity.class, shadowOf(app).getNextStartedActivity());
    }

    /** Taps a left menu row; the menu switches after its drawer delay. */
    static void menu(MainActivity a, String label) {
        // Kept so the wait below can require a different fragment instance, not just any content.
        Fragment before = content(a);
        assertTrue(AppRun.waitFor(() -> tap(a.findViewById(R.id.menu_list_view), label)));
        // Advances the looper past the menu's delayed switch; without it the content never changes
        // and the wait times out.
        idle(300);
        // screen is null until the new fragment has created its view, so both checks are needed.
        assertTrue(AppRun.waitFor(() -> content(a) != before && screen(a) != null));
    }

    /** Runs the main looper's tasks due within the given time, then lets background work land. */
    static void idle(long millis) {
        // Runs tasks posted with delays up to millis, which a plain settle may not reach.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        AppRun.settle(300);
    }

    static View screen(MainActivity a) {
        return content(a).getView();
    }

    /** The first view of the type under root, or null. */
    static <V extends View> V find(View root, Class<V> type) {
        // Depth-first and pre-order: root is checked before its children, so an outer match wins
        // over a nested one.
        if (type.isInstance(root)) {
            return type.cast(root);
        }
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            V v = find(((ViewGroup) root).getChildAt(i), type);
            if (v != null) {
                return v;
            }
        }
        return null;
    }

    /** The texts of each row of a list or grid, joined with "|". */
    static List<String> rows(AdapterView<?> list) {
        List<String> out = new ArrayList<>();
        Adapter a = list.getAdapter();
        // Each row is built fresh with getView(p, null, list), so rows scrolled out of sight are
        // included too; a null adapter gives an empty list. A row showing "Globex" and "B03"
        // becomes "Globex|B03", and a section header gives a one-text entry.
        for (int p = 0; a != null && p < a.getCount(); p++) {
            out.add(String.join("|", AppRun.texts(a.getView(p, null, list))));
        }
        return out;
    }

    /** Taps the first row showing the text in any list or grid under root, as a finger would. */
    static boolean tap(View root, String text) {
        if (root instanceof AdapterView) {
            AdapterView<?> list = (AdapterView<?>) root;
            Adapter a = list.getAdapter();
            for (int p = 0; a != null && p < a.getCount(); p++) {
                View row = a.getView(p, null, list);
                if (AppRun.texts(row).contains(text)) {
                    // A row's R.id.main child is clicked when it has its own listener, since the
                    // row itself would then not react.
                    View main = row.findViewById(R.id.main);
                    View target = main != null && main.hasOnClickListeners() ? main : row;
                    // performClick returns false when nothing listens, so the list's item click is
                    // fired with the row's position and id instead.
                    if (!target.performClick()) {
                        list.performItemClick(row, p, a.getItemId(p));
                    }
                    return true;
                }
            }
        }
        // Falls through here when root is not a list or no row matched, searching children in
        // order and stopping at the first tap.
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            if (tap(((ViewGroup) root).getChildAt(i), text)) {
                return true;
            }
        }
        return false;
    }

    /** Types into the action bar search (opening it first if it is collapsed). */
    static void search(MainActivity a, String query) {
        View item = a.findViewById(R.id.action_search);
        // When the action item is not yet a SearchView, it is collapsed, and clicking it expands
        // it; the SearchView is then searched for anywhere under the decor view.
        if (!(item instanceof SearchView)) {
            item.performClick();
        }
        find(a.getWindow().getDecorView(), SearchView.class).setQuery(query, false);
        AppRun.settle(500);
    }

    static String webText(View root) {
        // Only sees HTML passed to loadDataWithBaseURL on the first WebView; pages loaded by URL
        // show up through getLastLoadedUrl instead.
        return shadowOf(find(root, WebView.class)).getLastLoadDataWithBaseURL().data;
    }

    static MainActivity guideApp() throws Exception {
        // Set before the server and app start, so the launch sees it; tearDown clears it.
        System.setProperty("brivivel.social", "false");
        AppRun.startServer("stubs/server/seed-guide.json");
        return AppRun.launch();
    }

    // ---- tests ----

    @Test
    public void guideAppOpensOnPagedGridThatOpensTappedFeature() throws Exception {
        MainActivity a = guideApp();
        // Tapping retries until the dashboard grid has been filled with features.
        assertTrue(AppRun.waitFor(() -> tap(screen(a), "Speakers")));
        ViewPager pager = (ViewPager) screen(a).findViewById(R.id.view_pager);
        // ten features, nine to a page
        assertEquals(2, pager.getAdapter().getCount());
        // The indicator shows because the adapter has more than one page.
        assertEquals(View.VISIBLE, screen(a).findViewById(R.id.pager_indicator).getVisibility());
        assertTrue(AppRun.waitFor(() -> content(a) instanceof SpeakersFragment
                && AppRun.texts(screen(a)).contains("Ada Lovelace")));
        // The opened feature must know it came from the guide dashboard.
        assertTrue(content(a).getArguments().getBoolean("BaseAppFragment.PARAM_IS_LAUNCHED_FROM_GUIDE"));
    }

    @Test
    public void guideDashboardListShowsFeaturesByPriorityAndOpensTappedOne() throws Exception {
        // Switches the dashboard from the paged grid to a list.
        System.setProperty("brivivel.guide_list", "true");
        MainActivity a = guideApp();
        assertTrue(content(a) instanceof GuideDashboardListFragment);
        AdapterView<?> list = (AdapterView<?>) screen(a).findViewById(R.id.list);
        assertTrue(AppRun.waitFor(() -> rows(list).size() == 10));
        // Only the first five rows are checked; they follow feature priority, not alphabetical
        // order.
        assertEquals(Arrays.asList("Schedule", "Speakers", "Exhibitors", "Sponsors", "About"), rows(list).subList(0, 5));
        tap(list, "About");
        assertTrue(AppRun.waitFor(() -> content(a) instanceof AboutListFragment
                && AppRun.texts(screen(a)).contains("Venue")));
    }

    @Test
    public void exhibitorsListSearchesRefreshesAndOpensDetails() {
        MainActivity a = openSummit();
        menu(a, "Exhibitors");
        AdapterView<?> list = (AdapterView<?>) screen(a).findViewById(R.id.list);
        assertTrue(AppRun.waitFor(() -> rows(list).equals(Arrays.asList("Acme Widgets|A12", "Globex|B03"))));
        // the list search matches case-sensitively; an empty search shows all again
        search(a, "Glo");
        assertEquals(Arrays.asList("Globex|B03"), rows(list));
        search(a, "GLO");
        assertEquals(0, rows(list).size());
        search(a, "");
        assertEquals(2, rows(list).size());

        // New content is put straight into the server's event config; the version is changed with
        // it, and the pull below must bring the new row in.
        State.Event summit = Server.getState().events.get("ev-summit");
        for (JsonNode f : summit.config.path("features")) {
            if (f.has("exhibitors")) {
                ((ArrayNode) f.get("exhibitors")).addObject().put("id", "ex-new").put("company", "Hooli").put("booth", "C1");
            }
        }
        summit.version = "summit-4";
        SwipeRefreshLayout swipe = (SwipeRefreshLayout) screen(a).findViewById(R.id.swipe_layout);
        AppRun.pull(swipe);
        // Both conditions are needed: the new row can appear before the spinner stops.
        assertTrue(AppRun.waitFor(() -> rows(list).contains("Hooli|C1") && !swipe.isRefreshing()));

        tap(list, "Acme Widgets");
        assertTrue(AppRun.waitFor(() -> content(a) instanceof ExhibitorDetailsFragment));
        assertTrue(AppRun.texts(screen(a)).containsAll(Arrays.asList("Acme Widgets", "A12", "hello@acme.example.com")));
        assertEquals("<p>Widgets of every size.</p>", webText(screen(a)));
        screen(a).findViewById(R.id.website_button).performClick();
        assertEquals("http://acme.example.com", shadowOf(a).getNextStartedActivity().getDataString());
        // without a browser the user is told so
        AppRun.settle(100);
        // With activity checking on, starting an intent that no installed activity resolves fails,
        // which is how the missing browser is simulated.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        screen(a).findViewById(R.id.website_button).performClick();

        assertEquals("Can't find browser.", alert());
    }

    @Test
    public void speakersGroupedByInitialOpenDescriptionAndSessions() {
        MainActivity a = openSummit();
        menu(a, "Speakers");
        AdapterView<?> list = (AdapterView<?>) screen(a).findViewById(R.id.list);
        // Six rows means three letter headers and three speakers.
        assertTrue(AppRun.waitFor(() -> rows(list).size() == 6));
        // Grouped by the first letter of each surname, each header row holding just that letter.
        assertEquals(Arrays.asList("H", "Grace Hopper|Rear Admiral|Navy Labs", "K",
                "Linus Kernel|Maintainer|Open Source Co", "L", "Ada Lovelace|Chief Scientist|Analytical Engines"), rows(list));
        tap(list, "Ada Lovelace");
        assertTrue(AppRun.waitFor(() -> content(a) instanceof SpeakerDetailsFragment
                && AppRun.texts(screen(a)).contains("Reactive apps")));
        assertEquals("Ada Lovelace", a.getSupportActionBar().getTitle().toString());
        assertEquals("<p>Writes programs for machines that do not exist yet.</p>", webText(screen(a)));
        assertTrue(AppRun.texts(screen(a)).contains("Opening keynote"));
    }

    @Test
    public void unknownSpeakerIsToldAndLeftAndAnUnknownExhibitorOrSponsorShowsAPageWithoutContactButtons() {
        MainActivity a = openSummit();
        menu(a, "Speakers");
        // Opens details for an id the seed does not contain, bypassing the list.
        a.switchContent(SpeakerDetailsFragment.newInstance("sp-nobody", "Nobody"));
        AppRun.settle(500);
        assertEquals("No such speaker", alert());
        assertFalse(content(a) instanceof SpeakerDetailsFragment);
        // Unlike speakers, unknown exhibitors and sponsors keep their page; only all three contact
        // buttons are hidden.
        for (BaseFragment page : new BaseFragment[]{ExhibitorDetailsFragment.newInstance("ex-gone"), SponsorDetailsFragment.newInstance("spn-gone")}) {
            a.switchContent(page);
            AppRun.settle(500);
            assertSame(page, content(a));
            for (int button : new int[]{R.id.website_button, R.id.email_button, R.id.phone_button}) {
                assertEquals(View.GONE, screen(a).findViewById(button).getVisibility());
            }
        }
    }

    @Test
    public void sponsorsGroupedByTypeOpenDetailsWithoutEmptyButtons() {
        MainActivity a = openSummit();
        menu(a, "Sponsors");
        AdapterView<?> list = (AdapterView<?>) screen(a).findViewById(R.id.list);
        // Type headers and sponsor names share one list, each sponsor following its type.
        assertTrue(AppRun.waitFor(() -> rows(list).equals(Arrays.asList("Gold", "Initech", "Silver", "Umbrella"))));
        tap(list, "Umbrella");
        assertTrue(AppRun.waitFor(() -> AppRun.texts(screen(a)).contains("hi@umbrella.example.com")));
        // The title stays generic rather than taking the sponsor's name.
        assertEquals("Sponsor", a.getSupportActionBar().getTitle().toString());
        assertEquals("<p>Keeps you dry.</p>", webText(screen(a)));
        // the seed gives Umbrella no phone
        assertEquals(View.GONE, screen(a).findViewById(R.id.phone_button).getVisibility());
    }

    @Test
    public void longPressBookmarksAndUnbookmarksOnTheStandIn() {
        MainActivity a = openSummit();
        menu(a, "Exhibitors");
        assertTrue(AppRun.waitFor(() -> tap(screen(a), "Globex")));
        AppRun.waitFor(() -> content(a) instanceof ExhibitorDetailsFragment);
        View header = screen(a).findViewById(R.id.header_container);
        TextView name = (TextView) header.findViewById(R.id.name);
        header.performLongClick();
        // Two seconds let the delayed server save and the header redraw happen before the checks.
        idle(2000);
        // The left compound drawable of the name marks the bookmark.
        assertNotNull(name.getCompoundDrawables()[0]);
        // Bookmarks are stored per account under a key built from the event and the exhibitor ids.
        JsonNode briefcase = Server.getState().accounts.get("acc-alice").briefcases.get("fl:ev-summit:ex-globex");
        assertFalse(briefcase.path("hidden").path("status").asBoolean());
        assertEquals("ex-globex", briefcase.path("attrs").path("item").asText());
        // a second long press takes the bookmark away again
        header.performLongClick();
        idle(2000);
        assertNull(name.getCompoundDrawables()[0]);
        briefcase = Server.getState().accounts.get("acc-alice").briefcases.get("fl:ev-summit:ex-globex");
        // Removing the bookmark keeps the server entry and marks it hidden rather than deleting
        // it.
        assertTrue(briefcase.path("hidden").path("status").asBoolean());
    }

    @Test
    public void aboutListOpensItsPages() {
        MainActivity a = openSummit();
        menu(a, "About");
        AdapterView<?> list = (AdapterView<?>) screen(a).findViewById(R.id.list);
        assertTrue(AppRun.waitFor(() -> rows(list).equals(Arrays.asList("Venue", "Code of conduct"))));
        tap(list, "Code of conduct");
        AppRun.settle(500);
        // The title comes from the tapped about item.
        assertEquals("Code of conduct", a.getSupportActionBar().getTitle().toString());
        assertEquals("<p>Be kind.</p>", webText(screen(a)));
    }

    @Test
    public void webPageFeatureLoadsItsUrl() {
        MainActivity a = openSummit();
        menu(a, "Tickets");
        AppRun.settle(500);
        assertEquals("Tickets", a.getSupportActionBar().getTitle().toString());
        // A web page feature loads its page from the stub server by URL, not as inline HTML.
        assertEquals("http://localhost:8765/pages/tickets.html", shadowOf(find(screen(a), WebView.class)).getLastLoadedUrl());
    }
}
