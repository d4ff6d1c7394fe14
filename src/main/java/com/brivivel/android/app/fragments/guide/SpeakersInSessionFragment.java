/*
 * Lists the speakers of one session inside a session screen. The session id travels in the
 * arguments. Once the view exists the config stream is subscribed, and every emitted config
 * rebuilds the list by scanning all speakers features for speakers whose session ids contain it.
 * Tapping a row swaps the content to that speaker's details, titled with the full name.
 */
package com.brivivel.android.app.fragments.guide;

import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import butterknife.InjectView;

import com.brivivel.android.app.R;
import com.brivivel.android.app.adapters.guide.SpeakersAdapter;
import com.brivivel.android.app.fragments.base.BaseAppFragment;
import com.brivivel.android.app.model.config.AppStageConfig;
import com.brivivel.android.app.model.features.guide.list.SpeakersFeature;
import com.brivivel.android.app.model.features.items.Speaker;
import com.brivivel.android.app.utils.Utils;

import java.util.ArrayList;
import java.util.List;

/**
 * The speakers tab of a session: every speaker, across all speakers features, whose sessions
 * include the session. A tap opens the speaker.
 */
public class SpeakersInSessionFragment extends BaseAppFragment {

    private static final String PARAM_SESSION_ID = "SpeakersInSessionFragment.PARAM_SESSION_ID";

    @InjectView(R.id.list)
    protected ListView mListView;

    public static SpeakersInSessionFragment newInstance(String sessionId) {
        SpeakersInSessionFragment fragment = new SpeakersInSessionFragment();
        // Only the id is stored; the speakers are looked up from the config each time one arrives.
        fragment.setArguments(Utils.fromStringPair(PARAM_SESSION_ID, sessionId));
        return fragment;
    }

    @Override
    protected int getLayoutResource() {
        return R.layout.list;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Read once and captured by the lambda for every later config.
        final String sessionId = getArguments().getString(PARAM_SESSION_ID);
        unsubscrubeOnDestroyView(getBaseActivity().getHoustonProvider().getApplicationConfig()
                .subscribe(config -> showSpeakers(sessionId, config)));
    }

    private void showSpeakers(String sessionId, AppStageConfig config) {
        List<Speaker> speakers = new ArrayList<>();
        // Results follow feature order, then speaker order. A speaker listed in two speakers
        // features that both name the session appears twice.
        for (SpeakersFeature feature : config.data.getFeaturesByClass(SpeakersFeature.class)) {
            if (feature.speakers != null) {
                for (Speaker speaker : feature.speakers) {
                    // A speaker without a session list is skipped rather than throwing. contains
                    // compares session ids with equals.
                    if (speaker.scheduleSessions != null && speaker.scheduleSessions.contains(sessionId)) {
                        speakers.add(speaker);
                    }
                }
            }
        }

        // Zero padding and a white background, with a matching cache colour hint so rows do not
        // show another colour behind them while scrolling.
        mListView.setPadding(0, 0, 0, 0);
        mListView.setBackgroundColor(Color.WHITE);
        mListView.setCacheColorHint(Color.WHITE);

        SpeakersAdapter adapter = new SpeakersAdapter(getActivity(), speakers,
                getBaseActivity().getHelperRepository(), getBaseActivity().getAppStageID());
        adapter.setOnItemClickListener(this::openSpeaker);
        mListView.setAdapter(adapter);
    }

    private void openSpeaker(Speaker speaker) {
        // The title is "first last"; a null part prints as "null", because String.format writes
        // null that way.
        getBaseActivity().switchContent(SpeakerDetailsFragment.newInstance(speaker.id,
                String.format("%s %s", speaker.firstName, speaker.lastName)));
    }
}
