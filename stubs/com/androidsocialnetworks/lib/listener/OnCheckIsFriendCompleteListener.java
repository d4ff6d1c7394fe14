// Stand-in for AndroidSocialNetworks' OnCheckIsFriendCompleteListener.
package com.androidsocialnetworks.lib.listener;

import com.androidsocialnetworks.lib.listener.base.SocialNetworkListener;

public interface OnCheckIsFriendCompleteListener extends SocialNetworkListener {
    void onCheckIsFriendComplete(int socialNetworkID, String userID, boolean isFriend);
}
