/*
 * Records the last read message of a conversation, one per pair of badges, because the id depends
 * only on the two badges.
 */
package com.brivivel.android.app.model.briefcase;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * The last message read in a conversation. JSON type "chatRead"; id "cr:&lt;my badge&gt;:&lt;other badge&gt;".
 */
public class ChatReadBriefcase extends Briefcase {
    public Attrs attrs;

    public ChatReadBriefcase() {
    }

    /**
     * For ("m5", "b2", "b1") the id is "cr:b1:b2", so a later read in the same conversation
     * replaces this briefcase with a new value for last.
     */
    public ChatReadBriefcase(String messageId, String opponentBadgeId, String myBadgeId) {
        super("chatRead", "cr:" + myBadgeId + ":" + opponentBadgeId, true);
        attrs = new Attrs();
        attrs.last = messageId;
        attrs.badge = opponentBadgeId;
        attrs.me = myBadgeId;
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Attrs {
        /** The other badge of the conversation. */
        public String badge;
        public String me;
        /** The id of the last message read. */
        public String last;
    }
}
