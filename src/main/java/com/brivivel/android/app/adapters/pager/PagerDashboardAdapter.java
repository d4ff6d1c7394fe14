/*
 * Splits the feature list into dashboard pages of nine, and gives each page fragment only the
 * index of its first feature.
 */
package com.brivivel.android.app.adapters.pager;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.brivivel.android.app.fragments.guide.GuildeDashboardGridFragment;
import com.brivivel.android.app.model.features.base.Feature;

import java.util.List;

/**
 * Pages of the guide dashboard, nine features to a page; each page reads its features from the
 * config itself, starting at its first index.
 */
public class PagerDashboardAdapter extends FragmentStatePagerAdapter {

    private static final int FEATURES_PER_PAGE = 9;

    private final List<Feature> mFeatures;

    public PagerDashboardAdapter(FragmentManager fm, List<Feature> features) {
        super(fm);
        mFeatures = features;
    }

    @Override
    public Fragment getItem(int position) {
        // Position 2 gives 2 × 9 = 18, so the third page starts at feature 18.
        return GuildeDashboardGridFragment.newInstance(position * FEATURES_PER_PAGE);
    }

    @Override
    public int getCount() {
        // Rounds up: 10 features give (10 + 8) / 9 = 2 pages, 9 features give 1 page, and none
        // give 0.
        return (mFeatures.size() + FEATURES_PER_PAGE - 1) / FEATURES_PER_PAGE;
    }
}
