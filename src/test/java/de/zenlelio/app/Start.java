package de.zenlelio.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.job.JobScheduler;
import android.content.Context;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * The start: Robolectric is the app's host. Taps the launcher entry as a phone does, shows the
 * screen, then leaves the app, and prints what happened. Run alone: mvn -q test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
  @Test
  public void start() throws Exception {
    Context app = RuntimeEnvironment.getApplication();
    ActivityController<? extends Activity> controller = Phone.tap().setup();
    WebView web = Phone.find(controller.get().getWindow().getDecorView(), WebView.class);
    controller.pause().stop();
    JobScheduler jobs = app.getSystemService(JobScheduler.class);
    System.out.println("Launcher entry started: " + controller.getIntent().getComponent().getClassName()
        + " -> " + controller.get().getClass().getName());
    System.out.println("WebView loaded: " + shadowOf(web).getLastLoadedUrl());
    System.out.println("Launcher alias enabled after leaving: " + Phone.launcher().getComponent().getClassName());
    System.out.println("Icon job pending: " + !jobs.getAllPendingJobs().isEmpty());
  }
}
