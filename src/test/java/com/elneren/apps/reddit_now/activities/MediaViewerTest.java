/*
 * Robolectric tests for the media viewers: each opens a viewer as the app would, either through
 * IntentUtils.openUrl or with an explicit intent carrying a post read from the test server. They
 * then check the shown media, the menu actions and the touch handling. source() reads the URI of
 * ExoPlayer's current item, and tapMenuItem with findList drives popup menus. uploadImage gives
 * the image tests a real picture link, and findText and touch help with the TV screen and
 * gestures. A @Before step clears FileProvider's static path cache so each test's Application
 * builds fresh storage paths.
 */
package com.elneren.apps.reddit_now.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;

import com.elneren.apps.reddit_now.AppTest;
import com.elneren.apps.reddit_now.R;
import com.elneren.apps.reddit_now.apis.reddit.things.Link;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.ui.PlayerView;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Base64;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import app.api.RedditApi;
import app.util.DisplayUtils;
import app.resources.SettingsStore;
import app.utils.IntentUtils;

public class MediaViewerTest extends AppTest {

    /**
     * sCache is a static map in FileProvider; clearing it by reflection makes the next
     * getUriForFile resolve paths from the current Application.
     */
    @Before
    public void forgetStoragePaths() throws Exception {
        // FileProvider keeps the storage paths of the first test's Application
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
    }

    /** Opens the url as a post card does and starts the viewer it chose. */
    private Activity open(String url) throws Exception {
        // openUrl chooses the viewer and starts it. The shadow records the intent, which
        // getNextStartedActivity pops.
        IntentUtils.openUrl(app, url);
        Intent started = shadowOf(app).getNextStartedActivity();
        // The viewer class is loaded by the name in the intent's component and built with that
        // same intent, so it sees the extras openUrl set.
        Class<? extends Activity> cls = Class.forName(started.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(cls, started).setup().get();
    }

    private static String source(Activity activity) {
        // Returns null while no player is attached or no item is loaded; tests poll it with
        // waitFor.
        Player player = ((PlayerView) activity.findViewById(R.id.player_view)).getPlayer();
        MediaItem item = player == null ? null : player.getCurrentMediaItem();
        return item == null ? null : item.localConfiguration.uri.toString();
    }

    /** Taps the item of the popup menu the anchor opens. */
    private void tapMenuItem(View anchor, int itemId) {
        // Clicking the anchor shows a popup window. Its content is searched for the ListView whose
        // items are MenuItems, and the item with the given id is clicked.
        anchor.performClick();
        ListView list = findList(shadowOf(app).getLatestPopupWindow().getContentView());
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (((MenuItem) list.getAdapter().getItem(i)).getItemId() == itemId) {
                list.performItemClick(list, i, list.getAdapter().getItemId(i));
                return;
            }
        }
        // Reached only when no item has the id.
        throw new AssertionError("no menu item " + itemId);
    }

