/*
 * Keeps every briefcase as one JSON array under a single preference key and pushes each change to
 * the server. Every read parses the whole array again. saveLocal merges by id and rewrites the
 * array while holding this object's lock, then sends the one briefcase. Listeners follow changes
 * through the preference-update stream in getBriefcaseObservable. Bookmark and schedule lookups
 * filter the parsed list by subclass and match the injected stage id.
 */
package com.brivivel.android.app.persistance;

import android.content.SharedPreferences;

import com.brivivel.android.app.annotations.AppStageId;
import com.brivivel.android.app.annotations.ForApplication;
import com.brivivel.android.app.data.Bookmarkable;
import com.brivivel.android.app.model.briefcase.BookmarkableBriefcase;
import com.brivivel.android.app.model.briefcase.Briefcase;
import com.brivivel.android.app.model.briefcase.NotificationClearBriefcase;
import com.brivivel.android.app.model.briefcase.ScheduleBriefcase;
import com.brivivel.android.app.model.features.items.Session;
import com.brivivel.android.app.model.notifications.Notification;
import com.brivivel.android.app.providers.SocialProvider;
import com.brivivel.android.app.utils.rx.RxUtils;
import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;

import rx.Observable;
import rx.functions.Action1;
import timber.log.Timber;

/**
 * The user's briefcases (bookmarks, schedule, read and cleared markers), kept in the app-wide
 * preferences as one JSON list and saved to the server. A briefcase replaces the one with its id.
 */
public class BriefcaseHelper {

    private static final String BRIEFCASES = "briefcases";

    @ForApplication
    @Inject SharedPreferences mPreferences;

    @AppStageId
    @Inject String mAppStageId;

    @Inject ObjectMapper mMapper;
    @Inject SocialProvider mSocialProvider;

    /**
     * Synchronized on this, like the merge block in saveLocal, which calls it reentrantly. A
     * missing key and an unreadable value both give a fresh empty list (the latter is logged), so
     * callers never get null.
     */
    public synchronized List<Briefcase> getAllBriefcases() {
        String json = mPreferences.getString(BRIEFCASES, null);
        if (json == null) {
            return new ArrayList<>();
        }
        try {
            return mMapper.readValue(json, listType());
        } catch (Exception ex) {
            Timber.e(ex, "can not read briefcases");
            return new ArrayList<>();
        }
    }

    /**
     * Filters by runtime type, subclasses included, and keeps stored order. For example, stored
     * [A, B, A2], where only A and A2 are instances of the type, gives [A, A2].
     */
    public <T> List<T> getBriefcasesByType(Class<T> type) {
        List<T> result = new ArrayList<>();
        for (Briefcase briefcase : getAllBriefcases()) {
            if (type.isInstance(briefcase)) {
                result.add(type.cast(briefcase));
            }
        }
        return result;
    }

    public <B> void forEach(Class<B> type, Action1<B> action) {
        for (B briefcase : getBriefcasesByType(type)) {
            action.call(briefcase);
        }
    }

    /**
     * The current briefcases, then again after every change.
     */
    public Observable<List<Briefcase>> getBriefcaseObservable() {
        // startWith emits the key once, so a new subscriber gets the current list at once. Each
        // later update of this key then re-reads and re-parses the whole array.
        return RxUtils.getSharedPrefUpdateObservable(mPreferences, BRIEFCASES)
                .startWith(BRIEFCASES)
                .map(key -> getAllBriefcases());
    }

    /**
     * Stores the briefcase and sends it to the server; a failed send is only logged (sync()
     * sends everything again).
     */
    public void saveLocal(Briefcase briefcase) {
        synchronized (this) {
            // LinkedHashMap keeps stored order and lets a put with an existing id replace that
            // entry in place. For example, stored [a, b] plus a new b gives [a, b2], while a new c
            // gives [a, b, c].
            Map<String, Briefcase> byId = new LinkedHashMap<>();
            for (Briefcase b : getAllBriefcases()) {
                byId.put(b.id, b);
            }
            byId.put(briefcase.id, briefcase);
            try {
                mPreferences.edit()
                        .putString(BRIEFCASES, mMapper.writerWithType(listType())
                                .writeValueAsString(new ArrayList<>(byId.values())))
                        .commit();
            } catch (Exception ex) {
                Timber.e(ex, "can not store briefcase %s", briefcase.id);
            }
        }
        // Subscribing starts the call right away; the reply is ignored and errors are only logged.
        mSocialProvider.briefcaseSave(briefcase)
                .subscribe(ok -> { }, ex -> Timber.e(ex, "briefcase %s not sent", briefcase.id));
    }

    /**
     * Sends every stored briefcase to the server.
     */
    public Observable<List<String[]>> sync() {
        // concatMap sends the briefcases one at a time in stored order, and toList emits all
        // replies once every send has finished. The first failure ends the whole sync with that
        // error, and an empty store emits an empty list.
        return Observable.from(getAllBriefcases())
                .concatMap(mSocialProvider::briefcaseSave)
                .toList();
    }

    /**
     * Stops at the first briefcase whose item id and event id both match, so a hidden marker there
     * reports false even if another match follows. isInMySchedule follows the same first-match
     * rule.
     */
    public boolean isBookmarked(Bookmarkable item) {
        for (BookmarkableBriefcase b : getBriefcasesByType(BookmarkableBriefcase.class)) {
            if (item.getId().equals(b.getId()) && mAppStageId.equals(b.getEventId())) {
                return !b.isBriefcaseHidden();
            }
        }
        return false;
    }

    public boolean isInMySchedule(Session session) {
        for (ScheduleBriefcase b : getBriefcasesByType(ScheduleBriefcase.class)) {
            if (session.id.equals(b.getItemId()) && mAppStageId.equals(b.getEvent())) {
                return !b.isBriefcaseHidden();
            }
        }
        return false;
    }

    /**
     * Clears the notifications of the notification's event up to it.
     */
    public void clearNotification(Notification notification) {
        saveLocal(new NotificationClearBriefcase(notification.getEvent(), notification.getId()));
    }

    private JavaType listType() {
        return mMapper.getTypeFactory().constructCollectionType(ArrayList.class, Briefcase.class);
    }
}
