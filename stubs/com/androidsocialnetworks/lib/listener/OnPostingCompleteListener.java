// Stand-in for AndroidSocialNetworks' OnPostingCompleteListener.
package com.androidsocialnetworks.lib.listener;

import com.androidsocialnetworks.lib.listener.base.SocialNetworkListener;

public interface OnPostingCompleteListener extends SocialNetworkListener {
    void onPostSuccessfully(int socialNetworkID);
}
