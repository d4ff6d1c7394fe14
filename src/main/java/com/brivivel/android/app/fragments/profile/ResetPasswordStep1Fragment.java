/*
 * Runs the first step of a password reset by sending the entered email to the social provider's
 * forgot-password call. While the request runs, the progress layout shows its spinner. On success
 * the fragment opens the second step and passes the same email along. On failure it returns to the
 * content state and shows an alert.
 */
package com.brivivel.android.app.fragments.profile;

import android.widget.EditText;

import butterknife.InjectView;
import butterknife.OnClick;

import com.brivivel.android.app.R;
import com.brivivel.android.app.fragments.base.BaseAppFragment;
import com.brivivel.android.app.providers.SocialProvider;
import com.brivivel.android.app.utils.Injectable;
import com.brivivel.android.app.utils.Utils;
import com.brivivel.android.app.widget.ProgressLayout;

import javax.inject.Inject;

import rx.android.schedulers.AndroidSchedulers;

public class ResetPasswordStep1Fragment extends BaseAppFragment implements Injectable {

    @InjectView(R.id.progress_layout)
    ProgressLayout mProgressLayout;

    @InjectView(R.id.email_edit_text)
    EditText mEmailEditText;

    @Inject
    SocialProvider mSocialProvider;

    public static ResetPasswordStep1Fragment newInstance() {
        return new ResetPasswordStep1Fragment();
    }

    @Override
    protected int getLayoutResource() {
        return R.layout.fragment_reset_step_1_password;
    }

    @OnClick(R.id.request_reset_code_button)
    public void onRequestResetCodeClick() {
        mProgressLayout.switchState(ProgressLayout.State.PROGRESS);
        // The email is read once into a final local, so the success callback gives step two the
        // exact value that was submitted. Nothing is validated here, so an empty string is sent as
        // is.
        final String paramEmail = mEmailEditText.getText().toString();
        unsubscrubeOnDestroyView(mSocialProvider.profileForgotPassword(
                paramEmail)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(resetPasswordResponse -> {
                            mProgressLayout.switchState(ProgressLayout.State.CONTENT);
                            getBaseActivity().switchContent(ResetPasswordStep2Fragment.newInstance(paramEmail));
                        },
                        error -> {
                            // Going back to CONTENT before the alert lets the user fix the email
                            // and tap again.
                            mProgressLayout.switchState(ProgressLayout.State.CONTENT);
                            Utils.showAlert(getActivity(),"Error, please check your email.");
                        })
        );
    }

}
