// Stands for the site's API (oauth.reddit.com, www.reddit.com) and the other outside HTTP
// services the app calls: the in-memory data of the local replacement server, loaded from
// seed.json beside this file.
package localserver;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Users, subreddits, posts, comments, messages, multireddits and media, with the per-user state
 * (subscriptions, votes, saved, hidden, read mail). Seed times are ages ("age_hours") counted
 * back from the moment the data is loaded.
 */
class SiteData {

    static class User {
        String name;
        String id;
        long created;
        boolean gold;
        boolean over18;
        Set<String> subscriptions = new LinkedHashSet<>();
        Set<String> saved = new LinkedHashSet<>();
        Set<String> hidden = new LinkedHashSet<>();
        Set<String> visited = new LinkedHashSet<>();
        Set<String> friends = new LinkedHashSet<>();
        Set<String> read = new HashSet<>();
        Map<String, Integer> votes = new HashMap<>();
        Map<String, Multi> multis = new LinkedHashMap<>();
        JSONArray trophies = new JSONArray();
    }

    static class Subreddit {
        String name;
        String id;
        String title;
        String description;
        String publicDescription;
        String bannerImg;
        String headerImg;
        boolean over18;
        long created;
        long baseSubscribers;
        JSONArray rules = new JSONArray();
        JSONArray flairs = new JSONArray();
    }

    static class Post {
        String id;
        String subreddit;
        String author;
        String title;
        String selftext;
        String url;
        String flair;
        String shareCode;
        String videoId;
        String suggestedSort;
        JSONObject media;
        JSONObject mediaMetadata;
        JSONObject galleryData;
        String crosspostOf;
        boolean self;
        boolean over18;
        boolean spoiler;
        boolean sendReplies = true;
        boolean locked;
        boolean stickied;
        boolean deleted;
        int ups;
        int downs;
        long created;
        Set<String> reports = new LinkedHashSet<>();
    }

    static class Comment {
        String id;
        String linkId;
        String parent;
        String author;
        String body;
        int ups;
        int downs;
        long created;
        boolean edited;
        boolean deleted;
    }

    static class Message {
        String id;
        String author;
        String dest;
        String subject;
        String body;
        String parent;
        String firstMessage;
        long created;
    }

    static class Multi {
        String owner;
        String name;
        String displayName;
        String visibility = "private";
        List<String> subreddits = new ArrayList<>();
        long created;
    }

    final long now = System.currentTimeMillis() / 1000;
    private long nextId = 50000;

    final Map<String, User> users = new LinkedHashMap<>();
    final Map<String, Subreddit> subreddits = new LinkedHashMap<>();
    final Map<String, Post> posts = new LinkedHashMap<>();
    final Map<String, Comment> comments = new LinkedHashMap<>();
    final Map<String, Message> messages = new LinkedHashMap<>();
    final Map<String, JSONObject> redgifs = new HashMap<>();
    final Map<String, JSONObject> gfycats = new HashMap<>();
    final Map<String, JSONObject> streamables = new HashMap<>();
    final Map<String, byte[]> images = new HashMap<>();

    String newId() {
        return Long.toString(nextId++, 36);
    }

    User user(String name) {
        return name == null ? null : users.get(name.toLowerCase());
    }

    Subreddit subreddit(String name) {
        return name == null ? null : subreddits.get(name.toLowerCase());
    }

    /**
     * The subscriber count is the seeded base plus one for each local user whose subscriptions
     * hold the lowercased name, recounted on every call, so it moves as soon as a local user
     * subscribes or unsubscribes. For example, a base of 100 with two subscribed users gives 102.
     */
    long subscribers(Subreddit sr) {
        long count = sr.baseSubscribers;
        for (User u : users.values()) {
            if (u.subscriptions.contains(sr.name.toLowerCase())) {
                count++;
            }
        }
        return count;
    }

    /**
     * Karma here is a live sum of ups minus downs over the user's posts or comments held in this
     * data, so it changes the moment a vote lands. Reddit keeps karma as its own figure, which
     * does not simply track this sum.
     */
    int karma(String user, boolean ofPosts) {
        int karma = 0;
        if (ofPosts) {
            for (Post p : posts.values()) {
                if (user.equalsIgnoreCase(p.author)) {
                    karma += p.ups - p.downs;
                }
            }
        } else {
            for (Comment c : comments.values()) {
                if (user.equalsIgnoreCase(c.author)) {
                    karma += c.ups - c.downs;
                }
            }
        }
        return karma;
    }

