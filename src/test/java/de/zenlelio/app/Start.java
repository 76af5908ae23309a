package de.zenlelio.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.SharedPreferences;
import android.webkit.WebView;

import java.nio.file.Path;
import java.time.Instant;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import stubs.ParkServer;

/**
 * The start: Robolectric is the app's host. Brings up the stand-in for parkapp.example on
 * stubs/sample, taps the launcher entry as a phone does, waits for the event refresh that the
 * screen sets going, then leaves the app, and prints what happened. Run alone:
 * mvn -q test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
  @Test
  public void start() throws Exception {
    Context app = RuntimeEnvironment.getApplication();
    ActivityController<? extends Activity> controller;
    // The server closes only after the refresh thread is joined, so the fetch has ended; the
    // screen stays open.
    try (ParkServer server = new ParkServer(Path.of("stubs/sample"))) {
      controller = Phone.tap().setup();
      Phone.join("icon-events");
    }
    // The WebView is looked up before leaving the screen.
    WebView web = Phone.find(controller.get().getWindow().getDecorView(), WebView.class);
    // Pausing and stopping is leaving the app, which applies the chosen icon alias.
    controller.pause().stop();
    SharedPreferences prefs = IconController.prefs(app);
    JobScheduler jobs = app.getSystemService(JobScheduler.class);
    System.out.println("Launcher entry started: " + controller.getIntent().getComponent().getClassName()
        + " -> " + controller.get().getClass().getName());
    System.out.println("WebView loaded: " + shadowOf(web).getLastLoadedUrl());
    System.out.println("Launcher alias enabled after leaving: " + Phone.launcher().getComponent().getClassName());
    // With no stored event, 0 prints as the epoch start.
    System.out.println("Event stored: " + prefs.getString("event", "none") + " from "
        + Instant.ofEpochMilli(prefs.getLong("event_start", 0L)) + " to " + Instant.ofEpochMilli(prefs.getLong("event_end", 0L)));
    System.out.println("Icon job pending: " + !jobs.getAllPendingJobs().isEmpty());
  }
}
