/*
 * Schedules or cancels reminder alarms for bookmarked sessions of this stage's event. It takes the
 * first application config and loads all briefcases once on the io scheduler, then keeps the
 * schedule briefcases whose event equals the stage id. Each briefcase is paired with its session
 * and time zone found in the config's schedule features. A hidden briefcase or a reminder of 0
 * cancels the alarm; otherwise an alarm is set at the session's zone-adjusted start time, or an
 * error is logged when the session is no longer in the config.
 */
package com.brivivel.android.app.providers;

import android.content.Context;
import android.util.Pair;

import com.brivivel.android.app.annotations.AppId;
import com.brivivel.android.app.annotations.AppStageId;
import com.brivivel.android.app.model.briefcase.ScheduleBriefcase;
import com.brivivel.android.app.model.config.ConfigDetails;
import com.brivivel.android.app.model.features.guide.ScheduleFeature;
import com.brivivel.android.app.model.features.items.Day;
import com.brivivel.android.app.model.features.items.Session;
import com.brivivel.android.app.persistance.BriefcaseHelper;
import com.brivivel.android.app.receivers.ReminderReceiver;
import com.brivivel.android.app.utils.Utils;
import com.brivivel.android.app.utils.rx.FlattenOperator;

import java.util.Date;
import java.util.TimeZone;

import javax.inject.Inject;

import rx.Observable;
import rx.Subscription;
import rx.functions.Func2;
import rx.schedulers.Schedulers;
import rx.util.async.Async;

import timber.log.Timber;

public class ReminderHelper {

    @AppStageId
    @Inject String mAppStageId;

    @AppId
    @Inject String mAppId;

    @Inject Context appContext;
    @Inject HoustonProvider mHoustonProvider;
    @Inject BriefcaseHelper mBriefcaseHelper;

    public Subscription updateReminderNotifications() {
        // Scans every schedule feature, day and session and returns the first session with a
        // matching id. Its zone comes from the feature settings, with the default zone as the
        // fallback given to Utils.nullSafe. Returns null when no session matches.
        Func2<ConfigDetails, String, Pair<Session, TimeZone>> findSessionFunc
                = (confDetails, sessionId) -> {
                    for (ScheduleFeature scheduleFeature : confDetails.getFeaturesByClass(ScheduleFeature.class)) {
                        for (Day day : scheduleFeature.days) {
                            for (Session session : day.sessions) {
                                if (session.id.equals(sessionId)) {
                                    return Pair.create(session, Utils.nullSafe(
                                            () -> TimeZone.getTimeZone(scheduleFeature.settings.timeZone),
                                            TimeZone.getDefault()));
                                }
                            }
                        }
                    }
                    return null;
                };

        // Async.start runs the load once on io; each stored briefcase is emitted separately and
        // only schedule briefcases of this stage's event pass.
        Observable<ScheduleBriefcase> eventScheduleBriefcases = Async.start(mBriefcaseHelper::getAllBriefcases, Schedulers.io())
                .lift(new FlattenOperator<>())
                .ofType(ScheduleBriefcase.class)
                .filter(b -> b.getEvent().equals(mAppStageId));

        // first() limits the run to a single config, so later config updates do not reschedule
        // reminders.
        return mHoustonProvider.getApplicationConfig().first()
                .observeOn(Schedulers.io())
                .flatMap(config -> eventScheduleBriefcases.map(b -> Pair.create(findSessionFunc.call(config.data, b.getItemId()), b)))
                .subscribe(tuple -> {
                    // the session lookup yields null when the session is no longer in the config
                    Session session = tuple.first != null ? tuple.first.first : null;
                    TimeZone timeZone = tuple.first != null ? tuple.first.second : null;
                    ScheduleBriefcase briefcase = tuple.second;

                    // Cancelling is checked before the session lookup result, so hidden or
                    // disabled reminders are cancelled even for sessions missing from the config.
                    if (briefcase.isBriefcaseHidden() || briefcase.attrs.reminder == 0) {
                        ReminderReceiver.cancel(appContext, briefcase.id);
                        Timber.d("reminder canceled for session %s", briefcase.getItemId());
                    } else {
                        if (session != null) {
                            Date startTime = applyTimeZone(session.startTime, timeZone);
                            String sessionName = session.title;
                            // The event is passed to the alarm only when it differs from the app
                            // id, otherwise null.
                            String s = mAppId.equals(briefcase.attrs.event) ? null : briefcase.attrs.event;
                            ReminderReceiver.setAlarm(appContext, mAppId, s, session.id, sessionName, startTime, briefcase.attrs.reminder);
                            Timber.d("reminder created for session %s", briefcase.getItemId());
                        } else {
                            Timber.e("can not set reminder for session %s, because cant find it in event %s", briefcase.attrs.session, briefcase.attrs.event);
                        }
                    }
                }, ex -> Timber.e(ex, "Error while updating reminders"));
    }

    /**
     * Subtracts the zone's offset at that instant. For example, a Date at 10:00 UTC with a +2 h
     * zone (7,200,000 ms) becomes 08:00 UTC, which is 10:00 on the zone's clock.
     */
    private Date applyTimeZone(Date startTime, TimeZone timeZone) {
        long originalDate = startTime.getTime() - timeZone.getOffset(startTime.getTime());
        return new Date(originalDate);
    }
}
