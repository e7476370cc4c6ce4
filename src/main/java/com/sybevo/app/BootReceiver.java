package com.sybevo.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * Re-programme les alarmes de prière après un redémarrage du téléphone
 * (les AlarmManager sont vidés au reboot). Aussi déclenché après une mise à jour de l'app.
 */
public class BootReceiver extends BroadcastReceiver {

  private static final String TAG = "SybeVo-Adhan";

  @Override
  public void onReceive(Context context, Intent intent) {
    // A null intent or action is ignored.
    String action = intent == null ? null : intent.getAction();
    if (action == null) return;
    // Both boot actions can arrive on one start. Running twice is harmless, since sync cancels
    // before it arms.
    if (
      Intent.ACTION_BOOT_COMPLETED.equals(action)
      || Intent.ACTION_LOCKED_BOOT_COMPLETED.equals(action)
      || Intent.ACTION_MY_PACKAGE_REPLACED.equals(action)
    ) {
      Log.i(TAG, "reboot détecté (" + action + ") → ré-armement des alarmes");
      AdhanScheduler.rescheduleFromPrefs(context);
    }
  }
}
