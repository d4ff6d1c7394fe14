// Stand-in for the app's back end (hub, social API, builder settings, RSS, Twitter, photo upload): the social JSON-RPC 2.0 API (POST /social).
package stubserver;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.Headers;
import stubserver.State.Account;
import stubserver.State.Attendee;
import stubserver.State.Badge;
import stubserver.State.Content;
import stubserver.State.Event;
import stubserver.State.Message;
import stubserver.State.Note;
import stubserver.State.Reply;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * One method per SocialProvider call, named like it, taking the Java arguments positionally.
 * Headers: X-Session (login token), X-Event-Id (current event), X-Api-Key, X-App-Id.
 * Paged calls take a cursor: the id to start from (newest first, inclusive; null = newest);
 * each page carries the id of the next older item as "cursor", or "0" on the last page.
 */
public class Social {

    static final int PAGE = 20;

    /** An error answer: {"code":..,"message":..}. */
    static class RpcError extends RuntimeException {
        final int code;

        RpcError(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    /** The caller: its account (null when logged out), its session token and current event. */
    static class Ctx {
        Account account;
        String session, eventId;
    }

    interface Method {
        Object call(Ctx c, JsonNode p);
    }

    private final State s;
    private final Map<String, Method> methods = new HashMap<>();

    Social(State state) {
        s = state;
        // accounts and profile
        methods.put("register", this::register);
        methods.put("login", this::login);
        methods.put("logout", (c, p) -> {
            s.sessions.remove(c.session);
            return "ok";
        });
        methods.put("myProfile", (c, p) -> profile(me(c)));
        methods.put("profileConnect", this::profileConnect);
        methods.put("profileDisconnect", (c, p) -> {
            if ("brivivel".equals(str(p, 0)) && me(c).email != null) {
                me(c).email = me(c).password = null;
            } else if (me(c).social.remove(str(p, 0)) == null) {
                throw new RpcError(404, "network not connected");
            }
            return "ok";
        });
        methods.put("profileSettings", (c, p) -> {
            me(c).settings.put(str(p, 0), str(p, 1));
            return "ok";
        });
        methods.put("profileForgotPassword", (c, p) -> {
            Account a = s.accountByEmail(str(p, 0));
            if (a == null || a.password == null) {
                throw new RpcError(404, "unknown email");
            }
            System.out.println("stub server: password reset code for " + a.email + " is " + s.newResetCode(a));
            return "ok";
        });
        methods.put("profileResetPassword", (c, p) -> {
            Account a = s.accountByEmail(str(p, 0));
            if (a == null || a.resetCode == null || !a.resetCode.equals(str(p, 1))) {
                throw new RpcError(403, "wrong reset code");
            }
            a.password = str(p, 2);
            a.resetCode = null;
            return "ok";
        });
        methods.put("registerGCM", (c, p) -> {
            me(c).gcmRegId = str(p, 0);
            return me(c).gcmRegId;
        });
        methods.put("briefcaseSave", (c, p) -> {
            JsonNode b = p.path(0);
            me(c).briefcases.put(b.path("id").asText(), b);
            return new String[]{b.path("id").asText()};
        });
        // badges
        methods.put("badgesList", (c, p) -> {
            ArrayNode items = State.array();
            for (Badge b : s.badges.values()) {
                if (b.accountId.equals(me(c).id)) {
                    items.add(badge(b));
                }
            }
            return items(items, null);
        });
        methods.put("badgeCreate", (c, p) -> {
            Badge b = new Badge();
            b.id = s.nextId();
            b.accountId = me(c).id;
            attrs(b, p, 0);
            s.badges.put(b.id, b);
            return new String[]{b.id, String.valueOf(b.rev)};
        });
        methods.put("badgeSave", (c, p) -> {
            Badge b = myBadge(c, str(p, 0));
            if (!String.valueOf(b.rev).equals(str(p, 1))) {
                throw new RpcError(409, "badge was changed meanwhile (rev " + b.rev + ")");
            }
            attrs(b, p, 2);
            b.rev++;
            s.touchBadge(b.id);
            return new String[]{b.id, String.valueOf(b.rev)};
        });
        methods.put("badgeSettings", (c, p) -> {
            Badge b = myBadge(c, str(p, 0));
            b.settings.put(str(p, 1), p.path(2).asBoolean());
            b.rev++;
            s.touchBadge(b.id);
            return "ok";
        });
        // events and check-ins
        methods.put("eventList", (c, p) -> {
            ArrayNode items = State.array();
            for (Event e : s.events.values()) {
                Attendee a = c.account == null ? null : s.attendeeOf(c.account.id, e.id);
                ObjectNode event = items.addObject();
                event.put("id", e.id);
                event.put("attended", a != null);
                event.set("attendee", a == null ? null : attendee(a));
                event.putObject("hidden").put("status", false);
            }
            return items(items, null);
        });
        methods.put("checkin", (c, p) -> {
            Event e = event(str(p, 0));
            if (e.card.path("ticketing").path("eventId").isTextual()) {
                throw new RpcError(403, "this event needs an Eventbrite ticket");
            }
            return checkin(c, e, str(p, 1));
        });
        methods.put("eventbriteCheckin", (c, p) -> {
            Event e = event(str(p, 4));
            order(e, str(p, 1), str(p, 2), str(p, 3));
            return checkin(c, e, str(p, 0));
        });
        methods.put("checkout", (c, p) -> {
            Attendee a = s.attendeeOf(me(c).id, event(str(p, 0)).id);
            if (a == null || !a.checkedIn) {
                throw new RpcError(404, "not checked in");
            }
            a.checkedIn = false;
            a.rev = s.nextRev();
            return "ok";
        });
        methods.put("eventbriteVerifyOrder", (c, p) -> order(event(str(p, 2)), str(p, 0), str(p, 1), null));
        methods.put("eventbriteVerifyBarcode", (c, p) -> order(event(str(p, 1)), null, null, str(p, 0)));
        // attendees
        methods.put("attendeeMe", (c, p) -> attendee(myAttendee(c)));
        methods.put("attendeeFetch", (c, p) -> attendee(attendeeById(str(p, 0))));
        methods.put("attendeeAll", (c, p) -> {
            String rev = str(p, 0);
            List<Attendee> found = new ArrayList<>();
            for (Attendee a : s.attendees.values()) {
                if (a.eventId.equals(currentEvent(c).id) && (rev == null || a.rev.compareTo(rev) > 0)) {
                    found.add(a);
                }
            }
            found.sort(Comparator.comparing(a -> a.rev));
            ArrayNode items = State.array();
            found.stream().limit(50).forEach(a -> items.add(attendee(a)));
            return items(items, null);
        });
        methods.put("recentAttendees", (c, p) -> {
            ArrayNode items = State.array();
            s.attendees.values().stream()
                    .filter(a -> a.checkedIn && a.eventId.equals(currentEvent(c).id))
                    .sorted(Comparator.comparingLong((Attendee a) -> a.checkedInAt).reversed())
                    .limit(10)
                    .forEach(a -> items.add(attendee(a)));
            return items(items, null);
        });
        methods.put("recentTweets", (c, p) -> {
            JsonNode feature = feature(c, "twitter");
            String query = feature == null ? null : feature.path("queries").path(0).path("query").asText(null);
            ArrayNode items = State.array();
            for (JsonNode t : query == null ? State.array() : query.startsWith("@")
                    ? Server.tweets(s, null, query.substring(1), 10, 0, Long.MAX_VALUE)
                    : Server.tweets(s, query, null, 10, 0, Long.MAX_VALUE)) {
                ObjectNode tweet = items.addObject();
                tweet.put("id", t.path("id_str").asText());
                tweet.put("text", t.path("text").asText());
                tweet.put("name", t.path("user").path("name").asText());
                tweet.put("screenName", t.path("user").path("screen_name").asText());
                tweet.put("profileImageUrl", t.path("user").path("profile_image_url").asText());
                tweet.put("createdAt", State.time(t.path("created_at")));
            }
            return items(items, null);
        });
        methods.put("recentNews", (c, p) -> {
            JsonNode feature = feature(c, "news");
            String url = feature == null ? null : feature.path("feeds").path(0).path("url").asText(null);
            JsonNode feed = url == null ? null : Server.rss(s, url, 5).path("responseData").path("feed");
            return items(feed == null ? State.array() : feed.path("entries"), null);
        });
        // timeline
        methods.put("timelineFetch", (c, p) -> page(timeline(c), str(p, 0)));
        methods.put("timelineCreatePost", (c, p) -> {
            Content post = create(c, "post");
            post.attrs.put("text", str(p, 0));
            return new String[]{post.id};
        });
        methods.put("timelineCreatePhoto", (c, p) -> {
            Content photo = create(c, "photo");
            photo.attrs.put("title", str(p, 0));
            photo.attrs.put("url", str(p, 1));
            return new String[]{photo.id};
        });
        methods.put("fetchTimelinePostThread", (c, p) -> details(c, content(str(p, 0), "post")));
        methods.put("fetchTimelinePhotoThread", (c, p) -> details(c, content(str(p, 0), "photo")));
        methods.put("like", (c, p) -> {
            Content item = content(str(p, 0), null);
            Attendee me = myAttendee(c);
            if (item.likes.putIfAbsent(me.id, System.currentTimeMillis()) == null) {
                s.notify(me.id, item, "like", System.currentTimeMillis());
            }
            return item.id;
        });
        methods.put("unlike", (c, p) -> {
            Content item = content(str(p, 0), null);
            item.likes.remove(myAttendee(c).id);
            return item.id;
        });
        methods.put("replyTo", (c, p) -> {
            Content item = content(str(p, 0), null);
            Reply r = new Reply();
            r.id = s.nextId();
            r.ownerId = myAttendee(c).id;
            r.text = str(p, 1);
            r.createdAt = System.currentTimeMillis();
            item.replies.add(r);
            s.notify(r.ownerId, item, "reply", r.createdAt);
            return new String[]{r.id};
        });
        methods.put("contentHide", (c, p) -> hide(c, str(p, 0), "owner"));
        methods.put("contentUnhide", (c, p) -> hide(c, str(p, 0), null));
        methods.put("contentMarkInappropriate", (c, p) -> {
            Content item = content(str(p, 0), null);
            item.reports.add(myAttendee(c).id);
            item.hiddenBy = "inappropriate";
            return item.id;
        });
        methods.put("vote", (c, p) -> {
            Content poll = content(str(p, 0), "quickPoll");
            int option = p.path(1).asInt(-1);
            if (option < 0 || option >= poll.options.size()) {
                throw new RpcError(400, "no such option");
            }
            Attendee me = myAttendee(c);
            poll.votes.put(me.id, option);
            poll.voteTimes.put(me.id, System.currentTimeMillis());
            return new String[]{poll.id, String.valueOf(option)};
        });
        methods.put("activityFetch", (c, p) -> {
            Attendee who = attendeeById(str(p, 1));
            Attendee viewer = viewer(c);
            List<ObjectNode> items = new ArrayList<>();
            for (Content item : s.contents.values()) {
                if (who.id.equals(item.ownerId)) {
                    items.add(item(item, viewer));
                }
            }
            for (Note n : s.notes) {
                if (who.id.equals(n.actorId)) {
                    items.add(story(n));
                }
            }
            return page(items, str(p, 0));
        });
        // chat and notifications
        methods.put("chatSend", (c, p) -> {
            Badge from = myBadge(c, str(p, 0));
            Badge to = s.badges.get(str(p, 1));
            if (to == null) {
                throw new RpcError(404, "unknown badge");
            }
            if (Boolean.parseBoolean(s.accounts.get(to.accountId).settings.get("disable_messaging"))) {
                throw new RpcError(403, "this attendee does not take messages");
            }
            Message m = new Message();
            m.id = s.nextId();
            m.fromBadgeId = from.id;
            m.toBadgeId = to.id;
            m.text = str(p, 2);
            m.createdAt = System.currentTimeMillis();
            s.messages.add(m);
            return new String[]{m.id};
        });
        methods.put("chatFetch", (c, p) -> {
            List<ObjectNode> items = new ArrayList<>();
            for (Message m : s.messages) {
                if (me(c).id.equals(s.badges.get(m.fromBadgeId).accountId) || me(c).id.equals(s.badges.get(m.toBadgeId).accountId)) {
                    items.add(message(m));
                }
            }
            return page(items, str(p, 0));
        });
        methods.put("notifyFetch", (c, p) -> {
            List<ObjectNode> items = new ArrayList<>();
            JsonNode cleared = c.eventId == null ? null : me(c).briefcases.get("nc:clear:" + c.eventId);
            String clearedUpTo = cleared == null || cleared.path("hidden").path("status").asBoolean() ? "" : cleared.path("attrs").path("version").asText("");
            for (Note n : s.notes) {
                if (n.id.compareTo(clearedUpTo) <= 0) {
                    continue;
                }
                boolean mine = n.accountId == null ? s.attendeeOf(me(c).id, n.eventId) != null : n.accountId.equals(me(c).id);
                if (mine && (c.eventId == null || c.eventId.equals(n.eventId))) {
                    items.add(story(n));
                }
            }
            // The app asks with a null cursor every time, so the whole list comes in one page.
            return page(items, str(p, 0), Integer.MAX_VALUE);
        });
    }

    /** Answers one JSON-RPC request. */
    JsonNode call(JsonNode rpc, Headers headers) {
        ObjectNode response = State.object();
        response.put("jsonrpc", "2.0");
        response.set("id", rpc.path("id"));
        String name = rpc.path("method").asText();
        try {
            Method method = methods.get(name);
            if (method == null) {
                throw new RpcError(-32601, "Method not found: " + name);
            }
            if (!s.apiKey.equals(headers.getFirst("X-Api-Key")) || !s.appId.equals(headers.getFirst("X-App-Id"))) {
                throw new RpcError(403, "bad api key or app id");
            }
            Object result;
            synchronized (s) {
                Ctx c = new Ctx();
                c.session = headers.getFirst("X-Session");
                c.account = c.session == null ? null : s.accounts.get(s.sessions.get(c.session));
                c.eventId = headers.getFirst("X-Event-Id");
                result = method.call(c, rpc.path("params"));
            }
            response.set("result", State.JSON.valueToTree(result));
        } catch (RpcError e) {
            response.putObject("error").put("code", e.code).put("message", e.getMessage());
        }
        return response;
    }

    // ---- accounts ----

    private Object register(Ctx c, JsonNode p) {
        String email = str(p, 0), password = str(p, 1);
        if (email == null || !email.contains("@") || password == null || password.isEmpty()) {
            throw new RpcError(400, "email and password are required");
        }
        if (s.accountByEmail(email) != null) {
            throw new RpcError(409, "email already registered");
        }
        Account a = newAccount();
        a.email = email;
        a.password = password;
        return loginResponse(a, "register");
    }

    /** login(email, password) or login(network, socialId); an unknown social id makes a new account. */
    private Object login(Ctx c, JsonNode p) {
        String first = str(p, 0), second = str(p, 1);
        if (first != null && first.contains("@")) {
            Account a = s.accountByEmail(first);
            if (a == null || a.password == null || !a.password.equals(second)) {
                throw new RpcError(401, "wrong email or password");
            }
            return loginResponse(a, "login");
        }
        for (Account a : s.accounts.values()) {
            if (second != null && second.equals(a.social.get(first))) {
                return loginResponse(a, "login");
            }
        }
        Account a = newAccount();
        a.social.put(first, second);
        return loginResponse(a, "register");
    }

    /** profileConnect(email, password) or profileConnect(network, socialId): links a login to the current account. */
    private Object profileConnect(Ctx c, JsonNode p) {
        Account me = me(c);
        String first = str(p, 0), second = str(p, 1);
        if (first != null && first.contains("@")) {
            Account other = s.accountByEmail(first);
            if (other != null && other != me) {
                throw new RpcError(409, "email already registered");
            }
            me.email = first;
            me.password = second;
        } else {
            for (Account a : s.accounts.values()) {
                if (a != me && second != null && second.equals(a.social.get(first))) {
                    throw new RpcError(409, "this account is linked to another profile");
                }
            }
            me.social.put(first, second);
        }
        return "ok";
    }

    private Account newAccount() {
        Account a = new Account();
        a.id = s.nextId();
        s.accounts.put(a.id, a);
        return a;
    }

    private ObjectNode loginResponse(Account a, String action) {
        ObjectNode r = State.object();
        r.put("session", s.newSession(a));
        r.put("action", action);
        return r;
    }

    private Account me(Ctx c) {
        if (c.account == null) {
            throw new RpcError(401, "not logged in");
        }
        return c.account;
    }

    // ---- badges, events, attendees ----

    private void attrs(Badge b, JsonNode p, int from) {
        String[] names = {"name", "icon", "company", "position", "objective"};
        for (int i = 0; i < names.length; i++) {
            b.attrs.put(names[i], str(p, from + i));
        }
    }

    private Badge myBadge(Ctx c, String id) {
        Badge b = s.badges.get(id);
        if (b == null || !b.accountId.equals(me(c).id)) {
            throw new RpcError(404, "no such badge of yours");
        }
        return b;
    }

    private Event event(String id) {
        Event e = id == null ? null : s.events.get(id);
        if (e == null) {
            throw new RpcError(404, "unknown event " + id);
        }
        return e;
    }

    /** The X-Event-Id event, or the only event of a single-event app. */
    private Event currentEvent(Ctx c) {
        if (c.eventId == null && s.events.size() == 1) {
            return s.events.values().iterator().next();
        }
        return event(c.eventId);
    }

    private JsonNode feature(Ctx c, String type) {
        for (JsonNode f : currentEvent(c).config.path("features")) {
            if (type.equals(f.path("type").asText())) {
                return f;
            }
        }
        return null;
    }

    private Object checkin(Ctx c, Event e, String badgeId) {
        Badge b = myBadge(c, badgeId);
        long now = System.currentTimeMillis();
        if ("date".equals(e.card.path("startCheckins").asText()) && now < State.time(e.card.path("startCheckinsDate"))) {
            throw new RpcError(403, "check-in has not started yet");
        }
        if ("date".equals(e.card.path("endCheckins").asText()) && now > State.time(e.card.path("endCheckinsDate"))) {
            throw new RpcError(403, "check-in has ended");
        }
        Attendee a = s.attendeeOf(b.accountId, e.id);
        if (a == null) {
            a = new Attendee();
            a.id = s.nextId();
            a.eventId = e.id;
            a.accountId = b.accountId;
            s.attendees.put(a.id, a);
        } else if (a.banned) {
            throw new RpcError(403, "banned from this event");
        }
        a.badgeId = b.id;
        a.checkedIn = true;
        a.checkedInAt = now;
        a.rev = s.nextRev();
        return new String[]{a.id, a.rev};
    }

    /** The Eventbrite ticket of this event matching email and order id, or the barcode. */
    private JsonNode order(Event e, String email, String orderId, String barcode) {
        for (JsonNode o : e.orders) {
            boolean byOrder = email != null && email.equalsIgnoreCase(o.path("email").asText()) && o.path("orderId").asText().equals(orderId);
            if (byOrder || (barcode != null && barcode.equals(o.path("barcode").asText()))) {
                return o;
            }
        }
        throw new RpcError(404, "no such Eventbrite order");
    }

    private Attendee attendeeById(String id) {
        Attendee a = id == null ? null : s.attendees.get(id);
        if (a == null) {
            throw new RpcError(404, "unknown attendee " + id);
        }
        return a;
    }

    private Attendee myAttendee(Ctx c) {
        Attendee a = s.attendeeOf(me(c).id, currentEvent(c).id);
        if (a == null || !a.checkedIn) {
            throw new RpcError(403, "not checked in to this event");
        }
        return a;
    }

    /** The caller's attendee in the current event, or null. */
    private Attendee viewer(Ctx c) {
        return c.account == null ? null : s.attendeeOf(c.account.id, currentEvent(c).id);
    }

    // ---- timeline ----

    private Content create(Ctx c, String type) {
        Content item = new Content();
        item.id = s.nextId();
        item.type = type;
        item.ownerId = myAttendee(c).id;
        item.eventId = currentEvent(c).id;
        item.createdAt = System.currentTimeMillis();
        s.contents.put(item.id, item);
        return item;
    }

    private Content content(String id, String type) {
        Content item = id == null ? null : s.contents.get(id);
        if (item == null || (type != null && !type.equals(item.type))) {
            throw new RpcError(404, "no such " + (type == null ? "content" : type) + " " + id);
        }
        return item;
    }

    private Object hide(Ctx c, String id, String by) {
        Content item = content(id, null);
        if (!myAttendee(c).id.equals(item.ownerId)) {
            throw new RpcError(403, "not your content");
        }
        item.hiddenBy = by;
        return item.id;
    }

    /** The event's posts, polls and photos; photos in a row by one owner form one group (id = newest photo's). */
    private List<ObjectNode> timeline(Ctx c) {
        Event e = currentEvent(c);
        Attendee viewer = viewer(c);
        List<ObjectNode> items = new ArrayList<>();
        ObjectNode group = null;
        String groupOwner = null;
        for (Content item : s.contents.values()) {
            if (!item.eventId.equals(e.id)) {
                continue;
            }
            if (!item.type.equals("photo")) {
                items.add(item(item, viewer));
                group = null;
            } else if (group != null && item.ownerId.equals(groupOwner)) {
                ((ArrayNode) group.path("entry")).insert(0, item(item, viewer));
                group.put("id", item.id);
            } else {
                group = State.object();
                group.put("type", "photoGroup");
                group.put("id", item.id);
                group.putArray("entry").add(item(item, viewer));
                groupOwner = item.ownerId;
                items.add(group);
            }
        }
        return items;
    }

    private ObjectNode item(Content item, Attendee viewer) {
        ObjectNode out = State.object();
        out.put("type", item.type);
        out.put("id", item.id);
        ObjectNode entry = out.putObject("entry");
        entry.put("id", item.id);
        entry.put("createdAt", item.createdAt);
        hidden(entry, item.hiddenBy);
        if (item.type.equals("quickPoll")) {
            entry.put("question", item.attrs.path("question").asText());
            ArrayNode options = entry.putArray("options");
            item.options.forEach(options::add);
            Integer voted = viewer == null ? null : item.votes.get(viewer.id);
            entry.put("voted", voted == null ? 0 : voted + 1);
            entry.put("votedAt", voted == null ? 0 : item.voteTimes.get(viewer.id));
            return out;
        }
        entry.put("type", item.type);
        entry.set("owner", attendee(s.attendees.get(item.ownerId)));
        entry.set("attrs", item.attrs);
        entry.put("likes", item.likes.size());
        entry.put("replies", item.replies.size());
        entry.put("isLiked", viewer != null && item.likes.containsKey(viewer.id));
        entry.put("isReplied", viewer != null && item.replies.stream().anyMatch(r -> r.ownerId.equals(viewer.id)));
        return out;
    }

    private ObjectNode details(Ctx c, Content item) {
        Attendee viewer = viewer(c);
        ObjectNode entry = (ObjectNode) item(item, viewer).path("entry");
        ArrayNode likes = entry.putArray("likes");
        item.likes.forEach((who, when) -> {
            ObjectNode like = likes.addObject();
            like.set("owner", attendee(s.attendees.get(who)));
            like.put("createdAt", when);
            hidden(like, null);
        });
        ArrayNode replies = entry.putArray("replies");
        for (Reply r : item.replies) {
            ObjectNode reply = replies.addObject();
            reply.put("id", r.id);
            reply.set("owner", attendee(s.attendees.get(r.ownerId)));
            reply.put("text", r.text);
            reply.put("createdAt", r.createdAt);
            hidden(reply, r.hiddenBy);
        }
        return entry;
    }

    private static void hidden(ObjectNode node, String by) {
        ObjectNode hidden = node.putObject("hidden");
        hidden.put("status", by != null);
        hidden.put("by", by);
    }

    // ---- notifications and chat ----

    /** A story (someone's like or reply) or, without an actor, an announcement. */
    private ObjectNode story(Note n) {
        ObjectNode out = State.object();
        out.put("type", n.actorId == null ? "announcement" : "story");
        out.put("id", n.id);
        out.put("event", n.eventId);
        out.put("createdAt", n.createdAt);
        ObjectNode entry = out.putObject("entry");
        if (n.actorId == null) {
            entry.put("text", n.text);
            return out;
        }
        entry.put("verb", n.verb);
        entry.set("actor", attendee(s.attendees.get(n.actorId)));
        Content target = s.contents.get(n.contentId);
        entry.set("target", item(target, null).path("entry"));
        entry.putObject("object").put("id", target.id);
        return out;
    }

    private ObjectNode message(Message m) {
        ObjectNode out = State.object();
        out.put("id", m.id);
        ObjectNode entry = out.putObject("entry");
        entry.set("fromBadge", badge(s.badges.get(m.fromBadgeId)));
        entry.set("toBadge", badge(s.badges.get(m.toBadgeId)));
        entry.put("text", m.text);
        entry.put("createdAt", m.createdAt);
        return out;
    }

    // ---- shapes ----

    private ObjectNode profile(Account a) {
        ObjectNode out = State.object();
        out.put("id", a.id);
        ObjectNode social = out.putObject("social");
        if (a.email != null) {
            social.put("brivivel", a.email);
        }
        social.setAll((ObjectNode) State.JSON.valueToTree(a.social));
        out.set("settings", State.JSON.valueToTree(a.settings));
        return out;
    }

    private ObjectNode badge(Badge b) {
        ObjectNode out = State.object();
        out.put("id", b.id);
        out.put("rev", String.valueOf(b.rev));
        out.set("attrs", b.attrs);
        out.set("settings", b.settings);
        return out;
    }

    private ObjectNode attendee(Attendee a) {
        ObjectNode out = State.object();
        out.put("id", a.id);
        out.put("rev", a.rev);
        out.put("checkedIn", a.checkedIn);
        out.put("banned", a.banned);
        out.set("badge", badge(s.badges.get(a.badgeId)));
        ObjectNode profile = out.putObject("profile");
        profile.put("id", a.accountId);
        profile.set("social", State.JSON.valueToTree(s.accounts.get(a.accountId).social));
        profile.set("settings", State.JSON.valueToTree(s.accounts.get(a.accountId).settings));
        return out;
    }

    private static ObjectNode items(JsonNode items, String cursor) {
        ObjectNode out = State.object();
        out.set("items", items);
        if (cursor != null) {
            out.put("cursor", cursor);
        }
        return out;
    }

    private static ObjectNode page(List<ObjectNode> all, String cursor) {
        return page(all, cursor, PAGE);
    }

    /** Items with id <= cursor, newest first, at most size; cursor of the next page or "0". */
    private static ObjectNode page(List<ObjectNode> all, String cursor, int size) {
        List<ObjectNode> sorted = new ArrayList<>(all);
        sorted.sort((a, b) -> b.path("id").asText().compareTo(a.path("id").asText()));
        ArrayNode items = State.array();
        String next = "0";
        for (ObjectNode item : sorted) {
            if (cursor != null && item.path("id").asText().compareTo(cursor) > 0) {
                continue;
            }
            if (items.size() == size) {
                next = item.path("id").asText();
                break;
            }
            items.add(item);
        }
        return items(items, next);
    }

    private static String str(JsonNode p, int i) {
        JsonNode v = p.path(i);
        return v.isMissingNode() || v.isNull() ? null : v.asText();
    }
}
