/*
 * Shows one speaker's detail screen: a header card with photo, name, company, position and
 * bookmark state, plus a pager. The pager holds the description and, only when the speaker has
 * sessions, that speaker's session list. onViewCreated subscribes to the application config, and
 * loadSpeaker runs for each config received. loadSpeaker looks the speaker up by id, then either
 * leaves the screen with an alert or builds the header and pager. The two tab views and the pager
 * are kept in step: a tab tap moves the pager, and a swipe calls the same tap handlers to recolor
 * the tabs.
 */
package com.brivivel.android.app.fragments.guide;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.InjectView;
import butterknife.OnClick;

import com.brivivel.android.app.R;
import com.brivivel.android.app.fragments.base.BaseAppFragment;
import com.brivivel.android.app.model.config.AppStageConfig;
import com.brivivel.android.app.model.features.guide.ScheduleFeature;
import com.brivivel.android.app.model.features.guide.list.SpeakersFeature;
import com.brivivel.android.app.model.features.items.Day;
import com.brivivel.android.app.model.features.items.Session;
import com.brivivel.android.app.model.features.items.Speaker;
import com.brivivel.android.app.utils.Utils;
import com.brivivel.android.app.widget.controller.GeneralBookmarkController;
import com.squareup.picasso.Picasso;

import java.util.List;

public class SpeakerDetailsFragment extends BaseAppFragment {
    /**
     * Argument keys for the speaker id and the screen title, read in onViewCreated and getTitle.
     */
    private static final String PARAM_SPEAKER = "PARAM_SPEAKER";
    private static final String PARAM_TITLE = "PARAM_TITLE";
    /**
     * Page positions in the pager; the sessions page exists only when the speaker has at least one
     * session.
     */
    private static final int PAGE_DESCRIPTION = 0;
    private static final int PAGE_SESSIONS = 1;

    @InjectView(R.id.header_container)
    protected FrameLayout mHeaderContainer;

    @InjectView(R.id.view_pager)
    protected ViewPager mViewPager;

    @InjectView(R.id.description_button)
    protected View mDescriptionButton;

    @InjectView(R.id.sessions_button)
    protected View mSessionsButton;

    /**
     * Both are set only in loadSpeaker after a speaker is found, and invalidateBookmarkStatus
     * reads both, so it may run only after that point.
     */
    private TextView mNameTextView;
    private Speaker mSpeaker;

