/*
 * Turns a session row into an inline reminder editor. A tap passes the session to the item-click
 * listener. A long press fades the main view into a remove panel if the session is already in the
 * schedule, and into a set panel otherwise. The set buttons store the reminder at once, show a
 * confirmation, then after one second fade back and request a bookmark refresh. Removal is stored
 * only after the row has faded back to the main view. All views are looked up once, and the
 * listeners keep them for the row's lifetime.
 */
package com.brivivel.android.app.widget.controller;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;

import com.brivivel.android.app.R;
import com.brivivel.android.app.adapters.base.AbstractCustomViewAdapter;
import com.brivivel.android.app.model.briefcase.ScheduleBriefcase;
import com.brivivel.android.app.model.features.items.Session;
import com.brivivel.android.app.repository.HelperRepository;
import com.brivivel.android.app.utils.Utils;
import com.brivivel.android.app.widget.controller.base.BaseBookmarkController;

public class ScheduleBookmarkController extends BaseBookmarkController {

    /**
     * Gives setReminder access to the analytics and reminder helpers beyond the briefcase helper
     * passed to the base class.
     */
    private HelperRepository mHelperRepository;
    /**
     * Read at click time, so it may be set after construction.
     */
    private AbstractCustomViewAdapter.OnItemClickListener<Session> mOnItemClickListener;

    public ScheduleBookmarkController(HelperRepository helperRepository, String eventId, View
                                      rootView, Session session) {
        super(helperRepository.briefcaseHelper, eventId);
        mHelperRepository = helperRepository;
        final View main = rootView.findViewById(R.id.main);
        final View reminderAddedView = rootView.findViewById(R.id.reminder_added_text_view);
        final View reminderRemovedView = rootView.findViewById(R.id.reminder_removed_text_view);
        final View remindIn15MinView = rootView.findViewById(R.id.remind_in_15_min_button);
        final View remindIn30MinView = rootView.findViewById(R.id.remind_in_30_min_button);
        final View remindIn60MinView = rootView.findViewById(R.id.remind_in_60_min_button);
        final View remindRemoveYes = rootView.findViewById(R.id.remind_remove_yes);
        final View remindRemoveNo = rootView.findViewById(R.id.remind_remove_no);
        final View remindNoAlert = rootView.findViewById(R.id.remind_cancel_button);
        final View setAlert =  rootView.findViewById(R.id.set_alert);
        final View removeAlert = rootView.findViewById(R.id.remove_alert);

        main.setOnClickListener((v) -> {
            Utils.nullSafe(() -> mOnItemClickListener.onItemClick(session));
        });

        // If an earlier panel is still showing, this first fades it back before choosing the new
        // one.
        main.setOnLongClickListener(v -> {
            // If some other view is already visible, unhide it.
            if (mBackView != null) {
                Utils.crossfade(mFrontView, mBackView);
            }

            // Crossfade between the main view and remind_editor view
            if (mBriefcaseHelper.isInMySchedule(session)) {
                mBackView = removeAlert;
            } else {
                mBackView = setAlert;
            }

            mFrontView = main;
            Utils.crossfade(mBackView, mFrontView);

            // Returning true consumes the long press, so the tap listener on main does not also
            // fire.
            return true;
        });

        // Starts the row fully shown regardless of what an earlier fade left behind.
        main.setVisibility(View.VISIBLE);
        main.setAlpha(1f);

        // Shared by all four set-reminder buttons. Once the confirmation is fully shown, it waits
        // 1000 ms, fades main back over it, then requests a refresh.
        final AnimatorListenerAdapter animatorListenerAdapter = new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // Delay for some time before closing the reminder alert overlay
                mHandler.postDelayed(() -> {
                    Utils.crossfade(main, reminderAddedView);
                    if (mOnBookmarksNeedInvalidateListener != null) {
                        mOnBookmarksNeedInvalidateListener.onBookmarksNeedInvalidate();
                    }
                }, 1000);
            }
        };

        // Each button stores its lead time right away. For example, this one saves 15 minutes with
        // active true, then shows the added confirmation.
        remindIn15MinView.setOnClickListener(v -> {
            setReminder(session.id, 15, true);
            Utils.crossfade(reminderAddedView, setAlert, animatorListenerAdapter);
        });

        remindIn30MinView.setOnClickListener(v -> {
            setReminder(session.id, 30, true);
            Utils.crossfade(reminderAddedView, setAlert, animatorListenerAdapter);
        });

        remindIn60MinView.setOnClickListener(v -> {
            setReminder(session.id, 60, true);
            Utils.crossfade(reminderAddedView, setAlert, animatorListenerAdapter);
        });

        // Stores 0 minutes but still active, so the session stays in the schedule with no alert
        // and is still reported as a favorite with 0.
        remindNoAlert.setOnClickListener(v -> {
            setReminder(session.id, 0, true);
            Utils.crossfade(reminderAddedView, setAlert, animatorListenerAdapter);
        });

        // Unlike adding, nothing is saved here. The inactive state is written only in the final
        // animation end, after the removed text, the one-second pause and the fade back to main.
        remindRemoveYes.setOnClickListener(v -> Utils.crossfade(reminderRemovedView, removeAlert,
                new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // Delay for some time before closing the reminder alert overlay
                mHandler.postDelayed(() -> {
                    Utils.crossfade(main, reminderRemovedView, new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            setReminder(session.id, 0, false);
                            Utils.nullSafe(() -> mOnBookmarksNeedInvalidateListener
                                    .onBookmarksNeedInvalidate());
                        }
                    });
                }, 1000);
            }
        }));
        // Declining removal just returns to the main view without storing anything.
        remindRemoveNo.setOnClickListener(v -> {
            Utils.crossfade(main, removeAlert);
        });
    }

    public void setOnItemClickListener(AbstractCustomViewAdapter.OnItemClickListener<Session> onItemClickListener) {
        mOnItemClickListener = onItemClickListener;
    }

    /**
     * Each call writes the session's state locally and then refreshes reminder notifications. Only
     * an active reminder is reported to the analytics helper. For example, (id, 30, true) saves
     * ScheduleBriefcase(eventId, id, 30, true) and reports (id, 30), while (id, 0, false) saves
     * the inactive state without reporting.
     */
    final void setReminder(String sessionId, int minutes, boolean isActive) {
        mBriefcaseHelper.saveLocal(new ScheduleBriefcase(mEventID, sessionId, minutes, isActive));
        if (isActive) {
            mHelperRepository.keenHelper.reportFavorite(sessionId, minutes);
        }
        mHelperRepository.reminderHelper.updateReminderNotifications();
    }

}