    /**
     * Sets the user's vote on a post or comment (1, 0, -1) and moves its counts.
     */
    void vote(User user, String fullname, int dir) {
        // The direction is not checked against 1, 0 and -1, unlike the Reddit API, which rejects
        // any other value. A dir of 2 here still takes back the old vote and is then stored as the
        // user's vote. A fullname that matches no post or comment returns without any change or
        // error.
        Integer old = user.votes.get(fullname);
        int before = old == null ? 0 : old;
        int[] counts = new int[2];
        Post p = fullname.startsWith("t3_") ? posts.get(fullname.substring(3)) : null;
        Comment c = fullname.startsWith("t1_") ? comments.get(fullname.substring(3)) : null;
        if (p == null && c == null) {
            return;
        }
        counts[0] = p != null ? p.ups : c.ups;
        counts[1] = p != null ? p.downs : c.downs;
        if (before == 1) counts[0]--;
        if (before == -1) counts[1]--;
        if (dir == 1) counts[0]++;
        if (dir == -1) counts[1]++;
        if (p != null) {
            p.ups = counts[0];
            p.downs = counts[1];
        } else {
            c.ups = counts[0];
            c.downs = counts[1];
        }
        if (dir == 0) {
            user.votes.remove(fullname);
        } else {
            user.votes.put(fullname, dir);
        }
    }

    // ---------------------------------------------------------------------------------------
    // Seed
    // ---------------------------------------------------------------------------------------

    static SiteData load() throws Exception {
        JSONObject seed;
        InputStream in = SiteData.class.getResourceAsStream("seed.json");
        if (in == null) {
            File file = new File("stubs/server/localserver/seed.json");
            in = Files.newInputStream(file.toPath());
        }
        try (Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
            seed = (JSONObject) new JSONParser().parse(reader);
        }
        SiteData data = new SiteData();
        data.read(seed);
        return data;
    }

    private long age(JSONObject o) {
        Object hours = o.get("age_hours");
        return now - (long) ((hours instanceof Number ? ((Number) hours).doubleValue() : 0) * 3600);
    }

    private static String str(JSONObject o, String key, String fallback) {
        Object v = o.get(key);
        return v != null ? v.toString() : fallback;
    }

    private static boolean bool(JSONObject o, String key) {
        return Boolean.TRUE.equals(o.get(key));
    }

    private static int num(JSONObject o, String key) {
        Object v = o.get(key);
        return v instanceof Number ? ((Number) v).intValue() : 0;
    }

    private static List<String> strings(JSONObject o, String key) {
        List<String> list = new ArrayList<>();
        Object v = o.get(key);
        if (v instanceof JSONArray) {
            for (Object s : (JSONArray) v) {
                list.add(s.toString());
            }
        }
        return list;
    }

    private static List<JSONObject> objects(JSONObject o, String key) {
        List<JSONObject> list = new ArrayList<>();
        Object v = o.get(key);
        if (v instanceof JSONArray) {
            for (Object item : (JSONArray) v) {
                list.add((JSONObject) item);
            }
        }
        return list;
    }

