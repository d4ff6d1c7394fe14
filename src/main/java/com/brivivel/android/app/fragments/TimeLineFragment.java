/*
 * Shows a scrolling list fed by the aggregator's item stream, topped by a header built from the
 * application config. It also handles pull-to-refresh, loads older entries when scrolling reaches
 * the end, and fetches newer ones on a timer. Touching the list, or disabling swipe-to-refresh,
 * marks the list busy, and incoming lists are held back until busy clears. When the user is away
 * from the top, a new list keeps the visible entry in place and a button counts the inserted
 * items. Once scrolling settles, the visible range plus a prefetch span is sent to the aggregator.
 * A photo post goes from the picker child fragment, through a square crop, into the send-message
 * screen.
 */
package com.brivivel.android.app.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Pair;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import butterknife.InjectView;
import butterknife.OnClick;

import com.brivivel.android.app.R;
import com.brivivel.android.app.activities.base.BaseAppActivity;
import com.brivivel.android.app.adapters.timeline.SocialAdapterContainer;
import com.brivivel.android.app.adapters.timeline.TimeLineAdapter;
import com.brivivel.android.app.annotations.ForApplication;
import com.brivivel.android.app.fragments.base.BaseAppFragment;
import com.brivivel.android.app.fragments.profile.SignupStep1Fragment;
import com.brivivel.android.app.keen.KeenHelper;
import com.brivivel.android.app.model.attendee.Attendee;
import com.brivivel.android.app.model.config.AppConfigDetails;
import com.brivivel.android.app.model.config.AppStageConfig;
import com.brivivel.android.app.model.config.EventConfigDetails;
import com.brivivel.android.app.model.timeline.AbstractTimeLineContentItem;
import com.brivivel.android.app.model.timeline.TimeLineItem;
import com.brivivel.android.app.model.timeline.TimeLinePost;
import com.brivivel.android.app.providers.HoustonProvider;
import com.brivivel.android.app.providers.ReactiveDataFacade;
import com.brivivel.android.app.providers.SocialProvider;
import com.brivivel.android.app.providers.TimeLineAgregator;
import com.brivivel.android.app.utils.FlowUtils;
import com.brivivel.android.app.utils.Injectable;
import com.brivivel.android.app.widget.HeaderView;
import com.brivivel.android.app.widget.ProgressLayout;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.soundcloud.android.crop.Crop;

import java.io.File;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.inject.Inject;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.observables.BlockingObservable;
import rx.subjects.BehaviorSubject;

import timber.log.Timber;

/**
 * Serves as the adapter's container and as the receiver of images from the picker child fragment.
 */
public class TimeLineFragment extends BaseAppFragment implements Injectable, SocialAdapterContainer, ImagePickFragment.ImagePickerReceiver {

    /**
     * The same tag is used to add the picker in onCreate and to find it in getImagePickFragment,
     * so the two must stay equal.
     */
    private static final String IMAGE_PICKER_TAG = "IMAGE_PICKER_FRAGMENT";

    @InjectView(R.id.new_items_button) Button mNewItemsButton;
    @InjectView(R.id.list) ListView mTimelineListView;
    @InjectView(R.id.progress_layout) ProgressLayout mProgressLayout;
    @InjectView(R.id.swipe_layout) SwipeRefreshLayout mSwipeRefreshLayout;

    @Inject SocialProvider mSocialProvider;
    @Inject HoustonProvider mHoustonProvider;
    @Inject ObjectMapper mMapper;
    @Inject FlowUtils mFlowUtils;
    @Inject ReactiveDataFacade mReactiveDataFacade;
    @Inject KeenHelper mKeenHelper;
    @Inject TimeLineAgregator mAgregator;

    @Inject @ForApplication SharedPreferences mAppSharedPreferences;

