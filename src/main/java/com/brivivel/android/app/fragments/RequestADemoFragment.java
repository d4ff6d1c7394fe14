/*
 * Collects a name, email and phone from a form and sends them through
 * HoustonProvider.requestADemo, showing a progress state instead of the form while the request
 * runs. Name and email are required and are checked in that order, so only the first missing one
 * is reported; the phone may be left blank. The boolean result arrives on the main thread and
 * either shows the success container or brings the form back after an error alert. A separate
 * go-back button hands off to the host activity's back handling.
 */
package com.brivivel.android.app.fragments;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import butterknife.InjectView;
import butterknife.OnClick;

import com.brivivel.android.app.R;
import com.brivivel.android.app.fragments.base.BaseAppFragment;
import com.brivivel.android.app.providers.HoustonProvider;
import com.brivivel.android.app.utils.Injectable;
import com.brivivel.android.app.utils.Utils;
import com.brivivel.android.app.widget.ProgressLayout;

import javax.inject.Inject;

import rx.android.schedulers.AndroidSchedulers;

public class RequestADemoFragment extends BaseAppFragment implements Injectable {

    @InjectView(R.id.name_edit_text)
    protected TextView mNameEditText;

    @InjectView(R.id.email_edit_text)
    protected TextView mEmailEditText;

    @InjectView(R.id.phone_edit_text)
    protected TextView mPhoneEditText;

    @InjectView(R.id.progress_layout)
    protected ProgressLayout mProgressLayout;

    @InjectView(R.id.form_container)
    protected View mFormContainer;

    @InjectView(R.id.submit_button)
    protected View mSubmitButton;

    @InjectView(R.id.success_container)
    protected View mSuccessContainer;

    @Inject
    HoustonProvider mHoustonProvider;

    public static RequestADemoFragment newInstance() {
        return new RequestADemoFragment();
    }

    @Override
    public String getTitle(Context context) {
        return "About this App";
    }

    @Override
    protected int getLayoutResource() {
        return R.layout.fragment_request_a_demo;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @OnClick(R.id.submit_button)
    public void onSubmitClick() {

        String name = mNameEditText.getText().toString();
        String email = mEmailEditText.getText().toString();
        String company = "";
        String phone = mPhoneEditText.getText().toString();

        // These are emptiness checks only, so a name made of a single space passes and the email's
        // format is not checked.
        if (TextUtils.isEmpty(name)) {
            Utils.showAlert(getActivity(), "Please enter your name.");
            return;
        }

        if (TextUtils.isEmpty(email)) {
            Utils.showAlert(getActivity(), "Please enter email.");
            return;
        }

        // From here on the form stays hidden, and only onRequestResult shows it again.
        mProgressLayout.switchState(ProgressLayout.State.PROGRESS);
        mFormContainer.setVisibility(View.GONE);

        // observeOn moves the callback onto the main thread because onRequestResult changes views;
        // the subscription is passed to the base class's unsubscrubeOnDestroy.
        unsubscrubeOnDestroy(mHoustonProvider
                .requestADemo(name, email, company, phone)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::onRequestResult));
    }

    /**
     * A true result keeps the form hidden and shows the success container. A false result shows an
     * "Error" alert, puts the form back and hides the success container, so the user can edit and
     * submit again.
     */
    private void onRequestResult(Boolean ok) {
        if (ok) {
            mProgressLayout.switchState(ProgressLayout.State.CONTENT);
            mFormContainer.setVisibility(View.GONE);
            mSuccessContainer.setVisibility(View.VISIBLE);
        } else {
            Utils.showAlert(getActivity(), "Error");
            mProgressLayout.switchState(ProgressLayout.State.CONTENT);
            mFormContainer.setVisibility(View.VISIBLE);
            mSuccessContainer.setVisibility(View.GONE);
        }
    }

    @OnClick(R.id.go_back_button)
    public void onGoBackClick() {
        getBaseActivity().onBackPressed();
    }

}
