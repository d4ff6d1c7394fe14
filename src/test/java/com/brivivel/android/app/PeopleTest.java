/*
 * These Robolectric tests cover the people side of an event: the attendee list, an attendee's
 * profile and activity, LinkedIn actions, one-to-one chat, and the user's own badge settings. The
 * helpers are imported statically from AccountsTest and all act on its shared static activity
 * field, which setUp points at the summit's MainActivity after Alice logs in. Most tests reach a
 * profile through openProfile and then wait with until() for data that loads asynchronously.
 */
package com.brivivel.android.app;

import android.app.AlertDialog;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.androidsocialnetworks.lib.SocialNetworkManager;
import com.brivivel.android.app.activities.MainActivity;
import com.brivivel.android.app.fragments.AttendeeActivityFragment;
import com.brivivel.android.app.fragments.AttendeeFragment;
import com.brivivel.android.app.fragments.ChatFragment;
import com.brivivel.android.app.fragments.settings.EventBadgeSettings;
import com.brivivel.android.app.utils.rx.SocialManagerUtils;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;

import stubserver.State;

import static com.brivivel.android.app.AccountsTest.activity;
import static com.brivivel.android.app.AccountsTest.click;
import static com.brivivel.android.app.AccountsTest.clickRow;
import static com.brivivel.android.app.AccountsTest.content;
import static com.brivivel.android.app.AccountsTest.logIn;
import static com.brivivel.android.app.AccountsTest.server;
import static com.brivivel.android.app.AccountsTest.show;
import static com.brivivel.android.app.AccountsTest.text;
import static com.brivivel.android.app.AccountsTest.until;
import static com.brivivel.android.app.AccountsTest.visible;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PeopleTest {

    @Rule
    public final AppRun.StandIn standIn = new AppRun.StandIn();

    @Before
    public void setUp() throws Exception {
        // This assigns AccountsTest's static activity field, so logIn and clickRow below act on
        // the launched activity.
        activity = AppRun.launch();
        // alice is checked in to the Brivivel Summit: she opens it from her events in the menu
        logIn("alice@example.com", "alice-pass");
        clickRow(R.id.menu_list_view, "Brivivel Summit");
        // The menu click only records the intent, so the event activity is started here.
        // Reassigning activity moves every helper onto the event screen.
        activity = AppRun.start(MainActivity.class, shadowOf(activity).getNextStartedActivity());
    }

    static ListView list(int id) {
        // The view is looked up in whichever activity the shared field holds now.
        return (ListView) activity.findViewById(id);
    }

    static void openProfile(String name) {
        // A profile is reached through the Attendees menu row. Each step waits for its fragment
        // before the next click.
        clickRow(R.id.menu_list_view, "Attendees");
        show(AttendeeFragment.class);
        clickRow(R.id.list, name);
        show(AttendeeActivityFragment.class);
    }

    @Test
    public void peopleListShowsTheEventsAttendees() {
        clickRow(R.id.menu_list_view, "Attendees");
        show(AttendeeFragment.class);
        // The list fills asynchronously, so the test waits until all three attendees are present.
        assertTrue(until(() -> AppRun.texts(list(R.id.list)).containsAll(Arrays.asList("Alice Example", "Bob Builder", "Carol Camera"))));
        assertFalse(AppRun.texts(list(R.id.list)).contains("Dave Spam")); // banned
    }

    @Test
    public void profileShowsTheAttendeesBadgeAndActivity() {
        openProfile("Bob Builder");
        // The profile's activity list loads after the profile opens. Once Bob's own post shows,
        // his company and activity entries are checked too.
        assertTrue(until(() -> AppRun.texts(list(R.id.list)).contains("Anyone up for lunch at the Quay Cafe?")));
        assertTrue(AppRun.texts(list(R.id.list)).containsAll(Arrays.asList("Globex", "Bob Builder commented a post", "Bob Builder liked a post")));
    }

    @Test
    public void connectOnLinkedInWhereTheAttendeeHasIt() {
        openProfile("Bob Builder");
        View linkedIn = activity.findViewById(R.id.linked_in_button);
        // The button shows Connect once the profile knows Bob has LinkedIn. Bob has no Twitter, so
        // its button stays hidden.
        assertTrue(until(() -> AppRun.texts(linkedIn).contains("Connect")));
        assertEquals(View.GONE, activity.findViewById(R.id.twitter_button).getVisibility());
        linkedIn.performClick();
        // Item 1 of the LinkedIn dialog is the connect choice; item 0 opens the profile, as the
        // next test shows.
        ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 1, 1);
        // Settling lets the confirmation dialog open before it is read.
        AppRun.settle(100);
        AlertDialog question = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Do you want to Connect Bob Builder", shadowOf(question).getMessage().toString());
        question.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // the request reaches the network (the button then offers Connect again: each request ends the network session)
        SocialNetworkManager networks = ReflectionHelpers.getField(content(), "mSocialNetworkManager");
        // The test waits until the LinkedIn network reports li-2002 as a friend, which shows the
        // connect request reached it.
        assertTrue(until(() -> SocialManagerUtils.checkFriendObservable(networks.getLinkedInSocialNetwork(), "li-2002").toBlocking().first()));
    }

    @Test
    public void showProfileOpensTheAttendeesLinkedInPage() {
        openProfile("Bob Builder");
        View linkedIn = activity.findViewById(R.id.linked_in_button);
        assertTrue(until(() -> AppRun.texts(linkedIn).contains("Connect")));
        linkedIn.performClick();
        // Item 0 starts a view intent for Bob's LinkedIn page instead of asking a question.
        ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 0, 0);
        assertEquals("https://www.linkedin.com/in/bob-builder", shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void chatMessageReachesTheServerAndAReplyShowsAfterRefresh() throws Exception {
        openProfile("Bob Builder");
        assertTrue(until(() -> visible(R.id.send_message_button)));
        click(R.id.send_message_button);
        show(ChatFragment.class);
        // The chat first loads the existing messages between the two badges from the server.
        assertTrue(until(() -> AppRun.texts(list(R.id.listView)).contains("Hi Alice, coffee later?")));
        ((EditText) activity.findViewById(R.id.messageEditText)).setText("See you at 3");
        click(R.id.send);
        // oldest at the top, the newest (just sent) at the bottom next to the input
        assertTrue(until(() -> AppRun.texts(list(R.id.listView)).equals(Arrays.asList("Hi Alice, coffee later?", "Sure, 3pm at the cafe.", "See you at 3"))));
        // The newest message in the server's list is taken to be the one just sent.
        State.Message sent = server().messages.get(server().messages.size() - 1);
        // The message goes from Alice's badge to Bob's badge with the typed text.
        assertEquals(Arrays.asList("b-alice", "b-bob", "See you at 3"), Arrays.asList(sent.fromBadgeId, sent.toBadgeId, sent.text));

        // Bob's reply is sent over RPC as Bob, so it reaches the server without the app knowing.
        MenuTest.rpc(MenuTest.session("bob@example.com", "bob-pass"), "ev-summit", "chatSend", "b-bob", "b-alice", "Great, bring a friend");
        SwipeRefreshLayout swipe = (SwipeRefreshLayout) activity.findViewById(R.id.swipe_layout);
        // The reply shows only after a pull-to-refresh, which AppRun.pull performs on the swipe
        // layout.
        AppRun.pull(swipe);
        assertTrue(until(() -> AppRun.texts(list(R.id.listView)).contains("Great, bring a friend")));
    }

    @Test
    public void clearedChatStaysClearedWhenOpenedAgain() {
        openProfile("Bob Builder");
        assertTrue(until(() -> visible(R.id.send_message_button)));
        click(R.id.send_message_button);
        show(ChatFragment.class);
        // Both existing messages must be loaded before clearing, or the clear could act on an
        // empty list.
        assertTrue(until(() -> list(R.id.listView).getCount() == 2));
        assertTrue(shadowOf(activity).clickMenuItem(R.id.chat_clear));
        activity.onBackPressed();
        show(AttendeeActivityFragment.class);
        // the reopened profile listens for the chat button once the attendee has loaded again
        assertTrue(until(() -> shadowOf(activity.findViewById(R.id.send_message_button)).getOnClickListener() != null));
        click(R.id.send_message_button);
        show(ChatFragment.class);
        // Settling a full second gives any reload time to happen, so an empty list here means the
        // clear really stuck.
        AppRun.settle(1000);
        assertEquals(0, list(R.id.listView).getCount());
    }

    @Test
    public void ownProfileOpensBadgeSettings() {
        assertTrue(until(() -> visible(R.id.profile_container)));
        click(R.id.profile_container);
        show(AttendeeActivityFragment.class);
        assertTrue(until(() -> "Alice Example".equals(text(R.id.name_text_view))));
        // On the user's own profile there is no send-message button.
        assertFalse(visible(R.id.send_message_button));
        // The menu item with id 1 appears once the own profile has loaded, and clicking it opens
        // the event badge settings.
        assertTrue(until(() -> shadowOf(activity).clickMenuItem(1)));
        show(EventBadgeSettings.class);
        // The settings form is filled from Alice's badge, so the company field shows her company.
        assertTrue(until(() -> "Acme Widgets".equals(text(R.id.company_edit_text))));
    }
}
