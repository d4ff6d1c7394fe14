/*
 * Shows the details of one sponsor, found by id in the application config. newInstance stores the
 * id in the arguments, and onViewCreated reads it back and subscribes to the config stream. For
 * each config emitted, loadSponsor looks up the sponsor and fills the description web view, a
 * header built from the list-row layout, and the website, email and phone buttons. The sponsor
 * found is kept in mSponsor for the click handlers and the bookmark check, and mNameTextView is
 * kept for redrawing the bookmark icon whenever GeneralBookmarkController reports a change.
 */
package com.brivivel.android.app.fragments.guide;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.InjectView;
import butterknife.OnClick;

import com.brivivel.android.app.R;
import com.brivivel.android.app.fragments.base.BaseAppFragment;
import com.brivivel.android.app.model.config.AppStageConfig;
import com.brivivel.android.app.model.features.guide.list.SponsorsFeature;
import com.brivivel.android.app.model.features.items.Sponsor;
import com.brivivel.android.app.utils.Utils;
import com.brivivel.android.app.widget.BrivivelButton;
import com.brivivel.android.app.widget.controller.GeneralBookmarkController;
import com.squareup.picasso.Picasso;

import java.util.List;

public class SponsorDetailsFragment extends BaseAppFragment {

    @InjectView(R.id.header_container)
    protected FrameLayout mHeaderContainer;
    @InjectView(R.id.description_web_view)
    protected WebView mWebView;
    @InjectView(R.id.website_button)
    protected BrivivelButton mWebSiteButton;
    @InjectView(R.id.email_button)
    protected BrivivelButton mEmailButton;
    @InjectView(R.id.phone_button)
    protected BrivivelButton mPhoneButton;

    /**
     * Assigned only in loadSponsor, from the inflated header row, so invalidateBookmarkStatus can
     * run only after a sponsor has been found.
     */
    private TextView mNameTextView;

    public static final String PARAM_SPONSOR = "SponsorDetailsFragment.PARAM_SPONSOR";

    private Sponsor mSponsor;

