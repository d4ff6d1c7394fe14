/*
 * Binds a quick poll with up to five option buttons and lets the user pick one and submit it. The
 * chosen index is kept in the adapter's custom store under "poll:" plus the poll id, so a later
 * bind restores the choice. Submit does nothing without a choice; otherwise it goes through
 * loginedAction to vote, which sends the poll id and 0-based index. On success the entry records a
 * 1-based vote and timestamp, a "showCongratsFor:" store entry is written, and the adapter is
 * asked to requestUpdate.
 */
package com.brivivel.android.app.adapters.timeline;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import butterknife.InjectView;
import butterknife.InjectViews;
import butterknife.OnClick;

import com.brivivel.android.app.R;
import com.brivivel.android.app.model.timeline.TimeLineItem;
import com.brivivel.android.app.model.timeline.quickpoll.QuickPollEntry;
import com.brivivel.android.app.model.timeline.quickpoll.QuickPollTimeLineItem;
import com.brivivel.android.app.utils.Utils;
import com.brivivel.android.app.widget.QuickPollButton;

import java.util.List;

import rx.android.schedulers.AndroidSchedulers;

import timber.log.Timber;

public class PollQuestionTimeLineViewHolder extends TimelineViewHolder {
    protected static final String POLL = "poll:";
    /**
     * 0-based index into mButtons; -1 means nothing is chosen.
     */
    private int selected = -1;
    private QuickPollEntry mQuickPollEntry;

    @InjectView(R.id.question)
    TextView mQuestionTextView;
    @InjectView(R.id.time_text_view)
    TextView mTimeTextView;
    @InjectViews({R.id.item_1,
            R.id.item_2,
            R.id.item_3,
            R.id.item_4,
            R.id.item_5})
    List<QuickPollButton> mButtons;

    protected PollQuestionTimeLineViewHolder(final BaseSocialContentAdapter baseSocialContentAdapter) {
        super(baseSocialContentAdapter);
    }

    @Override
    protected void bindView(TimeLineItem entry, Context context) {
        QuickPollTimeLineItem quickPollTimeLineItem = (QuickPollTimeLineItem) entry;
        mQuickPollEntry = quickPollTimeLineItem.entry;
        mQuestionTextView.setText(quickPollTimeLineItem.entry.question);
        List<String> options = quickPollTimeLineItem.entry.options;
        // Only five buttons exist, so options past the fifth are not shown. Every button is
        // unchecked before any saved choice is restored.
        for (int i = 0; i < 5; i++) {
            QuickPollButton button = mButtons.get(i);
            if (i < options.size()) {
                button.setVisibility(View.VISIBLE);
                button.setText(options.get(i));
            } else {
                mButtons.get(i).setVisibility(View.GONE);
            }
            button.setChecked(false);
        }
        // Reset so a recycled holder does not carry the previous poll's choice into submit.
        selected = -1;
        // The stored value must be an Integer or this cast throws; restoring through itemClicked
        // writes the same index back.
        Integer pos = (Integer) getBaseSocialContentAdapter().getCustomStore().get(POLL + mQuickPollEntry.id);
        if (pos != null) {
            itemClicked(mButtons.get(pos));
        }
        mTimeTextView.setText(Utils.getRelativeTimeSpanString(quickPollTimeLineItem.entry.createdAt.getTime()));
    }

    @Override
    protected View inflateView(final LayoutInflater inflater, final ViewGroup parent) {
        return inflater.inflate(R.layout.timeline_poll_question, parent, false);
    }

    @Override
    protected int getTypeIconResource() {
        return R.drawable.polls_icon;
    }

    @OnClick({
            R.id.item_1,
            R.id.item_2,
            R.id.item_3,
            R.id.item_4,
            R.id.item_5})
    protected void itemClicked(View view) {
        // Acts like a radio group: only the tapped button ends up checked and its index is saved.
        for (int i = 0; i < mButtons.size(); i++) {
            QuickPollButton button = mButtons.get(i);
            if (view == button) {
                selected = i;
                button.setChecked(true);
                getBaseSocialContentAdapter().getCustomStore().put(POLL + mQuickPollEntry.id, i);
            } else {
                button.setChecked(false);
            }
        }
    }

    @OnClick(R.id.submit_button)
    protected void submit() {
        // Nothing is sent until an option is chosen.
        if (selected < 0) {
            return;
        }
        getBaseSocialContentAdapter().loginedAction(this::vote);
    }

    private void vote() {
        // The entry and choice are captured so the callbacks update the poll that was voted on,
        // even if the holder is rebound before the reply.
        final QuickPollEntry capturedEntry = mQuickPollEntry;
        final int capturedSelected = selected;
        getBaseSocialContentAdapter()
                .mSocialProvider
                .vote(mQuickPollEntry.id, selected)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(response -> onVoteSuccess(capturedEntry, capturedSelected, response),
                        e -> onVoteError(capturedEntry, capturedSelected, e));
    }

    private void onVoteSuccess(QuickPollEntry entry, int selectedItem, String[] response) {
        // voted is 1-based while the request index is 0-based: choosing the first option sends 0
        // and stores 1. The response array is not read.
        entry.voted = selectedItem + 1;
        long timeStamp = System.currentTimeMillis();
        entry.votedAt = timeStamp;
        // The same timestamp is stored under "showCongratsFor:" plus the poll id before the
        // adapter rebinds.
        getBaseSocialContentAdapter().getCustomStore().put("showCongratsFor:" + entry.id, timeStamp);
        getBaseSocialContentAdapter().requestUpdate();
        Timber.d("Submited quick poll item %d for %s", selectedItem, entry.id);
    }

    private void onVoteError(QuickPollEntry entry, int selectedItem, Throwable e) {
        Timber.e(e, "Error while voting for %s with selected item %d", entry.id, selectedItem);
        Utils.showAlert(getBaseSocialContentAdapter().getContext(), "Failed");
    }
}
