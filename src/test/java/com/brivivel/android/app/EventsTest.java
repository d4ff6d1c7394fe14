/*
 * Tests the events list, the event card and check-in against the accounts and events from the
 * server's default seed. Some tests change the server state before the app loads it, such as
 * clearing events, removing card fields or unsetting a check-in. The helpers here are shared with
 * the other test classes: loggedIn logs in through the app's own SocialProvider and relaunches,
 * openCard and pickBadge tap list rows by their content, and click, type and text work on views by
 * id. Every step that follows background loading waits with AppRun.waitFor instead of asserting at
 * once.
 */
package com.brivivel.android.app;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.SearchView;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.brivivel.android.app.activities.MainActivity;
import com.brivivel.android.app.fragments.BadgesListFragment;
import com.brivivel.android.app.fragments.EventCardFragment;
import com.brivivel.android.app.fragments.EventsListFragment;
import com.brivivel.android.app.fragments.profile.SignupStep1Fragment;
import com.brivivel.android.app.model.SocialNetwork;
import com.brivivel.android.app.providers.ReactiveDataFacade.EventCardTuple;
import com.brivivel.android.app.providers.SocialProvider;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import rx.Observable;
import rx.functions.Func1;
import stubserver.Server;
import stubserver.State;

import static com.brivivel.android.app.AppRun.alert;
import static com.brivivel.android.app.AppRun.content;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Events: the list and its search, find by code, the event card, the check-in rules and flows. */
@RunWith(RobolectricTestRunner.class)
public class EventsTest {

    @Rule
    public final AppRun.StandIn standIn = new AppRun.StandIn();

    /** Logs in through the app's SocialProvider, then starts the app again, as after a login. */
    static MainActivity loggedIn(Func1<SocialProvider, Observable<?>> login) {
        // The first launch only supplies the SocialProvider instance, read from its private field.
        // Blocking with single() throws unless the login emits exactly one item, so a failed login
        // stops the test here. The second launch starts the screens again as for a logged-in user.
        login.call(ReflectionHelpers.getField(AppRun.launch(), "mSocialProvider")).toBlocking().single();
        return AppRun.launch();
    }

    static MainActivity loggedIn(String email, String password) {
        return loggedIn(social -> social.login(email, password));
    }

