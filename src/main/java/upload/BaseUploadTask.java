/*
 * Posts an image to an HTTP upload endpoint on a background thread and turns the JSON answer into
 * an image address. doInBackground reads the whole content Uri into memory and sends it
 * Base64-encoded as a form field. On a 2xx answer it reads data.id from the response. A missing
 * stream, a non-2xx status, a missing id or any exception each give null.
 */
package upload;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Base64;
import android.util.Log;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import app.resources.AppInfo;
import app.resources.SettingsStore;

/**
 * Uploads the image at a content Uri to imgur anonymously. The result is the image's address
 * without a file extension (https://i.imgur.com/&lt;id&gt;), or null when the upload failed.
 */
public class BaseUploadTask extends AsyncTask<Void, Void, String> {

    private static final String UPLOAD_URL = "https://api.imgur.com/3/image";

    private static final String IMGUR_CLIENT_ID = "rn-imgur-client";

    private final Uri imageUri;
    private final Context context;

    public BaseUploadTask(Uri imageUri, Context context) {
        this.imageUri = imageUri;
        // Only the application context is kept, so the task does not hold on to the passed context
        // for the length of the upload.
        this.context = context.getApplicationContext();
    }

    @Override
    protected String doInBackground(Void... params) {
        HttpURLConnection connection = null;
        try {
            InputStream in = context.getContentResolver().openInputStream(imageUri);
            // A null stream from the resolver counts as a failed upload.
            if (in == null) {
                return null;
            }
            ByteArrayOutputStream image = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            try {
                while ((n = in.read(buffer)) != -1) {
                    image.write(buffer, 0, n);
                }
            } finally {
                in.close();
            }

            // NO_WRAP keeps the Base64 text on one line, and URL-encoding then escapes its plus,
            // slash and equals signs so that the form body parses back to the same text. The
            // encoded image is about a third larger than the file.
            String body = "type=base64&image=" + URLEncoder.encode(Base64.encodeToString(image.toByteArray(), Base64.NO_WRAP), "UTF-8");
            connection = (HttpURLConnection) new URL(SettingsStore.applyServerOverride(UPLOAD_URL)).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(60000);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("User-Agent", AppInfo.getUserAgent());
            connection.setRequestProperty("Authorization", "Client-ID " + IMGUR_CLIENT_ID);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            OutputStream out = connection.getOutputStream();
            out.write(body.getBytes(StandardCharsets.UTF_8));
            out.close();

            // Integer division groups the statuses, e.g. 201 / 100 is 2 and passes, while 403
            // gives 4 and fails.
            if (connection.getResponseCode() / 100 != 2) {
                return null;
            }
            ByteArrayOutputStream answer = new ByteArrayOutputStream();
            InputStream response = connection.getInputStream();
            while ((n = response.read(buffer)) != -1) {
                answer.write(buffer, 0, n);
            }
            response.close();
            JSONObject json = (JSONObject) new JSONParser().parse(answer.toString("UTF-8"));
            JSONObject data = (JSONObject) json.get("data");
            if (data == null || data.get("id") == null) {
                return null;
            }
            return "https://i.imgur.com/" + data.get("id");
        } catch (Exception e) {
            Log.w("BaseUploadTask", "upload failed: " + e.getMessage());
            return null;
        } finally {
            // This runs on every path, including the early returns and any exceptions after the
            // connection was opened.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
