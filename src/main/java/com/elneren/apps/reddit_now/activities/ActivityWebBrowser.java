/*
 * Shows one http or https page inside the app in a WebView, with the action bar showing the page
 * title and the address without its scheme. onCreate takes the address from deep-link data or from
 * the "url" extra, and finishes at once when the address is missing or not a web address.
 * Otherwise it configures the WebView, its page client and its progress client, then loads the
 * page. The back key and the back and forward menu items walk the WebView history, and
 * onPrepareOptionsMenu dims whichever direction has no history each time the menu is invalidated.
 * The lifecycle methods pause, resume and tear down the WebView, and the field is set to null once
 * destroyed, so later handlers check for null first.
 */
package com.elneren.apps.reddit_now.activities;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import swipe.SwipeBackHelper;

import com.elneren.apps.reddit_now.R;

public class ActivityWebBrowser extends AppCompatActivity {

	private ActionBar actionBar;
	private SharedPreferences preferences;
	private String url;
	private WebView webView;
	
	/**
	 * Strip protocol from URL
	 */
	private String stripProtocol(String url){
		return url.replaceAll("http://|https://", "");
	}

	/**
	 * Whether the URL uses the http or https scheme
	 */
	private boolean isWebUrl(String url){
		String scheme = Uri.parse(url).getScheme();
		return scheme != null && (scheme.equalsIgnoreCase("http") || scheme.equalsIgnoreCase("https"));
	}

	@Override
	public void onBackPressed() {
		// The back key steps back through pages first and only leaves the activity once the
		// WebView has no earlier page.
		if(webView != null && webView.canGoBack())
			webView.goBack();
		else
			super.onBackPressed();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Set the content view
		this.setContentView(R.layout.activity_web_browser);
		
		// Get shared preferences
		preferences = PreferenceManager.getDefaultSharedPreferences(this);

		// Setup swipe-to-go-back functionality
		if(preferences.getBoolean("swipe_to_go_back", true))
			new SwipeBackHelper(this, new SwipeBackHelper.SwipeBackCallback() {
				@Override
				public void onSwipeBack() {
					finish();
					overridePendingTransition(R.anim.scale_fade_in, R.anim.slide_out_right);
				}
			});

		// Get intent
		Intent intent = this.getIntent();
		
		// Get URL from Intent
		if(intent.getData() != null){ //Check for deep link data	
			url = intent.getData().toString();
			// Deep links carry the page address after the app's own scheme prefix; removing that
			// prefix leaves the web address, which must still pass the scheme check below.
			url = url.replace("com.elneren.apps.reddit_now.internal_browser://", "");
			if(url == null) this.finish();
		} else { //Check extras for Url
			if(intent.getExtras() != null)
				url = intent.getExtras().getString("url");
		}
		// Returning right after finish keeps all of the WebView setup from running for a missing
		// or non-web address.
		if(url == null || !isWebUrl(url)) {
			this.finish();
			return;
		}

		// Setup activity
		actionBar = this.getSupportActionBar();
		actionBar.setIcon(null);

		// Get our web view
		webView = (WebView)findViewById(R.id.webview);

		// Enable javascript and other settings
		WebSettings webSettings = webView.getSettings();
		webSettings.setJavaScriptEnabled(true);
		webSettings.setLoadsImagesAutomatically(true);
		webSettings.setLoadWithOverviewMode(true);
		webSettings.setUseWideViewPort(true);
		webSettings.setSupportZoom(true);
		webSettings.setBuiltInZoomControls(true);
		webSettings.setDisplayZoomControls(false);
		webSettings.setDomStorageEnabled(true);
		
		webView.setWebViewClient(new WebViewClient(){

			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				
				// A null or empty title shows the placeholder text instead.
				if(view != null && view.getTitle() != null)
					actionBar.setTitle(view.getTitle().length() == 0 ? "Loading..." : view.getTitle());
				else
					actionBar.setTitle("Loading...");
					
				// The subtitle uses the address the page actually finished at, which can differ
				// from the starting one after following links; invalidating the menu afterwards
				// makes onPrepareOptionsMenu recheck back and forward for the new page.
				actionBar.setSubtitle(stripProtocol(url));

				//Set menu buttons
				invalidateOptionsMenu();
			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				super.onPageStarted(view, url, favicon);
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Returning true cancels loading of any data:text address the page tries to open;
				// every other address gets the default handling.
				if(url.startsWith("data:text")){
					return true;
				} else {
					return super.shouldOverrideUrlLoading(view, url);
				}
			}			
		});
		final ProgressBar progressBar = (ProgressBar)findViewById(R.id.webview_progress_bar);
		webView.setWebChromeClient(new WebChromeClient(){
	        // Shows the bar on the first report below 100 while it is hidden, updates it on every
	        // report, and hides it again at 100, so each new load brings it back.
	        public void onProgressChanged(WebView view, int progress){
	            //show progressBar if progress < 100
	            if(progress < 100 && progressBar.getVisibility() == ProgressBar.GONE)
	                progressBar.setVisibility(ProgressBar.VISIBLE);

	            //update ProgressBar
	            progressBar.setProgress(progress);

	            //hide progressBar if progress = 100
	            if(progress == 100) progressBar.setVisibility(ProgressBar.GONE);
	        }
	    });

