// Stands for the site's API (oauth.reddit.com, www.reddit.com): the endpoints of the local
// replacement server, working on the in-memory SiteData.
package localserver;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.function.Function;

import localserver.LocalServer.Reply;
import localserver.LocalServer.Request;
import localserver.SiteData.Comment;
import localserver.SiteData.Message;
import localserver.SiteData.Multi;
import localserver.SiteData.Post;
import localserver.SiteData.Subreddit;
import localserver.SiteData.User;

/**
 * Listings are sorted and paged from the stored posts (hot, new, top, controversial, rising;
 * `t`, `after`, `limit`); votes move scores; comments, posts and messages are stored and
 * delivered; subscriptions, saved/hidden posts and multireddits are kept per user. Without
 * raw_json=1, text fields are HTML-escaped as the site does.
 */
class SiteApi {

    private static final List<String> SORTS = Arrays.asList("hot", "new", "top", "controversial", "rising", "best");

    private final SiteData data;

    SiteApi(SiteData data) {
        this.data = data;
    }

    // ---------------------------------------------------------------------------------------
    // Routing
    // ---------------------------------------------------------------------------------------

    Reply handle(Request r) throws Exception {
        String[] s = r.path.equals("/") ? new String[0] : r.path.substring(1).split("/");
        User viewer = data.user(r.session.user);
        boolean raw = "1".equals(r.params.get("raw_json"));
        String m = r.method;

        if (m.equals("GET")) {
            if (s.length == 0 || (s.length == 1 && SORTS.contains(s[0]))) {
                return listing(r, viewer, frontpage(viewer), s.length == 0 ? "hot" : s[0], raw);
            }
            if (s[0].equals("r") && s.length >= 2) {
                if (s.length == 2 || (s.length == 3 && SORTS.contains(s[2]))) {
                    List<Post> posts = postsOf(s[1], viewer);
                    if (posts == null) {
                        return Reply.error(404, "Not Found");
                    }
                    return listing(r, viewer, posts, s.length == 2 ? "hot" : s[2], raw);
                }
                if (s.length == 3 && s[2].equals("about")) return subredditAbout(s[1], raw);
                if (s.length == 4 && s[2].equals("about") && s[3].equals("rules")) return rules(s[1]);
                if (s.length == 3 && s[2].equals("search")) return search(r, viewer, s[1], raw);
                if (s.length >= 4 && s[2].equals("comments")) return comments(r, viewer, s[3], s.length >= 6 ? s[5] : null, raw);
            }
            if (s[0].equals("comments") && s.length >= 2) {
                return comments(r, viewer, s[1], s.length >= 4 ? s[3] : null, raw);
            }
            if (s[0].equals("user") && s.length >= 3) {
                if (s[2].equals("m") && s.length >= 4) {
                    Multi multi = multi(s[1], s[3]);
                    if (multi == null) return Reply.error(404, "Not Found");
                    List<Post> posts = new ArrayList<>();
                    for (Post p : data.posts.values()) {
                        if (containsIgnoreCase(multi.subreddits, p.subreddit)) posts.add(p);
                    }
                    return listing(r, viewer, posts, s.length >= 5 ? s[4] : "hot", raw);
                }
                if (s[2].equals("about")) return userAbout(viewer, s[1]);
                return userListing(r, viewer, s[1], s[2], raw);
            }
            if (r.path.equals("/api/v1/me")) return me(viewer);
            if (s.length == 5 && r.path.startsWith("/api/v1/user/") && s[4].equals("trophies")) return trophies(s[3]);
            if (r.path.startsWith("/subreddits/mine")) return mySubreddits(r, viewer, raw);
            if (r.path.equals("/subreddits/search")) return searchSubreddits(r, raw);
            if (r.path.equals("/subreddits/popular") || r.path.equals("/subreddits/default")) {
                // Popular and default both list every stored subreddit, ordered by name through
                // subredditListing, in this stub; the site ranks popular subreddits by activity
                // and default ones by its own choice.
                return subredditListing(r, new ArrayList<>(data.subreddits.values()), raw);
            }
            if (r.path.equals("/api/multi/mine")) return myMultis(viewer);
            if (r.path.startsWith("/api/multi/user/") && s.length == 6) {
                Multi multi = multi(s[3], s[5]);
                return multi == null ? Reply.error(404, "Not Found") : Reply.json(200, multiJson(multi));
            }
            if (r.path.equals("/api/morechildren")) return moreChildren(r, viewer, raw);
            if (r.path.equals("/api/info")) return info(viewer, r.params.get("id"), raw);
            if (s[0].equals("by_id") && s.length == 2) return info(viewer, s[1], raw);
            if (r.path.equals("/search")) return search(r, viewer, null, raw);
            if (s[0].equals("message") && s.length == 2) return mail(r, viewer, s[1], raw);
            return Reply.error(404, "Not Found");
        }

        if (r.path.equals("/api/morechildren")) return moreChildren(r, viewer, raw);
        if (r.path.equals("/api/info")) return info(viewer, r.params.get("id"), raw);
        if (viewer == null) {
            // everything else changes a user's data: an app-only token may not
            return Reply.error(403, "Forbidden");
        }

        if (m.equals("POST")) {
            if (s.length == 4 && s[0].equals("r") && s[2].equals("api")) {
                if (s[3].equals("flairselector")) return flairSelector(r, s[1]);
                if (s[3].equals("selectflair")) return selectFlair(r, viewer, s[1]);
            }
            if (r.path.startsWith("/api/multi/user/") && s.length == 6) return saveMulti(r, viewer, s[3], s[5], true);
            switch (r.path) {
                case "/api/vote": return vote(r, viewer);
                case "/api/comment": return comment(r, viewer, raw);
                case "/api/editusertext": return editText(r, viewer, raw);
                case "/api/del": return delete(r, viewer);
                case "/api/submit": return submit(r, viewer);
                case "/api/subscribe": return subscribe(r, viewer);
                case "/api/save": return mark(viewer.saved, r, true);
                case "/api/unsave": return mark(viewer.saved, r, false);
                case "/api/hide": return mark(viewer.hidden, r, true);
                case "/api/unhide": return mark(viewer.hidden, r, false);
                case "/api/store_visits": return mark(viewer.visited, r, true);
                case "/api/read_message": return mark(viewer.read, r, true);
                case "/api/unread_message": return mark(viewer.read, r, false);
                case "/api/read_all_messages": return readAll(viewer);
                case "/api/report": return report(r);
                case "/api/marknsfw": return markNsfw(r, viewer, true);
                case "/api/unmarknsfw": return markNsfw(r, viewer, false);
                case "/api/compose": return compose(r, viewer);
                default: return Reply.error(404, "Not Found");
            }
        }
        if (m.equals("PUT") || m.equals("DELETE")) {
            if (r.path.startsWith("/api/multi/user/")) {
                if (s.length == 6) {
                    if (m.equals("PUT")) return saveMulti(r, viewer, s[3], s[5], false);
                    return deleteMulti(viewer, s[3], s[5]);
                }
                if (s.length == 8 && s[6].equals("r")) return multiSubreddit(viewer, s[3], s[5], s[7], m.equals("PUT"));
            }
            if (r.path.startsWith("/api/v1/me/friends/") && s.length == 5) {
                if (data.user(s[4]) == null) return Reply.error(400, "USER_DOESNT_EXIST");
                if (m.equals("PUT")) viewer.friends.add(data.user(s[4]).name);
                else viewer.friends.remove(data.user(s[4]).name);
                JSONObject o = new JSONObject();
                o.put("name", data.user(s[4]).name);
                return Reply.json(m.equals("PUT") ? 200 : 204, m.equals("PUT") ? o : "");
            }
        }
        return Reply.error(404, "Not Found");
    }

