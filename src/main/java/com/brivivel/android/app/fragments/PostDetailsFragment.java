/*
 * Shows one timeline post thread with its replies, its visible likes and the author's badge, and
 * lets the user like, unlike or reply. A refresh subject drives a single shared fetch: each signal
 * starts a new provider request, and the latest result is replayed to every view subscription made
 * in onViewCreated. A like, a reply or a matching push notification each push a new signal, so
 * every part of the screen re-renders from one fresh copy of the thread. onCreate must build the
 * shared observable before the view subscribes to it.
 */
package com.brivivel.android.app.fragments;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;
import butterknife.OnClick;
import butterknife.Optional;

import com.brivivel.android.app.R;
import com.brivivel.android.app.adapters.timeline.RepliesAdapter;
import com.brivivel.android.app.fragments.base.BaseAppFragment;
import com.brivivel.android.app.gcm.GcmIntentService;
import com.brivivel.android.app.keen.KeenHelper;
import com.brivivel.android.app.model.attendee.Attendee;
import com.brivivel.android.app.model.profile.Attributes;
import com.brivivel.android.app.model.timeline.TimelineDetails;
import com.brivivel.android.app.providers.ReactiveDataFacade;
import com.brivivel.android.app.providers.SocialProvider;
import com.brivivel.android.app.utils.Injectable;
import com.brivivel.android.app.utils.Utils;
import com.squareup.picasso.Picasso;

import javax.inject.Inject;

import rx.Observable;
import rx.android.observables.AndroidObservable;
import rx.android.observables.ViewObservable;
import rx.android.schedulers.AndroidSchedulers;
import rx.subjects.BehaviorSubject;

import timber.log.Timber;

/**
 * Shows details about a particular post including
 * - image/the text of the post
 * - list of likes
 * - list of replies
 * Also allows to reply on the post, allows to like it.
 */
public class PostDetailsFragment extends BaseAppFragment implements Injectable {
    private static final String EXTRA_POST_ID = "postId";
    private static final String HAS_IMAGE = "hasImage";

