/*
 * Turns GCM push messages into local broadcasts, data refreshes and status-bar notifications,
 * working on the IntentService worker thread. onHandleIntent passes only non-empty "gcm" data
 * messages to processMessage, which reads the message text and hands the extras to three checks
 * keyed on the "notify", "chat" and "announcement" extras. Each check that fires first injects the
 * data facade and helpers from the application's object graph, then runs its Rx pipelines with
 * toBlocking, which is allowed because onHandleIntent never runs on the main thread. Notifications
 * are posted under a string tag plus a fixed id, so one notification is kept per item,
 * conversation or announcement.
 */
package com.brivivel.android.app.gcm;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.brivivel.android.app.BrivivelActivityModule;
import com.brivivel.android.app.BaseBrivivelApplication;
import com.brivivel.android.app.R;
import com.brivivel.android.app.activities.MainActivity;
import com.brivivel.android.app.activities.ModalEventActivity;
import com.brivivel.android.app.activities.base.BaseAppActivity;
import com.brivivel.android.app.fragments.ChatFragment;
import com.brivivel.android.app.fragments.slidingmenu.NotificationCenterFragment;
import com.brivivel.android.app.model.attendee.AbstractStory;
import com.brivivel.android.app.model.briefcase.ChatReadBriefcase;
import com.brivivel.android.app.model.chat.Message;
import com.brivivel.android.app.persistance.BriefcaseHelper;
import com.brivivel.android.app.providers.ReactiveDataFacade;
import com.brivivel.android.app.transformation.CropSquareTransformation;
import com.brivivel.android.app.utils.AppMetadataHelper;
import com.brivivel.android.app.utils.rx.FlattenOperator;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.squareup.picasso.Picasso;

import java.util.Collections;
import java.util.List;

import javax.inject.Inject;

import rx.Observable;

import timber.log.Timber;

public class GcmIntentService extends IntentService {

    /**
     * The text is looked up under "default" first and under "message" only when that is missing or
     * empty; it may still end up null.
     */
    private static final String MESSAGE_KEY_FROM_GCM_SERVER_FORMAT1 = "default";
    private static final String MESSAGE_KEY_FROM_GCM_SERVER_FORMAT2 = "message";

    /**
     * Action of the local broadcast sent for each "notify" push; receivers find the item id under
     * ITEM_ID.
     */
    public static final String ACTION_NOTIFICATION = "COM.BRIVIVEL.LIKE_REPLY_UPDATE";
    public static final String ITEM_ID = "itemId";

    /**
     * The system identifies a notification by tag and id together, so item and announcement
     * notifications share this id and are told apart by their tags.
     */
    public final static int ANNOUNCEMENT_NOTIFICATION_ID = 98;
    public final static int CHAT_NOTIFICATION_ID = 99;

    /**
     * Set in onCreate, which runs before any onHandleIntent call.
     */
    LocalBroadcastManager mLocalBroadcastManager;

    /**
     * The injected fields stay null until a check calls inject on the object graph, so each check
     * must inject before using them.
     */
    @Inject
    ReactiveDataFacade mReactiveDataFacade;

    @Inject
    BriefcaseHelper mBriefcaseHelper;

    @Inject
    AppMetadataHelper mAppMetadataHelper;

    NotificationManager mNotificationManager;

    public GcmIntentService() {
        super("GcmIntentService");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mLocalBroadcastManager = LocalBroadcastManager.getInstance(this);
        mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Bundle extras = intent.getExtras();

        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
// The getMessageType() intent parameter must be the intent you received
// in your BroadcastReceiver.
        String messageType = gcm.getMessageType(intent);
        Timber.d("push intent: %s", intent.getExtras().toString());
        Timber.d("message type = %s", messageType);
        // Other message types are ignored, but the wake lock below is still released for them.
        if (!extras.isEmpty() && "gcm".equals(messageType)) {
            processMessage(intent);
        }
        // Release the wake lock provided by the WakefulBroadcastReceiver.
        GcmBroadcastReceiver.completeWakefulIntent(intent);
    }

    private void processMessage(Intent intent) {
        Bundle extra = intent.getExtras();
        String message = extra.getString(MESSAGE_KEY_FROM_GCM_SERVER_FORMAT1);
        if (TextUtils.isEmpty(message)) {
            message = extra.getString(MESSAGE_KEY_FROM_GCM_SERVER_FORMAT2);
        }
        Timber.d("message = %s", message);

        // All three checks run for every message and their results are ignored, so a payload
        // carrying several of the keys produces several notifications.
        checkNotifications(extra, message);
        checkChat(extra, message);
        checkAnnouncement(extra, message);
    }

