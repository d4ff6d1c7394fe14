/*
 * Lists notifications grouped under sticky headers, one header per event, and hides those the user
 * has cleared. swap records the events in first-seen order and keeps, per event, only
 * notifications whose id sorts after the version stored in a NotificationClearBriefcase for that
 * event. It hands the rest to the base adapter. Rows are drawn one way for AbstractStory items
 * (actor name plus a liked or commented phrase, avatar and small badge icon) and another way for
 * Announcement items. Each header shows the event card from the map given to swap, with a clear
 * button that records a clear through BriefcaseHelper and runs swap again on the current items.
 */
package com.brivivel.android.app.adapters;

import android.content.Context;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.brivivel.android.app.R;
import com.brivivel.android.app.adapters.base.ImmutableListCustomViewAdapter;
import com.brivivel.android.app.model.attendee.AbstractStory;
import com.brivivel.android.app.model.briefcase.NotificationClearBriefcase;
import com.brivivel.android.app.model.events.EventCard;
import com.brivivel.android.app.model.notifications.Announcement;
import com.brivivel.android.app.model.notifications.Notification;
import com.brivivel.android.app.model.profile.Badge;
import com.brivivel.android.app.model.timeline.TimeLinePostContentEntry;
import com.brivivel.android.app.persistance.BriefcaseHelper;
import com.brivivel.android.app.transformation.RoundedTransformation;
import com.brivivel.android.app.utils.Utils;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

import timber.log.Timber;

