/*
 * Flattens a stream of lists into a stream of their items: each list that arrives is walked in
 * order and its items go to the downstream subscriber one at a time, while completion and errors
 * pass straight through.
 */
package com.brivivel.android.app.utils.rx;

import java.util.List;

import rx.Observable;
import rx.Subscriber;

/**
 * Emits the elements of each list one by one.
 */
public class FlattenOperator<T> implements Observable.Operator<T, List<T>> {

    @Override
    public Subscriber<? super List<T>> call(final Subscriber<? super T> child) {
        return new Subscriber<List<T>>(child) {
            @Override
            public void onCompleted() {
                child.onCompleted();
            }

            @Override
            public void onError(Throwable e) {
                child.onError(e);
            }

            @Override
            public void onNext(List<T> list) {
                for (T item : list) {
                    // Checked before every item, so an unsubscribe in the middle of a list drops
                    // the rest of it; an empty list emits nothing.
                    if (child.isUnsubscribed()) {
                        return;
                    }
                    child.onNext(item);
                }
            }
        };
    }
}
