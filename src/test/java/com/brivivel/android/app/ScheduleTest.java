/*
 * Tests the event schedule screens through the real UI: the day pager, My Schedule, the track
 * filter, session details with documents, and reminder alarms. openSummit() logs in, relaunches
 * the app and opens the event, then open() taps a feature row to fill the content frame; the tests
 * read and click views only through the static helpers click, row, find, shown and await, which
 * other tests in the package can use too. The main looper stays paused, so pass() and
 * AppRun.settle() advance time for delayed UI work after each action. The event and content fields
 * are set by openSchedule(), which every test here calls first.
 */
package com.brivivel.android.app;

import android.app.AlarmManager;
import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.brivivel.android.app.activities.MainActivity;
import com.brivivel.android.app.providers.SocialProvider;
import com.fasterxml.jackson.databind.node.ArrayNode;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.util.ReflectionHelpers;
import stubserver.Server;

import java.time.Duration;
import java.time.Instant;
import java.util.Arrays;
import java.util.List;


import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ScheduleTest {

    /**
     * The event screen and its content frame, null until openSchedule() sets them.
     */
    private MainActivity event;
    private View content;

    @Rule
    public final AppRun.StandIn standIn = new AppRun.StandIn();

    /** Alice (checked in at the summit) logs in; the app starts again and opens the summit from its menu. */
    static MainActivity openSummit() {
        // This first launch only supplies a SocialProvider, read from the private mSocialProvider
        // field; the login blocks on its first result so the session is stored before the
        // relaunch.
        MainActivity app = AppRun.launch();
        ((SocialProvider) ReflectionHelpers.getField(app.getBriefcaseHelper(), "mSocialProvider"))
                .login("alice@example.com", "alice-pass").toBlockingObservable().first();
        // The app is launched again so that the menu is built for the logged-in account and lists
        // the events it is checked in to.
        app = AppRun.launch();
        ListView menu = (ListView) app.findViewById(R.id.menu_list_view);
        assertTrue(AppRun.waitFor(() -> AppRun.texts(menu).contains("Brivivel Summit")));
        click(menu, "Brivivel Summit");
        // Clicking the event row only records the start of a new MainActivity, so AppRun.start
        // builds that activity from the recorded intent.
        MainActivity event = AppRun.start(MainActivity.class, shadowOf(app).getNextStartedActivity());
        ListView eventMenu = (ListView) event.findViewById(R.id.menu_list_view);
        // More than ten rows means the event's own feature menu has loaded, not just the start of
        // it.
        assertTrue(AppRun.waitFor(() -> eventMenu.getAdapter().getCount() > 10));
        return event;
    }

    /** Taps the menu row of a feature and returns the content frame. */
    static View open(MainActivity activity, String feature) {
        click((ListView) activity.findViewById(R.id.menu_list_view), feature);
        // One second of looper time covers the drawer closing and the feature's fragment replacing
        // the content frame.
        pass(1000);
        return activity.findViewById(R.id.content_frame);
    }

    /** Lets the app's delayed work (drawer close, overlays, animations) run on the main looper. */
    static void pass(long millis) {
        // idleFor moves the paused looper's clock forward and runs every task due by then, so
        // postDelayed work runs without waiting in real time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    static void click(ListView list, String text) {
        // Each row is built fresh through getView(i, null, list), so rows scrolled out of view are
        // found too; the first row whose texts include one exactly equal to the text is clicked,
        // with its position and item id passed to the listener.
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            View row = adapter.getView(i, null, list);
            if (AppRun.texts(row).contains(text)) {
                list.performItemClick(row, i, adapter.getItemId(i));
                return;
            }
        }
        throw new AssertionError("no row " + text);
    }

    /** Taps an action-bar menu item. */
    static void menu(MainActivity activity, int id) {
        // The toolbar is found by the appcompat action_bar id; performIdentifierAction runs the
        // item's action as a tap would, for a resource id or a plain number such as 1.
        Toolbar bar = (Toolbar) activity.findViewById(android.support.v7.appcompat.R.id.action_bar);
        bar.getMenu().performIdentifierAction(id, 0);
        pass(500);
    }

    /** The shown row of a list whose texts hold the text. */
    static View row(ListView list, String text) {
        // Unlike click(), only rows attached as children right now are searched, so the view
        // returned is live and can be clicked and inspected.
        for (int i = 0; i < list.getChildCount(); i++) {
            if (AppRun.texts(list.getChildAt(i)).contains(text)) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError("no row " + text);
    }

    /** The shown view with this id (0: any) whose texts hold the text. */
    static View find(View root, int id, String text) {
        // A view that is not VISIBLE is skipped with its whole subtree, so hidden pages and closed
        // overlays never match.
        if (root.getVisibility() != View.VISIBLE) {
            return null;
        }
        // contains compares whole strings, so the text must equal one shown text exactly; the
        // search is depth-first with parents first, so with id 0 the outermost visible view
        // showing the text is returned, often root itself.
        if ((id == 0 || root.getId() == id) && AppRun.texts(root).contains(text)) {
            return root;
        }
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = find(group.getChildAt(i), id, text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The texts shown under a view, with the narrow spaces of formatted times as plain spaces. */
    static List<String> shown(View root) {
        List<String> texts = AppRun.texts(root);
        // Formatted times can put a narrow no-break space (U+202F) before AM or PM; replacing it
        // lets "9:00 AM - 10:00 AM" compare equal. The list from AppRun.texts is changed in place.
        texts.replaceAll(t -> t.replace('\u202f', ' '));
        return texts;
    }

    static void await(View root, String text) {
        // The text doubles as the failure message, so a timeout names what never appeared.
        assertTrue(text, AppRun.waitFor(() -> find(root, 0, text) != null));
    }

    /** A second schedule feature, ahead of the summit's own, that has no days yet. */
    private static void addScheduleWithoutDays() {
        ((ArrayNode) Server.getState().events.get("ev-summit").config.path("features")).insertObject(0)
                .put("id", "f-workshops").put("type", "schedule").put("name", "Workshops").put("priority", 20);
    }

    private void openSchedule() {
        event = openSummit();
        content = open(event, "Schedule");
        // "Reactive apps" appears on the first day's page once the schedule has loaded.
        await(content, "Reactive apps");
    }

    private List<String> page(int position) {
        return shown(page((ViewPager) content.findViewById(R.id.pager), position));
    }

    /** The view of a page of the pager. */
    static View page(ViewPager pager, int position) {
        // instantiateItem returns the fragment the adapter already holds for that position, or
        // creates one; its view is the page's root and stays null until the fragment has built it.
        return ((Fragment) ((FragmentStatePagerAdapter) pager.getAdapter()).instantiateItem(pager, position)).getView();
    }

    /** Long press on a session row, then a button of the overlay; the overlay closes again. */
    private void remind(String session, int button) {
        // The row's main view matches the session title, and its parent is the whole row, which
        // also holds the overlay buttons; the passes let the overlay open, then close and save the
        // choice.
        View row = (View) find(content, R.id.main, session).getParent();
        row.findViewById(R.id.main).performLongClick();
        pass(1000);
        row.findViewById(button).performClick();
        pass(3000);
        AppRun.settle(500);
    }

    @Test
    public void daysPageThroughWithTheirSessions() {
        openSchedule();
        ViewPager pager = (ViewPager) content.findViewById(R.id.pager);
        assertEquals(2, pager.getAdapter().getCount());
        assertEquals("Day 2", pager.getAdapter().getPageTitle(1));
        assertEquals(0, pager.getCurrentItem());
        assertTrue(page(0).containsAll(Arrays.asList("Opening keynote", "9:00 AM - 10:00 AM", "Main stage", "Reactive apps")));
        // The second day's fragment is built only after the pager moves there and the looper runs.
        pager.setCurrentItem(1);
        AppRun.settle(500);
        List<String> day2 = page(1);
        assertTrue(day2.containsAll(Arrays.asList("Growing a community", "Closing panel")));
        assertFalse(day2.contains("Opening keynote"));
    }

    @Test
    public void myScheduleShowsOnlyRemindedSessionsOrItsEmptyText() {
        openSchedule();
        // list_button switches to My Schedule; with nothing reminded it shows the empty text, line
        // break included.
        content.findViewById(R.id.list_button).performClick();
        AppRun.settle(500);
        await(content, "You haven't added any sessions\nto your schedule yet.");

        // map_button returns to the full schedule so the session row can be long-pressed.
        content.findViewById(R.id.map_button).performClick();
        await(content, "Reactive apps");
        remind("Reactive apps", R.id.remind_cancel_button);
        // "No alert" puts the session in My Schedule without an alarm
        AlarmManager alarms = (AlarmManager) event.getSystemService(Context.ALARM_SERVICE);
        assertNull(shadowOf(alarms).peekNextScheduledAlarm());

        content.findViewById(R.id.list_button).performClick();
        await(content, "Reactive apps");
        ViewPager pager = (ViewPager) content.findViewById(R.id.pager);
        // Only one day has a reminded session, so the pager has a single page, and that page shows
        // exactly the session's title, time and room.
        assertEquals(1, pager.getAdapter().getCount());
        assertEquals(Arrays.asList("Reactive apps", "10:30 AM - 11:30 AM", "Room A"), page(0));
    }

    @Test
    public void trackFilterKeepsOnlyTheChosenTracksSessions() {
        openSchedule();
        menu(event, R.id.menu_filter);
        ListView tracks = (ListView) content.findViewById(R.id.list);
        assertTrue(AppRun.waitFor(() -> AppRun.texts(tracks).equals(Arrays.asList("All tracks", "Business", "Development"))));
        // Picking a track unchecks "All tracks"; its check mark is made INVISIBLE rather than
        // GONE.
        row(tracks, "Development").performClick();
        AppRun.settle(200);
        assertEquals(View.INVISIBLE, row(tracks, "All tracks").findViewById(R.id.check).getVisibility());

        // After the item with id 1 is tapped, the content is expected to be a single list with day
        // headers, holding only the chosen track's sessions in this exact order.
        menu(event, 1);
        await(content, "Closing panel");
        assertEquals(Arrays.asList("Day 1", "Reactive apps", "10:30 AM - 11:30 AM", "Room A",
                "Day 2", "Closing panel", "4:00 PM - 5:00 PM", "Main stage"), shown(content));
    }

    @Test
    public void aSessionOfTwoChosenTracksIsListedOnce() {
        openSchedule();
        menu(event, R.id.menu_filter);
        ListView tracks = (ListView) content.findViewById(R.id.list);
        assertTrue(AppRun.waitFor(() -> AppRun.texts(tracks).contains("Development")));
        row(tracks, "Development").performClick();
        // Choosing both tracks lets a session that belongs to both match twice, and the list must
        // still hold it once.
        row(tracks, "Business").performClick();
        AppRun.settle(200);

        menu(event, 1);
        await(content, "Growing a community");
        // the list holds more rows than the screen shows: each row of its adapter
        List<String> rows = MenuTest.rows((ListView) content.findViewById(R.id.list));
        // Each entry of rows starts with the row's first text, the session title, so a count of 1
        // means no duplicate.
        assertEquals(1, rows.stream().filter(r -> r.startsWith("Closing panel")).count());
    }

    @Test
    public void sessionShowsItsTabsAndEnqueuesADocumentDownload() {
        // An extra schedule feature with no days is placed first; tapping "Schedule" must still
        // open the event's own schedule, and the steps below must work on it.
        addScheduleWithoutDays();
        openSchedule();
        find(content, R.id.main, "Reactive apps").performClick();
        pass(500);
        // Speakers load after the session header, so this waits for a speaker's name before
        // checking all the tabs.
        await(content, "Linus Kernel");
        assertTrue(shown(content).containsAll(Arrays.asList("Reactive apps", "10:30 AM - 11:30 AM", "Room A",
                "Description", "Speakers", "Documents", "Ada Lovelace", "Chief Scientist")));

        // Tapping the documents header moves the tab pager to its third page, index 2.
        content.findViewById(R.id.documents_text_view).performClick();
        ViewPager tabs = (ViewPager) content.findViewById(R.id.view_pager);
        assertEquals(2, tabs.getCurrentItem());
        await(content, "Handout");
        ListView documents = (ListView) find(content, R.id.list, "Handout");
        // The click goes to the documents list's item listener; the shadow DownloadManager then
        // holds request 0 with the file's address and title.
        documents.performItemClick(row(documents, "Handout"), 1, 1);
        DownloadManager downloads = (DownloadManager) event.getSystemService(Context.DOWNLOAD_SERVICE);
        DownloadManager.Request request = shadowOf(downloads).getRequest(0);
        assertEquals("http://localhost:8765/files/rx.pdf", shadowOf(request).getUri().toString());
        assertEquals("Handout", shadowOf(request).getTitle().toString());
    }

    @Test
    public void sessionWithoutFilesHasNoDocumentsTab() {
        openSchedule();
        ((ViewPager) content.findViewById(R.id.pager)).setCurrentItem(1);
        await(content, "Growing a community");
        find(content, R.id.main, "Growing a community").performClick();
        pass(500);
        await(content, "Grace Hopper");
        // A session without files hides the documents header with GONE, and its tab pager has only
        // two pages.
        assertEquals(View.GONE, content.findViewById(R.id.documents_text_view).getVisibility());
        assertEquals(2, ((ViewPager) content.findViewById(R.id.view_pager)).getAdapter().getCount());
    }

    @Test
    public void fifteenMinuteReminderAlarmPostsTheNotificationAndRemovalCancelsIt() {
        addScheduleWithoutDays();
        openSchedule();
        remind("Reactive apps", R.id.remind_in_15_min_button);
        AlarmManager alarms = (AlarmManager) event.getSystemService(Context.ALARM_SERVICE);
        // The alarm may be set after the overlay closes, so this waits for it instead of reading
        // it at once.
        assertTrue(AppRun.waitFor(() -> shadowOf(alarms).peekNextScheduledAlarm() != null));
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).peekNextScheduledAlarm();
        // 10:30 wall-clock in Berlin (UTC+2 in June) is 08:30 UTC; 15 minutes before
        assertEquals(Instant.parse("2015-06-01T08:15:00Z").toEpochMilli(), alarm.getTriggerAtMs());

        // Firing the alarm delivers its PendingIntent; the notification that results is titled
        // with the session.
        shadowOf(alarms).fireAlarm(alarm);
        AppRun.settle(200);
        NotificationManager notifications = (NotificationManager) event.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals("Reactive apps", shadowOf(notification).getContentTitle().toString());

        // The remove button takes the session out of My Schedule and must cancel its pending
        // alarm.
        remind("Reactive apps", R.id.remind_remove_yes);
        assertTrue(AppRun.waitFor(() -> shadowOf(alarms).peekNextScheduledAlarm() == null));
    }
}
