/*
 * Models one link post parsed from a listing child JSON object, keeping a reduced copy of that
 * JSON as its data next to typed fields. The JSON constructor copies a fixed set of keys and fills
 * the fields through setters. It then parses the gildings, preview, media, crosspost and gallery
 * sections, each in its own try block, derives the display strings and picks a PostType last.
 * Link(Parcel) replays the same setters and parsers on the parceled data. Preview, Media and
 * CrosspostSource are inner classes that read the enclosing post's domain and url, so they are
 * built after those setters. HideTask and UnhideTask send hide and unhide requests through
 * RedditApi on a background thread, and cancel themselves first when the account is logged out.
 */
package com.elneren.apps.reddit_now.apis.reddit.things;

import android.net.Uri;
import android.os.AsyncTask;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.Html;
import android.text.Spanned;

import app.api.AccountManager2;
import app.api.RedditApi;
import app.utils.NumberFormatter;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import reddit.model.Thing;
import text.TextUtils;
import util.LinkHelper;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Thing holds the data object, kind, id and fullname. Both constructors call setData before any
 * setter that writes back through getData().
 */
public class Link extends Thing implements Parcelable {
    private boolean archived;
    private String author;
    private boolean clicked;
    private double created;
    private double createdUtc;
    private int reservedCount = 0;
    private int reservedTotal = 0;
    private String domain;
    private String subreddit;
    private String selftext;
    private boolean stickied;
    private boolean locked;
    private boolean saved;
    private boolean self;
    private String thumbnail;
    private String mediaType;
    private String subredditId;
    private String permalink;
    private String url;
    private String title;
    private String linkFlairText;
    private int downs;
    private int ups;
    /**
     * Null when the JSON value is missing or null, otherwise Boolean.valueOf of its text. This
     * gives three states instead of a plain boolean.
     */
    private Boolean likes;
    private int score;
    /**
     * Three counts in the order gid_1, gid_2, gid_3. The array stays null when the data has no
     * gildings key, and becomes three zeros when that value cannot be parsed.
     */
    private int[] gildings;
    private int gilded;
    private boolean hidden;
    private boolean over18;
    private int numComments;
    private Preview preview;
    private Media media;
    private boolean visited = false;
    private boolean spoiler;
    private boolean gallery;
    private String suggestedSort;
    private String crosspostParentId;
    private CrosspostSource crosspost;
    /**
     * Set once by determineType at the end of each constructor. Its order of checks decides which
     * kind wins when several apply.
     */
    private PostType type;
    /**
     * displayDomain, shortUrl, shortText, styledTitle and the two vote display strings are derived
     * only in the constructors. Calling setUrl, setTitle, setUps and similar setters later does
     * not recompute them.
     */
    private String displayDomain;
    private String shortUrl;
    private String shortText;
    private Spanned styledTitle;
    private String downsDisplay;
    private String upsDisplay;
    /**
     * Initialized at declaration, before any constructor body runs. That lets the JSON constructor
     * append to it and lets Link(Parcel) fill it with readTypedList.
     */
    private ArrayList<Gallery> galleries = new ArrayList<>();

    public enum PostType {
        EXT_URL,  // Catches everything else
        IMAGE,
        IMGUR_ALBUM,
        SELF_POST,
        YOUTUBE,
        REDDIT_VIDEO,
        CROSSPOST,
        REDDIT_GALLERY
    }

