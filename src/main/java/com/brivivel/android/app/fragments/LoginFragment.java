/*
 * Email log-in screen. The login button passes the typed email and password, exactly as entered
 * with no trimming, to the base fragment's loginWithEmail. The forgot-password button opens the
 * first step of the password reset.
 */
package com.brivivel.android.app.fragments;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.EditText;

import butterknife.InjectView;
import butterknife.OnClick;

import com.brivivel.android.app.R;
import com.brivivel.android.app.fragments.base.BaseLoginFragment;
import com.brivivel.android.app.fragments.profile.ResetPasswordStep1Fragment;

/**
 * Email log-in form; links to the password reset.
 */
public class LoginFragment extends BaseLoginFragment {

    @InjectView(R.id.email_edit_text)
    EditText mEmailEditText;

    @InjectView(R.id.password_edit_text)
    EditText mPasswordEditText;

    public static LoginFragment newInstance() {
        return new LoginFragment();
    }

    @Override
    protected int getLayoutResource() {
        return R.layout.fragment_login;
    }

    @Override
    public String getTitle(Context context) {
        return "Log In";
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Sets the default typeface first, then a password transformation, so the characters show
        // masked in that font.
        mPasswordEditText.setTypeface(Typeface.DEFAULT);
        mPasswordEditText.setTransformationMethod(new PasswordTransformationMethod());
    }

    @OnClick(R.id.login_button)
    public void onLoginClick() {
        loginWithEmail(mEmailEditText.getText().toString(), mPasswordEditText.getText().toString());
    }

    @OnClick(R.id.forgot_password_button)
    public void onForgotPasswordClick() {
        getBaseActivity().switchContent(ResetPasswordStep1Fragment.newInstance());
    }
}
