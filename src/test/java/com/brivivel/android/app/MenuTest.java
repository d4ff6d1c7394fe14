/*
 * Robolectric tests drive the app's left menu, its right-hand notification centre, the account and
 * event panels and the request-a-demo form against the server held in Server.getState(), which
 * tests seed before launching and read back afterwards. The static helpers start an event's
 * MainActivity, tap views and advance the main looper, read row texts from adapters, log in the
 * way the login screen does, and send JSON-RPC calls to the server's /social endpoint as another
 * user. A typical test launches with AppRun.launch or event(...), logs in if it needs to, clicks
 * menu rows by their text, then checks titles, fragment types, view visibility and server state.
 */
package com.brivivel.android.app;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.brivivel.android.app.activities.MainActivity;
import com.brivivel.android.app.activities.ModalEventActivity;
import com.brivivel.android.app.activities.base.BaseAppActivity;
import com.brivivel.android.app.fragments.AttendeeActivityFragment;
import com.brivivel.android.app.fragments.BadgesListFragment;
import com.brivivel.android.app.fragments.EventCodeFragment;
import com.brivivel.android.app.fragments.PostDetailsFragment;
import com.brivivel.android.app.fragments.settings.AppSettingsFragment;
import com.brivivel.android.app.model.features.base.Feature;
import com.brivivel.android.app.model.features.fake.AttendeeFeature;
import com.brivivel.android.app.model.features.fake.PeopleFeature;
import com.brivivel.android.app.providers.ReactiveDataFacade;
import com.brivivel.android.app.providers.SocialProvider;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;
import stubserver.Server;
import stubserver.State;

