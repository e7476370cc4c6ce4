/*
 * Handles each alarm broadcast from AdhanScheduler. A type of reminder gives a plain notification
 * with default sound and vibration. Any other or missing type starts AdhanPlayer and posts an
 * ongoing alarm notification whose full-screen intent opens AdhanActivity. Every alert is posted
 * under the single NOTIF_ID, so a new alert replaces the last one, and AdhanActivity can cancel it
 * with that id. The channel is ensured before posting so that API 26+ has a channel to post to.
 */
package com.sybevo.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

/**
 * Reçoit l'alarme de prière/rappel : joue le Adhan en fond (même verrouillé),
 * affiche une notification (plein écran = écran Adhan) et, pour le rappel,
 * une simple notification.
 */
public class AdhanReceiver extends BroadcastReceiver {

  private static final String TAG = "SybeVo-Adhan";
  /**
   * Shared with AdhanActivity, which cancels the notification by this id; it is also the request
   * code of the full-screen PendingIntent.
   */
  static final int NOTIF_ID = 7001;
  public static final String CHANNEL_ID = "sybevo_adhan";

  @Override
  public void onReceive(Context context, Intent intent) {
    // Everything runs in one try, so a failure is logged instead of crashing the receiver.
    try {
      String name = intent.getStringExtra(AdhanScheduler.EXTRA_NAME);
      if (name == null || name.isEmpty()) name = "";
      String type = intent.getStringExtra(AdhanScheduler.EXTRA_TYPE);
      boolean isAdhan = !"reminder".equals(type);

      ensureChannel(context);

      if (isAdhan) {
        // The result is not checked: the notification is posted even if the audio could not start.
        AdhanPlayer.playAdhan(context);
      }

      // Intent plein écran → AdhanActivity
      Intent fullIntent = new Intent(context, AdhanActivity.class);
      fullIntent.putExtra(AdhanActivity.EXTRA_NAME, name);
      fullIntent.putExtra(AdhanActivity.EXTRA_IS_ADHAN, isAdhan);
      // NEW_TASK is needed because the launch comes from a receiver, outside any activity.
      fullIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
        | Intent.FLAG_ACTIVITY_CLEAR_TOP);
      PendingIntent fullPi = PendingIntent.getActivity(context, NOTIF_ID, fullIntent,
        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

      Intent contentIntent = new Intent(context, MainActivity.class);
      contentIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
      // A request code different from fullPi's keeps the two PendingIntents apart.
      PendingIntent contentPi = PendingIntent.getActivity(context, NOTIF_ID + 1, contentIntent,
        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

      String title = isAdhan
        ? "حان الآن موعد صلاة " + name
        : "اقترب موعد صلاة " + name;
      String body = isAdhan
        ? "الأذان الآن — اضغط للعرض أو الإيقاف"
        : "تذكير قبل الصلاة — اضغط لفتح التطبيق";

      Notification.Builder builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
        ? new Notification.Builder(context, CHANNEL_ID)
        : new Notification.Builder(context);
      builder.setContentTitle(title)
        .setContentText(body)
        .setSmallIcon(R.drawable.ic_adhan)
        .setContentIntent(isAdhan ? fullPi : contentPi)
        .setAutoCancel(true)
        .setCategory(isAdhan ? Notification.CATEGORY_ALARM : Notification.CATEGORY_REMINDER)
        .setVisibility(Notification.VISIBILITY_PUBLIC);

      // Priorité explicite (compatibilité < API 26).
      builder.setPriority(isAdhan
        ? Notification.PRIORITY_MAX
        : Notification.PRIORITY_HIGH);

      // The timings in ms alternate wait and vibrate. The adhan waits 0, then vibrates 450, pauses
      // 180, vibrates 450, pauses 180 and vibrates 700, about 2 s in all. The reminder vibrates
      // 250, pauses 120 and vibrates 250.
      long[] pattern = isAdhan
        ? new long[]{0, 450, 180, 450, 180, 700}
        : new long[]{0, 250, 120, 250};
      builder.setVibrate(pattern);

      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        builder.setColor(android.graphics.Color.parseColor("#d4af37"));
      }

      if (isAdhan) {
        // Plein écran visible App fermée / téléphone verrouillé.
        builder.setFullScreenIntent(fullPi, true);
        builder.setOngoing(true);
      } else {
        builder.setDefaults(Notification.DEFAULT_ALL);
      }

      NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
      if (nm != null) nm.notify(NOTIF_ID, builder.build());
      Log.i(TAG, "alerte envoyée: " + title);
    } catch (Exception e) {
      Log.e(TAG, "onReceive a échoué", e);
    }
  }

  /** Crée le channel Adhan (canal IMPORTANCE_HIGH, son + lock screen). */
  private static void ensureChannel(Context context) {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
    NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    if (nm == null) return;
    NotificationChannel existed = nm.getNotificationChannel(CHANNEL_ID);
    // Returns early when the channel already exists, so the settings below apply only when the
    // channel is created fresh; an existing channel keeps whatever the user set.
    if (existed != null) return;
    NotificationChannel ch = new NotificationChannel(CHANNEL_ID,
      "الأذان وتنبيهات الصلاة",
      NotificationManager.IMPORTANCE_HIGH);
    ch.setDescription("صلاة — أذان وتنبيهات حتى لو كان التطبيق مغلقًا والهاتف مقفلًا");
    ch.enableVibration(true);
    ch.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
    ch.setShowBadge(true);
    nm.createNotificationChannel(ch);
  }
}
