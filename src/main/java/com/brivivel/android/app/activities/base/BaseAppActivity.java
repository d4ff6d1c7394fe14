/*
 * Builds a per-activity dependency graph from the app id and event id carried in the launching
 * intent, injects this activity with it, and then, while resumed, keeps the action bar color and
 * title in step with the configuration stream from HoustonProvider. The last valid color is cached
 * in application-scoped preferences, so each resume paints the bar before fresh configuration
 * arrives. The getters and inject() expose the injected helpers to subclasses and fragments, and
 * they depend on onCreate having built the graph first. Activity results go to a social-manager
 * fragment and to certain content fragments before the superclass sees them.
 */
package com.brivivel.android.app.activities.base;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.brivivel.android.app.BrivivelActivityModule;
import com.brivivel.android.app.BrivivelApplication;
import com.brivivel.android.app.BaseBrivivelApplication;
import com.brivivel.android.app.annotations.AppStageId;
import com.brivivel.android.app.annotations.ForApplication;
import com.brivivel.android.app.fragments.TimeLineFragment;
import com.brivivel.android.app.fragments.base.BaseFragment;
import com.brivivel.android.app.fragments.settings.EventBadgeSettings;
import com.brivivel.android.app.keen.KeenHelper;
import com.brivivel.android.app.model.config.AppConfigDetails;
import com.brivivel.android.app.model.config.AppStageConfig;
import com.brivivel.android.app.model.config.ConfigDetails;
import com.brivivel.android.app.model.config.EventConfigDetails;
import com.brivivel.android.app.persistance.BriefcaseHelper;
import com.brivivel.android.app.providers.HoustonProvider;
import com.brivivel.android.app.repository.HelperRepository;
import com.brivivel.android.app.utils.AppMetadataHelper;
import com.brivivel.android.app.utils.Utils;
import com.brivivel.android.app.utils.rx.SocialManagerUtils;

import dagger.ObjectGraph;

import javax.inject.Inject;

import rx.android.schedulers.AndroidSchedulers;
import rx.subscriptions.CompositeSubscription;

import timber.log.Timber;

public class BaseAppActivity extends BaseActivity {

    public static final String APP_COLOR = "app_color";

    public static final String APP_ID = "mAppStageId";
    public static final String EVENT_ID = "eventId";

    /**
     * Writes the same two keys that onCreate reads back, so launchers that use this stay in step
     * with the lookup.
     */
    public static void putArgs(Intent intent, String appId, String eventId) {
        intent.putExtra(APP_ID, appId);
        intent.putExtra(EVENT_ID, eventId);
    }

    @Inject @AppStageId String mAppStageID;
    @Inject HoustonProvider mHoustonProvider;
    @Inject @ForApplication SharedPreferences mAppSharedPreferences;
    @Inject SharedPreferences mEventSharedPreferences;
    @Inject HelperRepository mHelperRepository;
    @Inject AppMetadataHelper mAppMetadataHelper;
    private CompositeSubscription mPauseSubscription;
    private ObjectGraph mObjectGraph;
    private String mDefaultHeader;

    public BriefcaseHelper getBriefcaseHelper() {
        return mHelperRepository.briefcaseHelper;
    }

    public KeenHelper getKeenHelper() {
        return mKeenHelper;
    }

    public HelperRepository getHelperRepository() {
        return mHelperRepository;
    }

    public String getAppStageID() {
        return mAppStageID;
    }

    public HoustonProvider getHoustonProvider() {
        return mHoustonProvider;
    }

    public SharedPreferences getEventSharedPreferences() {
        return mEventSharedPreferences;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Bundle extras = getIntent().getExtras();
        String appId = extras.getString(APP_ID);
        String eventId = extras.getString(EVENT_ID);

        BaseBrivivelApplication app = BrivivelApplication.getApp(this);

        // The application graph for appId is extended with an activity module carrying eventId,
        // and the injection happens before super.onCreate, so injected fields are already set when
        // the superclass and the action bar calls below run.
        mObjectGraph = app.getObjectGraph(appId).plus(new BrivivelActivityModule(eventId));
        mObjectGraph.inject(this);

        super.onCreate(savedInstanceState);

        getSupportActionBar().setIcon(mAppMetadataHelper.getApplicationIconDrawable());
        getSupportActionBar().setTitle(mAppMetadataHelper.getApplicationName());
    }


