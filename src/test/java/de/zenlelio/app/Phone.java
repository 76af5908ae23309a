package de.zenlelio.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.view.View;
import android.view.ViewGroup;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** What a phone does for the start and the tests: taps the launcher entry, looks at the screen. */
final class Phone {
  /** The package's launcher intent, resolved through the manifest to its activity (an alias's target). */
  static Intent launcher() {
    Context app = RuntimeEnvironment.getApplication();
    return app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
  }

  static ActivityController<? extends Activity> tap() throws ReflectiveOperationException {
    Intent intent = launcher();
    PackageManager manager = RuntimeEnvironment.getApplication().getPackageManager();
    ActivityInfo info = manager.resolveActivity(intent, 0).activityInfo;
    // For an alias, info.name is the alias; targetActivity names the class to build. The launcher
    // intent is passed on so the activity sees it.
    String name = info.targetActivity != null ? info.targetActivity : info.name;
    return Robolectric.buildActivity(Class.forName(name).asSubclass(Activity.class), intent);
  }

  /** The first view of the given type on screen, depth first. */
  static <T extends View> T find(View view, Class<T> type) {
    // Gives null when no view of that type is found.
    if (type.isInstance(view)) return type.cast(view);
    if (view instanceof ViewGroup) {
      ViewGroup group = (ViewGroup) view;
      for (int i = 0; i < group.getChildCount(); i++) {
        T found = find(group.getChildAt(i), type);
        if (found != null) return found;
      }
    }
    return null;
  }

  /** Waits for the app's background thread of that name, if one is running. */
  static void join(String name) throws InterruptedException {
    // getAllStackTraces lists live threads only, so a thread that already ended, or none of that
    // name, returns at once; join waits with no timeout.
    for (Thread thread : Thread.getAllStackTraces().keySet()) {
      if (thread.getName().equals(name)) thread.join();
    }
  }

  private Phone() {}
}
