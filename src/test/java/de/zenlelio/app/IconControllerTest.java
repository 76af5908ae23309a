/*
 * Robolectric tests for IconController and the code that calls it: visit's bookkeeping of last_use
 * and welcome_until, apply switching the enabled launcher alias, scheduling and cancelling the
 * periodic IconJob, the job itself, and the boot broadcast. Several tests first enable the
 * Icon_fire alias, which choose gives only with a stored event. Because no event is stored here,
 * that extra entry must be disabled again, and the check that exactly one launcher entry remains
 * shows that the others were turned off.
 */
package de.zenlelio.app;

import static de.zenlelio.app.IconRules.DAY;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Looper;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class IconControllerTest {
  private final Context app = RuntimeEnvironment.getApplication();
  private final SharedPreferences prefs = IconController.prefs(app);
  private final JobScheduler scheduler = app.getSystemService(JobScheduler.class);
  /**
   * The alias for the "fire" icon. Tests enable it so that a stale entry exists for apply to
   * remove.
   */
  private final ComponentName fire = new ComponentName(app, "de.zenlelio.app.Icon_fire");

  @Before
  public void offScreen() {
    // Static fields keep their values from one test to the next.
    IconController.foreground = false;
  }

  /** Shows the "fire" entry, which no choice gives without a stored event. */
  private void enableFire() {
    app.getPackageManager().setComponentEnabledSetting(
        fire, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
  }

  /** The launcher lists exactly the alias of the icon that IconController.choose gives now. */
  private void assertLauncherShowsChosenIcon() {
    // The expected icon is computed at call time, so this check holds whatever the clock gives.
    String icon = IconController.choose(app, System.currentTimeMillis());
    Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
    List<ResolveInfo> entries = app.getPackageManager().queryIntentActivities(main, 0);
    assertEquals(1, entries.size());
    // "normal" maps to MainActivity, and any other icon maps to Icon_ plus its name, so "tired"
    // expects de.zenlelio.app.Icon_tired.
    String alias = "de.zenlelio.app." + ("normal".equals(icon) ? "MainActivity" : "Icon_" + icon);
    assertEquals(alias, entries.get(0).activityInfo.name);
    // The package's launch intent must resolve to the same alias, not just the activity query.
    assertEquals(alias, Phone.launcher().getComponent().getClassName());
  }

  @Test
  public void returnAfterSevenDaysGivesWelcomeDayAndLeavingRecordsUse() throws Exception {
    long before = System.currentTimeMillis();
    // On this first visit no welcome is set.
    IconController.visit(app);
    assertFalse(prefs.contains("welcome_until"));
    prefs.edit().putLong("last_use", before - 6 * DAY).commit();
    // With the last use six days ago there is still no welcome day.
    IconController.visit(app);
    assertFalse(prefs.contains("welcome_until"));
    prefs.edit().putLong("last_use", before - 7 * DAY).commit();
    IconController.visit(app);
    // At seven days, welcome_until is set at least one day past the time taken before the visits.
    assertTrue(prefs.getLong("welcome_until", 0L) >= before + DAY);

    ActivityController<? extends Activity> screen = Phone.tap().setup();
    // last_use is reset to 1 after the screen comes up, so only the pause can move it back to the
    // present.
    prefs.edit().putLong("last_use", 1L).commit();
    screen.pause();
    assertTrue(prefs.getLong("last_use", 0L) >= before);
  }

  @Test
  public void applySwitchesToTheChosenAliasOnlyOffScreen() throws Exception {
    enableFire();
    // While in the foreground, apply leaves the aliases alone, so "fire" stays enabled.
    IconController.foreground = true;
    IconController.apply(app);
    assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, app.getPackageManager().getComponentEnabledSetting(fire));
    IconController.foreground = false;
    IconController.apply(app);
    assertLauncherShowsChosenIcon();

    enableFire();
    // Leaving the screen through pause and stop switches the alias without an explicit apply call.
    Phone.tap().setup().pause().stop();
    assertLauncherShowsChosenIcon();
  }

  @Test
  public void scheduleRegistersThePeriodicJobOnceAndCancelRemovesIt() {
    IconController.schedule(app);
    JobInfo job = scheduler.getPendingJob(41026);
    assertEquals(IconJob.class.getName(), job.getService().getClassName());
    assertTrue(job.isPeriodic() && job.isPersisted());
    // The second schedule keeps the registered JobInfo instead of replacing it, which assertSame
    // checks.
    IconController.schedule(app);
    assertSame(job, scheduler.getPendingJob(41026));
    IconController.cancel(app);
    assertNull(scheduler.getPendingJob(41026));
  }

  @Test
  public void iconJobAppliesAndFinishes() throws Exception {
    enableFire();
    IconJob job = Robolectric.setupService(IconJob.class);
    // Returning true means the work continues on the thread named "icon-job". join waits for it,
    // after which the job must have reported that it finished.
    assertTrue(job.onStartJob(null));
    Phone.join("icon-job");
    assertTrue(shadowOf(job).getIsJobFinished());
    assertLauncherShowsChosenIcon();
  }

  @Test
  public void bootBroadcastSchedulesAndApplies() {
    enableFire();
    app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
    // The broadcast is delivered on the main looper, so idling it runs the receiver before the
    // checks.
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(IconJob.class.getName(), scheduler.getPendingJob(41026).getService().getClassName());
    assertLauncherShowsChosenIcon();
  }
}
