/*
 * Gates entry to an event behind an access code. The expected code, the event ID and the
 * isEventbrite flag travel in the fragment arguments, and the user types into a masked field. A
 * match pops this screen and passes the flag and ID to the target fragment, which must be an
 * EventCardFragment. A mismatch leaves the screen open with an error dialog.
 */
package com.brivivel.android.app.fragments;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import butterknife.InjectView;
import butterknife.OnClick;

import com.brivivel.android.app.R;
import com.brivivel.android.app.fragments.base.BaseAppFragment;

public class EventPasswordFragment extends BaseAppFragment {

    @InjectView(R.id.access_code)
    EditText accessCode;

    private static final String PARAM_CODE = "EventPasswordFragment.PARAM_CODE";
    private static final String PARAM_EVENT_ID = "EventPasswordFragment.PARAM_EVENT_ID";
    private static final String PARAM_IS_EVENTBRITE = "EventPasswordFragment.PARAM_IS_EVENTBRITE";

    /**
     * The code must be non-null because onCheckInClick calls equals on it.
     */
    public static EventPasswordFragment newInstance(String code, boolean isEventbrite, String eventID) {
        Bundle arguments = new Bundle();
        arguments.putString(PARAM_CODE, code);
        arguments.putString(PARAM_EVENT_ID, eventID);
        arguments.putBoolean(PARAM_IS_EVENTBRITE, isEventbrite);
        EventPasswordFragment eventPasswordFragment = new EventPasswordFragment();
        eventPasswordFragment.setArguments(arguments);
        return eventPasswordFragment;
    }

    @Override
    protected int getLayoutResource() {
        return R.layout.fragment_event_password;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        accessCode.setTypeface(Typeface.DEFAULT);
        accessCode.setTransformationMethod(new PasswordTransformationMethod());

        // Focus is requested before showSoftInput because the keyboard opens only for the view
        // that holds focus.
        accessCode.requestFocus();
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(accessCode, 0);
    }

    @OnClick(R.id.check_in)
    public void onCheckInClick() {
        String paramAccessCode = getArguments().getString(PARAM_CODE);
        String paramEventID = getArguments().getString(PARAM_EVENT_ID);
        boolean paramIsEventbrite = getArguments().getBoolean(PARAM_IS_EVENTBRITE);
        String code = accessCode.getText().toString();
        // The comparison is exact and case-sensitive, so a stored "Abc1" rejects "abc1".
        if (paramAccessCode.equals(code)) {
            // This screen is popped first, then the target fragment learns which event was
            // unlocked. The caller must have set a target fragment, or the cast or the call fails.
            getBaseActivity().onBackPressed();
            ((EventCardFragment) getTargetFragment()).onEnterAccessCode(paramIsEventbrite, paramEventID);
        } else {
            // The OK button has no listener, so it only dismisses the dialog, and the typed text
            // stays in the field for another try.
            new AlertDialog.Builder(getActivity())
                    .setTitle("Invalid Password")
                    .setMessage("The password you entered is invalid, please try again.")
                    .setPositiveButton(android.R.string.ok, null)
                    .show();
        }
    }

    @Override
    public String getTitle(Context context) {
        return "Event Password";
    }
}