    /** Share links (/r/x/s/code) and short video links (/videoid) lead to the post. */
    String redirectFor(String path) {
        String[] s = path.length() > 1 ? path.substring(1).split("/") : new String[0];
        for (Post p : data.posts.values()) {
            if ((s.length == 4 && s[0].equals("r") && s[2].equals("s") && s[3].equals(p.shareCode))
                    || (s.length == 1 && s[0].equals(p.videoId))) {
                return "https://www.reddit.com" + permalink(p);
            }
        }
        return null;
    }

    // ---------------------------------------------------------------------------------------
    // JSON of things
    // ---------------------------------------------------------------------------------------

    private static String text(String value, boolean raw) {
        if (value == null || raw) return value;
        return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private static JSONObject thing(String kind, JSONObject data) {
        JSONObject o = new JSONObject();
        o.put("kind", kind);
        o.put("data", data);
        return o;
    }

    private static JSONObject listingJson(List<JSONObject> children, String after) {
        JSONObject d = new JSONObject();
        JSONArray c = new JSONArray();
        c.addAll(children);
        d.put("children", c);
        d.put("after", after);
        // In this stub, before is always null and dist is the page size; the site fills before
        // with a cursor when paging back.
        d.put("before", null);
        d.put("dist", children.size());
        return thing("Listing", d);
    }

    private static String slug(String title) {
        String slug = title.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]+", "_").replaceAll("^_+|_+$", "");
        return slug.length() > 40 ? slug.substring(0, 40) : slug;
    }

    private String permalink(Post p) {
        return "/r/" + p.subreddit + "/comments/" + p.id + "/" + slug(p.title) + "/";
    }

    private Object likes(User viewer, String fullname) {
        Integer dir = viewer == null ? null : viewer.votes.get(fullname);
        return dir == null ? null : dir == 1;
    }

    private int commentCount(Post p) {
        int n = 0;
        for (Comment c : data.comments.values()) {
            if (c.linkId.equals(p.id)) n++;
        }
        return n;
    }

    JSONObject postJson(Post p, User viewer, boolean raw) {
        String name = "t3_" + p.id;
        Subreddit sr = data.subreddit(p.subreddit);
        JSONObject d = new JSONObject();
        d.put("id", p.id);
        d.put("name", name);
        d.put("title", text(p.title, raw));
        d.put("author", p.deleted ? "[deleted]" : p.author);
        d.put("subreddit", p.subreddit);
        d.put("subreddit_id", "t5_" + sr.id);
        d.put("subreddit_name_prefixed", "r/" + p.subreddit);
        d.put("selftext", p.deleted ? "[deleted]" : text(p.selftext, raw));
        d.put("is_self", p.self);
        d.put("url", p.self ? "https://www.reddit.com" + permalink(p) : p.url);
        d.put("domain", p.self ? "self." + p.subreddit : p.url.replaceAll("^[a-z]+://(www\\.)?([^/]+).*$", "$2"));
        d.put("permalink", permalink(p));
        // The thumbnail is fixed to self or default in this stub; for a link post with an image,
        // the site gives an image URL.
        d.put("thumbnail", p.self ? "self" : "default");
        d.put("score", p.ups - p.downs);
        d.put("ups", p.ups);
        d.put("downs", p.downs);
        d.put("likes", likes(viewer, name));
        d.put("num_comments", commentCount(p));
        d.put("created", p.created);
        d.put("created_utc", p.created);
        d.put("over_18", p.over18 || sr.over18);
        d.put("spoiler", p.spoiler);
        d.put("send_replies", p.sendReplies);
        d.put("stickied", p.stickied);
        d.put("locked", p.locked);
        // In this stub, archived is fixed to false; the site reports true for posts old enough to
        // be archived.
        d.put("archived", false);
        d.put("saved", viewer != null && viewer.saved.contains(name));
        d.put("hidden", viewer != null && viewer.hidden.contains(name));
        d.put("visited", viewer != null && viewer.visited.contains(name));
        d.put("clicked", false);
        d.put("link_flair_text", p.flair);
        d.put("gilded", 0);
        d.put("gildings", new JSONObject());
        d.put("suggested_sort", p.suggestedSort);
        d.put("is_gallery", p.galleryData != null);
        d.put("media_metadata", p.mediaMetadata);
        d.put("gallery_data", p.galleryData);
        // In this stub, preview is always null; the site gives preview images for posts that have
        // them.
        d.put("preview", null);
        d.put("media", p.media);
        d.put("num_reports", p.reports.size());
        if (p.crosspostOf != null && data.posts.containsKey(p.crosspostOf)) {
            JSONArray parents = new JSONArray();
            JSONObject parent = postJson(data.posts.get(p.crosspostOf), viewer, raw);
            parents.add(parent);
            // a crosspost links where its parent does
            d.put("url", parent.get("url"));
            d.put("domain", parent.get("domain"));
            d.put("crosspost_parent", "t3_" + p.crosspostOf);
            d.put("crosspost_parent_list", parents);
        }
        return d;
    }

    JSONObject commentJson(Comment c, User viewer, int depth, boolean raw) {
        String name = "t1_" + c.id;
        Post p = data.posts.get(c.linkId);
        JSONObject d = new JSONObject();
        d.put("id", c.id);
        d.put("name", name);
        d.put("parent_id", c.parent);
        d.put("link_id", "t3_" + c.linkId);
        d.put("author", c.deleted ? "[deleted]" : c.author);
        d.put("body", c.deleted ? "[deleted]" : text(c.body, raw));
        d.put("score", c.ups - c.downs);
        d.put("ups", c.ups);
        d.put("downs", c.downs);
        d.put("likes", likes(viewer, name));
        d.put("score_hidden", false);
        d.put("created", c.created);
        d.put("created_utc", c.created);
        // When edited, this stub reports the creation time; the site reports the time of the last
        // edit, and false otherwise.
        d.put("edited", c.edited ? (Object) c.created : (Object) false);
        d.put("saved", viewer != null && viewer.saved.contains(name));
        d.put("stickied", false);
        d.put("gilded", 0);
        d.put("gildings", new JSONObject());
        d.put("subreddit", p.subreddit);
        d.put("subreddit_id", "t5_" + data.subreddit(p.subreddit).id);
        d.put("link_title", text(p.title, raw));
        d.put("link_author", p.author);
        d.put("link_permalink", "https://www.reddit.com" + permalink(p));
        d.put("permalink", permalink(p) + c.id + "/");
        d.put("context", permalink(p) + c.id + "/?context=3");
        d.put("depth", depth);
        d.put("replies", "");
        return d;
    }

