/*
 * Shows the gallery items of a link passed in the launching intent as swipeable pages, each built
 * as a GalleryItemFragment by the inner pager adapter. A page counter is refreshed on every page
 * change. onCreate reads the url and mimetype extras and the link parcel, and finishes when extras
 * are missing or the link has no gallery list. A popup-menu handler built in the constructor acts
 * on the url field to copy, search, open or share it. Download and image sharing first pass a
 * storage-permission check, whose answer returns through onRequestPermissionsResult under request
 * codes 1 and 2.
 */
package com.elneren.apps.reddit_now.activities;

import android.Manifest;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.PopupMenu;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.snackbar.Snackbar;
import com.elneren.apps.reddit_now.R;
import com.elneren.apps.reddit_now.apis.reddit.things.Link;

import app.ui.GalleryItemFragment;

import app.resources.SettingsStore;
import app.widget.GalleryPopupMenu;

import swipe.SwipeBackHelper;

import java.util.ArrayList;

public class ActivityViewGallery extends FragmentActivity {
    private SharedPreferences preferences;
    private String url = null;
    private String mimeType = null;
    private View.OnClickListener menuClickListener;
    /**
     * Set to null in the constructor; while it is null, the popup disables image sharing and image
     * search.
     */
    private Bitmap image;
    private View rootView;
    private CoordinatorLayout coordinatorLayout;
    private ProgressBar progressBar;
    private Link link;
    private boolean tapToClose;
    private ViewPager viewPager;
    TextView pageIndicator;

    /**
     * Maps the link's gallery list onto the pager; being state-based, it may destroy off-screen
     * fragments and rebuild them through getItem.
     */
    private class GalleryPagerAdapter extends FragmentStatePagerAdapter {
        /**
         * A raw list whose elements must be Link.Gallery, since getItem casts each one.
         */
        private ArrayList galleries;

        public GalleryPagerAdapter(FragmentManager fragmentManager, ArrayList galleries) {
            super(fragmentManager);
            this.galleries = galleries;
        }

        @Override
        public int getCount() {
            return this.galleries.size();
        }

        /**
         * Builds a fresh fragment from the item's media type, url, caption, outbound url and kind
         * each time the pager asks for this position.
         */
        @Override
        public Fragment getItem(int position) {
            Link.Gallery gallery = (Link.Gallery)this.galleries.get(position);
            return GalleryItemFragment.newInstance(gallery.getMediaType(), gallery.getUrl(), gallery.getCaption(), gallery.getOutboundUrl(), gallery.getKind());
        }
    }

