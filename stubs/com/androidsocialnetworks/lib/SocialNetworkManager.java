// Stand-in for AndroidSocialNetworks' SocialNetworkManager: a headless support fragment holding the stand-in networks; no keys are used.
package com.androidsocialnetworks.lib;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class SocialNetworkManager extends Fragment {

    private static final int TWITTER = 1;
    private static final int LINKEDIN = 2;
    private static final int GOOGLE_PLUS = 3;
    private static final int FACEBOOK = 4;

    public interface OnInitializationCompleteListener {
        void onSocialNetworkManagerInitialized();
    }

    private static final String PARAM_NETWORK_IDS = "SocialNetworkManager.PARAM_NETWORK_IDS";
    private static final String[] NAMES = {null, "twitter", "linkedin", "google", "facebook"};

    private Map<Integer, SocialNetwork> mSocialNetworks;
    private OnInitializationCompleteListener mOnInitializationCompleteListener;
    private boolean mCreated;

    public SocialNetworkManager() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mCreated = true;
        if (mOnInitializationCompleteListener != null) {
            mOnInitializationCompleteListener.onSocialNetworkManagerInitialized();
        }
    }

    /**
     * The library calls the listener from onCreate. A manager that is already created (found
     * again by its tag) calls it at once, so every screen that shares it gets its callback.
     */
    public void setOnInitializationCompleteListener(OnInitializationCompleteListener listener) {
        mOnInitializationCompleteListener = listener;
        if (mCreated && listener != null) {
            listener.onSocialNetworkManagerInitialized();
        }
    }

    public SocialNetwork getSocialNetwork(int id) {
        SocialNetwork network = networks().get(id);
        if (network == null) {
            throw new SocialNetworkException("Social network with id = " + id + " not found");
        }
        return network;
    }

    public List<SocialNetwork> getInitializedSocialNetworks() {
        return new ArrayList<>(networks().values());
    }

    public SocialNetwork getTwitterSocialNetwork() {
        return getSocialNetwork(TWITTER);
    }

    public SocialNetwork getLinkedInSocialNetwork() {
        return getSocialNetwork(LINKEDIN);
    }

    public SocialNetwork getGooglePlusSocialNetwork() {
        return getSocialNetwork(GOOGLE_PLUS);
    }

    public SocialNetwork getFacebookSocialNetwork() {
        return getSocialNetwork(FACEBOOK);
    }

    /** The networks are rebuilt from the arguments, so a manager restored by the system has them too. */
    private Map<Integer, SocialNetwork> networks() {
        if (mSocialNetworks == null) {
            mSocialNetworks = new LinkedHashMap<>();
            for (int id : getArguments().getIntArray(PARAM_NETWORK_IDS)) {
                mSocialNetworks.put(id, new SocialNetwork(id, NAMES[id]));
            }
        }
        return mSocialNetworks;
    }

    public static class Builder {
        private final List<Integer> mIds = new ArrayList<>();

        private Builder() {
        }

        public static Builder from(Context context) {
            return new Builder();
        }

        public Builder twitter(String consumerKey, String consumerSecret) {
            return add(TWITTER);
        }

        public Builder linkedIn(String consumerKey, String consumerSecret, String permissions) {
            return add(LINKEDIN);
        }

        public Builder googlePlus() {
            return add(GOOGLE_PLUS);
        }

        public Builder facebook() {
            return add(FACEBOOK);
        }

        public SocialNetworkManager build() {
            int[] ids = new int[mIds.size()];
            for (int i = 0; i < ids.length; i++) {
                ids[i] = mIds.get(i);
            }
            Bundle args = new Bundle();
            args.putIntArray(PARAM_NETWORK_IDS, ids);
            SocialNetworkManager manager = new SocialNetworkManager();
            manager.setArguments(args);
            return manager;
        }

        private Builder add(int id) {
            mIds.add(id);
            return this;
        }
    }
}