    JSONObject messageJson(Message msg, User viewer, boolean withReplies, boolean raw) {
        String name = "t4_" + msg.id;
        JSONObject d = new JSONObject();
        d.put("id", msg.id);
        d.put("name", name);
        d.put("author", msg.author);
        d.put("dest", msg.dest);
        d.put("subject", text(msg.subject, raw));
        d.put("body", text(msg.body, raw));
        // In this stub, body_html is the body with only &, < and > escaped; the site renders the
        // Markdown body to HTML there.
        d.put("body_html", text(msg.body, false));
        d.put("was_comment", false);
        d.put("new", viewer != null && msg.dest.equalsIgnoreCase(viewer.name) && !viewer.read.contains(name));
        d.put("created", msg.created);
        d.put("created_utc", msg.created);
        d.put("parent_id", msg.parent);
        d.put("first_message", msg.firstMessage == null ? null : Long.parseLong(msg.firstMessage, 36));
        d.put("first_message_name", msg.firstMessage == null ? null : "t4_" + msg.firstMessage);
        d.put("context", "");
        d.put("subreddit", null);
        d.put("replies", "");
        if (withReplies) {
            List<JSONObject> replies = new ArrayList<>();
            for (Message reply : data.messages.values()) {
                if (msg.id.equals(reply.firstMessage)) {
                    replies.add(thing("t4", messageJson(reply, viewer, false, raw)));
                }
            }
            if (!replies.isEmpty()) {
                d.put("replies", listingJson(replies, null));
            }
        }
        return d;
    }

    /** A comment reply as the inbox shows it. */
    private JSONObject replyJson(Comment c, User viewer, String subject, boolean raw) {
        JSONObject d = commentJson(c, viewer, 0, raw);
        d.put("subject", subject);
        d.put("was_comment", true);
        d.put("dest", viewer.name);
        d.put("new", !viewer.read.contains("t1_" + c.id));
        d.put("first_message", null);
        d.put("first_message_name", null);
        return d;
    }

    JSONObject subredditJson(Subreddit sr, boolean raw) {
        JSONObject d = new JSONObject();
        d.put("id", sr.id);
        d.put("name", "t5_" + sr.id);
        d.put("display_name", sr.name);
        d.put("display_name_prefixed", "r/" + sr.name);
        d.put("title", text(sr.title, raw));
        d.put("url", "/r/" + sr.name + "/");
        d.put("description", text(sr.description, raw));
        d.put("public_description", text(sr.publicDescription, raw));
        d.put("header_img", sr.headerImg);
        d.put("banner_img", sr.bannerImg);
        d.put("banner_background_image", sr.bannerImg);
        d.put("over18", sr.over18);
        d.put("subscribers", data.subscribers(sr));
        // In this stub, accounts_active is derived from the subscriber count: one hundredth of it,
        // at least 1. For example, 250 subscribers give 2 and 40 give 1. The site counts actual
        // active users.
        d.put("accounts_active", Math.max(1, data.subscribers(sr) / 100));
        d.put("created", sr.created);
        d.put("created_utc", sr.created);
        // In this stub, every subreddit reports the public type; the site also reports types such
        // as private or restricted.
        d.put("subreddit_type", "public");
        return d;
    }

    private JSONObject multiJson(Multi m) {
        JSONObject d = new JSONObject();
        d.put("name", m.name);
        d.put("display_name", m.displayName);
        d.put("path", "/user/" + m.owner + "/m/" + m.name);
        d.put("visibility", m.visibility);
        d.put("can_edit", true);
        d.put("created", m.created);
        d.put("created_utc", m.created);
        JSONArray subs = new JSONArray();
        for (String sub : m.subreddits) {
            JSONObject o = new JSONObject();
            o.put("name", sub);
            subs.add(o);
        }
        d.put("subreddits", subs);
        return thing("LabeledMulti", d);
    }

    // ---------------------------------------------------------------------------------------
    // Sorting and paging
    // ---------------------------------------------------------------------------------------

    private static double hot(int score, long created) {
        double order = Math.log10(Math.max(Math.abs(score), 1));
        int sign = score > 0 ? 1 : score < 0 ? -1 : 0;
        return sign * order + (created - 1134028003) / 45000.0;
    }

    private static double controversy(int ups, int downs) {
        if (ups <= 0 || downs <= 0) return 0;
        double balance = ups > downs ? (double) downs / ups : (double) ups / downs;
        return Math.pow(ups + downs, balance);
    }

    private static long span(String t) {
        if (t == null) return Long.MAX_VALUE;
        switch (t) {
            case "hour": return 3600;
            case "day": return 86400;
            case "week": return 7 * 86400;
            case "month": return 30 * 86400L;
            case "year": return 365 * 86400L;
            default: return Long.MAX_VALUE;
        }
    }

    private List<Post> sortPosts(List<Post> posts, String sort, String t) {
        List<Post> list = new ArrayList<>();
        long since = span(t) == Long.MAX_VALUE ? Long.MIN_VALUE : LocalServer.now() - span(t);
        boolean timed = "top".equals(sort) || "controversial".equals(sort);
        for (Post p : posts) {
            if (!timed || p.created >= since) list.add(p);
        }
        Comparator<Post> order;
        switch (sort == null ? "hot" : sort) {
            case "new":
            // In this stub, rising is ordered exactly as new, newest first; the site ranks rising
            // by recent activity. The best sort falls to the hot order below instead of a ranking
            // of its own.
            case "rising":
                order = Comparator.comparingLong((Post p) -> p.created).reversed();
                break;
            case "top":
                order = Comparator.comparingInt((Post p) -> p.ups - p.downs).reversed();
                break;
            case "controversial":
                order = Comparator.comparingDouble((Post p) -> controversy(p.ups, p.downs)).reversed();
                break;
            default:
                order = Comparator.comparingDouble((Post p) -> hot(p.ups - p.downs, p.created)).reversed();
                // stickied posts lead a subreddit's hot listing
                order = Comparator.comparing((Post p) -> !p.stickied).thenComparing(order);
        }
        list.sort(order);
        return list;
    }

    private static int limit(Request r) {
        try {
            return Math.max(1, Math.min(100, Integer.parseInt(r.params.get("limit"))));
        } catch (Exception e) {
            return 25;
        }
    }

    /** The page after the item named by `after`, and the next page's cursor. */
    private static <T> JSONObject page(Request r, List<T> items, Function<T, String> fullname, Function<T, JSONObject> json) {
        int start = 0;
        String after = r.params.get("after");
        if (after != null && !after.isEmpty()) {
            for (int i = 0; i < items.size(); i++) {
                if (fullname.apply(items.get(i)).equals(after)) {
                    start = i + 1;
                    break;
                }
            }
        }
        int end = Math.min(items.size(), start + limit(r));
        List<JSONObject> children = new ArrayList<>();
        for (T item : items.subList(start, end)) {
            children.add(json.apply(item));
        }
        return listingJson(children, end < items.size() && end > start ? fullname.apply(items.get(end - 1)) : null);
    }