    private void checkAnnouncement(Bundle extra, String message) {
        String announcementId = extra.getString("announcement");
        if (announcementId != null) {
            // Fills mAppMetadataHelper and mReactiveDataFacade, which the next lines and the
            // refresh below read.
            BaseBrivivelApplication.getApp(this).getObjectGraph(null).plus(new BrivivelActivityModule(null)).inject(this);
            String name = mAppMetadataHelper.getApplicationName();
            Intent intent = new Intent(this, MainActivity.class);
            // REORDER_TO_FRONT brings a running MainActivity forward instead of stacking a new
            // one.
            intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            BaseAppActivity.putArgs(intent, getString(R.string.builder_app_id), null);
            showSimpleNotification(name, message, intent, announcementId);
            try {
                // Runs after the notification is posted, so a failed refresh is only logged and
                // the user still sees the alert.
                mReactiveDataFacade.updateNotifications().toBlocking().firstOrDefault(null);
            } catch (Exception e) {
                Timber.e(e, "fail to update notifications");
            }
        }
    }

    /**
     * The tag drives both the PendingIntent request code and the notification tag, so a second
     * push with the same tag replaces the first notification and its extras.
     */
    private void showSimpleNotification(String title, String message, Intent intent, String tag) {
        // The request code comes from the tag, so each notification keeps its own extras and only
        // one with the same tag gets them replaced (FLAG_UPDATE_CURRENT).
        PendingIntent pendingIntent = PendingIntent.getActivity(this, tag.hashCode(), intent, PendingIntent.FLAG_UPDATE_CURRENT);
        Uri ringtone = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        Notification notification = new NotificationCompat.Builder(this)
                .setContentTitle(title)
                .setContentText(message)
                .setSmallIcon(R.drawable.ic_launcher)
                .setSound(ringtone)
                .setAutoCancel(true)
                .setDefaults(Notification.DEFAULT_ALL)
                .setContentIntent(pendingIntent)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(message))
                .build();
        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        notificationManager.notify(tag, ANNOUNCEMENT_NOTIFICATION_ID, notification);
    }

    /**
     * Returns true whenever a "notify" extra is present, even if the lookup fails or no
     * notification is shown.
     */
    private boolean checkNotifications(Bundle extra, String message) {
        boolean checkNotifications = false;
        try {
            String itemId = extra.getString("notify");
            if (itemId != null) {
                checkNotifications = true;
                BaseBrivivelApplication.getApp(this).getObjectGraph(null).plus(new BrivivelActivityModule(null)).inject(this);
                Intent localIntent = new Intent(ACTION_NOTIFICATION);
                localIntent.putExtra(ITEM_ID, itemId);
                // The broadcast goes out before the refresh, so listeners hear about the item even
                // when the fetch below fails.
                mLocalBroadcastManager.sendBroadcast(localIntent);
                // Waits for the refreshed list, keeps only AbstractStory entries whose
                // entry.object.id equals itemId and takes the first; if nothing matches, first()
                // signals an error that the catch below logs, and no notification is shown.
                AbstractStory last = mReactiveDataFacade.updateNotifications().flatMap(notifications -> {
                    return Observable.from(notifications)
                            .ofType(AbstractStory.class)
                            .filter(ns -> itemId.equals(ns.entry.object.id));
                }).first().toBlocking().firstOrDefault(null);

                if (last != null) {
                    // Tapping the notification opens whatever intent the notification center
                    // builds for that story.
                    Intent notificationIntent = NotificationCenterFragment.handleAbstractStoryClick(this, last, getString(R.string.builder_app_id));
                    String title = mAppMetadataHelper.getApplicationName();
                    showSimpleNotification(title, message, notificationIntent, itemId);
                }
            }
        } catch (Exception e) {
            Timber.e(e, "error while processing push (notifications)");
        }
        return checkNotifications;
    }


    /**
     * Returns true whenever the "chat" extra is non-empty, whether or not a notification was
     * posted.
     */
    private boolean checkChat(Bundle bundle, String message) {
        String messageId = bundle.getString("chat");

        if (!TextUtils.isEmpty(messageId)) {
            // The sender badge from "f" selects the conversation and its read marker, and also
            // serves as the PendingIntent request code source and the notification tag.
            final String fromBadge = bundle.getString("f");

            // For example, "Alice: hi there" gives badgeName "Alice" and text "hi there". For "A:
            // b: c", text is "b: c". Without the separator, the whole message becomes the badge
            // name and text is empty; without a message, both are empty.
            String[] parts = (message == null ? "" : message).split(": ", 2);
            final String badgeName = parts[0];

            final String text = parts.length > 1 ? parts[1] : "";

            BaseBrivivelApplication.getApp(this).getObjectGraph(null).plus(new BrivivelActivityModule(null)).inject(this);

            Timber.d("message Id = %s", messageId);
            // The pipeline refreshes chat, takes the sender's first conversation update, finds
            // that badge's ChatReadBriefcase marker (default "0") and keeps messages whose id
            // sorts after it as strings, at most six; for marker "105" and ids "104", "106", "107"
            // only "106" and "107" remain.
            try {

                // only messages newer than the last read one in this conversation
                final List<Message> messages = mReactiveDataFacade.updateChat(null, null, 20)
                        .flatMap(ignored -> mReactiveDataFacade.getConversationUpdates(fromBadge).first())
                        .flatMap(list ->
                                mBriefcaseHelper.getBriefcaseObservable().first()
                                        .lift(new FlattenOperator<>())
                                        .ofType(ChatReadBriefcase.class)
                                        .filter(b -> b.attrs.badge.equals(fromBadge))
                                        .map(b -> b.attrs.last)
                                        .firstOrDefault("0")
                                        .flatMap(
                                                key -> Observable.from(list)
                                                        .filter(m -> key.compareTo(m.id) < 0)
                                        )
                        )
                        .take(6)
                        .toList()
                        .toBlocking().single();

                Timber.d("Chat notificaiton loaded, count = %d", messages.size());

                // After reversing, index 0 holds the element that came last from the pipeline,
                // which is used as last below.
                Collections.reverse(messages);

                // Nothing newer than the read marker means no notification, though the method
                // still reports the push as handled.
                if (messages.size() == 0) {
                    return true;
                }

                Message last = messages.get(0);

                final boolean singleMessage = messages.size() == 1;

                String iconUrl = last.entry.fromBadge.attrs.icon;

                Bitmap icon;
                // Picasso's get() loads synchronously on this worker thread; a load that throws
                // ends in the outer catch, while a null result falls back to the launcher icon.
                icon = Picasso.with(this)
                        .load(iconUrl).transform(new CropSquareTransformation())
                        .resizeDimen(android.R.dimen.notification_large_icon_width, android.R.dimen.notification_large_icon_width)
                        .get();
                if (icon == null) {
                    icon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher);
                }
                Timber.d("icon loaded");

                // For three messages this gives "3 new messages", used as the inbox summary and as
                // the collapsed text when more than one message is shown.
                String nNewMessages = String.format("%d new messages", messages.size());
                NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle();
                for (Message notification : messages) {
                    inboxStyle.addLine(notification.entry.text);
                }
                inboxStyle.setSummaryText(nNewMessages);

                Uri ringtone = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

                // The chat screen opens with the sender badge, the recipient badge of that message
                // and the name parsed from the push text.
                ChatFragment chatFragment = ChatFragment.newInstance(fromBadge, last.entry.toBadge.id, badgeName);
                final Intent intent = ModalEventActivity.intent(this, getString(R.string.builder_app_id), null, chatFragment);
                // The request code comes from the sender badge, so each conversation keeps its own
                // PendingIntent extras.
                PendingIntent pendingIntent = PendingIntent.getActivity(this, fromBadge.hashCode(), intent, PendingIntent.FLAG_UPDATE_CURRENT);

                Timber.d("cooking notification");

                // With one message the collapsed text is the part after the name separator,
                // otherwise the message count.
                final Notification notification = new NotificationCompat.Builder(this)
                        .setContentTitle(badgeName)
                        .setLargeIcon(icon)
                        .setSmallIcon(R.drawable.ic_stat_notify_messages)
                        .setContentText(singleMessage ? text : nNewMessages)
                        .setStyle(inboxStyle)
                        .setSound(ringtone)
                        .setAutoCancel(true)
                        .setDefaults(Notification.DEFAULT_ALL)
                        .setContentIntent(pendingIntent)
                        .build();

                // Tagged by sender badge, so a new push from the same sender replaces that
                // conversation's notification instead of adding another.
                mNotificationManager.notify(fromBadge, CHAT_NOTIFICATION_ID, notification);

                Timber.d("Chat notificaiton for %s", messages.toString());
            } catch (Exception e) {
                Timber.e(e, "message push processing failed");
            }
        }
        return !TextUtils.isEmpty(messageId);
    }


}
