/*
 * Stand-in server: the community API (the server the app's community screens talk to can't be
 * had). A small working server that keeps users, tokens, creations, likes, comments, follows, tags,
 * activities, users' devices and reports in memory, seeded from stubs/server/data/community.json, and answers from them.
 * Paths are those CommunityFragment's URL builders write; every answer is {"success":...}; paging
 * is page (from 1) and per_page (20 by default); each user's "server" is this server's base URL.
 */
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Keeps a community service's users, creations, likes, comments, follows, reports, devices and
 * activities in memory, seeding users, follows and tagged creations from community.json in the
 * folder named by the standin.data property (a read failure stops construction with
 * IllegalStateException). Every handler synchronizes on the one instance, so the maps, the single
 * nextId counter (shared by users, creations, comments and activities) and the clock, which moves
 * a fixed start time forward one minute per now() call, change one request at a time. token turns
 * a password or a once-only refresh token into fresh UUID access and refresh tokens. api maps the
 * bearer token to a user and lets answer build the reply: null gives 401 without a user and 404
 * with one, the _fail marker gives success false, the _sent marker means the bytes are already
 * sent, and anything else gets success true. page slices newest-first lists by page and per_page
 * and turns each item into its JSON form.
 */
class CommunityRoutes {

    static class User {
        int id;
        String username, password, name, email, created;
        byte[] image;
        final Set<Integer> following = new LinkedHashSet<>();
        final Set<String> devices = new LinkedHashSet<>();
    }

    static class Creation {
        int id, userId, refilterId;
        String title, link, effname, app, ext, originalUrl, created;
        boolean allowRefilter = true;
        final List<Integer> likes = new ArrayList<>();
        final List<JsonObject> comments = new ArrayList<>();
        final List<String> tags = new ArrayList<>();
        final Set<Integer> reports = new LinkedHashSet<>();
    }

    static class Activity {
        int id, ownerId, recipientId, recipientOwnerId, trackableId;
        String trackableType, recipientType, key, created;
    }

    final StandInServer s;
    final Map<Integer, User> users = new LinkedHashMap<>();
    final Map<Integer, Creation> creations = new LinkedHashMap<>();
    final List<Activity> activities = new ArrayList<>();
    final Map<String, Integer> accessTokens = new LinkedHashMap<>();
    final Map<String, Integer> refreshTokens = new LinkedHashMap<>();
    int nextId = 1;
    int clock = 0;

    static void register(StandInServer s) {
        CommunityRoutes c = new CommunityRoutes(s);
        s.route("/oauth/token", c::token);
        s.route("/api/v1/", c::api);
        s.route("/featured/creations", c::featured);
        s.route("/community/images/", ex -> ex.send(200, "image/png", CatalogueRoutes.image(ex.path, "png")));
    }

    CommunityRoutes(StandInServer s) {
        this.s = s;
        try {
            JsonObject seed = JsonParser.parseString(Files.readString(
                    Path.of(System.getProperty("standin.data", "stubs/server/data"), "community.json"))).getAsJsonObject();
            for (JsonElement e : seed.getAsJsonArray("users")) {
                JsonObject o = e.getAsJsonObject();
                addUser(o.get("username").getAsString(), o.get("password").getAsString(), o.get("name").getAsString(),
                        o.get("email").getAsString());
            }
            for (JsonElement e : seed.getAsJsonArray("follows")) {
                userNamed(e.getAsJsonArray().get(0).getAsString()).following.add(userNamed(e.getAsJsonArray().get(1).getAsString()).id);
            }
            for (JsonElement e : seed.getAsJsonArray("creations")) {
                JsonObject o = e.getAsJsonObject();
                Creation c = addCreation(userNamed(o.get("user").getAsString()).id, o.get("title").getAsString(), null, "jpg", 0);
                c.effname = o.get("effname").getAsString();
                for (JsonElement t : o.getAsJsonArray("tags")) c.tags.add(t.getAsString());
            }
        } catch (IOException e) {
            throw new IllegalStateException("community seed", e);
        }
    }

