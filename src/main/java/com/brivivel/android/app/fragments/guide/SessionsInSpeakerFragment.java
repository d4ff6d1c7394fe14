/*
 * Lists the sessions a given speaker appears in, as a tappable list where each row opens that
 * session's detail screen. newInstance stores the speaker id in the arguments. onViewCreated
 * subscribes to the application config and passes each config it receives to loadSessions.
 * loadSessions scans every schedule feature for matching sessions and installs a fresh
 * SessionsAdapter on the list. The subscription is passed to unsubscrubeOnDestroyView.
 */
package com.brivivel.android.app.fragments.guide;

import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import butterknife.InjectView;

import com.brivivel.android.app.R;
import com.brivivel.android.app.adapters.guide.SessionsAdapter;
import com.brivivel.android.app.annotations.AppStageId;
import com.brivivel.android.app.fragments.base.BaseAppFragment;
import com.brivivel.android.app.model.config.AppStageConfig;
import com.brivivel.android.app.model.features.guide.ScheduleFeature;
import com.brivivel.android.app.model.features.items.Day;
import com.brivivel.android.app.model.features.items.Session;
import com.brivivel.android.app.repository.HelperRepository;
import com.brivivel.android.app.utils.Injectable;
import com.brivivel.android.app.utils.Utils;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;

public class SessionsInSpeakerFragment extends BaseAppFragment implements Injectable {
    /**
     * Argument key under which newInstance stores the speaker id that onViewCreated reads back.
     */
    private static final String PARAM_SPEAKER_ID = "SessionsInSpeakerFragment.PARAM_SPEAKER_ID";

    @AppStageId
    @Inject
    String appStageId;

    @Inject
    HelperRepository mHelperRepository;

    @InjectView(R.id.list)
    protected ListView mListView;

    public static SessionsInSpeakerFragment newInstance(String speakerID) {
        SessionsInSpeakerFragment fragment = new SessionsInSpeakerFragment();
        fragment.setArguments(Utils.fromStringPair(PARAM_SPEAKER_ID, speakerID));
        return fragment;
    }

    @Override
    protected int getLayoutResource() {
        return R.layout.list;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Read once outside the lambda, so every config delivered afterwards is filtered by the
        // same id.
        final String speakerID = getArguments().getString(PARAM_SPEAKER_ID);

        unsubscrubeOnDestroyView(getBaseActivity().getHoustonProvider().getApplicationConfig().subscribe(config -> {
            loadSessions(speakerID, config);
        }));

    }

    /**
     * Walks features, then days, then sessions in order, so the result keeps schedule order. A
     * null days, sessions or speakers list is skipped rather than treated as an error. Nothing
     * removes duplicates, so a session that occurs under two days or two features is added once
     * per occurrence.
     */
    private void loadSessions(String speakerId, AppStageConfig config) {
        List<Session> sessions = new ArrayList<>();

        List<ScheduleFeature> featureList = config.data.getFeaturesByClass(ScheduleFeature.class);
        for (ScheduleFeature scheduleFeature : featureList) {
            if (scheduleFeature.days != null) {
                for (Day day : scheduleFeature.days) {
                    if (day.sessions != null) {
                        for (Session session : day.sessions) {
                            if (session.speakers != null) {
                                // contains compares entries with equals, so a session is kept only
                                // when one of its speaker entries matches the id exactly.
                                if (session.speakers.contains(speakerId)) {
                                    sessions.add(session);
                                }
                            }
                        }
                    }
                }
            }
        }

        // Each config the subscription delivers repeats this styling and replaces the whole
        // adapter, rather than updating the old one.
        mListView.setPadding(0, 0, 0, 0);
        mListView.setBackgroundColor(Color.WHITE);
        mListView.setCacheColorHint(Color.WHITE);

        SessionsAdapter adapter = new SessionsAdapter(getActivity(), sessions, appStageId,
                SessionsAdapter.Mode.SESSIONS_IN_SPEAKER, mHelperRepository);
        adapter.setOnItemClickListener(this::openSession);

        mListView.setAdapter(adapter);
    }

    /**
     * Replaces the activity's content with the session detail screen, which is given only the
     * session id.
     */
    private void openSession(Session session) {
        getBaseActivity().switchContent(SessionFragment.newInstance(session.id));
    }
}
