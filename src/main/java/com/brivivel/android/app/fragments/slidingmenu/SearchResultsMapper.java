package com.brivivel.android.app.fragments.slidingmenu;

import android.content.Context;

import java.util.List;

import rx.functions.Func1;

final class SearchResultsMapper implements Func1 {
  private final Context context;

  private SearchResultsMapper(Context context) {
    this.context = context;
  }

  private static Func1 create(Context context) {
    return new SearchResultsMapper(context);
  }

  public static Func1 lambdaFactory$(Context context) {
    return new SearchResultsMapper(context);
  }

  @Override
  public Object call(Object object) {
    // The input must be a List, or the cast throws ClassCastException. The stored context is
    // passed along with it.
    return SearchFragment._access$lambda$20(context, (List) object);
  }
}
