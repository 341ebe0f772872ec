package api;

import java.util.AbstractMap;

import app.api.RedditApi;

/**
 * Gfycat's public API: the JSON of a gfycat (gfyItem with mobileUrl, mp4Url).
 */
public class GfycatApi {

    /**
     * GETs the JSON at url; attempt counts the tries made so far. Returns null on failure.
     */
    public static AbstractMap fetchJson(String url, int attempt) {
        return RedditApi.getJson(url, attempt);
    }
}
