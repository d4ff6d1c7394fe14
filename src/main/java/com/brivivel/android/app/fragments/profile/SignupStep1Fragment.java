/*
 * Serves as the sign-up entry screen, offering email sign-up, a switch to login, or login through
 * one of four social networks via loginWith. Each social button puts the progress layout into
 * PROGRESS. In this class, it goes back to CONTENT only when onError gets one of the two login
 * request IDs or when loginedAction runs. Once the view exists, the phrases "TOS" and "Privacy
 * Policy" in the info text are wired to open bundled HTML pages in a WebViewFragment.
 */
package com.brivivel.android.app.fragments.profile;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import butterknife.InjectView;
import butterknife.OnClick;

import com.androidsocialnetworks.lib.SocialPerson;
import com.brivivel.android.app.R;
import com.brivivel.android.app.fragments.LoginFragment;
import com.brivivel.android.app.fragments.WebViewFragment;
import com.brivivel.android.app.fragments.base.BaseLoginFragment;
import com.brivivel.android.app.utils.Utils;
import com.brivivel.android.app.widget.ProgressLayout;

public class SignupStep1Fragment extends BaseLoginFragment {

    @InjectView(R.id.progress_layout)
    protected ProgressLayout mProgressLayout;

    @InjectView(R.id.sign_up_info_text_view)
    TextView signUpInfoTextView;

    public static SignupStep1Fragment newInstance() {
        return new SignupStep1Fragment();
    }

    @Override
    protected int getLayoutResource() {
        return R.layout.fragment_profile_sign_up_step_1;
    }

    @OnClick(R.id.use_email_button)
    protected void useEmail() {
        // The plain constructor gives SignupStep2Fragment no arguments, so its onCreate leaves the
        // connect flag as it is.
        getBaseActivity().switchContent(new SignupStep2Fragment());
    }

    @OnClick(R.id.already_have_a_profile_button)
    protected void signin() {
        getBaseActivity().switchContent(LoginFragment.newInstance());
    }

    @OnClick(R.id.login_linkedin)
    public void onLinkedInClick() {
        // The network ID is chosen by the button. The spinner is shown right after the login is
        // started, and only the callbacks below hide it.
        loginWith(Utils.LINKEDIN_ID);
        mProgressLayout.switchState(ProgressLayout.State.PROGRESS);
    }

    @OnClick(R.id.login_facebook)
    public void onFacebookClick() {
        loginWith(Utils.FACEBOOK_ID);
        mProgressLayout.switchState(ProgressLayout.State.PROGRESS);
    }

    @OnClick(R.id.login_twitter)
    public void onTwitterClick() {
        loginWith(Utils.TWITTER_ID);
        mProgressLayout.switchState(ProgressLayout.State.PROGRESS);
    }

    @OnClick(R.id.login_google)
    public void onGooglePlusClick() {
        loginWith(Utils.GOOGLE_ID);
        mProgressLayout.switchState(ProgressLayout.State.PROGRESS);
    }

    @Override
    public void onError(int socialNetworkID, String requestID, String errorMessage, Object data) {
        super.onError(socialNetworkID, requestID, errorMessage, data);
        // Errors with any other request ID leave the spinner showing. Only these two login
        // requests are treated as ending the login attempt.
        if ("SocialNetwork.REQUEST_LOGIN".equals(requestID) || "SocialNetwork.REQUEST_LOGIN2".equals(requestID)) {
            mProgressLayout.switchState(ProgressLayout.State.CONTENT);
        }
    }

    @Override
    public void onRequestSocialPersonSuccess(int id, SocialPerson socialPerson) {
        // Delegates unchanged to the base class. Overriding it adds no behaviour here.
        super.onRequestSocialPersonSuccess(id,socialPerson);
    }

    @Override
    protected void loginedAction(Boolean isRegistered, SocialPerson sp) {
        // The base class handles the login result first, and the spinner is cleared afterwards.
        super.loginedAction(isRegistered,sp);
        mProgressLayout.switchState(ProgressLayout.State.CONTENT);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Utils.clickify gets the phrase to match and the action to run. Tapping "TOS" opens the
        // bundled terms.html in a WebViewFragment.
        Utils.clickify(signUpInfoTextView, "TOS", () -> {
            getBaseActivity().switchContent(WebViewFragment.newInstance("TOS", "file:///android_asset/terms.html", true));
        });
        Utils.clickify(signUpInfoTextView, "Privacy Policy", () -> {
            getBaseActivity().switchContent(WebViewFragment.newInstance("Privacy Policy", "file:///android_asset/privacy_policy.html", true));
        });
    }
}