    /**
     * hasImage picks the photo-thread or post-thread endpoint, and decides whether the text header
     * is added to the list.
     */
    public static PostDetailsFragment newInstance(String postId, boolean hasImage) {
        Bundle args = new Bundle();
        args.putString(EXTRA_POST_ID, postId);
        args.putBoolean(HAS_IMAGE, hasImage);
        PostDetailsFragment fragment = new PostDetailsFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Inject KeenHelper mKeenHelper;
    @Inject SocialProvider mSocialProvider;
    @Inject ReactiveDataFacade mReactiveDataFacade;

    // PostData Header
    @Optional @InjectView(R.id.post_time_text_view) TextView mPostTimeTextView;
    @Optional @InjectView(R.id.message_text_view) TextView messageTextView;
    @Optional @InjectView(R.id.likeButton) TextView likeButton;
    @Optional @InjectView(R.id.likeBadgesLayout) LinearLayout likesLinearLayout;

    // badge
    @Optional @InjectView(R.id.badge_layout) View badgeLayout;
    @Optional @InjectView(R.id.photo_image_view) ImageView badgeIconImageView;
    @Optional @InjectView(R.id.name_text_view) TextView badgeNameTextView;
    @Optional @InjectView(R.id.company_text_view) TextView badgeCompanyTextView;
    @Optional @InjectView(R.id.position_text_view) TextView badgePositionTextView;

    /**
     * These views are not optional, so the layout must always contain them.
     */
    @InjectView(R.id.comment_edit_text) EditText commmentEditText;
    @InjectView(R.id.list) ListView mListView;
    @InjectView(R.id.sendButton) TextView sendButton;

    /**
     * Both values are read from the arguments in onCreate and stay fixed for the fragment's life.
     */
    private String postId;
    private boolean hasImage;

    // reactive data
    private final BehaviorSubject<Void> updates = BehaviorSubject.create((Void) null);
    /**
     * Built in onCreate from the refresh subject, which starts with a null value, so the first
     * subscriber triggers a fetch at once. replay(1) hands later subscribers the newest details
     * without a new request while any subscription is live. refCount drops the upstream once all
     * subscribers leave; the next subscriber then fetches again.
     */
    private Observable<TimelineDetails> mDetailsObservable;

    @Override
    protected int getLayoutResource() {
        return R.layout.fragment_post_details;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View rootView = inflater.inflate(R.layout.fragment_post_details, container, false);

        // Only text posts get the header row (message, likes, badge). ListView needs header views
        // added before an adapter is set, and the adapter is only set later in showDetails.
        if (!hasImage) {
            ListView listView = (ListView) rootView.findViewById(R.id.list);
            View view = inflater.inflate(R.layout.post_details_header, listView, false);
            listView.addHeaderView(view);
        }

        // Injection runs after the header is attached, so the optional header views can be found.
        // For photo posts they stay null.
        ButterKnife.inject(this, rootView);
        return rootView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        postId = getArguments().getString(EXTRA_POST_ID);
        hasImage = getArguments().getBoolean(HAS_IMAGE);

        // Keeps this instance, with its subject and arguments, across configuration changes, so
        // onCreate does not rebuild the stream.
        setRetainInstance(true);

        // switchMap drops an in-flight fetch when a newer signal arrives. Only the response to the
        // latest refresh reaches the UI, which observes it on the main thread.
        mDetailsObservable = updates
                .switchMap(this::fetchThread)
                .replay(1)
                .refCount()
                .observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * The signal carries no data. It only marks when to re-fetch.
     */
    private Observable<TimelineDetails> fetchThread(Void ignored) {
        Observable<TimelineDetails> observable;
        if (hasImage) {
            observable = mSocialProvider.fetchTimelinePhotoThread(postId);
        } else {
            observable = mSocialProvider.fetchTimelinePostThread(postId);
        }
        return observable;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // enable send button only if there is text in the edit text
        unsubscrubeOnDestroyView(
                ViewObservable.input(commmentEditText, true)
                        .map(text -> TextUtils.isEmpty(text.trim()))
                        .subscribe(this::updateSendButton)
        );

        // fill all comments/likes fields
        unsubscrubeOnDestroyView(
                mDetailsObservable.subscribe(this::showDetails, this::onDetailsError)
        );

        // show attendee's details
        unsubscrubeOnDestroyView(
                mDetailsObservable
                        .switchMap(this::fetchAttendeeUpdates)
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(attendeeData -> {
                            // Each new details value switches to the owner's attendee stream and
                            // drops the previous one. Profile changes then update the badge
                            // without refetching the thread.
                            Attributes attrs = attendeeData.badge.attrs;

                            // Without an icon URL the image view keeps whatever it already shows.
                            if (!TextUtils.isEmpty(attrs.icon)) {
                                Picasso.with(getActivity())
                                        .load(attrs.icon)
                                        .fit()
                                        .centerInside()
                                        .into(badgeIconImageView);
                            }

                            Utils.setValueOrHide(attrs.name, badgeNameTextView);
                            Utils.setValueOrHide(attrs.company, badgeCompanyTextView);
                            Utils.setValueOrHide(attrs.position, badgePositionTextView);
                        }, ex -> Timber.e(ex, "can not set profile"))
        );

        // switchMap re-binds the click stream to each fresh details value, so a click uses the
        // like state of the latest fetch. Clicks before the first fetch are not observed. A
        // successful call pushes a refresh, which re-renders the button. retry re-subscribes the
        // whole chain and gets the replayed details again.
        unsubscrubeOnDestroyView(
        // like the post
        mDetailsObservable
                // keep reference to the isLiked property
                .switchMap(details -> ViewObservable.clicks(likeButton, false).map(view1 -> details.isLiked))
                .flatMap(isLiked -> {
                    // For example, if the last fetch said isLiked is true, a click sends
                    // unlike(postId).
                    if (isLiked) {
                        return mSocialProvider.unlike(postId);
                    } else {
                        return mSocialProvider.like(postId);
                    }}
                )
                .observeOn(AndroidSchedulers.mainThread())
                .doOnError(PostDetailsFragment::logLikeError)
                // retry takes the clicks again after a failed like or unlike
                .retry()
                .subscribe(
                        // re-fetch
                        (ok) -> updates.onNext(null)
                )
        );
    }

    /**
     * Enables or disables send button depending on if there is a text to send.
     *
     * @param isTextEmpty whether the comment field is empty
     */
    private void updateSendButton(Boolean isTextEmpty) {
        // The check trims the text, so a comment of only spaces counts as empty and keeps the
        // button disabled.
        sendButton.setEnabled(!isTextEmpty);
    }

    @OnClick(R.id.sendButton)
    protected void comment() {
        String comment = commmentEditText.getText().toString();

        // This guard does not trim. It stops an empty field, while blank text is already blocked
        // by the disabled button.
        if (TextUtils.isEmpty(comment)) {
            return;
        }

        // Tied to the fragment's lifetime rather than the view's, so a reply still finishes when
        // the view is rebuilt.
        unsubscrubeOnDestroy(
                mSocialProvider.replyTo(postId, comment)
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(
                                (idAndRev) -> {
                                    // On success the field is cleared and a refresh is pushed, so
                                    // the new reply appears from the re-fetched thread.
                                    commmentEditText.setText("");
                                    updates.onNext(null);
                                    Utils.hideKeyboard(getActivity(), commmentEditText);
                                },
                                ex -> Timber.e(ex, "Not commented")
                        )
        );
    }

    /**
     * Runs on every emission, including each refetch after a like or reply, so the analytics
     * report is sent each time.
     */
    private void showDetails(TimelineDetails details) {
        // report keen
        mKeenHelper.reportViewContentScreenOf(details.owner.id, details.id);

        // The header views exist only for text posts. Photo posts update just the reply list.
        if (!hasImage) {
            // attendee header
            badgeLayout.setOnClickListener(
                    (v) -> getBaseActivity().switchContent(
                            AttendeeActivityFragment.newInstance(details.owner.id))
            );

            // The post body comes from the "text" entry of the attributes map.
            messageTextView.setText(details.attrs.get("text"));
            // show "like" button drawable
            likeButton.setCompoundDrawablesWithIntrinsicBounds((details.isLiked ? R.drawable.ic_timeline_icon_like_active : R.drawable.ic_timeline_icon_like_normal), 0, 0, 0);

            // show avatars of the visible likes
            likesLinearLayout.removeAllViews();
            // The row is cleared just before this, so a refetch does not duplicate avatars. Hidden
            // likes are skipped and not counted. For example, three likes with one hidden give two
            // avatars and the label "2 likes".
            int numLikes = 0;
            for (TimelineDetails.Like like : details.likes) {
                if (like.hidden.status) {
                    continue;
                }
                ImageView likeAvatar = new ImageView(getActivity());
                likeAvatar.setBackgroundResource(R.drawable.border);
                // A 2dp border padding, converted to pixels for the current screen density.
                int padding = Utils.dipToPixels(getBaseActivity(), 2);
                likeAvatar.setPadding(padding, padding, padding, padding);

                int size = getResources().getDimensionPixelSize(R.dimen.like_avatar_icon_size);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(size, size);
                params.setMargins(0, 0, getResources().getDimensionPixelSize(R.dimen.extra_small_margin), 0);

                // The avatar is added to the row before its image loads. An empty icon URL falls
                // back to the bundled no-avatar image.
                likesLinearLayout.addView(likeAvatar, params);
                String iconUrl = like.owner.badge.attrs.icon;
                if (TextUtils.isEmpty(iconUrl)) {
                    likeAvatar.setImageResource(R.drawable.no_avatar);
                } else {
                    Picasso.with(getActivity())
                            .load(iconUrl)
                            .into(likeAvatar);
                }
                numLikes++;
            }
            // The label counts only the visible likes: 0 gives "no likes", 1 gives "1 like", and
            // more use the plural form.
            if (numLikes == 0) {
                likeButton.setText("no likes");
            } else if (numLikes == 1) {
                likeButton.setText("1 like");
            } else {
                likeButton.setText(String.format("%d likes", numLikes));
            }

            // time
            mPostTimeTextView.setText(Utils.getRelativeTimeSpanString(details.createdAt.getTime()));
        }

        // replies
        RepliesAdapter repliesAdapter = new RepliesAdapter(getActivity(), details.replies);

        // A new adapter replaces the old one on every fetch, so the list always shows the latest
        // replies.
        mListView.setAdapter(repliesAdapter);
    }

    /**
     * An error ends the shared details stream, so the screen can no longer refresh and is closed.
     */
    private void onDetailsError(Throwable ex) {
        // we should know that error happened
        Utils.userError(getActivity(), ex,
                "Comments loading error", "like/dislike error");
        // we should not have any UI now
        closeFragment();
    }

    /**
     * Keyed by the post owner's id from the fetched details.
     */
    private Observable<Attendee> fetchAttendeeUpdates(TimelineDetails details) {
        return mReactiveDataFacade.getAttendeeUpdates(details.owner.id);
    }

    /**
     * A static helper so the like chain can pass it as a method reference to doOnError.
     */
    private static void logLikeError(Throwable ex) {
        Timber.e(ex, "Not liked/unliked");
    }

    @Override
    public void onResume() {
        super.onResume();

        // Listens only between resume and pause for local broadcasts from the push service.
        unsubscrubeOnPause(
                AndroidObservable.fromLocalBroadcast(getActivity(), new IntentFilter(GcmIntentService.ACTION_NOTIFICATION))
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(
                                (Intent intent) -> {
                                    // item id starts with the post id, followed by '/'-separated parts
                                    String[] entryIds = intent.getStringExtra(GcmIntentService.ITEM_ID).split("/");
                                    // For example, an item id of "abc/xyz" gives "abc", which must
                                    // equal postId before a refresh is pushed.
                                    if (postId.equals(entryIds[0])) {
                                        // On the main thread, as the like and reply signals
                                        // are, so the subject is fed from one thread.
                                        updates.onNext(null);
                                    }
                                }
                        )
        );
    }

    @Override
    public String getTitle(Context context) {
        // The title is fixed and does not depend on the post.
        return "Comments";
    }
}
