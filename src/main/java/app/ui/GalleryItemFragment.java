/*
 * Shows one gallery entry full screen: a still image decoded by Picasso into a zoomable view, or a
 * GIF drawn by a WebView sized to the screen width, with an optional caption and outbound link
 * underneath. The lifecycle order matters: onCreate reads the five arguments written by
 * newInstance, onViewCreated keeps the root view, and onActivityCreated reads the tap-to-close
 * preference, binds the views and starts loading by media type. The decoded bitmap is shared
 * state; once the Picasso target sets it, sharing and reverse search are enabled in the overflow
 * menu, and so is the still-image branch of saving. Download and share first pass a
 * storage-permission check below API 29, and onRequestPermissionsResult resumes them by request
 * code 1 or 2.
 */
package app.ui;

import android.Manifest;
import android.animation.Animator;
import android.animation.Animator.AnimatorListener;
import android.app.DownloadManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapFactory.Options;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.StyleSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TextView.BufferType;
import android.widget.Toast;

import androidx.appcompat.widget.PopupMenu;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.google.android.material.snackbar.Snackbar;
import com.elneren.apps.reddit_now.R;
import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import it.sephiroth.android.library.imagezoom.ImageViewTouch;
import it.sephiroth.android.library.imagezoom.ImageViewTouchBase;

import app.images.ImageUtils;

import app.util.DisplayUtils;
import app.utils.IntentUtils;
import app.resources.SettingsStore;

import app.widget.GalleryPopupMenu;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.UUID;

public class GalleryItemFragment extends Fragment {

    private String mimeType;
    private String url;
    private String outboundUrl;
    private String caption;
    private Typeface typeface;
    private ImageViewTouch imageView;
    ProgressBar progressBar;
    /**
     * 0 selects the Picasso still-image path, 1 the GIF WebView path, and any other value shows
     * the unknown-media message; saveMedia branches on the same values.
     */
    private int mediaType;
    /**
     * Held in a field so the target stays strongly reachable until Picasso calls back, since
     * Picasso keeps only a weak reference to a Target.
     */
    private Target imageTarget;
    /**
     * Stays null until onBitmapLoaded gets a non-null bitmap; while null, image share and search
     * are disabled in the menu and saveMedia cannot save a still image.
     */
    private Bitmap bitmap = null;
    private View rootView;
    private View captionContainer;
    private TextView captionView;
    private TextView outboundUrlView;
    private ImageButton moreButton;
    private SharedPreferences preferences;
    /**
     * Read in onActivityCreated from the "tap_to_close_images" preference, defaulting to false;
     * when set, a tap on the image or GIF finishes the activity.
     */
    private boolean tapToClose;

