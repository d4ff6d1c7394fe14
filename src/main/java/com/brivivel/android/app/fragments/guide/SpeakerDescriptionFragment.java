/*
 * Shows a speaker's HTML description, with optional email and phone buttons. newInstance packs the
 * description, email and phone into the arguments. onViewCreated copies email and phone into
 * fields for the click handlers, renders the description in a WebView and hides each button whose
 * value is empty. Tapping email opens a send chooser addressed to the speaker, and tapping phone
 * opens the dialer with the number filled in. Either tap shows an alert when the start throws
 * ActivityNotFoundException.
 */
package com.brivivel.android.app.fragments.guide;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebView;

import butterknife.InjectView;
import butterknife.OnClick;

import com.brivivel.android.app.R;
import com.brivivel.android.app.fragments.base.BaseAppFragment;
import com.brivivel.android.app.utils.Utils;
import com.brivivel.android.app.widget.BrivivelButton;

public class SpeakerDescriptionFragment extends BaseAppFragment {

    public static final String PARAM_DESCRIPTION = "SpeakerDescriptionFragment.PARAM_DESCRIPTION";
    public static final String PARAM_EMAIL = "SpeakerDescriptionFragment.PARAM_EMAIL";
    public static final String PARAM_PHONE = "SpeakerDescriptionFragment.PARAM_PHONE";

    @InjectView(R.id.description_web_view)
    WebView mWebView;

    @InjectView(R.id.email_button)
    BrivivelButton mEmailButton;

    @InjectView(R.id.phone_button)
    BrivivelButton mPhoneButton;

    private String mEmail;
    private String mPhone;

    public static SpeakerDescriptionFragment newInstance(String description, String email, String phone) {
        Bundle args = new Bundle();
        args.putString(PARAM_DESCRIPTION, description);
        args.putString(PARAM_EMAIL, email);
        args.putString(PARAM_PHONE, phone);

        SpeakerDescriptionFragment fragment = new SpeakerDescriptionFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected int getLayoutResource() {
        return R.layout.fragment_speaker_description;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        final Bundle args = getArguments();
        final String content = args.getString(PARAM_DESCRIPTION);
        mEmail = args.getString(PARAM_EMAIL);
        mPhone = args.getString(PARAM_PHONE);

        // The description is loaded as an HTML string rather than from a URL. With a null base
        // URL, relative links or images inside it have no site to resolve against.
        mWebView.loadDataWithBaseURL(null, content, "text/html", "utf-8", null);

        updateButton(mEmailButton, mEmail);
        updateButton(mPhoneButton, mPhone);
    }

    /**
     * A null or empty value hides the button as GONE, so it takes no space. Otherwise the value
     * itself becomes the button label. Nothing here makes a hidden button visible again.
     */
    private void updateButton(BrivivelButton speakerButton, String buttonText) {
        if (TextUtils.isEmpty(buttonText)) {
            speakerButton.setVisibility(View.GONE);
        } else {
            speakerButton.setText(buttonText);
        }
    }

    @OnClick(R.id.email_button)
    public void onEmailClick() {
        Intent i = new Intent(Intent.ACTION_SEND);
        // The message/rfc822 type limits the chooser to apps that handle email messages. The
        // recipient goes in as a one-element array because EXTRA_EMAIL expects a String array.
        i.setType("message/rfc822");
        i.putExtra(Intent.EXTRA_EMAIL, new String[] {mEmail});

        try {
            startActivity(Intent.createChooser(i, "Send mail"));
        } catch (ActivityNotFoundException ex) {
            Utils.showAlert(getActivity(),"There are no email clients installed.");
        }
    }

    @OnClick(R.id.phone_button)
    public void onPhoneClick() {
        // ACTION_DIAL only opens the dialer with the number prefilled; it places no call. The
        // button is hidden when the number is empty, so in practice this runs with a non-empty
        // mPhone.
        Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + mPhone));

        try {
            startActivity(intent);
        } catch (ActivityNotFoundException ex) {
            Utils.showAlert(getActivity(),"Can't find app to call.");
        }
    }
}
