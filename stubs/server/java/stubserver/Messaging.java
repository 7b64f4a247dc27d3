// Stand-in for the app's messaging server: concierge users and their chat messages, the concierge's state, the app
// requests (request forms) and the push registrations, all kept in memory.
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.LongPredicate;

class Messaging {
    private static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS").withZone(ZoneOffset.UTC);

    private static class User {
        int id, entityId;
        String name, code, device;
    }

    private static class Sent {
        final int userId;
        final long time;
        final JsonObject json;

        Sent(int userId, long time, JsonObject json) {
            this.userId = userId;
            this.time = time;
            this.json = json;
        }
    }

    private final Content content;
    private final List<User> users = new ArrayList<>();
    private final List<Sent> messages = new ArrayList<>();
    private final List<String> requests = new ArrayList<>(), pushRegistrations = new ArrayList<>();
    private JsonObject state;
    private User lastUser;
    private long lastTime;

    Messaging(Content content) {
        this.content = content;
        state = content.concierge.getAsJsonObject("conciergeServiceState").deepCopy();
    }

    /** One user per device and entity: registering again renames it and keeps its id. */
    synchronized JsonObject register(Map<String, String> q) {
        String device = String.valueOf(q.get("deviceidentifier"));
        int entityId = entityId(q);
        User user = null;
        for (User u : users) if (u.device.equals(device) && u.entityId == entityId) user = u;
        if (user == null) {
            user = new User();
            user.id = users.size() + 1;
            user.device = device;
            user.entityId = entityId;
            users.add(user);
        }
        user.name = text(q.get("username"));
        user.code = text(q.get("usercode"));
        lastUser = user;
        JsonObject answer = new JsonObject();
        answer.addProperty("id", user.id);
        answer.addProperty("userName", user.name);
        answer.addProperty("userCode", user.code);
        return answer;
    }

    synchronized JsonObject send(Map<String, String> q) {
        String text = q.get("message");
        if (text == null || text.isEmpty()) throw new StubServer.Fail(400, "no message");
        int userId = Content.intOr(q.get("messaginguserid"), 0);
        User user = user(userId);
        return add(userId, text, true, user != null ? user.name : null, user != null ? user.entityId : entityId(q), q.get("deviceidentifier"));
    }

    /** The concierge's answer to a user (userId <= 0: the last one registered). */
    synchronized JsonObject reply(int userId, String text) {
        User user = userId > 0 ? user(userId) : lastUser;
        if (user == null) throw new StubServer.Fail(404, "no user " + userId);
        return add(user.id, text, false, content.concierge.get("name").getAsString(), user.entityId, user.device);
    }

    /** Messages strictly after lastmessagedate. */
    synchronized JsonObject newer(Map<String, String> q) {
        long since = time(q.get("lastmessagedate"), Long.MIN_VALUE);
        return messages(q, t -> t > since);
    }

    /** Messages up to lastmessagedate. */
    synchronized JsonObject older(Map<String, String> q) {
        long before = time(q.get("lastmessagedate"), Long.MAX_VALUE);
        return messages(q, t -> t <= before);
    }

    synchronized JsonObject state(boolean blocked, String message) {
        state = new JsonObject();
        state.addProperty("userInputBlocked", blocked);
        state.addProperty("message", message);
        return state.deepCopy();
    }

    synchronized JsonElement request(String body) {
        requests.add(body);
        try {
            return JsonParser.parseString(body).getAsJsonObject();
        } catch (Exception e) {
            return new JsonObject();
        }
    }

    synchronized JsonObject pushRegistration(Map<String, String> q) {
        pushRegistrations.add(StubServer.GSON.toJson(q));
        return new JsonObject();
    }

    synchronized List<String> requests() {
        return new ArrayList<>(requests);
    }

    synchronized List<String> pushRegistrations() {
        return new ArrayList<>(pushRegistrations);
    }

    private JsonObject messages(Map<String, String> q, LongPredicate when) {
        int userId = Content.intOr(q.get("messaginguserid"), 0);
        JsonArray list = new JsonArray();
        for (Sent m : messages) if (m.userId == userId && when.test(m.time)) list.add(m.json.deepCopy());
        JsonObject answer = new JsonObject();
        answer.add("messages", list);
        answer.add("conciergeServiceState", state.deepCopy());
        return answer;
    }

    private JsonObject add(int userId, String text, boolean fromUser, String userName, int entityId, String device) {
        long time = Math.max(System.currentTimeMillis(), lastTime + 1); // dates strictly increase
        lastTime = time;
        JsonObject m = new JsonObject();
        m.addProperty("id", messages.size() + 1);
        m.addProperty("message", text);
        m.addProperty("messageState", 0);
        m.addProperty("messageUserId", userId);
        m.addProperty("messageUserName", userName);
        m.addProperty("messageType", 0);
        m.addProperty("messagingUserState", 0);
        m.addProperty("deviceIdentifier", device);
        m.addProperty("entityId", entityId);
        m.addProperty("isFromUser", fromUser);
        m.addProperty("messageDate", DATE.format(Instant.ofEpochMilli(time)));
        m.addProperty("hasClarice", false);
        messages.add(new Sent(userId, time, m));
        return m.deepCopy();
    }

    private User user(int id) {
        for (User u : users) if (u.id == id) return u;
        return null;
    }

    /** The entity of the asking application, else the hospitalityid sent. */
    private int entityId(Map<String, String> q) {
        int id = content.entityIdOfApp(q.get("applicationid"));
        return id > 0 ? id : Content.intOr(q.get("hospitalityid"), 0);
    }

    private static String text(String s) {
        return s == null || "null".equals(s) ? "" : s;
    }

    private static long time(String s, long fallback) {
        try {
            return Instant.from(DATE.parse(s)).toEpochMilli();
        } catch (Exception e) {
            return fallback;
        }
    }
}
