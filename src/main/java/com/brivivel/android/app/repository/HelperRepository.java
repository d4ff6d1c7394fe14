/*
 * The fields are public and filled by member injection, so they stay null until the injector has
 * run on this object.
 */
package com.brivivel.android.app.repository;

import com.brivivel.android.app.keen.KeenHelper;
import com.brivivel.android.app.persistance.BriefcaseHelper;
import com.brivivel.android.app.providers.ReminderHelper;

import javax.inject.Inject;

/**
 * Groups the helpers that adapters and controllers are handed together.
 */
public class HelperRepository {

    @Inject public BriefcaseHelper briefcaseHelper;
    @Inject public KeenHelper keenHelper;
    @Inject public ReminderHelper reminderHelper;
}
