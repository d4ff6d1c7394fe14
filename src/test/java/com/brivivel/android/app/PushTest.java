/*
 * Tests the app's push-notification path from delivery to the screen it opens, running under
 * Robolectric. Each test logs in through MenuTest, creates content over RPC, then calls push(),
 * which broadcasts a GCM receive intent, checks that the receiver asked for GcmIntentService, and
 * builds and runs that service by hand. posted() polls the shadow NotificationManager for a
 * notification with a given tag and id. open() follows that notification's content intent into the
 * activity it names, so each test checks both what is posted and where a tap leads. Every test
 * logs in before it pushes.
 */
package com.brivivel.android.app;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;

import com.brivivel.android.app.activities.MainActivity;
import com.brivivel.android.app.activities.ModalEventActivity;
import com.brivivel.android.app.fragments.ChatFragment;
import com.brivivel.android.app.fragments.PhotoDetailsFragment;
import com.brivivel.android.app.fragments.PostDetailsFragment;
import com.brivivel.android.app.gcm.GcmIntentService;
import com.brivivel.android.app.gcm.GcmUtils;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import stubserver.Server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PushTest {

    /**
     * The Robolectric application: its shadow records the services it starts, and its
     * NotificationManager holds what the service posts.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Rule
    public final AppRun.StandIn standIn = new AppRun.StandIn();

    /** Delivers a GCM message as the device does, then runs the service the receiver starts. */
    private void push(String... extras) {
        // The receive action plus the app's package as category is the shape of a GCM delivery
        // addressed to this app.
        Intent intent = new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory(app.getPackageName());
        // Extras come as key, value pairs in order, so push("notify", id, "default", text) puts
        // two extras; an odd count reads past the end of the array and throws.
        for (int i = 0; i < extras.length; i += 2) {
            intent.putExtra(extras[i], extras[i + 1]);
        }
        app.sendBroadcast(intent);
        // The broadcast is only queued on the main looper; idling it runs the receiver so the
        // service start is recorded before it is read below.
        shadowOf(Looper.getMainLooper()).idle();
        // Robolectric records started services instead of running them, so the recorded intent is
        // checked to target GcmIntentService and is then run through create and onStartCommand
        // (flags 0, start id 1).
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(GcmIntentService.class.getName(), service.getComponent().getClassName());
        Robolectric.buildService(GcmIntentService.class, service).create().startCommand(0, 1);
    }

    private Notification posted(String tag, int id) {
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification may be posted from background work, so this waits until one with this
        // tag and id exists; if AppRun.waitFor gives up, assertTrue fails the test.
        assertTrue(AppRun.waitFor(() -> shadowOf(nm).getNotification(tag, id) != null));
        return shadowOf(nm).getNotification(tag, id);
    }

    private static String text(Notification n, String key) {
        // String.valueOf turns a missing extra into the text "null" instead of throwing, so a
        // failed assertion shows the absent value.
        return String.valueOf(n.extras.getCharSequence(key));
    }

    /** Starts the activity the notification opens. */
    private <T extends android.app.Activity> T open(Notification n, Class<T> clazz) {
        // The intent saved in the PendingIntent is what a tap would start; its component must name
        // the expected class, and AppRun.start launches it with that same intent and its extras.
        Intent intent = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(clazz.getName(), intent.getComponent().getClassName());
        return AppRun.start(clazz, intent);
    }

    private MainActivity loggedIn(String email, String password) {
        MainActivity main = AppRun.launch();
        MenuTest.login(main, email, password);
        return main;
    }

    @Test
    public void registrationOnStartStoresTheStandInsAnswer() throws Exception {
        loggedIn("alice@example.com", "alice-pass");
        MenuTest.event("ev-summit");
        // The token the test environment hands out for this sender id; the app registers on its
        // own at start, so this same token should end up both in the default preferences and as
        // the account's gcmRegId on the server once the upload lands.
        String token = GoogleCloudMessaging.getInstance(app).register(GcmUtils.SENDER_ID);
        assertTrue(AppRun.waitFor(() -> token.equals(
                PreferenceManager.getDefaultSharedPreferences(app).getString("registration_id", null))));
        assertEquals(token, Server.getState().accounts.get("acc-alice").gcmRegId);
    }

    @Test
    public void notifyPostsTheLikeAndOpensThePhoto() throws Exception {
        loggedIn("alice@example.com", "alice-pass");
        String photo = MenuTest.contentId("lunch.jpg");
        MenuTest.rpc(MenuTest.session("bob@example.com", "bob-pass"), "ev-summit", "like", photo);
        // Collects the ITEM_ID of every local ACTION_NOTIFICATION broadcast, so the test can check
        // that the service announces each handled push once, with its item.
        List<String> updates = new ArrayList<>();
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                updates.add(intent.getStringExtra(GcmIntentService.ITEM_ID));
            }
        }, new IntentFilter(GcmIntentService.ACTION_NOTIFICATION));

        // "notify" carries the item id and "default" the text; the item id becomes the
        // notification tag under ANNOUNCEMENT_NOTIFICATION_ID, which keeps notifications for
        // different items apart.
        push("notify", photo, "default", "Bob Builder liked your photo");
        Notification n = posted(photo, GcmIntentService.ANNOUNCEMENT_NOTIFICATION_ID);
        assertEquals("Bob Builder liked your photo", text(n, Notification.EXTRA_TEXT));
        // List.toString of a single entry gives "[id]", so this proves exactly one broadcast was
        // sent, carrying the photo's id.
        assertEquals("[" + photo + "]", updates.toString());
        ModalEventActivity screen = open(n, ModalEventActivity.class);
        assertTrue(AppRun.content(screen) instanceof PhotoDetailsFragment);
    }

    @Test
    public void chatPostsTheNewMessageAndOpensTheChat() throws Exception {
        loggedIn("alice@example.com", "alice-pass");
        // Another account sends the chat through its own session; element 0 of the RPC result is
        // the new message's id, which the push then carries.
        String id = MenuTest.rpc(MenuTest.session("carol@example.com", "carol-pass"), null,
                "chatSend", "b-carol", "b-alice", "Note: room changed to B2").path(0).asText();

        // "f" is the sender, used as the notification tag; "message" holds "name: text", and the
        // assertions below expect the title and the body to come out of it separately.
        push("chat", id, "f", "b-carol", "message", "Carol Camera: Note: room changed to B2");
        Notification n = posted("b-carol", GcmIntentService.CHAT_NOTIFICATION_ID);
        assertEquals("Carol Camera", text(n, Notification.EXTRA_TITLE));
        assertEquals("Note: room changed to B2", text(n, Notification.EXTRA_TEXT));
        // The summary counts the unread messages from this sender; one message gives "1 new
        // messages".
        assertEquals("1 new messages", text(n, Notification.EXTRA_SUMMARY_TEXT));
        ModalEventActivity screen = open(n, ModalEventActivity.class);
        assertTrue(AppRun.content(screen) instanceof ChatFragment);
        // The chat fragment loads its messages asynchronously, so this waits until the sent text
        // appears anywhere in the window's views.
        assertTrue(AppRun.waitFor(() -> AppRun.texts(screen.getWindow().getDecorView()).contains("Note: room changed to B2")));
    }

    @Test
    public void chatWithoutTextStillPostsTheNewMessage() throws Exception {
        loggedIn("alice@example.com", "alice-pass");
        String id = MenuTest.rpc(MenuTest.session("carol@example.com", "carol-pass"), null,
                "chatSend", "b-carol", "b-alice", "Are you at the booth?").path(0).asText();
        // With no "message" extra, the test still expects the sent text as the single inbox line,
        // so the body has to come from the message id rather than from the push.
        push("chat", id, "f", "b-carol");
        Notification n = posted("b-carol", GcmIntentService.CHAT_NOTIFICATION_ID);
        assertEquals("[Are you at the booth?]", Arrays.toString(n.extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES)));
    }

    @Test
    public void eachNotificationOpensItsOwnItem() throws Exception {
        loggedIn("alice@example.com", "alice-pass");
        String bob = MenuTest.session("bob@example.com", "bob-pass");
        String post = MenuTest.contentId("Great keynote this morning!");
        String photo = MenuTest.contentId("lunch.jpg");
        MenuTest.rpc(bob, "ev-summit", "like", photo);
        // Two pushes with different tags leave two notifications; opening the older one must still
        // show its post, proving each content intent carries its own item.
        push("notify", post, "default", "Bob Builder liked your post");
        push("notify", photo, "default", "Bob Builder liked your photo");
        posted(photo, GcmIntentService.ANNOUNCEMENT_NOTIFICATION_ID);
        ModalEventActivity first = open(posted(post, GcmIntentService.ANNOUNCEMENT_NOTIFICATION_ID), ModalEventActivity.class);
        assertTrue(AppRun.content(first) instanceof PostDetailsFragment);

        String carolsId = MenuTest.rpc(MenuTest.session("carol@example.com", "carol-pass"), null,
                "chatSend", "b-carol", "b-alice", "Hello Alice").path(0).asText();
        push("chat", carolsId, "f", "b-carol", "message", "Carol Camera: Hello Alice");
        posted("b-carol", GcmIntentService.CHAT_NOTIFICATION_ID);
        // A third account logs in by another provider without a session; the "session" field of
        // the reply authorizes its chatSend below.
        String dave = MenuTest.rpc(null, null, "login", "facebook", "fb-3003").path("session").asText();
        String davesId = MenuTest.rpc(dave, null, "chatSend", "b-dave", "b-alice", "Hi again").path(0).asText();
        push("chat", davesId, "f", "b-dave", "message", "Dave Spam: Hi again");
        posted("b-dave", GcmIntentService.CHAT_NOTIFICATION_ID);
        // With a second sender's chat notification posted after it, the first sender's
        // notification must still open the chat titled with the first sender's name.
        ModalEventActivity chat = open(posted("b-carol", GcmIntentService.CHAT_NOTIFICATION_ID), ModalEventActivity.class);
        assertEquals("Carol Camera", MenuTest.title(chat));
    }

    @Test
    public void announcementPostsItAndOpensTheApp() throws Exception {
        MainActivity main = loggedIn("alice@example.com", "alice-pass");
        // announce() adds the announcement to the event on the server and returns its id, which
        // the push carries and the notification uses as its tag.
        String id = Server.getState().announce("ev-summit", "Keynote moved to Hall A");

        push("announcement", id, "default", "Keynote moved to Hall A");
        Notification n = posted(id, GcmIntentService.ANNOUNCEMENT_NOTIFICATION_ID);
        assertEquals("Keynote moved to Hall A", text(n, Notification.EXTRA_TEXT));
        Intent intent = shadowOf(n.contentIntent).getSavedIntent();
        // Masking with the flag checks that this one bit is set whatever other flags exist;
        // reorder-to-front brings the running MainActivity forward, which is why the check below
        // reads from the first activity.
        assertEquals(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT, intent.getFlags() & Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        open(n, MainActivity.class);
        // the service refreshed the notifications: the running app's centre lists it
        assertTrue(AppRun.waitFor(() -> MenuTest.rows(((se.emilsjolander.stickylistheaders.StickyListHeadersListView)
                main.findViewById(R.id.right_menu_frame).findViewById(R.id.list)).getWrappedList())
                .toString().contains("Keynote moved to Hall A")));
    }

    @Test
    public void otherMessageTypesAndUnknownItemsPostNothing() throws Exception {
        loggedIn("alice@example.com", "alice-pass");
        // A message_type of deleted_messages must be ignored even though it carries announcement
        // and text extras, and a notify for an unknown item id must post nothing.
        push("message_type", "deleted_messages", "announcement", "x", "default", "gone");
        push("notify", "no-such-item", "default", "nothing");
        // There is no event to wait for when nothing should happen, so this lets two seconds of
        // background work finish before the check for zero notifications.
        AppRun.settle(2000);
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(0, shadowOf(nm).size());
    }
}
