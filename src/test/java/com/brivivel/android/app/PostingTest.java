/*
 * These Robolectric tests cover posting to the summit timeline as Alice: text posts, the
 * empty-post check and character counter, a photo picked, cropped and uploaded with a retry after
 * an offline failure, a cancelled camera, and cross-posting to a social network. Each test opens
 * the event through TimelineTest.openSummit, uses send() to type and press the send menu item,
 * then checks toasts, the server's stored contents, the social networks' posts and where the new
 * item sits on the timeline.
 */
package com.brivivel.android.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.androidsocialnetworks.lib.SocialNetwork;
import com.androidsocialnetworks.lib.SocialNetworkManager;
import com.brivivel.android.app.activities.MainActivity;
import com.soundcloud.android.crop.CropImageActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;

import stubserver.Server;
import stubserver.State;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PostingTest {

    @Rule
    public final AppRun.StandIn standIn = new AppRun.StandIn();

    static boolean toast(String text) {
        // Calling equals on the expected text means no toast yet just gives false.
        return text.equals(ShadowToast.getTextOfLatestToast());
    }

    static void openPostScreen(MainActivity activity) {
        activity.findViewById(R.id.button_send_message).performClick();
        // The post screen opens asynchronously, so the test waits for its message field.
        assertTrue(AppRun.waitFor(() -> activity.findViewById(R.id.message_edit_text) != null));
    }

    static String charsLeft(MainActivity activity) {
        return ((TextView) activity.findViewById(R.id.chars_left_text_view)).getText().toString();
    }

    /** Types the text and taps Send. */
    static void send(MainActivity activity, String text) {
        ((EditText) activity.findViewById(R.id.message_edit_text)).setText(text);
        // Sending is a menu item, not a button, so it is clicked through the activity's shadow.
        shadowOf(activity).clickMenuItem(R.id.send_send_send);
    }

    static State.Content lastContent() {
        // Returns the last value the contents map yields, or null when it is empty. Tests treat it
        // as the newest post.
        State.Content last = null;
        for (State.Content c : Server.getState().contents.values()) {
            last = c;
        }
        return last;
    }

    /** The social stand-in's network by its library id (1 Twitter, 2 LinkedIn, 4 Facebook). */
    static SocialNetwork network(MainActivity activity, int id) {
        // The social network manager is a fragment registered under SN_MANAGER_TAG.
        // getSocialNetwork then picks one network by its id.
        return ((SocialNetworkManager) activity.getSupportFragmentManager().findFragmentByTag("SN_MANAGER_TAG")).getSocialNetwork(id);
    }

    @Test
    public void textPostReachesTheServerAndShowsAtTheTop() {
        MainActivity activity = TimelineTest.openSummit("alice@example.com", "alice-pass");
        openPostScreen(activity);
        assertEquals("Create Post", activity.getSupportActionBar().getTitle().toString());
        send(activity, "Hello from the summit");
        assertTrue(AppRun.waitFor(() -> toast("Message sent!")));
        State.Content post = lastContent();
        assertEquals("Hello from the summit", post.attrs.path("text").asText());
        // The post is owned by Alice's attendee id, not her badge or user.
        assertEquals("at-alice", post.ownerId);

        assertTrue(AppRun.waitFor(() -> TimelineTest.list(activity) != null
                && TimelineTest.index(TimelineTest.list(activity), "Hello from the summit") >= 0));
        ListView list = TimelineTest.list(activity);
        // A lower index means the new post sits above the seeded Lunch item, so the newest appears
        // first.
        assertTrue(TimelineTest.index(list, "Hello from the summit") < TimelineTest.index(list, "Lunch"));
    }

    @Test
    public void emptyPostIsRefusedAndTheCounterCountsDownFrom140() {
        MainActivity activity = TimelineTest.openSummit("alice@example.com", "alice-pass");
        openPostScreen(activity);
        int before = Server.getState().contents.size();
        send(activity, "   ");
        assertTrue(AppRun.waitFor(() -> toast("Message is empty")));
        // A whitespace-only text is refused before anything is stored on the server.
        assertEquals(before, Server.getState().contents.size());
        // The counter counts raw characters, spaces included: 140 minus the three spaces gives
        // 137.
        assertEquals("137", charsLeft(activity));
        ((EditText) activity.findViewById(R.id.message_edit_text)).setText(new String(new char[150]).replace('\0', 'x'));
        // 150 characters give 140 − 150 = −10, so the counter goes negative instead of stopping at
        // zero.
        assertEquals("-10", charsLeft(activity));
    }

    @Test
    public void photoPostIsPickedCroppedUploadedAndShownFromTheServer() throws Exception {
        MainActivity activity = TimelineTest.openSummit("alice@example.com", "alice-pass");
        activity.findViewById(R.id.button_send_photo).performClick();
        assertTrue(AppRun.waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog));
        ListView sources = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        sources.performItemClick(sources.getAdapter().getView(1, null, sources), 1, 1); // Gallery

        // the gallery answers with an image file
        ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        // Choosing Gallery starts a chooser for result, and the test answers it as the gallery
        // would.
        assertEquals(Intent.ACTION_CHOOSER, pick.intent.getAction());
        File image = new File(activity.getCacheDir(), "gallery.png");
        // An 800x600 red PNG is written to the cache, so the crop step gets a non-square image to
        // crop.
        Bitmap bitmap = Bitmap.createBitmap(800, 600, Bitmap.Config.ARGB_8888);
        new Canvas(bitmap).drawColor(Color.RED);
        try (OutputStream out = new FileOutputStream(image)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // The pick result carries the image's file URI, which the app passes on to the crop
        // screen.
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(image)));

        // the crop screen crops it square and hands the result back
        ShadowActivity.IntentForResult crop = shadowOf(activity).getNextStartedActivityForResult();
        // The first activity started after the pick must be the crop screen.
        assertEquals(CropImageActivity.class.getName(), crop.intent.getComponent().getClassName());
        for (ShadowActivity.IntentForResult next; (next = shadowOf(activity).getNextStartedActivityForResult()) != null; ) {
            assertNotEquals(crop.intent.getComponent(), next.intent.getComponent()); // one crop screen for one pick
        }
        // The crop activity is started by hand with the app's intent, and its done button produces
        // the result.
        CropImageActivity cropper = AppRun.start(CropImageActivity.class, crop.intent);
        cropper.findViewById(com.soundcloud.android.crop.R.id.btn_done).performClick();
        assertTrue(AppRun.waitFor(() -> cropper.isFinishing()));
        // The crop activity's own result code and intent are handed back to the app as its
        // activity result.
        shadowOf(activity).receiveResult(crop.intent, shadowOf(cropper).getResultCode(), shadowOf(cropper).getResultIntent());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); // the app opens the caption screen 100 ms later

        assertTrue(AppRun.waitFor(() -> activity.findViewById(R.id.message_edit_text) != null));
        // After cropping, the photo flow reuses the post layout under the title Add Caption.
        assertEquals("Add Caption", activity.getSupportActionBar().getTitle().toString());
        CheckBox linkedIn = (CheckBox) activity.findViewById(R.id.linked_in_checkbox);
        linkedIn.performClick();
        // Ticking LinkedIn makes the photo upload also post to network 2.
        assertTrue(AppRun.waitFor(linkedIn::isChecked));
        // with no network the upload fails, and the next send uploads again
        AppRun.offline(() -> {
            send(activity, "Red wall");
            // Offline, the upload fails with an alert and nothing is stored.
            assertTrue(AppRun.waitFor(() -> "Can not post photo".equals(AppRun.alert())));
        });
        // The same caption is sent again online, and the photo is uploaded again.
        send(activity, "Red wall");
        assertTrue(AppRun.waitFor(() -> toast("Photo sent!")));
        State.Content photo = lastContent();
        // A photo's caption is stored as its title, and its URL points into the server's photos
        // path.
        assertEquals("Red wall", photo.attrs.path("title").asText());
        String url = photo.attrs.path("url").asText();
        assertTrue(url, url.startsWith(System.getProperty("brivivel.server") + "/photos/"));
        assertTrue(Server.getState().photos.size() > 0);
        // The LinkedIn post starts with the caption followed by a photo marker.
        assertTrue(AppRun.waitFor(() -> network(activity, 2).getPosts().stream().anyMatch(p -> p.startsWith("Red wall [photo"))));

        assertTrue(AppRun.waitFor(() -> TimelineTest.list(activity) != null
                && TimelineTest.index(TimelineTest.list(activity), "Red wall") >= 0));
        ListView list = TimelineTest.list(activity);
        // The new photo appears above the seeded Lunch item, just like a text post.
        assertTrue(TimelineTest.index(list, "Red wall") < TimelineTest.index(list, "Lunch"));
    }

    @Test
    public void cancelledCameraShowsCanceled() {
        MainActivity activity = TimelineTest.openSummit("alice@example.com", "alice-pass");
        activity.findViewById(R.id.button_send_photo).performClick();
        assertTrue(AppRun.waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog));
        ListView sources = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // Item 0 of the source dialog is the camera, which starts an image-capture intent.
        sources.performItemClick(sources.getAdapter().getView(0, null, sources), 0, 0); // Camera
        ShadowActivity.IntentForResult camera = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        // A cancelled capture comes back with no data; the app shows Canceled and stays on the
        // timeline.
        shadowOf(activity).receiveResult(camera.intent, Activity.RESULT_CANCELED, null);
        assertTrue(AppRun.waitFor(() -> toast("Canceled")));
        assertTrue(TimelineTest.list(activity).isShown());
    }

    @Test
    public void crossPostGoesToTheTickedNetwork() {
        MainActivity activity = TimelineTest.openSummit("alice@example.com", "alice-pass");
        openPostScreen(activity);
        CheckBox twitter = (CheckBox) activity.findViewById(R.id.twitter_checkbox);
        twitter.performClick();
        // Only Twitter is ticked, so only that network should get the post.
        assertTrue(AppRun.waitFor(twitter::isChecked));
        send(activity, "Cross-posted hello");
        assertTrue(AppRun.waitFor(() -> toast("Message sent!")));
        // The text is cross-posted exactly as typed.
        assertTrue(AppRun.waitFor(() -> network(activity, 1).getPosts().contains("Cross-posted hello")));
    }
}