    private Reply listing(Request r, User viewer, List<Post> posts, String sort, boolean raw) {
        List<Post> visible = new ArrayList<>();
        for (Post p : posts) {
            if (!p.deleted && (viewer == null || !viewer.hidden.contains("t3_" + p.id))) visible.add(p);
        }
        List<Post> sorted = sortPosts(visible, sort, r.params.get("t"));
        return Reply.json(200, page(r, sorted, p -> "t3_" + p.id, p -> thing("t3", postJson(p, viewer, raw))));
    }

    private List<Post> frontpage(User viewer) {
        List<Post> posts = new ArrayList<>();
        for (Post p : data.posts.values()) {
            if (viewer == null || viewer.subscriptions.isEmpty() || viewer.subscriptions.contains(p.subreddit.toLowerCase())) {
                posts.add(p);
            }
        }
        return posts;
    }

    /** Posts of a subreddit, of several ("a+b"), of all/popular, or of the viewer's friends. */
    private List<Post> postsOf(String name, User viewer) {
        List<Post> posts = new ArrayList<>();
        // In this stub, popular is the same set of posts as all; the site's popular leaves some
        // subreddits and posts out.
        if (name.equalsIgnoreCase("all") || name.equalsIgnoreCase("popular")) {
            posts.addAll(data.posts.values());
            return posts;
        }
        if (name.equalsIgnoreCase("friends")) {
            for (Post p : data.posts.values()) {
                if (viewer != null && containsIgnoreCase(viewer.friends, p.author)) posts.add(p);
            }
            return posts;
        }
        Set<String> names = new HashSet<>();
        for (String part : name.split("\\+")) {
            if (data.subreddit(part) == null) return null;
            names.add(part.toLowerCase());
        }
        for (Post p : data.posts.values()) {
            if (names.contains(p.subreddit.toLowerCase())) posts.add(p);
        }
        return posts;
    }

    private static boolean containsIgnoreCase(Iterable<String> names, String name) {
        for (String n : names) {
            if (n.equalsIgnoreCase(name)) return true;
        }
        return false;
    }

    // ---------------------------------------------------------------------------------------
    // Reading
    // ---------------------------------------------------------------------------------------

    private Reply me(User viewer) {
        if (viewer == null) return Reply.error(403, "Forbidden");
        JSONObject d = userJson(viewer);
        int unread = 0;
        for (Message msg : data.messages.values()) {
            if (msg.dest.equalsIgnoreCase(viewer.name) && !viewer.read.contains("t4_" + msg.id)) unread++;
        }
        d.put("inbox_count", unread);
        d.put("has_mail", unread > 0);
        d.put("over_18", viewer.over18);
        d.put("pref_no_profanity", !viewer.over18);
        return Reply.json(200, d);
    }

    private JSONObject userJson(User u) {
        JSONObject d = new JSONObject();
        d.put("id", u.id);
        d.put("name", u.name);
        d.put("created", u.created);
        d.put("created_utc", u.created);
        d.put("link_karma", data.karma(u.name, true));
        d.put("comment_karma", data.karma(u.name, false));
        d.put("is_gold", u.gold);
        // In this stub, is_mod is always false and icon_img is empty; the site reports the user's
        // moderator status and avatar.
        d.put("is_mod", false);
        d.put("has_mail", false);
        d.put("has_mod_mail", false);
        d.put("icon_img", "");
        return d;
    }

    private Reply userAbout(User viewer, String name) {
        User u = data.user(name);
        if (u == null) return Reply.error(404, "Not Found");
        JSONObject d = userJson(u);
        d.put("is_friend", viewer != null && containsIgnoreCase(viewer.friends, u.name));
        return Reply.json(200, thing("t2", d));
    }

    private Reply trophies(String name) {
        User u = data.user(name);
        if (u == null) return Reply.error(404, "Not Found");
        JSONArray list = new JSONArray();
        for (Object t : u.trophies) {
            list.add(thing("t6", (JSONObject) t));
        }
        JSONObject d = new JSONObject();
        d.put("trophies", list);
        return Reply.json(200, thing("TrophyList", d));
    }

    /** overview, submitted, comments, saved, upvoted, downvoted, hidden of a user. */
    private Reply userListing(Request r, User viewer, String name, String where, boolean raw) {
        User u = data.user(name);
        if (u == null) return Reply.error(404, "Not Found");
        boolean own = viewer != null && viewer == u;
        List<Object> items = new ArrayList<>();
        switch (where) {
            case "overview":
            case "submitted":
            case "comments":
                if (!where.equals("comments")) {
                    for (Post p : data.posts.values()) if (!p.deleted && u.name.equalsIgnoreCase(p.author)) items.add(p);
                }
                if (!where.equals("submitted")) {
                    for (Comment c : data.comments.values()) if (!c.deleted && u.name.equalsIgnoreCase(c.author)) items.add(c);
                }
                break;
            case "saved":
            case "hidden":
            case "upvoted":
            case "downvoted":
                if (!own) return Reply.error(403, "Forbidden");
                Set<String> names = where.equals("saved") ? u.saved : where.equals("hidden") ? u.hidden : new LinkedHashSet<>();
                if (where.endsWith("voted")) {
                    for (String fullname : u.votes.keySet()) {
                        if (u.votes.get(fullname) == (where.equals("upvoted") ? 1 : -1)) names.add(fullname);
                    }
                }
                for (String fullname : names) {
                    Object item = fullname.startsWith("t3_") ? data.posts.get(fullname.substring(3)) : data.comments.get(fullname.substring(3));
                    if (item != null) items.add(item);
                }
                break;
            case "gilded":
                break;
            default:
                return Reply.error(404, "Not Found");
        }
        String sort = r.params.getOrDefault("sort", "new");
        Comparator<Object> order;
        if (sort.equals("top") || sort.equals("hot") || sort.equals("controversial")) {
            order = Comparator.comparingInt(this::score).reversed();
        } else {
            order = Comparator.comparingLong(this::created).reversed();
        }
        items.sort(order);
        return Reply.json(200, page(r, items, this::fullname, item -> item instanceof Post
                ? thing("t3", postJson((Post) item, viewer, raw))
                : thing("t1", commentJson((Comment) item, viewer, 0, raw))));
    }

    private int score(Object item) {
        return item instanceof Post ? ((Post) item).ups - ((Post) item).downs : ((Comment) item).ups - ((Comment) item).downs;
    }

    private long created(Object item) {
        return item instanceof Post ? ((Post) item).created : ((Comment) item).created;
    }

    private String fullname(Object item) {
        return item instanceof Post ? "t3_" + ((Post) item).id : "t1_" + ((Comment) item).id;
    }

    private Reply subredditAbout(String name, boolean raw) {
        Subreddit sr = data.subreddit(name);
        if (sr == null) return Reply.error(404, "Not Found");
        return Reply.json(200, thing("t5", subredditJson(sr, raw)));
    }

    private Reply rules(String name) {
        Subreddit sr = data.subreddit(name);
        if (sr == null) return Reply.error(404, "Not Found");
        JSONObject o = new JSONObject();
        o.put("rules", sr.rules);
        o.put("site_rules", new JSONArray());
        return Reply.json(200, o);
    }

