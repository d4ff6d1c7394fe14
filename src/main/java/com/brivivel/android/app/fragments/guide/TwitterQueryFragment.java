/*
 * Shows tweets for the query in the fragment arguments, narrowed by the search text of the parent
 * PagerFragment. onCreate builds a twitter4j client whose REST calls go to the app server's
 * twitter path, using keys from resources. onViewCreated turns the initial load and each swipe
 * refresh into a stream of fetches and keeps only the newest fetch. It combines that stream with
 * the search text, filters case-insensitively, and hands results to the adapter on the main
 * thread. The parent fragment must be a PagerFragment, because its searchObs is read by cast.
 */
package com.brivivel.android.app.fragments.guide;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.Pair;
import android.view.View;

import com.brivivel.android.app.R;
import com.brivivel.android.app.adapters.guide.TwitterAdapter;
import com.brivivel.android.app.fragments.base.BaseQueryFragment;
import com.brivivel.android.app.utils.AppMetadataHelper;
import com.brivivel.android.app.widget.ProgressLayout;

import java.util.ArrayList;
import java.util.List;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;
import rx.util.async.Async;

import timber.log.Timber;

import twitter4j.Paging;
import twitter4j.Query;
import twitter4j.QueryResult;
import twitter4j.Status;
import twitter4j.Twitter;
import twitter4j.TwitterFactory;
import twitter4j.auth.AccessToken;
import twitter4j.conf.Configuration;
import twitter4j.conf.ConfigurationBuilder;

public class TwitterQueryFragment extends BaseQueryFragment {

    /**
     * Upper bound on tweets asked for per request, for both timelines and searches.
     */
    private static final int DEFAULT_FETCH_SIZE = 50;
    private Twitter mTwitter;
    private String queryStr;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Requests go to the app server with "/twitter/1.1/" appended, not to Twitter directly.
        // The consumer key and secret come from string resources.
        ConfigurationBuilder cb = new ConfigurationBuilder()
                .setRestBaseURL(new AppMetadataHelper(getActivity()).getServerUrl() + "/twitter/1.1/")
                .setOAuthConsumerKey(getString(R.string.twitter_key))
                .setOAuthConsumerSecret(getString(R.string.twitter_secret));
        Configuration configuration = cb.build();

        TwitterFactory twitterFactory = new TwitterFactory(configuration);
        mTwitter = twitterFactory.getInstance();
        // Setting OAuth Access Token manually
        AccessToken accessToken = new AccessToken(getString(R.string.twitter_access_token), getString(R.string.twitter_access_secret));
        mTwitter.setOAuthAccessToken(accessToken);

        // A value starting with "@" is later treated as a user name, and anything else as search
        // text.
        queryStr = getArguments().getString(PARAM_ARG);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Timber.d("getParentFragment()" + getParentFragment());
        super.onViewCreated(view, savedInstanceState);

        // The progress state stays until the first list or error arrives.
        mProgressLayout.switchState(ProgressLayout.State.PROGRESS);
        TwitterAdapter adapter = new TwitterAdapter(getActivity(), new ArrayList<>());
        mListView.setAdapter(adapter);

        // The first source emits once at start and completes, and concat then subscribes to the
        // refresh source. That source emits on every pull-to-refresh and never completes.
        Observable<Void> updates = Observable.concat(
                Observable.from((Void) null),
                Observable.<Void>create(this::bindRefreshListener));

        // With switchMap, a refresh made while a fetch is still running drops the older fetch's
        // result.
        Observable<List<Status>> tweetsObs = updates.switchMap(this::searchCurrentQuery);
        Observable<String> searchObs = ((PagerFragment) getParentFragment()).searchObs;

        unsubscrubeOnDestroyView(
                Observable.combineLatest(tweetsObs, searchObs, Pair::create)
                .flatMap(TwitterQueryFragment::filterTweets)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(tweets -> showTweets(adapter, tweets), this::showSearchError));
    }

    private void bindRefreshListener(Subscriber<? super Void> subscriber) {
        // Setting the listener replaces any earlier one, so only the latest subscriber receives
        // refreshes.
        mSwipeRefreshLayout.setOnRefreshListener(() -> onRefresh(subscriber));
    }

    private void onRefresh(Subscriber<? super Void> subscriber) {
        // The app config is refreshed as well, and then the null emission triggers a new tweet
        // fetch.
        getBaseActivity().getHoustonProvider().refresh();
        subscriber.onNext(null);
    }

    /**
     * Always a full fetch; sinceId is never set here. A failed fetch is shown and gives no tweets,
     * so the chain goes on and the next refresh fetches again.
     */
    private Observable<List<Status>> searchCurrentQuery(Void v) {
        return search(queryStr, null)
                .observeOn(AndroidSchedulers.mainThread())
                .doOnError(this::showSearchError)
                .onErrorResumeNext(Observable.<List<Status>>empty());
    }

    private static Observable<List<Status>> filterTweets(Pair<List<Status>, String> search) {
        return Observable.from(search.first)
                .filter(tweet -> matchesQuery(search, tweet))
                .toList();
    }

    private static Boolean matchesQuery(Pair<List<Status>, String> search, Status tweet) {
        // An empty search passes every tweet; otherwise the match is a case-insensitive substring,
        // so "Rain" matches "heavy rain today".
        return TextUtils.isEmpty(search.second) ||
                tweet.getText().toLowerCase()
                .contains(
                        search.second.toLowerCase());
    }

    private void showTweets(TwitterAdapter adapter, List result) {
        mProgressLayout.switchState(ProgressLayout.State.CONTENT);
        mSwipeRefreshLayout.setRefreshing(false);
        // The whole list is replaced, and the swipe spinner is stopped because this may follow a
        // refresh.
        adapter.swap(result);
    }

    /**
     * Every failure shows the same no-connection state and ends the refresh indicator.
     */
    private void showSearchError(Throwable t) {
        mProgressLayout.switchState(ProgressLayout.State.ERROR, "No internet connection");
        mSwipeRefreshLayout.setRefreshing(false);
        Timber.e(t, "twitter search");
    }

    public Observable<List<Status>> search(String queryStr, Long sinceId) {
        // The fetch is started when search is called and runs on the io scheduler; its single list
        // or error is delivered to subscribers.
        return Async.start(() -> fetchTweets(queryStr, sinceId), Schedulers.io());
    }

    @SuppressWarnings("unchecked")
    private List fetchTweets(String queryStr, Long sinceId) {
        List<Status> tweets;
        try {
            // "@name" loads that user's timeline, anything else is a search query
            if (queryStr.startsWith("@")) {
                // Strips the leading "@", so "@brivivel" loads the timeline of "brivivel".
                String username = queryStr.substring(1);
                Paging paging = new Paging();
                paging.setCount(DEFAULT_FETCH_SIZE);
                if (sinceId != null) {
                    // A sinceId limits the results to tweets newer than that id; with null, the
                    // latest tweets up to the fetch size are returned.
                    paging.setSinceId(sinceId);
                }
                tweets = mTwitter.getUserTimeline(username, paging);
            } else {
                Query query = new Query(queryStr);
                query.setCount(DEFAULT_FETCH_SIZE);
                if (sinceId != null) {
                    query.setSinceId(sinceId);
                }
                QueryResult result = mTwitter.search(query);
                tweets = result.getTweets();
            }
        } catch (Exception e) {
           throw new RuntimeException(e);
        }
        return tweets;
    }
}
