/*
 * Robolectric tests for WebActivity as opened from the launcher entry. Before each test the entry
 * is tapped through Phone and the WebView, its shadow and its WebViewClient are looked up. Tests
 * then call the client's callbacks directly with proxy requests and watch the shadow, the started
 * intents and the error panel. They cover the settings and first load, link routing, the error
 * panel and its two buttons, the back key, and restoring state on recreation.
 */
package de.zenlelio.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.lang.reflect.Proxy;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class WebActivityTest {
  static final String HOME = "https://parkapp.example/";
  private ActivityController<? extends Activity> controller;
  private Activity activity;
  private WebView web;
  private ShadowWebView shadow;
  private WebViewClient client;

  @Before
  public void open() throws Exception {
    // setup runs create, start and resume, so the home page has been requested before any test
    // begins.
    controller = Phone.tap().setup();
    activity = controller.get();
    web = Phone.find(activity.getWindow().getDecorView(), WebView.class);
    shadow = shadowOf(web);
    client = shadow.getWebViewClient();
  }

  private static WebResourceRequest request(String url, boolean mainFrame) {
    // Proxy.newProxyInstance stands in for the request interface without implementing it.
    return (WebResourceRequest) Proxy.newProxyInstance(
        WebResourceRequest.class.getClassLoader(),
        new Class<?>[] {WebResourceRequest.class},
        (proxy, method, args) -> method.getName().equals("getUrl") ? Uri.parse(url) : mainFrame);
  }

  /** The error panel lies over the WebView in the same frame. */
  private ViewGroup panel() {
    // The panel is taken as the second child of the WebView's parent, so this depends on the
    // layout's child order.
    return (ViewGroup) ((ViewGroup) web.getParent()).getChildAt(1);
  }

  private boolean panelShown() {
    return panel().getVisibility() == View.VISIBLE;
  }

  private void click(String text) {
    for (int i = 0; i < panel().getChildCount(); i++) {
      // Every child is cast to TextView, so the panel may hold only text views and buttons. Only
      // buttons with exactly matching text are clicked.
      TextView view = (TextView) panel().getChildAt(i);
      if (view instanceof Button && view.getText().toString().equals(text)) view.performClick();
    }
  }

  @Test
  public void launcherEntryOpensHomePage() {
    assertTrue(activity instanceof WebActivity);
    assertEquals(HOME, shadow.getLastLoadedUrl());
    WebSettings settings = web.getSettings();
    assertTrue(settings.getJavaScriptEnabled() && settings.getDomStorageEnabled());
    // File and content access are both off, and mixed content is never allowed.
    assertFalse(settings.getAllowFileAccess() || settings.getAllowContentAccess());
    assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, settings.getMixedContentMode());
  }

  @Test
  public void linksStayInsideOrGoToAnotherApp() {
    for (String url : new String[] {"https://shop.parkapp.example/a", "https://x.preview.example/"}) {
      // A subdomain of the home host and the preview host stay in the WebView, since false lets it
      // load them.
      assertFalse(url, client.shouldOverrideUrlLoading(web, request(url, true)));
    }
    for (String url : new String[] {"http://parkapp.example/", "https://notparkapp.example/", "mailto:info@parkapp.example"}) {
      // Plain http, a host that only ends like the home host, and a mail link are each handed to
      // another app as ACTION_VIEW with the same URI.
      assertTrue(url, client.shouldOverrideUrlLoading(web, request(url, true)));
      Intent started = shadowOf(activity).getNextStartedActivity();
      assertEquals(Intent.ACTION_VIEW, started.getAction());
      assertEquals(Uri.parse(url), started.getData());
    }
    assertTrue(client.shouldOverrideUrlLoading(web, request("intent://x", true)));
    // The intent scheme is swallowed: the load is stopped and nothing is started.
    assertNull(shadowOf(activity).getNextStartedActivity());

    // With activity checking on, starting an intent that no app handles fails, so the activity
    // shows the toast instead.
    shadowOf(activity.getApplication()).checkActivities(true);
    client.shouldOverrideUrlLoading(web, request("https://other.example/", true));
    assertEquals("Keine passende App gefunden", ShadowToast.getTextOfLatestToast());
  }

  @Test
  public void errorPanelShowsForMainDocumentFailures() {
    ProgressBar progress = Phone.find(activity.getWindow().getDecorView(), ProgressBar.class);
    client.onPageStarted(web, "https://parkapp.example/a", null);
    // Starting a page shows the progress bar.
    assertEquals(View.VISIBLE, progress.getVisibility());
    client.onReceivedError(web, request("https://parkapp.example/x.png", false), null);
    client.onReceivedHttpError(web, request("https://parkapp.example/x.js", false),
        new WebResourceResponse("text/plain", "UTF-8", 404, "Not Found", null, null));
    client.onPageFinished(web, "https://parkapp.example/a");
    // Failures of sub-resources, which are not main-frame requests, never show the panel.
    assertFalse(panelShown());

    client.onPageStarted(web, "https://parkapp.example/a", null);
    client.onReceivedError(web, request("https://parkapp.example/a", true), null);
    // A main-frame network error shows the panel and hides the progress bar.
    assertTrue(panelShown());
    assertEquals(View.GONE, progress.getVisibility());
    click("Erneut versuchen");
    // The retry button reloads the page that failed.
    assertEquals("https://parkapp.example/a", shadow.getLastLoadedUrl());

    client.onPageStarted(web, "https://parkapp.example/b", null);
    // Starting a new page hides the panel again.
    assertFalse(panelShown());
    client.onReceivedHttpError(web, request("https://parkapp.example/b", true),
        new WebResourceResponse("text/plain", "UTF-8", 404, "Not Found", null, null));
    client.onPageFinished(web, "https://parkapp.example/b");
    // A main-frame HTTP 404 shows the panel once the page has finished.
    assertTrue(panelShown());
    assertEquals(View.GONE, progress.getVisibility());
    click("Zur Startseite");
    // The home button loads HOME rather than the failed page.
    assertEquals(HOME, shadow.getLastLoadedUrl());
  }

  @Test
  public void backGoesBackInHistoryOrLeaves() {
    client.onReceivedError(web, request(HOME, true), null);
    shadow.setCanGoBack(true);
    // With history to return to, back calls goBack once, hides the panel and keeps the activity
    // open.
    activity.onBackPressed();
    assertEquals(1, shadow.getGoBackInvocations());
    assertFalse(panelShown() || activity.isFinishing());
    shadow.setCanGoBack(false);
    activity.onBackPressed();
    // Without history, back finishes the activity.
    assertTrue(activity.isFinishing());
  }

  @Test
  public void recreationRestoresTheWebViewInsteadOfLoadingHome() {
    shadow.pushEntryToHistory("https://parkapp.example/b");
    // recreate saves the state, then builds a new activity and WebView from it.
    controller.recreate();
    WebView restored = Phone.find(controller.get().getWindow().getDecorView(), WebView.class);
    assertTrue(restored != web);
    // Restoring sets the last URL to the saved page; a fresh load would have set the home page.
    assertEquals("https://parkapp.example/b", shadowOf(restored).getLastLoadedUrl());
  }
}
