/*
 * Turns the JSON item list from the web page into one exact alarm per future item. Each alarm is a
 * broadcast to AdhanReceiver carrying key, name, type, time and reminder minutes, and the list is
 * kept in shared preferences. cancelAll reads that stored list to find earlier alarms, and
 * rescheduleFromPrefs replays it through sync after a reboot. Request codes derive from item keys,
 * so later calls rebuild the same PendingIntent without storing handles.
 */
package com.sybevo.app;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Programme les alarmes exactes (AlarmManager) à partir du JSON envoyé par le JavaScript.
 * Chaque alarme déclenche le AdhanReceiver, qui joue le Adhan/rappel même App fermée.
 */
public final class AdhanScheduler {

  private static final String TAG = "SybeVo-Adhan";
  private static final String PREFS = "sybevo_adhan";
  private static final String PREF_ITEMS = "items_json";
  private static final String PREF_CODES = "request_codes";
  /**
   * requestCodeFor keeps every key-derived code away from this value, so the test alarm never
   * replaces a prayer alarm.
   */
  public static final int TEST_REQUEST_CODE = 990001;
  public static final String ACTION_ADHAN_ALARM = "com.sybevo.app.ADHAN_ALARM";
  public static final String EXTRA_KEY = "key";
  public static final String EXTRA_NAME = "name";
  public static final String EXTRA_TYPE = "type";
  public static final String EXTRA_AT = "at";
  public static final String EXTRA_MINUTES = "reminderMinutes";

  private AdhanScheduler() {}

