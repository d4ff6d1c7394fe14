/*
 * Verifies a ticket from a typed email and order id and returns the matching attendee to the
 * fragment that opened this screen. A click shows a progress state and sends the request with the
 * event id taken from the arguments. The content is restored whether the request succeeds or
 * fails, and on success the screen closes and calls the target fragment's onEventbriteResponse.
 */
package com.brivivel.android.app.fragments.eventbrite;

import android.os.Bundle;
import android.widget.EditText;

import butterknife.InjectView;
import butterknife.OnClick;

import com.brivivel.android.app.R;
import com.brivivel.android.app.fragments.base.BaseAppFragment;
import com.brivivel.android.app.model.eventbrite.EventbriteAttendee;
import com.brivivel.android.app.providers.SocialProvider;
import com.brivivel.android.app.utils.Injectable;
import com.brivivel.android.app.utils.Utils;
import com.brivivel.android.app.widget.ProgressLayout;

import javax.inject.Inject;

import rx.android.schedulers.AndroidSchedulers;

public class EventbriteOrderFragment extends BaseAppFragment
        implements Injectable {

    /**
     * This key is private, so newInstance is the only way to supply the event id.
     */
    private static final String EVENT_ID = "eventId";

    private String mEventId;

    @Inject SocialProvider mSocialProvider;

    @InjectView(R.id.email_edit_text) EditText emailEditText;
    @InjectView(R.id.order_id_edit_text) EditText orderEditText;
    @InjectView(R.id.progress_layout) ProgressLayout mProgressLayout;

    public static EventbriteOrderFragment newInstance(String eventId) {
        EventbriteOrderFragment f = new EventbriteOrderFragment();
        f.setArguments(Utils.fromStringPair(EVENT_ID, eventId));
        return f;
    }

    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mEventId = getArguments().getString(EVENT_ID);
    }

    @Override protected int getLayoutResource() {
        return R.layout.fragment_eventbrite_order;
    }

    @OnClick(R.id.done_btn)
    protected void onCheckin() {
        // Progress is shown before the fields are read, and no local check is made, so empty input
        // still goes to the server.
        mProgressLayout.switchState(ProgressLayout.State.PROGRESS);

        final String email = emailEditText.getText().toString();
        final String order = orderEditText.getText().toString();

        unsubscrubeOnDestroyView(mSocialProvider.eventbriteVerifyOrder(email, order, mEventId)
                .observeOn(AndroidSchedulers.mainThread())
                .finallyDo(() -> mProgressLayout.switchState(ProgressLayout.State.CONTENT))
                .subscribe(
                    eResponse -> {
                        // The screen closes before the attendee is delivered. The target must
                        // implement EventbriteAttendeeReceiver, as BarcodeScannerFragment does
                        // when it opens this form.
                        closeFragment();
                        ((EventbriteAttendeeReceiver) getTargetFragment()).onEventbriteResponse(eResponse);
                    },
                    ex -> {
                        // The error text comes from the exception, so whatever message the request
                        // fails with is what the user sees.
                        Utils.userError(getActivity(), ex, ex.getMessage(),
                                "order id verify error");
                    }));
    }
}