    TimeLineAdapter mTimeLineAdapter;
    /**
     * True only while the list's first visible position is 0, the header. It decides whether a new
     * list replaces the content and scrolls to the top, or keeps the current scroll position.
     */
    boolean followUpdates = true;
    /**
     * Running count of items inserted above while the user was scrolled away. onScroll resets it
     * to 0 once the header is back at the top.
     */
    int newItemsCount;

    /**
     * Starts false so a list can be shown as soon as the first one arrives. Being a
     * BehaviorSubject, it hands its latest value to each onResume subscription.
     */
    private BehaviorSubject<Boolean> busyTimeline = BehaviorSubject.create(false);
    /**
     * Bound to the looper of the thread that constructs the fragment; used only for the delayed
     * switch after a crop.
     */
    private Handler mHandler = new Handler();

    public static TimeLineFragment newInstance() {
        return new TimeLineFragment();
    }

    @Override
    protected int getLayoutResource() {
        return R.layout.fragment_timeline;
    }

    private void openSendMessage() {
        getBaseActivity().switchContent(SendMessageFragment.newInstance(null));
    }

    @OnClick(R.id.button_send_message)
    public void sendMessage() {
        // The returned subscription is registered so it is released when the fragment is
        // destroyed.
        this.unsubscrubeOnDestroy(mFlowUtils.loginedAction(this::openSendMessage, getBaseActivity()));
    }

    @OnClick(R.id.button_send_photo)
    public void sendPhoto() {
        this.unsubscrubeOnDestroy(mFlowUtils.loginedAction(this::requestPhotoImage, getBaseActivity()));
    }

    private void requestPhotoImage() {
        getImagePickFragment()
                .requestImage(getActivity());
    }


    /**
     * "Yes" opens the first signup step; "no" only dismisses the dialog.
     */
    private void showLoginDialog(String message) {
        new AlertDialog.Builder(getActivity())
                .setTitle("Create profile?")
                .setMessage(message)
                .setPositiveButton(android.R.string.yes,this::openSignup)
                .setNegativeButton(android.R.string.no, TimeLineFragment::dismissDialog)
                .create().show();
    }

    private void openSignup(DialogInterface dialogInterface, int i){
        getBaseActivity().switchContent(new SignupStep1Fragment());
    }

    private static void dismissDialog(DialogInterface dialogInterface, int i){
        dialogInterface.dismiss();
    }

    private ImagePickFragment getImagePickFragment() {
        // Finds the child added in onCreate, or the one the fragment manager restored under the
        // same tag.
        return (ImagePickFragment) getChildFragmentManager().findFragmentByTag(IMAGE_PICKER_TAG);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mKeenHelper.reportViewTimeline();

        // Added only on first creation. After recreation the fragment manager restores the child
        // itself, so adding it again would create a second picker.
        if (savedInstanceState == null) {
            getChildFragmentManager()
                    .beginTransaction()
                    .add(new ImagePickFragment(), IMAGE_PICKER_TAG)
                    .commit();
        }

        // The adapter is created here rather than in onViewCreated, so it outlives view teardown
        // and keeps its items. It is set on each new ListView.
        mTimeLineAdapter = new TimeLineAdapter(mSocialProvider, mMapper, true, this, mReactiveDataFacade, mFlowUtils);

        // ambWith mirrors whichever source emits first and drops the other. An error becomes one
        // null id followed by completion.
        Observable<String> mMyAttendeeUpdates = mReactiveDataFacade.getMyAttendeeUpdates()
                .ambWith(mReactiveDataFacade.updateMyAttendee())
                .map(TimeLineFragment::getAttendeeId)
                .onErrorReturn(TimeLineFragment::ignoreError)
                .observeOn(AndroidSchedulers.mainThread());
        unsubscrubeOnDestroy(
                mMyAttendeeUpdates.subscribe(mTimeLineAdapter::setMyAttendeeId));
    }

    private static String getAttendeeId(Attendee attendee) {
        return attendee.id;
    }

