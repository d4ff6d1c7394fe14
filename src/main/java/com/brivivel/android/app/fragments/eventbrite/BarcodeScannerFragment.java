/*
 * Scans a ticket barcode with the camera, verifies it against the event through SocialProvider,
 * and hands the matching attendee back to the fragment that opened this screen. The event id comes
 * from the arguments that newInstance builds, and the receiver is the target fragment, which must
 * be set before onCreate runs. The camera runs only between onResume and onPause. Each decoded
 * result shows a progress state while it is verified, and once the request ends the scanner is
 * shown and started again. Manual order entry is the other path, and its answer comes back through
 * onEventbriteResponse and is passed on in the same way.
 */
package com.brivivel.android.app.fragments.eventbrite;

import android.os.Bundle;
import android.view.View;

import butterknife.InjectView;
import butterknife.OnClick;

import com.brivivel.android.app.R;
import com.brivivel.android.app.fragments.base.BaseAppFragment;
import com.brivivel.android.app.model.eventbrite.EventbriteAttendee;
import com.brivivel.android.app.providers.SocialProvider;
import com.brivivel.android.app.utils.Injectable;
import com.brivivel.android.app.utils.Utils;
import com.brivivel.android.app.widget.ProgressLayout;
import com.google.zxing.Result;

import javax.inject.Inject;

import me.dm7.barcodescanner.zxing.ZXingScannerView;

import rx.android.schedulers.AndroidSchedulers;

public class BarcodeScannerFragment extends BaseAppFragment
        implements EventbriteAttendeeReceiver, ZXingScannerView.ResultHandler, Injectable {

    public static final String EVENT_ID = "eventId";

    private String mEventId;

    private EventbriteAttendeeReceiver mReceiver;

    @Inject SocialProvider mSocialProvider;

    @InjectView(R.id.progress_layout) ProgressLayout mProgressLayout;

    @InjectView(R.id.scanner_view) ZXingScannerView mScannerView;

    public static BarcodeScannerFragment newInstance(String eventId) {
        final BarcodeScannerFragment f = new BarcodeScannerFragment();
        f.setArguments(Utils.fromStringPair(EVENT_ID, eventId));
        return f;
    }

    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // getArguments is dereferenced directly, so the fragment must be built through newInstance
        // or given equivalent arguments.
        mEventId = getArguments().getString(EVENT_ID);

        // The cast fails at once if the target does not implement EventbriteAttendeeReceiver; a
        // missing target only fails later, when a response is delivered.
        mReceiver = (EventbriteAttendeeReceiver) getTargetFragment();
    }

    @Override public void handleResult(Result rawResult) {
        final String barcode = rawResult.getText();

        // The progress state covers the scanner while the verification request is in flight.
        mProgressLayout.switchState(ProgressLayout.State.PROGRESS);
        unsubscrubeOnDestroyView(mSocialProvider.eventbriteVerifyBarcode(barcode, mEventId)
                .observeOn(AndroidSchedulers.mainThread())
                .finallyDo(() -> {
                    // finallyDo runs after either a success or an error, so the screen never stays
                    // stuck in the progress state.
                    mProgressLayout.switchState(ProgressLayout.State.CONTENT);
                    // The camera is restarted after every attempt, so the user can scan again
                    // after a barcode is rejected.
                    mScannerView.startCamera();
                })
                .subscribe(
                        eResponse -> {
                            // The screen is closed first, and then the attendee goes to the
                            // receiver captured in onCreate.
                            closeFragment();
                            mReceiver.onEventbriteResponse(eResponse);
                        },
                        ex -> {
                            // Every failure shows the same fixed message here, unlike the order
                            // screens, which show the exception's own message.
                            Utils.userError(getActivity(), ex, "Ticket not found",
                                            "barcode verify error");
                        }));
    }

    /** The order form answers this screen, which hands the attendee on to its own receiver. */
    @OnClick(R.id.order_btn)
    protected void typeOrder() {
        final EventbriteOrderFragment fragment = EventbriteOrderFragment.newInstance(mEventId);
        // Making this fragment the target lets the order form deliver its attendee to
        // onEventbriteResponse below.
        fragment.setTargetFragment(this, 99);
        getBaseActivity().switchContent(fragment);
    }

    @Override public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Each decoded barcode is delivered to handleResult.
        mScannerView.setResultHandler(this);
    }

    @Override public void onResume() {
        super.onResume();
        // The action bar is hidden for a full-screen scanner and shown again in onPause.
        getBaseActivity().getSupportActionBar().hide();
        mScannerView.startCamera();
    }

    @Override public void onPause() {
        getBaseActivity().getSupportActionBar().show();
        // The camera is released before the fragment finishes pausing, so it is held only while
        // the screen is visible.
        mScannerView.stopCamera();
        super.onPause();
    }

    @Override protected int getLayoutResource() {
        return R.layout.fragment_barcode_scanner;
    }

    @Override public void onEventbriteResponse(EventbriteAttendee response) {
        // An answer from the order form is relayed in the same way as a scan result, and this
        // screen is closed as well.
        closeFragment();
        mReceiver.onEventbriteResponse(response);
    }
}
