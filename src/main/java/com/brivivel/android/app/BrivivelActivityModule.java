/*
 * Extends an app's graph with the scope of one screen or service, fixed by an event id. It needs
 * the Context and @AppId bindings of BrivivelModule, which is why it adds to that module and is
 * marked incomplete on its own. From the event id it derives the stage id and the event's own
 * preferences file, so two screens of the same event read the same storage while the app's own
 * screens use a separate one.
 */
package com.brivivel.android.app;

import android.content.Context;
import android.content.SharedPreferences;

import com.brivivel.android.app.annotations.AppId;
import com.brivivel.android.app.annotations.AppStageId;
import com.brivivel.android.app.annotations.EventId;

import javax.inject.Singleton;

import dagger.Module;
import dagger.Provides;

/**
 * The graph of one screen (or service) inside an app: the event it shows (null for the app
 * itself) and the classes that are injected.
 */
@Module(
        addsTo = BrivivelModule.class,
        injects = {
                com.brivivel.android.app.activities.MainActivity.class,
                com.brivivel.android.app.activities.ModalEventActivity.class,
                com.brivivel.android.app.activities.base.BaseAppActivity.class,
                com.brivivel.android.app.fragments.AttendeeActivityFragment.class,
                com.brivivel.android.app.fragments.AttendeeFragment.class,
                com.brivivel.android.app.fragments.BadgesListFragment.class,
                com.brivivel.android.app.fragments.ChatFragment.class,
                com.brivivel.android.app.fragments.EventCardFragment.class,
                com.brivivel.android.app.fragments.EventCodeFragment.class,
                com.brivivel.android.app.fragments.EventsListFragment.class,
                com.brivivel.android.app.fragments.LoginFragment.class,
                com.brivivel.android.app.fragments.PeopleFragment.class,
                com.brivivel.android.app.fragments.PhotoDetailsFragment.class,
                com.brivivel.android.app.fragments.PostDetailsFragment.class,
                com.brivivel.android.app.fragments.RequestADemoFragment.class,
                com.brivivel.android.app.fragments.ScheduleFilteredByTracksFragment.class,
                com.brivivel.android.app.fragments.SendMessageFragment.class,
                com.brivivel.android.app.fragments.TimeLineFragment.class,
                com.brivivel.android.app.fragments.WebViewFeatureFragment.class,
                com.brivivel.android.app.fragments.bookmarks.BookmarkEventFragment.class,
                com.brivivel.android.app.fragments.bookmarks.BookmarksFragment.class,
                com.brivivel.android.app.fragments.eventbrite.BarcodeScannerFragment.class,
                com.brivivel.android.app.fragments.eventbrite.EventbriteLoginFragment.class,
                com.brivivel.android.app.fragments.eventbrite.EventbriteOrderFragment.class,
                com.brivivel.android.app.fragments.guide.AboutListFragment.class,
                com.brivivel.android.app.fragments.guide.ExhibitorDetailsFragment.class,
                com.brivivel.android.app.fragments.guide.ExhibitorsFragment.class,
                com.brivivel.android.app.fragments.guide.GuideDashboardFragment.class,
                com.brivivel.android.app.fragments.guide.GuideDashboardListFragment.class,
                com.brivivel.android.app.fragments.guide.GuildeDashboardGridFragment.class,
                com.brivivel.android.app.fragments.guide.NewsQueryFragment.class,
                com.brivivel.android.app.fragments.guide.PagerFragment.class,
                com.brivivel.android.app.fragments.guide.ScheduleDayFragment.class,
                com.brivivel.android.app.fragments.guide.SchedulePagerFragment.class,
                com.brivivel.android.app.fragments.guide.SessionFragment.class,
                com.brivivel.android.app.fragments.guide.SessionsInSpeakerFragment.class,
                com.brivivel.android.app.fragments.guide.SpeakersFragment.class,
                com.brivivel.android.app.fragments.guide.SponsorsFragment.class,
                com.brivivel.android.app.fragments.profile.ResetPasswordStep1Fragment.class,
                com.brivivel.android.app.fragments.profile.ResetPasswordStep2Fragment.class,
                com.brivivel.android.app.fragments.profile.SignupStep1Fragment.class,
                com.brivivel.android.app.fragments.profile.SignupStep2Fragment.class,
                com.brivivel.android.app.fragments.settings.BadgePanelFragment.class,
                com.brivivel.android.app.fragments.settings.EventBadgeSettings.class,
                com.brivivel.android.app.fragments.settings.ProfileSettingsFragment.class,
                com.brivivel.android.app.fragments.settings.SocialPanelFragment.class,
                com.brivivel.android.app.fragments.slidingmenu.LeftMenuFragment.class,
                com.brivivel.android.app.fragments.slidingmenu.NotificationCenterFragment.class,
                com.brivivel.android.app.fragments.slidingmenu.SearchFragment.class,
                com.brivivel.android.app.gcm.GcmIntentService.class,
                com.brivivel.android.app.persistance.PersistanceManager.class,
                com.brivivel.android.app.providers.HoustonProvider.class,
                com.brivivel.android.app.providers.ItemStreamerProvider.class,
                com.brivivel.android.app.providers.SocialProvider.class
        },
        library = true,
        complete = false
)
public class BrivivelActivityModule {

    // The event this scope is for. It is null when the scope is the app itself, and every provider
    // below branches on that or passes it through.
    private final String mEventId;

    // The id is kept as given; null is a valid value and selects the app scope.
    public BrivivelActivityModule(String eventId) {
        mEventId = eventId;
    }

    // Gives the raw event id, null included, so injected classes can tell an event screen from an
    // app screen by checking for null.
    @Provides
    @EventId
    String provideEventId() {
        return mEventId;
    }

    /**
     * The event id, or the app id when the screen shows the app itself.
     */
    @Provides
    @AppStageId
    String provideAppStageId(@AppId String appId) {
        // Lets callers key data by one id whatever the scope. For example, with event id "e1" and
        // app id "a1" the stage id is "e1"; with a null event id it is "a1".
        return mEventId != null ? mEventId : appId;
    }

    /**
     * The preferences of this app and event ("storate_<app>_<event>", event "null" for the app).
     */
    @Provides
    @Singleton
    SharedPreferences provideEventPreferences(Context context, @AppId String appId) {
        // The file name is built from both ids, so each app and event pair gets its own file. For
        // example, app "a1" with event "e1" uses "storate_a1_e1", and app "a1" with no event uses
        // "storate_a1_null" because String.format prints a null as "null". Singleton scope gives
        // one instance per graph that holds this module.
        return context.getSharedPreferences(String.format("storate_%s_%s", appId, mEventId), Context.MODE_PRIVATE);
    }
}