    private Reply subredditListing(Request r, List<Subreddit> subs, boolean raw) {
        subs.sort(Comparator.comparing((Subreddit sr) -> sr.name.toLowerCase()));
        return Reply.json(200, page(r, subs, sr -> "t5_" + sr.id, sr -> thing("t5", subredditJson(sr, raw))));
    }

    private Reply mySubreddits(Request r, User viewer, boolean raw) {
        if (viewer == null) return Reply.error(403, "Forbidden");
        List<Subreddit> subs = new ArrayList<>();
        for (String name : viewer.subscriptions) {
            if (data.subreddit(name) != null) subs.add(data.subreddit(name));
        }
        return subredditListing(r, subs, raw);
    }

    private Reply searchSubreddits(Request r, boolean raw) {
        String q = r.params.getOrDefault("q", "").toLowerCase();
        List<Subreddit> subs = new ArrayList<>();
        for (Subreddit sr : data.subreddits.values()) {
            if (sr.name.toLowerCase().contains(q) || sr.title.toLowerCase().contains(q)
                    || sr.publicDescription.toLowerCase().contains(q)) {
                subs.add(sr);
            }
        }
        return subredditListing(r, subs, raw);
    }

    private Reply search(Request r, User viewer, String subreddit, boolean raw) {
        String terms = r.params.getOrDefault("q", "").toLowerCase();
        boolean restrict = subreddit != null && ("on".equals(r.params.get("restrict_sr")) || "true".equals(r.params.get("restrict_sr")));
        // the site's search terms subreddit:, author: and site: narrow the results; the rest of
        // the query is the text searched for
        String inSubreddit = null, byAuthor = null, onSite = null;
        StringBuilder text = new StringBuilder();
        for (String term : terms.trim().split("\\s+")) {
            if (term.startsWith("subreddit:")) inSubreddit = term.substring(10);
            else if (term.startsWith("author:")) byAuthor = term.substring(7);
            else if (term.startsWith("site:")) onSite = term.substring(5);
            else text.append(text.length() > 0 ? " " : "").append(term);
        }
        String q = text.toString();
        List<Post> posts = new ArrayList<>();
        for (Post p : data.posts.values()) {
            if (restrict && !p.subreddit.equalsIgnoreCase(subreddit)) continue;
            if (p.deleted) continue;
            if (inSubreddit != null && !p.subreddit.equalsIgnoreCase(inSubreddit)) continue;
            if (byAuthor != null && !p.author.equalsIgnoreCase(byAuthor)) continue;
            if (onSite != null && (p.self || !p.url.toLowerCase().matches("^[a-z]+://([^/]*\\.)?" + java.util.regex.Pattern.quote(onSite) + "(/.*)?$"))) continue;
            // In this stub, a post matches when the lowercased query is a plain substring of its
            // title or selftext, so an empty query matches every post. The site runs a word-based
            // search.
            if (p.title.toLowerCase().contains(q) || p.selftext.toLowerCase().contains(q)) posts.add(p);
        }
        String sort = r.params.getOrDefault("sort", "relevance");
        long since = span(r.params.get("t")) == Long.MAX_VALUE ? Long.MIN_VALUE : LocalServer.now() - span(r.params.get("t"));
        posts.removeIf(p -> p.created < since);
        switch (sort) {
            case "new":
                posts.sort(Comparator.comparingLong((Post p) -> p.created).reversed());
                break;
            case "comments":
                posts.sort(Comparator.comparingInt(this::commentCount).reversed());
                break;
            case "top":
                posts.sort(Comparator.comparingInt((Post p) -> p.ups - p.downs).reversed());
                break;
            default:
                // relevance: title matches first, then by score
                posts.sort(Comparator.comparing((Post p) -> !p.title.toLowerCase().contains(q))
                        .thenComparing(Comparator.comparingInt((Post p) -> p.ups - p.downs).reversed()));
        }
        return Reply.json(200, page(r, posts, p -> "t3_" + p.id, p -> thing("t3", postJson(p, viewer, raw))));
    }

    private Reply info(User viewer, String ids, boolean raw) {
        List<JSONObject> children = new ArrayList<>();
        if (ids != null) {
            for (String fullname : ids.split(",")) {
                fullname = fullname.trim();
                if (fullname.startsWith("t3_") && data.posts.containsKey(fullname.substring(3))) {
                    children.add(thing("t3", postJson(data.posts.get(fullname.substring(3)), viewer, raw)));
                } else if (fullname.startsWith("t1_") && data.comments.containsKey(fullname.substring(3))) {
                    children.add(thing("t1", commentJson(data.comments.get(fullname.substring(3)), viewer, 0, raw)));
                } else if (fullname.startsWith("t5_")) {
                    for (Subreddit sr : data.subreddits.values()) {
                        if (fullname.equals("t5_" + sr.id)) children.add(thing("t5", subredditJson(sr, raw)));
                    }
                }
            }
        }
        return Reply.json(200, listingJson(children, null));
    }

    // ---------------------------------------------------------------------------------------
    // Comments
    // ---------------------------------------------------------------------------------------

    private List<Comment> repliesOf(String parentFullname, String sort) {
        List<Comment> list = new ArrayList<>();
        for (Comment c : data.comments.values()) {
            if (c.parent.equals(parentFullname)) list.add(c);
        }
        switch (sort == null ? "confidence" : sort) {
            case "new":
                list.sort(Comparator.comparingLong((Comment c) -> c.created).reversed());
                break;
            case "old":
                list.sort(Comparator.comparingLong((Comment c) -> c.created));
                break;
            case "controversial":
                list.sort(Comparator.comparingDouble((Comment c) -> controversy(c.ups, c.downs)).reversed());
                break;
            default:
                list.sort(Comparator.comparingInt((Comment c) -> c.ups - c.downs).reversed());
        }
        return list;
    }

    private JSONObject treeJson(Comment c, User viewer, int depth, String sort, boolean raw) {
        JSONObject d = commentJson(c, viewer, depth, raw);
        List<JSONObject> replies = new ArrayList<>();
        // In this stub, replies nest to any depth, and only the top level can end in a more item.
        // The site cuts off deep threads and puts more items at lower levels too.
        for (Comment reply : repliesOf("t1_" + c.id, sort)) {
            replies.add(treeJson(reply, viewer, depth + 1, sort, raw));
        }
        if (!replies.isEmpty()) d.put("replies", listingJson(replies, null));
        return thing("t1", d);
    }

