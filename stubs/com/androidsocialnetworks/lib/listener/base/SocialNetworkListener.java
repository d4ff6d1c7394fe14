// Stand-in for AndroidSocialNetworks' base listener: the error callback every request listener has.
package com.androidsocialnetworks.lib.listener.base;

public interface SocialNetworkListener {
    void onError(int socialNetworkID, String requestID, String errorMessage, Object data);
}