import static com.brivivel.android.app.AppRun.alert;
import static com.brivivel.android.app.AppRun.content;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MenuTest {

    @Rule
    public final AppRun.StandIn standIn = new AppRun.StandIn();

    // ---- helpers (PushTest uses them too) ----

    /** MainActivity of one event, started as the menu's event rows start it. */
    static MainActivity event(String eventId) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class);
        // The app id comes from the R.string.builder_app_id resource, so the started activity is
        // bound to that app and to the given event; for example, event("ev-summit") opens the
        // Brivivel Summit screens.
        BaseAppActivity.putArgs(intent, RuntimeEnvironment.getApplication().getString(R.string.builder_app_id), eventId);
        return AppRun.start(MainActivity.class, intent);
    }

    /** Taps a view, then lets the left menu's delayed switch (250 ms) run. */
    static void tap(View v) {
        v.performClick();
        // Advancing the paused main looper by 300 ms moves past the 250 ms delay, so the posted
        // switch runs before the caller asserts. Without it, the new fragment would not be in
        // place yet.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        AppRun.settle(300);
    }

    static ListView menu(MainActivity a) {
        // The cast requires the layout to keep menu_list_view as a ListView.
        return (ListView) a.findViewById(R.id.menu_list_view);
    }

    /** The texts of each row of a list's adapter. */
    static List<String> rows(ListView list) {
        List<String> rows = new ArrayList<>();
        ListAdapter adapter = list.getAdapter();
        // A null adapter gives an empty list instead of throwing. Each row view is built fresh,
        // with no convertView, so recycled views never mix into the result.
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            // A row's texts are joined with single spaces, so an event row with its button reads
            // "Brivivel Summit Check out". Callers must match that whole joined string.
            rows.add(String.join(" ", AppRun.texts(adapter.getView(i, null, list))));
        }
        return rows;
    }

    /** Clicks the menu row showing the text, once it shows. */
    static void clickRow(MainActivity a, String text) {
        ListView menu = menu(a);
        // Rows arrive asynchronously, so this waits for the text and fails the test if it never
        // appears.
        assertTrue(AppRun.waitFor(() -> rows(menu).contains(text)));
        // indexOf takes the first row whose joined text matches exactly.
        int pos = rows(menu).indexOf(text);
        menu.performItemClick(menu.getAdapter().getView(pos, null, menu), pos, menu.getItemIdAtPosition(pos));
        // Tapping the list adds nothing by itself; it is here for the looper idle and settle that
        // let the delayed screen switch run.
        tap(menu);
    }

    /** Logs in as the login screen does: the session, then profile, attendee, badges and events. */
    static void login(MainActivity a, String email, String password) {
        // The provider and facade are private fields on the activity and on the fragment in
        // left_menu_frame, so they are read by reflection. Renaming either field breaks this
        // helper.
        SocialProvider social = ReflectionHelpers.getField(a, "mSocialProvider");
        // Blocking on the first emission makes the profile, attendee, badge and event refreshes
        // below start only after login has answered.
        social.login(email, password).toBlocking().first();
        ReactiveDataFacade data = ReflectionHelpers.getField(
                a.getSupportFragmentManager().findFragmentById(R.id.left_menu_frame), "mReactiveDataFacade");
        data.updateProfile();
        data.updateMyAttendee();
        data.updateMyBadges();
        data.updateEventTuplesList();
        // The create-account panel turning GONE is the sign that the menu has taken in the login.
        // The test fails if it never does.
        assertTrue(AppRun.waitFor(() -> a.findViewById(R.id.create_account_panel).getVisibility() == View.GONE));
    }

    /** A social call to the stand-in as another user's app makes it; returns its result. */
    static JsonNode rpc(String session, String eventId, String method, Object... params) throws Exception {
        ObjectMapper mapper = new ObjectMapper();
        // Builds a JSON-RPC 2.0 request with a fixed id of 1; the varargs become the params array.
        // For example, rpc(s, "ev-summit", "replyTo", post, "Loved it too") sends params [post,
        // "Loved it too"].
        ObjectNode body = mapper.createObjectNode().put("jsonrpc", "2.0").put("id", 1).put("method", method);
        body.set("params", mapper.valueToTree(params));
        // The server's base address comes from the brivivel.server system property. A missing
        // property makes the URL "null/social", and opening it then fails.
        HttpURLConnection c = (HttpURLConnection) new URL(System.getProperty("brivivel.server") + "/social").openConnection();
        c.setDoOutput(true);
        // The API key and app id are taken from the server's own state, so the call is
        // authenticated exactly as the app expects.
        c.setRequestProperty("X-Api-Key", Server.getState().apiKey);
        c.setRequestProperty("X-App-Id", Server.getState().appId);
        // The session and event headers are sent only when given. session() passes null for both,
        // because login needs neither.
        if (session != null) {
            c.setRequestProperty("X-Session", session);
        }
        if (eventId != null) {
            c.setRequestProperty("X-Event-Id", eventId);
        }
        try (OutputStream out = c.getOutputStream()) {
            mapper.writeValue(out, body);
        }
        // path("result") yields a missing node instead of null when there is no result, so callers
        // can chain path(...) without a null check.
        return mapper.readTree(c.getInputStream()).path("result");
    }

    static String session(String email, String password) throws Exception {
        // Logs in over RPC and returns result.session as text, ready to pass as the session
        // argument of later rpc calls.
        return rpc(null, null, "login", email, password).path("session").asText();
    }

    /** The id of the seeded timeline item with this attribute value. */
    static String contentId(String attr) {
        for (State.Content c : Server.getState().contents.values()) {
            // The match is on a substring of the whole attrs JSON text, so any key or value
            // containing attr matches. The first hit in the map's iteration order wins.
            if (c.attrs.toString().contains(attr)) {
                return c.id;
            }
        }
        // Throwing AssertionError with the searched text fails the test and names the missing
        // item.
        throw new AssertionError(attr);
    }

    static String title(BaseAppActivity a) {
        // String.valueOf turns a null title into "null" instead of throwing, so assertEquals
        // reports the mismatch.
        return String.valueOf(a.getSupportActionBar().getTitle());
    }

    // ---- tests ----

    @Test
    public void menuFeaturesOpenTheirScreens() {
        MainActivity app = AppRun.launch();
        clickRow(app, "Badges");
        // content is AppRun's accessor for the fragment currently shown in the main content area.
        assertTrue(content(app) instanceof BadgesListFragment);

        MainActivity event = event("ev-summit");
        clickRow(event, "Schedule");
        ListView menu = menu(event);
        // Row 0 is the section header, not a feature. Headers are skipped below because only
        // Feature items are clicked.
        assertEquals("EVENT MENU", rows(menu).get(0));
        int features = 0;
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            if (menu.getAdapter().getItem(i) instanceof Feature) {
                // Each feature is clicked in turn in the same activity, so every click switches
                // away from the previous feature's screen.
                menu.performItemClick(menu.getAdapter().getView(i, null, menu), i, i);
                tap(menu);
                Feature f = (Feature) menu.getAdapter().getItem(i);
                // Attendee and People features both title their screen "People". Every other
                // feature's title must equal its name field.
                assertEquals(f instanceof AttendeeFeature || f instanceof PeopleFeature ? "People" : f.name, title(event));
                features++;
            }
        }
        // Timeline and People come first, then the event's 11 features
        assertEquals(13, features);
    }

    @Test
    public void panelsFollowLoginAndEventState() {
        MainActivity app = AppRun.launch();
        // Before login, the app menu offers account creation and hides account settings.
        assertEquals(View.VISIBLE, app.findViewById(R.id.create_account_panel).getVisibility());
        assertEquals(View.GONE, app.findViewById(R.id.account_settings_container).getVisibility());
        login(app, "alice@example.com", "alice-pass");
        assertEquals(View.VISIBLE, app.findViewById(R.id.account_settings_container).getVisibility());
        // After login, the app-level menu shows account settings but not the profile panel. The
        // profile panel belongs to the event menu.
        assertEquals(View.GONE, app.findViewById(R.id.profile_container).getVisibility());

        MainActivity event = event("ev-summit");
        TextView name = (TextView) event.findViewById(R.id.badge_name_text_view);
        // The badge name loads asynchronously after the event screen starts, so this waits for
        // Alice's name before checking the company and panels.
        assertTrue(AppRun.waitFor(() -> "Alice Example".equals(name.getText().toString())));
        assertEquals("Acme Widgets", ((TextView) event.findViewById(R.id.badge_company_text_view)).getText().toString());
        assertEquals(View.VISIBLE, event.findViewById(R.id.profile_container).getVisibility());
        assertEquals(View.VISIBLE, event.findViewById(R.id.back_to_events_list_container).getVisibility());
        assertEquals(View.GONE, event.findViewById(R.id.create_account_panel).getVisibility());
        assertEquals(View.GONE, event.findViewById(R.id.account_settings_container).getVisibility());

        tap(event.findViewById(R.id.profile_container));
        assertTrue(AppRun.waitFor(() -> content(event) instanceof AttendeeActivityFragment));
        tap(event.findViewById(R.id.back_to_events_list_container));
        // The back-to-events panel finishes the event activity, leaving the app screen beneath it.
        assertTrue(event.isFinishing());
    }

    @Test
    public void appMenuListsCheckedInEventsOpensOneAndChecksOut() throws Exception {
        MainActivity app = AppRun.launch();
        login(app, "alice@example.com", "alice-pass");
        // The row text includes the Check out button label because rows() joins all texts in the
        // row.
        clickRow(app, "Brivivel Summit Check out");
        // The app menu has two sections: MAIN MENU with Events and Badges, and YOUR EVENTS listing
        // each event the user is checked in to.
        assertEquals(Arrays.asList("MAIN MENU", "Events", "Badges", "YOUR EVENTS", "Brivivel Summit Check out"), rows(menu(app)));
        // Robolectric only records the intent, so the event activity is requested but not started
        // here.
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("ev-summit", next.getStringExtra(BaseAppActivity.EVENT_ID));

        ListView menu = menu(app);
        // Index 4 is the Brivivel Summit row in the list asserted above. A new row above it would
        // move it.
        menu.getAdapter().getView(4, null, menu).findViewById(R.id.checkout).performClick();
        assertEquals("Are you sure you want to check-out of Brivivel Summit?", alert());
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Going from five rows to three means both the YOUR EVENTS header and its only event row
        // are removed once no event is left.
        assertTrue(AppRun.waitFor(() -> rows(menu).size() == 3));
        // The check-out must also reach the server's attendee record, not just the menu.
        assertFalse(Server.getState().attendees.get("at-alice").checkedIn);
    }

    @Test
    public void notificationCentreListsMarksNewOpensAndClears() throws Exception {
        String post = contentId("Great keynote this morning!");
        // Carol's reply is sent over RPC before Alice logs in, so Alice's notification centre has
        // a story to fetch when it loads.
        rpc(session("carol@example.com", "carol-pass"), "ev-summit", "replyTo", post, "Loved it too");
        login(AppRun.launch(), "alice@example.com", "alice-pass");
        MainActivity app = event("ev-summit");
        StickyListHeadersListView list = (StickyListHeadersListView) app.findViewById(R.id.right_menu_frame).findViewById(R.id.list);
        // The sticky-header view wraps a plain ListView. rows() reads that inner list because it
        // needs a ListView.
        ListView rows = list.getWrappedList();
        assertTrue(AppRun.waitFor(() -> rows(rows).size() > 0 && rows(rows).get(0).startsWith("Carol Camera commented your post")));
        // New notifications raise mHasNewNotifications; it is read by reflection because it has no
        // getter.
        assertTrue(ReflectionHelpers.<Boolean>getField(app, "mHasNewNotifications"));

        // The toggle returns true when it opens the centre, and opening it clears the
        // new-notifications flag.
        assertTrue(app.toogleNotificationCenter());
        assertFalse(ReflectionHelpers.<Boolean>getField(app, "mHasNewNotifications"));

        rows.performItemClick(rows.getAdapter().getView(0, null, rows), 0, 0);
        Intent open = shadowOf(app).getNextStartedActivity();
        // The row click only records an intent for ModalEventActivity, so the test starts that
        // activity itself with the same intent.
        ModalEventActivity modal = AppRun.start(ModalEventActivity.class, open);
        assertTrue(AppRun.waitFor(() -> content(modal) instanceof PostDetailsFragment
                && AppRun.texts(content(modal).getView()).contains("Great keynote this morning!")));

        View header = list.getAdapter().getHeaderView(0, null, list);
        // Headers come from the sticky adapter, one per event. Here the only event is the summit.
        assertEquals("Brivivel Summit", ((TextView) header.findViewById(R.id.event_name)).getText().toString());
        header.findViewById(R.id.clear).performClick();
        // The clear button in the event header empties the adapter, and the centre then shows its
        // empty text.
        assertEquals(0, list.getAdapter().getCount());
        assertEquals(View.VISIBLE, app.findViewById(R.id.right_menu_frame).findViewById(R.id.empty_text).getVisibility());
    }

    @Test
    public void aStoryRowReusedForAnAnnouncementBeforeItsAvatarLoadsKeepsTheAlertIcon() throws Exception {
        ByteArrayOutputStream photo = new ByteArrayOutputStream();
        // A 40x40 PNG is encoded in memory and stored as Carol's photo, and her badge icon is
        // pointed at the server's photos path. This gives the story row a real avatar to load.
        Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, photo);
        Server.getState().photos.put("carol", photo.toByteArray());
        Server.getState().badges.get("b-carol").attrs.put("icon", System.getProperty("brivivel.server") + "/photos/carol.jpg");
        rpc(session("carol@example.com", "carol-pass"), "ev-summit", "replyTo", contentId("Great keynote this morning!"), "Loved it too");
        // The reply creates a story notification and the announcement creates an alert
        // notification, so the centre holds both kinds of row.
        Server.getState().announce("ev-summit", "Keynote moved to Hall A");
        login(AppRun.launch(), "alice@example.com", "alice-pass");
        MainActivity app = event("ev-summit");
        StickyListHeadersListView list = (StickyListHeadersListView) app.findViewById(R.id.right_menu_frame).findViewById(R.id.list);
        assertTrue(AppRun.waitFor(() -> rows(list.getWrappedList()).toString().contains("Keynote moved to Hall A")));
        int story = -1;
        int announcement = -1;
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            String texts = AppRun.texts(list.getAdapter().getView(i, null, list.getWrappedList())).toString();
            // Each search keeps its previous index when a row does not match, so the last matching
            // row's position is kept.
            story = texts.contains("Carol Camera commented your post") ? i : story;
            announcement = texts.contains("Keynote moved to Hall A") ? i : announcement;
        }
        View row = list.getAdapter().getView(story, null, list.getWrappedList());
        // Passing the story row as convertView rebinds that same view as the announcement row, as
        // the list does when it recycles a row that scrolls off.
        list.getAdapter().getView(announcement, row, list.getWrappedList());
        // the row comes on screen, where its avatar would load
        ((ViewGroup) app.findViewById(android.R.id.content)).addView(row, 200, 100);
        // Ten rounds of 100 ms give one second of looper time, with settling between rounds, for
        // the avatar request started for the story to finish.
        for (int i = 0; i < 10; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            AppRun.settle(100);
        }
        ImageView icon = (ImageView) row.findViewById(R.id.main_icon);
        // Even after the avatar has had time to arrive, the recycled row must still show the
        // announcement's ic_alert drawable.
        assertEquals(R.drawable.ic_alert, shadowOf(icon.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void notificationCentreFillsOnLoginWithOneHeaderPerEvent() {
        // Both announcements are added before launch, so Bob's first fetch after login brings
        // notifications for two events.
        Server.getState().announce("ev-workshop", "Bring your laptop");
        Server.getState().announce("ev-summit", "Keynote moved to Hall A");
        MainActivity app = AppRun.launch();
        StickyListHeadersListView list = (StickyListHeadersListView) app.findViewById(R.id.right_menu_frame).findViewById(R.id.list);
        login(app, "bob@example.com", "bob-pass");
        assertTrue(AppRun.waitFor(() -> rows(list.getWrappedList()).toString().contains("Bring your laptop")));
        // Headers are expected in this order, the summit first, whatever order the announcements
        // were made in.
        assertTrue(AppRun.waitFor(() -> headers(list).equals(Arrays.asList("Brivivel Summit", "Partner Workshop"))));
    }

    /** The event names of the centre's headers, top to bottom. */
    private static List<String> headers(StickyListHeadersListView list) {
        List<String> headers = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // A header is counted at the first row and wherever the header id changes from the row
            // before. For example, ids [7, 7, 9] give headers at rows 0 and 2; the same event
            // split across non-adjacent runs would be listed twice.
            if (i == 0 || list.getAdapter().getHeaderId(i) != list.getAdapter().getHeaderId(i - 1)) {
                headers.add(((TextView) list.getAdapter().getHeaderView(i, null, list).findViewById(R.id.event_name)).getText().toString());
            }
        }
        return headers;
    }

    @Test
    public void poweredByOpensRequestADemoWhichNeedsANameAndSends() {
        MainActivity app = AppRun.launch();
        // The powered-by panel is shown only once the settings that allow it have loaded, so the
        // test waits for it.
        assertTrue(AppRun.waitFor(() -> app.findViewById(R.id.powered_by_brivivel_container).getVisibility() == View.VISIBLE));
        tap(app.findViewById(R.id.powered_by_brivivel_container));
        assertEquals("Powered by Brivivel", title(app));
        tap(app.findViewById(R.id.request_demo_button));
        // The request-a-demo button opens a screen titled "About this App", which holds the demo
        // form.
        assertEquals("About this App", title(app));

        ((EditText) app.findViewById(R.id.email_edit_text)).setText("zoe@example.com");
        tap(app.findViewById(R.id.submit_button));
        // With an email but no name, the form asks for the name and nothing is sent.
        assertEquals("Please enter your name.", alert());
        ((EditText) app.findViewById(R.id.name_edit_text)).setText("Zoe");
        ((EditText) app.findViewById(R.id.email_edit_text)).setText("");
        tap(app.findViewById(R.id.submit_button));
        // With a name but no email, the form asks for the email. Together with the check above,
        // this shows each field is required on its own.
        assertEquals("Please enter email.", alert());
        ((EditText) app.findViewById(R.id.email_edit_text)).setText("zoe@example.com");
        // The final submit uses a plain click; the test then waits for the success panel instead
        // of idling a fixed time.
        app.findViewById(R.id.submit_button).performClick();
        assertTrue(AppRun.waitFor(() -> app.findViewById(R.id.success_container).getVisibility() == View.VISIBLE));
        assertEquals(View.GONE, app.findViewById(R.id.form_container).getVisibility());
        // The server records exactly one request: the name, the email and two empty fields the
        // form leaves blank.
        assertEquals("[[\"Zoe\",\"zoe@example.com\",\"\",\"\"]]", Server.getState().getDemoRequests().toString());
    }

    @Test
    public void accountSettingsOpenAppSettings() {
        MainActivity app = AppRun.launch();
        login(app, "alice@example.com", "alice-pass");
        tap(app.findViewById(R.id.account_settings_container));
        // Tapping the logged-in account settings panel swaps in AppSettingsFragment at once,
        // within tap's idle.
        assertTrue(content(app) instanceof AppSettingsFragment);
        assertEquals("Settings", title(app));
        // The Linked accounts entry appears only after the settings fragment has filled its view,
        // so the test waits for it.
        assertTrue(AppRun.waitFor(() -> AppRun.texts(content(app).getView()).contains("Linked accounts")));
    }

    // ---- rules ----

    @Test
    public void hiddenEventAddsEventCodeRowAndHiddenPoweredByGoes() {
        ((ObjectNode) Server.getState().events.get("ev-workshop").card).put("visibility", "hidden");
        ((ObjectNode) Server.getState().commonSettings).put("showPoweredBy", false);
        // The server edits above happen before launch, so the first config the app reads already
        // has the hidden workshop and showPoweredBy set to false.
        MainActivity app = AppRun.launch();
        clickRow(app, "Event Code");
        // A hidden event adds an Event Code row between Events and Badges. That row opens
        // EventCodeFragment.
        assertEquals(Arrays.asList("MAIN MENU", "Events", "Event Code", "Badges"), rows(menu(app)));
        assertTrue(content(app) instanceof EventCodeFragment);
        assertEquals(View.GONE, app.findViewById(R.id.powered_by_brivivel_container).getVisibility());
    }

    @Test
    public void webViewFeatureWithoutPageAlerts() {
        // Removing the webview key from every summit feature leaves the Tickets feature with no
        // page to show.
        for (JsonNode f : Server.getState().events.get("ev-summit").config.path("features")) {
            ((ObjectNode) f).remove("webview");
        }
        MainActivity event = event("ev-summit");
        clickRow(event, "Tickets");
        // Opening a web-view feature without a page shows an alert instead of a screen.
        assertEquals("WebView is empty!", alert());
    }
}
