/*
 * Signs an attendee in to an event in one of three ways: an email plus an order id, a scanned
 * barcode, or a link to the ticket purchase page. Every verified path ends in
 * onEventbriteResponse, which saves the attendee to shared preferences and then picks the next
 * screen from the host activity and the injected isSingle flag. The scanner is opened with this
 * fragment as its target, so its result comes back here. The arguments carry two ids: the app's
 * event id, used for verification, and the Eventbrite event id, used only for the purchase page.
 */
package com.brivivel.android.app.fragments.eventbrite;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.EditText;

import butterknife.InjectView;
import butterknife.OnClick;

import com.brivivel.android.app.R;
import com.brivivel.android.app.activities.MainActivity;
import com.brivivel.android.app.activities.ModalEventActivity;
import com.brivivel.android.app.activities.base.BaseAppActivity;
import com.brivivel.android.app.annotations.AppId;
import com.brivivel.android.app.annotations.EventId;
import com.brivivel.android.app.annotations.ForApplication;
import com.brivivel.android.app.annotations.IsSingle;
import com.brivivel.android.app.fragments.base.BaseAppFragment;
import com.brivivel.android.app.model.eventbrite.EventbriteAttendee;
import com.brivivel.android.app.providers.SocialProvider;
import com.brivivel.android.app.utils.FlowUtils;
import com.brivivel.android.app.utils.Injectable;
import com.brivivel.android.app.utils.Utils;
import com.fasterxml.jackson.databind.ObjectMapper;

import javax.inject.Inject;

import rx.android.schedulers.AndroidSchedulers;

public class EventbriteLoginFragment extends BaseAppFragment
        implements EventbriteAttendeeReceiver, Injectable {

    /**
     * This key differs from the "eventId" key used by the scanner and order screens, and each
     * fragment reads only its own key.
     */
    public static final String EVENT_ID = "event_id";
    public static final String EVENTBRITE_EVENT_ID = "eventbriteEventId";

    private String mEventId;
    private String mEventbriteEventId;

    @IsSingle @Inject boolean isSingle;

    @AppId @Inject String mAppId;
    @EventId @Inject String mCurrentEventId;

    @Inject SocialProvider mSocialProvider;
    @ForApplication @Inject SharedPreferences mSharedPreferences;
    @Inject ObjectMapper mMapper;
    @Inject FlowUtils mFlowUtils;

    @InjectView(R.id.email_edit_text) EditText mEmailEditText;
    @InjectView(R.id.order_id_edit_text) EditText mOrderIdEditText;

    public static EventbriteLoginFragment newInstance(String eventId, String eventbriteEventId) {
        EventbriteLoginFragment f = new EventbriteLoginFragment();
        final Bundle b = Utils.fromStringPair(EVENT_ID, eventId);
        b.putString(EVENTBRITE_EVENT_ID, eventbriteEventId);
        f.setArguments(b);
        return f;
    }

    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mEventId = getArguments().getString(EVENT_ID);
        mEventbriteEventId = getArguments().getString(EVENTBRITE_EVENT_ID);
    }

    @Override protected int getLayoutResource() {
        return R.layout.fragment_eventbrite_login;
    }

    @Override public void onEventbriteResponse(EventbriteAttendee attendee) {
        // The attendee is stored before any navigation, so the next screen can already read it.
        attendee.saveToPrefs(mSharedPreferences, mMapper);
        // In the modal activity, MainActivity is started with the injected app and current event
        // ids rather than mEventId. The modal is then finished so that Back does not return to it.
        if (getActivity() instanceof ModalEventActivity) {
            final Intent mainActivity = new Intent(getBaseActivity(), MainActivity.class);
            BaseAppActivity.putArgs(mainActivity, mAppId, mCurrentEventId);
            startActivity(mainActivity);
            getActivity().finish();
        }
        else if (isSingle) {
            // For a single app, the fragment that FlowUtils emits replaces the content, and the
            // switch is made on the main thread.
            mFlowUtils.loginOrCompleteProfileFragment()
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(f -> getBaseActivity().switchContent(f, true, true));
        } else {
            // Otherwise the result goes back to whoever opened this screen, which requires a
            // target fragment that implements EventbriteAttendeeReceiver.
            closeFragment();
            ((EventbriteAttendeeReceiver) getTargetFragment()).onEventbriteResponse(attendee);
        }
    }

    @OnClick(R.id.scan_btn)
    protected void scan() {
        final BarcodeScannerFragment fragment = BarcodeScannerFragment.newInstance(mEventId);
        // With this fragment as the target, the scanner's attendee reaches onEventbriteResponse
        // here.
        fragment.setTargetFragment(this, 98);
        getBaseActivity().switchContent(fragment);
    }

    @OnClick(R.id.login_btn)
    protected void login() {
        final String email = mEmailEditText.getText().toString();
        final String order = mOrderIdEditText.getText().toString();

        // A fixed demo email with an order equal to the app id plus "demo" skips the request. For
        // app id "abc", the order must be "abcdemo".
        if (email.equals("demo@company.example")
                && order.equals(mAppId + "demo")
                ) {
            //fake
            final EventbriteAttendee eventbriteResponse = new EventbriteAttendee();
            // The local attendee has only its name set before it goes down the normal response
            // path.
            eventbriteResponse.name = "Demo";
            onEventbriteResponse(eventbriteResponse);
        } else {
            // Any other input is sent to the server with mEventId. Empty fields are sent as they
            // are, and the subscription is handed to unsubscrubeOnDestroyView.
            unsubscrubeOnDestroyView(mSocialProvider.eventbriteVerifyOrder(email, order, mEventId)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(
                        attendee -> onEventbriteResponse(attendee),
                        ex -> {
                            // The exception's own message is shown to the user.
                            Utils.userError(getActivity(), ex, ex.getMessage(),
                                    "order id verify error");
                        }));
        }
    }

    @OnClick(R.id.buy_tickets_btn)
    protected void buyTickets() {
        // The purchase page uses the Eventbrite event id, not the app's event id.
        Utils.openEventbriteBuyTicketsPage(getActivity(), mEventbriteEventId);
    }
}