public class NotificationsAdapter extends ImmutableListCustomViewAdapter<Notification, NotificationsAdapter.NotificationViewHolder>
        implements StickyListHeadersAdapter {

    /**
     * Holds the views of one header and is kept in that header view's tag.
     */
    public static class HeaderViewHolder {
        @InjectView(R.id.icon) ImageView icon;
        @InjectView(R.id.clear) View clearButton;
        @InjectView(R.id.event_name) TextView name;
    }

    /**
     * Event ids in the order they first appear in the list passed to swap; a notification's index
     * here is its header id.
     */
    private List<String> events;
    private final RoundedTransformation mRoundedTransformation;
    private final BriefcaseHelper mBriefcaseHelper;
    /**
     * Set only by swap and read by getHeaderView, so swap must run before any header is drawn.
     */
    private Map<String, EventCard> mEventCardMap;
    private final int secondaryColor;

    public NotificationsAdapter(Context context, BriefcaseHelper briefcaseHelper) {
        super(context, R.layout.adapter_item_notification, NotificationViewHolder.class);
        events = new ArrayList<>();
        // Converts 8dp to pixels for the screen density, e.g. 16 px at density 2.0. The result is
        // the corner radius for avatars and header icons.
        final float cornerRadius = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                8f,
                getContext().getResources().getDisplayMetrics());
        mRoundedTransformation = new RoundedTransformation((int) cornerRadius, 0);
        mBriefcaseHelper = briefcaseHelper;
        secondaryColor = context.getResources().getColor(R.color.default_text_sub_title_color);
    }

    public void swap(List<Notification> args, Map<String, EventCard> eventCardMap) {
        mEventCardMap = eventCardMap;
        Set<String> existingEvents = new HashSet<>();
        events = new ArrayList<>();
        List<Notification> notifications = new ArrayList<>();
        final Map<String, String> clearedBfs = new HashMap<>();

        // Maps event id to cleared version for every stored NotificationClearBriefcase. The prefix
        // "nc:clear" plus one separator character is cut off, so an id "nc:clearXe1" yields the
        // event "e1".
        mBriefcaseHelper.forEach(NotificationClearBriefcase.class, (briefcase) -> {
            clearedBfs.put(
                    briefcase.id.substring("nc:clear".length() + 1),
                    briefcase.attrs.version);
        });

        for (Notification n : args) {
            // An event is recorded even when all of its notifications are filtered out below, so
            // header ids come from the unfiltered list.
            if(!existingEvents.contains(n.getEvent())) {
                existingEvents.add(n.getEvent());
                events.add(n.getEvent());
            }
            String lastForEvent = clearedBfs.get(n.getEvent());
            // This is a string comparison, not a numeric one. A notification is kept when its
            // event has no clear, or when its id sorts after the stored version. For example,
            // version "b5" keeps "b6" but drops "b5" and "a9".
            if (lastForEvent == null || lastForEvent.compareTo(n.getId()) < 0) {
                notifications.add(n);
            }
        }

        super.swap(notifications);
    }

    @Override
    protected void bindView(NotificationViewHolder viewHolder, Notification item, int position, View convertView,
                            ViewGroup parent) {

        // Types other than AbstractStory and Announcement only get the time set below.
        if (item instanceof AbstractStory) {
            AbstractStory story = (AbstractStory) item;
            Badge actorBadge = story.entry.actor.badge;
            // BEWARE: Magic strings ahead
            boolean like = story.entry.verb.equals("like");
            final String verb = like ? "liked" : "commented";
            // A TimeLinePostContentEntry target reads as "post"; any other target reads as
            // "photo".
            final String object = (story.entry.target instanceof TimeLinePostContentEntry) ? "post" : "photo";

            final SpannableStringBuilder sb = new SpannableStringBuilder(actorBadge.attrs.name);
            final String actionText = String.format(" %s your %s", verb, object);
            sb.append(actionText);
            // set secondaryColor to 'action' part of the text
            sb.setSpan(new ForegroundColorSpan(secondaryColor), actorBadge.attrs.name.length(), sb.length(), 0);
            viewHolder.text.setText(sb);

            // If building the avatar request throws, the row still gets the no_avatar image with
            // the same rounding.
            try {
                Picasso.with(getContext()).load(actorBadge.attrs.icon)
                        .placeholder(R.drawable.no_avatar)
                        .fit()
                        .transform(mRoundedTransformation)
                        .into(viewHolder.mainIcon);
            } catch (Exception x) {
                Picasso.with(getContext()).load(R.drawable.no_avatar)
                        .fit()
                        .transform(mRoundedTransformation)
                        .into(viewHolder.mainIcon);
            }
            viewHolder.smallIcon.setImageResource(
                    like ? R.drawable.ic_heart : R.drawable.ic_message
            );
            viewHolder.smallIcon.setBackgroundResource(
                    like ? R.drawable.notification_like_circle : R.drawable.notification_reply_circle
            );
            // This is made visible again because announcement rows hide it and rows are reused.
            viewHolder.smallIcon.setVisibility(View.VISIBLE);
        } else if (item instanceof Announcement) {
            Announcement announcement = (Announcement) item;
            viewHolder.text.setText(announcement.entry.text);
            viewHolder.smallIcon.setVisibility(View.GONE);
            // A reused story row may still be loading its avatar into this view.
            Picasso.with(getContext()).cancelRequest(viewHolder.mainIcon);
            viewHolder.mainIcon.setImageResource(R.drawable.ic_alert);
        }
        viewHolder.time.setText(Utils.getRelativeTimeSpanString(item.getTimeStamp().getTime()));
    }

    @Override
    public View getHeaderView(int position, View convertView, ViewGroup parent) {
        final HeaderViewHolder holder;
        // A recycled header keeps its holder in its tag. A new one is inflated, tagged and then
        // injected.
        if (convertView != null) {
            holder = (HeaderViewHolder) convertView.getTag();
        } else {
            convertView = mLayoutInflater.inflate(R.layout.event_notification_header, parent, false);
            holder = new HeaderViewHolder();
            convertView.setTag(holder);
            ButterKnife.inject(holder, convertView);
        }
        // A header takes its event from the row at this position.
        final Notification notification = getItem(position);
        EventCard card = mEventCardMap.get(notification.getEvent());
        // The fallback card has no icon, so its crop URL also goes through Utils.nullSafe.
        if (card == null) {
            // no event card for this event, show a generic header
            card = new EventCard();
            card.name = "Notifications";
        }
        final EventCard eventCard = card;
        Picasso.with(getContext())
                .load(Utils.nullSafe(() -> eventCard.icon.origin.cropUrl))
                .fit()
                .transform(mRoundedTransformation)
                .into(holder.icon);
        holder.name.setText(eventCard.name);

        // Finds the first item in the current list with the header's event; TextUtils.equals also
        // matches two null events. That item is passed to clearNotification, then swap rebuilds
        // from the current items and the stored clear briefcases.
        holder.clearButton.setOnClickListener(v -> {
            String event = notification.getEvent();
            Notification lastNotification = null;
            for (Notification n : getItems()) {
                if (TextUtils.equals(event, n.getEvent())) {
                    lastNotification = n;
                    break;
                }
            }
            if (lastNotification != null) {
                mBriefcaseHelper.clearNotification(lastNotification);
                swap(getItems(), mEventCardMap);
            } else {
                // If no item is found, this only logs and the list stays unchanged.
                Timber.e("Something wrong, we can not find notification for event %s", event);
            }
        });
        return convertView;
    }

    @Override
    public long getHeaderId(int position) {
        // Rows of the same event share this index as their header id. For example, events [e1, e2]
        // give ids 0 and 1.
        return events.indexOf(getItem(position).getEvent());
    }

    public static class NotificationViewHolder {
        @InjectView(R.id.text) TextView text;
        @InjectView(R.id.main_icon) ImageView mainIcon;
        @InjectView(R.id.small_icon) ImageView smallIcon;
        @InjectView(R.id.time_text_view) TextView time;
    }
}
