/*
 * Lets the user type an event code and opens the event whose card carries exactly that code. A tap
 * on find event subscribes to the event list stream and, on each emission, scans the cards for a
 * matching eventCode, skipping cards without one. A match switches content to the events list and
 * then to that event's EventCardFragment, with different flags on the two calls, and hides the
 * keyboard; no match shows an alert.
 */
package com.brivivel.android.app.fragments;

import android.text.TextUtils;
import android.widget.EditText;

import butterknife.InjectView;
import butterknife.OnClick;

import com.brivivel.android.app.R;
import com.brivivel.android.app.fragments.base.BaseAppFragment;
import com.brivivel.android.app.fragments.base.BaseFragment;
import com.brivivel.android.app.providers.ReactiveDataFacade;
import com.brivivel.android.app.utils.Injectable;
import com.brivivel.android.app.utils.Utils;

import javax.inject.Inject;

import rx.android.schedulers.AndroidSchedulers;

import timber.log.Timber;

public class EventCodeFragment
        extends BaseAppFragment
        implements Injectable {

    @InjectView(R.id.enter_code) EditText mEnterCode;

    @Inject ReactiveDataFacade mReactiveDataFacade;

    public static EventCodeFragment newInstance() {
        return new EventCodeFragment();
    }

    @Override
    protected int getLayoutResource() {
        return R.layout.fragment_enter_code;
    }

    @OnClick(R.id.find_event)
    public void onFindEventClick() {
        final String paramCode = mEnterCode.getText().toString();

        // Empty input is rejected before any subscription; whitespace is not trimmed, so a code of
        // spaces is searched as typed.
        if (TextUtils.isEmpty(paramCode)) {
            Utils.showAlert(getActivity(), "Please enter code");
        } else {
            // The subscription stays open after a match, so every later list emission runs the
            // search again, and each tap adds one more subscription.
            unsubscrubeOnDestroyView(
                    mReactiveDataFacade.getEventTuplesListUpdates()
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe((tuples) -> {
                                boolean found = false;
                                for (ReactiveDataFacade.EventCardTuple eventCardTuple : tuples) {
                                    // Cards with a null or empty code are skipped, which also
                                    // keeps equals from being called on null.
                                    if (TextUtils.isEmpty(eventCardTuple.second.eventCode)) {
                                        continue;
                                    }
                                    // The match is exact and case-sensitive, and the break makes
                                    // the first matching card win.
                                    if (eventCardTuple.second.eventCode.equals(paramCode)) {
                                        getBaseActivity().switchContent(EventsListFragment.newInstance(), true, false);
                                        final BaseFragment f = EventCardFragment.newInstance(eventCardTuple.first.id);
                                        getBaseActivity().switchContent(f, false, true);
                                        found = true;
                                        Utils.hideKeyboard(getBaseActivity(), mEnterCode);
                                        break;
                                    }
                                }

                                if (!found) {
                                    Utils.showAlert(getActivity(), "Nothing found");
                                }
                            }, (ex) -> {
                                // Any stream error is logged and shown as a generic alert, with no
                                // retry.
                                Timber.e("ERROR", ex);
                                Utils.showAlert(getActivity(), "Unknown error");
                            })
            );
        }
    }

}