    private void read(JSONObject seed) {
        for (JSONObject o : objects(seed, "subreddits")) {
            Subreddit sr = new Subreddit();
            sr.name = str(o, "name", null);
            sr.id = newId();
            sr.title = str(o, "title", sr.name);
            sr.description = str(o, "description", "");
            sr.publicDescription = str(o, "public_description", "");
            sr.bannerImg = str(o, "banner_img", "");
            sr.headerImg = str(o, "header_img", "");
            sr.over18 = bool(o, "over18");
            sr.created = age(o);
            sr.baseSubscribers = num(o, "subscribers");
            if (o.get("rules") instanceof JSONArray) sr.rules = (JSONArray) o.get("rules");
            if (o.get("flairs") instanceof JSONArray) sr.flairs = (JSONArray) o.get("flairs");
            subreddits.put(sr.name.toLowerCase(), sr);
        }
        for (JSONObject o : objects(seed, "users")) {
            User u = new User();
            u.name = str(o, "name", null);
            u.id = newId();
            u.created = age(o);
            u.gold = bool(o, "gold");
            u.over18 = bool(o, "over18");
            for (String s : strings(o, "subscriptions")) {
                u.subscriptions.add(s.toLowerCase());
            }
            u.friends.addAll(strings(o, "friends"));
            if (o.get("trophies") instanceof JSONArray) u.trophies = (JSONArray) o.get("trophies");
            users.put(u.name.toLowerCase(), u);
        }
        for (JSONObject o : objects(seed, "multireddits")) {
            Multi m = new Multi();
            m.owner = str(o, "owner", null);
            m.name = str(o, "name", null);
            m.displayName = str(o, "display_name", m.name);
            m.visibility = str(o, "visibility", "private");
            m.subreddits.addAll(strings(o, "subreddits"));
            m.created = age(o);
            user(m.owner).multis.put(m.name.toLowerCase(), m);
        }
        // seed ids are the keys posts, comments and messages use to refer to each other
        Map<String, String> ids = new HashMap<>();
        for (JSONObject o : objects(seed, "posts")) {
            Post p = new Post();
            p.id = newId();
            ids.put(str(o, "key", p.id), p.id);
            p.subreddit = subreddit(str(o, "subreddit", null)).name;
            p.author = str(o, "author", null);
            p.title = str(o, "title", "");
            p.selftext = str(o, "selftext", "");
            p.url = str(o, "url", null);
            p.self = p.url == null;
            p.flair = str(o, "flair", null);
            p.shareCode = str(o, "share_code", null);
            p.videoId = str(o, "video_id", null);
            p.media = (JSONObject) o.get("media");
            p.mediaMetadata = (JSONObject) o.get("media_metadata");
            p.galleryData = (JSONObject) o.get("gallery_data");
            p.crosspostOf = ids.get(str(o, "crosspost_of", null));
            p.over18 = bool(o, "over18");
            p.spoiler = bool(o, "spoiler");
            p.locked = bool(o, "locked");
            p.stickied = bool(o, "stickied");
            p.ups = num(o, "ups");
            p.downs = num(o, "downs");
            p.created = age(o);
            posts.put(p.id, p);
        }
        for (JSONObject o : objects(seed, "comments")) {
            Comment c = new Comment();
            c.id = newId();
            ids.put(str(o, "key", c.id), c.id);
            c.linkId = ids.get(str(o, "post", null));
            String parent = str(o, "parent", null);
            c.parent = parent == null ? "t3_" + c.linkId : "t1_" + ids.get(parent);
            c.author = str(o, "author", null);
            c.body = str(o, "body", "");
            c.ups = num(o, "ups");
            c.downs = num(o, "downs");
            c.created = age(o);
            comments.put(c.id, c);
        }
        for (JSONObject o : objects(seed, "messages")) {
            Message m = new Message();
            m.id = newId();
            ids.put(str(o, "key", m.id), m.id);
            m.author = str(o, "author", null);
            m.dest = str(o, "dest", null);
            m.subject = str(o, "subject", "");
            m.body = str(o, "body", "");
            String parent = str(o, "parent", null);
            if (parent != null) {
                Message up = messages.get(ids.get(parent));
                m.parent = "t4_" + up.id;
                m.firstMessage = up.firstMessage != null ? up.firstMessage : up.id;
            }
            m.created = age(o);
            messages.put(m.id, m);
            if (bool(o, "read")) {
                user(m.dest).read.add("t4_" + m.id);
            }
        }
        for (JSONObject o : objects(seed, "votes")) {
            vote(user(str(o, "user", null)), fullname(ids, str(o, "thing", null)), num(o, "dir"));
        }
        for (JSONObject o : objects(seed, "saved")) {
            user(str(o, "user", null)).saved.add(fullname(ids, str(o, "thing", null)));
        }
        JSONObject media = (JSONObject) seed.get("media");
        if (media != null) {
            for (JSONObject o : objects(media, "redgifs")) redgifs.put(str(o, "id", null).toLowerCase(), o);
            for (JSONObject o : objects(media, "gfycats")) gfycats.put(str(o, "gfyName", null).toLowerCase(), o);
            for (JSONObject o : objects(media, "streamables")) streamables.put(str(o, "shortcode", null), o);
            for (JSONObject o : objects(media, "images")) images.put(str(o, "id", null), java.util.Base64.getDecoder().decode(str(o, "base64", "")));
        }
    }

    private String fullname(Map<String, String> ids, String key) {
        String id = ids.get(key);
        return (posts.containsKey(id) ? "t3_" : comments.containsKey(id) ? "t1_" : "t4_") + id;
    }
}
