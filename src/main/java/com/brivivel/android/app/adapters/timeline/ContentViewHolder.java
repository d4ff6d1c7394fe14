/*
 * Binds a timeline post's owner badge, relative time, like and reply icons and counts into the
 * shared timeline_content layout, and wires its buttons. Like and the "more" menu first pass
 * through the adapter's loginedAction before calling the adapter's mSocialProvider. Reply and
 * badge taps switch the activity to a post-details or attendee fragment. Provider results are
 * observed on the main thread, and success handlers ask the adapter to requestUpdate so the list
 * rebinds. Subclasses supply the id used for hide, unhide and inappropriate calls, and may call
 * bindView again for another item, as PhotosViewHolder does when its page changes.
 */
package com.brivivel.android.app.adapters.timeline;

import android.content.Context;
import android.support.v7.widget.PopupMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.InjectView;

import com.brivivel.android.app.R;
import com.brivivel.android.app.fragments.AttendeeActivityFragment;
import com.brivivel.android.app.fragments.PostDetailsFragment;
import com.brivivel.android.app.model.timeline.AbstractTimeLineContentEntry;
import com.brivivel.android.app.model.timeline.AbstractTimeLineContentItem;
import com.brivivel.android.app.model.timeline.TimeLineItem;
import com.brivivel.android.app.utils.Utils;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;

import timber.log.Timber;

/**
 * Click handlers that read post do so at tap time, so they act on whatever item was bound most
 * recently.
 */
public abstract class ContentViewHolder extends TimelineViewHolder {
    @InjectView(R.id.likeButton)
    View likeButton;
    @InjectView(R.id.replyButton)
    View replyButton;
    @InjectView(R.id.moreButton)
    View moreButton;
    @InjectView(R.id.badge_icon)
    ImageView badgeIcon;
    @InjectView(R.id.name_text_view)
    TextView badgeName;
    @InjectView(R.id.position_text_view)
    TextView badgePosition;
    @InjectView(R.id.company_text_view)
    TextView badgeCompany;
    @InjectView(R.id.badge_layout)
    View badgeLayout;
    @InjectView(R.id.iconLiked)
    ImageView liked;
    @InjectView(R.id.iconReplied)
    ImageView replied;
    @InjectView(R.id.likes_count_text_view)
    TextView likesCountTextView;
    @InjectView(R.id.comments_count_text_view)
    TextView commentsCountTextView;
    @InjectView(R.id.time_text_view)
    TextView time;
    /**
     * Replaced on every bindView; the reply, badge and like handlers read it when tapped.
     */
    private AbstractTimeLineContentItem post;

    public ContentViewHolder(final BaseSocialContentAdapter baseSocialContentAdapter) {
        super(baseSocialContentAdapter);
    }

    @Override
    public void bindView(final TimeLineItem entry, final Context context) {
        // The cast requires an AbstractTimeLineContentItem; any other TimeLineItem throws
        // ClassCastException here.
        post = (AbstractTimeLineContentItem) entry;
        AbstractTimeLineContentEntry content = post.getContent();
        time.setText(Utils.getRelativeTimeSpanString(post.getTimeStamp().getTime()));

        // owner, badge and attrs are dereferenced without null checks, so each must be present.
        String badgeIconUrl = content.owner.badge.attrs.icon;
        Utils.loadAvatarOrDefault(context, badgeIconUrl, badgeIcon);
        badgeName.setText(content.owner.badge.attrs.name);
        // Position and company go through setValueOrHide, while the name is set directly.
        Utils.setValueOrHide(content.owner.badge.attrs.position, badgePosition);
        Utils.setValueOrHide(content.owner.badge.attrs.company, badgeCompany);
        liked.setImageResource(content.isLiked ? R.drawable.ic_timeline_icon_like_active : R.drawable.ic_timeline_icon_like_normal);
        replied.setImageResource(content.isReplied ? R.drawable.ic_timeline_icon_comment_active : R.drawable.ic_timeline_icon_comment_normal);

        // A count is shown only when positive: likes 3 shows "3", likes 0 hides the view. The "" +
        // turns the int into a String, since setText(int) would treat it as a resource id.
        if (content.likes > 0) {
            likesCountTextView.setVisibility(View.VISIBLE);
            likesCountTextView.setText("" + content.likes);
        } else {
            likesCountTextView.setVisibility(View.GONE);
        }
        if (content.replies > 0) {
            commentsCountTextView.setVisibility(View.VISIBLE);
            commentsCountTextView.setText("" + content.replies);
        } else {
            commentsCountTextView.setVisibility(View.GONE);
        }

        // Listeners are reset on every bind. The more-button lambda captures this bind's content,
        // while the like path reads post when tapped.
        likeButton.setClickable(true);
        likeButton.setOnClickListener(v -> onLikeClicked(context, v));
        replyButton.setOnClickListener(this::onContentClicked);
        badgeLayout.setOnClickListener(this::onOwnerClicked);
        moreButton.setOnClickListener(v -> onMoreClicked(content, v));
    }

    @Override
    protected View inflateView(final LayoutInflater inflater, final ViewGroup parent) {
        return inflater.inflate(R.layout.timeline_content, parent, false);
    }

    /**
     * Hands likeContent to the adapter's loginedAction rather than calling the provider directly.
     */
    private void onLikeClicked(final Context context, final View view) {
        getBaseSocialContentAdapter().loginedAction(() -> likeContent(context));
    }