    private static String ignoreError(Throwable error) {
        return null;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // DOWN and MOVE mark the list busy, and any other action clears it. The event is still
        // passed to the list's own onTouchEvent so scrolling works, and returning true consumes
        // it.
        mTimelineListView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                int action = event.getActionMasked();
                busyTimeline.onNext(action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_MOVE);
                v.onTouchEvent(event);
                return true;
            }
        });

        // The progress state stays until showTimelineItems receives its first list.
        mProgressLayout.switchState(ProgressLayout.State.PROGRESS);

        // The HeaderView is wrapped so the small_margin bottom padding separates it from the first
        // entry. The header is added before setAdapter, as older platform versions require.
        LinearLayout headerContainer = new LinearLayout(getActivity());
        headerContainer.setPadding(0, 0, 0, getResources().getDimensionPixelSize(R.dimen.small_margin));
        HeaderView headerView = new HeaderView(getActivity());
        headerContainer.addView(headerView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT));
        mTimelineListView.addHeaderView(headerContainer);
        mTimelineListView.setAdapter(mTimeLineAdapter);

        // Tied to the view's lifetime because the callback writes into this view's header.
        unsubscrubeOnDestroyView(
                mHoustonProvider.getApplicationConfig().subscribe(s -> applyHeaderConfig(headerView, s)));

        mSwipeRefreshLayout.setOnRefreshListener(this::onSwipeRefresh);
        mSwipeRefreshLayout.setColorScheme(R.color.appearance_light_blue,
                R.color.appearance_green,
                R.color.appearance_yellow,
                R.color.appearance_red);

        // Nothing is installed until this Observable is subscribed below; that subscription is
        // what sets the scroll listener on the list.
        Observable<Integer> scrollStates = Observable.<Integer>create(this::setupScrollListener);

        // throttleWithTimeout emits a state only after one second with no newer state. For
        // example, FLING then IDLE 300 ms apart yields IDLE one second later, which passes the
        // filter and refreshes the viewport. It emits on a background scheduler, hence the switch
        // to the main thread.
        unsubscrubeOnDestroyView(
                scrollStates.throttleWithTimeout(1, TimeUnit.SECONDS)
                        .filter(TimeLineFragment::isScrollIdle)
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(this::onScrollIdle));

        // Requests coming from the adapter also recompute the viewport.
        unsubscrubeOnDestroyView(
                mTimeLineAdapter.getUpdatesRequests().subscribe(this::onViewportSettled));
    }

    /**
     * A single config sets the appearance. Otherwise the event card gets the stored app color,
     * which falls back to the opaque ARGB value 0xFF249CDD. A failed cast or missing field shows
     * the placeholder, but only while the header is attached to the list.
     */
    private void applyHeaderConfig(HeaderView headerView, AppStageConfig s) {
        try {
            if (s.data.isSingle()) {
                headerView.setApperence(((AppConfigDetails) s.data).appearance);
            } else {
                EventConfigDetails eventConfigDetails = (EventConfigDetails) s.data;
                headerView.setEventCard(eventConfigDetails.card,
                        mAppSharedPreferences.getInt(BaseAppActivity.APP_COLOR, 0xFF249CDD));
            }
        } catch (Exception e) {
            if (mTimelineListView.getHeaderViewsCount() > 0) {
                headerView.showPlaceholder();
            }
        }
    }

    /**
     * Asks the aggregator for entries newer than the current first one, and also refreshes the
     * config that drives the header.
     */
    private void onSwipeRefresh() {
        loadNewer();
        mHoustonProvider.refresh();
    }

    private void setupScrollListener(Subscriber<? super Integer> subscriber) {
        mTimelineListView.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // The raw state is emitted before the end-of-list check, so the viewport debounce
                // sees every state.
                subscriber.onNext(scrollState);
                isScrollCompleted(scrollState);
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

                // Position 0 is the header container, so follow mode holds only while the header
                // is visible at the top.
                followUpdates = firstVisibleItem == 0;
                if (followUpdates) {
                    newItemsCount = 0;
                }
            }

            // Lives in this listener instance and blocks a second loadOlder while one is still in
            // flight.
            private boolean isLoading;

            private void isScrollCompleted(int scrollState) {
                // getCount includes the header. With 1 header and 20 entries the count is 21, so
                // loading starts once the last visible position is at least 20 and the list is
                // idle.
                if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE
                        && (mTimelineListView.getLastVisiblePosition() >= mTimelineListView.getCount() - 1)
                        && !isLoading) {

                    // Walks back from the end to the last content item and skips other item kinds.
                    // lastId stays null when there is none.
                    String lastId = null;
                    for(int i = mTimeLineAdapter.getCount() -1 ; i >= 0; --i) {
                        TimeLineItem item = mTimeLineAdapter.getItem(i);
                        if (item instanceof AbstractTimeLineContentItem) {
                            lastId = ((AbstractTimeLineContentItem) item).id;
                            break;
                        }
                    }

                    // Set before subscribing, so an idle state that arrives while the request is
                    // pending is ignored.
                    isLoading = true;
                    mSwipeRefreshLayout.setRefreshing(true);
                    // The loaded list itself is discarded; the list only changes through the
                    // agregate() stream subscribed in onResume.
                    unsubscrubeOnDestroyView(
                            mAgregator.loadOlder(lastId)
                            .observeOn(AndroidSchedulers.mainThread())
                            .finallyDo(this::onLoadOlderFinished)
                            .subscribe(this::ignoreLoaded, this::logLoadOlderError));
                }
            }

            // Runs through finallyDo on both completion and error, so the guard and the spinner
            // are always cleared.
            private void onLoadOlderFinished() {
                isLoading = false;
                mSwipeRefreshLayout.setRefreshing(false);
            }

            private void ignoreLoaded(List any) {}

            private void logLoadOlderError(Throwable error) {
                Timber.e(error, "timeline load more failed");
            }
        });
    }

    private static Boolean isScrollIdle(Integer scrollInt) {
        return scrollInt == AbsListView.OnScrollListener.SCROLL_STATE_IDLE;
    }

    private void onScrollIdle(Integer any) {
        updateViewport();
    }

    private void onViewportSettled(Object viewportRequest) {
        updateViewport();
    }

    @Override
    public void onResume() {
        super.onResume();

        // combineLatest pairs the latest list with the latest busy flag. Pairs are dropped while
        // busy, and when busy returns to false a new pair is emitted with the last list, so a held
        // list appears at that point. distinctUntilChanged on busy stops repeated MOVE events from
        // re-emitting pairs. distinctUntilChanged on lists skips a list equal to the one just
        // shown.
        Observable<List<TimeLineItem>> timelineItems =
                Observable.combineLatest(mAgregator.agregate(),
                        busyTimeline.distinctUntilChanged().doOnNext(TimeLineFragment::logBusyState),
                        Pair::create)
                        .doOnNext(TimeLineFragment::logUpdatePending)
                        .filter(TimeLineFragment::isNotHolding)
                        .map(TimeLineFragment::getTimelineItems)
                        .distinctUntilChanged()
                        .doOnNext(TimeLineFragment::logTimelineUpdated);

        // Subscribed on resume and released on pause, so the list is not touched while paused.
        unsubscrubeOnPause(timelineItems.observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::showTimelineItems));

        // Ticks first after 2 seconds, then every 60 seconds, each tick asking for newer entries.
        unsubscrubeOnPause(
                Observable.timer(2, 60, TimeUnit.SECONDS)
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(this::onRefreshTick));
    }

    private static void logBusyState(Boolean busy) {
        Timber.d("listview is %s", busy ? "busy" : "idle");
    }

    private static void logUpdatePending(Pair<List<TimeLineItem>, Boolean> updatePair) {
        Timber.d(updatePair.second ? "holding update" : "pushing update");
    }

    private static Boolean isNotHolding(Pair<List<TimeLineItem>, Boolean> updatePair) {
        return !updatePair.second;
    }

    private static List<TimeLineItem> getTimelineItems(Pair<List<TimeLineItem>, Boolean> updatePair) {
        return updatePair.first;
    }

    private static void logTimelineUpdated(List items) {
        Timber.d("TIMELINE UPDATED!!!");
    }

    private void showTimelineItems(final List<TimeLineItem> items) {

        mProgressLayout.switchState(ProgressLayout.State.CONTENT);

        if (followUpdates) {
            mTimeLineAdapter.swap(items);
            scrollToTop();
        } else {

            // diff is the index in the new list of the adapter's current first item, which equals
            // the number of items inserted above it. For example, a first id "a" and a new list
            // [x, y, a, …] give 2. It stays 0 when the id is not found.
            int diff = 0;

            if(mTimeLineAdapter.getCount() > 0) {
                String firstId = mTimeLineAdapter.getItem(0).getId();

                for(int i = 0; i < items.size(); ++i) {
                    TimeLineItem item = items.get(i);

                    if(item.getId().equals(firstId)) {
                        diff = i;
                        break;
                    }
                }
            }

            // The first visible position (header included) and the top child's pixel offset are
            // saved before the swap replaces the rows.
            int index = mTimelineListView.getFirstVisiblePosition();
            View v = mTimelineListView.getChildAt(0);
            int top = (v == null) ? 0 : v.getTop();

            mTimeLineAdapter.swap(items);

            // Shifting by diff keeps the same entry at the same offset. For example, index 5, top
            // -40 and diff 2 give setSelectionFromTop(7, -40).
            int restoredPosition = index + diff;
            restoredPosition = restoredPosition < 0 ? 0 : restoredPosition;

            mTimelineListView.setSelectionFromTop(restoredPosition, top);

            // The button appears only when the view is off the header, the top row is partly
            // scrolled and items were inserted. Counts add up, so updates of 2 and 3 read "New 5
            // items".
            if(restoredPosition != 0 && top != 0 && diff > 0) {
                newItemsCount += diff;

                mNewItemsButton.setText(String.format("New %d item%s", newItemsCount, newItemsCount > 1 ? "s" : ""));
                mNewItemsButton.setVisibility(View.VISIBLE);
            }
        }

        mSwipeRefreshLayout.setRefreshing(false);
        // The listener is reinstalled for each list so that it reads the list just shown. Only
        // TimeLinePost entries open details.
        mTimelineListView.setOnItemClickListener((parent, view1, position, id) -> {
            // list positions include the header view
            int itemPosition = position - mTimelineListView.getHeaderViewsCount();
            if (!items.isEmpty() && itemPosition >= 0 && itemPosition < items.size()) {
                TimeLineItem entry = items.get(itemPosition);
                if (entry instanceof TimeLinePost) {
                    TimeLinePost post = (TimeLinePost) entry;
                    PostDetailsFragment fragment = PostDetailsFragment.newInstance(post.id, false);
                    getBaseActivity().switchContent(fragment);
                }
            }
        });
    }

    private void onRefreshTick(Long any) {
        loadNewer();
    }

    /**
     * Hides the button but leaves the count as it is; onScroll zeroes it when the header reaches
     * the top.
     */
    @OnClick(R.id.new_items_button)
    protected void scrollToTop() {
        mTimelineListView.smoothScrollToPosition(0);
        mNewItemsButton.setVisibility(View.INVISIBLE);
    }

    private void loadNewer() {
        // Id of the first content item in adapter order, or null when there is none. The blocking
        // call runs at once over the in-memory list.
        String firstId = Observable.from(mTimeLineAdapter.getItems())
                .ofType(AbstractTimeLineContentItem.class)
                .map(item -> item.id)
                .toBlocking()
                .firstOrDefault(null);

        // materialize plus first takes the first notification, whether item, error or completion,
        // so the spinner stops in every case and errors never reach subscribe as onError.
        mAgregator.loadNewer(firstId)
                  .materialize()
                  .first()
                  .observeOn(AndroidSchedulers.mainThread())
                  .subscribe(notification -> mSwipeRefreshLayout.setRefreshing(false));
    }

    private void updateViewport() {
        // Subtracting the header count turns list positions into adapter indexes. A visible header
        // gives -1, which is clamped to 0.
        int firstVisible = mTimelineListView.getFirstVisiblePosition() - mTimelineListView.getHeaderViewsCount();
        firstVisible = Math.max(0, firstVisible);
        int lastVisible = mTimelineListView.getLastVisiblePosition() - mTimelineListView.getHeaderViewsCount();
        // The range is extended by its own span and capped at the adapter's end. For example, with
        // one header and positions 3 to 8, the indexes are 2 to 7, the prefetch is 5, and the end
        // becomes 12 or count - 1, whichever is smaller.
        int prefetch = lastVisible - firstVisible;
        lastVisible = lastVisible + prefetch;
        lastVisible = Math.min(lastVisible, mTimeLineAdapter.getCount() - 1);

        // With an empty adapter lastVisible is -1, so nothing is sent.
        if (firstVisible >= 0 && lastVisible >= firstVisible) {
            BlockingObservable<String> entryIds = Observable.from(mTimeLineAdapter.getItems())
                    .skip(firstVisible)
                    .take(lastVisible - firstVisible + 1)
                    .ofType(AbstractTimeLineContentItem.class)
                    .map(item -> item.id)
                    .toBlocking();

            // A null first id is sent while the top of the list is in view. Each OrDefault call
            // iterates the items again.
            String firstId = firstVisible == 0 ? null : entryIds.firstOrDefault(null);
            String lastId = entryIds.lastOrDefault(null);

            mAgregator.updateItems(firstId, lastId);
        }
    }

    /**
     * Enables or disables swipe to refresh and marks the timeline as busy while disabled.
     *
     * @param disable disable swipe to refresh
     */
    @Override
    public void disableSwipeToRefresh(boolean disable) {

        Timber.d("disable swipe to refresh, %b", disable);

        // Disabling also holds incoming lists through the busy flag, and re-enabling releases the
        // last held list.
        mSwipeRefreshLayout.setEnabled(!disable);
        busyTimeline.onNext(disable);
    }

    @Override
    public String getTitle(Context context) {
        return context.getString(R.string.timeline);
    }

    @Override
    public boolean isNotificationMenuVisible() {
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Timber.d("onActivityResult, data = %s", data);

        super.onActivityResult(requestCode, resultCode, data);
        // Crop results are handled here; the picker fragment gets its own results from the
        // support library. The fragment switch is posted 100 ms later, so it runs after this
        // callback returns.
        if (resultCode == Activity.RESULT_OK && requestCode == Crop.REQUEST_CROP) {
            mHandler.postDelayed(() -> {
                getBaseActivity().switchContent(SendMessageFragment.newInstance(Crop.getOutput(data)));
            }, 100);
        }
    }

    @Override
    public void onImageReceived(Uri uri) {
        // The single cache file is deleted before each crop so the previous output is not reused.
        // The crop is square and at most 1024 by 1024 pixels.
        final File imageCacheFile = new File(getBaseActivity().getCacheDir(), "cropped");
        if (imageCacheFile.exists()) {
            imageCacheFile.delete();
        }

        Crop crop = new Crop(uri)
                .withMaxSize(1024, 1024)
                .output(Uri.fromFile(imageCacheFile))
                .asSquare();

        crop.start(getBaseActivity());
    }

    @Override
    public void onImagePickError(Throwable error) {
        // Every pick error produces the same "Canceled" toast, whatever its cause.
        Timber.e(error, "take photo");
        Toast.makeText(getActivity(), "Canceled", Toast.LENGTH_SHORT).show();
    }
}
