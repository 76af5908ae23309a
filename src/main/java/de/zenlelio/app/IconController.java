/*
 * Decides which launcher icon is shown by enabling one activity alias and disabling the rest.
 * visit and recordUse keep usage timestamps in the "icons" preferences; choose hands those and the
 * stored event to IconRules. apply writes the component states, schedule and cancel manage an
 * hourly IconJob, and refreshAsync fetches the event and then applies on a background thread. The
 * foreground flag makes apply a no-op while the app is on screen.
 */
package de.zenlelio.app;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public final class IconController {
  private static final int JOB = 41026;
  /**
   * Set in WebActivity.onResume and cleared in onStop; volatile because apply reads it on the
   * background threads of refreshAsync and IconJob.
   */
  public static volatile boolean foreground;

  public static SharedPreferences prefs(Context context) {
    return context.getSharedPreferences("icons", Context.MODE_PRIVATE);
  }

  public static void visit(Context context) {
    long now = System.currentTimeMillis();
    SharedPreferences prefs = prefs(context);
    long previous = prefs.getLong("last_use", 0L);
    SharedPreferences.Editor editor = prefs.edit();
    // A return after at least seven days away grants one day of the "happy" icon. The very first
    // visit has previous 0 and grants nothing.
    if (previous > 0 && now - previous >= 7L * IconRules.DAY) {
      editor.putLong("welcome_until", now + IconRules.DAY);
    }
    editor.putLong("last_use", now).apply();
  }

  public static void recordUse(Context context) {
    prefs(context).edit().putLong("last_use", System.currentTimeMillis()).apply();
  }

  public static String choose(Context context, long now) {
    SharedPreferences prefs = prefs(context);
    Calendar calendar = Calendar.getInstance();
    calendar.setTimeInMillis(now);
    // Always passes true for enabled, so IconRules' early "normal" return never applies here.
    return IconRules.choose(
        true,
        calendar,
        prefs.getLong("last_use", 0L),
        prefs.getLong("welcome_until", 0L),
        prefs.getString("event", ""),
        prefs.getLong("event_start", 0L),
        prefs.getLong("event_end", 0L));
  }

  private static ComponentName component(Context context, String name) {
    return new ComponentName(
        context,
        context.getPackageName() + ("normal".equals(name) ? ".MainActivity" : ".Icon_" + name));
  }

  public static synchronized void apply(Context context) {
    if (foreground) return;
    Context app = context.getApplicationContext();
    PackageManager manager = app.getPackageManager();
    String active = choose(app, System.currentTimeMillis());
    List<PackageManager.ComponentEnabledSetting> batch =
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU ? new ArrayList<>() : null;
    // The active alias goes first, so when changes are applied one by one, the new entry is
    // enabled before any other is turned off.
    List<String> aliases = new ArrayList<>();
    aliases.add(active);
    for (String alias : IconRules.ICONS) {
      if (!alias.equals(active)) aliases.add(alias);
    }

    try {
      for (String alias : aliases) {
        ComponentName component = component(app, alias);
        int setting = manager.getComponentEnabledSetting(component);
        // The default state counts as enabled only for "normal"; any other alias in its default
        // state is treated as disabled.
        boolean enabled = setting == PackageManager.COMPONENT_ENABLED_STATE_ENABLED
            || setting == PackageManager.COMPONENT_ENABLED_STATE_DEFAULT && "normal".equals(alias);
        boolean wanted = alias.equals(active);
        // Components already in the wanted state are skipped, so an unchanged choice writes
        // nothing.
        if (enabled == wanted) continue;

        int nextSetting =
            wanted
                ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED
                : PackageManager.COMPONENT_ENABLED_STATE_DISABLED;
        // On Android 13 and later, changes are collected and written in one
        // setComponentEnabledSettings call; earlier releases write each at once. DONT_KILL_APP
        // keeps the process alive.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
          batch.add(
              new PackageManager.ComponentEnabledSetting(
                  component, nextSetting, PackageManager.DONT_KILL_APP));
        } else {
          manager.setComponentEnabledSetting(component, nextSetting, PackageManager.DONT_KILL_APP);
        }
      }
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && !batch.isEmpty()) {
        manager.setComponentEnabledSettings(batch);
      }
    } catch (RuntimeException e) {
      Log.w("ParkApp", "Icon update deferred", e);
    }
  }

  public static void schedule(Context context) {
    JobScheduler scheduler =
        (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
    // An already pending job is left as is, so the repeated calls from onResume and the receiver
    // do not restart its period.
    if (scheduler == null || scheduler.getPendingJob(JOB) != null) return;
    JobInfo job =
        new JobInfo.Builder(JOB, new ComponentName(context, IconJob.class))
            .setPeriodic(60L * 60L * 1000L, 15L * 60L * 1000L)
            .setPersisted(true)
            .build();
    scheduler.schedule(job);
  }

  public static void cancel(Context context) {
    JobScheduler scheduler =
        (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
    if (scheduler != null) scheduler.cancel(JOB);
  }

  /**
   * refresh does network I/O, so it runs off the caller's thread; apply follows so a newly stored
   * event takes effect, unless the activity is in the foreground.
   */
  public static void refreshAsync(Context context) {
    Context app = context.getApplicationContext();
    new Thread(
            () -> {
              EventConfig.refresh(app);
              apply(app);
            },
            "icon-events")
        .start();
  }

  private IconController() {}
}
