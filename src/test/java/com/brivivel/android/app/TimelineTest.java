/*
 * Robolectric tests of the event timeline, run end to end against an in-process HTTP server whose
 * State they also read directly to check what reached it. Each test calls openSummit to start the
 * app, log in if an email is given, and open the ev-summit timeline once a known post is on
 * screen. Tests then find rows by their visible text with index and row, tap views, and poll with
 * AppRun.waitFor until the app or the server catches up. rpc stands in for a second device: it
 * sends JSON-RPC calls to the server's /social endpoint, so new posts arrive the way another
 * attendee's would. The assertions rely on the server's seeded content, such as the keynote post,
 * the lunch post, a poll, a photo group and the recent-items carousels.
 */
package com.brivivel.android.app;

import android.app.Dialog;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.brivivel.android.app.activities.MainActivity;
import com.brivivel.android.app.activities.base.BaseAppActivity;
import com.brivivel.android.app.fragments.AttendeeFragment;
import com.brivivel.android.app.fragments.LoginFragment;
import com.brivivel.android.app.fragments.profile.SignupStep1Fragment;
import com.brivivel.android.app.providers.SocialProvider;
import com.brivivel.android.app.widget.QuickPollButton;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;

import stubserver.Server;
import stubserver.State;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TimelineTest {

    @Rule
    public final AppRun.StandIn standIn = new AppRun.StandIn();

    // ---- helpers ----

    /** The app started, logged in as the given account (null = logged out), showing ev-summit's timeline. */
    static MainActivity openSummit(String email, String password) {
        // The keynote post is the default marker that the timeline has loaded; a test that pushes
        // it off the first page passes a different text.
        return openSummit(email, password, "Great keynote this morning!");
    }

    static MainActivity openSummit(String email, String password, String shown) {
        MainActivity start = AppRun.launch();
        // A null email skips login entirely, so the timeline opens for a logged-out visitor.
        if (email != null) {
            LoginFragment login = LoginFragment.newInstance();
            start.switchContent(login);
            // Lets the login fragment's start-up run before its private social provider is read by
            // reflection.
            AppRun.settle(300);
            SocialProvider social = ReflectionHelpers.getField(login, "mSocialProvider");
            // Blocks until the login observable finishes; single() throws if it errors or emits no
            // item or more than one, so a failed login fails the test here.
            social.login(email, password).toBlocking().single();
        }
        // The returned activity is this second one, started with the app id and event id in its
        // extras; the launch activity only hosted the login.
        Intent intent = new Intent(start, MainActivity.class);
        BaseAppActivity.putArgs(intent, start.getString(R.string.builder_app_id), "ev-summit");
        MainActivity activity = AppRun.start(MainActivity.class, intent);
        // The result of waitFor is asserted, so a timeline that never shows the marker fails here
        // rather than later in the test body.
        assertTrue(AppRun.waitFor(() -> index(list(activity), shown) > 0));
        return activity;
    }

    static ListView list(MainActivity activity) {
        return (ListView) activity.findViewById(R.id.list);
    }

    /** The list position of the first row showing the text, or -1. */
    static int index(ListView list, String text) {
        // getView gets a null convertView, so a fresh row is built for every position, including
        // rows that are scrolled off screen.
        for (int i = 0; i < list.getCount(); i++) {
            // texts is a collection, so this matches a whole text shown in the row, not a
            // substring of one.
            if (AppRun.texts(list.getAdapter().getView(i, null, list)).contains(text)) {
                return i;
            }
        }
        return -1;
    }

    /** Scrolls the row showing the text onto the screen and returns it. */
    static View row(ListView list, String text) {
        int i = index(list, text);
        assertTrue(text, i >= 0);
        // setSelection only requests the scroll; layout happens later, so the wait polls until the
        // position is inside the visible range.
        list.setSelection(i);
        assertTrue(AppRun.waitFor(() -> list.getFirstVisiblePosition() <= i && i <= list.getLastVisiblePosition()));
        // Children are counted from the first visible position: with the first visible row at 3
        // and i = 5, the row is child 2.
        return list.getChildAt(i - list.getFirstVisiblePosition());
    }

    static void pullToRefresh(MainActivity activity) {
        AppRun.pull((SwipeRefreshLayout) activity.findViewById(R.id.swipe_layout));
    }

    /** Picks the item with the title in the popup menu on screen. */
    static void pickMenuItem(String title) {
        // Robolectric tracks the latest popup window; its menu items sit in a ListView somewhere
        // inside the content view.
        ListView items = find(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView(), ListView.class);
        int i = index(items, title);
        assertTrue(title, i >= 0);
        // Passing i as both position and id fires the menu's item listener as a real tap would.
        items.performItemClick(items.getAdapter().getView(i, null, items), i, i);
        AppRun.settle(300);
    }

    /**
     * Depth-first search: the view itself is checked first, then each child in order, and the
     * first match wins; for a view that is not a ViewGroup the loop never runs.
     */
    static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    static String alertText() {
        // Null when no dialog was made or the latest one is no longer showing; only the most
        // recent dialog is looked at.
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog == null || !dialog.isShowing() ? null
                : ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    /** A call to the stand-in's social API in ev-summit, as another attendee's device makes it. */
    static JsonNode rpc(String session, String method, Object... params) throws IOException {
        // getProperty has no default here, so brivivel.server must be set; without it the URL
        // starts with "null" and the constructor throws.
        HttpURLConnection c = (HttpURLConnection) new URL(System.getProperty("brivivel.server") + "/social").openConnection();
        c.setDoOutput(true);
        c.setRequestProperty("X-Api-Key", "stub-api-key");
        c.setRequestProperty("X-App-Id", "stub-app");
        // The event header ties the call to ev-summit, the same event that openSummit opens.
        c.setRequestProperty("X-Event-Id", "ev-summit");
        // With no session the call is anonymous, which is how the login call itself is made.
        if (session != null) {
            c.setRequestProperty("X-Session", session);
        }
        // Fixed id 1; the varargs become the positional params array, so login with an email and a
        // password sends params [email, password].
        ObjectNode body = State.object().put("jsonrpc", "2.0").put("id", 1).put("method", method);
        body.set("params", State.JSON.valueToTree(params));
        try (OutputStream out = c.getOutputStream()) {
            out.write(State.JSON.writeValueAsBytes(body));
        }
        // getInputStream throws on an HTTP error status; path never returns null, so a reply
        // without a result gives a missing node whose asText is empty.
        return State.JSON.readTree(c.getInputStream()).path("result");
    }

    static String bobPosts(String text) throws IOException {
        // Logs in again on every call, so each post is made with a new session.
        String session = rpc(null, "login", "bob@example.com", "bob-pass").path("session").asText();
        return rpc(session, "timelineCreatePost", text).path(0).asText();
    }

    /** The server's content whose text attribute (post text, photo title, poll question) is the given one. */
    static State.Content content(String text) {
        // Reads the server's live objects rather than going through the API, so the tests can
        // check exactly what was stored. asText(null) makes an absent attribute null, so it never
        // matches; get() throws when nothing matches, and with duplicate texts the first in the
        // map's order wins.
        return Server.getState().contents.values().stream()
                .filter(c -> text.equals(c.attrs.path("text").asText(null)) || text.equals(c.attrs.path("title").asText(null))
                        || text.equals(c.attrs.path("question").asText(null)))
                .findFirst().get();
    }

    // ---- tests ----

    @Test
    public void timelineShowsContentNewestFirstAndAnotherAttendeesPostOnPull() throws Exception {
        MainActivity activity = openSummit("alice@example.com", "alice-pass");
        ListView list = list(activity);
        assertEquals("Timeline", activity.getSupportActionBar().getTitle().toString());
        int[] rows = {index(list, "Lunch"), index(list, "Anyone up for lunch at the Quay Cafe?"),
                index(list, "Which track do you like most?"), index(list, "The crowd"), index(list, "Great keynote this morning!")};
        // Each row must sit strictly below the one before: the seeded content runs from Lunch down
        // to the keynote, newest first.
        for (int i = 1; i < rows.length; i++) {
            assertTrue(rows[i - 1] < rows[i]);
        }
        // Bob hid his draft: others don't see it
        assertEquals(-1, index(list, "Draft: do not read"));

        bobPosts("Coffee in the lobby, anyone?");
        // The new post is only fetched by the pull; rows[0] was measured before the refresh, and
        // the new post must land above it.
        pullToRefresh(activity);
        assertTrue(AppRun.waitFor(() -> index(list, "Coffee in the lobby, anyone?") >= 0));
        assertTrue(index(list, "Coffee in the lobby, anyone?") < rows[0]);
    }

    @Test
    public void olderPostsLoadAtTheBottomAndNewOnesShowTheNewItemsButton() throws Exception {
        // All 25 posts are made before the app opens, so they are newer than the seeded content
        // and fill more than one page.
        for (int i = 1; i <= 25; i++) {
            bobPosts("Bob's note " + i);
        }
        // Waits on the newest note, because the keynote is no longer on the first page.
        MainActivity activity = openSummit("alice@example.com", "alice-pass", "Bob's note 25");
        ListView list = list(activity);
        // the first page holds the 20 newest posts; the seed's older content comes at the bottom
        assertTrue(index(list, "Bob's note 6") > 0);
        // A page of 20 out of 25 notes covers notes 6 to 25, which leaves notes 1 to 5 for the
        // next page.
        assertEquals(-1, index(list, "Bob's note 5"));
        assertEquals(-1, index(list, "Great keynote this morning!"));
        list.setSelection(list.getCount() - 1);
        AppRun.settle(100);
        // Scrolling by selection fires no scroll callbacks here, so the list's private scroll
        // listener is sent an idle state by hand; this is what makes the next page load.
        ReflectionHelpers.<AbsListView.OnScrollListener>getField(list, "mOnScrollListener")
                .onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        assertTrue(AppRun.waitFor(() -> index(list, "Great keynote this morning!") > 0));
        // The rest of the notes come before the seeded content, so newest-first order holds across
        // the page join.
        assertTrue(index(list, "Bob's note 1") < index(list, "Great keynote this morning!"));

        // scrolled down the list, a new post comes in above: the button counts it and takes the user up
        AppRun.settle(1000);
        // Position 5, 20 pixels above the top edge, so the list is away from the top when the new
        // post arrives.
        list.setSelectionFromTop(5, -20);
        AppRun.settle(100);
        bobPosts("Fresh news");
        pullToRefresh(activity);
        TextView button = (TextView) activity.findViewById(R.id.new_items_button);
        assertTrue(AppRun.waitFor(() -> button.getVisibility() == View.VISIBLE));
        // One post was added above, so the button's label counts exactly one item.
        assertEquals("New 1 item", button.getText().toString());
        button.performClick();
        // The tap scrolls back to the first row and hides the button again.
        assertTrue(AppRun.waitFor(() -> list.getFirstVisiblePosition() == 0));
        assertFalse(button.getVisibility() == View.VISIBLE);
    }

    @Test
    public void likeAndUnlikeReachTheServerAndShowOnTheCard() {
        MainActivity activity = openSummit("alice@example.com", "alice-pass");
        ListView list = list(activity);
        String lunch = "Anyone up for lunch at the Quay Cafe?";
        State.Content post = content(lunch);
        row(list, lunch).findViewById(R.id.likeButton).performClick();
        // post is the server's live object; its likes map is keyed by attendee id and polled until
        // the like arrives.
        assertTrue(AppRun.waitFor(() -> post.likes.containsKey("at-alice")));
        // row() is called again inside the wait because the row view can be rebuilt when the
        // answer is applied.
        assertTrue(AppRun.waitFor(() -> "1".equals(shown(row(list, lunch), R.id.likes_count_text_view))));

        row(list, lunch).findViewById(R.id.likeButton).performClick();
        assertTrue(AppRun.waitFor(() -> post.likes.isEmpty()));
        // With no likes the count view is not visible, which shown reports as null.
        assertTrue(AppRun.waitFor(() -> shown(row(list, lunch), R.id.likes_count_text_view) == null));
    }

    @Test
    public void aLikeAnsweredAfterItsRowShowsAnotherPostMarksTheTappedPost() {
        MainActivity activity = openSummit("alice@example.com", "alice-pass");
        ListView list = list(activity);
        String lunch = "Anyone up for lunch at the Quay Cafe?";
        String keynote = "Great keynote this morning!";
        View reused = row(list, lunch);
        reused.findViewById(R.id.likeButton).performClick();
        // the row is scrolled to another post right after the like is sent
        new Handler(Looper.getMainLooper()).post(() -> list.getAdapter().getView(index(list, keynote), reused, list));
        assertTrue(AppRun.waitFor(() -> content(lunch).likes.containsKey("at-alice")));
        AppRun.settle(500);
        // The answer must mark the lunch post even though the tapped view now shows the keynote;
        // drawable resource ids tell the two icons apart.
        assertEquals(R.drawable.ic_timeline_icon_like_active, likedIcon(row(list, lunch)));
        assertEquals(R.drawable.ic_timeline_icon_like_normal, likedIcon(row(list, keynote)));
    }

    private static int likedIcon(View row) {
        // Robolectric records the resource a drawable was made from, so icons are compared without
        // comparing bitmaps.
        return shadowOf(((ImageView) row.findViewById(R.id.iconLiked)).getDrawable()).getCreatedFromResId();
    }

    /** The text of the view when it is visible, else null. */
    static String shown(View parent, int id) {
        TextView view = (TextView) parent.findViewById(id);
        // Only this view's own visibility is checked; GONE and INVISIBLE both give null.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    @Test
    public void moreMenuHidesAndUnhidesOwnPostAndReportsAnothersPost() {
        MainActivity activity = openSummit("alice@example.com", "alice-pass");
        ListView list = list(activity);
        String mine = "Great keynote this morning!";
        row(list, mine).findViewById(R.id.moreButton).performClick();
        // Waits for the popup menu to open before its items are read.
        AppRun.settle(300);
        pickMenuItem("Hide");
        assertTrue(AppRun.waitFor(() -> "Content was hidden".equals(alertText())));
        // The post was hidden by its own author, which the server records as "owner".
        assertEquals("owner", content(mine).hiddenBy);
        // the owner still sees it, and can take it back
        ShadowDialog.getLatestDialog().dismiss();
        AppRun.settle(1000);
        row(list, mine).findViewById(R.id.moreButton).performClick();
        AppRun.settle(300);
        pickMenuItem("Unhide");
        assertTrue(AppRun.waitFor(() -> content(mine).hiddenBy == null));

        String bobs = "Anyone up for lunch at the Quay Cafe?";
        row(list, bobs).findViewById(R.id.moreButton).performClick();
        AppRun.settle(300);
        pickMenuItem("Mark as Inappropriate");
        // Reporting adds the reader's id to the post's reports and then drops the post from the
        // reader's list.
        assertTrue(AppRun.waitFor(() -> content(bobs).reports.contains("at-alice")));
        assertTrue(AppRun.waitFor(() -> index(list, bobs) == -1));
    }

    @Test
    public void quickPollVoteReachesTheServerAndNoVoteIsSentWithoutAChoice() {
        MainActivity activity = openSummit("alice@example.com", "alice-pass");
        ListView list = list(activity);
        String question = "Which track do you like most?";
        State.Content poll = content(question);
        row(list, question).findViewById(R.id.submit_button).performClick();
        // A submit with nothing chosen: after half a second no vote is stored and no alert is
        // showing.
        AppRun.settle(500);
        assertFalse(poll.votes.containsKey("at-alice"));
        assertNull(alertText());

        row(list, question).findViewById(R.id.item_2).performClick();
        row(list, question).findViewById(R.id.submit_button).performClick();
        // The vote map stores the chosen option per attendee; tapping item_2 is stored as 1.
        assertTrue(AppRun.waitFor(() -> Integer.valueOf(1).equals(poll.votes.get("at-alice"))));
        AppRun.settle(500);
        // After the vote is answered, the chosen button stays checked in the rebuilt row.
        assertTrue(((QuickPollButton) row(list, question).findViewById(R.id.item_2)).isChecked());
    }

    @Test
    public void recentCarouselsShowAttendeesTweetsNewsAndOpenTheirLists() {
        MainActivity activity = openSummit("alice@example.com", "alice-pass");
        ListView list = list(activity);
        ViewPager pager = (ViewPager) row(list, "New attendees").findViewById(R.id.pager);
        // newest check-in first; the banned attendee is left out; the last page shows them all
        assertEquals(4, pager.getAdapter().getCount());
        assertTrue(AppRun.texts(page(pager, 0)).contains("Carol Camera"));
        // No smooth scroll; the pager only creates pages near the current one, so it has to move
        // before page() can find page 1 or 3.
        pager.setCurrentItem(1, false);
        AppRun.settle(300);
        assertTrue(AppRun.texts(page(pager, 1)).contains("Bob Builder"));
        pager.setCurrentItem(3, false);
        AppRun.settle(300);
        // Tapping the last page opens the attendee list in the content frame.
        page(pager, 3).performClick();
        assertTrue(AppRun.waitFor(() -> activity.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof AttendeeFragment));

        activity.onBackPressed();
        // Going back rebuilds the timeline, so list(activity) is fetched again each time instead
        // of reusing the old ListView.
        assertTrue(AppRun.waitFor(() -> list(activity) != null && index(list(activity), "Recent tweets") > 0));
        assertTrue(AppRun.texts(row(list(activity), "Recent tweets")).contains("Slides of the keynote are in the app #brivivel"));
        assertTrue(AppRun.texts(row(list(activity), "Latest news")).contains("Schedule published"));
        // Opens the full news list, whose screen title is checked below.
        row(list(activity), "Latest news").findViewById(R.id.show_all_button).performClick();
        assertTrue(AppRun.waitFor(() -> "News".equals(activity.getSupportActionBar().getTitle().toString())));
    }

    /** The page view of the pager at the position. */
    static View page(ViewPager pager, int position) {
        for (int i = 0; i < pager.getChildCount(); i++) {
            if (ReflectionHelpers.<Integer>getField(pager.getChildAt(i).getLayoutParams(), "position") == position) {
                return pager.getChildAt(i);
            }
        }
        return null;
    }

    @Test
    public void postThreadShowsLikesAndRepliesAndTakesALikeAndAReply() throws Exception {
        MainActivity activity = openSummit("alice@example.com", "alice-pass");
        ListView list = list(activity);
        String text = "Great keynote this morning!";
        int position = index(list, text);
        // Clicking the row as an item opens the post's thread.
        list.performItemClick(row(list, text), position, position);
        // The thread screen uses the same list id, so the wait checks for both the comment box and
        // a known reply.
        assertTrue(AppRun.waitFor(() -> activity.findViewById(R.id.comment_edit_text) != null
                && AppRun.texts(activity.findViewById(R.id.list)).contains("Agreed, loved the demo.")));
        // From here on, thread is the list on screen; the timeline's list variable is stale.
        View thread = activity.findViewById(R.id.list);
        assertEquals("Comments", activity.getSupportActionBar().getTitle().toString());
        assertTrue(AppRun.texts(thread).containsAll(Arrays.asList(text, "2 likes", "Alice Example")));

        // a like that fails leaves the button taking the next tap
        AppRun.offline(() -> {
            activity.findViewById(R.id.likeButton).performClick();
            AppRun.settle(500);
        });
        // Once back online, the tap must go through: the seeded count of 2 becomes 3.
        activity.findViewById(R.id.likeButton).performClick();
        assertTrue(AppRun.waitFor(() -> AppRun.texts(thread).contains("3 likes")));
        assertTrue(content(text).likes.containsKey("at-alice"));

        ((EditText) activity.findViewById(R.id.comment_edit_text)).setText("See you at the panel");
        activity.findViewById(R.id.sendButton).performClick();
        assertTrue(AppRun.waitFor(() -> index((ListView) thread, "See you at the panel") > 0));
        // The seeded reply is at index 0, and the new one is appended after it.
        assertEquals("See you at the panel", content(text).replies.get(1).text);
    }

    @Test
    public void photoGroupSwipesAndOpensFullScreenPhotoWithLikeAndReply() {
        MainActivity activity = openSummit("alice@example.com", "alice-pass");
        ListView list = list(activity);
        View group = row(list, "The crowd");
        ViewPager pager = (ViewPager) group.findViewById(R.id.pager);
        // The group holds two photos; moving to page 1 switches the group's caption to the second
        // photo's title.
        assertEquals(2, pager.getAdapter().getCount());
        pager.setCurrentItem(1, false);
        AppRun.settle(300);
        assertEquals("Main stage", ((TextView) group.findViewById(R.id.text)).getText().toString());
        // Tapping the group opens the current photo full screen, identified by its author's badge.
        group.performClick();
        assertTrue(AppRun.waitFor(() -> activity.findViewById(R.id.badge_name_text_view) != null
                && "Carol Camera".equals(((TextView) activity.findViewById(R.id.badge_name_text_view)).getText().toString())));
        TextView like = (TextView) activity.findViewById(R.id.likeButton);
        // Alice liked the stage photo in the seed: a tap takes the like back
        assertTrue(AppRun.waitFor(() -> "1".equals(like.getText().toString())));
        like.performClick();
        assertTrue(AppRun.waitFor(() -> "0".equals(like.getText().toString())));
        assertTrue(content("Main stage").likes.isEmpty());

        // Replying on a photo stores the reply in that photo's own list, so the first reply is
        // index 0.
        activity.findViewById(R.id.replyButton).performClick();
        assertTrue(AppRun.waitFor(() -> activity.findViewById(R.id.comment_edit_text) != null));
        ((EditText) activity.findViewById(R.id.comment_edit_text)).setText("Great shot");
        activity.findViewById(R.id.sendButton).performClick();
        assertTrue(AppRun.waitFor(() -> index(list(activity), "Great shot") >= 0));
        assertEquals("Great shot", content("Main stage").replies.get(0).text);
    }

    @Test
    public void photoDetailsThatCannotLoadSaySoAfterAFewTries() throws Exception {
        MainActivity activity = openSummit("alice@example.com", "alice-pass");
        View group = row(list(activity), "The crowd");
        AppRun.offline(() -> {
            group.performClick();
            // The alert is checked inside the offline block, while the details still cannot load.
            assertTrue(AppRun.waitFor(() -> "Can not load details now".equals(AppRun.alert())));
        });
    }

    @Test
    public void aLoggedOutVisitorWhoLikesIsAskedToSignUp() {
        MainActivity activity = openSummit(null, null);
        String lunch = "Anyone up for lunch at the Quay Cafe?";
        row(list(activity), lunch).findViewById(R.id.likeButton).performClick();
        // A visitor's like opens sign-up instead, and nothing is sent, so the server's like map
        // stays empty.
        assertTrue(AppRun.waitFor(() -> activity.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof SignupStep1Fragment));
        assertTrue(content(lunch).likes.isEmpty());
    }
}
