// Stand-in for AndroidSocialNetworks' SocialPerson: the public fields the app reads.
package com.androidsocialnetworks.lib;

public class SocialPerson {
    public String id;
    public String name;
    public String nickname;
    public String avatarURL;
    public String profileURL;

    @Override
    public String toString() {
        return "SocialPerson{id='" + id + "', name='" + name + "'}";
    }
}
