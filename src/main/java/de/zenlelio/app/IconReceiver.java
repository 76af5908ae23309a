/*
 * On any broadcast, makes sure the hourly icon job is scheduled and applies the current choice.
 */
package de.zenlelio.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class IconReceiver extends BroadcastReceiver {
  @Override
  public void onReceive(Context context, Intent intent) {
    IconController.schedule(context);
    IconController.apply(context);
  }
}
