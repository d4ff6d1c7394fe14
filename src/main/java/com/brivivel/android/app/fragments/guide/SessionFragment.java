/*
 * Shows one session's details: its title with a bookmark icon, its time range, location and track
 * colour, plus a tabbed pager holding a description page and optional speakers and documents
 * pages. When the view is created, it subscribes to the app config and looks up the session id
 * across all schedule features; if the session is not found, it shows an alert and goes back. Page
 * positions are kept in mutable fields: description 0, speakers 1, documents 2, with documents
 * moved to 1 when there are no speakers. The adapter, the page listener and the tab handlers all
 * route by those fields. A bookmark controller attached to the root container calls back so the
 * title's bookmark icon can be refreshed.
 */
package com.brivivel.android.app.fragments.guide;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.TextView;

import butterknife.InjectView;
import butterknife.OnClick;

import com.brivivel.android.app.R;
import com.brivivel.android.app.annotations.AppStageId;
import com.brivivel.android.app.fragments.WebViewFragment;
import com.brivivel.android.app.fragments.base.BaseAppFragment;
import com.brivivel.android.app.model.config.AppStageConfig;
import com.brivivel.android.app.model.features.guide.ScheduleFeature;
import com.brivivel.android.app.model.features.guide.list.SpeakersFeature;
import com.brivivel.android.app.model.features.items.Day;
import com.brivivel.android.app.model.features.items.Session;
import com.brivivel.android.app.model.features.items.Speaker;
import com.brivivel.android.app.repository.HelperRepository;
import com.brivivel.android.app.utils.DataUtils;
import com.brivivel.android.app.utils.Injectable;
import com.brivivel.android.app.utils.Utils;
import com.brivivel.android.app.widget.controller.ScheduleBookmarkController;

import java.util.List;

import javax.inject.Inject;

import rx.Observable;
import rx.functions.Action0;
import rx.functions.Action1;

public class SessionFragment extends BaseAppFragment implements Injectable {
    /**
     * Argument key holding the session id, read in onViewCreated.
     */
    private static final String PARAM_SESSION_ID = "SessionFragment.PARAM_SESSION_ID";

    @InjectView(R.id.speakers_text_view)
    protected View mSpeakersButton;

    @InjectView(R.id.description_text_view)
    protected View mDescriptionButton;

    @InjectView(R.id.documents_text_view)
    protected View mDocumentsButton;

    @InjectView(R.id.view_pager)
    protected ViewPager mViewPager;

    /**
     * Shared by the adapter, the page listener and the tab clicks; only mPageDocuments ever
     * changes, to 1 when the session has no speakers.
     */
    private int mPageDescription = 0;
    private int mPageSpeakers = 1;
    private int mPageDocuments = 2;

    @AppStageId
    @Inject
    protected String mAppStageId;

    @Inject
    HelperRepository mHelperRepository;

    @InjectView(R.id.main)
    View mMainView;

    @InjectView(R.id.session_root_container)
    View mSessionRootContainer;

    @InjectView(R.id.title_text_view)
    TextView mTitleTextView;

    @InjectView(R.id.time_text_view)
    TextView mTimeTextView;

    @InjectView(R.id.location_text_view)
    TextView mLocationTextView;

    @InjectView(R.id.track_view)
    View trackView;

    /**
     * Assigned once the session is found; invalidateBookmarkStatus reads it.
     */
    private Session mSession;

    public static SessionFragment newInstance(String sessionId) {
        SessionFragment fragment = new SessionFragment();
        fragment.setArguments(Utils.fromStringPair(PARAM_SESSION_ID, sessionId));
        return fragment;
    }

