/*
 * Schedules and shows session reminders through the system alarm service. setAlarm stores the
 * session details as extras under a reminder:<id> data URI and arms a wake-up alarm. cancel
 * rebuilds an intent with the same URI to find and drop that alarm. onReceive turns the delivered
 * extras into a notification that opens the session. The URI is what tells alarms apart, because
 * the request code is always 0 and extras are not compared when pending intents are matched.
 */
package com.brivivel.android.app.receivers;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;
import android.text.format.DateUtils;

import com.brivivel.android.app.R;
import com.brivivel.android.app.activities.ModalEventActivity;
import com.brivivel.android.app.fragments.guide.SessionFragment;

import java.util.Date;

/**
 * Session reminders: an alarm per schedule briefcase, and the notification when it goes off.
 */
public class ReminderReceiver extends BroadcastReceiver {

    private static final String APP_ID = "appId";
    private static final String EVENT = "event";
    private static final String SESSION_ID = "sessionId";
    private static final String NAME = "name";
    private static final String START = "start";
    private static final String NOTIFICATION_TAG = "reminder";

    /**
     * Sets the alarm {@code minutes} before {@code start}. The event is null for the app's own
     * event.
     */
    public static void setAlarm(Context context, String appId, String event, String sessionId,
                                String name, Date start, int minutes) {
        // The alarm is keyed like the schedule briefcase: "sc:<event>:<session>".
        Intent intent = alarmIntent(context, "sc:" + (event != null ? event : appId) + ":" + sessionId)
                .putExtra(APP_ID, appId)
                .putExtra(EVENT, event)
                .putExtra(SESSION_ID, sessionId)
                .putExtra(NAME, name)
                .putExtra(START, start.getTime());
        // FLAG_UPDATE_CURRENT lets a second setAlarm for the same session replace the extras of
        // the existing pending intent, and set then replaces that alarm instead of adding another.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // Fires minutes before start: with minutes 15 the alarm goes off 900000 ms before start. A
        // time already past fires at once. MINUTE_IN_MILLIS is a long, so the product is computed
        // in long arithmetic.
        alarmManager.set(AlarmManager.RTC_WAKEUP,
                start.getTime() - minutes * DateUtils.MINUTE_IN_MILLIS, pendingIntent);
    }

    /**
     * Cancels the alarm of the schedule briefcase with this id.
     */
    public static void cancel(Context context, String briefcaseId) {
        // briefcaseId must equal the id setAlarm built, such as "sc:<event>:<session>"; any other
        // id matches no alarm.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0,
                alarmIntent(context, briefcaseId),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(pendingIntent);
        // Also cancels the pending intent itself, so one created by the lookup above, when none
        // existed, does not linger.
        pendingIntent.cancel();
    }

    private static Intent alarmIntent(Context context, String id) {
        return new Intent(context, ReminderReceiver.class).setData(Uri.parse("reminder:" + id));
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String appId = intent.getStringExtra(APP_ID);
        String event = intent.getStringExtra(EVENT);
        String sessionId = intent.getStringExtra(SESSION_ID);
        // Falls back to the current time when the extra is missing, so the relative text then
        // describes the present moment.
        long start = intent.getLongExtra(START, System.currentTimeMillis());

        Intent sessionIntent = ModalEventActivity.intent(context, appId, event,
                SessionFragment.newInstance(sessionId));
        // The request code is the hash of the session id, which keeps the open-intents of
        // different sessions apart. Two ids with the same hash share one PendingIntent.
        PendingIntent contentIntent = PendingIntent.getActivity(context, sessionId.hashCode(),
                sessionIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
                .setSmallIcon(R.drawable.ic_launcher)
                .setContentTitle(intent.getStringExtra(NAME))
                .setContentText("Starts " + DateUtils.getRelativeTimeSpanString(start,
                        System.currentTimeMillis(), DateUtils.MINUTE_IN_MILLIS))
                .setWhen(start)
                .setAutoCancel(true)
                .setContentIntent(contentIntent);

        NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Tagged per session with id 0, so a second reminder for the same session replaces its
        // notification while reminders for other sessions stack.
        notificationManager.notify(NOTIFICATION_TAG + ":" + sessionId, 0, builder.build());
    }
}