    /**
     * Each nested section has its own catch, so one malformed section does not stop the rest. An
     * exception from the plain setters reaches the outer catch, is printed and swallowed, and
     * leaves later fields at their defaults.
     */
    public Link(JSONObject child) {
        // init all our stuff with a link child
        try {
            // Only these keys reach getData() and so the parcel. A key absent from child is stored
            // with a null value, which getJsonString later reads as an empty string.
            JSONObject childData = new JSONObject();
            childData.put("id", child.get("id"));
            childData.put("name", child.get("name"));
            childData.put("domain", child.get("domain"));
            childData.put("subreddit", child.get("subreddit"));
            childData.put("selftext", child.get("selftext"));
            childData.put("stickied", child.get("stickied"));
            childData.put("archived", child.get("archived"));
            childData.put("locked", child.get("locked"));
            childData.put("saved", child.get("saved"));
            childData.put("clicked", child.get("clicked"));
            childData.put("author", child.get("author"));
            childData.put("over_18", child.get("over_18"));
            childData.put("hidden", child.get("hidden"));
            childData.put("thumbnail", child.get("thumbnail"));
            childData.put("subreddit_id", child.get("subreddit_id"));
            childData.put("is_self", child.get("is_self"));
            childData.put("permalink", child.get("permalink"));
            childData.put("url", child.get("url"));
            childData.put("title", child.get("title"));
            childData.put("link_flair_text", child.get("link_flair_text"));
            childData.put("gilded", child.get("gilded"));
            childData.put("num_comments", child.get("num_comments"));
            childData.put("spoiler", child.get("spoiler"));
            childData.put("suggested_sort", child.get("suggested_sort"));
            childData.put("crosspost_parent", child.get("crosspost_parent"));
            childData.put("is_gallery", child.get("is_gallery"));
            childData.put("score", child.get("score"));
            childData.put("ups", child.get("ups"));
            childData.put("downs", child.get("downs"));
            childData.put("likes", child.get("likes"));
            childData.put("created", child.get("created"));
            childData.put("created_utc", child.get("created_utc"));
            childData.put("visited", child.get("visited"));
            childData.put("gildings", child.get("gildings"));
            childData.put("preview", child.get("preview"));
            childData.put("media", child.get("media"));
            childData.put("crosspost_parent_list", child.get("crosspost_parent_list"));
            childData.put("media_metadata", child.get("media_metadata"));
            childData.put("gallery_data", child.get("gallery_data"));

            // setData must come first: setSaved, setOver18, setHidden, setGallery, setLikes,
            // setLinkFlairText and setVisited all put values back into getData().
            setData(childData);
            setKind("t3");
            setId(getJsonString("id", childData));
            setFullname(getJsonString("name", childData));
            setDomain(getJsonString("domain", childData));
            setSubreddit(getJsonString("subreddit", childData));
            setSelftext(getJsonString("selftext", childData));
            // Boolean.parseBoolean returns true only for the text "true", ignoring case. A missing
            // flag arrives as "" and so reads as false.
            setStickied(Boolean.parseBoolean(getJsonString("stickied", childData)));
            setArchived(Boolean.parseBoolean(getJsonString("archived", childData)));
            setLocked(Boolean.parseBoolean(getJsonString("locked", childData)));
            setSaved(Boolean.parseBoolean(getJsonString("saved", childData)));
            setClicked(Boolean.parseBoolean(getJsonString("clicked", childData)));
            setAuthor(getJsonString("author", childData));
            setOver18(Boolean.parseBoolean(getJsonString("over_18", childData)));
            setHidden(Boolean.parseBoolean(getJsonString("hidden", childData)));
            setThumbnail(getJsonString("thumbnail", childData));
            setSubredditId(getJsonString("subreddit_id", childData));
            setSelf(Boolean.parseBoolean(getJsonString("is_self", childData)));
            setPermalink(getJsonString("permalink", childData));
            setUrl(getJsonString("url", childData));
            setTitle(getJsonString("title", childData));
            setLinkFlairText(getJsonString("link_flair_text", childData));
            setGilded(getJsonInt("gilded", childData));
            setNumComments(getJsonInt("num_comments", childData));
            setSpoiler(Boolean.parseBoolean(getJsonString("spoiler", childData)));
            setSuggestedSort(getJsonString("suggested_sort", childData));
            // Must be set before hasCrosspost is called for the crosspost section and in
            // determineType. A missing key gives "", so hasCrosspost reports false.
            setCrosspostParentId(getJsonString("crosspost_parent", childData));
            setGallery(Boolean.parseBoolean(getJsonString("is_gallery", childData)));
            setScore(getJsonInt("score", childData));
            setUps(getJsonInt("ups", childData));
            setDowns(getJsonInt("downs", childData));
            // A missing or null likes value arrives as "", which setLikes turns into null rather
            // than false.
            setLikes(getJsonString("likes", childData));
            setCreated(getJsonDouble("created", childData));
            setCreatedUtc(getJsonDouble("created_utc", childData));
            setVisited(Boolean.parseBoolean(getJsonString("visited", childData)));

            // gildings parsing...
            try {
                // Each gid_ key defaults to 0 when absent. Example: gildings {gid_2: 3} gives {0,
                // 3, 0}.
                Object gilding = childData.get("gildings");
                if (gilding != null) {
                    int gid_1 = ((JSONObject) gilding).get("gid_1") != null ? Integer.parseInt(((JSONObject) gilding).get("gid_1").toString()) : 0;
                    int gid_2 = ((JSONObject) gilding).get("gid_2") != null ? Integer.parseInt(((JSONObject) gilding).get("gid_2").toString()) : 0;
                    int gid_3 = ((JSONObject) gilding).get("gid_3") != null ? Integer.parseInt(((JSONObject) gilding).get("gid_3").toString()) : 0;
                    gildings = new int[]{gid_1, gid_2, gid_3};
                }
            } catch (Exception e) {
                gildings = new int[]{0, 0, 0};
            }

            // preview parsing...
            try {
                // A Preview is built even when the key is null, and that Preview has a null url
                // and zero size. The catch covers a value that is not a JSON object, because the
                // cast fails before the Preview constructor runs.
                preview = new Preview((JSONObject) childData.get("preview"));
            } catch (Exception e) {
                preview = null;
            }

            // media parsing...
            try {
                // Built after setDomain and setUrl, because the Media constructor reads both
                // through isYoutube, getDomain and getUrl. Media is built even for a null value,
                // so it is null only if parsing throws.
                media = new Media((JSONObject) childData.get("media"));
            } catch (Exception e) {
                media = null;
            }

            // crosspost parsing...
            try {
                // Only posts with a non-empty crosspost_parent get a CrosspostSource. For other
                // posts crosspost stays null.
                if (hasCrosspost()) {
                    crosspost = new CrosspostSource((JSONArray) childData.get("crosspost_parent_list"));
                }
            } catch (Exception e) {
                crosspost = null;
            }

            // gallery parsing...
            try {
                if (isGallery()) {
                    // When parsing fails, setGallery(false) also writes "false" into the data.
                    // Link(Parcel) then reads the post as not a gallery, and determineType will
                    // not choose REDDIT_GALLERY.
                    if (!addGalleries((JSONObject) childData.get("media_metadata"), (JSONObject) childData.get("gallery_data"))) {
                        setGallery(false);
                    }
                }
            } catch (Exception e) {
                setGallery(false);
            }

            // short text parsing...
            if (getSelftext().length() > 0) {
                updateShortText();
            }
            // setTitle has already trimmed the title. Html.fromHtml converts markup and entities,
            // so "Q&amp;A" becomes "Q&A".
            setStyledTitle(getTitle());

            // updateShortUrl runs before determineType. shortUrl therefore shows the url before
            // hasImage may append ".jpg" or an imgur link is moved to https.
            updateDisplayDomain();
            updateShortUrl();
            setUpsDisplay(getUps());
            setDownsDisplay(getDowns());

            // Runs last because it reads the self flag, url, domain, crosspost id and gallery flag
            // set above.
            determineType();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Examples: a self post in subreddit "pics" gives "pics". A url containing "imgur.com/a/"
     * gives "Imgur Album". Domain "i.imgur.com" gives "Imgur". "nytimes.com" gives "nytimes".
     * "bbc.co.uk" is left unchanged.
     */
    private void updateDisplayDomain() {
        if (isSelf()) {
            displayDomain = getSubreddit();
        } else if (getUrl().contains("imgur.com/a/")) {
            displayDomain = "Imgur Album";
        } else if (getUrl().contains("imgur.com/gallery/")) {
            displayDomain = "Imgur Album";
        } else if (getDomain().contains("imgur")) {
            displayDomain = "Imgur";
        } else {
            displayDomain = getDomain();
            // Cutting a fixed 4 characters works because each listed suffix is a dot followed by
            // three letters.
            if (displayDomain.endsWith(".com")
                    || displayDomain.endsWith(".net")
                    || displayDomain.endsWith(".org")
                    || displayDomain.endsWith(".edu")
                    || displayDomain.endsWith(".gov")) {
                // cut off the ".com"
                displayDomain = displayDomain.substring(0, displayDomain.length() - 4);
            }
        }
    }

    private void updateShortUrl() {
        if (getUrl().startsWith("http://www.")) {
            shortUrl = getUrl().substring(11, getUrl().length());
        } else if (getUrl().startsWith("http://")) {
            shortUrl = getUrl().substring(7, getUrl().length());
        } else if (getUrl().startsWith("https://")) {
            shortUrl = getUrl().substring(8, getUrl().length());
        } else {
            shortUrl = getUrl();
        }
    }

    /**
     * The text is trimmed before the 100-character test. Surrounding whitespace therefore neither
     * counts toward the limit nor appears in the result.
     */
    private void updateShortText() {
        String str = getSelftext();
        if (str == null) {
            shortText = "";
        } else {
            str = str.trim();
            if (str.length() <= 100) {
                shortText = str;
            } else {
                // otherwise cut at 100 chars, or at the first line break if it comes later
                int ind = str.indexOf('\n');
                // For example, 250 characters with the first newline at 140 give the first 140
                // characters. With the newline at 30, or no newline, the result is the first 100
                // characters. Either way " &#8230;", the HTML ellipsis entity, is appended.
                if (ind >= 100) {
                    shortText = str.substring(0, ind) + " &#8230;";
                } else {
                    shortText = str.substring(0, 100) + " &#8230;";
                }
            }
        }
    }

    /**
     * Returns whether the url points straight at an image. It may also rewrite the url, so it
     * should run once per object; determineType is its only caller.
     */
    private boolean hasImage() {
        String[] ext = new String[]{".jpg", ".jpeg", ".png", ".gif", ".bmp"};
        // check for one of the above extensions
        int count = ext.length;
        for (int i = 0; i < count; i++) {
            String e = ext[i];
            // Matching uses contains, not endsWith. ".jpg?width=640" matches, and so does ".gifv",
            // which contains ".gif".
            if (getUrl().contains(e)) {
                return true;
            }
        }

        // check for imgur album
        if (getUrl().contains("imgur.com/a/")) {
            return false;
        } else if (getUrl().contains("imgur.com/gallery/")) {
            return false;
        }

        // check for domain imgur.com
        if (getUrl().contains("imgur.com") && !getUrl().contains("?")) {
            // assume jpeg
            setUrl(getUrl() + ".jpg");
            return true;
        }

        // check for domain i.reddituploads.com
        if (getUrl().contains("i.reddituploads.com")) {
            return true;
        }

        // no image of any kind
        return false;
    }

    private boolean isRedditVideo() {
        // Exact, case-insensitive domain match, so any other subdomain is not treated as a video.
        return getDomain().equalsIgnoreCase("v.redd.it");
    }

    private boolean isYoutube() {
        String[] youtubeAliases = new String[]{"youtube.com", "youtu.be", "m.youtube.com"};
        int count = youtubeAliases.length;
        for (int i = 0; i < count; i++) {
            String alias = youtubeAliases[i];
            if (getDomain().equalsIgnoreCase(alias)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns false when either section is missing or any item fails to parse. The constructor
     * then clears the gallery flag.
     */
    private boolean addGalleries(JSONObject mediaMetadata, JSONObject galleryData) {
        if (mediaMetadata == null || galleryData == null) {
            return false;
        }
        try {
            // The order of the items array sets the order of galleries. Each item's media_id is
            // the key into mediaMetadata.
            JSONArray commentList = (JSONArray) galleryData.get("items");
            for (int i = 0; i < commentList.size(); i++) {
                String rid = (String) ((JSONObject) commentList.get(i)).get("media_id");
                String caption = "";
                if (((JSONObject) commentList.get(i)).containsKey("caption")) {
                    caption = (String) ((JSONObject) commentList.get(i)).get("caption");
                }
                String outboundUrl = "";
                if (((JSONObject) commentList.get(i)).containsKey("outbound_url")) {
                    outboundUrl = (String) ((JSONObject) commentList.get(i)).get("outbound_url");
                }
                JSONObject data = (JSONObject) mediaMetadata.get(rid);
                // "m" holds the media type text and "s" the source object. The key read inside "s"
                // depends on the type: "u" for jpg, jpeg or png, "gif" for gif, and "mp4" for
                // anything else.
                String m = (String) data.get("m");
                JSONObject source = (JSONObject) data.get("s");
                // Items whose metadata has no "s" entry are skipped, so galleries can hold fewer
                // entries than items.
                if (source != null) {
                    String url;
                    if (m.contains("jpg") || m.contains("jpeg") || m.contains("png")) {
                        url = (String) source.get("u");
                    } else if (m.contains("gif")) {
                        url = (String) source.get("gif");
                    } else {
                        // mp4
                        url = (String) source.get("mp4");
                    }
                    galleries.add(new Gallery(m, url, caption, outboundUrl));
                }
            }
            // An empty items array also returns true, leaving the gallery flag set with an empty
            // list.
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Never returns null: a null obj, a missing key and a JSON null all give "". Other values go
     * through toString, so a Long 42 gives "42" and a Boolean gives "true".
     */
    private String getJsonString(String name, JSONObject obj) {
        if (obj == null) return "";
        Object val = obj.get(name);
        if (val != null) {
            return val.toString();
        } else {
            return "";
        }
    }

    /** A missing key or a JSON null gives 0. */
    private int getJsonInt(String name, JSONObject obj) {
        // Text that is not a whole number, such as "4.5", makes Integer.parseInt throw.
        String val = getJsonString(name, obj);
        return val.length() == 0 ? 0 : Integer.parseInt(val);
    }

    private double getJsonDouble(String name, JSONObject obj) {
        // A missing value gives 0.0. Example: the text "1234.5" gives 1234.5.
        String val = getJsonString(name, obj);
        return val.length() == 0 ? 0 : Double.parseDouble(val);
    }

    /**
     * Precedence is self, image, YouTube, crosspost, Reddit video, gallery, then external url. A
     * self post is always SELF_POST, and a crosspost whose domain is v.redd.it becomes CROSSPOST.
     */
    private void determineType() {
        if (isSelf()) {
            this.type = PostType.SELF_POST;
        } else if (hasImage()) {
            this.type = PostType.IMAGE;
            // ".gifv" is tested first because every ".gifv" url also contains ".gif".
            if (getUrl().contains(".gifv")) {
                setMediaType("image/gifv");
            } else if (getUrl().contains(".gif")) {
                setMediaType("image/gif");
            } else {
                setMediaType("image/jpeg");
            }

            // upgrade imgur links from http to https
            if (getUrl().contains("imgur.com") && getUrl().startsWith("http://")) {
                setUrl(getUrl().replace("http://", "https://"));
            }
        } else if (isYoutube()) {
            this.type = PostType.YOUTUBE;
        } else if (hasCrosspost()) {
            this.type = PostType.CROSSPOST;
        } else if (isRedditVideo()) {
            this.type = PostType.REDDIT_VIDEO;
        } else if (isGallery()) {
            this.type = PostType.REDDIT_GALLERY;
        } else {
            this.type = PostType.EXT_URL;
        }
    }

    /**
     * A non-static inner class, so it reads the enclosing post's domain, url and thumbnail and
     * uses its getJsonString.
     */
    public class Media {

        private String hlsUrl;
        private String thumbnailUrl;
        private String videoId;
        private String fallbackUrl;

        public Media(JSONObject mediaObject) {
            if (mediaObject != null) {
                // The branch is chosen by the post's domain, not by the keys present in
                // mediaObject.
                if (isYoutube()) {
                    JSONObject oembed = (JSONObject) mediaObject.get("oembed");

                    String thumbnailUrl = getJsonString("thumbnail_url", oembed);
                    setThumbnailUrl(thumbnailUrl);

                    // get video id
                    Uri uri = Uri.parse(getUrl());
                    // get all the parameters so we can do a case insensitive find
                    for (String param : uri.getQueryParameterNames()) {
                        if (param != null) {
                            String val = uri.getQueryParameter(param);
                            if (val != null && param.equalsIgnoreCase("v")) {
                                try {
                                    setVideoId(val);
                                } catch (NumberFormatException e) {
                                    // ignore
                                }
                            }
                        }
                    }

                    // remove all stuff we don't care about
                    Iterator iter = oembed.keySet().iterator();
                    while (iter.hasNext()) {
                        String key = (String) iter.next();
                        if (!key.equals("thumbnail_url")) {
                            iter.remove();
                        }
                    }
                } else if (isRedditVideo()) {
                    // Missing hls_url or fallback_url keys give "" through getJsonString. Both
                    // URLs stay null only when reddit_video itself is absent.
                    JSONObject reddit_video = (JSONObject) mediaObject.get("reddit_video");
                    if (reddit_video != null) {
                        String hlsUrl = getJsonString("hls_url", reddit_video);
                        setHlsUrl(hlsUrl);
                        String fallbackUrl = getJsonString("fallback_url", reddit_video);
                        setFallbackUrl(fallbackUrl);
                    }
                }
            } else {
                // Without a media object the domains are compared exactly and case-sensitively,
                // unlike isYoutube. The post's own thumbnail field is used instead of oembed.
                if (getDomain().equals("youtube.com") || getDomain().equals("m.youtube.com")) {
                    this.setThumbnailUrl(getThumbnail());
                    // get video id
                    Uri uri = Uri.parse(getUrl());
                    // get all the parameters so we can do a case insensitive find
                    for (String param : uri.getQueryParameterNames()) {
                        if (param != null) {
                            String val = uri.getQueryParameter(param);
                            if (val != null && param.equalsIgnoreCase("v")) {
                                try {
                                    setVideoId(val);
                                } catch (NumberFormatException e) {
                                    // ignore
                                }
                            }
                        }
                    }
                } else if (getDomain().equals("youtu.be")) {
                    this.setThumbnailUrl(getThumbnail());
                    if (getUrl().lastIndexOf(".be/") != -1) {
                        setVideoId(getUrl().substring(getUrl().lastIndexOf(".be/") + 4));
                        if (getVideoId().contains("?")) {
                            setVideoId(getVideoId().substring(0, getVideoId().indexOf("?")));
                        }
                    }
                }
            }
        }

        public String getFallbackUrl() {
            return fallbackUrl;
        }

        public String getHlsUrl() {
            return hlsUrl;
        }

        public String getThumbnailUrl() {
            return thumbnailUrl;
        }

        public String getVideoId() {
            return videoId;
        }

        public void setFallbackUrl(String fallbackUrl) {
            this.fallbackUrl = fallbackUrl;
        }

        public void setHlsUrl(String hlsUrl) {
            this.hlsUrl = hlsUrl;
        }

        /**
         * Null or empty values are ignored, so the field keeps its previous value, null at first,
         * instead of becoming "".
         */
        public void setThumbnailUrl(String thumbnailUrl) {
            if (thumbnailUrl != null && thumbnailUrl.length() > 0) {
                this.thumbnailUrl = thumbnailUrl;
            }
        }

        public void setVideoId(String videoId) {
            this.videoId = videoId;
        }
    }

    /**
     * Reads only the source entry of the first image, not any resized variants.
     */
    public class Preview {

        private String url;
        private int height = 0;

        public Preview(JSONObject preview) {
            url = null;
            height = 0;
            if (preview != null) {
                try {
                    JSONArray array = (JSONArray) preview.get("images");
                    if (array != null && array.size() > 0) {
                        JSONObject image = (JSONObject) array.get(0);
                        if (image != null) {
                            JSONObject sourceObj = (JSONObject) image.get("source");
                            if (sourceObj != null) {
                                // check if url exists
                                Object urlObj = sourceObj.get("url");
                                if (urlObj != null) {
                                    // Width and height are parsed before url is assigned, so a
                                    // non-null url means both were parsed. A missing width makes
                                    // parseInt("") throw, leaving url null and height 0.
                                    width = Integer.parseInt(getJsonString("width", sourceObj));
                                    height = Integer.parseInt(getJsonString("height", sourceObj));
                                    // The url is passed through LinkHelper.unescape before it is
                                    // stored.
                                    url = LinkHelper.unescape(urlObj.toString());
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    // keep whatever was parsed so far
                }
            }
        }

        public int getHeight() {
            return height;
        }

        public String getUrl() {
            return url;
        }

        public int getWidth() {
            return width;
        }

        private int width;
    }

    /**
     * A static nested class so it can be parceled alone; Link.writeToParcel sends the list with
     * writeTypedList.
     */
    public static class Gallery implements Parcelable {

        private String mediaType;
        private String url;
        private String caption;
        private String outboundUrl;
        private int kind; // 0 - jpg | 1 - gif | 2 - mp4


        public Gallery(String mediaType, String url, String caption, String outboundUrl) {
            this.mediaType = mediaType;
            // The url is unescaped here. The private Parcel constructor reads back the
            // already-unescaped value without unescaping it again.
            this.url = LinkHelper.unescape(url);
            this.caption = caption;
            this.outboundUrl = outboundUrl;
            // gif is tested first. "image/gif" gives 1, "image/png" gives 0, and any type matching
            // neither test gives 2.
            if (mediaType.contains("gif")) {
                kind = 1;
            } else if (mediaType.contains("jpg") || mediaType.contains("jpeg") || mediaType.contains("png")) {
                kind = 0;
            } else {
                kind = 2;
            }
        }

        public String getCaption() {
            return caption;
        }

        public int getKind() {
            return kind;
        }

        public String getMediaType() {
            return mediaType;
        }

        public String getOutboundUrl() {
            return outboundUrl;
        }

        public String getUrl() {
            return url;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // write all fields in order:
            // mediaType, url, caption, outboundUrl, kind
            dest.writeString(mediaType);
            // The write order must match the read order in private Gallery(Parcel).
            dest.writeString(url);
            dest.writeString(caption);
            dest.writeString(outboundUrl);
            dest.writeInt(kind);
        }

        public static final Creator<Gallery> CREATOR = new Creator<Gallery>() {
            @Override
            public Gallery createFromParcel(Parcel in) {
                return new Gallery(in);
            }

            @Override
            public Gallery[] newArray(int size) {
                return new Gallery[size];
            }
        };

        private Gallery(Parcel in) {
            // Fields are read in the same order writeToParcel wrote them.
            mediaType = in.readString();
            url = in.readString();
            caption = in.readString();
            outboundUrl = in.readString();
            kind = in.readInt();
        }
    }

    /**
     * Holds subreddit, title and permalink of the crossposted original.
     */
    public class CrosspostSource {

        public String getPermalink() {
            return permalink;
        }

        public String getSubreddit() {
            return subreddit;
        }

        public String getTitle() {
            return title;
        }

        private String subreddit = null;
        private String title = null;
        private String permalink = null;

        public CrosspostSource(JSONArray commentList) {
            // Only element 0 is read. A null or empty list leaves all three fields null, while a
            // present element with missing keys gives "".
            if (commentList != null && commentList.size() > 0) {
                try {
                    // we only get index 0
                    JSONObject crosspost = (JSONObject) commentList.get(0);
                    if (crosspost != null) {
                        this.subreddit = getJsonString("subreddit", crosspost);
                        this.title = getJsonString("title", crosspost);
                        this.permalink = getJsonString("permalink", crosspost);
                    }
                } catch (Exception e) {
                }
            }
        }
    }

    public Boolean getLikes() {
        return likes;
    }

    /**
     * Set the permalink
     *
     * @param permalink The permalink
     */
    public void setPermalink(String permalink) {
        this.permalink = permalink;
    }

    public String getLinkFlairText() {
        if (linkFlairText == null) {
            return null;
        }

        return linkFlairText;
    }

    /**
     * Values up to 999 are shown as plain digits. From 1000 up, NumberFormatter.format is
     * used.
     */
    public void setDownsDisplay(int displayDowns) {
        // Example: 1500 goes to NumberFormatter.format, and 999 becomes "999".
        if(displayDowns > 999){
            this.downsDisplay = NumberFormatter.format(displayDowns);
        }else{
            this.downsDisplay = String.valueOf(displayDowns);
        }
    }

    public PostType getType() {
        return type;
    }

    public void setUpsDisplay(int displayUps) {
        // Same threshold as setDownsDisplay. The constructors pass the parsed ups count.
        if(displayUps > 999){
            this.upsDisplay = NumberFormatter.format(displayUps);
        }else{
            this.upsDisplay = String.valueOf(displayUps);
        }
    }

    public Media getMedia() {
        return media;
    }

    public int getNumComments() {
        return numComments;
    }

    public String getPermalink() {
        return permalink;
    }

    public void setMediaType(String mediaType) {
        this.mediaType = mediaType;
    }

    public Preview getPreview() {
        return preview;
    }

    public void setSaved(boolean saved) {
        // The value is stored in the data as the text "true" or "false", so it survives parceling
        // and is read back by Boolean.parseBoolean.
        this.saved = saved;

        /* Update the Object's data Json too */
        getData().put("saved", String.valueOf(saved));
    }

    public String getDisplayDomain() {
        return displayDomain;
    }

    public void setScore(int score) {
        this.score = score;
    }

    public String getShortUrl() {
        return shortUrl;
    }

    public void setSelftext(String selftext) {
        // Null is kept as null. Any other value goes through TextUtils.clean before it is stored.
        this.selftext = selftext == null ? selftext : TextUtils.clean(selftext);
    }

    public String getMediaType() {
        // Only determineType sets mediaType, and only for IMAGE posts. Every other type reads as
        // "".
        return mediaType == null ? "" : mediaType;
    }

    public int getScore() {
        return score;
    }

    public void setStyledTitle(String title) {
        // Needs a non-null title. The result is a Spanned, ready for a text view.
        styledTitle = Html.fromHtml(title);
    }

    public String getSelftext() {
        return selftext;
    }

    public void setSpoiler(boolean spoiler) {
        this.spoiler = spoiler;
    }

    public String getShortText() {
        return shortText;
    }

    public void setStickied(boolean stickied) {
        this.stickied = stickied;
    }

    public Spanned getStyledTitle() {
        return styledTitle;
    }

    public void setSubreddit(String subreddit) {
        this.subreddit = subreddit;
    }

    public String getSubreddit() {
        return subreddit;
    }

    public void setSubredditId(String subredditId) {
        this.subredditId = subredditId;
    }

    public String getSuggestedSort() {
        return suggestedSort;
    }

    public void setSuggestedSort(String suggestedSort) {
        this.suggestedSort = suggestedSort;
    }

    public String getThumbnail() {
        return thumbnail;
    }

    public void setThumbnail(String thumbnail) {
        this.thumbnail = thumbnail;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        // Needs a non-null title. The constructors always pass at least "" from getJsonString.
        this.title = title.trim();
    }

    public int getUps() {
        return ups;
    }

    public void setUps(int ups) {
        this.ups = ups;
    }

    public int getDowns() {
        return downs;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        // The url is stored after LinkHelper.unescape. Derived shortUrl and displayDomain are not
        // refreshed here.
        this.url = LinkHelper.unescape(url);
    }

    public boolean isArchived() {
        return archived;
    }

    public void setVisited(boolean visited) {
        // The data gets a Boolean here, not a String, but getJsonString reads both through
        // toString, so parsing treats them the same.
        this.visited = visited;

        /* Update the Object's data Json too */
        getData().put("visited", visited);
    }

    public boolean hasCrosspost() {
        // Needs crosspostParentId to be set first; a missing key yields "", so the result is
        // false.
        return getCrosspostParentId().length() > 0;
    }

    public boolean isGallery() {
        return gallery;
    }

    public boolean isHidden() {
        return hidden;
    }

    public boolean isSelf() {
        return self;
    }

    @Override
    public boolean equals(Object o) {
        if (o == null) {
            return false;
        }
        if (o == this) {
            return true;
        } else if (!(o instanceof Link)) {
            return false;
        }
        // Two Links are equal whenever their ids match, whatever their other fields, for example
        // the same post loaded in two listings.
        if (((Link) o).getId().equals(this.getId())) {
            return true;
        }
        return false;
    }

    /**
     * Get the value of locked
     *
     * @return the value of locked
     */
    public boolean isLocked() {
        return locked;
    }

    /**
     * Get the value of over18
     *
     * @return the value of over18
     */
    public boolean isOver18() {
        return over18;
    }

    /**
     * Get the value of saved
     *
     * @return the value of saved
     */
    public boolean isSaved() {
        return saved;
    }

    /**
     * Get the value of spoiler
     *
     * @return the value of spoiler
     */
    public boolean isSpoiler() {
        return spoiler;
    }

    /**
     * Get the value of stickied
     *
     * @return the value of stickied
     */
    public boolean isStickied() {
        return stickied;
    }

    /**
     * Get the value of visited
     *
     * @return the value of visited
     */
    public boolean isVisited() {
        return visited;
    }

    /**
     * This method will set the value of archived.
     *
     * @param archived the value to set
     */
    public void setArchived(boolean archived) {
        this.archived = archived;
    }

    /**
     * This method will set the value of author.
     *
     * @param author the value to set
     */
    public void setAuthor(String author) {
        this.author = author;
    }

    /**
     * This method will set the value of clicked.
     *
     * @param clicked the value to set
     */
    public void setClicked(boolean clicked) {
        this.clicked = clicked;
    }

    /**
     * This method will set the value of created.
     *
     * @param created the value to set
     */
    public void setCreated(double created) {
        this.created = created;
    }

    /**
     * This method will set the value of createdUtc.
     *
     * @param createdUtc the value to set
     */
    public void setCreatedUtc(double createdUtc) {
        this.createdUtc = createdUtc;
    }

    /**
     * This method will set the value of crosspostParentId.
     *
     * @param crosspostParentId the value to set
     */
    public void setCrosspostParentId(String crosspostParentId) {
        this.crosspostParentId = crosspostParentId;
    }

    public void setDomain(String domain) {
        this.domain = domain;
    }

    /**
     * This method will set the value of downs.
     *
     * @param downs the value to set
     */
    public void setDowns(int downs) {
        this.downs = downs;
    }

    /**
     * This method will set the value of gilded.
     *
     * @param gilded the value to set
     */
    public void setGilded(int gilded) {
        this.gilded = gilded;
    }

    /**
     * Get the value of author
     *
     * @return the value of author
     */
    public String getAuthor() {
        return author;
    }

    public void setHidden(boolean hidden) {
        // Written back into the data as text so the hidden state survives parceling.
        this.hidden = hidden;

        /* Update the Object's data Json too */
        getData().put("hidden", String.valueOf(hidden));
    }

    public double getCreatedUtc() {
        return createdUtc;
    }

    /**
     * Set the value of gallery
     *
     * @param gallery new value of gallery
     */
    public void setGallery(boolean gallery) {
        // Writing back "false" here is what stops Link(Parcel) from treating a post with an
        // unparsable gallery as a gallery.
        this.gallery = gallery;

        /* Update the Object's data Json too */
        getData().put("is_gallery", String.valueOf(gallery));
    }

    public CrosspostSource getCrosspost() {
        return crosspost;
    }

    /**
     * This method will set the value of self.
     *
     * @param self the value to set
     */
    public void setSelf(boolean self) {
        this.self = self;
    }

    public String getCrosspostParentId() {
        return crosspostParentId;
    }

    /**
     * This method will set the value of likes.
     *
     * @param likes the value to set
     */
    public void setLikes(String likes) {
        // "" becomes null, "true" becomes TRUE, and any other text becomes FALSE. The raw text,
        // including "", is written back to the data.
        if (likes.equals("")) {
            this.likes = null;
        } else {
            this.likes = Boolean.valueOf(likes);
        }

        /* Update the Object's data Json too */
        getData().put("likes", likes);
    }

    public void setLinkFlairText(String linkFlairText) {
        // The data stores the unescaped text, so Link(Parcel) unescapes it a second time when
        // rebuilding.
        this.linkFlairText = LinkHelper.unescape(linkFlairText);

        /* Update the Object's data Json too */
        getData().put("link_flair_text", this.linkFlairText);
    }

    public String getDomain() {
        return domain;
    }

    /**
     * This method will set the value of locked.
     *
     * @param locked the value to set
     */
    public void setLocked(boolean locked) {
        this.locked = locked;
    }

    public ArrayList<Gallery> getGalleries() {
        // Returns the live list, so changes by callers affect this Link and what writeToParcel
        // sends.
        return galleries;
    }

    /**
     * This method will set the value of numComments.
     *
     * @param numComments the value to set
     */
    public void setNumComments(int numComments) {
        this.numComments = numComments;
    }

    /**
     * Get the value of gildings
     *
     * @return the value of gildings
     */
    public int[] getGildings() {
        // May return null when the data had no gildings key.
        return gildings;
    }

    /**
     * This method will set the value of over18.
     *
     * @param over18 the value to set
     */
    public void setOver18(boolean over18) {
        // Written back to the data as text so the value survives parceling.
        this.over18 = over18;

        /* Update the Object's data Json too */
        getData().put("over_18", String.valueOf(over18));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Only the JSON data and the gallery list go into the parcel. Every other field is rebuilt
     * from that data by Link(Parcel). Setters that also write to getData() (saved, visited,
     * hidden, likes, link_flair_text, over_18, is_gallery) survive parceling. Plain setters such as setScore
     * or setUps do not.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // all our json data is held in one object so
        // we can just transfer data via jsonobject
        dest.writeSerializable(getData()); // the json object
        // The write order of data then galleries must match the read order in Link(Parcel).
        dest.writeTypedList(galleries); // other obj's list
    }

    /**
     * Rebuilds a Link through the private Link(Parcel) constructor.
     */
    public static final Creator<Link> CREATOR = new Creator<Link>() {
        @Override
        public Link createFromParcel(Parcel in) {
            return new Link(in);
        }

        @Override
        public Link[] newArray(int size) {
            return new Link[size];
        }
    };

    /**
     * Replays the JSON constructor on the parceled data, except that galleries come from the
     * parcel rather than from addGalleries. The gallery flag comes from the is_gallery value
     * written back earlier.
     */
    private Link(Parcel in) {
        JSONObject data;
        try {
            // Reads must follow the write order of writeToParcel: the serialized data first, then
            // the gallery list.
            data = (JSONObject) in.readSerializable();
            in.readTypedList(galleries, Gallery.CREATOR); // galleries
            setData(data);
            setKind("t3");
            setId(getJsonString("id", data));
            setFullname(getJsonString("name", data));
            setDomain(getJsonString("domain", data));
            setSubreddit(getJsonString("subreddit", data));
            setSelftext(getJsonString("selftext", data));
            setStickied(Boolean.parseBoolean(getJsonString("stickied", data)));
            setArchived(Boolean.parseBoolean(getJsonString("archived", data)));
            setLocked(Boolean.parseBoolean(getJsonString("locked", data)));
            setSaved(Boolean.parseBoolean(getJsonString("saved", data)));
            setClicked(Boolean.parseBoolean(getJsonString("clicked", data)));
            setAuthor(getJsonString("author", data));
            setOver18(Boolean.parseBoolean(getJsonString("over_18", data)));
            setHidden(Boolean.parseBoolean(getJsonString("hidden", data)));
            setThumbnail(getJsonString("thumbnail", data));
            setSubredditId(getJsonString("subreddit_id", data));
            setSelf(Boolean.parseBoolean(getJsonString("is_self", data)));
            setPermalink(getJsonString("permalink", data));
            setUrl(getJsonString("url", data));
            setTitle(getJsonString("title", data));
            setLinkFlairText(getJsonString("link_flair_text", data));
            setGilded(getJsonInt("gilded", data));
            setNumComments(getJsonInt("num_comments", data));
            setSpoiler(Boolean.parseBoolean(getJsonString("spoiler", data)));
            setSuggestedSort(getJsonString("suggested_sort", data));
            setCrosspostParentId(getJsonString("crosspost_parent", data));
            setGallery(Boolean.parseBoolean(getJsonString("is_gallery", data)));
            setScore(getJsonInt("score", data));
            setUps(getJsonInt("ups", data));
            setDowns(getJsonInt("downs", data));
            setLikes(getJsonString("likes", data));
            setCreated(getJsonDouble("created", data));
            setCreatedUtc(getJsonDouble("created_utc", data));
            setVisited(Boolean.parseBoolean(getJsonString("visited", data)));

            // gildings parsing...
            try {
                Object gilding = data.get("gildings");
                if (gilding != null) {
                    int gid_1 = ((JSONObject) gilding).get("gid_1") != null ? Integer.parseInt(((JSONObject) gilding).get("gid_1").toString()) : 0;
                    int gid_2 = ((JSONObject) gilding).get("gid_2") != null ? Integer.parseInt(((JSONObject) gilding).get("gid_2").toString()) : 0;
                    int gid_3 = ((JSONObject) gilding).get("gid_3") != null ? Integer.parseInt(((JSONObject) gilding).get("gid_3").toString()) : 0;
                    gildings = new int[]{gid_1, gid_2, gid_3};
                }
            } catch (Exception e) {
                gildings = new int[]{0, 0, 0};
            }

            // preview parsing...
            try {
                preview = new Preview((JSONObject) data.get("preview"));
            } catch (Exception e) {
                preview = null;
            }

            // media parsing...
            try {
                // On this path the oembed map has already been pruned to thumbnail_url, and the
                // video id is derived again from the url.
                media = new Media((JSONObject) data.get("media"));
            } catch (Exception e) {
                media = null;
            }

            // crosspost parsing...
            try {
                if (hasCrosspost()) {
                    crosspost = new CrosspostSource((JSONArray) data.get("crosspost_parent_list"));
                }
            } catch (Exception e) {
                crosspost = null;
            }

            // short text parsing...
            if (getSelftext().length() > 0) {
                updateShortText();
            }
            setStyledTitle(getTitle());

            updateDisplayDomain();
            updateShortUrl();
            setUpsDisplay(getUps());
            setDownsDisplay(getDowns());

            // Runs on the url restored from the data, so hasImage may append ".jpg" again only if
            // the stored url lacks it.
            determineType();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends an unhide request for target on a background thread. The target string is passed
     * unchanged to RedditApi.unhide.
     */
    public static class UnhideTask extends AsyncTask<Void, Void, Void> {
        private String target;

        public UnhideTask(String target) {
            this.target = target;
        }

        @Override
        public void onPreExecute() {
            // check to see if we can proceed or if we need to cancel due to being disabled
            if (AccountManager2.getInstance().isLoggedOut()) {
                cancel(true);
            }
        }

        @Override
        protected Void doInBackground(Void... args) {
            // The task returns no result, so the return value is always null.
            RedditApi.unhide(target);
            return null;
        }
    }

    /**
     * Mirrors UnhideTask, but calls RedditApi.hide with the same logged-out check.
     */
    public static class HideTask extends AsyncTask<Void, Void, Void> {
        private String target;

        public HideTask(String target) {
            this.target = target;
        }

        @Override
        public void onPreExecute() {
            // check to see if we can proceed or if we need to cancel due to being disabled
            if (AccountManager2.getInstance().isLoggedOut()) {
                cancel(true);
            }
        }

        @Override
        protected Void doInBackground(Void... args) {
            // target is passed unchanged, and nothing is returned to the caller.
            RedditApi.hide(target);
            return null;
        }
    }
}
