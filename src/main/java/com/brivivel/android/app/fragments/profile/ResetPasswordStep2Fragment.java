/*
 * Finishes a password reset using the email handed over from step one, plus a reset code and a new
 * password typed twice. The input is checked on the device before profileResetPassword is called.
 * On success the user is sent to the sign-up start screen and sees a toast. On failure an alert
 * appears and the form stays editable.
 */
package com.brivivel.android.app.fragments.profile;

import android.text.TextUtils;
import android.widget.EditText;
import android.widget.Toast;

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

public class ResetPasswordStep2Fragment extends BaseAppFragment implements Injectable {

    /**
     * Argument key shared by newInstance and the click handler, which stores and reads back the
     * email under it.
     */
    private static final String PARAM_EMAIL = "ResetPasswordStep2Fragment.PARAM_EMAIL";
    @InjectView(R.id.progress_layout)
    ProgressLayout mProgressLayout;

    @InjectView(R.id.reset_code)
    EditText resetCode;

    @InjectView(R.id.new_password)
    EditText newPassword;

    @InjectView(R.id.repeat)
    EditText repeat;


    @Inject
    SocialProvider mSocialProvider;

    /**
     * Build the fragment through this factory. With the plain constructor, getArguments() returns
     * null and the click handler's getString call on it would throw.
     */
    public static ResetPasswordStep2Fragment newInstance(String email) {
        ResetPasswordStep2Fragment resetPasswordFragment = new ResetPasswordStep2Fragment();
        resetPasswordFragment.setArguments(Utils.fromStringPair(PARAM_EMAIL, email));
        return resetPasswordFragment;

    }

    @Override
    protected int getLayoutResource() {
        return R.layout.fragment_reset_step_2_password;
    }

    @OnClick(R.id.reset_password_button)
    public void onRequestResetCodeClick() {
        final String paramEmail = getArguments().getString(PARAM_EMAIL);
        String paramResetCode = resetCode.getText().toString();
        String paramNewPassword = newPassword.getText().toString();
        String paramRepeat = repeat.getText().toString();
        // The checks run in order and stop at the first one that fails, so only one alert is
        // shown. For example, an empty code with mismatched passwords reports only the missing
        // code.
        if(TextUtils.isEmpty(paramResetCode)) {
            Utils.showAlert(getActivity(), "Please enter reset code");
        } else if(TextUtils.isEmpty(paramNewPassword) || TextUtils.isEmpty(paramRepeat)) {
            Utils.showAlert(getActivity(), "Please enter new password");
        } else if(!paramNewPassword.equals(paramRepeat)) {
            Utils.showAlert(getActivity(), "Passwords don't match");
        }  else {
            // The request is sent only after all three checks pass, and the spinner stays up until
            // one of the callbacks below runs.
            mProgressLayout.switchState(ProgressLayout.State.PROGRESS);
            unsubscrubeOnDestroyView(
                    mSocialProvider.profileResetPassword(paramEmail, paramResetCode, paramNewPassword)
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe(
                                    resetPasswordResponse -> {
                                        mProgressLayout.switchState(ProgressLayout.State.CONTENT);
                                        // The sign-up start screen opens before the toast appears.
                                        // From that screen, the sign-in button leads to the login
                                        // screen.
                                        getBaseActivity().switchContent(SignupStep1Fragment.newInstance(), true, false);
                                        Toast.makeText(getActivity(), "Success", Toast.LENGTH_LONG).show();
                                    },
                                    error -> {
                                        // Restoring CONTENT on error keeps the form usable, so the
                                        // code or the passwords can be fixed and sent again.
                                        mProgressLayout.switchState(ProgressLayout.State.CONTENT);
                                        Utils.showAlert(getActivity(), "Error, please check your email for event code.");
                                    })
            );
        }
    }
}
