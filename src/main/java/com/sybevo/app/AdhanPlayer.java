/*
 * Plays the bundled adhan as alarm audio under a partial wake lock, keeping at most one player and
 * one lock in static fields that both public methods share. playAdhan stops any earlier playback
 * first. The player then releases itself and the lock on completion or error, and stop tears both
 * down on demand.
 */
package com.sybevo.app;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.PowerManager;
import android.util.Log;

/** Lecture du Adhan (res/raw/adhan_azan1) avec wake lock pour téléphone verrouillé. */
public final class AdhanPlayer {

  private static final String TAG = "SybeVo-Adhan";
  private static MediaPlayer player;
  private static PowerManager.WakeLock wakeLock;

  private AdhanPlayer() {}

  public static synchronized boolean playAdhan(Context context) {
    try {
      stop(context);

      PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
      if (pm != null) {
        wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "sybeVo:adhan");
        // A timeout of 8 × 60 000 = 480 000 ms caps how long the CPU stays awake if no callback
        // ever releases the lock.
        wakeLock.acquire(8 * 60_000L);
      }

      // create() prepares the player, so the alarm attributes go in with it: set later, they are
      // ignored.
      player = MediaPlayer.create(context, R.raw.adhan_azan1, new AudioAttributes.Builder()
        .setUsage(AudioAttributes.USAGE_ALARM)
        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
        .build(), AudioManager.AUDIO_SESSION_ID_GENERATE);
      if (player == null) {
        releaseWakeLock();
        return false;
      }

      player.setOnCompletionListener(mp -> {
        try { mp.release(); } catch (Exception ignored) {}
        // Clears the field only if it still holds this player, so a late callback from an earlier
        // player cannot drop a newer one.
        if (player == mp) player = null;
        releaseWakeLock();
      });
      player.setOnErrorListener((mp, what, extra) -> {
        try { mp.release(); } catch (Exception ignored) {}
        if (player == mp) player = null;
        releaseWakeLock();
        // Returning true marks the error as handled, so the completion listener is not called
        // afterwards.
        return true;
      });

      player.start();
      return true;
    } catch (Exception e) {
      Log.w(TAG, "lecture adhan impossible", e);
      releaseWakeLock();
      return false;
    }
  }

  public static synchronized void stop(Context context) {
    try {
      if (player != null) {
        player.stop();
        player.release();
      }
    } catch (Exception ignored) {
    } finally {
      // Reset in finally so the state is cleared even when stop or release throws.
      player = null;
      releaseWakeLock();
    }
  }

  private static void releaseWakeLock() {
    try {
      // isHeld guards against the timeout having already released the lock, because releasing an
      // unheld lock throws.
      if (wakeLock != null && wakeLock.isHeld()) wakeLock.release();
    } catch (Exception ignored) {}
    wakeLock = null;
  }
}