    /**
     * Depth-first search in child order that returns the first ListView found, or null.
     */
    private static ListView findList(View view) {
        if (view instanceof ListView) {
            return (ListView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                ListView found = findList(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Uploads a picture through imgur's API, as the submit screen does, and returns its link. */
    private String uploadImage() throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A 40x30 all-black RGB image encoded as PNG.
        ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", png);
        HttpURLConnection c = (HttpURLConnection) new URL(server.baseUrl() + "/3/image").openConnection();
        c.setDoOutput(true);
        c.setRequestProperty("Authorization", "Client-ID test");
        // The base64 text is URL-encoded because it travels in a form body, where + and / would
        // otherwise be altered.
        c.getOutputStream().write(("type=base64&image=" + URLEncoder.encode(
                Base64.getEncoder().encodeToString(png.toByteArray()), "UTF-8")).getBytes());
        String answer = new String(c.getInputStream().readAllBytes());
        // The greedy patterns keep the last "link" value in the reply, and JSON's escaped slashes
        // are restored.
        return answer.replaceAll(".*\"link\":\"([^\"]*)\".*", "$1").replace("\\/", "/");
    }

    @Test
    public void uploadedPictureShowsAndCanBeSavedAndShared() throws Exception {
        String link = uploadImage();
        Activity viewer = open(link);
        assertTrue(viewer instanceof ActivityViewImage);
        ImageView image = viewer.findViewById(R.id.image_view_touch);
        waitFor(() -> image.getDrawable() != null);
        assertTrue(image.getDrawable() != null);

        tapMenuItem(viewer.findViewById(R.id.button_more_image), R.id.action_download);
        File saved = new File(app.getExternalFilesDir(Environment.DIRECTORY_PICTURES), "Reddit_Now");
        // One download leaves exactly one file in the app's Pictures/Reddit_Now folder.
        assertEquals(1, saved.list().length);
        tapMenuItem(viewer.findViewById(R.id.button_more_image), R.id.action_share_image);
        Intent chooser = shadowOf(viewer).getNextStartedActivity();
        // Sharing starts a chooser that wraps the real share intent in EXTRA_INTENT.
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("image/jpeg", share.getType());
        Uri stream = share.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("com.elneren.apps.reddit_now.fileprovider", stream.getAuthority());
        // Sharing also writes a file into the same folder, raising the count to 2.
        assertEquals(2, saved.list().length);
    }

    @Test
    public void galleryShowsItsItemsCaptionAndLinkAndSharesTheImage() throws Exception {
        // a post of the site as a gallery, as the feed's card hands it over
        JSONObject post = (JSONObject) ((JSONObject) ((JSONArray) ((JSONObject) ((JSONObject)
                RedditApi.apiGet("/r/pics/new")).get("data")).get("children")).get(0)).get("data");
        String picture = uploadImage();
        post.put("is_gallery", true);
        // Item a is a png with a plain URL, b a gif with a gif URL, and c an mp4 video.
        post.put("media_metadata", new JSONParser().parse("{\"a\":{\"m\":\"image/png\",\"s\":{\"u\":\"" + picture + "\"}},"
                + "\"b\":{\"m\":\"image/gif\",\"s\":{\"gif\":\"" + picture + "\"}},\"c\":{\"m\":\"video/mp4\",\"s\":{\"mp4\":\"https://i.redd.it/c.mp4\"}}}"));
        post.put("gallery_data", new JSONParser().parse("{\"items\":[{\"media_id\":\"a\",\"caption\":\"The harbour at dusk\","
                + "\"outbound_url\":\"https://example.com/harbour\"},{\"media_id\":\"b\"},{\"media_id\":\"c\"}]}"));
        Intent intent = new Intent(app, ActivityViewGallery.class).putExtra("link", new Link(post));
        ActivityViewGallery gallery = Robolectric.buildActivity(ActivityViewGallery.class, intent).setup().get();
        // The indicator reads position / count, starting at 1.
        assertEquals("1 / 3", ((TextView) gallery.findViewById(R.id.page_indicator)).getText().toString());
        List<Fragment> pages = gallery.getSupportFragmentManager().getFragments();
        View first = pages.get(0).getView();
        ImageView image = first.findViewById(R.id.image_view_touch);
        waitFor(() -> image.getDrawable() != null);
        assertEquals("The harbour at dusk", ((TextView) first.findViewById(R.id.caption)).getText().toString());
        WebView gif = pages.get(1).getView().findViewById(R.id.gif_webview);
        waitFor(() -> gif.getVisibility() == View.VISIBLE);
        // The gif page loads HTML into the WebView that must embed the picture's link.
        assertTrue(shadowOf(gif).getLastLoadDataWithBaseURL().data.contains(picture));
        // The mp4 item is not shown and reports an unknown media type.
        assertEquals("Unknown media type", ((TextView) pages.get(2).getView().findViewById(R.id.loading_failed_message)).getText().toString());

        first.findViewById(R.id.outbound_url).performClick();
        // Tapping the caption's link starts an activity for the item's outbound URL.
        assertEquals("https://example.com/harbour", shadowOf(gallery).getNextStartedActivity().getDataString());

        // from API 29 on, sharing asks for no storage permission
        tapMenuItem(first.findViewById(R.id.button_more_image), R.id.action_share_image);
        Intent share = shadowOf(gallery).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("com.elneren.apps.reddit_now.fileprovider", ((Uri) share.getParcelableExtra(Intent.EXTRA_STREAM)).getAuthority());
    }

    @Test
    public void seededGalleryShowsAPictureOnEachPageAndDownloadsIt() throws Exception {
        JSONObject post = null;
        // The loop keeps the last post with this title; post stays null if none matches.
        for (Object child : (JSONArray) ((JSONObject) ((JSONObject) RedditApi.apiGet("/r/redditnow/new")).get("data")).get("children")) {
            JSONObject data = (JSONObject) ((JSONObject) child).get("data");
            post = "Screenshots of the dark theme".equals(data.get("title")) ? data : post;
        }
        Intent intent = new Intent(app, ActivityViewGallery.class).putExtra("link", new Link(post));
        ActivityViewGallery gallery = Robolectric.buildActivity(ActivityViewGallery.class, intent).setup().get();
        List<Fragment> pages = gallery.getSupportFragmentManager().getFragments();
        // The seeded gallery has two items, one fragment per page, and each page must show a
        // picture.
        assertEquals(2, pages.size());
        for (Fragment page : pages) {
            ImageView image = page.getView().findViewById(R.id.image_view_touch);
            waitFor(() -> image.getDrawable() != null);
            assertTrue(image.getDrawable() != null);
        }
        tapMenuItem(pages.get(1).getView().findViewById(R.id.button_more_image), R.id.action_download);
        // The count of 1 shows that only this download wrote to the folder.
        assertEquals(1, new File(app.getExternalFilesDir(Environment.DIRECTORY_PICTURES), "Reddit_Now").list().length);
        // the snackbar's View opens the saved picture
        waitFor(() -> gallery.findViewById(com.google.android.material.R.id.snackbar_action) != null);
        gallery.findViewById(com.google.android.material.R.id.snackbar_action).performClick();
        assertEquals("com.elneren.apps.reddit_now.fileprovider", shadowOf(gallery).getNextStartedActivity().getData().getAuthority());
    }

    @Test
    public void snackbarMovesTheViewersControlsUpWhileItShows() throws Exception {
        // An unknown clip fails to load, which shows a snackbar.
        Activity viewer = open("https://www.redgifs.com/watch/nosuchclip");
        View controls = (View) viewer.findViewById(R.id.button_more_image_container).getParent();
        waitFor(() -> ((ViewGroup.MarginLayoutParams) controls.getLayoutParams()).bottomMargin > 0);
        // While the snackbar shows, the controls' parent is pushed up by 50 dp as bottom margin.
        assertEquals(DisplayUtils.dpToPx(50), ((ViewGroup.MarginLayoutParams) controls.getLayoutParams()).bottomMargin);
        // Child 1 of the coordinator is the snackbar, added after the content. Tapping its action
        // ends it, and the margin must return to 0.
        View snackbar = ((ViewGroup) viewer.findViewById(R.id.coordinatorLayout)).getChildAt(1);
        snackbar.findViewById(com.google.android.material.R.id.snackbar_action).performClick();
        waitFor(() -> ((ViewGroup.MarginLayoutParams) controls.getLayoutParams()).bottomMargin == 0);
        assertEquals(0, ((ViewGroup.MarginLayoutParams) controls.getLayoutParams()).bottomMargin);
    }

    @Test
    public void redgifsLinkPlaysTheVideoTheApiNames() throws Exception {
        Activity viewer = open("https://www.redgifs.com/watch/happyfluffydog");
        assertTrue(viewer instanceof ActivityViewImage);
        waitFor(() -> source(viewer) != null);
        // The API resolves the watch id to its mobile mp4, which the player loads.
        assertEquals("https://media.redgifs.com/HappyFluffyDog-mobile.mp4", source(viewer));

        // media menu: copy the link; mute toggle
        tapMenuItem(viewer.findViewById(R.id.button_more_image), R.id.action_copy);
        // Copy puts the original page URL on the clipboard, not the media URL.
        assertEquals("https://www.redgifs.com/watch/happyfluffydog",
                ((ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip().getItemAt(0).getText().toString());
        boolean muted = SettingsStore.getShouldMuteVideos(app);
        viewer.findViewById(R.id.button_volume).performClick();
        // The volume button flips the stored mute setting.
        assertEquals(!muted, SettingsStore.getShouldMuteVideos(app));
    }

    @Test
    public void streamableShortcodePlaysItsFile() throws Exception {
        Activity viewer = open("https://streamable.com/abc12");
        assertTrue(viewer instanceof ActivityStreamable);
        waitFor(() -> source(viewer) != null);
        // The shortcode is placed into the video file URL.
        assertEquals("https://cdn.streamable.com/video/mp4/abc12.mp4", source(viewer));
    }

    @Test
    public void videoLinksAreRewrittenOrResolvedAndFailuresShown() throws Exception {
        // The gifv extension is rewritten to mp4 with no lookup.
        assertEquals("https://i.imgur.com/abc.mp4", source(open("https://i.imgur.com/abc.gifv")));
        // only the trailing extension changes
        assertEquals("https://i.imgur.com/giftbox.mp4", source(open("https://i.imgur.com/giftbox.gif")));
        Activity gfycat = open("https://gfycat.com/jollyquickfox-happy");
        waitFor(() -> source(gfycat) != null);
        // The resolved mp4 uses the id before the dash.
        assertEquals("https://thumbs.gfycat.com/JollyQuickFox-mobile.mp4", source(gfycat));
        for (String unknown : new String[]{"https://www.redgifs.com/watch/nosuchgif", "https://streamable.com/zzz99"}) {
            View failed = open(unknown).findViewById(R.id.loading_failed_message);
            waitFor(() -> failed.getVisibility() == View.VISIBLE);
            // The URL is the assertion message, so a failure names the link that did not show the
            // error.
            assertEquals(unknown, View.VISIBLE, failed.getVisibility());
        }
    }

    private static void touch(View view, int action, float x) {
        // Down and event times are 0 and y is fixed at 200; only x varies between calls.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, 200, 0));
    }

    @Test
    public void tapOrSwipeClosesTheViewer() throws Exception {
        Activity swiped = open("https://i.imgur.com/abc.gifv");
        View decor = swiped.getWindow().getDecorView();
        // A horizontal swipe from x=2 to x=300 on the decor view must finish the viewer.
        touch(decor, MotionEvent.ACTION_DOWN, 2);
        touch(decor, MotionEvent.ACTION_MOVE, 150);
        touch(decor, MotionEvent.ACTION_UP, 300);
        assertTrue(swiped.isFinishing());

        Activity tapped = open("https://i.imgur.com/abc.gifv");
        // A tap on the player alone does not close it while the setting is off.
        touch(tapped.findViewById(R.id.player_view), MotionEvent.ACTION_UP, 100);
        assertFalse(tapped.isFinishing());
        // commit() writes synchronously, so the next viewer reads the new value on creation.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("tap_to_close_images", true).commit();
        tapped = open("https://i.imgur.com/abc.gifv");
        touch(tapped.findViewById(R.id.player_view), MotionEvent.ACTION_UP, 100);
        assertTrue(tapped.isFinishing());
    }

    /**
     * Depth-first search for the first TextView whose text equals the given string; null if none.
     */
    private static View findText(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void redditTvPlaysTheVideoPostsOfAChannel() throws Exception {
        ActivityRedditTV tv = Robolectric.buildActivity(ActivityRedditTV.class).setup().get();
        // the YouTube player service does not exist here, and the screen says so
        assertEquals("The YouTube player is not available (SERVICE_MISSING)", ShadowToast.getTextOfLatestToast());
        View channel = findText(tv.findViewById(R.id.grid_view), "videos");
        // The label itself has no click listener, so the search climbs to the ancestor that
        // handles the tap.
        while (!channel.hasOnClickListeners()) {
            channel = (View) channel.getParent();
        }
        channel.performClick();
        // the first post has no video: the next one plays
        TextView playing = tv.findViewById(R.id.playing_title);
        waitFor(() -> "Drone flight over the glacier".equals(playing.getText().toString()));
        assertEquals("Drone flight over the glacier", playing.getText().toString());
        // The toast shows the first post was skipped for having no playable video, and the title
        // shows the next post playing.
        assertEquals("This post has no playable video", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void redditVideoPlaysItsHlsUrl() throws Exception {
        // as a post card starts it
        Intent intent = new Intent(app, ActivityRedditVideo.class);
        intent.putExtra("url", "https://v.redd.it/feedvid16/HLSPlaylist.m3u8");
        intent.putExtra("fallback_url", "https://v.redd.it/feedvid16/DASH_720.mp4");
        Activity viewer = Robolectric.buildActivity(ActivityRedditVideo.class, intent).setup().get();
        // The player loads the HLS playlist from the url extra.
        assertEquals("https://v.redd.it/feedvid16/HLSPlaylist.m3u8", source(viewer));
        // download saves the mp4
        tapMenuItem(viewer.findViewById(R.id.button_more), R.id.action_download);
        DownloadManager downloads = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
        Cursor queued = downloads.query(new DownloadManager.Query());
        assertTrue(queued.moveToFirst());
        // Download queues the fallback mp4 with DownloadManager, read back from the first queued
        // row.
        assertEquals("https://v.redd.it/feedvid16/DASH_720.mp4", queued.getString(queued.getColumnIndex(DownloadManager.COLUMN_URI)));
    }

    @Test
    public void vredditLinkOpensItsPost() throws Exception {
        Activity viewer = open("https://v.redd.it/vid9abc");
        assertTrue(viewer instanceof ActivityRedditVideo);
        // A bare video link has no post data, so the viewer resolves it, opens the post's comments
        // and finishes.
        waitFor(() -> viewer.isFinishing());
        Intent comments = shadowOf(viewer).getNextStartedActivity();
        assertEquals(ActivityComments.class.getName(), comments.getComponent().getClassName());
        assertTrue(comments.getDataString(), comments.getDataString().contains("/comments/"));
    }
}