    private void likeContent(final Context context) {
        // The flag is read when the tap is handled and decides like versus unlike. It flips only
        // after the server call succeeds, so a failed call leaves the icon as it was.
        // The tapped post is captured, since the holder may be rebound before the reply.
        final AbstractTimeLineContentItem tapped = post;
        final boolean liked = tapped.getContent().isLiked;
        Observable<String> action = liked
                ? getBaseSocialContentAdapter().mSocialProvider.unlike(tapped.id)
                : getBaseSocialContentAdapter().mSocialProvider.like(tapped.id);
        action
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(status -> onLikeUpdated(tapped, liked, status),
                        error -> onLikeError(context, error));
    }

    /**
     * The new flag is derived from the value captured at tap time, not re-read: tapped while false
     * means a like was sent, so it becomes true. Counts are not touched here; requestUpdate makes
     * the adapter rebind so the icon reflects the flag.
     */
    private void onLikeUpdated(AbstractTimeLineContentItem tapped, boolean wasLiked, String status) {
        tapped.getContent().isLiked = !wasLiked;
        mBaseSocialContentAdapter.requestUpdate();
    }

    /**
     * Static, so it uses the context captured when the tap happened.
     */
    private static void onLikeError(Context context, Throwable ex) {
        Utils.userError(context, ex, "Network error", "like/dislike error");
    }

    private void onContentClicked(final View view) {
        // True for PhotosViewHolder and any subclass of it. For a photo group, post is the photo
        // shown at the moment of the tap.
        boolean isImage = this instanceof PhotosViewHolder;
        getBaseSocialContentAdapter().getSocialAdapterContainer().getBaseActivity()
                .switchContent(PostDetailsFragment.newInstance(post.id, isImage));
    }

    private void onOwnerClicked(final View view) {
        getBaseSocialContentAdapter().getSocialAdapterContainer().getBaseActivity()
                .switchContent(AttendeeActivityFragment.newInstance(post.getContent().owner.id));
    }

    private void onMoreClicked(final AbstractTimeLineContentEntry content, final View view) {
        getBaseSocialContentAdapter().loginedAction(() -> showMoreMenu(view, content));
    }

    /**
     * A user's own post offers Unhide when it is hidden with by equal to "owner", otherwise Hide.
     * A post hidden by anyone else therefore still offers Hide. Posts owned by others only offer
     * Mark as Inappropriate.
     */
    private void showMoreMenu(View view, final AbstractTimeLineContentEntry content) {
        PopupMenu popupMenu = new PopupMenu(view.getContext(), view);
        if (content.owner.id.equals(getBaseSocialContentAdapter().getMyId())) {
            if (content.hidden.status && content.hidden.by.equals("owner") && content.owner.id.equals(getBaseSocialContentAdapter().getMyId())) {
                MenuItem unhide = popupMenu.getMenu().add("Unhide");
                unhide.setOnMenuItemClickListener(this::onUnhideSelected);
            } else {
                MenuItem hide = popupMenu.getMenu().add("Hide");
                hide.setOnMenuItemClickListener(this::onHideSelected);
            }
        } else {
            MenuItem inappropriate = popupMenu.getMenu().add("Mark as Inappropriate");
            inappropriate.setOnMenuItemClickListener(this::onInappropriateSelected);
        }
        popupMenu.show();
    }

    /**
     * Each menu handler returns true to mark the click consumed, and uses getCurrentItemId rather
     * than post.id.
     */
    private boolean onUnhideSelected(MenuItem item) {
        mBaseSocialContentAdapter.mSocialProvider.contentUnhide(getCurrentItemId())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::onUnhideSuccess, this::onUnhideError);
        return true;
    }

    private void onUnhideSuccess(String ok) {
        getBaseSocialContentAdapter().requestUpdate();
    }

    private void onUnhideError(Throwable ex) {
        Timber.e(ex, "unable to unhide content");
        Utils.showAlert(getBaseSocialContentAdapter().getContext(), "Can not unhide");
    }

    private boolean onHideSelected(MenuItem item) {
        mBaseSocialContentAdapter.mSocialProvider.contentHide(getCurrentItemId())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::onHideSuccess, this::onHideError);
        return true;
    }

    /**
     * Hide shows a confirmation alert before refreshing; unhide and inappropriate only refresh.
     */
    private void onHideSuccess(String ok) {
        Utils.showAlert(getBaseSocialContentAdapter().getContext(), "Content was hidden");
        getBaseSocialContentAdapter().requestUpdate();
    }

    private void onHideError(Throwable ex) {
        Timber.e(ex, "unable to hide content");
        Utils.showAlert(getBaseSocialContentAdapter().getContext(), "Can not hide");
    }

    private boolean onInappropriateSelected(MenuItem any) {
        mBaseSocialContentAdapter.mSocialProvider.contentMarkInappropriate(getCurrentItemId())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::onInappropriateSuccess, this::onInappropriateError);
        return true;
    }

    private void onInappropriateSuccess(String ok) {
        getBaseSocialContentAdapter().requestUpdate();
    }

    private void onInappropriateError(Throwable ex) {
        Timber.e(ex, "unable to mark as inaproppriate");
        Utils.showAlert(getBaseSocialContentAdapter().getContext(), "Can not mark as inappropriate");
    }

    /**
     * Id sent with hide, unhide and inappropriate requests.
     */
    protected abstract String getCurrentItemId();
}
