/*
 * Shows a swipeable set of photo posts, with the owner's badge and like and reply buttons for the
 * photo on screen. onCreate makes one details subject per post id and starts a fetch for each
 * through requestUpdateFor, which feeds that subject and the one-shot attendeeId subject. Each
 * pager page subscribes to its own subject to load the photo. onViewCreated follows mSelectedItem
 * with switchMap, so the buttons track only the selected page. A like or unlike triggers a refetch
 * of that page, and the new details flow back through the same subjects to redraw the image and
 * buttons.
 */
package com.brivivel.android.app.fragments;

import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.InjectView;

import com.brivivel.android.app.R;
import com.brivivel.android.app.fragments.base.BaseAppFragment;
import com.brivivel.android.app.keen.KeenHelper;
import com.brivivel.android.app.model.attendee.Attendee;
import com.brivivel.android.app.model.profile.Attributes;
import com.brivivel.android.app.model.timeline.TimeLineDisplayGroup;
import com.brivivel.android.app.model.timeline.TimelineDetails;
import com.brivivel.android.app.providers.ReactiveDataFacade;
import com.brivivel.android.app.providers.SocialProvider;
import com.brivivel.android.app.utils.FlowUtils;
import com.brivivel.android.app.utils.Injectable;
import com.brivivel.android.app.utils.Utils;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;

import rx.Observable;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.functions.Func1;
import rx.subjects.AsyncSubject;
import rx.subjects.BehaviorSubject;

import timber.log.Timber;

public class PhotoDetailsFragment extends BaseAppFragment implements Injectable {

    @Inject ReactiveDataFacade mReactiveDataFacade;
    @Inject SocialProvider mSocialProvider;
    @Inject KeenHelper mKeenHelper;
    @Inject FlowUtils mFlowUtils;
    @InjectView(R.id.pager)
    ViewPager mViewPager;
    @InjectView(R.id.badgeAvatar) ImageView mBadgeAvatarImageView;
    @InjectView(R.id.badge_name_text_view) TextView mBadgeNameTextView;
    @InjectView(R.id.badge_company_text_view) TextView mBadgeCompanyTextView;
    @InjectView(R.id.badge_position_text_view) TextView mBadgePositionTextView;
    @InjectView(R.id.likeButton) Button likeButton;
    @InjectView(R.id.replyButton) Button replyButton;
    @InjectView(R.id.badge_layout) View badgeLayout;

    /**
     * Current page index. It is seeded in onCreate, so this BehaviorSubject always holds a value
     * and toBlocking().first() returns the latest index at once. onSaveInstanceState, onResume and
     * onViewCreated all read it that way, so it must exist before any of them runs.
     */
    private BehaviorSubject<Integer> mSelectedItem;
    /**
     * One subject per post, in the same order as photoPostIds. Each keeps its latest details, so
     * pages and the button pipeline that subscribe after a fetch has finished still get the data.
     */
    List<BehaviorSubject<TimelineDetails>> mDetailsObservables;

    /**
     * Key for the current page index in the saved state bundle.
     */
    public static final String SELECTED_ITEM = "selected_item";

    private String[] photoPostIds;

    private PagerAdapter mAdapter;

    /**
     * Carries the owner id of the first post whose details arrive. As an AsyncSubject it emits
     * only on completion and replays that value to later subscribers, so the badge subscriptions
     * in onViewCreated work even if the fetch finished before they subscribed.
     */
    private final AsyncSubject<String> attendeeId = AsyncSubject.create();

    /**
     * Copies entry ids in list order, so selected refers to the same position in
     * displayGroup.entry and in the id array.
     */
    public static PhotoDetailsFragment newInstance(TimeLineDisplayGroup displayGroup, int selected) {

        String[] ids = new String[displayGroup.entry.size()];
        for (int i = 0; i < displayGroup.entry.size(); i++) {
            ids[i] = displayGroup.entry.get(i).id;
        }

        return newInstance(ids, selected);
    }