    /**
     * Request code 1 ties this request to the case in onRequestPermissionsResult that calls
     * saveMedia once the permission is granted.
     */
    private void requestDownload() {
        if(getActivity() == null) return;
        // From API 29 (Q) on, no write permission is requested and saving goes ahead at once.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.Q && ContextCompat.checkSelfPermission(getActivity(),
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    1);
        } else {
            saveMedia();
        }
    }

    /**
     * Takes the bounds read by ImageSizeTask and scales the GIF to the full screen width while
     * keeping its aspect ratio; any exception here, such as a division by a zero width, shows the
     * failure message instead.
     */
    private void showGif(String url, BitmapFactory.Options options) {
        try {
            int gifHeight = 0;
            int screenWidth = 0;
            DisplayMetrics displayMetrics = new DisplayMetrics();
            if(getActivity() != null) {
                getActivity().getWindowManager()
                        .getDefaultDisplay().getMetrics(displayMetrics);
                screenWidth = displayMetrics.widthPixels;
                // Aspect-preserving height, e.g. a 400x300 GIF on a 1080-pixel-wide screen gives
                // 300 * 1080 / 400 = 810.
                gifHeight = options.outHeight * screenWidth / options.outWidth;
            }
            // Width stays 0 when the fragment has no activity, so no layout can be computed and
            // the failure message is shown.
            if(screenWidth == 0) {
                rootView.findViewById(R.id.loading_failed_message)
                        .setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.GONE);
            } else {
                WebView webView = (WebView) rootView
                        .findViewById(R.id.gif_webview);
                RelativeLayout.LayoutParams params =
                        new RelativeLayout.LayoutParams(displayMetrics.widthPixels,
                                gifHeight * displayMetrics.widthPixels / screenWidth);
                // The URL is HTML-escaped before it goes into the src attribute so quotes or angle
                // brackets in it cannot break out of the tag; the img fills the sized WebView.
                String html = "<html><head></head><body style=\"margin:0;padding:0;" +
                        "background-color:#000000\"><img src=\"" + TextUtils.htmlEncode(url)
                        + "\" width=\"100%\" height=\"100%\" /></body></html>";
                params.addRule(RelativeLayout.CENTER_VERTICAL);
                webView.setLayoutParams(params);
                webView.setBackgroundColor(Color.rgb(0, 0, 0));
                WebSettings webSettings = webView.getSettings();
                webSettings.setJavaScriptEnabled(false);
                // With a null base URL the page has no origin of its own; the img tag loads the
                // GIF over the network.
                webView.loadDataWithBaseURL(null, html, "text/html", "utf-8", null);
                webView.setVerticalScrollBarEnabled(false);
                webView.setHorizontalScrollBarEnabled(false);
                if(tapToClose)
                    webView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            closeActivity();
                        }
                    });
                // Returning true consumes every touch, so the WebView neither scrolls nor zooms;
                // turning ACTION_UP into performClick is what lets the tap-to-close click listener
                // above fire.
                webView.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        if ( event.getAction() == MotionEvent.ACTION_UP) {
                            v.performClick();
                        }
                        return true;
                    }
                });
                rootView.findViewById(R.id.gif_webview)
                        .setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.GONE);
            }
        } catch(Exception e) {
            rootView.findViewById(R.id.loading_failed_message)
                    .setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.GONE);
        }
    }

    /**
     * Finds a GIF's pixel size off the UI thread before showGif lays out the WebView;
     * onPostExecute runs back on the UI thread and touches views.
     */
    public class ImageSizeTask extends AsyncTask<Void, Void, Options> {

        private String url;

        public ImageSizeTask(String url) {
            this.url = url;
        }

        @Override
        protected Options doInBackground(Void... params) {
            try {
                Options options = null;
                try {
                    options = new Options();
                    // Bounds-only decoding fills outWidth and outHeight without allocating pixels,
                    // so only the header bytes are needed.
                    options.inJustDecodeBounds = true;
                    // The request goes to the URL as rewritten by
                    // SettingsStore.applyServerOverride; the finally block closes the stream even
                    // if decoding throws.
                    InputStream in = (InputStream) new URL(SettingsStore.applyServerOverride(url)).getContent();
                    try {
                        BitmapFactory.decodeStream(in, null, options);
                    } finally {
                        in.close();
                    }
                } catch (MalformedURLException e) {
                    e.printStackTrace();
                    return null;
                } catch (IOException e) {
                    e.printStackTrace();
                    return null;
                }
                // Returns null for a malformed URL, an I/O error or any other exception, which
                // onPostExecute treats as a failed load.
                return options;
            } catch(Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Options options) {
            // showGif receives this task's url field unchanged together with the measured bounds.
            if(options != null)
                showGif(url, options);
            else {
                rootView.findViewById(R.id.loading_failed_message)
                        .setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Sets up the zoomable view and starts an asynchronous Picasso load; results arrive in
     * imageTarget on the main thread.
     */
    private void loadImage() {
        imageView = (ImageViewTouch) rootView
                .findViewById(R.id.image_view_touch);
        // Forces software rendering for this view.
        imageView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        // Fit-to-screen scales the whole image into the view; quick scale stays on while
        // double-tap zoom is turned off.
        imageView.setDisplayType(ImageViewTouchBase.DisplayType.FIT_TO_SCREEN);
        imageView.setQuickScaleEnabled(true);
        imageView.setDoubleTapEnabled(false);
        imageTarget = new Target() {

            private boolean loaded = false;

            @Override
            public void onPrepareLoad(Drawable placeHolder) {
            }

            @Override
            public void onBitmapLoaded(final Bitmap bitmap, Picasso.LoadedFrom from) {
                // A null bitmap is handled the same way as onBitmapFailed: the spinner is hidden and
                // the failure message is shown.
                if(null != bitmap) {
                    // Storing the bitmap in the fragment field is what later enables share, search
                    // and still-image save.
                    GalleryItemFragment.this.bitmap = bitmap;
                    // Starts fully transparent and fades in over 250 ms; the bitmap is set when
                    // the animation starts, and the spinner is hidden only when it ends.
                    imageView.setAlpha(0.0f);
                    imageView.animate().alpha(1.0f)
                            .setDuration(250)
                            .setListener(new AnimatorListener() {
                                @Override
                                public void onAnimationStart(Animator animator) {
                                    imageView.setImageBitmap(bitmap);
                                }

                                @Override
                                public void onAnimationEnd(Animator animator) {
                                    progressBar.setVisibility(View.GONE);
                                }

                                @Override
                                public void onAnimationCancel(Animator animator) {

                                }

                                @Override
                                public void onAnimationRepeat(Animator animator) {

                                }
                            });
                    // The single-tap listener is attached only after a successful load, so a
                    // failed image never closes on tap.
                    if(tapToClose)
                        imageView.setSingleTapListener(
                                new ImageViewTouch.OnImageViewTouchSingleTapListener() {
                                    @Override
                                    public void onSingleTapConfirmed() {
                                        closeActivity();
                                    }
                                }
                        );
                }
                else {
                    progressBar.setVisibility(View.GONE);
                    rootView.findViewById(R.id.loading_failed_message)
                            .setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onBitmapFailed(Drawable errorDrawable) {
                progressBar.setVisibility(View.GONE);
                rootView.findViewById(R.id.loading_failed_message)
                        .setVisibility(View.VISIBLE);
            }

        };
        imageView.setVisibility(View.VISIBLE);
        // resize(1000, 0) caps the width at 1000 px and derives the height from the aspect ratio,
        // e.g. 3000x2000 becomes 1000x667; onlyScaleDown leaves narrower images at their size, and
        // the two memory policies skip reading and writing Picasso's memory cache.
        Picasso.with(getActivity()).load(SettingsStore.applyServerOverride(url)).resize(1000,0)
                .onlyScaleDown().memoryPolicy(MemoryPolicy.NO_CACHE, MemoryPolicy.NO_STORE).into(imageTarget);
    }

    private void closeActivity() {
        if(getActivity() != null)
            getActivity().finish();
    }

    /**
     * Name pattern with dashes and an underscore, no colons or slashes; two saves within the same
     * second get the same name.
     */
    private String timestampFileName() {
        return new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss").format(new Date());
    }

    /***
     * instantiate a new gallery item fragment.
     */
    public static GalleryItemFragment newInstance(String mimeType, String url,
                                                  String caption, String outboundUrl,
                                                  int mediaType) {
        // The keys written here must match those read in onCreate, which reads none of them unless
        // all five are present.
        GalleryItemFragment fragment = new GalleryItemFragment();
        Bundle args = new Bundle();
        args.putString("mimetype", mimeType);
        args.putString("url", url);
        args.putString("caption", caption);
        args.putString("outboundurl", outboundUrl);
        args.putInt("mediatype", mediaType);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Branches on mediaType: a still image is written from the decoded bitmap, and a GIF is
     * fetched again by the system DownloadManager.
     */
    private void saveMedia() {
        // A still image whose bitmap is still null falls through to the final else and shows the
        // download error toast.
        if(mediaType == 0 && bitmap != null) {
            Uri uri = ImageUtils.saveImage(getContext(), bitmap, timestampFileName());
            if (uri != null) {
                Log.i("VIEWIMAGEACTIVITY", "Uri: " + uri);
                Snackbar snackbar = Snackbar.make(rootView,
                        getString(R.string.success_download_image), Snackbar.LENGTH_LONG);
                snackbar.setAction(getString(R.string.action_view),
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Intent intent = new Intent(Intent.ACTION_VIEW);
                                // The View action hands the saved Uri to a viewer with read
                                // permission granted for that Uri.
                                intent.setDataAndType(uri, "image/jpeg");
                                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                intent.putExtra(Intent.EXTRA_STREAM, uri);
                                startActivity(intent);
                            }
                        });
                snackbar.show();
            } else {
                Toast.makeText(getContext(), getString(R.string.download_uri_null),
                        Toast.LENGTH_LONG).show();
            }
        } else if(mediaType == 1) {
            if(getActivity() == null) return;
            // The GIF download uses the raw url, not the server-overridden one used for display.
            DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
            request.setDescription(getString(R.string.saving_gif));
            request.setTitle(getString(R.string.app_name));
            request.allowScanningByMediaScanner();
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            String separator = java.io.File.separator;
            // The file lands under Downloads/Reddit_Now/ with the timestamp name and a .gif
            // extension.
            String destination = separator + "Reddit_Now" + separator + timestampFileName() + ".gif";
            request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, destination);
            DownloadManager manager = (DownloadManager) getActivity().getSystemService(Context.DOWNLOAD_SERVICE);
            if(manager != null) {
                manager.enqueue(request);
                // enqueue returns at once; the notification set above reports completion.
                Snackbar.make(rootView, getString(R.string.gif_downloading), Snackbar.LENGTH_LONG).show();
            } else {
                Snackbar.make(rootView, getString(R.string.download_manager_failed), Snackbar.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(getContext(), getString(R.string.download_error),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Shares the decoded bitmap as image/jpeg through the system chooser; without a bitmap it only
     * shows an error toast.
     */
    private void shareImage() {
        if(getActivity() == null) return;
        if(bitmap != null) {
            // A random UUID name means each share saves a new file instead of reusing a name; the
            // file provider's Uri is readable by the app that receives it.
            Uri imageUri = ImageUtils.saveImage(getActivity(), bitmap, UUID.randomUUID().toString());
            Intent share = new Intent(Intent.ACTION_SEND);
            share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            share.setType("image/jpeg");
            share.putExtra(Intent.EXTRA_STREAM, imageUri);
            startActivity(Intent.createChooser(share, getResources().getText(R.string.action_share_image)));
        } else {
            Toast.makeText(getContext(),
                    getString(R.string.share_error), Toast.LENGTH_LONG).show();
        }
    }

    private void requestShare() {
        if(getActivity() == null) return;
        // As with download, the permission is checked only below API 29. Request code 2
        // resumes shareImage.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.Q && ContextCompat
                .checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(
                            new String[]{Manifest.permission
                                    .WRITE_EXTERNAL_STORAGE},
                            2);

        } else {

            shareImage();
        }
    }

    /**
     * Request codes 1 and 2 come from requestDownload and requestShare; any other code is ignored.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                // grantResults can be empty when the request is interrupted, so the length is
                // checked before reading the first entry.
                if(grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    saveMedia();
                } else {
                    // permission denied, show error message.
                    Snackbar.make(
                            rootView,
                            getString(R.string.download_permission_error),
                            Snackbar.LENGTH_LONG
                    ).show();
                }
                break;
            case 2:
                if(grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    shareImage();
                } else {
                    // permission denied, show error message.
                    Snackbar.make(
                            rootView,
                            getString(R.string.share_permission_error),
                            Snackbar.LENGTH_LONG
                    ).show();
                }
                break;
        }
    }

    /**
     * Keeps the inflated root view; onActivityCreated and every load callback look up child views
     * through it, so it must be set before they run.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        rootView = view;
    }

    /**
     * Builds the overflow menu anew on every tap of the more button.
     */
    private OnClickListener moreClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            PopupMenu popupMenu =
                    new GalleryPopupMenu(getActivity(), v);
            // Share image and reverse search both need the decoded bitmap, so they stay disabled
            // until the image has loaded.
            if(bitmap == null) {
                popupMenu.getMenu().findItem(R.id.action_share_image).setEnabled(false);
                popupMenu.getMenu().findItem(R.id.action_search).setEnabled(false);
            }
            // With a null url no item listener is attached and the menu is never shown.
            if(url != null) {
                popupMenu
                        .setOnMenuItemClickListener(new PopupMenu
                                .OnMenuItemClickListener() {
                            @Override
                            public boolean onMenuItemClick(MenuItem item) {
                                switch (item.getItemId()) {
                                    case R.id.action_download:
                                        requestDownload();
                                        break;
                                    case R.id.action_share_image:
                                        requestShare();
                                        break;
                                    case R.id.action_copy:
                                        if (getActivity() != null) {
                                            ClipboardManager clipboard = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
                                            ClipData clip = ClipData.newPlainText("URL", url);
                                            clipboard.setPrimaryClip(clip);
                                            Toast.makeText(getContext(), getString(R.string.copy_clipboard_success), Toast.LENGTH_SHORT).show();
                                        }
                                        break;
                                    case R.id.action_share_link:
                                        Intent share = new Intent();
                                        share.setAction(Intent.ACTION_SEND);
                                        share.putExtra(Intent.EXTRA_SUBJECT, "Share");
                                        share.putExtra(Intent.EXTRA_TEXT, url);
                                        share.setType("text/plain");
                                        startActivity(Intent.createChooser(share, getResources().getText(R.string.action_share_link)));
                                        break;
                                    case R.id.action_search:
                                        // The url is percent-encoded as the image_url query
                                        // parameter, and the full search URL also goes through
                                        // applyServerOverride.
                                        Intent browserIntent = new Intent(Intent.ACTION_VIEW,
                                                Uri.parse(SettingsStore.applyServerOverride("http://images.google.com/searchbyimage?image_url=" + Uri.encode(url))));
                                        startActivity(browserIntent);
                                        break;
                                    case R.id.action_view_in_browser:
                                        Intent viewIntent = new Intent(Intent.ACTION_VIEW,
                                                Uri.parse(url));
                                        startActivity(viewIntent);
                                        break;
                                }
                                // Returns true for every item, marking the click as handled even
                                // for ids not in the switch.
                                return true;
                            }
                        });
                popupMenu.show();
            }
        }

    };

    /**
     * Runs after onViewCreated, so rootView is set; it binds views, picks the loader for mediaType
     * and fills the caption area.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        tapToClose = preferences.getBoolean("tap_to_close_images", false);
        progressBar = (ProgressBar) rootView.findViewById(R.id.progress_bar);
        captionContainer = (View) rootView.findViewById(R.id.caption_container);
        captionView = (TextView) rootView.findViewById(R.id.caption);
        outboundUrlView = (TextView) rootView.findViewById(R.id.outbound_url);
        if(getActivity() != null) {
            // Both caption texts use Roboto Regular loaded from the app's assets; if the activity
            // is missing, they keep the default typeface.
            typeface = Typeface.createFromAsset(getActivity().getAssets(), "fonts/Roboto-Regular.ttf");
            captionView.setTypeface(typeface);
            outboundUrlView.setTypeface(typeface);
        }

        moreButton = (ImageButton) rootView.findViewById(R.id.button_more_image);
        moreButton.setOnClickListener(moreClickListener);
        if(mediaType == 0) {
            loadImage();
        } else if(mediaType == 1) { // GIF
            new ImageSizeTask(url).execute();
        } else { // unknown type
            progressBar.setVisibility(View.GONE);
            TextView messageText = (TextView) rootView
                    .findViewById(R.id.loading_failed_message);
            messageText.setText(getString(R.string.reddit_gallery_unknown_media_type));
            messageText.setVisibility(View.VISIBLE);
        }

        // The container is shown if there is a caption, an outbound URL, or both.
        if(caption.length() > 0) {
            captionView.setText(caption);
            captionView.setVisibility(View.VISIBLE);
            captionContainer.setVisibility(View.VISIBLE);
            // With both texts present, the caption's bottom padding shrinks to 5 dp (the other
            // sides stay at 10 dp) so it sits closer to the link below.
            if(outboundUrl.length() > 0)
                captionView.setPadding(DisplayUtils.dpToPx(10), DisplayUtils.dpToPx(10), DisplayUtils.dpToPx(10), DisplayUtils.dpToPx(5));
        }
        if(outboundUrl.length() > 0) {
            SpannableString spanText = new SpannableString(outboundUrl);
            // Bold spans the whole URL text, from index 0 to its length.
            spanText.setSpan(new StyleSpan(Typeface.BOLD), 0, spanText.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            outboundUrlView.setText(spanText, BufferType.SPANNABLE);
            outboundUrlView.setVisibility(View.VISIBLE);
            captionContainer.setVisibility(View.VISIBLE);
            outboundUrlView.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Tapping the link opens outboundUrl through IntentUtils.openUrl with the host
                    // activity.
                    IntentUtils.openUrl(getActivity(), outboundUrl);
                }
            });
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // read the fragment arguments
        if(getArguments() != null
                && getArguments().containsKey("mimetype")
                && getArguments().containsKey("url")
                && getArguments().containsKey("caption")
                && getArguments().containsKey("outboundurl")
                && getArguments().containsKey("mediatype")) {
            mimeType = getArguments().getString("mimetype");
            url = getArguments().getString("url");
            caption = getArguments().getString("caption");
            outboundUrl = getArguments().getString("outboundurl");
            mediaType = getArguments().getInt("mediatype");
        }
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_gallery_item, container, false);
    }
}