    @Override
    protected int getLayoutResource() {
        return R.layout.fragment_session;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mSessionRootContainer.setBackgroundResource(R.drawable.border);
        mMainView.setBackgroundDrawable(null);
        // Read before subscribing so the callback captures the id.
        final String sessionID = getArguments().getString(PARAM_SESSION_ID);
        final Observable<AppStageConfig> appStageConfigObservable =
                getBaseActivity().getHoustonProvider().getApplicationConfig();

        // The subscription ends when the view is destroyed.
        unsubscrubeOnDestroyView(
                appStageConfigObservable.subscribe(new Action1<AppStageConfig>() {
                    @Override
                    public void call(AppStageConfig appStageConfig) {
                        onSessionConfigLoaded(sessionID, appStageConfig);
                    }
                }));
    }

    /**
     * The search walks features, then days, then sessions, and the first id match wins;
     * DataUtils.setupTrackColor uses the tracks of the feature where the session was found.
     */
    private void onSessionConfigLoaded(String sessionId, AppStageConfig appConfig) {
        Session session = null;
        final List<ScheduleFeature> scheduleFeatureList = appConfig.data.getFeaturesByClass(ScheduleFeature.class);
        // stop at the first schedule feature that contains the session
        search:
        for (ScheduleFeature scheduleFeature : scheduleFeatureList) {
            for (Day day : scheduleFeature.days) {
                for (Session s : day.sessions) {
                    if (s.id.equals(sessionId)) {
                        session = s;
                        DataUtils.setupTrackColor(scheduleFeature.tracks, session);
                        break search;
                    }
                }
            }
        }

        // When the session is missing, no views are filled in and the fragment backs out after the
        // alert.
        if (session == null) {
            Utils.showAlert(getActivity(), "No such session");
            getBaseActivity().onBackPressed();
        }
        else {
            mSession = session;
            // FORMAT_UTC renders the times in UTC rather than the device zone, so a start stored
            // as 09:00 UTC displays as 09:00 everywhere.
            final String start = DateUtils.formatDateTime(getBaseActivity(),
                    session.startTime.getTime(), DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_UTC);
            final String end = DateUtils.formatDateTime(getBaseActivity(),
                    session.endTime.getTime(), DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_UTC);


            // Must run after mSession is set, because it reads that field.
            invalidateBookmarkStatus();
            Utils.setValueOrHide(session.title, mTitleTextView);
            Utils.setValueOrHide(String.format("%s - %s", start, end), mTimeTextView);
            Utils.setValueOrHide(session.location, mLocationTextView);
            trackView.setBackgroundColor(session.trackColor);

            final Session fSession = session;
            // The controller is not kept in a field; its listener routes bookmark changes back to
            // redraw the title icon.
            ScheduleBookmarkController widget =
                    new ScheduleBookmarkController(
                            mHelperRepository, mAppStageId, mSessionRootContainer, fSession);
            widget.setOnBookmarksNeedInvalidateListener(new Action0() {
                @Override
                public void call() {
                    onBookmarksNeedInvalidate();
                }
            });

            // Starts at 1 for the description page. With documents but no speakers, this gives 2
            // pages and documents at position 1; with both, it gives 3 pages, speakers at 1 and
            // documents at 2.
            int pagesCount = 1;
            boolean fSpeakers = hasSpeakers(appConfig, fSession);
            boolean fDocuments = hasDocuments(appConfig, fSession);

            if(fSpeakers) {
                ++pagesCount;
            } else {
                mSpeakersButton.setVisibility(View.GONE);
            }
            if(fDocuments) {
                ++pagesCount;
                if(!fSpeakers) mPageDocuments = 1;
            } else {
                mDocumentsButton.setVisibility(View.GONE);
            }
            final int fNumberOfPages = pagesCount;

            mViewPager.setAdapter(new FragmentPagerAdapter(getChildFragmentManager()) {
                @Override
                public Fragment getItem(int position) {
                    // Documents is checked first, then description, and anything else gets
                    // speakers; when documents sits at 1, position 1 yields documents.
                    return position == mPageDocuments ?
                            DocumentsFragment.newInstance(fSession.id) :
                            (position == mPageDescription ?
                                    WebViewFragment.newInstance(null, fSession.description, false) :
                                    SpeakersInSessionFragment.newInstance(fSession.id));
                }

                @Override
                public int getCount() {
                    return fNumberOfPages;
                }
            });
            mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

                }

                @Override
                public void onPageSelected(int position) {
                    if(position == mPageDescription) {
                        onDescriptionClick();
                    } else if(position == mPageDocuments) {
                        onDocumentsClick();
                    } else if(position == mPageSpeakers) {
                        onSpeakersClick();
                    }
                }

                @Override
                public void onPageScrollStateChanged(int state) {

                }
            });
        }
    }

    private void onBookmarksNeedInvalidate() {
      invalidateBookmarkStatus();
    }

    /**
     * When the session is in my schedule, a bookmark icon is drawn left of the title with a small
     * gap; otherwise every compound drawable is cleared.
     */
    private void invalidateBookmarkStatus() {
        if (getBaseActivity().getBriefcaseHelper().isInMySchedule(mSession)) {
            mTitleTextView.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(
                    R.drawable.ic_bookmarked), null, null, null);
            mTitleTextView.setCompoundDrawablePadding(getResources().getDimensionPixelSize(R.dimen.extra_small_margin));
        } else {
            mTitleTextView.setCompoundDrawables(null, null, null, null);
        }
    }

    private boolean hasDocuments(AppStageConfig appConfig, Session fSession) {
        // True only when the session's file list is non-null and non-empty.
        return fSession.files != null && !fSession.files.isEmpty();
    }

    /**
     * Scans every speakers feature, skipping null speaker lists, and returns true at the first
     * speaker whose scheduleSessions contains this session's id.
     */
    private boolean hasSpeakers(AppStageConfig appConfig, Session fSession) {
        final List<SpeakersFeature> speakersFeatures =
                appConfig.data.getFeaturesByClass(SpeakersFeature.class);
        boolean fSpeakers = false;
        for (SpeakersFeature speakersFeature : speakersFeatures) {
            if (speakersFeature.speakers == null) {
                continue;
            }
            for (Speaker speaker : speakersFeature.speakers) {
                if (speaker.scheduleSessions != null && speaker.scheduleSessions.contains(fSession.id)) {
                    fSpeakers = true;
                    break;
                }
            }

            if(fSpeakers) break;
        }

        return fSpeakers;
    }

    /**
     * When the page really changes, the pager's listener calls this handler again; that second
     * setCurrentItem targets the page already shown, so the calls stop there.
     */
    @OnClick(R.id.documents_text_view)
    public void onDocumentsClick() {
        mDocumentsButton.setBackgroundColor(getResources().getColor(R.color.speaker_detailer_tab_active));
        mSpeakersButton.setBackgroundColor(getResources().getColor(R.color.speaker_detailer_tab_normal));
        mDescriptionButton.setBackgroundColor(getResources().getColor(R.color.speaker_detailer_tab_normal));
        mViewPager.setCurrentItem(mPageDocuments);
    }

    /**
     * Same pattern as onDocumentsClick for the speakers tab.
     */
    @OnClick(R.id.speakers_text_view)
    public void onSpeakersClick() {
        mSpeakersButton.setBackgroundColor(getResources().getColor(R.color.speaker_detailer_tab_active));
        mDocumentsButton.setBackgroundColor(getResources().getColor(R.color.speaker_detailer_tab_normal));
        mDescriptionButton.setBackgroundColor(getResources().getColor(R.color.speaker_detailer_tab_normal));
        mViewPager.setCurrentItem(mPageSpeakers);
    }

    /**
     * Same pattern for the description tab, which is always present at position 0.
     */
    @OnClick(R.id.description_text_view)
    public void onDescriptionClick() {
        mDescriptionButton.setBackgroundColor(getResources().getColor(R.color.speaker_detailer_tab_active));
        mSpeakersButton.setBackgroundColor(getResources().getColor(R.color.speaker_detailer_tab_normal));
        mDocumentsButton.setBackgroundColor(getResources().getColor(R.color.speaker_detailer_tab_normal));
        mViewPager.setCurrentItem(mPageDescription);
    }
}
