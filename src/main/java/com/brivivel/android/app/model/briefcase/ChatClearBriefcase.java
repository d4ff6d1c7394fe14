/*
 * Records up to which message one conversation is cleared, keyed by the two badge ids.
 */
package com.brivivel.android.app.model.briefcase;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * A conversation cleared up to a message. JSON type "chatClear"; id "cc:&lt;my badge&gt;:&lt;other badge&gt;".
 */
public class ChatClearBriefcase extends Briefcase {
    public Attrs attrs;

    public ChatClearBriefcase() {
    }

    /**
     * The parameter order is other badge, message, my badge, unlike ChatReadBriefcase; for example
     * ("b2", "m9", "b1") gives id "cc:b1:b2" with version "m9".
     */
    public ChatClearBriefcase(String opponentBadgeId, String messageId, String myBadgeId) {
        super("chatClear", "cc:" + myBadgeId + ":" + opponentBadgeId, true);
        attrs = new Attrs();
        attrs.badge = opponentBadgeId;
        attrs.me = myBadgeId;
        attrs.version = messageId;
    }

    /**
     * The other badge of the conversation.
     */
    public String getBadgeId() {
        // Needs attrs to be set; a briefcase read from JSON without attrs makes this throw
        // NullPointerException.
        return attrs.badge;
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Attrs {
        public String badge;
        public String me;
        /** Messages up to this id are cleared. */
        public String version;
    }
}
