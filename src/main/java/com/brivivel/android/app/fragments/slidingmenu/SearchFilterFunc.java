package com.brivivel.android.app.fragments.slidingmenu;

import com.brivivel.android.app.activities.base.BaseActivity;

import java.util.List;

import rx.functions.Func1;

final class SearchFilterFunc implements Func1 {
  private final Func1 function;
  private final BaseActivity activity;
  private final String query;

  private SearchFilterFunc(Func1 function, BaseActivity activity, String query) {
    this.function = function;
    this.activity = activity;
    this.query = query;
  }

  private static Func1 create(Func1 function, BaseActivity activity, String query) {
    return new SearchFilterFunc(function, activity, query);
  }

  /**
   * Function, activity and query are fixed when this is built, so a different query needs a new
   * instance.
   */
  public static Func1 lambdaFactory$(Func1 function, BaseActivity activity, String query) {
    return new SearchFilterFunc(function, activity, query);
  }

  @Override
  public Object call(Object object) {
    // The input must be a List, or the cast throws ClassCastException.
    return SearchFragment._access$lambda$3(function, activity, query, (List) object);
  }
}
