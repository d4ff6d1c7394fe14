/*
 * Binds the searchable speaker list: bindList receives the speakers to show plus their feature and
 * picks one of three adapter setups. A null or empty list gets an empty SpeakersAdapter, so the
 * empty view appears. A sort result with a single MANUAL group becomes a flat list, and any other
 * grouping becomes a merged list with a title row before each group's speakers. Every tap,
 * whichever adapter it came from, ends in onSpeakerClick, which reports the item and opens its
 * detail screen.
 */
package com.brivivel.android.app.fragments.guide;

import android.widget.BaseAdapter;
import android.widget.ListView;

import butterknife.InjectView;

import com.brivivel.android.app.R;
import com.brivivel.android.app.adapters.guide.SpeakersAdapter;
import com.brivivel.android.app.fragments.base.SearchableFeatureFragment;
import com.brivivel.android.app.model.features.guide.list.SpeakersFeature;
import com.brivivel.android.app.model.features.items.Speaker;
import com.brivivel.android.app.utils.DataUtils;
import com.commonsware.cwac.merge.MergeAdapter;

import java.util.ArrayList;
import java.util.List;

public class SpeakersFragment extends SearchableFeatureFragment<Speaker, SpeakersFeature> {

    @InjectView(R.id.list)
    protected ListView mListView;

    @Override
    protected int getLayoutResource() {
        return R.layout.list;
    }

    @Override
    public void bindList(List<Speaker> items, SpeakersFeature speakersFeature) {
        // mEmptyTextView, like mHelperRepository, mAppStageId and featureId, is inherited from
        // SearchableFeatureFragment. The ListView shows it whenever the adapter has no items.
        mListView.setEmptyView(mEmptyTextView);
        if (items == null || items.isEmpty()) {
            SpeakersAdapter speakersAdapter = new SpeakersAdapter(getActivity(), new ArrayList<Speaker>(),
                    mHelperRepository, mAppStageId);
            speakersAdapter.setOnItemClickListener(this::onEmptyListSpeakerClick);
            mListView.setAdapter(speakersAdapter);
        } else {
            DataUtils.SortedData<Speaker> sorted = DataUtils.sortSpeakers(items, speakersFeature);
            BaseAdapter adapter = null;

            // Only a sort result whose sole group is named MANUAL is shown without header rows.
            // For example, groups A and B instead give title A, A's speakers, title B, then B's
            // speakers.
            if (sorted.groups.size() == 1 && sorted.groups.get(0).equals("MANUAL")) {
                SpeakersAdapter speakersAdapter = new SpeakersAdapter(getActivity(), sorted.data.get(sorted.groups.get(0)),
                        mHelperRepository, mAppStageId);
                speakersAdapter.setOnItemClickListener(this::onManualSpeakerClick);
                adapter = speakersAdapter;
            } else {
                MergeAdapter mergeAdapter = new MergeAdapter();
                for (String letter : sorted.groups) {
                    // The title row is added with enabled set to false, so it cannot be clicked or
                    // selected like a speaker row.
                    mergeAdapter.addView(generateTitle(letter), false);
                    SpeakersAdapter speakersAdapter = new SpeakersAdapter(getActivity(), sorted.data.get(letter),
                            mHelperRepository, mAppStageId);
                    speakersAdapter.setOnItemClickListener(this::onGroupedSpeakerClick);
                    mergeAdapter.addAdapter(speakersAdapter);
                }
                adapter = mergeAdapter;
            }
            mListView.setAdapter(adapter);
        }
    }

    private void onManualSpeakerClick(Speaker speaker) {
        onSpeakerClick(speaker);
    }

    private void onGroupedSpeakerClick(Speaker speaker) {
        onSpeakerClick(speaker);
    }

    private void onEmptyListSpeakerClick(Speaker speaker) {
        onSpeakerClick(speaker);
    }

    /**
     * Reports the feature id, speaker type and speaker id through getKeenHelper before navigating.
     * The title joins first and last name with a space; for example, Ada and Lovelace give Ada
     * Lovelace.
     */
    private void onSpeakerClick(Speaker speaker) {
        getBaseActivity().getKeenHelper().reportObjectDetails(featureId, speaker.type, speaker.id);
        getBaseActivity().switchContent(
                SpeakerDetailsFragment.newInstance(speaker.id, String.format("%s %s", speaker.firstName, speaker.lastName))
        );
    }


}
