package com.brivivel.android.app.providers;

import android.content.SharedPreferences;

import com.brivivel.android.app.data.Identifiable;
import com.brivivel.android.app.data.Streamable;
import com.brivivel.android.app.utils.rx.FlattenOperator;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.List;

import rx.Observable;
import rx.Subscriber;
import rx.functions.Func1;
import rx.subjects.ReplaySubject;
import rx.util.async.Async;

/**
 * Loads items from api, stores them in cache for later.
 */
public final class ItemStreamer<I extends Identifiable, T extends Streamable<I>> {

    /**
     * Function that produces Rx Observable to load items from api.
     */
    public interface CursorObservableFunc<I extends Identifiable, T extends Streamable<I>>
            extends Func1<String, Observable<T>> {}

    public interface TransformFunc<I extends Identifiable>
            extends Func1<Observable<I>, Observable<I>> {}

    private final CursorObservableFunc<I, T> mCursorFunc;
    private final TransformFunc<I> mTransformFunc;
    private final SharedPreferences mPreferences;
    private final ObjectMapper mMapper;
    private final String persistanceKey;
    private final Class<I> itemClazz;

    /**
     * ReplaySubject hands every past action to each new subscriber, so a late getStream()
     * subscriber rebuilds the list by reapplying all actions in order.
     */
    private final ReplaySubject<LoadAction> actionsQueue = ReplaySubject.create();

    protected ItemStreamer(CursorObservableFunc<I, T> cursorFunc,
                        TransformFunc<I> transformFunc,
                        SharedPreferences preferences,
                        ObjectMapper mapper,
                        String persistanceKey,
                        Class<I> itemClazz) {
        mCursorFunc = cursorFunc;
        mTransformFunc = transformFunc;
        mPreferences = preferences;
        this.itemClazz = itemClazz;
        mMapper = mapper;
        // A null key becomes "stream_null" through string concatenation.
        this.persistanceKey = "stream_" + persistanceKey;
    }

    public Observable<List<I>> getStream() {
        return getStream(Integer.MAX_VALUE);
    }

    public Observable<List<I>> getStream(int index) {
        // an Observable that represents Observable of items
        //passed with initial load action

        // all messages from server till the end
        Observable<List<I>> initialMessages = transform(initialMessages())
                .take(index)
                .toList() // each initial message sequence delivered only
                .cache(); // once to each subscriber

        // scan turns each action into a new list observable built on the previous one (RxJava 0.20
        // emits scan's seed only with the first action, so the seed is skipped and started with). concat then
        // emits the initial list, then one list per action, each waiting for the one before to
        // complete.
        Observable<Observable<List<I>>> tmp = actionsQueue.
                scan(initialMessages, this::switchOnAction);

        return Observable.concat(tmp.skip(1).startWith(initialMessages));
    }

    /**
     * cache keeps later scan steps and concat from resubscribing, which would reload from the
     * network.
     */
    private Observable switchOnAction(Observable stream, LoadAction action) {
        return stream
                .switchMap((list) -> applyActionToList(action, (List) list))
                .cache();
    }

    private Observable applyActionToList(LoadAction action, List list) {
        return applyAction(list, action);
    }

    public void updateFromTo(String fromId, String toId, int limit) {
        actionsQueue.onNext(new LoadAction(fromId, toId, limit));
    }

    /**
     * Saved items if there are any, otherwise all items loaded from the api.
     */
    private Observable<I> initialMessages() {
        // Saved items come first. If reading them fails for any reason, every page is loaded from
        // the network instead.
        return
                // reading saved items from preferences
                Async.<List<I>>start(this::loadSavedMessages)
                .lift(new FlattenOperator<>())
                // emit at least something if there's no saved anything
                .onErrorResumeNext(loadAll());
    }

    private List loadSavedMessages() {
        try {
            List<I> savedMessages = mMapper
                    .readValue(
                            mPreferences.getString(persistanceKey, null),
                            mMapper.getTypeFactory().constructCollectionType(List.class, itemClazz));
            // A null result fails here and is rethrown below, which sends the caller to the
            // network fallback.
            savedMessages.isEmpty();
            return savedMessages;
        } catch (Exception e) {
            // probably no saved messages or error reading them
            // let's proceed with loading them from network
            throw new RuntimeException(e);
        }
    }

    /**
     *
     * @return observable of all messages from server from all pages
     */
    public Observable<I> loadAll() {
        return unwrapStreamables(loadFrom(null));
    }