    private Reply comments(Request r, User viewer, String linkId, String commentId, boolean raw) {
        Post p = data.posts.get(linkId);
        if (p == null) return Reply.error(404, "Not Found");
        String sort = r.params.getOrDefault("sort", p.suggestedSort != null ? p.suggestedSort : "confidence");
        String focus = r.params.getOrDefault("comment", commentId);
        List<Comment> top;
        if (focus != null && data.comments.containsKey(focus)) {
            top = new ArrayList<>();
            top.add(data.comments.get(focus));
        } else {
            top = repliesOf("t3_" + p.id, sort);
        }
        int limit = r.params.containsKey("limit") ? limit(r) : Integer.MAX_VALUE;
        List<JSONObject> children = new ArrayList<>();
        for (int i = 0; i < Math.min(limit, top.size()); i++) {
            children.add(treeJson(top.get(i), viewer, 0, sort, raw));
        }
        if (top.size() > limit) {
            JSONArray rest = new JSONArray();
            for (Comment c : top.subList(limit, top.size())) rest.add(c.id);
            JSONObject more = new JSONObject();
            more.put("id", rest.get(0));
            more.put("name", "t1_" + rest.get(0));
            more.put("parent_id", "t3_" + p.id);
            more.put("count", rest.size());
            more.put("depth", 0);
            more.put("children", rest);
            children.add(thing("more", more));
        }
        JSONArray answer = new JSONArray();
        List<JSONObject> post = new ArrayList<>();
        post.add(thing("t3", postJson(p, viewer, raw)));
        answer.add(listingJson(post, null));
        answer.add(listingJson(children, null));
        return Reply.json(200, answer);
    }

    private Reply moreChildren(Request r, User viewer, boolean raw) {
        String linkId = r.params.getOrDefault("link_id", "").replace("t3_", "");
        String sort = r.params.get("sort");
        JSONArray things = new JSONArray();
        Set<String> seen = new HashSet<>();
        for (String id : r.params.getOrDefault("children", "").split(",")) {
            Comment c = data.comments.get(id.trim());
            if (c != null && c.linkId.equals(linkId)) addFlat(c, viewer, sort, raw, things, seen);
        }
        JSONObject d = new JSONObject();
        d.put("things", things);
        return Reply.json(200, jsonAnswer(new JSONArray(), d));
    }

    private void addFlat(Comment c, User viewer, String sort, boolean raw, JSONArray into, Set<String> seen) {
        if (!seen.add(c.id)) return;
        // In this stub, every comment is returned at depth 0, with a descendant listed right after
        // its parent. The site gives each returned comment its depth in the thread.
        into.add(thing("t1", commentJson(c, viewer, 0, raw)));
        for (Comment reply : repliesOf("t1_" + c.id, sort)) addFlat(reply, viewer, sort, raw, into, seen);
    }

    // ---------------------------------------------------------------------------------------
    // Mail
    // ---------------------------------------------------------------------------------------

    private Reply mail(Request r, User viewer, String where, boolean raw) {
        if (viewer == null) return Reply.error(403, "Forbidden");
        List<Object[]> items = new ArrayList<>();   // {created, fullname, json}
        boolean messages = where.equals("inbox") || where.equals("unread") || where.equals("messages");
        boolean replies = where.equals("inbox") || where.equals("unread") || where.equals("comments")
                || where.equals("selfreply") || where.equals("mentions");
        if (where.equals("sent")) {
            for (Message msg : data.messages.values()) {
                if (msg.author.equalsIgnoreCase(viewer.name)) {
                    items.add(new Object[]{msg.created, "t4_" + msg.id, thing("t4", messageJson(msg, viewer, false, raw))});
                }
            }
        }
        if (messages) {
            for (Message msg : data.messages.values()) {
                boolean mine = msg.dest.equalsIgnoreCase(viewer.name);
                if (where.equals("unread") && (!mine || viewer.read.contains("t4_" + msg.id))) continue;
                if (where.equals("messages")) {
                    // conversations, each with its replies
                    if (msg.firstMessage != null || !(mine || msg.author.equalsIgnoreCase(viewer.name))) continue;
                    items.add(new Object[]{msg.created, "t4_" + msg.id, thing("t4", messageJson(msg, viewer, true, raw))});
                } else if (mine) {
                    items.add(new Object[]{msg.created, "t4_" + msg.id, thing("t4", messageJson(msg, viewer, false, raw))});
                }
            }
        }
        if (replies) {
            for (Comment c : data.comments.values()) {
                if (c.deleted || c.author.equalsIgnoreCase(viewer.name)) continue;
                String subject = null;
                if (where.equals("mentions")) {
                    if (c.body.toLowerCase().contains("u/" + viewer.name.toLowerCase())) subject = "username mention";
                } else if (c.parent.startsWith("t3_")) {
                    Post p = data.posts.get(c.parent.substring(3));
                    if (p.author.equalsIgnoreCase(viewer.name) && p.sendReplies && !where.equals("comments")) subject = "post reply";
                } else {
                    Comment parent = data.comments.get(c.parent.substring(3));
                    if (parent.author.equalsIgnoreCase(viewer.name) && !where.equals("selfreply")) subject = "comment reply";
                }
                if (subject == null || (where.equals("unread") && viewer.read.contains("t1_" + c.id))) continue;
                items.add(new Object[]{c.created, "t1_" + c.id, thing("t1", replyJson(c, viewer, subject, raw))});
            }
        }
        items.sort(Comparator.comparingLong((Object[] item) -> (Long) item[0]).reversed());
        return Reply.json(200, page(r, items, item -> (String) item[1], item -> (JSONObject) item[2]));
    }

    private Reply readAll(User viewer) {
        for (Message msg : data.messages.values()) {
            if (msg.dest.equalsIgnoreCase(viewer.name)) viewer.read.add("t4_" + msg.id);
        }
        for (Comment c : data.comments.values()) viewer.read.add("t1_" + c.id);
        return Reply.json(202, new JSONObject());
    }

    private Reply compose(Request r, User viewer) {
        User to = data.user(r.params.get("to"));
        String subject = r.params.getOrDefault("subject", "");
        String text = r.params.getOrDefault("text", "");
        if (to == null) return Reply.json(200, jsonError("USER_DOESNT_EXIST", "that user doesn't exist", "to"));
        if (subject.trim().isEmpty()) return Reply.json(200, jsonError("NO_SUBJECT", "please enter a subject", "subject"));
        if (text.trim().isEmpty()) return Reply.json(200, jsonError("NO_TEXT", "we need something here", "text"));
        Message msg = new Message();
        msg.id = data.newId();
        msg.author = viewer.name;
        msg.dest = to.name;
        msg.subject = subject;
        msg.body = text;
        msg.created = LocalServer.now();
        data.messages.put(msg.id, msg);
        return Reply.json(200, jsonAnswer(new JSONArray(), new JSONObject()));
    }

    // ---------------------------------------------------------------------------------------
    // Writing
    // ---------------------------------------------------------------------------------------

    private static JSONObject jsonAnswer(JSONArray errors, JSONObject data) {
        JSONObject json = new JSONObject();
        json.put("errors", errors);
        if (data != null) json.put("data", data);
        JSONObject o = new JSONObject();
        o.put("json", json);
        return o;
    }

    private static JSONObject jsonError(String code, String message, String field) {
        JSONArray error = new JSONArray();
        error.add(code);
        error.add(message);
        error.add(field);
        JSONArray errors = new JSONArray();
        errors.add(error);
        return jsonAnswer(errors, null);
    }

