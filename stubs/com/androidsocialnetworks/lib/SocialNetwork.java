// Stand-in for AndroidSocialNetworks' SocialNetwork: plain sign-in; login completes at once, the current person comes from the system properties asne.person.id / .name / .nickname / .profileURL / .avatarURL (defaults below), posts and friend requests complete and are kept in memory.
package com.androidsocialnetworks.lib;

import com.androidsocialnetworks.lib.listener.OnCheckIsFriendCompleteListener;
import com.androidsocialnetworks.lib.listener.OnLoginCompleteListener;
import com.androidsocialnetworks.lib.listener.OnPostingCompleteListener;
import com.androidsocialnetworks.lib.listener.OnRequestAddFriendCompleteListener;
import com.androidsocialnetworks.lib.listener.OnRequestRemoveFriendCompleteListener;
import com.androidsocialnetworks.lib.listener.OnRequestSocialPersonCompleteListener;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Network ids as in the library: 1 Twitter, 2 LinkedIn, 3 Google+, 4 Facebook. Connection state,
 * friends and posts are kept per network id for the life of the process (the library keeps its
 * tokens across screens too).
 */
public class SocialNetwork {

    private static final Set<Integer> sConnected = new HashSet<>();
    private static final Map<Integer, Set<String>> sFriends = new HashMap<>();
    private static final Map<Integer, List<String>> sPosts = new HashMap<>();

    private final int mId;
    private final String mName;
    private OnLoginCompleteListener mOnLoginCompleteListener;
    private OnRequestSocialPersonCompleteListener mOnRequestCurrentPersonCompleteListener;

    SocialNetwork(int id, String name) {
        mId = id;
        mName = name;
    }

    public int getID() {
        return mId;
    }

    public boolean isConnected() {
        synchronized (sConnected) {
            return sConnected.contains(mId);
        }
    }

    public void setOnLoginCompleteListener(OnLoginCompleteListener listener) {
        mOnLoginCompleteListener = listener;
    }

    public void setOnRequestCurrentPersonCompleteListener(OnRequestSocialPersonCompleteListener listener) {
        mOnRequestCurrentPersonCompleteListener = listener;
    }

    public void requestLogin() {
        requestLogin(mOnLoginCompleteListener);
    }

    public void requestLogin(OnLoginCompleteListener listener) {
        synchronized (sConnected) {
            sConnected.add(mId);
        }
        if (listener != null) {
            // The listener runs on the caller's thread before requestLogin returns, with no
            // sign-in screen; the library's networks run their own sign-in flow and report success
            // later.
            listener.onLoginSuccess(mId);
        }
    }

    public void logout() {
        synchronized (sConnected) {
            sConnected.remove(mId);
        }
    }

    public void requestCurrentPerson() {
        requestCurrentPerson(mOnRequestCurrentPersonCompleteListener);
    }

    public void requestCurrentPerson(OnRequestSocialPersonCompleteListener listener) {
        if (listener != null) {
            listener.onRequestSocialPersonSuccess(mId, currentPerson());
        }
    }

    public void requestPostMessage(String message, OnPostingCompleteListener listener) {
        posts().add(message);
        listener.onPostSuccessfully(mId);
    }

    public void requestPostPhoto(File photo, String message, OnPostingCompleteListener listener) {
        posts().add(message + " [photo " + photo.getName() + "]");
        listener.onPostSuccessfully(mId);
    }

    public void requestAddFriend(String userId, OnRequestAddFriendCompleteListener listener) {
        friends().add(userId);
        listener.onRequestAddFriendComplete(mId, userId);
    }

    public void requestRemoveFriend(String userId, OnRequestRemoveFriendCompleteListener listener) {
        friends().remove(userId);
        listener.onRequestRemoveFriendComplete(mId, userId);
    }

    public void requestCheckIsFriend(String userId, OnCheckIsFriendCompleteListener listener) {
        listener.onCheckIsFriendComplete(mId, userId, friends().contains(userId));
    }

    public void cancelCheckIsFriendRequest() {
        // requests complete at once, so nothing is ever pending
    }

    /** Stand-in only: what was posted to this network, oldest first. */
    public List<String> getPosts() {
        return Collections.unmodifiableList(posts());
    }

    private SocialPerson currentPerson() {
        SocialPerson person = new SocialPerson();
        person.id = System.getProperty("asne.person.id", mName + "-user-1");
        person.name = System.getProperty("asne.person.name", "Test User");
        person.nickname = System.getProperty("asne.person.nickname", "testuser");
        person.profileURL = System.getProperty("asne.person.profileURL",
                "http://localhost/" + mName + "/testuser");
        person.avatarURL = System.getProperty("asne.person.avatarURL",
                System.getProperty("brivivel.server", "http://localhost:8765") + "/photos/avatar.jpg");
        return person;
    }

    private Set<String> friends() {
        synchronized (sFriends) {
            Set<String> friends = sFriends.get(mId);
            if (friends == null) {
                friends = Collections.synchronizedSet(new HashSet<>());
                sFriends.put(mId, friends);
            }
            return friends;
        }
    }

    private List<String> posts() {
        synchronized (sPosts) {
            List<String> posts = sPosts.get(mId);
            if (posts == null) {
                posts = Collections.synchronizedList(new ArrayList<>());
                sPosts.put(mId, posts);
            }
            return posts;
        }
    }

    @Override
    public String toString() {
        return mName;
    }
}
