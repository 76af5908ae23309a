/*
 * Periodic job that applies the icon at once from stored data, then refreshes the event on a
 * worker thread, applies again and finishes without asking to reschedule.
 */
package de.zenlelio.app;

import android.app.job.JobParameters;
import android.app.job.JobService;

public class IconJob extends JobService {
  @Override
  public boolean onStartJob(JobParameters params) {
    IconController.apply(this);
    new Thread(
            () -> {
              EventConfig.refresh(this);
              IconController.apply(this);
              jobFinished(params, false);
            },
            "icon-job")
        .start();
    return true;
  }

  @Override
  public boolean onStopJob(JobParameters params) {
    return true;
  }
}
