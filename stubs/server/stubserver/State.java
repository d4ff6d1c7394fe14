// Stand-in for the app's back end (hub, social API, builder settings, RSS, Twitter, photo upload): in-memory state seeded from a JSON file.
package stubserver;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.File;
import java.io.IOException;
import java.security.SecureRandom;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;

/**
 * Everything the server knows. Stream ids (content, replies, messages, notifications) and
 * attendee revisions come from counters written with 10 digits, so that they sort as strings the
 * way the app's ItemStreamer and attendee loader compare them.
 */
public class State {

    public static final ObjectMapper JSON = new ObjectMapper();

    public static class Account {
        public String id, email, password, resetCode, gcmRegId;
        public final Map<String, String> social = new LinkedHashMap<>();
        public final Map<String, String> settings = new LinkedHashMap<>();
        public final Map<String, JsonNode> briefcases = new LinkedHashMap<>();
    }

    public static class Badge {
        public String id, accountId;
        public int rev = 1;
        public ObjectNode attrs = JSON.createObjectNode();
        public ObjectNode settings = JSON.createObjectNode();
    }

    public static class Event {
        public String id, version;
        public int cardVersion = 1;
        public JsonNode config, card;
        public final List<JsonNode> orders = new ArrayList<>();
    }

    public static class Attendee {
        public String id, eventId, accountId, badgeId, rev;
        public boolean checkedIn, banned;
        public long checkedInAt;
    }

    public static class Reply {
        public String id, ownerId, text, hiddenBy;
        public long createdAt;
    }

    public static class Content {
        public String id, eventId, type, ownerId, hiddenBy;
        public long createdAt;
        public ObjectNode attrs = JSON.createObjectNode();
        public final Map<String, Long> likes = new LinkedHashMap<>();
        public final List<Reply> replies = new ArrayList<>();
        public final Set<String> reports = new LinkedHashSet<>();
        public final List<String> options = new ArrayList<>();
        public final Map<String, Integer> votes = new LinkedHashMap<>();
        public final Map<String, Long> voteTimes = new HashMap<>();
    }

    public static class Message {
        public String id, fromBadgeId, toBadgeId, text;
        public long createdAt;
    }

    /** A story about someone's like or reply for the content's owner; without an actor, an announcement for the event. */
    public static class Note {
        public String id, accountId, eventId, verb, actorId, contentId, text;
        public long createdAt;
    }

    public String apiKey, appId;
    public JsonNode appConfig, socialSettings, commonSettings, tweets;
    public String appVersion;
    public final Map<String, JsonNode> feeds = new LinkedHashMap<>();
    public final Map<String, Event> events = new LinkedHashMap<>();
    public final Map<String, Account> accounts = new LinkedHashMap<>();
    public final Map<String, String> sessions = new HashMap<>();
    public final Map<String, Badge> badges = new LinkedHashMap<>();
    public final Map<String, Attendee> attendees = new LinkedHashMap<>();
    public final Map<String, Content> contents = new LinkedHashMap<>();
    public final List<Message> messages = new ArrayList<>();
    public final List<Note> notes = new ArrayList<>();
    public final List<JsonNode> demoRequests = new ArrayList<>();
    public final Map<String, byte[]> photos = new LinkedHashMap<>();

    private long seq, revSeq;
    private final SecureRandom random = new SecureRandom();

    public synchronized String nextId() {
        return String.format("%010d", ++seq);
    }

    public synchronized String nextRev() {
        return String.format("%010d", ++revSeq);
    }

    public synchronized String newSession(Account account) {
        String token = UUID.randomUUID().toString();
        sessions.put(token, account.id);
        return token;
    }

    public synchronized String newResetCode(Account account) {
        account.resetCode = String.format("%06d", random.nextInt(1000000));
        return account.resetCode;
    }

    /** The reset code the server made for this email (for tests), or null. */
    public synchronized String getResetCode(String email) {
        Account a = accountByEmail(email);
        return a == null ? null : a.resetCode;
    }

    public synchronized List<JsonNode> getDemoRequests() {
        return new ArrayList<>(demoRequests);
    }

    public Account accountByEmail(String email) {
        for (Account a : accounts.values()) {
            if (a.email != null && a.email.equalsIgnoreCase(email)) {
                return a;
            }
        }
        return null;
    }

    public Attendee attendeeOf(String accountId, String eventId) {
        for (Attendee a : attendees.values()) {
            if (a.accountId.equals(accountId) && a.eventId.equals(eventId)) {
                return a;
            }
        }
        return null;
    }