    public ActivityViewGallery() {
        this.image = null;
        // The handler reads url and image at click time, not at construction, so it sees the
        // values onCreate sets later. When url is null, no menu is shown.
        this.menuClickListener = new View.OnClickListener(){

            @Override
            public void onClick(View view) {
                PopupMenu popupMenu = new GalleryPopupMenu(ActivityViewGallery.this, view);
                if (image == null) {
                    popupMenu.getMenu().findItem(R.id.action_share_image).setEnabled(false);
                    popupMenu.getMenu().findItem(R.id.action_search).setEnabled(false);
                }
                if (url != null) {
                    popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener(){

                        @Override
                        public boolean onMenuItemClick(MenuItem menuItem) {
                            switch (menuItem.getItemId()) {
                                case R.id.action_copy: {
                                    ClipboardManager clipboardManager = (ClipboardManager)ActivityViewGallery.this.getSystemService("clipboard");
                                    clipboardManager.setPrimaryClip(ClipData.newPlainText("URL", url));
                                    Toast.makeText(ActivityViewGallery.this, ActivityViewGallery.this.getString(R.string.copy_clipboard_success), Toast.LENGTH_SHORT).show();
                                    break;
                                }
                                case R.id.action_search: {
                                    // The URL is appended encoded as the image_url query value.
                                    Intent intent = new Intent("android.intent.action.VIEW", Uri.parse(SettingsStore.applyServerOverride("http://images.google.com/searchbyimage?image_url=" + Uri.encode(url))));
                                    ActivityViewGallery.this.startActivity(intent);
                                    break;
                                }
                                case R.id.action_view_in_browser: {
                                    Intent intent = new Intent("android.intent.action.VIEW", Uri.parse(url));
                                    ActivityViewGallery.this.startActivity(intent);
                                    break;
                                }
                                // Download and image sharing do not run directly: the permission
                                // helpers may defer them to onRequestPermissionsResult.
                                case R.id.action_download: {
                                    ActivityViewGallery.this.ensureDownloadPermission();
                                    break;
                                }
                                case R.id.action_share_link: {
                                    Intent intent = new Intent();
                                    intent.setAction("android.intent.action.SEND");
                                    intent.putExtra("android.intent.extra.SUBJECT", "Share");
                                    intent.putExtra("android.intent.extra.TEXT", url);
                                    intent.setType("text/plain");
                                    ActivityViewGallery.this.startActivity(Intent.createChooser(intent, ActivityViewGallery.this.getResources().getText(R.string.action_share_link)));
                                    break;
                                }
                                case R.id.action_share_image: {
                                    ActivityViewGallery.this.ensureSharePermission();
                                    break;
                                }
                            }
                            // Returns true for every item, unmatched ids included, marking the
                            // click as handled.
                            return true;
                        }
                    });
                    popupMenu.show();
                }
            }
        };
    }

    /**
     * Request code 1 must match the download case in onRequestPermissionsResult.
     */
    private void ensureDownloadPermission() {
        // If the permission is already granted, the download runs at once; otherwise the system
        // dialog is shown and the answer arrives later.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
        } else {
            this.startDownload();
        }
    }

    /**
     * Same flow as the download check, but with request code 2 and routed to shareImage once
     * granted.
     */
    private void ensureSharePermission() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 2);
        } else {
            this.shareImage();
        }
    }

    private void startDownload() {
    }

    private void shareImage() {
    }

    @Override
    public void onBackPressed() {
        // Reports RESULT_OK to the caller before closing.
        this.setResult(RESULT_OK, new Intent());
        this.finish();
    }

    @Override
    public void onConfigurationChanged(Configuration configuration) {
        super.onConfigurationChanged(configuration);
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        this.setContentView(R.layout.activity_view_gallery);
        // Keeps the screen on while this window is shown.
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        this.preferences = PreferenceManager.getDefaultSharedPreferences(this);
        // Swipe-back is on unless the preference is turned off; a swipe finishes with a
        // scale-fade-in and slide-out-right transition and sets no result.
        if (this.preferences.getBoolean("swipe_to_go_back", true)) {
            new SwipeBackHelper(this, new SwipeBackHelper.SwipeBackCallback(){

                @Override
                public void onSwipeBack() {
                    ActivityViewGallery.this.finish();
                    ActivityViewGallery.this.overridePendingTransition(R.anim.scale_fade_in, R.anim.slide_out_right);
                }
            });
        }
        Intent intent = this.getIntent();
        // Without extras the activity finishes, but onCreate keeps running; link stays null, so
        // the check below also reaches finish.
        if (intent.getExtras() != null) {
            this.url = intent.getExtras().getString("url");
            this.mimeType = intent.getExtras().getString("mimetype");
        } else {
            this.finish();
        }
        Bundle extras = this.getIntent().getExtras();
        if (extras != null) {
            this.link = (Link)extras.getParcelable("link");
        }
        // Only a link with a gallery list gets its views set up; every other case falls through to
        // finish below.
        if (this.link != null && this.link.getGalleries() != null) {
            this.tapToClose = this.preferences.getBoolean("tap_to_close_images", false);
            this.rootView = this.findViewById(android.R.id.content);
            this.coordinatorLayout = (CoordinatorLayout)this.findViewById(R.id.coordinatorLayout);
            this.progressBar = (ProgressBar)this.findViewById(R.id.progress_bar);
            this.viewPager = (ViewPager)this.findViewById(R.id.gallery_view_pager);
            GalleryPagerAdapter galleryPagerAdapter = new GalleryPagerAdapter(this.getSupportFragmentManager(), this.link.getGalleries());
            this.viewPager.setAdapter(galleryPagerAdapter);
            // Keeps up to three pages on each side of the current one alive, so nearby items stay
            // loaded while swiping.
            this.viewPager.setOffscreenPageLimit(3);
            this.pageIndicator = (TextView)this.findViewById(R.id.page_indicator);
            // The counter is one-based: it starts at 1 of the list size, and onPageSelected shows
            // position + 1, so the third page of a five-item gallery reads 3 and 5.
            this.pageIndicator.setText(this.getString(R.string.reddit_page_indicator, new Object[]{1, this.link.getGalleries().size()}));
            this.viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener(){

                @Override
                public void onPageSelected(int position) {
                    pageIndicator.setText(ActivityViewGallery.this.getString(R.string.reddit_page_indicator, new Object[]{position + 1, ActivityViewGallery.this.link.getGalleries().size()}));
                    super.onPageSelected(position);
                }
            });
            return;
        }
        this.finish();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Routes the answer by request code: 2 is image sharing, 1 is download, and any other code
        // goes to the superclass.
        switch (requestCode) {
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
            case 2: {
                // An empty grantResults array, as when the request is interrupted, counts as
                // denied and shows the long snackbar.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.shareImage();
                    break;
                }
                Snackbar.make(this.findViewById(android.R.id.content), this.getString(R.string.share_permission_error), Snackbar.LENGTH_LONG).show();
                break;
            }
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.startDownload();
                    break;
                }
                Snackbar.make(this.findViewById(android.R.id.content), this.getString(R.string.download_permission_error), Snackbar.LENGTH_LONG).show();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }
}
