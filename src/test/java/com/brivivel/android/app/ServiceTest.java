/*
 * Tests the service layer against the server: config loading and caching, paged timeline
 * streaming, and the mapping of RPC errors. graph() extends the app's object graph with a
 * BrivivelActivityModule for one event, so each test gets its providers from the same wiring the
 * app uses. collect() subscribes to an Observable and waits until a given number of values has
 * arrived, returning the list as it fills.
 */
package com.brivivel.android.app;

import com.brivivel.android.app.model.config.AppStageConfig;
import com.brivivel.android.app.model.config.EventConfigDetails;
import com.brivivel.android.app.model.features.guide.ScheduleFeature;
import com.brivivel.android.app.model.timeline.AbstractTimeLineContentItem;
import com.brivivel.android.app.persistance.PersistanceManager;
import com.brivivel.android.app.providers.HoustonProvider;
import com.brivivel.android.app.providers.ItemStreamer;
import com.brivivel.android.app.providers.ItemStreamerProvider;
import com.brivivel.android.app.providers.SocialProvider;
import com.brivivel.android.app.rpc.JsonRpcException;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import dagger.ObjectGraph;
import rx.Observable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The service layer against the stand-in back end, built from the app's own graph. */
@RunWith(RobolectricTestRunner.class)
public class ServiceTest {

    @Rule
    public final AppRun.StandIn standIn = new AppRun.StandIn();

    private static ObjectGraph graph(String eventId) {
        // Each call builds a fresh child graph on top of the application graph; a null event id
        // gives providers that are not tied to an event.
        return BrivivelApplication.getApp(RuntimeEnvironment.getApplication()).getObjectGraph(null)
                .plus(new BrivivelActivityModule(eventId));
    }

    private static <T> List<T> collect(Observable<T> observable, int count) {
        List<T> values = new ArrayList<>();
        // subscribe returns at once and values arrive from other threads; errors are only printed,
        // so a failing Observable shows up as the timeout message listing the values so far.
        observable.subscribe(values::add, Throwable::printStackTrace);
        // Waits for at least count values; more may still be added to the same list afterwards.
        assertTrue("expected " + count + " values, got " + values, AppRun.waitFor(() -> values.size() >= count));
        return values;
    }

    @Test
    public void configComesFromNetworkThenFromStorageAndA304KeepsTheStoredOne() {
        // Nothing is stored in a fresh graph, so this config comes from the network: version
        // "summit-3" with one schedule feature.
        List<AppStageConfig> first = collect(graph("ev-summit").get(HoustonProvider.class).getApplicationConfig(), 1);
        assertEquals("summit-3", first.get(0).version);
        assertEquals(1, first.get(0).data.getFeaturesByClass(ScheduleFeature.class).size());

        // a stored config of the current version: the server answers 304 and the stored one stays
        ObjectGraph graph = graph("ev-summit");
        AppStageConfig stored = first.get(0);
        ((EventConfigDetails) stored.data).card.name = "Stored";
        // The saved copy has a changed card name so it can be told apart from one that came from
        // the network.
        graph.get(PersistanceManager.class).saveApplicationConfig(stored);
        HoustonProvider provider = graph.get(HoustonProvider.class);
        // The stored config is emitted first; after the server's 304 the second value still
        // carries the changed name, so the stored one was kept.
        List<AppStageConfig> second = collect(provider.getApplicationConfig(), 2);
        assertEquals("Stored", ((EventConfigDetails) second.get(0).data).card.name);
        assertEquals("Stored", ((EventConfigDetails) second.get(1).data).card.name);

        // The second value that refresh emits is FALSE here, with the server answering 304 for the
        // stored version.
        assertEquals(Boolean.FALSE, collect(provider.refresh(), 2).get(1));
    }

    @Test
    public void streamerPagesUntilTheCursorEndsAndMergesNewerItemsById() {
        ObjectGraph graph = graph("ev-summit");
        SocialProvider social = graph.get(SocialProvider.class);
        collect(social.login("alice@example.com", "alice-pass"), 1);
        // 25 new posts span more than one page, so loadAll has to follow the cursor; the count is
        // checked as above 25 because the event already holds items.
        for (int i = 0; i < 25; i++) {
            collect(social.timelineCreatePost("post " + i), 1);
        }
        ItemStreamer<AbstractTimeLineContentItem, SocialProvider.TimelineResponse> streamer = graph
                .get(ItemStreamerProvider.class).createStreamer(social::timelineFetch);
        // loadAll emits items page by page until the cursor ends, and
        // toList().toBlocking().single() waits for the whole run; the newest post comes first.
        List<AbstractTimeLineContentItem> all = streamer.loadAll().toList().toBlocking().single();
        assertTrue(all.size() > 25);
        assertEquals("post 24", ((com.brivivel.android.app.model.timeline.TimeLinePost) all.get(0)).entry.attrs.text);

        List<List<AbstractTimeLineContentItem>> lists = collect(streamer.getStream(), 1);
        int initial = lists.get(0).size();
        String newest = collect(social.timelineCreatePost("newer"), 1).get(0)[0];
        // Fetches items between the newest id and the previous head, up to 10; the stream must
        // emit a second list exactly one longer, with the new post on top, so items already held
        // are merged by id, not repeated.
        streamer.updateFromTo(newest, all.get(0).getId(), 10);
        assertTrue(AppRun.waitFor(() -> lists.size() == 2));
        assertEquals(initial + 1, lists.get(1).size());
        assertEquals(newest, lists.get(1).get(0).getId());
    }

    @Test
    public void jsonRpcErrorReachesTheCallerAsJsonRpcException() {
        List<Throwable> errors = new ArrayList<>();
        // No event and no login: the server's "not logged in" error must reach the subscriber as a
        // JsonRpcException whose mRpcError holds the message.
        graph(null).get(SocialProvider.class).myProfile().subscribe(p -> { }, errors::add);
        assertTrue(AppRun.waitFor(() -> !errors.isEmpty()));
        assertTrue(errors.get(0) instanceof JsonRpcException);
        assertEquals("not logged in", ((JsonRpcException) errors.get(0)).mRpcError.message);
    }
}
