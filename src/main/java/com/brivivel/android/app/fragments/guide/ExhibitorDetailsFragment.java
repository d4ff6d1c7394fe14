/*
 * Shows one exhibitor's detail page. The id stored by newInstance is read back in onViewCreated
 * and looked up in the application config. A match fills a bookmarkable header, an HTML profile in
 * a WebView, and website, email and phone buttons. mExhibitor and mNameTextView are set only in
 * onExhibitorsLoaded, and the bookmark refresh and the click handlers read them afterwards, so
 * those must run after a match was found. Bookmark changes reported by the header controller
 * redraw the bookmark icon next to the company name.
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
import com.brivivel.android.app.model.features.guide.list.ExhibitorsFeature;
import com.brivivel.android.app.model.features.items.Exhibitor;
import com.brivivel.android.app.utils.Injectable;
import com.brivivel.android.app.utils.Utils;
import com.brivivel.android.app.widget.BrivivelButton;
import com.brivivel.android.app.widget.controller.GeneralBookmarkController;
import com.squareup.picasso.Picasso;

import java.util.List;

public class ExhibitorDetailsFragment extends BaseAppFragment implements Injectable {

    /**
     * Argument key under which newInstance stores the exhibitor id and onViewCreated reads it
     * back.
     */
    public static final String PARAM_EXHIBITOR = "SponsorDetailsFragment.PARAM_EXHIBITOR";

    @InjectView(R.id.website_button)
    protected BrivivelButton mWebSiteButton;

    @InjectView(R.id.email_button)
    protected BrivivelButton mEmailButton;

    @InjectView(R.id.phone_button)
    protected BrivivelButton mPhoneButton;

    @InjectView(R.id.description_web_view)
    protected WebView mWebView;

    @InjectView(R.id.header_container)
    protected FrameLayout mHeaderContainer;

    /**
     * Exhibitor matched by id; it stays null when no feature holds the id.
     */
    private Exhibitor mExhibitor;

    /**
     * Company name view inside the inflated header; it also carries the bookmark icon, so
     * invalidateBookmarkStatus depends on it being assigned.
     */
    private TextView mNameTextView;

    /**
     * The id travels in the arguments bundle rather than a field, so the platform can restore it
     * when it recreates the fragment.
     */
    public static ExhibitorDetailsFragment newInstance(String exhibitorID) {
        Bundle arguments = new Bundle();
        arguments.putString(PARAM_EXHIBITOR, exhibitorID);

        ExhibitorDetailsFragment fragment = new ExhibitorDetailsFragment();
        fragment.setArguments(arguments);
        return fragment;
    }

    @Override
    protected int getLayoutResource() {
        return R.layout.fragment_exhibitor_details;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        String exhibitorID = getArguments().getString(PARAM_EXHIBITOR);

        // The lookup runs for each config the provider emits, using the id captured from the
        // arguments just above.
        unsubscrubeOnDestroyView(getBaseActivity().getHoustonProvider()
                .getApplicationConfig()
                .subscribe(config -> {
                    onExhibitorsLoaded(exhibitorID, config);
                }));
    }

    private void onExhibitorsLoaded(String exhibitorID, AppStageConfig appStageConfig) {

        List<ExhibitorsFeature> features =
                appStageConfig.data
                        .getFeaturesByClass(ExhibitorsFeature.class);

        // Stop at the first exhibitor with a matching id across all features
        search:
        for (ExhibitorsFeature feature : features) {
            List<Exhibitor> exhibitors = feature.exhibitors;

            for (Exhibitor exhibitor : exhibitors) {
                if (exhibitor.getId().equals(exhibitorID)) {
                    mExhibitor = exhibitor;
                    // The labelled break leaves both loops at once. For example, if id "42" sits
                    // in the second feature, the first feature's list is scanned fully, then the
                    // match in the second ends the whole search.
                    break search;
                }

            }
        }
        // No feature holds this id, so the layout stays as inflated.
        if (mExhibitor == null) {
            return;
        }
        // The profile is rendered as a UTF-8 HTML string with no base URL and no history URL.
        mWebView.loadDataWithBaseURL(null, mExhibitor.profile, "text/html", "utf-8", null);

        // The header reuses the exhibitor list row layout inside mHeaderContainer. The controller
        // is built with the briefcase helper and the app stage id, and it calls onBookmarkChanged
        // when bookmarks need redrawing.
        View headerView = GeneralBookmarkController.initializeRootView(getActivity(), mHeaderContainer, R.layout.adapter_item_exhibitor);
        GeneralBookmarkController generalBookmarkController = new GeneralBookmarkController(getBaseActivity().getBriefcaseHelper(),
                getBaseActivity().getAppStageID(), mExhibitor, headerView);
        generalBookmarkController.setOnBookmarksNeedInvalidateListener(this::onBookmarkChanged);

        Utils.setupBackgroundResource(headerView, R.drawable.border);

        ImageView photoImageView = (ImageView) headerView.findViewById(R.id.photo_image_view);
        mNameTextView = (TextView) headerView.findViewById(R.id.name);
        TextView boothTextView = (TextView) headerView.findViewById(R.id.booth);

        // A null logo passes null to Picasso, which makes no request and leaves the placeholder in
        // place; a failed download shows the same drawable through error.
        Picasso.with(getActivity())
                .load((mExhibitor.logo == null) ? null : mExhibitor.logo.getURL())
                .fit().centerInside().noFade()
                .error(R.drawable.placeholder_exhibitors)
                .placeholder(R.drawable.placeholder_exhibitors)
                .into(photoImageView);

        Utils.setValueOrHide(mExhibitor.company, mNameTextView);
        Utils.setValueOrHide(mExhibitor.booth, boothTextView);

        // Each button is labelled with its value, or is gone when that value is empty, as handled
        // by updateButton.
        updateButton(mWebSiteButton, mExhibitor.website);
        updateButton(mEmailButton, mExhibitor.email);
        updateButton(mPhoneButton, mExhibitor.phone);

        // Draws the initial bookmark state; onBookmarkChanged repeats this whenever the controller
        // reports a change.
        invalidateBookmarkStatus();
    }

    private void onBookmarkChanged() {
        invalidateBookmarkStatus();
    }

    /**
     * Asks the briefcase helper for the state on every call instead of caching it. A bookmarked
     * exhibitor gets the icon left of the name with a small gap; otherwise all compound drawables
     * are cleared.
     */
    private void invalidateBookmarkStatus() {
        if (getBaseActivity().getBriefcaseHelper().isBookmarked(mExhibitor)) {
            mNameTextView.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.ic_bookmarked), null, null, null);
            mNameTextView.setCompoundDrawablePadding(getResources().getDimensionPixelSize(R.dimen.extra_small_margin));
        } else {
            mNameTextView.setCompoundDrawables(null, null, null, null);
        }
    }

    @Override
    public String getTitle(Context context) {
        return "Exhibitor";
    }

    /**
     * Null or empty text hides the button, other text shows it. The buttons start hidden, so none
     * can be tapped before an exhibitor is found.
     */
    private void updateButton(BrivivelButton btn, String str) {
        if (TextUtils.isEmpty(str)) {
            btn.setVisibility(View.GONE);
        } else {
            btn.setText(str);
            btn.setVisibility(View.VISIBLE);
        }
    }

    @OnClick(R.id.website_button)
    public void onWebsiteClick() {
        // The website string is parsed unchanged into the VIEW intent. If no activity handles it,
        // the alert below is shown instead of the exception escaping.
        Intent browserIntent = new Intent(Intent.ACTION_VIEW);
        browserIntent.setData(Uri.parse(mExhibitor.website));
        try {
            startActivity(browserIntent);
        } catch (ActivityNotFoundException e) {
            Utils.showAlert(getActivity(), "Can't find browser.");
        }
    }

    @OnClick(R.id.email_button)
    public void onEmailClick() {
        // The rfc822 type steers the chooser toward mail apps. EXTRA_EMAIL expects an array of
        // recipients, and here it holds only the exhibitor's address.
        Intent emailIntent = new Intent(Intent.ACTION_SEND);
        emailIntent.setType("message/rfc822");
        emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{mExhibitor.email});

        try {
            startActivity(Intent.createChooser(emailIntent, "Send mail"));
        } catch (ActivityNotFoundException e) {
            Utils.showAlert(getActivity(), "There are no email clients installed.");
        }
    }

    @OnClick(R.id.phone_button)
    public void onPhoneClick() {
        // ACTION_DIAL only opens the dialer with the number filled in, so it needs no call
        // permission.
        Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + mExhibitor.phone));
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Utils.showAlert(getActivity(), "Can't find app to call.");
        }
    }

}