  /** Reçoit {items:[{key,pkey,name,type,at,reminderMinutes}, ...]} depuis le JS. */
  public static void sync(Context context, String json) {
    try {
      JSONObject root = new JSONObject(json);
      JSONArray list = root.optJSONArray("items");
      // A missing items array schedules nothing but still clears all earlier alarms and stores an
      // empty list.
      if (list == null) list = new JSONArray();

      // Runs before the new list is saved, while preferences still hold the previous sync's items
      // that cancelAll needs.
      cancelAll(context);
      long now = System.currentTimeMillis();
      List<Integer> codes = new ArrayList<>();

      for (int i = 0; i < list.length(); i++) {
        try {
          JSONObject it = list.getJSONObject(i);
          long at = it.optLong("at", 0L);
          // Items without an at value default to 0 and are skipped like past ones, but they stay
          // in the stored list.
          if (at <= now) continue; // alarme déjà passée
          // The default key depends on the position i. cancelAll applies the same default to the
          // same stored list, and skipped or bad items are stored too, so the indices line up.
          String key = it.optString("key", "p" + i);
          String pkey = it.optString("pkey", key);
          String name = it.optString("name", "");
          String type = it.optString("type", "adhan");
          int reminderMinutes = it.optInt("reminderMinutes", 10);
          // Two items with the same key, or keys with equal hashes, share a code, and the later
          // PendingIntent then replaces the earlier alarm.
          int code = requestCodeFor(key);

          Intent intent = new Intent(context, AdhanReceiver.class);
          intent.setAction(ACTION_ADHAN_ALARM);
          intent.putExtra(EXTRA_KEY, key);
          intent.putExtra(EXTRA_NAME, name);
          intent.putExtra(EXTRA_TYPE, type);
          intent.putExtra(EXTRA_AT, at);
          intent.putExtra(EXTRA_MINUTES, reminderMinutes);

          // FLAG_UPDATE_CURRENT refreshes the extras of an existing PendingIntent with this code,
          // so a re-sync updates name and time in place.
          PendingIntent pi = PendingIntent.getBroadcast(context, code, intent,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
          schedule(context, at, pi);
          codes.add(code);
        } catch (Exception e) {
          Log.w(TAG, "item ignoré: " + e);
        }
      }

      StringBuilder sb = new StringBuilder();
      sb.append("{");
      // The whole input list is saved, including skipped items; codes lists only the items
      // actually scheduled.
      sb.append("\"items\":").append(list.toString()).append(",");
      sb.append("\"codes\":").append("[");
      for (int i = 0; i < codes.size(); i++) {
        if (i > 0) sb.append(",");
        sb.append(codes.get(i));
      }
      sb.append("]");
      sb.append("}");

      SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
      prefs.edit().putString(PREF_ITEMS, sb.toString()).apply();
      Log.i(TAG, "sync : " + codes.size() + " alarme(s) programmée(s)");
    } catch (Exception e) {
      Log.e(TAG, "sync impossible", e);
    }
  }

  /** Programme un test dans X secondes. */
  public static void scheduleTest(Context context, int seconds) {
    // Example: 30 seconds gives now + 30 000 ms; values below 1 are raised to 1 s.
    long at = System.currentTimeMillis() + Math.max(1, seconds) * 1000L;
    Intent intent = new Intent(context, AdhanReceiver.class);
    intent.setAction(ACTION_ADHAN_ALARM);
    intent.putExtra(EXTRA_KEY, "test");
    intent.putExtra(EXTRA_NAME, "العشاء");
    intent.putExtra(EXTRA_TYPE, "adhan");
    intent.putExtra(EXTRA_AT, at);
    PendingIntent pi = PendingIntent.getBroadcast(context, TEST_REQUEST_CODE, intent,
      PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    schedule(context, at, pi);
  }

  /** Annule toutes les alarmes précédemment programmées. */
  public static void cancelAll(Context context) {
    try {
      SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
      String json = prefs.getString(PREF_ITEMS, null);
      JSONObject root = json != null ? new JSONObject(json) : new JSONObject();
      JSONArray list = root.optJSONArray("items");
      AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
      if (list != null) for (int i = 0; i < list.length(); i++) {
        try {
          JSONObject it = list.getJSONObject(i);
          String key = it.optString("key", "p" + i);
          int code = requestCodeFor(key);
          // Built without extras because PendingIntent matching compares action, component and
          // request code, not extras, so this finds the alarm made in sync.
          Intent intent = new Intent(context, AdhanReceiver.class);
          intent.setAction(ACTION_ADHAN_ALARM);
          PendingIntent pi = PendingIntent.getBroadcast(context, code, intent,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
          if (am != null) am.cancel(pi);
        } catch (Exception ignored) {}
      }
      // aussi l'alarme test :
      Intent intent = new Intent(context, AdhanReceiver.class);
      intent.setAction(ACTION_ADHAN_ALARM);
      PendingIntent pi = PendingIntent.getBroadcast(context, TEST_REQUEST_CODE, intent,
        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
      if (am != null) am.cancel(pi);
    } catch (Exception e) {
      Log.w(TAG, "cancelAll: " + e);
    }
  }

  /** Re-programme les alarmes depuis les préférences (après un redémarrage). */
  public static void rescheduleFromPrefs(Context context) {
    try {
      SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
      String json = prefs.getString(PREF_ITEMS, null);
      if (json == null) return;
      JSONObject root = new JSONObject(json);
      JSONArray list = root.optJSONArray("items");
      if (list == null) return;
      // Reconstitue un JSON {items:[...]} attendu par sync().
      JSONObject wrap = new JSONObject();
      wrap.put("items", list);
      // sync skips items whose time has passed, so after a long power-off only future alerts come
      // back; it also saves the same list again.
      sync(context, wrap.toString());
      Log.i(TAG, "alarmes ré-armées après reboot");
    } catch (Exception e) {
      Log.e(TAG, "rescheduleFromPrefs: " + e);
    }
  }

  /** Vrai si l'alarme exacte peut être posée (API 31+). */
  public static boolean canScheduleExact(Context context) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
      AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
      try {
        // A missing AlarmManager and a failing check both report true, as does every release
        // before API 31.
        return am == null || am.canScheduleExactAlarms();
      } catch (Exception e) {
        return true;
      }
    }
    return true;
  }

  private static int requestCodeFor(String key) {
    // hash stable dérivé de la clé, positif, et différent du code de test.
    int h = key == null ? 0 : key.hashCode();
    // Clearing the sign bit makes the code non-negative: a hash of -5 becomes 2147483643, while
    // key p0 hashes to 3520 and stays 3520.
    h = h & 0x7fffffff;
    if (h == TEST_REQUEST_CODE) h = h + 1;
    return h;
  }

  private static void schedule(Context context, long triggerAt, PendingIntent pi) {
    AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
    if (am == null) return;
    // L'affichage de l'horloge système ouvre l'app au clic.
    Intent showIntent = new Intent(context, MainActivity.class);
    showIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    // One PendingIntent with the fixed code 999999 serves as the show intent for every alarm.
    PendingIntent show = PendingIntent.getActivity(context, 999999, showIntent,
      PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    try {
      // setAlarmClock = le plus exact, jamais différé (même batterie faible).
      am.setAlarmClock(new AlarmManager.AlarmClockInfo(triggerAt, show), pi);
    } catch (SecurityException e) {
      // Repli si l'exactitude n'est pas encore autorisée.
      Log.w(TAG, "setAlarmClock refusé, repli setAndAllowWhileIdle", e);
      // The fallback is taken only on SecurityException. Any other failure propagates to the
      // caller; in sync, that item is logged and skipped.
      am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAt, pi);
    }
  }
}
