/*
 * Supplies one ScheduleDayFragment per Day page and adds to its arguments a flag saying whether
 * the pager shows the user's own schedule.
 */
package com.brivivel.android.app.adapters.pager;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;

import com.brivivel.android.app.fragments.guide.ScheduleDayFragment;
import com.brivivel.android.app.model.features.base.PagenableFeature;
import com.brivivel.android.app.model.features.items.Day;

public class SchedulePagerAdapter extends PagerAdapter<Day> {

    private boolean mIsMySchedule;

    public SchedulePagerAdapter(Context context,
                                FragmentManager fm,
                                PagenableFeature<Day> pagenableFeature,
                                boolean isMySchedule) {
        super(context, fm, pagenableFeature);
        mIsMySchedule = isMySchedule;
    }

    @Override
    public ScheduleDayFragment getItem(int position) {
        ScheduleDayFragment f = (ScheduleDayFragment) super.getItem(position);
        // Edits the bundle already attached by super.getItem. If the fragment has no arguments,
        // putBoolean throws here.
        Bundle bundle = f.getArguments();
        bundle.putBoolean(ScheduleDayFragment.PARAM_IS_MY_SCHEDULE, mIsMySchedule);
        f.setArguments(bundle);

        return f;
    }

    @Override
    public int getItemPosition(Object object) {
        // Reports every page as gone on notifyDataSetChanged, so ViewPager recreates all fragments
        // and they pick up current data and the flag.
        return POSITION_NONE;
    }
}