    /** Tells the owner of the content about another attendee's like or reply. */
    public void notify(String actorId, Content item, String verb, long time) {
        Attendee owner = attendees.get(item.ownerId);
        if (owner == null || owner.id.equals(actorId)) {
            return;
        }
        Note n = new Note();
        n.id = nextId();
        n.accountId = owner.accountId;
        n.eventId = item.eventId;
        n.verb = verb;
        n.actorId = actorId;
        n.contentId = item.id;
        n.createdAt = time;
        notes.add(n);
    }

    /** A new announcement for everyone checked in to the event; returns its id. */
    public synchronized String announce(String eventId, String text) {
        Note n = new Note();
        n.id = nextId();
        n.eventId = eventId;
        n.text = text;
        n.createdAt = System.currentTimeMillis();
        notes.add(n);
        return n.id;
    }

    /** Gives every attendee wearing this badge a new revision, so attendee-list loads see it. */
    public void touchBadge(String badgeId) {
        for (Attendee a : attendees.values()) {
            if (badgeId.equals(a.badgeId)) {
                a.rev = nextRev();
            }
        }
    }

    // ---- seed ----

    public static State load(File seedFile) throws IOException {
        return new State().seed(JSON.readTree(seedFile));
    }

    private State seed(JsonNode s) {
        apiKey = s.path("apiKey").asText();
        appId = s.path("appId").asText();
        appVersion = s.path("app").path("version").asText("1");
        appConfig = millis(s.path("app").path("config"));
        socialSettings = s.path("socialSettings");
        commonSettings = s.path("commonSettings");
        tweets = s.path("tweets");
        s.path("feeds").fields().forEachRemaining(f -> feeds.put(f.getKey(), f.getValue()));

        for (JsonNode e : s.path("events")) {
            Event ev = new Event();
            ev.id = e.path("id").asText();
            ev.version = e.path("version").asText("1");
            ev.cardVersion = e.path("cardVersion").asInt(1);
            ev.card = millis(e.path("card"));
            ev.config = millis(e.path("config"));
            if (!ev.config.has("card")) {
                ((ObjectNode) ev.config).set("card", ev.card);
            }
            e.path("orders").forEach(ev.orders::add);
            events.put(ev.id, ev);
        }

        for (JsonNode a : s.path("accounts")) {
            Account acc = new Account();
            acc.id = a.path("id").asText();
            acc.email = text(a, "email");
            acc.password = text(a, "password");
            a.path("social").fields().forEachRemaining(f -> acc.social.put(f.getKey(), f.getValue().asText()));
            a.path("settings").fields().forEachRemaining(f -> acc.settings.put(f.getKey(), f.getValue().asText()));
            accounts.put(acc.id, acc);
            for (JsonNode b : a.path("badges")) {
                Badge badge = new Badge();
                badge.id = b.path("id").asText();
                badge.accountId = acc.id;
                badge.attrs = (ObjectNode) b.path("attrs");
                if (b.has("settings")) {
                    badge.settings = (ObjectNode) b.path("settings");
                }
                badges.put(badge.id, badge);
            }
        }

        for (JsonNode a : s.path("attendees")) {
            Attendee at = new Attendee();
            at.id = a.path("id").asText();
            at.eventId = a.path("event").asText();
            at.badgeId = a.path("badge").asText();
            at.accountId = badges.get(at.badgeId).accountId;
            at.checkedIn = a.path("checkedIn").asBoolean(true);
            at.banned = a.path("banned").asBoolean(false);
            at.checkedInAt = time(a.path("checkedInAt"));
            at.rev = nextRev();
            attendees.put(at.id, at);
        }

        // Content gets its ids in time order, oldest first, so the newest has the highest id.
        List<JsonNode> timeline = new ArrayList<>();
        s.path("timeline").forEach(timeline::add);
        timeline.sort(Comparator.comparingLong(n -> time(n.path("createdAt"))));
        for (JsonNode t : timeline) {
            Content c = new Content();
            c.id = nextId();
            c.eventId = t.path("event").asText();
            c.type = t.path("type").asText();
            c.ownerId = text(t, "owner");
            c.createdAt = time(t.path("createdAt"));
            if (t.has("attrs")) {
                c.attrs = (ObjectNode) t.path("attrs");
            }
            c.hiddenBy = text(t, "hiddenBy");
            t.path("options").forEach(o -> c.options.add(o.asText()));
            t.path("votes").fields().forEachRemaining(f -> {
                c.votes.put(f.getKey(), f.getValue().asInt());
                c.voteTimes.put(f.getKey(), c.createdAt);
            });
            t.path("likes").forEach(l -> c.likes.put(l.asText(), c.createdAt + 60000));
            contents.put(c.id, c);
        }
        // Replies get ids after all content, in their own time order.
        List<Object[]> replies = new ArrayList<>();
        int i = 0;
        for (Content c : contents.values()) {
            for (JsonNode r : timeline.get(i++).path("replies")) {
                replies.add(new Object[]{c, r});
            }
        }
        replies.sort(Comparator.comparingLong(o -> time(((JsonNode) o[1]).path("createdAt"))));
        for (Object[] o : replies) {
            JsonNode r = (JsonNode) o[1];
            Reply reply = new Reply();
            reply.id = nextId();
            reply.ownerId = text(r, "owner");
            reply.text = text(r, "text");
            reply.createdAt = time(r.path("createdAt"));
            ((Content) o[0]).replies.add(reply);
        }

        List<Object[]> actions = new ArrayList<>();
        for (Content c : contents.values()) {
            c.likes.forEach((who, when) -> actions.add(new Object[]{c, who, "like", when}));
            c.replies.forEach(r -> actions.add(new Object[]{c, r.ownerId, "reply", r.createdAt}));
        }
        actions.sort(Comparator.comparingLong(o -> (Long) o[3]));
        actions.forEach(o -> notify((String) o[1], (Content) o[0], (String) o[2], (Long) o[3]));

        List<JsonNode> chat = new ArrayList<>();
        s.path("messages").forEach(chat::add);
        chat.sort(Comparator.comparingLong(n -> time(n.path("createdAt"))));
        for (JsonNode m : chat) {
            Message msg = new Message();
            msg.id = nextId();
            msg.fromBadgeId = text(m, "from");
            msg.toBadgeId = text(m, "to");
            msg.text = text(m, "text");
            msg.createdAt = time(m.path("createdAt"));
            messages.add(msg);
        }

        // Announcements: notifications without an actor, for everyone checked in to the event.
        for (JsonNode a : s.path("announcements")) {
            Note n = new Note();
            n.id = nextId();
            n.eventId = a.path("event").asText();
            n.text = text(a, "text");
            n.createdAt = time(a.path("createdAt"));
            notes.add(n);
        }
        return this;
    }