		// Load url
		webView.loadUrl(url);

		// Setup context menu
		registerForContextMenu(webView);

		// Actionbar placeholder text
		actionBar.setTitle("Loading...");
		// Placeholder shown until onPageFinished replaces it with the real title.
		actionBar.setSubtitle(stripProtocol(url));
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.activity_web_browser_menu, menu);
		return true;
	}

	@Override
	protected void onDestroy() {
		if (webView != null) {
			// Loading a blank page before destroy stops the current page's work; if onStop already
			// destroyed the view while finishing, the field is null here and this block is
			// skipped.
			webView.loadUrl("about:blank");
			webView.setTag(null);
			webView.clearHistory();
			webView.removeAllViews();
			webView.destroy();
			webView = null;
		}
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		if (itemId == android.R.id.home) {
			finish();
			overridePendingTransition(R.anim.scale_fade_in, R.anim.slide_out_right);
			return true;
		} else if (itemId == R.id.back) {
			// goBack is only called when history exists; the menu is invalidated either way so the
			// enabled states are recomputed.
			if(webView != null && webView.canGoBack())
				webView.goBack();

			//Refresh buttons
			invalidateOptionsMenu();
			return true;
		} else if (itemId == R.id.forward) {
			if(webView != null && webView.canGoForward())
				webView.goForward();

			//Refresh buttons
			invalidateOptionsMenu();
			return true;
		} else {
			// If we got here, the user's action was not recognized.
			// Invoke the superclass to handle it.
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Forwarding pause and resume lets the WebView suspend and restart its own processing
		// along with the activity.
		if (webView != null)
			webView.onPause();
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {

		// Enabled items use full icon alpha 255 and disabled ones 65 of 255, so the unavailable
		// direction looks dimmed; with no WebView both items are disabled.
		if(webView != null && webView.canGoBack()){
			menu.findItem(R.id.back).setEnabled(true);
			menu.findItem(R.id.back).getIcon().setAlpha(255);
		} else {
			menu.findItem(R.id.back).setEnabled(false);
			menu.findItem(R.id.back).getIcon().setAlpha(65);
		}

		if(webView != null && webView.canGoForward()){
			menu.findItem(R.id.forward).setEnabled(true);
			menu.findItem(R.id.forward).getIcon().setAlpha(255);
		} else {
			menu.findItem(R.id.forward).setEnabled(false);
			menu.findItem(R.id.forward).getIcon().setAlpha(65);
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (webView != null)
			webView.onResume();
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Only when the activity is finishing: loads a blank page, clears history and children,
		// then destroys the view. The field is nulled so later callbacks skip it.
		if (webView != null && isFinishing()) {
			webView.loadUrl("about:blank");
			webView.setTag(null);
			webView.clearHistory();
			webView.removeAllViews();
			webView.destroy();
			webView = null;
		}
	}

}
