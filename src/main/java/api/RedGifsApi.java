/*
 * Fetches JSON objects from the RedGifs API with a bearer token kept in SettingsStore. fetchJson
 * reuses the stored token, or first asks the temporary-token endpoint for one, and then calls get
 * with it. A 401 on a call that sent a token is raised as TokenRefusedException, which clears the
 * stored token so the retry fetches a new one. Every other failure is logged and gives null.
 */
package api;

import android.util.Log;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.AbstractMap;

import app.resources.AppInfo;
import app.resources.SettingsStore;

/**
 * The RedGifs v2 API. Its calls need a bearer token; a temporary one is fetched when none is
 * stored, and again when the stored one is refused.
 */
public class RedGifsApi {

    /**
     * Requested with no Authorization header, so a 401 here is not a refusal and gives null like
     * any other non-2xx status.
     */
    private static final String TOKEN_URL = "https://api.redgifs.com/v2/auth/temporary";

    /**
     * GETs the JSON at url (e.g. https://api.redgifs.com/v2/gifs/&lt;id&gt;). attempt counts the
     * tries made so far: a refused token is replaced and the call repeated once. Returns null on
     * failure.
     */
    public static AbstractMap fetchJson(String url, int attempt) {
        try {
            String token = SettingsStore.getRedgifsAccessToken();
            // Null means no token was ever stored, or the stored one was cleared after a refusal.
            if (token == null) {
                JSONObject answer = get(TOKEN_URL, null);
                token = answer != null ? (String) answer.get("token") : null;
                if (token == null) {
                    return null;
                }
                SettingsStore.setRedgifsAccessToken(token);
            }
            return get(url, token);
        } catch (TokenRefusedException e) {
            SettingsStore.setRedgifsAccessToken(null);
            return attempt < 1 ? fetchJson(url, attempt + 1) : null;
        } catch (Exception e) {
            Log.w("RedGifsApi", url + ": " + e.getMessage());
            return null;
        }
    }

    private static class TokenRefusedException extends IOException {
    }

    private static JSONObject get(String url, String token) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(SettingsStore.applyServerOverride(url)).openConnection();
        try {
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            connection.setRequestProperty("User-Agent", AppInfo.getUserAgent());
            if (token != null) {
                connection.setRequestProperty("Authorization", "Bearer " + token);
            }
            int status = connection.getResponseCode();
            // Checking the token keeps the unauthorized token request out of the retry path.
            if (status == HttpURLConnection.HTTP_UNAUTHORIZED && token != null) {
                throw new TokenRefusedException();
            }
            if (status / 100 != 2) {
                return null;
            }
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                body.write(buffer, 0, n);
            }
            in.close();
            // A body that parses to an array or a bare value also gives null.
            Object json = new JSONParser().parse(body.toString("UTF-8"));
            return json instanceof JSONObject ? (JSONObject) json : null;
        } finally {
            connection.disconnect();
        }
    }
}
