// Stand-in for AndroidSocialNetworks' SocialNetworkException (unchecked).
package com.androidsocialnetworks.lib;

public class SocialNetworkException extends RuntimeException {
    public SocialNetworkException(String message) {
        super(message);
    }
}
