/*
 * Lists the event's attendees from the reactive data facade. onCreate starts one update of all
 * attendees that lasts until destruction. onViewCreated builds the adapter and listens to attendee
 * updates, filtering each list and swapping it into the adapter on the main thread until the view
 * is destroyed. Because the class is Injectable, its fields are injected in onAttach and are ready
 * in onCreate.
 */
package com.brivivel.android.app.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.InjectView;
import butterknife.OnItemClick;

import com.brivivel.android.app.R;
import com.brivivel.android.app.adapters.AttendeeAdapter;
import com.brivivel.android.app.annotations.AppStageId;
import com.brivivel.android.app.fragments.base.BaseAppFragment;
import com.brivivel.android.app.model.attendee.Attendee;
import com.brivivel.android.app.providers.ReactiveDataFacade;
import com.brivivel.android.app.utils.Injectable;
import com.brivivel.android.app.utils.rx.RxUtils;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;

import rx.android.schedulers.AndroidSchedulers;

import timber.log.Timber;

/**
 * The event's attendees; a tap opens the attendee's profile.
 */
public class AttendeeFragment extends BaseAppFragment implements Injectable {

    @InjectView(R.id.list) ListView mListView;
    @InjectView(R.id.empty_text) TextView mEmptyText;

    @Inject ReactiveDataFacade mReactiveDataFacade;
    @AppStageId @Inject String mAppStageId;

    private AttendeeAdapter mAdapter;

    @Override
    protected int getLayoutResource() {
        return R.layout.list;
    }

    @Override
    public String getTitle(Context context) {
        return "People";
    }

    @Override
    public boolean isNotificationMenuVisible() {
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The update's own results are discarded. It is tied to the fragment's lifetime rather
        // than the view's, so it keeps running when the view is recreated.
        unsubscrubeOnDestroy(mReactiveDataFacade.updateAttendeeAll().subscribe(RxUtils.nop()));
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mAdapter = new AttendeeAdapter(getActivity(), getBaseActivity().getHelperRepository(), mAppStageId);
        mListView.setAdapter(mAdapter);
        mEmptyText.setText(R.string.no_attendees);

        // The filter runs before observeOn, so it runs on whatever thread emits the update. Only
        // the adapter and the empty text are touched on the main thread.
        unsubscrubeOnDestroyView(mReactiveDataFacade.getAttendeeAllUpdates()
                .map(AttendeeFragment::visibleAttendees)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(attendees -> {
                    mAdapter.swap(attendees);
                    mEmptyText.setVisibility(attendees.isEmpty() ? View.VISIBLE : View.GONE);
                }, ex -> Timber.e(ex, "attendees load error")));
    }

    /**
     * Keeps attendees that have a badge and are not banned, in their given order. An empty result
     * makes the empty text visible.
     */
    private static List<Attendee> visibleAttendees(List<Attendee> all) {
        List<Attendee> result = new ArrayList<>();
        for (Attendee attendee : all) {
            if (attendee.badge != null && !attendee.isBanned()) {
                result.add(attendee);
            }
        }
        return result;
    }

    @OnItemClick(R.id.list)
    protected void onItemClick(int position) {
        // Reads the adapter item at the tapped position, so the adapter must hold the same
        // filtered list that the rows show.
        getBaseActivity().switchContent(AttendeeActivityFragment.newInstance(mAdapter.getItem(position).id));
    }
}