    public static SpeakerDetailsFragment newInstance(String speakerId, String title) {
        Bundle args = new Bundle();
        args.putString(PARAM_SPEAKER, speakerId);
        args.putString(PARAM_TITLE, title);
        SpeakerDetailsFragment fragment = new SpeakerDetailsFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected int getLayoutResource() {
        return R.layout.fragment_speaker_details;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        final String speakerId = getArguments().getString(PARAM_SPEAKER);

        unsubscrubeOnDestroyView(getBaseActivity().getHoustonProvider().getApplicationConfig().subscribe(config -> loadSpeaker(speakerId, config)));
    }

    /**
     * Linear search over every SpeakersFeature in config order. The labeled break stops at the
     * first speaker whose id equals speakerId, so if two features share an id the earlier one
     * wins. Each feature's speakers list and each speaker id must be non-null here, since neither
     * is checked.
     */
    private void loadSpeaker(String speakerId, AppStageConfig appConfig) {
        Speaker speaker = null;

        List<SpeakersFeature> speakersFeatureList = appConfig.data.getFeaturesByClass(SpeakersFeature.class);
        searchCycle:
        for (SpeakersFeature speakersFeature : speakersFeatureList) {
            for (Speaker sp : speakersFeature.speakers) {
                if (sp.id.equals(speakerId)) {
                    speaker = sp;
                    break searchCycle;
                }
            }
        }

        // An unknown id shows an alert and goes back, leaving the header and pager unbuilt and
        // mSpeaker unchanged.
        if (speaker == null) {
            Utils.showAlert(getActivity(), "No such speaker");
            getBaseActivity().onBackPressed();
        } else {
            mSpeaker = speaker;

            getBaseActivity().setupTitle(this);

            // The header is built from the speaker list-item layout inside mHeaderContainer. The
            // GeneralBookmarkController bound to it receives the briefcase helper, stage id and
            // speaker, and its invalidate callback is routed to onBookmarksChanged.
            View v = GeneralBookmarkController.initializeRootView(getActivity(), mHeaderContainer,
                    R.layout.adapter_item_speaker);

            GeneralBookmarkController controller = new GeneralBookmarkController(getBaseActivity().getBriefcaseHelper(),
                    getBaseActivity().getAppStageID(), mSpeaker, v);
            controller.setOnBookmarksNeedInvalidateListener(this::onBookmarksChanged);
            Utils.setupBackgroundResource(v, R.drawable.border);

            ImageView speakerPhoto = (ImageView) v.findViewById(R.id.photo_image_view);
            mNameTextView = (TextView) v.findViewById(R.id.name_text_view);
            TextView companyTextView = (TextView) v.findViewById(R.id.company_text_view);
            TextView positionTextView = (TextView) v.findViewById(R.id.position_text_view);

            // Must come after mNameTextView is assigned above, because invalidateBookmarkStatus
            // draws the icon on that view.
            invalidateBookmarkStatus();

            // Example: firstName "Ada" and lastName null give "Ada".
            final String nameStr = String.format("%s %s", speaker.firstName == null ? "" : speaker.firstName,
                    speaker.lastName == null ? "" : speaker.lastName).trim();

            mNameTextView.setText(nameStr);
            Utils.setValueOrHide(speaker.position, positionTextView);
            Utils.setValueOrHide(speaker.company, companyTextView);

            // A speaker without a photo passes a null path, for which Picasso starts no request
            // and shows the placeholder; a failed load shows the same image. fit() waits until the
            // ImageView is measured, then scales the image to fit inside its bounds.
            Picasso.with(getActivity())
                    .load(speaker.photo == null ? null : speaker.photo.getURL())
                    .noFade()
                    .fit().centerInside()
                    .error(R.drawable.placeholder_speakers)
                    .placeholder(R.drawable.placeholder_speakers).into(speakerPhoto);

            // Repeats the schedule scan to decide the page count. With sessions, the pager has 2
            // pages and both tabs; without, it has 1 page and the sessions tab is hidden, so
            // PAGE_SESSIONS is never requested.
            boolean hasSessions = hasSessions(appConfig, mSpeaker);

            if (!hasSessions) {
                mSessionsButton.setVisibility(View.GONE);
            }

            int numberOfPages = hasSessions ? 2 : 1;

            // Pages are created through the child fragment manager, so the nested description and
            // session fragments are children of this one; getItem builds each page from mSpeaker.
            // The default branch fires only for a position outside 0 and 1, which the count of at
            // most 2 rules out.
            mViewPager.setAdapter(new FragmentPagerAdapter(getChildFragmentManager()) {
                @Override
                public Fragment getItem(int position) {
                    switch (position) {
                        case PAGE_DESCRIPTION:
                            return SpeakerDescriptionFragment.newInstance(mSpeaker.description, mSpeaker.email, mSpeaker.phone);
                        case PAGE_SESSIONS:
                            return SessionsInSpeakerFragment.newInstance(mSpeaker.id);
                        default:
                            throw new RuntimeException("Impossible...");
                    }
                }

                @Override
                public int getCount() {
                    return numberOfPages;
                }
            });

            // Keeps the tab colors in step with swipes by reusing the tab click handlers. Those
            // handlers also call setCurrentItem, here with the page that was just selected.
            mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

                }

                @Override
                public void onPageSelected(int position) {
                    switch (position) {
                        case PAGE_DESCRIPTION:
                            onDescriptionClick();
                            break;
                        case PAGE_SESSIONS:
                            onSessionsClick();
                            break;
                        default:
                            throw new RuntimeException("Impossible...");
                    }
                }

                @Override
                public void onPageScrollStateChanged(int state) {

                }
            });
        }
    }

    private void onBookmarksChanged() {
        invalidateBookmarkStatus();
    }

    /**
     * When the briefcase holds this speaker, shows the bookmarked icon left of the name with a
     * small gap. Otherwise it clears every compound drawable, so a removed bookmark drops the
     * icon.
     */
    private void invalidateBookmarkStatus() {
        if (getBaseActivity().getBriefcaseHelper().isBookmarked(mSpeaker)) {
            mNameTextView.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.ic_bookmarked),
                    null, null, null);
            mNameTextView.setCompoundDrawablePadding(getResources().getDimensionPixelSize(R.dimen.extra_small_margin));
        } else {
            mNameTextView.setCompoundDrawables(null, null, null, null);
        }
    }

    /**
     * Uses the same nested walk as SessionsInSpeakerFragment.loadSessions, but stops at the first
     * session whose speakers contain this speaker's id. Null days, sessions or speakers lists are
     * skipped, so a config without schedules yields false.
     */
    private boolean hasSessions(AppStageConfig appStageConfig, Speaker speaker) {
        boolean hasSessions = false;
        List<ScheduleFeature> featureList = appStageConfig.data.getFeaturesByClass(ScheduleFeature.class);
        sessionsCycle:
        for (ScheduleFeature scheduleFeature : featureList) {
            if (scheduleFeature.days != null) {
                for (Day day : scheduleFeature.days) {
                    if (day.sessions != null) {
                        for (Session session : day.sessions) {
                            if (session.speakers != null && session.speakers.contains(speaker.id)) {
                                hasSessions = true;
                                break sessionsCycle;
                            }
                        }
                    }
                }
            }
        }
        return hasSessions;
    }

    /**
     * Highlights the description tab, dims the sessions tab and shows page 0. onPageSelected also
     * calls it after a swipe to page 0.
     */
    @OnClick(R.id.description_button)
    public void onDescriptionClick() {
        mDescriptionButton.setBackgroundColor(getResources().getColor(R.color.speaker_detailer_tab_active));
        mSessionsButton.setBackgroundColor(getResources().getColor(R.color.speaker_detailer_tab_normal));
        mViewPager.setCurrentItem(PAGE_DESCRIPTION);
    }

    /**
     * Counterpart of onDescriptionClick for page 1. Reachable only when the speaker has sessions,
     * because otherwise the tab is hidden and the pager has a single page.
     */
    @OnClick(R.id.sessions_button)
    public void onSessionsClick() {
        mSessionsButton.setBackgroundColor(getResources().getColor(R.color.speaker_detailer_tab_active));
        mDescriptionButton.setBackgroundColor(getResources().getColor(R.color.speaker_detailer_tab_normal));
        mViewPager.setCurrentItem(PAGE_SESSIONS);
    }

    /**
     * Returns the title passed to newInstance unchanged, whichever speaker is later loaded from
     * the config.
     */
    @Override
    public String getTitle(Context context) {
        return getArguments().getString(PARAM_TITLE);
    }
}
