/*
 * Loads an RSS feed and lists its entries, filtered by the search text of the parent
 * PagerFragment. Refresh requests are pushed into a PublishSubject. switchMap turns each request
 * into a feed load, and each loaded entry gets the first img src in its HTML content as its image
 * url. In onViewCreated, the feed stream is joined with the search stream through combineLatest.
 * Each pair is filtered by title or snippet and swapped into the adapter. retry resubscribes after
 * a failed load, so later refreshes still work.
 */
package com.brivivel.android.app.fragments.guide;

import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.util.Pair;
import android.view.View;
import android.widget.AdapterView;

import butterknife.OnItemClick;

import com.brivivel.android.app.R;
import com.brivivel.android.app.adapters.guide.NewsAdapter;
import com.brivivel.android.app.fragments.base.BaseQueryFragment;
import com.brivivel.android.app.model.rss.RssFeed;
import com.brivivel.android.app.model.rss.RssFeedResponse;
import com.brivivel.android.app.rest.RssClient;
import com.brivivel.android.app.utils.Injectable;
import com.brivivel.android.app.utils.Utils;
import com.brivivel.android.app.widget.ProgressLayout;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.inject.Inject;

import rx.Notification;
import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.subjects.PublishSubject;

import timber.log.Timber;

public class NewsQueryFragment extends BaseQueryFragment implements
        SwipeRefreshLayout.OnRefreshListener,
        Injectable {

    /**
     * Captures the first quoted src value inside an img tag. For example, <img class="a"
     * src="x.png"> yields x.png.
     */
    private static final Pattern FIND_IMAGE_SRC_PATTERN = Pattern.compile("<img.+?src=[\\\"'](.+?)[\\\"'].*?>");

    @Inject
    RssClient mRssClient;
    private String mFeedUrl;
    private Observable<RssFeed> mRssFeedObservable;
    /**
     * Each onNext on this subject requests one feed load. It does not replay, so only requests
     * made while subscribed take effect.
     */
    private PublishSubject<Void> updateRequests = PublishSubject.create();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The feed url comes from the PARAM_ARG argument.
        mFeedUrl = getArguments().getString(PARAM_ARG);

        // switchMap drops the load still running when a newer refresh arrives. observeOn makes the
        // adapter and view callbacks downstream run on the main thread.
        mRssFeedObservable = updateRequests
                .switchMap(ignore -> loadFeed(ignore))
                .doOnNext(f -> extractImageUrls(f))
                .observeOn(AndroidSchedulers.mainThread());
    }

    private Observable<RssFeed> loadFeed(Void ignore) {
        // The url and the number 50 are passed to the client, and the response is unwrapped to its
        // feed.
        return mRssClient.getRssFeed(mFeedUrl, 50)
                .map(NewsQueryFragment::toFeed);
    }

    private static RssFeed toFeed(RssFeedResponse rssFeedResponse) {
        return rssFeedResponse.responseData.feed;
    }

    /**
     * Only the first image match is used. An entry with no img tag keeps whatever imageURL it
     * already had.
     */
    private static void extractImageUrls(RssFeed rssFeed) {
        for (RssFeed.RssEntry entry : rssFeed.entries) {
            Matcher matcher = FIND_IMAGE_SRC_PATTERN.matcher(entry.content);
            if (matcher.find()) {
                entry.imageURL = matcher.group(1);
            }
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Timber.d("getParentFragment()" + getParentFragment());
        super.onViewCreated(view, savedInstanceState);
        mSwipeRefreshLayout.setOnRefreshListener(this);
        // The progress state shows until the first feed event switches to content.
        mProgressLayout.switchState(ProgressLayout.State.PROGRESS);

        final NewsAdapter adapter = new NewsAdapter(getActivity());
        mListView.setAdapter(adapter);

        // doOnEach fires for both feeds and errors, so the spinner and refresh indicator stop
        // either way. After an error is reported, retry resubscribes to the subject, and the
        // stream then waits for the next refresh.
        Observable<RssFeed> feedObservable = mRssFeedObservable
                .doOnEach(this::onFeedEvent)
                .doOnError(this::onFeedError).retry();
        // The parent must be a PagerFragment, or this cast throws.
        Observable<String> searchObs = ((PagerFragment) getParentFragment()).searchObs;
        // combineLatest emits only once both the feed and the search text have emitted. After
        // that, a new search string refilters the latest feed without reloading it.
        unsubscrubeOnDestroyView(
                Observable.combineLatest(feedObservable, searchObs, Pair::create)
                        .flatMap(NewsQueryFragment::filterEntries)
                        .subscribe(entries -> swapEntries(adapter, entries)));

        // The first load is requested after the subscription is in place, because the subject
        // would drop a request sent earlier.
        onRefresh();
    }

    private void onFeedEvent(Notification notification) {
        mProgressLayout.switchState(ProgressLayout.State.CONTENT);
        mSwipeRefreshLayout.setRefreshing(false);
    }

    private void onFeedError(Throwable e) {
        Timber.e(e, "Error while loading News from %s", mFeedUrl);
        Utils.showAlert(getActivity(), "Error");
    }

    private static Observable<List<RssFeed.RssEntry>> filterEntries(Pair<RssFeed, String> feedWithFilterString) {
        return Observable.from(feedWithFilterString.first.entries)
                .filter(e -> matchesSearch(feedWithFilterString, e))
                .toList();
    }

    /**
     * Case-insensitive substring match on the title or the snippet. A null or empty search keeps
     * every entry, and "expo" matches the title "Tech EXPO".
     */
    private static Boolean matchesSearch(Pair<RssFeed, String> rssFeedStringPair,
                                         RssFeed.RssEntry rssEntry) {
        return TextUtils.isEmpty(rssFeedStringPair.second)
                || rssEntry.title.toLowerCase().contains(rssFeedStringPair.second.toLowerCase())
                || rssEntry.contentSnippet.toLowerCase().contains(rssFeedStringPair.second.toLowerCase());
    }

    private static void swapEntries(NewsAdapter adapter, List entries) {
        adapter.swap(entries);
    }

    @Override
    public void onRefresh() {
        // Void has no instances, so null is the value pushed to request a reload.
        updateRequests.onNext(null);
    }

    @OnItemClick(R.id.list)
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        RssFeed.RssEntry entry = (RssFeed.RssEntry) parent.getAdapter().getItem(position);
        // Opens the detail screen with the entry's title and raw HTML content.
        getBaseActivity().switchContent(AboutDetailsFragment.newInstance(entry.title, entry.content));
    }

}
