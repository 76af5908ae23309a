/*
 * Full-screen WebView shell for the site, with a thin progress bar and an error overlay offering
 * retry and home buttons. Pages on allowed hosts load in place; other links go to external apps or
 * are dropped. Lifecycle hooks drive IconController. Resume marks the app as in the foreground,
 * records the visit, schedules the job and refreshes the event. Pause records use, and stop clears
 * the foreground flag and applies the icon.
 */
package de.zenlelio.app;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

public class WebActivity extends Activity {
  private WebView web;
  private ProgressBar progress;
  private LinearLayout error;
  private boolean failed;
  /**
   * Updated on each page start, so "Erneut versuchen" reloads the page that failed rather than the
   * start page.
   */
  private String retryUrl = "https://parkapp.example/";

  /**
   * Internal means https with the main host, one of its subdomains, or a subdomain of the preview
   * domain; plain http to the same host is not internal.
   */
  private boolean internal(Uri uri) {
    String host = uri.getHost();
    return "https".equals(uri.getScheme()) && host != null &&
        (host.equals("parkapp.example") || host.endsWith(".parkapp.example") || host.endsWith(".preview.example"));
  }

  /**
   * Returns true for every non-internal URL, so the WebView never loads it. Only http, https,
   * mailto and tel are handed to other apps; any other scheme is silently ignored.
   */
  private boolean route(Uri uri) {
    if (internal(uri)) return false;
    String scheme = uri.getScheme();
    if ("https".equals(scheme) || "http".equals(scheme) || "mailto".equals(scheme) || "tel".equals(scheme)) {
      try { startActivity(new Intent(Intent.ACTION_VIEW, uri)); } catch (ActivityNotFoundException e) { Toast.makeText(this, "Keine passende App gefunden", Toast.LENGTH_SHORT).show(); }
    }
    return true;
  }

  @SuppressLint("SetJavaScriptEnabled")
  @Override
  public void onCreate(Bundle saved) {
    super.onCreate(saved);
    getWindow().setStatusBarColor(0xff050505);
    getWindow().setNavigationBarColor(0xff050505);
    LinearLayout root = new LinearLayout(this);
    root.setOrientation(LinearLayout.VERTICAL);
    root.setBackgroundColor(0xff050505);
    progress = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
    progress.setMax(100);
    root.addView(progress, new LinearLayout.LayoutParams(MATCH_PARENT, 6));
    FrameLayout frame = new FrameLayout(this);
    // Zero height with weight 1 lets the frame take all height left below the 6-pixel bar.
    root.addView(frame, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1));
    web = new WebView(this);
    web.setBackgroundColor(0xff050505);
    frame.addView(web, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
    error = new LinearLayout(this);
    error.setOrientation(LinearLayout.VERTICAL);
    error.setGravity(Gravity.CENTER);
    error.setPadding(32, 32, 32, 32);
    error.setBackgroundColor(0xff050505);
    TextView message = new TextView(this);
    message.setText("Seite nicht erreichbar\nPrüfe deine Internetverbindung.");
    message.setTextColor(Color.WHITE);
    message.setTextSize(18);
    message.setGravity(Gravity.CENTER);
    error.addView(message);
    Button retry = new Button(this);
    retry.setText("Erneut versuchen");
    retry.setOnClickListener(v -> web.loadUrl(retryUrl));
    error.addView(retry);
    Button home = new Button(this);
    home.setText("Zur Startseite");
    home.setOnClickListener(v -> web.loadUrl("https://parkapp.example/"));
    error.addView(home);
    // Added after the WebView in the same frame, so the overlay draws on top of it.
    frame.addView(error, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
    error.setVisibility(View.GONE);
    setContentView(root);

    WebSettings settings = web.getSettings();
    settings.setJavaScriptEnabled(true);
    settings.setDomStorageEnabled(true);
    settings.setAllowFileAccess(false);
    settings.setAllowContentAccess(false);
    settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
    settings.setUseWideViewPort(true);
    settings.setLoadWithOverviewMode(true);
    web.setWebViewClient(new WebViewClient() {
      @Override
      public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        return route(request.getUrl());
      }

      @Override
      public void onPageStarted(WebView view, String url, Bitmap icon) {
        // Each new load resets the failure flag and hides a leftover overlay.
        failed = false;
        retryUrl = url;
        error.setVisibility(View.GONE);
        progress.setVisibility(View.VISIBLE);
      }

      @Override
      public void onPageFinished(WebView view, String url) {
        progress.setVisibility(View.GONE);
        // onPageFinished also runs after a failed load, so the overlay stays up if an error was
        // flagged during this load.
        if (!failed) error.setVisibility(View.GONE);
      }

      @Override
      public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError ignored) {
        // Errors on subresources such as images or scripts are ignored; only a failed main
        // document shows the overlay.
        if (request.isForMainFrame()) {
          failed = true;
          error.setVisibility(View.VISIBLE);
          progress.setVisibility(View.GONE);
        }
      }

      @Override
      public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse response) {
        // Status 400 or above on the main document counts as failure, e.g. 404 or 500; a 3xx does
        // not.
        if (request.isForMainFrame() && response.getStatusCode() >= 400) {
          failed = true;
          error.setVisibility(View.VISIBLE);
          progress.setVisibility(View.GONE);
        }
      }
    });
    web.setWebChromeClient(new WebChromeClient() {
      @Override
      public void onProgressChanged(WebView view, int value) { progress.setProgress(value); }
    });
    // restoreState returns null when the bundle holds nothing usable, and then the start page is
    // loaded.
    if (saved == null || web.restoreState(saved) == null) web.loadUrl("https://parkapp.example/");
  }

  @Override
  public void onBackPressed() {
    // Hides the overlay before going back, so the previous page is not covered by the current
    // page's error.
    if (web.canGoBack()) { error.setVisibility(View.GONE); web.goBack(); }
    else super.onBackPressed();
  }

  @Override
  protected void onSaveInstanceState(Bundle out) {
    super.onSaveInstanceState(out);
    web.saveState(out);
  }

  @Override
  protected void onPause() {
    IconController.recordUse(this);
    web.onPause();
    super.onPause();
  }

  @Override
  protected void onResume() {
    super.onResume();
    // Set before refreshAsync so its background apply returns early and the icon does not switch
    // while the app is visible.
    IconController.foreground = true;
    IconController.visit(this);
    IconController.schedule(this);
    IconController.refreshAsync(this);
    if (web != null) web.onResume();
  }

  @Override
  protected void onStop() {
    super.onStop();
    // Cleared before apply, otherwise apply would return at once.
    IconController.foreground = false;
    IconController.apply(this);
  }

  @Override
  protected void onDestroy() {
    web.destroy();
    super.onDestroy();
  }
}
