/*
 * Builds ItemStreamer instances, giving each one the injected SharedPreferences and ObjectMapper
 * plus the caller's page-loading function, an optional item transform and an optional persistence
 * key with item class; the fields must be injected before any createStreamer call.
 */
package com.brivivel.android.app.providers;

import android.content.SharedPreferences;

import com.brivivel.android.app.data.Identifiable;
import com.brivivel.android.app.data.Streamable;
import com.fasterxml.jackson.databind.ObjectMapper;

import javax.inject.Inject;

import rx.Observable;

public class ItemStreamerProvider {

    @Inject
    SharedPreferences mSharedPreferences;

    @Inject
    ObjectMapper mMapper;

    /**
     * The key is prefixed by the streamer itself, so "news" is stored under "stream_news".
     */
    public <I extends Identifiable, T extends Streamable<I>> ItemStreamer<I, T> createStreamer(ItemStreamer.CursorObservableFunc<I, T> cursorObservableFunc,
                                                                                               ItemStreamer.TransformFunc<I> transformFunc,
                                                                                               String persistanceKey, Class<I> clazz) {
        return new ItemStreamer<>(cursorObservableFunc, transformFunc, mSharedPreferences, mMapper, persistanceKey, clazz);
    }

    /**
     * Passes null for both key and class, so the streamer's key becomes "stream_null".
     */
    public <I extends Identifiable, T extends Streamable<I>> ItemStreamer<I, T> createStreamer(ItemStreamer.CursorObservableFunc<I, T> cursorObservableFunc,
                                                                                               ItemStreamer.TransformFunc<I> transformFunc) {
        return new ItemStreamer<>(cursorObservableFunc, transformFunc, mSharedPreferences, mMapper, null, null);
    }

    /**
     * With no transform given, items flow through the identity transform unchanged.
     */
    public <I extends Identifiable, T extends Streamable<I>> ItemStreamer<I, T> createStreamer(ItemStreamer.CursorObservableFunc<I, T> cursorObservableFunc) {
        return new ItemStreamer<>(cursorObservableFunc, identity(), mSharedPreferences, mMapper, null, null);
    }

    private static <I extends Identifiable> ItemStreamer.TransformFunc<I> identity() {
        return ItemStreamerProvider::identityTransform;
    }

    /**
     * The raw type lets this single method serve as a TransformFunc for any item type.
     */
    private static Observable identityTransform(Observable obs) {
        return obs;
    }
}
