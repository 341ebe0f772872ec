package app.images;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import app.resources.SettingsStore;

/**
 * Saving, downloading and decoding of bitmaps.
 */
public class ImageUtils {

    private static final String TAG = "ImageUtils";
    /**
     * Authority of GenericFileProvider in the manifest (the sync provider uses the package name).
     */
    public static final String FILE_PROVIDER_AUTHORITY = "com.elneren.apps.reddit_now.fileprovider";

    /**
     * Writes the bitmap as JPEG to Pictures/Reddit_Now/<name>.jpg in the app's storage and
     * returns a content Uri for it through the file provider, or null when it could not be saved.
     */
    public static Uri saveImage(Context context, Bitmap bitmap, String name) {
        File dir = new File(context.getExternalFilesDir(Environment.DIRECTORY_PICTURES), "Reddit_Now");
        if (!dir.isDirectory() && !dir.mkdirs()) {
            Log.e(TAG, "Could not create " + dir);
            return null;
        }

        File file = new File(dir, name + ".jpg");
        try (OutputStream out = new FileOutputStream(file)) {
            if (!bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out)) {
                return null;
            }
        } catch (IOException e) {
            Log.e(TAG, "Could not save " + file, e);
            return null;
        }

        try {
            return FileProvider.getUriForFile(context, FILE_PROVIDER_AUTHORITY, file);
        } catch (IllegalArgumentException e) {
            Log.e(TAG, "No file provider path for " + file, e);
            return null;
        }
    }

    /**
     * Downloads an image and decodes it at about the requested size (never smaller). Returns null
     * when it cannot be loaded. Call it off the main thread.
     */
    public static Bitmap loadBitmap(String url, int reqWidth, int reqHeight) {
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            try (InputStream in = open(url)) {
                BitmapFactory.decodeStream(in, null, options);
            }

            options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
            options.inJustDecodeBounds = false;
            try (InputStream in = open(url)) {
                return BitmapFactory.decodeStream(in, null, options);
            }
        } catch (IOException e) {
            Log.e(TAG, "Could not load " + url, e);
            return null;
        }
    }

    /**
     * Decodes the image behind a content or file Uri at about the requested size, or null.
     */
    public static Bitmap decodeSampledBitmapFromUri(Context context, Uri uri, int reqWidth, int reqHeight) {
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            try (InputStream in = context.getContentResolver().openInputStream(uri)) {
                BitmapFactory.decodeStream(in, null, options);
            }

            options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
            options.inJustDecodeBounds = false;
            try (InputStream in = context.getContentResolver().openInputStream(uri)) {
                return BitmapFactory.decodeStream(in, null, options);
            }
        } catch (IOException | SecurityException e) {
            Log.e(TAG, "Could not decode " + uri, e);
            return null;
        }
    }

    private static InputStream open(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(SettingsStore.applyServerOverride(url)).openConnection();
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(15000);
        return connection.getInputStream();
    }

    /**
     * The largest power of two that keeps both sides at least as large as requested.
     */
    private static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        int inSampleSize = 1;
        if (reqWidth <= 0 || reqHeight <= 0) {
            return inSampleSize;
        }
        while (options.outWidth / (inSampleSize * 2) >= reqWidth
                && options.outHeight / (inSampleSize * 2) >= reqHeight) {
            inSampleSize *= 2;
        }
        return inSampleSize;
    }
}