    private Reply vote(Request r, User viewer) {
        String id = r.params.get("id");
        int dir;
        try {
            dir = Integer.parseInt(r.params.get("dir"));
        } catch (Exception e) {
            return Reply.error(400, "bad dir");
        }
        if (id == null || dir < -1 || dir > 1 || !(id.startsWith("t3_") && data.posts.containsKey(id.substring(3))
                || id.startsWith("t1_") && data.comments.containsKey(id.substring(3)))) {
            return Reply.error(400, "Bad Request");
        }
        data.vote(viewer, id, dir);
        return Reply.json(200, new JSONObject());
    }

    private Reply comment(Request r, User viewer, boolean raw) {
        String parent = r.params.getOrDefault("thing_id", "");
        String text = r.params.getOrDefault("text", "");
        if (text.trim().isEmpty()) return Reply.json(200, jsonError("NO_TEXT", "we need something here", "text"));
        JSONArray things = new JSONArray();
        if (parent.startsWith("t4_") && data.messages.containsKey(parent.substring(3))) {
            Message up = data.messages.get(parent.substring(3));
            Message msg = new Message();
            msg.id = data.newId();
            msg.author = viewer.name;
            msg.dest = up.author.equalsIgnoreCase(viewer.name) ? up.dest : up.author;
            msg.subject = up.subject.startsWith("re: ") ? up.subject : "re: " + up.subject;
            msg.body = text;
            msg.parent = parent;
            msg.firstMessage = up.firstMessage != null ? up.firstMessage : up.id;
            msg.created = LocalServer.now();
            data.messages.put(msg.id, msg);
            things.add(thing("t4", messageJson(msg, viewer, false, raw)));
        } else {
            Post p;
            if (parent.startsWith("t3_")) {
                p = data.posts.get(parent.substring(3));
            } else if (parent.startsWith("t1_") && data.comments.containsKey(parent.substring(3))) {
                p = data.posts.get(data.comments.get(parent.substring(3)).linkId);
            } else {
                p = null;
            }
            if (p == null) return Reply.json(200, jsonError("NO_THING_ID", "that thing doesn't exist", "parent"));
            if (p.locked) return Reply.json(200, jsonError("THREAD_LOCKED", "that thread is locked", "parent"));
            Comment c = new Comment();
            c.id = data.newId();
            c.linkId = p.id;
            c.parent = parent;
            c.author = viewer.name;
            c.body = text;
            c.created = LocalServer.now();
            data.comments.put(c.id, c);
            // the author's own vote
            data.vote(viewer, "t1_" + c.id, 1);
            things.add(thing("t1", commentJson(c, viewer, 0, raw)));
        }
        JSONObject d = new JSONObject();
        d.put("things", things);
        return Reply.json(200, jsonAnswer(new JSONArray(), d));
    }

    private Reply editText(Request r, User viewer, boolean raw) {
        String id = r.params.getOrDefault("thing_id", "");
        String text = r.params.getOrDefault("text", "");
        JSONArray things = new JSONArray();
        if (id.startsWith("t1_") && data.comments.containsKey(id.substring(3))) {
            Comment c = data.comments.get(id.substring(3));
            if (!c.author.equalsIgnoreCase(viewer.name)) return Reply.error(403, "Forbidden");
            c.body = text;
            c.edited = true;
            things.add(thing("t1", commentJson(c, viewer, 0, raw)));
        } else if (id.startsWith("t3_") && data.posts.containsKey(id.substring(3))) {
            Post p = data.posts.get(id.substring(3));
            if (!p.author.equalsIgnoreCase(viewer.name) || !p.self) return Reply.error(403, "Forbidden");
            p.selftext = text;
            things.add(thing("t3", postJson(p, viewer, raw)));
        } else {
            return Reply.json(200, jsonError("NO_THING_ID", "that thing doesn't exist", "thing_id"));
        }
        JSONObject d = new JSONObject();
        d.put("things", things);
        return Reply.json(200, jsonAnswer(new JSONArray(), d));
    }

    private Reply delete(Request r, User viewer) {
        String id = r.params.getOrDefault("id", "");
        if (id.startsWith("t1_") && data.comments.containsKey(id.substring(3))) {
            Comment c = data.comments.get(id.substring(3));
            if (!c.author.equalsIgnoreCase(viewer.name)) return Reply.error(403, "Forbidden");
            c.deleted = true;
        } else if (id.startsWith("t3_") && data.posts.containsKey(id.substring(3))) {
            Post p = data.posts.get(id.substring(3));
            if (!p.author.equalsIgnoreCase(viewer.name)) return Reply.error(403, "Forbidden");
            p.deleted = true;
        } else {
            return Reply.error(400, "Bad Request");
        }
        return Reply.json(200, new JSONObject());
    }

    private Reply submit(Request r, User viewer) {
        String kind = r.params.getOrDefault("kind", "self");
        String title = r.params.getOrDefault("title", "");
        Subreddit sr = data.subreddit(r.params.get("sr"));
        if (sr == null) return Reply.json(200, jsonError("SUBREDDIT_NOEXIST", "that subreddit doesn't exist", "sr"));
        if (title.trim().isEmpty()) return Reply.json(200, jsonError("NO_TEXT", "we need something here", "title"));
        if (!kind.equals("self") && (r.params.get("url") == null || r.params.get("url").isEmpty())) {
            return Reply.json(200, jsonError("NO_URL", "a url is required", "url"));
        }
        // accounts younger than 30 days may post once every ten minutes
        long wait = 0;
        for (Post q : data.posts.values()) {
            if (q.author.equalsIgnoreCase(viewer.name) && LocalServer.now() - viewer.created < 30 * 86400L) {
                wait = Math.max(wait, q.created + 600 - LocalServer.now());
            }
        }
        if (wait > 0) {
            JSONObject limited = jsonError("RATELIMIT", "you are doing that too much. try again in " + (wait + 59) / 60 + " minutes.", "ratelimit");
            ((JSONObject) limited.get("json")).put("ratelimit", (double) wait);
            return Reply.json(200, limited);
        }
        Post p = new Post();
        p.id = data.newId();
        p.subreddit = sr.name;
        p.author = viewer.name;
        p.title = title;
        p.self = kind.equals("self");
        p.selftext = p.self ? r.params.getOrDefault("text", "") : "";
        p.url = p.self ? null : r.params.get("url");
        p.over18 = "true".equals(r.params.get("nsfw"));
        p.spoiler = "true".equals(r.params.get("spoiler"));
        p.sendReplies = !"false".equals(r.params.get("sendreplies"));
        p.flair = r.params.get("flair_text");
        p.created = LocalServer.now();
        data.posts.put(p.id, p);
        // the author's own vote
        data.vote(viewer, "t3_" + p.id, 1);
        JSONObject d = new JSONObject();
        d.put("id", p.id);
        d.put("name", "t3_" + p.id);
        d.put("url", "https://www.reddit.com" + permalink(p));
        return Reply.json(200, jsonAnswer(new JSONArray(), d));
    }