    /**
     * selected is later used as an index into photoEntryIds and into the per-post details list, so
     * it must lie in 0..length-1.
     */
    public static PhotoDetailsFragment newInstance(String[] photoEntryIds, int selected) {
        Bundle b = new Bundle();
        b.putInt("selected", selected);
        b.putStringArray("photoPostIds", photoEntryIds);

        PhotoDetailsFragment fragment = new PhotoDetailsFragment();
        fragment.setArguments(b);

        return fragment;
    }

    @Override
    protected int getLayoutResource() {
        return R.layout.fragment_photo_details;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        photoPostIds = getArguments().getStringArray("photoPostIds");
        int selected;

        // A page index saved before recreation takes precedence over the one from the arguments,
        // so the user stays on the page they swiped to.
        if (savedInstanceState != null) {
            selected = savedInstanceState.getInt(SELECTED_ITEM);
        } else {
            selected = getArguments().getInt("selected");
        }

        mSelectedItem = BehaviorSubject.create(selected);

        final int count = photoPostIds.length;

        mDetailsObservables = new ArrayList<>(count);
        // Every post is fetched up front, and only the initially selected one passes report as
        // true. Example: three ids with selected 1 start fetches for 0, 1 and 2, and only index 1
        // reports a view.
        for (int i = 0; i < count; ++i) {
            mDetailsObservables.add(BehaviorSubject.<TimelineDetails>create());
            requestUpdateFor(i, selected == i);
        }

        // count is fixed in onCreate, so the page count never changes for this fragment instance.
        mAdapter = new PagerAdapter() {
            @SuppressWarnings("unchecked")
            @Override
            public Object instantiateItem(final ViewGroup collection, final int position) {
                final ImageView imageView = new ImageView(collection.getContext());

                // Each page is a bare ImageView, and its content comes only from the subscription
                // below.
                collection.addView(imageView, 0);

                // Every details emission for this position reloads the photo. Using the current
                // drawable as the placeholder keeps the old image visible while a refreshed one
                // loads, instead of blanking it.
                final Subscription s = mDetailsObservables.get(position)
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new Action1<TimelineDetails>() {
                            @Override
                            public void call(TimelineDetails details) {
                                Picasso
                                        .with(getActivity())
                                        .load(details.attrs.get("url"))
                                        .placeholder(imageView.getDrawable())
                                        .into(imageView);
                            }
                        });
                // The subscription is stored on the view so destroyItem can end it when the pager
                // drops the page; otherwise a discarded page would keep loading images.
                imageView.setTag(s);

                return imageView;
            }

            @Override
            public void destroyItem(final ViewGroup container, final int position, final Object object) {
                View view = (View) object;
                Subscription s = (Subscription) view.getTag();
                // Relies on the tag set in instantiateItem, since every object this adapter hands
                // out is such an ImageView.
                s.unsubscribe();
                container.removeView(view);
            }

            @Override
            public int getCount() {
                return count;
            }

            @Override
            public boolean isViewFromObject(final View view, final Object object) {
                // instantiateItem returns the page view itself as the key, so a view matches only
                // its own key.
                return view.equals(object);
            }
        };
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stores the index the user is on, which onCreate reads back under the same key.
        outState.putInt(SELECTED_ITEM, mSelectedItem.toBlocking().first());
    }

    @Override
    public void onResume() {
        super.onResume();
        // The action bar is hidden only while this screen is resumed, and onPause shows it again.
        getBaseActivity().getSupportActionBar().hide();

        // Refetches the current page on each resume without reporting a view. On the first resume
        // this repeats the fetch that onCreate started for that page.
        requestUpdateFor(mSelectedItem.toBlocking().first(), false);
    }

    @Override
    public void onPause() {
        super.onPause();
        getBaseActivity().getSupportActionBar().show();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Keeps two pages on each side alive, so up to five page subscriptions stay active and
        // neighbouring photos keep their loaded images.
        mViewPager.setOffscreenPageLimit(2);

        mViewPager.setAdapter(mAdapter);
        // Swipes feed mSelectedItem, which drives the buttons below and the index saved in
        // onSaveInstanceState.
        mViewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener(){
            @Override
            public void onPageSelected(final int position) {
                mSelectedItem.onNext(position);
            }
        });
        // Opens on the restored or requested page.
        mViewPager.setCurrentItem(mSelectedItem.toBlocking().first());


        // Badge content waits for the owner id. Since attendeeId emits at most one value,
        // getAttendeeUpdates runs at most once. Errors are only logged, and the badge fields stay as laid
        // out.
        unsubscrubeOnDestroyView(
                attendeeId
                        .flatMap(mReactiveDataFacade::getAttendeeUpdates)
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new Action1<Attendee>() {
                            @Override
                            public void call(Attendee attendee) {
                                Attributes attr = attendee.badge.attrs;

                                mBadgeNameTextView.setText(attr.name);
                                mBadgeCompanyTextView.setText(attr.company);
                                mBadgePositionTextView.setText(attr.position);

                                Utils.loadAvatarOrDefault(
                                        getActivity(),
                                        attr.icon,
                                        mBadgeAvatarImageView);
                            }
                        }, new Action1<Throwable>() {
                            @Override
                            public void call(Throwable ex) {
                                Timber.e("can not show profile attrs");
                            }
                        })
        );


        // The badge becomes clickable only once the owner id is known, and tapping it opens that
        // attendee's screen.
        unsubscrubeOnDestroyView(
                attendeeId.observeOn(AndroidSchedulers.mainThread()).subscribe(new Action1<String>() {
                    @Override
                    public void call(final String attendeeId) {
                        badgeLayout.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                getBaseActivity().switchContent(
                                        AttendeeActivityFragment.newInstance(attendeeId));
                            }
                        });
                    }
                })
        );

        unsubscrubeOnDestroyView(
                mSelectedItem.switchMap(new Func1<Integer, Observable<Pair>>() {
                    @Override
                    public Observable<Pair> call(final Integer position) {
                        return mDetailsObservables.get(position)
                                .map(new Func1<TimelineDetails, Pair>() {
                                    @Override
                                    public Pair call(TimelineDetails d) {
                                        return Pair.create(position, d);
                                    }
                                });
                    }
                })
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new Action1<Pair>() {
                            @Override
                            public void call(Pair pair) {
                                final int position = (int)pair.first;
                                final TimelineDetails currentDetails = (TimelineDetails)pair.second;

                                // Example: a post that is liked but not replied gets the active
                                // like icon and the normal comment icon.
                                int likeDrawableRes, replyDrawableRes;
                                if (currentDetails.isLiked) {
                                    likeDrawableRes = R.drawable.ic_timeline_icon_like_active;
                                } else {
                                    likeDrawableRes = R.drawable.ic_timeline_icon_like_normal;
                                }
                                if (currentDetails.isReplied) {
                                    replyDrawableRes = R.drawable.ic_timeline_icon_comment_active;
                                } else {
                                    replyDrawableRes = R.drawable.ic_timeline_icon_comment_normal;
                                }

                                likeButton.setCompoundDrawablesWithIntrinsicBounds(likeDrawableRes, 0, 0, 0);
                                replyButton.setCompoundDrawablesWithIntrinsicBounds(replyDrawableRes, 0, 0, 0);

                                // Counts only likes whose hidden status is false, synchronously
                                // over the list. Five likes with two hidden show "3", and an empty
                                // list shows "0".
                                likeButton.setText("" + String.valueOf(Observable.from(currentDetails.likes)
                                        .filter(new Func1<TimelineDetails.Like, Boolean>() {
                                            @Override
                                            public Boolean call(TimelineDetails.Like like) {
                                                return ! like.hidden.status;
                                            }
                                        })
                                        .count()
                                        .toBlocking()
                                        .single()));
                                // Replies are counted the same way, skipping hidden ones.
                                replyButton.setText("" + String.valueOf(Observable.from(currentDetails.replies)
                                        .filter(new Func1<TimelineDetails.Reply, Boolean>() {
                                            @Override
                                            public Boolean call(TimelineDetails.Reply reply) {
                                                return ! reply.hidden.status;
                                            }
                                        })
                                        .count()
                                        .toBlocking()
                                        .single()));

                                // Listeners are replaced on every emission, so they capture the
                                // latest details. toggleLike therefore chooses between like and
                                // unlike from the isLiked value shown on screen.
                                likeButton.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(final View view) {
                                        // The toggle is passed to mFlowUtils.loginedAction
                                        // together with the activity rather than called directly.
                                        mFlowUtils.loginedAction(() ->
                                                toggleLike(currentDetails, position), getBaseActivity());
                                    }
                                });
                                replyButton.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        getBaseActivity().switchContent(PostDetailsFragment.newInstance(currentDetails.id, true));
                                    }
                                });
                            }


                        })
        );


    }

    /**
     * Sends unlike when the details say the post is liked, and like otherwise; the mapped Boolean
     * is not used further. On success it refetches post i, and only that refetch changes the icon
     * and count. A failure shows a message and leaves the screen as it was.
     */
    private void toggleLike(
            final TimelineDetails details,
            final int i
    ) {

        Observable<Boolean> liked;
        if (details.isLiked) {
            liked = mSocialProvider.unlike(details.id).map(new Func1<String, Boolean>() {
                @Override
                public Boolean call(String ok) {
                    return false;
                }
            });
        } else {
            liked = mSocialProvider.like(details.id).map(new Func1<String, Boolean>() {
                @Override
                public Boolean call(String ok) {
                    return true;
                }
            });
        }


        liked
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<Boolean>() {
                    @Override
                    public void call(Boolean liked) {
                        requestUpdateFor(i, false);
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable ex) {
                        Utils.userError(getActivity(), ex, "Can not like/dislike now", "like failed");
                    }
                });

    }

    /**
     * Fetches details for the given page and publishes them, and report says whether to record a
     * content view. retry(3) allows the first attempt plus three resubscriptions, each failure
     * logged by doOnError, so up to four log lines appear before the user error. The subscription
     * lasts for the fragment's lifetime, not its view's, so results arriving while the view is
     * gone still land in the subject for later subscribers.
     */
    private void requestUpdateFor(final int position, final boolean report) {
        final String id = photoPostIds[position];

        unsubscrubeOnDestroy(mSocialProvider.fetchTimelinePhotoThread(id)
                .doOnError(new Action1<Throwable>() {
                    @Override
                    public void call(Throwable ex) {
                        Timber.e(ex, "Failed to fetch photo details");
                    }
                })
                .retry(3)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<TimelineDetails>() {
                    @Override
                    public void call(TimelineDetails details) {
                        // Only the first successful fetch sets the owner id. After onCompleted the
                        // AsyncSubject ignores later onNext calls, so the badge shows the owner of
                        // whichever post loaded first.
                        attendeeId.onNext(details.owner.id);
                        attendeeId.onCompleted();
                        // Only fetches started in onCreate pass true, and only for the selected
                        // page, so resumes and like refreshes are not counted as views.
                        if (report) {
                            mKeenHelper.reportViewContentScreenOf(details.owner.id, id);
                        }
                        // Reaches the page image through the adapter subscription, and reaches the
                        // buttons through the switchMap when this page is selected.
                        mDetailsObservables.get(position).onNext(details);
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable ex) {
                        // After three more tries the user sees a message.
                        Utils.userError(getActivity(), ex, "Can not load details now", "photo details failed");
                    }
                }));
    }
}
