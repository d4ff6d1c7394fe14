/*
 * Handles email sign-up by checking email, password and repeated password on the device, then
 * passing them to signupWithEmail from BaseLoginFragment. newInstance can attach a connect flag,
 * which onCreate copies into the inherited connect field. Once the view exists, the password
 * fields are masked and the legal phrases in the info text become links. A separate button leaves
 * this form for the login screen.
 */
package com.brivivel.android.app.fragments.profile;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import butterknife.InjectView;
import butterknife.OnClick;

import com.brivivel.android.app.R;
import com.brivivel.android.app.fragments.LoginFragment;
import com.brivivel.android.app.fragments.WebViewFragment;
import com.brivivel.android.app.fragments.base.BaseLoginFragment;
import com.brivivel.android.app.utils.Utils;

public class SignupStep2Fragment extends BaseLoginFragment {

    /**
     * Argument key written by newInstance and read by onCreate.
     */
    protected static final String CONNECT = "connect";
    @InjectView(R.id.email_edit_text)
    EditText mEmailEditText;

    @InjectView(R.id.password_edit_text)
    EditText mPasswordEditText;

    @InjectView(R.id.password_repeat_edit_text)
    EditText mPasswordRepeatEditText;

    @InjectView(R.id.sign_up_info_text_view)
    TextView signUpInfoTextView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        // Arguments are null when the fragment is made with the plain constructor, as
        // SignupStep1Fragment does, and then connect keeps its inherited value.
        if (args != null && args.containsKey(CONNECT)) {
            connect = args.getBoolean(CONNECT);
        }
    }

    @Override
    protected int getLayoutResource() {
        return R.layout.fragment_profile_sign_up_step_2;
    }

    @OnClick(R.id.sign_up_button)
    protected void useEmail() {
        String email = mEmailEditText.getText().toString();
        String password = mPasswordEditText.getText().toString();
        String passwordRepleat = mPasswordRepeatEditText.getText().toString();

        // The checks run in order. The first one to fail puts an error on its field, focuses it
        // and skips the rest. For example, email "abc" with password "12" reports only the email.
        if (TextUtils.isEmpty(email)) {
            mEmailEditText.setError("Please enter your email here");
            mEmailEditText.requestFocus();

        } else if (!email.contains("@")) {
            mEmailEditText.setError("Email address is not valid");
            mEmailEditText.requestFocus();

        } else if (TextUtils.isEmpty(password)) {
            mPasswordEditText.setError("Password can not be empty");
            mPasswordEditText.requestFocus();

        } else if (password.length() < 6) {
            mPasswordEditText.setError("Password is too short");
            mPasswordEditText.requestFocus();

        } else if (!password.equals(passwordRepleat)) {
            mPasswordRepeatEditText.setError("Passwords don't match");
            mPasswordRepeatEditText.requestFocus();
        } else {
            // Reached only when all five checks pass. From here the base class does the actual
            // sign-up.
            signupWithEmail(email, password);
        }
    }

    @Override
    public String getTitle(Context context) {
        return "Sign Up";
    }

    public static SignupStep2Fragment newInstance(boolean connect) {
        Bundle b = new Bundle();
        b.putBoolean(CONNECT, connect);
        SignupStep2Fragment fragment = new SignupStep2Fragment();
        fragment.setArguments(b);
        return fragment;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Utils.clickify(signUpInfoTextView, "TOS", () -> {
            getBaseActivity().switchContent(WebViewFragment.newInstance("TOS", "file:///android_asset/terms.html", true));
        });
        Utils.clickify(signUpInfoTextView, "Privacy Policy", () -> {
            getBaseActivity().switchContent(WebViewFragment.newInstance("Privacy Policy", "file:///android_asset/privacy_policy.html", true));
        });

        // The fields are set to the default typeface, and input is masked with
        // PasswordTransformationMethod.
        mPasswordEditText.setTypeface(Typeface.DEFAULT);
        mPasswordRepeatEditText.setTypeface(Typeface.DEFAULT);
        mPasswordEditText.setTransformationMethod(new PasswordTransformationMethod());
        mPasswordRepeatEditText.setTransformationMethod(new PasswordTransformationMethod());
    }

    @OnClick(R.id.already_have_a_profile_button)
    public void onAlreadyHaveAProfileClick() {
        // The back step runs first and the login screen is switched in after it, so the back step
        // does not undo the new screen.
        getBaseActivity().onBackPressed();
        getBaseActivity().switchContent(LoginFragment.newInstance());
    }
}