    private Reply subscribe(Request r, User viewer) {
        String action = r.params.get("action");
        List<String> names = new ArrayList<>();
        // In this stub, only sr_name is read, so a call that names subreddits by fullname in sr
        // gets 400. The site also accepts fullnames in sr.
        if (r.params.get("sr_name") != null) names.addAll(Arrays.asList(r.params.get("sr_name").split(",")));
        if (names.isEmpty() || !("sub".equals(action) || "unsub".equals(action))) return Reply.error(400, "Bad Request");
        for (String name : names) {
            Subreddit sr = data.subreddit(name.trim());
            if (sr == null) return Reply.error(404, "Not Found");
            if (action.equals("sub")) viewer.subscriptions.add(sr.name.toLowerCase());
            else viewer.subscriptions.remove(sr.name.toLowerCase());
        }
        return Reply.json(200, new JSONObject());
    }

    /** save/unsave, hide/unhide, read/unread, visits: adds or removes the ids (comma-separated). */
    private Reply mark(Set<String> set, Request r, boolean add) {
        String ids = r.params.containsKey("id") ? r.params.get("id") : r.params.get("links");
        if (ids == null) return Reply.error(400, "Bad Request");
        for (String id : ids.split(",")) {
            if (id.trim().isEmpty()) continue;
            if (add) set.add(id.trim());
            else set.remove(id.trim());
        }
        return Reply.json(200, new JSONObject());
    }

    private Reply report(Request r) {
        String id = r.params.getOrDefault("thing_id", "");
        if (!(id.startsWith("t3_") && data.posts.containsKey(id.substring(3))
                || id.startsWith("t1_") && data.comments.containsKey(id.substring(3)))) {
            return Reply.json(200, jsonError("NO_THING_ID", "that thing doesn't exist", "thing_id"));
        }
        // In this stub, a report on a comment is answered as a success but its reason is not
        // stored; only post reports are kept, and they feed num_reports.
        if (id.startsWith("t3_")) data.posts.get(id.substring(3)).reports.add(r.params.getOrDefault("reason", ""));
        return Reply.json(200, jsonAnswer(new JSONArray(), null));
    }

    private Reply markNsfw(Request r, User viewer, boolean over18) {
        String id = r.params.getOrDefault("id", "");
        Post p = id.startsWith("t3_") ? data.posts.get(id.substring(3)) : null;
        if (p == null) return Reply.error(400, "Bad Request");
        if (!p.author.equalsIgnoreCase(viewer.name)) return Reply.error(403, "Forbidden");
        p.over18 = over18;
        return Reply.json(200, new JSONObject());
    }

    private Reply flairSelector(Request r, String subreddit) {
        Subreddit sr = data.subreddit(subreddit);
        if (sr == null) return Reply.error(404, "Not Found");
        JSONArray choices = new JSONArray();
        for (Object f : sr.flairs) {
            JSONObject flair = (JSONObject) f;
            JSONObject choice = new JSONObject();
            choice.put("flair_text", flair.get("flair_text"));
            choice.put("flair_template_id", flair.get("flair_template_id"));
            // In this stub, the CSS class, editability and position are fixed for every choice;
            // the site takes them from each flair template.
            choice.put("flair_css_class", "");
            choice.put("flair_text_editable", false);
            choice.put("flair_position", "right");
            choices.add(choice);
        }
        JSONObject o = new JSONObject();
        o.put("choices", choices);
        JSONObject current = new JSONObject();
        String link = r.params.get("link");
        Post p = link != null && link.startsWith("t3_") ? data.posts.get(link.substring(3)) : null;
        current.put("flair_text", p != null ? p.flair : null);
        o.put("current", current);
        return Reply.json(200, o);
    }

    private Reply selectFlair(Request r, User viewer, String subreddit) {
        String link = r.params.getOrDefault("link", "");
        Post p = link.startsWith("t3_") ? data.posts.get(link.substring(3)) : null;
        if (p == null || !p.subreddit.equalsIgnoreCase(subreddit)) {
            return Reply.json(200, jsonError("NO_THING_ID", "that thing doesn't exist", "link"));
        }
        if (!p.author.equalsIgnoreCase(viewer.name)) return Reply.error(403, "Forbidden");
        String text = r.params.get("text");
        String template = r.params.get("flair_template_id");
        if ((text == null || text.isEmpty()) && template != null) {
            for (Object f : data.subreddit(subreddit).flairs) {
                if (template.equals(((JSONObject) f).get("flair_template_id"))) text = (String) ((JSONObject) f).get("flair_text");
            }
        }
        p.flair = text == null || text.isEmpty() ? null : text;
        return Reply.json(200, jsonAnswer(new JSONArray(), null));
    }

    // ---------------------------------------------------------------------------------------
    // Multireddits
    // ---------------------------------------------------------------------------------------

    private Multi multi(String owner, String name) {
        User u = data.user(owner);
        return u == null ? null : u.multis.get(name.toLowerCase());
    }

    private Reply myMultis(User viewer) {
        if (viewer == null) return Reply.error(403, "Forbidden");
        JSONArray list = new JSONArray();
        for (Multi m : viewer.multis.values()) list.add(multiJson(m));
        return Reply.json(200, list);
    }

    /** POST creates (409 when it exists), PUT creates or replaces; model is the multi's JSON. */
    private Reply saveMulti(Request r, User viewer, String owner, String name, boolean create) throws Exception {
        if (!owner.equalsIgnoreCase(viewer.name)) return Reply.error(403, "Forbidden");
        Multi m = viewer.multis.get(name.toLowerCase());
        if (m != null && create) return Reply.error(409, "MULTI_EXISTS");
        JSONObject model = r.params.get("model") != null ? (JSONObject) new JSONParser().parse(r.params.get("model")) : new JSONObject();
        if (m == null) {
            m = new Multi();
            m.owner = viewer.name;
            m.name = name;
            m.created = LocalServer.now();
            viewer.multis.put(name.toLowerCase(), m);
        }
        m.displayName = model.get("display_name") != null ? (String) model.get("display_name") : name;
        if (model.get("visibility") != null) m.visibility = (String) model.get("visibility");
        if (model.get("subreddits") instanceof JSONArray) {
            m.subreddits.clear();
            for (Object o : (JSONArray) model.get("subreddits")) m.subreddits.add((String) ((JSONObject) o).get("name"));
        }
        return Reply.json(create ? 201 : 200, multiJson(m));
    }

    private Reply deleteMulti(User viewer, String owner, String name) {
        if (!owner.equalsIgnoreCase(viewer.name)) return Reply.error(403, "Forbidden");
        if (viewer.multis.remove(name.toLowerCase()) == null) return Reply.error(404, "Not Found");
        return Reply.json(200, "");
    }

    private Reply multiSubreddit(User viewer, String owner, String name, String subreddit, boolean add) {
        if (!owner.equalsIgnoreCase(viewer.name)) return Reply.error(403, "Forbidden");
        Multi m = viewer.multis.get(name.toLowerCase());
        Subreddit sr = data.subreddit(subreddit);
        if (m == null || sr == null) return Reply.error(404, "Not Found");
        m.subreddits.removeIf(s -> s.equalsIgnoreCase(sr.name));
        if (add) {
            m.subreddits.add(sr.name);
            JSONObject o = new JSONObject();
            o.put("name", sr.name);
            return Reply.json(201, o);
        }
        return Reply.json(200, "");
    }
}
