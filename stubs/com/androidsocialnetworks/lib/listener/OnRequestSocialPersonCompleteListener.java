// Stand-in for AndroidSocialNetworks' OnRequestSocialPersonCompleteListener.
package com.androidsocialnetworks.lib.listener;

import com.androidsocialnetworks.lib.SocialPerson;
import com.androidsocialnetworks.lib.listener.base.SocialNetworkListener;

public interface OnRequestSocialPersonCompleteListener extends SocialNetworkListener {
    void onRequestSocialPersonSuccess(int socialNetworkID, SocialPerson socialPerson);
}