    private static String text(JsonNode n, String field) {
        JsonNode v = n.get(field);
        return v == null || v.isNull() ? null : v.asText();
    }

    private static final String[] DATE_FORMATS = {"yyyy-MM-dd'T'HH:mm:ss.SSSZ", "yyyy-MM-dd'T'HH:mm:ssX", "yyyy-MM-dd",
            "EEE MMM dd HH:mm:ss Z yyyy"};

    /** Millis from a number or an ISO-8601 text; 0 when absent. */
    public static long time(JsonNode n) {
        if (n == null || n.isMissingNode() || n.isNull()) {
            return 0;
        }
        if (n.isNumber()) {
            return n.asLong();
        }
        for (String f : DATE_FORMATS) {
            try {
                SimpleDateFormat df = new SimpleDateFormat(f, Locale.US);
                df.setTimeZone(TimeZone.getTimeZone("UTC"));
                return df.parse(n.asText()).getTime();
            } catch (ParseException ignored) {
            }
        }
        throw new IllegalArgumentException("bad date: " + n);
    }

    /** The tree with every ISO-8601 date text ("2015-06-01T09:00:00Z") turned into epoch millis, as the app's models read dates. */
    static JsonNode millis(JsonNode node) {
        if (node.isObject()) {
            node.fields().forEachRemaining(f -> ((ObjectNode) node).set(f.getKey(), millis(f.getValue())));
        } else if (node.isArray()) {
            for (int i = 0; i < node.size(); i++) {
                ((ArrayNode) node).set(i, millis(node.get(i)));
            }
        } else if (node.isTextual() && node.asText().matches("\\d{4}-\\d\\d-\\d\\dT\\d\\d:\\d\\d:\\d\\dZ")) {
            return JSON.getNodeFactory().numberNode(time(node));
        }
        return node;
    }

    public static ArrayNode array() {
        return JSON.createArrayNode();
    }

    public static ObjectNode object() {
        return JSON.createObjectNode();
    }
}
