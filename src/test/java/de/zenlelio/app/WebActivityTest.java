package de.zenlelio.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.webkit.WebSettings;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WebActivityTest {
  static final String HOME = "https://parkapp.example/";

  @Test
  public void launcherEntryOpensHomePage() throws Exception {
    Activity activity = Phone.tap().setup().get();
    assertTrue(activity instanceof WebActivity);
    WebView web = Phone.find(activity.getWindow().getDecorView(), WebView.class);
    assertEquals(HOME, shadowOf(web).getLastLoadedUrl());
    WebSettings settings = web.getSettings();
    assertTrue(settings.getJavaScriptEnabled() && settings.getDomStorageEnabled());
    assertFalse(settings.getAllowFileAccess() || settings.getAllowContentAccess());
    assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, settings.getMixedContentMode());
  }
}
