/*
 * Renders a fixed list of Session rows, marks the ones found in the user's schedule, and lets each
 * row toggle its bookmark. onBookmarksNeedInvalidate rebuilds the bookmarked list by asking the
 * briefcase helper about every item, redraws the list and forwards the event to an outside
 * listener. It runs once from the constructor and again whenever a row's
 * ScheduleBookmarkController reports back. bindView reads that list to pick the title icon,
 * formats the time line by Mode, and attaches a fresh controller to the row.
 */
package com.brivivel.android.app.adapters.guide;

import android.content.Context;
import android.graphics.Color;
import android.text.format.DateUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import butterknife.InjectView;

import com.brivivel.android.app.R;
import com.brivivel.android.app.adapters.base.AbstractCustomViewAdapter;
import com.brivivel.android.app.adapters.base.ImmutableListCustomViewAdapter;
import com.brivivel.android.app.model.features.items.Session;
import com.brivivel.android.app.repository.HelperRepository;
import com.brivivel.android.app.utils.Utils;
import com.brivivel.android.app.widget.controller.ScheduleBookmarkController;
import com.brivivel.android.app.widget.controller.base.BaseBookmarkController;

import java.util.ArrayList;
import java.util.List;

public class SessionsAdapter extends ImmutableListCustomViewAdapter<Session, SessionsAdapter.ViewHolder> implements BaseBookmarkController.OnBookmarksNeedInvalidateListener {

    private final String appStageId;
    /**
     * Subset of the items that were in the schedule at the last invalidate. It is cleared and
     * refilled as a whole, so contains() in bindView matches the repository as of that call,
     * compared by Session.equals.
     */
    private final List<Session> mBookmarked = new ArrayList<>();
    private AbstractCustomViewAdapter.OnItemClickListener<Session> mClickListener;
    private BaseBookmarkController.OnBookmarksNeedInvalidateListener mOnBookmarksNeedInvalidateListener;

    private Mode mMode;
    private HelperRepository mHelperRepository;

    public SessionsAdapter(Context context,
                           List<Session> items,
                           String appStageId,
                           Mode mode,
                           HelperRepository helperRepository) {
        super(context, R.layout.adapter_item_session, items, ViewHolder.class);
        this.appStageId = appStageId;
        this.mMode = mode;
        mHelperRepository = helperRepository;
        // Runs here so the first bind already knows the bookmarked set. It reads
        // mHelperRepository, so it must stay after that field is assigned.
        onBookmarksNeedInvalidate();
    }

    @Override
    protected void bindView(SessionsAdapter.ViewHolder viewHolder, Session item, int position, View convertView, ViewGroup parent) {
        // Row 0 gets the full border drawable and every later row gets the variant without a top
        // edge.
        int background = position == 0 ? R.drawable.border : R.drawable.border_without_top;
        Utils.setupBackgroundResource(convertView, background);

        // FORMAT_UTC renders the stored instant in UTC rather than the device zone. A start stored
        // as 09:00 UTC shows as 09:00 on every device.
        String startHours = DateUtils.formatDateTime(getContext(), item.startTime.getTime(), DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_UTC);
        String endHours = DateUtils.formatDateTime(getContext(), item.endTime.getTime(), DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_UTC);

        Utils.setValueOrHide(item.title, viewHolder.titleTextView);

        if (mBookmarked.contains(item)) {
            viewHolder.titleTextView.setCompoundDrawablesWithIntrinsicBounds(getContext().getResources().getDrawable(R.drawable.ic_bookmarked), null, null, null);
            viewHolder.titleTextView.setCompoundDrawablePadding(getContext().getResources().getDimensionPixelSize(R.dimen.extra_small_margin));
        } else {
            // Clears an icon left over from a recycled row that was bookmarked when it was last
            // bound.
            viewHolder.titleTextView.setCompoundDrawables(null, null, null, null);
        }

        // Schedule mode shows a range, such as "09:00 - 10:30" in a 24-hour locale. Speaker mode
        // shows the numeric date and the start time joined by ", ", and ignores endTime.
        if (mMode == Mode.SCHEDULE_FEATURE) {
            Utils.setValueOrHide(String.format("%s - %s", startHours, endHours), viewHolder.timeTextView);
        } else {
            Utils.setValueOrHide(String.format("%s, %s", DateUtils.formatDateTime(getContext(), item.startTime.getTime(), DateUtils.FORMAT_NUMERIC_DATE | DateUtils.FORMAT_UTC),
                    DateUtils.formatDateTime(getContext(), item.startTime.getTime(), DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_UTC)), viewHolder.timeTextView);
        }

        Utils.setValueOrHide(item.location, viewHolder.locationTextView);

        // -1 marks a session without a track colour. As an int it equals opaque white
        // (0xFFFFFFFF), so a white track also renders transparent.
        if (item.trackColor == -1) {
            viewHolder.trackView.setBackgroundColor(Color.TRANSPARENT);
        } else {
            viewHolder.trackView.setBackgroundColor(item.trackColor);
        }

        // A new controller is built on every bind and wired back to this adapter, so a bookmark
        // change in the row triggers onBookmarksNeedInvalidate. Row clicks go through the
        // controller, so a click listener set after rows are bound only reaches them when they are
        // rebound.
        ScheduleBookmarkController scheduleBookmarkController = new ScheduleBookmarkController(mHelperRepository, appStageId ,convertView, item);
        scheduleBookmarkController.setOnBookmarksNeedInvalidateListener(this);
        scheduleBookmarkController.setOnItemClickListener(mClickListener);
    }


    @Override
    public void onBookmarksNeedInvalidate() {
        mBookmarked.clear();

        // Makes one repository lookup per item, so the cost grows with the list size on every
        // invalidate.
        for (Session session : getItems()) {
            if (mHelperRepository.briefcaseHelper.isInMySchedule(session)) {
                mBookmarked.add(session);
            }
        }
        // Rebinds the visible rows so their title icons match the rebuilt list.
        notifyDataSetChanged();
        // Passes the event on to the outside listener. In the constructor call that listener has
        // not been set yet.
        Utils.nullSafe(() -> mOnBookmarksNeedInvalidateListener.onBookmarksNeedInvalidate());
    }

    public void setOnBookmarksNeedInvalidateListener(BaseBookmarkController.OnBookmarksNeedInvalidateListener onBookmarksNeedInvalidateListener) {
        mOnBookmarksNeedInvalidateListener = onBookmarksNeedInvalidateListener;
    }

    @Override
    public void setOnItemClickListener(AbstractCustomViewAdapter.OnItemClickListener<Session> onItemClickListener) {
        // Only stored here and not passed to super; bindView hands it to each row's controller.
        mClickListener = onItemClickListener;
    }

    /**
     * Fields are filled by ButterKnife from the adapter_item_session layout.
     */
    public static class ViewHolder {

        @InjectView(R.id.title_text_view)
        TextView titleTextView;

        @InjectView(R.id.time_text_view)
        TextView timeTextView;

        @InjectView(R.id.location_text_view)
        TextView locationTextView;

        @InjectView(R.id.track_view)
        View trackView;

    }

    /**
     * Selects the time format used in bindView.
     */
    public enum Mode {
        SCHEDULE_FEATURE,
        SESSIONS_IN_SPEAKER
    }
}
