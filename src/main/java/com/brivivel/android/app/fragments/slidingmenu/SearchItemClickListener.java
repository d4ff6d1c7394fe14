package com.brivivel.android.app.fragments.slidingmenu;

import com.brivivel.android.app.activities.base.BaseActivity;
import com.brivivel.android.app.adapters.base.AbstractCustomViewAdapter;

final class SearchItemClickListener implements AbstractCustomViewAdapter.OnItemClickListener {
  private final BaseActivity activity;

  private SearchItemClickListener(BaseActivity activity) {
    this.activity = activity;
  }

  private static AbstractCustomViewAdapter.OnItemClickListener create(BaseActivity activity) {
    return new SearchItemClickListener(activity);
  }

  /**
   * Each call builds a new listener that keeps this activity reference for as long as the listener
   * lives.
   */
  public static AbstractCustomViewAdapter.OnItemClickListener lambdaFactory$(BaseActivity activity) {
    return new SearchItemClickListener(activity);
  }

  @Override
  public void onItemClick(Object object) {
    // The clicked object is forwarded unchanged, with no type check here.
    SearchFragment._access$lambda$21(activity, object);
  }
}