    /** The texts of every row of a list, as its adapter draws them. */
    static List<String> rows(ListView list) {
        List<String> rows = new ArrayList<>();
        // The adapter is looked up again on each pass because the list may get a new one while
        // loading; a null adapter gives an empty result. Each row is built fresh with getView(i,
        // null, list) and all its visible texts are added in order, so one event adds both its
        // name and its venue.
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            rows.addAll(AppRun.texts(list.getAdapter().getView(i, null, list)));
        }
        return rows;
    }

    /** Taps the events list row of the named event; returns the card once it shows the event. */
    static View openCard(MainActivity app, String name) {
        ListView list = (ListView) app.findViewById(R.id.list);
        assertTrue(AppRun.waitFor(() -> rows(list).contains(name)));
        ListAdapter adapter = list.getAdapter();
        // Rows that are not EventCardTuple, such as the section headers, are skipped, and only an
        // item whose event name equals the given name is clicked, by its position.
        for (int i = 0; i < adapter.getCount(); i++) {
            if (adapter.getItem(i) instanceof EventCardTuple && name.equals(((EventCardTuple) adapter.getItem(i)).second.name)) {
                list.performItemClick(null, i, i);
            }
        }
        // The card is ready when the content frame holds an EventCardFragment whose view shows the
        // name; returning that view lets callers find its buttons.
        assertTrue(AppRun.waitFor(() -> content(app) instanceof EventCardFragment && content(app).getView() != null
                && AppRun.texts(content(app).getView()).contains(name)));
        return content(app).getView();
    }

    /** Taps the first row of the shown badges list that holds the text. */
    static void pickBadge(MainActivity app, String name) {
        assertTrue(AppRun.waitFor(() -> content(app) instanceof BadgesListFragment && content(app).getView() != null));
        ListView list = (ListView) content(app).getView().findViewById(R.id.list);
        assertTrue(AppRun.waitFor(() -> rows(list).contains(name)));
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Rows are matched by any text they show, not by position, and the loop stops at the
            // first match; when nothing matches after the wait, nothing is clicked.
            if (AppRun.texts(list.getAdapter().getView(i, null, list)).contains(name)) {
                list.performItemClick(null, i, i);
                return;
            }
        }
    }

    /** Waits for the activity the app starts next and returns its intent. */
    static Intent nextActivity(MainActivity app) {
        // Peeking leaves the intent in place until the wait succeeds; getNextStartedActivity then
        // consumes it, so the next call waits for a newer start.
        assertTrue(AppRun.waitFor(() -> shadowOf(app).peekNextStartedActivity() != null));
        return shadowOf(app).getNextStartedActivity();
    }

    /** Taps a button; the looper then runs, as between two taps of a user (Butterknife debounces). */
    static void click(MainActivity app, int id) {
        app.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String text(MainActivity app, int id) {
        return ((EditText) app.findViewById(id)).getText().toString();
    }

    static void type(MainActivity app, int id, String text) {
        ((EditText) app.findViewById(id)).setText(text);
    }

    @Test
    public void eventsListGroupsMyEventsAndSearchFiltersIt() {
        MainActivity app = loggedIn("alice@example.com", "alice-pass");
        ListView list = (ListView) app.findViewById(R.id.list);
        // The logged-in account's events come first under MY EVENTS, then every other event under
        // ALL EVENTS, each as its name followed by its venue.
        List<String> all = Arrays.asList("MY EVENTS", "Brivivel Summit", "Harbour Hall", "ALL EVENTS",
                "Future Conference 2099", "Orbital Station", "Partner Workshop", "Loft 4",
                "Spring Meetup 2014", "Old Library", "Ticketed Gala", "Opera House");
        assertTrue(AppRun.waitFor(() -> rows(list).equals(all)));

        SearchView search = (SearchView) MenuItemCompat.getActionView(
                shadowOf(app).getOptionsMenu().findItem(R.id.action_search));
        // Search ignores case and matches the venue too: "OPERA" keeps only the event held at
        // Opera House, and the MY EVENTS header goes away when none of its events match.
        search.setQuery("OPERA", false);
        assertTrue(AppRun.waitFor(() -> rows(list).equals(Arrays.asList("ALL EVENTS", "Ticketed Gala", "Opera House"))));
        search.setQuery("nowhere", false);
        // A query matching nothing empties the list and shows the no-events view; clearing the
        // query restores the full list and hides that view again.
        assertTrue(AppRun.waitFor(() -> rows(list).isEmpty()));
        assertEquals(View.VISIBLE, app.findViewById(R.id.no_events_container).getVisibility());
        search.setQuery("", false);
        assertTrue(AppRun.waitFor(() -> rows(list).equals(all)));
        assertEquals(View.GONE, app.findViewById(R.id.no_events_container).getVisibility());
    }

    @Test
    public void withoutEventsTheListSaysSoAndStopsLoading() {
        // With every event removed before launch, the empty-state view must show and the loading
        // view must be hidden, so loading does not keep spinning.
        Server.getState().events.clear();
        MainActivity app = AppRun.launch();
        assertTrue(AppRun.waitFor(() -> app.findViewById(R.id.no_events_container).getVisibility() == View.VISIBLE));
        assertEquals(View.GONE, app.findViewById(R.id.loading_events_container).getVisibility());
    }

    @Test
    public void searchStillListsEventsWhenACardHasNoVenueAddressOrAbout() {
        ((ObjectNode) Server.getState().events.get("ev-meetup").card).remove(Arrays.asList("venue", "address", "about"));
        MainActivity app = loggedIn("alice@example.com", "alice-pass");
        ListView list = (ListView) app.findViewById(R.id.list);
        assertTrue(AppRun.waitFor(() -> rows(list).contains("Spring Meetup 2014")));
        ((SearchView) MenuItemCompat.getActionView(shadowOf(app).getOptionsMenu().findItem(R.id.action_search)))
                .setQuery("OPERA", false);
        assertTrue(AppRun.waitFor(() -> rows(list).equals(Arrays.asList("ALL EVENTS", "Ticketed Gala", "Opera House"))));
    }

    @Test
    public void findEventByCodeFromTheMenuOfAnAppWithAHiddenEvent() throws Exception {
        // A hidden event is added by writing an edited copy of the seed file to a temp file and
        // restarting the server on it, because the rule's server already runs with the default
        // seed.
        ObjectNode seed = (ObjectNode) State.JSON.readTree(new File("stubs/server/seed.json"));
        ObjectNode hidden = seed.withArray("events").addObject();
        hidden.put("id", "ev-dinner").putObject("config").put("type", "event");
        hidden.putObject("card").put("name", "Board Dinner").put("visibility", "hidden").put("eventCode", "DINNER7")
                .put("venue", "Roof Terrace").put("address", "2 Quay Street").put("about", "Members only.");
        File seedFile = File.createTempFile("seed", ".json");
        State.JSON.writeValue(seedFile, seed);
        AppRun.startServer(seedFile.getPath());

        MainActivity app = AppRun.launch();
        ListView menu = (ListView) app.findViewById(R.id.menu_list_view);
        assertTrue(AppRun.waitFor(() -> AppRun.texts(menu).contains("Event Code")));
        // The row is clicked at its index among the menu's texts, which equals its adapter
        // position only while each menu row shows exactly one text.
        int row = AppRun.texts(menu).indexOf("Event Code");
        menu.performItemClick(null, row, row);
        // idleFor moves the looper clock a second ahead so posts delayed up to that long run
        // before the screen is used.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        click(app, R.id.find_event);
        // The empty-code alert is checked right after the click without waiting. The lowercase
        // code then gets "Nothing found", so codes are compared exactly as typed.
        assertEquals("Please enter code", alert());
        type(app, R.id.enter_code, "dinner7");
        click(app, R.id.find_event);
        assertTrue(AppRun.waitFor(() -> "Nothing found".equals(alert())));
        type(app, R.id.enter_code, "DINNER7");
        click(app, R.id.find_event);
        assertTrue(AppRun.waitFor(() -> content(app) instanceof EventCardFragment && content(app).getView() != null
                && AppRun.texts(content(app).getView()).contains("Board Dinner")));
        // Back leaves the found card for the events list.
        app.onBackPressed();
        assertTrue(content(app) instanceof EventsListFragment);
    }

    @Test
    public void eventCardShowsTheEventAndSendsAGuestToSignUp() {
        MainActivity app = AppRun.launch();
        View card = openCard(app, "Brivivel Summit");
        // A guest sees the card's texts in this order, with Check In as the button label.
        assertEquals(Arrays.asList("Brivivel Summit", "Check In", "Harbour Hall", "1 Quay Street",
                "Two days of talks and workshops."), AppRun.texts(card));
        assertEquals("About Event", app.getSupportActionBar().getTitle().toString());
        ImageView map = (ImageView) card.findViewById(R.id.mapImageView);
        // Picasso hands its images over in batches, 200 ms apart on the looper clock
        assertTrue(AppRun.waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            return map.getDrawable() != null;
        }));
        // A guest tapping Check In is sent to the first signup step instead of checking in.
        card.findViewById(R.id.check_in_button).performClick();
        assertTrue(AppRun.waitFor(() -> content(app) instanceof SignupStep1Fragment));
    }

    @Test
    public void checkInDatesShowWhenCheckInOpensOrThatItClosed() {
        MainActivity app = AppRun.launch();
        View card = openCard(app, "Future Conference 2099");
        // A future event shows when check-in opens, and tapping Check In only alerts; only the
        // alert's opening words and the year are asserted, not the full date text.
        assertTrue(AppRun.texts(card).contains("Check in starts in Jan 1, 2099"));
        card.findViewById(R.id.check_in_button).performClick();
        assertTrue(alert().startsWith("This event opens for check in\non "));
        assertTrue(alert().contains("2099"));
        app.onBackPressed();

        card = openCard(app, "Spring Meetup 2014");
        // A past event shows that check-in is closed, and its button alerts instead of checking
        // in.
        assertTrue(AppRun.texts(card).contains("Check in is now closed"));
        card.findViewById(R.id.check_in_button).performClick();
        assertEquals("This event is now closed and\nno longer accepting check ins.", alert());
    }

    @Test
    public void protectedEventTakesItsPasswordThenANewBadgeChecksInAndOpensTheEvent() {
        MainActivity app = loggedIn("carol@example.com", "carol-pass");
        openCard(app, "Partner Workshop").findViewById(R.id.check_in_button).performClick();
        assertTrue(AppRun.waitFor(() -> app.findViewById(R.id.access_code) != null));
        // The access code is compared with its case: the lowercase one is refused with an alert,
        // and the exact one leads to the badges list.
        type(app, R.id.access_code, "owl2015");
        click(app, R.id.check_in);
        assertEquals("The password you entered is invalid, please try again.", alert());
        type(app, R.id.access_code, "OWL2015");
        click(app, R.id.check_in);

        assertTrue(AppRun.waitFor(() -> content(app) instanceof BadgesListFragment && content(app).getView() != null));
        click(app, R.id.add_button);
        assertTrue(AppRun.waitFor(() -> app.findViewById(R.id.name_edit_text) != null));
        type(app, R.id.name_edit_text, "Carol at Work");
        // Submitting the new-badge form adds the badge to the list, and it is then picked to check
        // in.
        shadowOf(app).clickMenuItem(R.id.submit);
        pickBadge(app, "Carol at Work");

        Intent event = nextActivity(app);
        assertEquals("ev-workshop", event.getStringExtra("eventId"));
        State.Attendee attendee = Server.getState().attendeeOf("acc-carol", "ev-workshop");
        assertTrue(attendee.checkedIn);
        // The server records the check-in with the new badge, whose name attribute is the text
        // typed into the form.
        assertEquals("Carol at Work", Server.getState().badges.get(attendee.badgeId).attrs.path("name").asText());

        // Starting MainActivity with the event's intent opens that event, whose menu then lists
        // the event's own features.
        MainActivity joined = AppRun.start(MainActivity.class, event);
        ListView menu = (ListView) joined.findViewById(R.id.menu_list_view);
        assertTrue(AppRun.waitFor(() -> rows(menu).containsAll(Arrays.asList("Agenda", "Hosts", "Partners", "Wiki"))));
    }

    @Test
    public void checkedInOpensTheEventAndAnEarlierAttendeeChecksInAgainWithItsBadge() {
        // The seeded attendee record is marked as not checked in before login, so the second part
        // of the test has a check-in to make.
        Server.getState().attendees.get("at-bob").checkedIn = false;
        MainActivity app = loggedIn("bob@example.com", "bob-pass");
        View card = openCard(app, "Partner Workshop");
        // On an event where the account is already checked in, the button reads Open event and
        // starts the event directly.
        assertTrue(AppRun.texts(card).contains("Open event"));
        card.findViewById(R.id.check_in_button).performClick();
        assertEquals("ev-workshop", nextActivity(app).getStringExtra("eventId"));

        // After logging in again, Check In on the event with the unchecked attendee record starts
        // the event straight away, without the badges list, and the server marks that record
        // checked in.
        app = loggedIn("bob@example.com", "bob-pass");
        card = openCard(app, "Brivivel Summit");
        assertTrue(AppRun.texts(card).contains("Check In"));
        card.findViewById(R.id.check_in_button).performClick();
        assertEquals("ev-summit", nextActivity(app).getStringExtra("eventId"));
        assertTrue(Server.getState().attendees.get("at-bob").checkedIn);
    }

    @Test
    public void refusedCheckInShowsTheServersError() {
        Server.getState().attendees.get("at-dave").checkedIn = false;
        // This login uses a social network id instead of a password. The server refuses the
        // check-in, the alert shows its status and message after "error: ", and the attendee stays
        // unchecked.
        MainActivity app = loggedIn(social -> social.login(SocialNetwork.facebook, "fb-3003"));
        openCard(app, "Brivivel Summit").findViewById(R.id.check_in_button).performClick();
        assertTrue(AppRun.waitFor(() -> "error: 403: banned from this event".equals(alert())));
        assertFalse(Server.getState().attendees.get("at-dave").checkedIn);
    }
}