    /**
     * onViewCreated reads the id back with getArguments, so it expects the fragment to have been
     * built here with PARAM_SPONSOR set.
     */
    public static SponsorDetailsFragment newInstance(String sponsorId) {
        SponsorDetailsFragment fragment = new SponsorDetailsFragment();
        Bundle args = Utils.fromStringPair(PARAM_SPONSOR, sponsorId );
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected int getLayoutResource() {
        return R.layout.fragment_sponsor_details;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        String sponsorId = getArguments().getString(PARAM_SPONSOR);

        // Each config the provider emits runs loadSponsor again with the same id. The subscription
        // is handed to unsubscrubeOnDestroyView, which ties its lifetime to this view.
        unsubscrubeOnDestroyView(
                getBaseActivity().getHoustonProvider().getApplicationConfig()
                        .subscribe(event -> loadSponsor(sponsorId, event))
        );

    }

    private void loadSponsor(String sponsorId, AppStageConfig conf) {


        List<SponsorsFeature> sponsorsFeatures = conf.data.getFeaturesByClass(SponsorsFeature.class);

        // first matching sponsor across all features wins
        featuresLoop:
        for (SponsorsFeature sponsorsFeature : sponsorsFeatures) {
            for (Sponsor sponsor : sponsorsFeature.sponsors) {
                // sponsorId must be non-null because equals is called on it, while a sponsor with
                // a null id is simply not matched. For example, with features A{s1, s2} and B{s2},
                // the id s2 picks A's s2 and stops both loops.
                if (sponsorId.equals(sponsor.id)) {
                    this.mSponsor = sponsor;
                    break featuresLoop;
                }
            }
        }

        // With no match nothing is filled in, and the views stay as the layout inflated them.
        if (mSponsor == null) {
            return;
        }

        // populate data here
        mWebView.loadDataWithBaseURL(null, mSponsor.profile,
                "text/html", "utf-8", null);

        // The header reuses the sponsor list item layout, so the top of the page looks like the
        // row that was tapped.
        View itemHolderLayout = GeneralBookmarkController.initializeRootView(getActivity(), mHeaderContainer,
                R.layout.adapter_item_sponsor);
        //bookmarks
        GeneralBookmarkController generalBookmarkController = new GeneralBookmarkController(
                getBaseActivity().getBriefcaseHelper(),
                getBaseActivity().getAppStageID(), this.mSponsor, itemHolderLayout);
        // Bookmark toggles made through the controller only change the briefcase, so the icon next
        // to the name is redrawn here.
        generalBookmarkController.setOnBookmarksNeedInvalidateListener(this::onBookmarksChanged);


        Utils.setupBackgroundResource(itemHolderLayout, R.drawable.border);

        ImageView photoImageView = (ImageView) itemHolderLayout.findViewById(R.id.photo_image_view);
        mNameTextView = (TextView) itemHolderLayout.findViewById(R.id.name_text_view);

        // When there is no logo, load gets a null URL, and Picasso shows the sponsors placeholder.
        Picasso.with(getActivity()).load(mSponsor.logo != null ? mSponsor.logo.origin.cropUrl : null)
                .noFade()
                .fit()
                .centerInside()
                .error(R.drawable.placeholder_sponsors)
                .placeholder(R.drawable.placeholder_sponsors)
                .into(photoImageView);
        mNameTextView.setText(mSponsor.company);

        // An empty or null field hides its button, so the click handlers below only run for fields
        // that have a value.
        updateButton(mWebSiteButton, mSponsor.website);
        updateButton(mEmailButton, mSponsor.email);
        updateButton(mPhoneButton, mSponsor.phone);

        // Sets the initial icon state, since the listener fires only on later changes.
        invalidateBookmarkStatus();
    }

    private void onBookmarksChanged() {
        invalidateBookmarkStatus();
    }

    private void invalidateBookmarkStatus() {
        // Asks the briefcase helper directly each time, rather than keeping a flag, so the icon
        // always follows the stored state.
        if (getBaseActivity().getBriefcaseHelper().isBookmarked(this.mSponsor)) {
            mNameTextView.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.ic_bookmarked), null, null, null);
            mNameTextView.setCompoundDrawablePadding(getResources().getDimensionPixelSize(R.dimen.extra_small_margin));
        } else {
            // Clears all four compound drawables, which removes the bookmark icon.
            mNameTextView.setCompoundDrawables(null, null, null, null);
        }
    }

    @Override
    public String getTitle(Context context) {
        return "Sponsor";
    }

    /**
     * Hides the button or shows it with the text. The buttons start hidden, so none can be tapped
     * before a sponsor is found.
     */
    private void updateButton(BrivivelButton button, String text) {
        if (TextUtils.isEmpty(text)) {
            button.setVisibility(View.GONE);
        } else {
            button.setText(text);
            button.setVisibility(View.VISIBLE);
        }
    }

    @OnClick(R.id.website_button)
    public void onWebsiteClick() {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // The website text is parsed as given; if no installed app can handle the resulting view
        // intent, an alert is shown instead of crashing.
        intent.setData(Uri.parse(mSponsor.website));

        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Utils.showAlert(getActivity(), "Can't find browser.");
        }
    }

    @OnClick(R.id.email_button)
    public void onEmailClick() {
        Intent i = new Intent(Intent.ACTION_SEND);
        // The message/rfc822 type limits the choices to mail apps, and EXTRA_EMAIL takes an array,
        // here holding the one recipient.
        i.setType("message/rfc822");
        i.putExtra(Intent.EXTRA_EMAIL  , new String[]{mSponsor.email});
        try {
            startActivity(Intent.createChooser(i, "Send mail"));
        } catch (ActivityNotFoundException e) {
            Utils.showAlert(getActivity(), "There are no email clients installed.");
        }
    }

    @OnClick(R.id.phone_button)
    public void onPhoneClick() {
        // ACTION_DIAL only opens the dialer with the number filled in and does not place the call.
        // For example, phone "555 0100" becomes "tel:555 0100".
        Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + mSponsor.phone));
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Utils.showAlert(getActivity(), "Can't find app to call.");
        }
    }

}