    /**
     * @return Observable of messages sequentially following one another
     * pulling next page after previous page is complete.
     * The stream never completes, unless server returns last page(cursor == "0")
     */
    private Observable<T> loadFrom(final String cursor) {
        // A null cursor requests the first page.
        Observable<T> obs = getObservableFromCursor(cursor);

        return obs.flatMap(new Func1<T, Observable<? extends T>>() {

            @Override
            public Observable<? extends T> call(T streamable) {
                // Each page is emitted, then the next page is subscribed with the same subscriber.
                // Adding that subscription means unsubscribing stops further page loads.
                final String nextCursor = streamable.getCursor();
                if ("0".equals(nextCursor)) {
                    // terminate recursion when cursor == '0'
                    return Observable.from(streamable);

                } else {
                    return Observable.create(new Observable.OnSubscribe<T>() {
                        @Override
                        public void call(Subscriber<? super T> subscriber) {
                            if (!subscriber.isUnsubscribed()) {
                                subscriber.onNext(streamable);
                                if (!subscriber.isUnsubscribed()) {
                                    subscriber.add(loadFrom(nextCursor).subscribe(subscriber));
                                }
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * @return observable that loads items starting at cursor fromId
     * while their ids are not before toId (if provided)
     */
    public Observable<I> loadFromTo(final String fromId,
                                    final String toId) {
        // Ids compare as strings, so "9" counts as newer than "10". The stream stops at the first
        // item whose id is below toId.
        return unwrapStreamables(loadFrom(fromId))
                .takeWhile((item) -> isNotBefore(toId, item));
    }

    /**
     * @param item item to check if it's more recent than id
     */
    private static Boolean isNotBefore(String id, Identifiable item) {
        // A null id means no lower bound.
        return id == null || item.getId().compareTo(id) >= 0;
    }

    private static Observable itemsOf(Streamable resp) {
        return Observable.from(resp.getItems());
    }

    /**
     * @return an observable to unwrap chunks of items received from api
     */
    private Observable<I> unwrapStreamables(Observable<T> stream) {
        // concatMap keeps items in page order.
        return stream.concatMap(ItemStreamer::itemsOf);
    }

    protected Observable<T> getObservableFromCursor(String cursor) {
        return mCursorFunc.call(cursor);
    }

    protected Observable<I> transform(Observable<I> source) {
        return mTransformFunc.call(source);
    }

    public static class LoadAction {
        final String fromId, toId;

        final int limit;

        public LoadAction(String fromId, String toId, int limit) {
            this.fromId = fromId;
            this.toId = toId;
            this.limit = limit;
        }
    }

    public ReactivePersistanceEngine.Updatable<List<I>, LoadAction> getUpdatable() {
        return new ReactivePersistanceEngine.Updatable<List<I>, LoadAction>() {
            @Override
            public Observable<List<I>> update(List<I> old, LoadAction action) {
                return ItemStreamer.this.applyAction(old, action);
            }
        };
    }

    /**
     * Applies update action by loading items and adding them to the previous list.
     */
    private Observable<List<I>> applyAction(List<I> old, LoadAction action) {
        Observable<I> additionsObservable;
        if(action == null) {
            // initial data request
            additionsObservable = loadFromTo(null, null).take(20);
        } else {
            additionsObservable = loadFromTo(action.fromId, action.toId);

            // takeLast needs the source to complete, which happens only at the last page or when
            // takeWhile stops. Any case without a positive limit falls back to 20 items.
            if(action.fromId == null && action.toId != null && action.limit > 0) {
                // download previous messages, take the newest ones
                additionsObservable = additionsObservable.takeLast(action.limit);
            } else if(action.toId == null && action.limit > 0) {
                // download subsequent messages, take the oldest ones
                additionsObservable = additionsObservable.take(action.limit);
            } else {
                additionsObservable = additionsObservable.take(20);
            }
        }

        Observable<List<I>> observable = additionsObservable
                .toList()
                .flatMap((added) -> mergeAdditions(old, added));

        return observable;
    }

    /**
     * Added items come first, so distinct keeps the new copy of a duplicate id. A null old list
     * counts as empty. The result is sorted by id string, descending.
     */
    private static <I extends Identifiable> Observable<List<I>> mergeAdditions(List<I> list, List<I> added) {
        Observable<I> observable = list == null ? Observable.<I>empty() : Observable.from(list);
        return Observable
                .concat(Observable.from(added), observable)
                .distinct(ItemStreamer::idOf)
                .toSortedList(ItemStreamer::compareIdsDescending);
    }

    private static String idOf(Identifiable item) {
        return item.getId();
    }

    private static Integer compareIdsDescending(Identifiable a, Identifiable b) {
        return b.getId().compareTo(a.getId());
    }
}
