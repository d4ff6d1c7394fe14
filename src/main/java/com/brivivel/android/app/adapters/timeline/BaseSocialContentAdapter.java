/*
 * Base list adapter for social timeline content. It gives subclasses shared services (providers,
 * JSON mapper, flow helper), the hosting container and its activity, the current attendee id, and
 * a key-value store that outlives recycled row views. requestUpdate emits on a subject and
 * redraws, and outside code observes those requests through getUpdatesRequests.
 */
package com.brivivel.android.app.adapters.timeline;

import android.content.Context;
import android.text.TextUtils;
import android.widget.BaseAdapter;

import com.brivivel.android.app.providers.ReactiveDataFacade;
import com.brivivel.android.app.providers.SocialProvider;
import com.brivivel.android.app.utils.FlowUtils;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.HashMap;
import java.util.Map;

import rx.Observable;
import rx.Subscription;
import rx.functions.Action0;
import rx.subjects.PublishSubject;

public abstract class BaseSocialContentAdapter extends BaseAdapter {

    protected final ReactiveDataFacade mReactiveDataFacade;
    protected final SocialProvider mSocialProvider;
    protected final ObjectMapper mObjectMapper;
    public final FlowUtils mFlowUtils;
    protected Context mContext;
    private final SocialAdapterContainer mSocialAdapterContainer;
    private String myAttendeeId;
    /**
     * A PublishSubject delivers only to subscribers present at emit time, so an update requested
     * before subscribing is not replayed.
     */
    private final PublishSubject updates = PublishSubject.create();
    /**
     * A plain HashMap shared by all row holders of this adapter. Holders pick their own keys, such
     * as the per-class "recent-" keys.
     */
    private final Map<String, Object> customStore = new HashMap<>();

    public BaseSocialContentAdapter(SocialProvider socialProvider,
                                    ObjectMapper objectMapper,
                                    SocialAdapterContainer socialAdapterContainer,
                                    ReactiveDataFacade reactiveDataFacade,
                                    FlowUtils flowUtils) {
        mSocialAdapterContainer = socialAdapterContainer;
        mReactiveDataFacade = reactiveDataFacade;
        mFlowUtils = flowUtils;
        // The context is the container's activity.
        mContext = socialAdapterContainer.getBaseActivity();
        mSocialProvider = socialProvider;
        mObjectMapper = objectMapper;
    }

    public Context getContext() {
        return mContext;
    }

    public Map<String, Object> getCustomStore() {
        return customStore;
    }

    protected void requestUpdate() {
        // Emits null because only the event matters, not a value.
        updates.onNext(null);
        notifyDataSetChanged();
    }

    public Observable getUpdatesRequests() {
        // asObservable hides the subject, so subscribers cannot emit requests themselves.
        return updates.asObservable();
    }

    public SocialAdapterContainer getSocialAdapterContainer() {
        return mSocialAdapterContainer;
    }

    public String getMyId() {
        return myAttendeeId;
    }

    public Subscription loginedAction(Action0 action) {
        // Delegates to FlowUtils with the container's activity and returns the Subscription it
        // creates.
        return mFlowUtils.loginedAction(action, getSocialAdapterContainer().getBaseActivity());
    }

    public void setMyAttendeeId(String myAttendeeId) {
        // TextUtils.equals treats two nulls as equal, so only an actual change of id triggers a
        // redraw.
        if(!TextUtils.equals(myAttendeeId, this.myAttendeeId)) {
            this.myAttendeeId = myAttendeeId;
            notifyDataSetChanged();
        }
    }

}