    public void inject(Object object) {
        mObjectGraph.inject(object);
    }

    public ObjectGraph getObjectGraph() {
        return mObjectGraph;
    }

    @Override
    protected void onResume() {
        super.onResume();

        // A subscription left over from a resume without a matching pause is cancelled before it
        // is replaced, so only one config listener is ever active.
        if (mPauseSubscription != null) {
            mPauseSubscription.unsubscribe();
        }

        mPauseSubscription = new CompositeSubscription();

        final SharedPreferences appPrefs = mAppSharedPreferences;
        // Paints the bar straight away with the cached color, falling back to the fixed opaque
        // ARGB default when nothing has been stored yet.
        getSupportActionBar().setBackgroundDrawable(
                new ColorDrawable(
                        appPrefs.getInt(APP_COLOR, 0xFF249CDD)));

        // Added to the composite so that onPause cancels it, and observed on the main thread
        // because the callback touches the action bar.
        mPauseSubscription.add(mHoustonProvider.getApplicationConfig()
                .observeOn(AndroidSchedulers.mainThread())
                .map((AppStageConfig config) -> config.data)
                .subscribe((ConfigDetails data) -> {

                    String header;
                    // Application configs supply the header from app metadata and may refresh the
                    // cached color, while any other type is cast to an event config whose card
                    // name becomes the header.
                    if (data.getType() == ConfigDetails.AppStageType.application) {
                        AppConfigDetails appConfig = (AppConfigDetails)data;

                        header = mAppMetadataHelper.getApplicationName();

                        int color = Utils.getColor(this, appConfig.appearance.color);
                        // A result of -1 is treated as no usable color, so the previously cached
                        // value stays in place.
                        if (color != -1) {
                            appPrefs.edit().putInt(APP_COLOR, color).apply();
                        }

                    } else {
                        EventConfigDetails eventConfig = (EventConfigDetails)data;
                        header = eventConfig.card.name;
                    }
                    // Reads the color back from preferences, so it is the value just stored or the
                    // earlier cached one; an alpha of 230 out of 255 leaves the bar slightly
                    // translucent.
                    ColorDrawable colorDrawable = new ColorDrawable(appPrefs.getInt(APP_COLOR, 0xFF249CDD));
                    colorDrawable.setAlpha(230);

                    getSupportActionBar().setBackgroundDrawable(colorDrawable);
                    getSupportActionBar().setDisplayShowTitleEnabled(false);
                    getSupportActionBar().setDisplayShowTitleEnabled(true);

                    // A null header leaves the previous default header and the current title
                    // untouched.
                    if (header != null) {
                        mDefaultHeader = header;
                        setupTitle(null);
                    }
                })
        );
    }

    @Override
    protected void onPause() {
        super.onPause();

        if(mPauseSubscription != null){
            mPauseSubscription.unsubscribe();
            mPauseSubscription = null;
        }
    }

    @Override
    public void setupTitle(BaseFragment currentFragment) {

        // Passing null means the current content fragment is used.
        if (currentFragment == null) {
            currentFragment = mContent;
        }

        String title = null;
        if (currentFragment != null) {
            title = currentFragment.getTitle(this);
        }

        // Precedence is the fragment title, then the header from config, then the app name; for
        // example, with no fragment title and an event card name from config, the card name is
        // shown.
        String defaultTitle = mDefaultHeader != null ? mDefaultHeader : mAppMetadataHelper.getApplicationName();

        getSupportActionBar().setTitle(title != null ? title : defaultTitle);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Timber.d("onActivityResult: data = %s", data);
        // Results are forwarded to the fragment tagged SN_MANAGER_TAG and to the content
        // fragment, but only when it is one of the two listed types. All of this happens before
        // super.
        Fragment fm = getSupportFragmentManager().findFragmentByTag(SocialManagerUtils.SN_MANAGER_TAG);
        if(fm != null){
            fm.onActivityResult(requestCode,resultCode, data);
        }

        if(mContent instanceof TimeLineFragment ||
                mContent instanceof EventBadgeSettings){
            mContent.onActivityResult(requestCode,resultCode, data);
        }

        super.onActivityResult(requestCode, resultCode, data);
    }
}
