/*
 * Tests EventConfig.refresh against a local HTTPS server that serves the files of a per-test
 * temporary folder and answers 404 for a missing file. Each test writes app-icons.json, or leaves
 * it absent, then calls refresh and reads the preferences returned by IconController.prefs. A
 * valid answer or a 404 records event_fetch. A second refresh right after skips the fetch. Answers
 * that refresh rejects leave both the stored event and event_fetch untouched. The server is built
 * before each test and stopped after it, so the next test can bind port 443 again.
 */
package de.zenlelio.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import java.nio.file.Files;
import java.time.Instant;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.ParkServer;

@RunWith(RobolectricTestRunner.class)
public class EventConfigTest {
  @Rule public TemporaryFolder folder = new TemporaryFolder();
  private final Context app = RuntimeEnvironment.getApplication();
  private final SharedPreferences prefs = IconController.prefs(app);
  /**
   * event() leaves the object open, so FIRE appends the closing brace; its window runs ten days.
   */
  private static final String FIRE = event("fire", "2027-06-10T00:00:00Z", "2027-06-20T00:00:00Z") + "}";
  private ParkServer server;

  @Before
  public void startServer() throws Exception {
    server = new ParkServer(folder.getRoot().toPath());
  }

  @After
  public void stopServer() {
    server.close();
  }

  /**
   * Each call overwrites the previous body, so a test can change the answer between two refresh
   * calls.
   */
  private void serve(String body) throws Exception {
    Files.writeString(folder.getRoot().toPath().resolve("app-icons.json"), body);
  }

  /**
   * The JSON object is left unclosed so callers can add more fields, such as the padding in
   * rejectedAnswersKeepTheStoredEvent, before the closing brace.
   */
  private static String event(String icon, String start, String end) {
    return "{\"icon\": \"" + icon + "\", \"startsAt\": \"" + start + "\", \"endsAt\": \"" + end + "\"";
  }

  private static long at(String instant) {
    return Instant.parse(instant).toEpochMilli();
  }

  /**
   * Seeds a prior event with start 1, end 2 and no event_fetch, so a test can tell whether refresh
   * overwrote, cleared or kept it.
   */
  private void storeAngry() {
    prefs.edit().putString("event", "angry").putLong("event_start", 1L).putLong("event_end", 2L).commit();
  }

  @Test
  public void validEventIsStoredAndChosenInsideItsWindow() throws Exception {
    serve(FIRE);
    long before = System.currentTimeMillis();
    EventConfig.refresh(app);
    assertEquals("fire", prefs.getString("event", ""));
    assertEquals(at("2027-06-10T00:00:00Z"), prefs.getLong("event_start", 0L));
    assertEquals(at("2027-06-20T00:00:00Z"), prefs.getLong("event_end", 0L));
    // The fetch time is taken during refresh, so it is at least the clock reading from before the
    // call.
    assertTrue(prefs.getLong("event_fetch", 0L) >= before);
    assertEquals("fire", IconController.choose(app, at("2027-06-15T12:00:00Z")));
    // One and a half days past the end, the stored event no longer applies.
    assertNotEquals("fire", IconController.choose(app, at("2027-06-21T12:00:00Z")));
  }

  @Test
  public void notFoundClearsTheStoredEvent() {
    storeAngry();
    // No file is served, so the server answers 404 and refresh clears all three event keys but
    // still records the fetch.
    EventConfig.refresh(app);
    assertFalse(prefs.contains("event") || prefs.contains("event_start") || prefs.contains("event_end"));
    assertTrue(prefs.getLong("event_fetch", 0L) > 0);
  }

  @Test
  public void secondCallWithinTheHourDoesNotFetch() throws Exception {
    serve(FIRE);
    EventConfig.refresh(app);
    serve(event("angry", "2027-06-10T00:00:00Z", "2027-06-20T00:00:00Z") + "}");
    // This refresh is skipped, so the new body is never read and "fire" stays stored.
    EventConfig.refresh(app);
    assertEquals("fire", prefs.getString("event", ""));
  }

  @Test
  public void rejectedAnswersKeepTheStoredEvent() throws Exception {
    storeAngry();
    // The bodies are an unknown icon name, an end before its start, a 32-day window, and a valid
    // event padded with 16 KiB of text.
    String[] bodies = {
      event("party", "2027-06-10T00:00:00Z", "2027-06-20T00:00:00Z") + "}",
      event("fire", "2027-06-20T00:00:00Z", "2027-06-10T00:00:00Z") + "}",
      event("fire", "2027-06-01T00:00:00Z", "2027-07-03T00:00:00Z") + "}",
      event("fire", "2027-06-10T00:00:00Z", "2027-06-20T00:00:00Z") + ", \"pad\": \"" + "x".repeat(16 * 1024) + "\"}",
    };
    for (String body : bodies) {
      serve(body);
      EventConfig.refresh(app);
      // The body is the failure message, so a failing assertion names the answer that was
      // accepted.
      assertEquals(body, "angry", prefs.getString("event", ""));
      assertEquals(body, 1L, prefs.getLong("event_start", 0L));
      // A rejected answer leaves event_fetch at 0, so it does not count as a fetch and the next
      // loop pass is not skipped.
      assertEquals(body, 0L, prefs.getLong("event_fetch", 0L));
    }
    // The server was reached all along: a valid answer now replaces the event.
    serve(FIRE);
    EventConfig.refresh(app);
    assertEquals("fire", prefs.getString("event", ""));
  }
}