    User addUser(String username, String password, String name, String email) {
        User u = new User();
        u.id = nextId++;
        u.username = username;
        u.password = password;
        u.name = name;
        u.email = email;
        u.created = now();
        users.put(u.id, u);
        return u;
    }

    Creation addCreation(int userId, String title, String link, String ext, int refilterId) {
        Creation c = new Creation();
        c.id = nextId++;
        c.userId = userId;
        c.title = title;
        c.link = link;
        c.ext = ext;
        c.app = "zalrotix";
        c.refilterId = refilterId;
        c.created = now();
        creations.put(c.id, c);
        return c;
    }

    User userNamed(String name) {
        for (User u : users.values()) if (u.username.equals(name)) return u;
        return null;
    }

    String now() {
        return LocalDateTime.of(2026, 1, 1, 0, 0).plusMinutes(clock++).format(DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss"));
    }

    void activity(int owner, String trackableType, int trackableId, String recipientType, int recipientId, int recipientOwner, String key) {
        Activity a = new Activity();
        a.id = nextId++;
        a.ownerId = owner;
        a.trackableType = trackableType;
        a.trackableId = trackableId;
        a.recipientType = recipientType;
        a.recipientId = recipientId;
        a.recipientOwnerId = recipientOwner;
        a.key = key;
        a.created = now();
        activities.add(a);
    }

    // ===== JSON

    JsonObject user(User u, User me) {
        JsonObject o = new JsonObject();
        o.addProperty("id", u.id);
        o.addProperty("email", u.email);
        o.addProperty("created_at", u.created);
        o.addProperty("updated_at", u.created);
        o.addProperty("username", u.username);
        o.addProperty("name", u.name);
        o.addProperty("image", u.image == null ? "None" : s.baseUrl() + "/api/v1/users/" + u.id + "/image");
        int followers = 0;
        for (User v : users.values()) if (v.following.contains(u.id)) followers++;
        o.addProperty("follower_count", followers);
        o.addProperty("following_count", u.following.size());
        int count = 0;
        for (Creation c : creations.values()) if (c.userId == u.id) count++;
        o.addProperty("creation_count", count);
        o.addProperty("following", me != null && me.following.contains(u.id));
        for (String n : new String[]{"email", "comment", "like", "follow"}) o.addProperty(n + "_notification_enabled", true);
        o.addProperty("server", s.baseUrl());
        o.addProperty("login_type", "password");
        return o;
    }

    JsonObject liker(User u) {
        JsonObject o = new JsonObject();
        o.addProperty("id", u.id);
        o.addProperty("username", u.username);
        o.addProperty("name", u.name);
        o.addProperty("image", u.image == null ? "None" : s.baseUrl() + "/api/v1/users/" + u.id + "/image");
        return o;
    }

    JsonObject image(String url) {
        JsonObject o = new JsonObject();
        o.addProperty("url", url);
        return o;
    }

    JsonObject creation(Creation c, User me) {
        JsonObject o = new JsonObject();
        User owner = users.get(c.userId);
        String img = s.baseUrl() + "/community/images/" + c.id + ".png";
        o.addProperty("id", c.id);
        o.addProperty("title", c.title);
        o.addProperty("author", owner.username);
        o.addProperty("link", c.link != null ? c.link : img);
        o.addProperty("app", c.app);
        o.addProperty("created_at", c.created);
        o.addProperty("updated_at", c.created);
        o.addProperty("ext", c.ext);
        o.addProperty("user_id", c.userId);
        o.addProperty("effname", c.effname);
        o.addProperty("refilter_id", c.refilterId);
        o.addProperty("original_url", c.originalUrl != null ? c.originalUrl : "(null)");
        List<Creation> refilters = refiltersOf(c.id);
        o.addProperty("refilter_count", refilters.size());
        o.addProperty("allow_refilter", c.allowRefilter);
        o.add("user", user(owner, me));
        JsonObject t = new JsonObject();
        for (String size : new String[]{"original", "lg", "md", "sm"}) t.add(size, image(c.link != null ? c.link : img));
        JsonArray ref = new JsonArray();
        for (Creation r : refilters) ref.add(image(s.baseUrl() + "/community/images/" + r.id + ".png"));
        t.add("refilters", ref);
        if (c.refilterId > 0) t.add("refilter_original", image(s.baseUrl() + "/community/images/" + c.refilterId + ".png"));
        o.add("thumbnails", t);
        o.addProperty("like_count", c.likes.size());
        o.addProperty("comment_count", c.comments.size());
        o.addProperty("has_liked", me != null && c.likes.contains(me.id));
        JsonArray likes = new JsonArray();
        for (int id : c.likes) likes.add(liker(users.get(id)));
        o.add("likes", likes);
        JsonArray comments = new JsonArray();
        for (JsonObject cm : c.comments.subList(Math.max(0, c.comments.size() - 5), c.comments.size())) comments.add(cm);
        o.add("comments", comments);
        JsonArray tags = new JsonArray();
        for (String tag : c.tags) tags.add(tag);
        o.add("tags", tags);
        return o;
    }

    List<Creation> refiltersOf(int id) {
        List<Creation> out = new ArrayList<>();
        for (Creation c : creations.values()) if (c.refilterId == id) out.add(c);
        return out;
    }

    JsonObject activity(Activity a, User me) {
        JsonObject o = new JsonObject();
        o.addProperty("id", a.id);
        o.addProperty("trackable_id", a.trackableId);
        o.addProperty("trackable_type", a.trackableType);
        o.addProperty("owner_id", a.ownerId);
        o.addProperty("owner_type", "User");
        o.addProperty("recipient_id", a.recipientId);
        o.addProperty("recipient_type", a.recipientType);
        o.addProperty("recipient_owner_id", a.recipientOwnerId);
        o.addProperty("key", a.key);
        o.addProperty("created_at", a.created);
        o.addProperty("updated_at", a.created);
        Creation rc = creations.get(a.recipientId);
        JsonElement trackable;
        switch (a.trackableType) {
            case "Creation": trackable = creations.containsKey(a.trackableId) ? creation(creations.get(a.trackableId), me) : null; break;
            case "Like": trackable = liker(users.get(a.ownerId)); break;
            case "Comment": trackable = findComment(rc, a.trackableId); break;
            default: trackable = new JsonObject();
        }
        o.add("trackable", trackable);
        o.add("owner", user(users.get(a.ownerId), me));
        o.add("recipient", a.recipientType.equals("User") ? user(users.get(a.recipientId), me) : rc == null ? null : creation(rc, me));
        return o;
    }

    JsonObject findComment(Creation c, int id) {
        if (c != null) for (JsonObject cm : c.comments) if (cm.get("id").getAsInt() == id) return cm;
        return null;
    }

    // ===== Requests

    void token(StandInServer.Exchange ex) throws IOException {
        synchronized (this) {
            Map<String, String> f = fields(ex);
            User u = null;
            if ("password".equals(f.get("grant_type"))) {
                User named = userNamed(String.valueOf(f.get("username")));
                if (named != null && named.password.equals(f.get("password"))) u = named;
            } else if ("refresh_token".equals(f.get("grant_type"))) {
                Integer id = refreshTokens.remove(f.get("refresh_token"));
                if (id != null) u = users.get(id);
            }
            if (u == null) {
                ex.send(401, "application/json", "{\"success\":false,\"error\":\"invalid_grant\"}");
                return;
            }
            String access = UUID.randomUUID().toString(), refresh = UUID.randomUUID().toString();
            accessTokens.put(access, u.id);
            refreshTokens.put(refresh, u.id);
            ex.json("{\"access_token\":\"" + access + "\",\"token_type\":\"bearer\",\"expires_in\":7200,\"refresh_token\":\""
                    + refresh + "\",\"created_at\":" + (System.currentTimeMillis() / 1000) + "}");
        }
    }

    void featured(StandInServer.Exchange ex) throws IOException {
        synchronized (this) {
            JsonObject o = page(ex, new ArrayList<>(newestFirst(creations.values())), null, "creations");
            ex.json(o.toString());
        }
    }

    void api(StandInServer.Exchange ex) throws IOException {
        synchronized (this) {
            String auth = ex.header("Authorization");
            User me = auth != null && auth.startsWith("Bearer ") ? users.get(accessTokens.get(auth.substring(7))) : null;
            String[] p = ex.path.substring("/api/v1/".length()).split("/");
            String m = ex.method();
            JsonObject out = answer(ex, p, m, me);
            if (out == null) {
                ex.send(me == null ? 401 : 404, "application/json", "{\"success\":false}");
            } else if (out.has("_fail")) {
                ex.json("{\"success\":false}");
            } else if (out.has("_sent")) {
                return;
            } else {
                out.addProperty("success", true);
                ex.json(out.toString());
            }
        }
    }

    JsonObject answer(StandInServer.Exchange ex, String[] p, String m, User me) throws IOException {
        JsonObject o = new JsonObject();
        switch (p[0]) {
            case "me":
                if (me == null) return null;
                if (p.length == 1) { o.add("profile", user(me, me)); return o; }
                switch (p[1]) {
                    case "creations": return page(ex, creationsOf(me.id), me, "creations");
                    case "feed": {
                        List<Creation> l = new ArrayList<>();
                        for (Creation c : newestFirst(creations.values())) if (me.following.contains(c.userId)) l.add(c);
                        return page(ex, l, me, "creations");
                    }
                    case "update": {
                        Map<String, Object> f = multipart(ex);
                        if (f.get("user[name]") != null) me.name = (String) f.get("user[name]");
                        if (f.get("user[email]") != null) me.email = (String) f.get("user[email]");
                        if (f.get("user[image]") instanceof byte[]) me.image = (byte[]) f.get("user[image]");
                        return o;
                    }
                    case "password": {
                        Map<String, Object> f = multipart(ex);
                        Object pw = f.get("user[password]");
                        if (!me.password.equals(f.get("user[current_password]")) || pw == null
                                || !pw.equals(f.get("user[password_confirmation]"))) return fail();
                        me.password = (String) pw;
                        return o;
                    }
                    case "devices": {
                        // add (POST notif_id), remove (devices/remove); each answer lists the user's devices
                        if (!m.equals("GET")) {
                            Object id = multipart(ex).get("notif_id");
                            if (id == null) return fail();
                            if (p.length > 2 && p[2].equals("remove")) me.devices.remove(id); else me.devices.add((String) id);
                        }
                        JsonArray d = new JsonArray();
                        for (String id : me.devices) d.add(id);
                        o.add("devices", d);
                        return o;
                    }
                    default: return null;
                }
            case "users": {
                User u = users.get(Integer.parseInt(p[1]));
                if (u == null) return null;
                if (p.length == 2) { o.add("profile", user(u, me)); return o; }
                switch (p[2]) {
                    case "creations": return page(ex, creationsOf(u.id), me, "creations");
                    case "image": if (u.image == null) return null; ex.send(200, "image/png", u.image); o.addProperty("_sent", true); return o;
                    case "followings": {
                        List<User> l = new ArrayList<>();
                        for (int id : u.following) l.add(users.get(id));
                        return page(ex, l, me, "users");
                    }
                    case "followers": {
                        List<User> l = new ArrayList<>();
                        for (User v : users.values()) if (v.following.contains(u.id)) l.add(v);
                        return page(ex, l, me, "users");
                    }
                    case "follow": {
                        if (me == null || me.id == u.id) return null;
                        if (m.equals("DELETE")) {
                            me.following.remove(u.id);
                            o.addProperty("action", "unfollow");
                        } else {
                            if (me.following.add(u.id)) activity(me.id, "Follower", me.id, "User", u.id, u.id, "user.follow");
                            o.addProperty("action", "follow");
                        }
                        return o;
                    }
                    default: return null;
                }
            }
            case "creations": {
                if (p.length == 1) {
                    if (m.equals("POST")) {
                        if (me == null) return null;
                        Map<String, Object> f = multipart(ex);
                        if (f.get("creation[link]") == null) return fail();
                        Creation c = addCreation(me.id, (String) f.get("creation[title]"), (String) f.get("creation[link]"), "jpg",
                                Integer.parseInt(String.valueOf(f.getOrDefault("creation[refilter_id]", "0"))));
                        c.effname = (String) f.get("creation[effid]");
                        c.originalUrl = (String) f.get("creation[original_url]");
                        c.allowRefilter = !"false".equals(f.get("creation[allow_refilter]"));
                        if (c.app != null && f.get("creation[app]") != null) c.app = (String) f.get("creation[app]");
                        for (String w : String.valueOf(c.title).split("\\s+")) if (w.startsWith("#") && w.length() > 1) c.tags.add(w.substring(1).toLowerCase(Locale.US));
                        if (c.refilterId > 0 && creations.containsKey(c.refilterId))
                            activity(me.id, "Creation", c.id, "Creation", c.refilterId, creations.get(c.refilterId).userId, "creation.refilter");
                        else
                            activity(me.id, "Creation", c.id, "Creation", c.id, me.id, "creation.create");
                        o.addProperty("id", c.id);
                        return o;
                    }
                    return page(ex, newestFirst(creations.values()), me, "creations");
                }
                Creation c = creations.get(Integer.parseInt(p[1]));
                if (c == null) return null;
                if (p.length == 2) {
                    if (m.equals("DELETE")) {
                        if (me == null || me.id != c.userId) return null;
                        creations.remove(c.id);
                        return o;
                    }
                    o.add("creation", creation(c, me));
                    return o;
                }
                switch (p[2]) {
                    case "refilters": return page(ex, refiltersOf(c.id), me, "creations");
                    case "report": {
                        // a POST reports the creation; each answer lists who reported it
                        if (me == null) return null;
                        if (m.equals("POST")) c.reports.add(me.id);
                        JsonArray r = new JsonArray();
                        for (int id : c.reports) r.add(id);
                        o.add("reports", r);
                        return o;
                    }
                    case "update": {
                        if (me == null || me.id != c.userId) return null;
                        Object allow = multipart(ex).get("creation[allow_refilter]");
                        if (allow != null) c.allowRefilter = Boolean.parseBoolean((String) allow);
                        return o;
                    }
                    case "likes": {
                        if (m.equals("GET")) {
                            List<User> l = new ArrayList<>();
                            for (int id : c.likes) l.add(users.get(id));
                            return page(ex, l, me, "likes");
                        }
                        if (me == null) return null;
                        if (m.equals("DELETE")) {
                            c.likes.remove(Integer.valueOf(me.id));
                            o.addProperty("action", "unlike");
                        } else {
                            if (!c.likes.contains(me.id)) {
                                c.likes.add(me.id);
                                activity(me.id, "Like", me.id, "Creation", c.id, c.userId, "like.create");
                            }
                            o.addProperty("action", "like");
                        }
                        return o;
                    }
                    case "comments": {
                        if (m.equals("GET")) return page(ex, c.comments, me, "comments");
                        if (me == null) return null;
                        Object text = multipart(ex).get("text");
                        if (!(text instanceof String) || ((String) text).isEmpty()) return fail();
                        JsonObject cm = new JsonObject();
                        cm.addProperty("id", nextId++);
                        cm.addProperty("text", (String) text);
                        cm.addProperty("creation_id", c.id);
                        cm.addProperty("user_id", me.id);
                        String t = now();
                        cm.addProperty("created_at", t);
                        cm.addProperty("updated_at", t);
                        JsonObject cu = liker(me);
                        cu.addProperty("created_at", me.created);
                        cu.addProperty("updated_at", me.created);
                        cm.add("user", cu);
                        c.comments.add(cm);
                        activity(me.id, "Comment", cm.get("id").getAsInt(), "Creation", c.id, c.userId, "comment.create");
                        return o;
                    }
                    default: return null;
                }
            }
            case "tags": {
                List<Creation> l = new ArrayList<>();
                for (Creation c : newestFirst(creations.values())) if (c.tags.contains(p[1].toLowerCase(Locale.US))) l.add(c);
                return page(ex, l, me, "creations");
            }
            case "search": {
                String q = p.length > 2 ? p[2].toLowerCase(Locale.US) : "";
                if (p[1].equals("users")) {
                    List<User> l = new ArrayList<>();
                    for (User u : users.values()) if (!q.isEmpty() && u.username.toLowerCase(Locale.US).contains(q)) l.add(u);
                    return page(ex, l, me, "users");
                }
                Set<String> tags = new LinkedHashSet<>();
                for (Creation c : creations.values()) for (String t : c.tags) if (!q.isEmpty() && t.contains(q)) tags.add(t);
                List<JsonObject> l = new ArrayList<>();
                for (String t : tags) {
                    JsonObject to = new JsonObject();
                    to.addProperty("tag", t);
                    l.add(to);
                }
                return page(ex, l, me, "tags");
            }
            case "activities": {
                if (me == null) return null;
                boolean followed = p.length > 1 && p[1].equals("following");
                List<Activity> l = new ArrayList<>();
                for (Activity a : activities) {
                    boolean mine = a.ownerId != me.id && (a.recipientOwnerId == me.id || (a.trackableType.equals("Follower") && a.recipientId == me.id));
                    if (followed ? me.following.contains(a.ownerId) : mine) l.add(a);
                }
                Collections.reverse(l);
                return page(ex, l, me, "activities");
            }
            case "analytics": return o;
            default: return null;
        }
    }

    List<Creation> creationsOf(int userId) {
        List<Creation> l = new ArrayList<>();
        for (Creation c : newestFirst(creations.values())) if (c.userId == userId) l.add(c);
        return l;
    }

    static List<Creation> newestFirst(java.util.Collection<Creation> all) {
        List<Creation> l = new ArrayList<>(all);
        Collections.reverse(l);
        return l;
    }

    static JsonObject fail() {
        JsonObject o = new JsonObject();
        o.addProperty("_fail", true);
        return o;
    }

    /** One page of items (page from 1, per_page 20 by default) as a JSON array under key. */
    JsonObject page(StandInServer.Exchange ex, List<?> items, User me, String key) {
        int page = Math.max(1, parse(ex.query.get("page"), 1));
        int size = Math.max(1, parse(ex.query.get("per_page"), 20));
        JsonArray arr = new JsonArray();
        for (int i = (page - 1) * size; i < Math.min(items.size(), page * size); i++) {
            Object it = items.get(i);
            if (it instanceof Creation) arr.add(creation((Creation) it, me));
            else if (it instanceof User) arr.add(key.equals("likes") ? liker((User) it) : user((User) it, me));
            else if (it instanceof Activity) arr.add(activity((Activity) it, me));
            else arr.add((JsonObject) it);
        }
        JsonObject o = new JsonObject();
        o.add(key, arr);
        return o;
    }

    static int parse(String s, int def) {
        try {
            return s == null ? def : Integer.parseInt(s);
        } catch (NumberFormatException e) {
            return def;
        }
    }

    /** The fields of a form, url-encoded or multipart (a part with a filename is kept as bytes). */
    static Map<String, Object> multipart(StandInServer.Exchange ex) throws IOException {
        Map<String, Object> out = new LinkedHashMap<>();
        String type = ex.header("Content-Type");
        if (type == null || !type.contains("multipart/")) {
            out.putAll(ex.form());
            return out;
        }
        Map<String, String> fields = new LinkedHashMap<>();
        Map<String, byte[]> files = new LinkedHashMap<>();
        RenderRoutes.parseMultipart(type, ex.body(), fields, files);
        out.putAll(fields);
        out.putAll(files);
        return out;
    }

    static Map<String, String> fields(StandInServer.Exchange ex) throws IOException {
        Map<String, String> out = new LinkedHashMap<>();
        for (Map.Entry<String, Object> e : multipart(ex).entrySet()) out.put(e.getKey(), String.valueOf(e.getValue()));
        return out;
    }
}
