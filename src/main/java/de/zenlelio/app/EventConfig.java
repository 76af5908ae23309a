/*
 * Fetches a remote JSON description of a time-limited icon event, at most once per hour, and
 * stores it in the shared "icons" preferences, where IconController.choose reads it. A 404 or an
 * empty "icon" field clears the stored event. Other outcomes keep the stored values: a non-200
 * status, a body over 16 KiB, an unknown icon, a bad time range or any exception. Because refresh
 * is synchronized, the job thread and the activity's background thread cannot fetch at the same
 * time.
 */
package de.zenlelio.app;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Instant;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

public final class EventConfig {
  public static synchronized void refresh(Context context) {
    SharedPreferences prefs = IconController.prefs(context);
    long now = System.currentTimeMillis();
    long lastFetch = prefs.getLong("event_fetch", 0L);
    // Skips the fetch if the last fetch or clear was under an hour ago. If the clock is now
    // earlier than the stored stamp, the condition fails and a fetch happens, so a clock moved
    // backwards cannot block refreshes.
    if (lastFetch > 0 && now >= lastFetch && now - lastFetch < 60L * 60L * 1000L) return;

    HttpsURLConnection connection = null;
    try {
      connection = (HttpsURLConnection) new URL("https://parkapp.example/app-icons.json").openConnection();
      // Redirects are not followed, so a 3xx reply falls into the non-200 return and leaves stored
      // values untouched.
      connection.setInstanceFollowRedirects(false);
      connection.setConnectTimeout(5000);
      connection.setReadTimeout(5000);
      connection.setRequestProperty("Accept", "application/json");

      int status = connection.getResponseCode();
      if (status == HttpURLConnection.HTTP_NOT_FOUND) {
        clear(prefs, now);
        return;
      }
      if (status != HttpURLConnection.HTTP_OK) return;

      ByteArrayOutputStream body = new ByteArrayOutputStream();
      byte[] buffer = new byte[1024];
      try (InputStream input = connection.getInputStream()) {
        int read;
        while ((read = input.read(buffer)) != -1) {
          // Gives up once the body would pass 16384 bytes: for example, 16000 bytes held plus a
          // 1024-byte read is 17024, so it returns. The stream is closed by the try block and the
          // connection in finally.
          if (body.size() + read > 16 * 1024) return;
          body.write(buffer, 0, read);
        }
      }

      JSONObject root = new JSONObject(body.toString("UTF-8"));
      String event = root.optString("icon", "");
      if (event.isEmpty()) {
        clear(prefs, now);
        return;
      }
      // Any other icon returns without stamping event_fetch, so the next call fetches again
      // instead of waiting an hour.
      if (!event.equals("surprised") && !event.equals("angry") && !event.equals("fire")) return;

      long start = Instant.parse(root.getString("startsAt")).toEpochMilli();
      long end = Instant.parse(root.getString("endsAt")).toEpochMilli();
      // An event may last up to exactly 31 days; one millisecond more is rejected. A malformed or
      // missing timestamp throws and is swallowed by the catch below.
      if (start < 0 || end <= start || end - start > 31L * IconRules.DAY) return;
      prefs.edit()
          .putString("event", event)
          .putLong("event_start", start)
          .putLong("event_end", end)
          .putLong("event_fetch", now)
          .apply();
    } catch (Exception ignored) {
      // Existing persisted values continue to be used while offline.
    } finally {
      if (connection != null) connection.disconnect();
    }
  }

  /**
   * Stamps event_fetch as well, so a cleared event is also throttled for an hour.
   */
  private static void clear(SharedPreferences prefs, long now) {
    prefs.edit()
        .remove("event")
        .remove("event_start")
        .remove("event_end")
        .putLong("event_fetch", now)
        .apply();
  }

  private EventConfig() {}
}
