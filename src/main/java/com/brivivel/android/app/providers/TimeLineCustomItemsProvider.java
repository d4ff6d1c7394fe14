/*
 * Supplies app-made timeline items as a stream that emits one empty list and then completes.
 */
package com.brivivel.android.app.providers;

import com.brivivel.android.app.model.timeline.TimeLineItem;

import java.util.Collections;
import java.util.List;

import javax.inject.Inject;

import rx.Observable;

/**
 * Items the app itself puts into the timeline next to the server's content. The app adds none,
 * so the list is empty.
 */
public class TimeLineCustomItemsProvider {

    /**
     * Injectable with no dependencies.
     */
    @Inject
    public TimeLineCustomItemsProvider() {
    }

    public Observable<List<TimeLineItem>> customItemUpdates() {
        return Observable.just(Collections.<TimeLineItem>emptyList());
    }
}
