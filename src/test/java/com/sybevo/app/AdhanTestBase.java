/*
 * Shared Robolectric setup for the alarm tests. Before each test it opens MainActivity, takes the
 * bridge registered on its WebView and makes every media player observable. Helpers build the sync
 * JSON, read scheduled alarms and notifications from the host shadows, and fire an alarm by
 * sending its PendingIntent and draining the main looper.
 */
package com.sybevo.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.List;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowMediaPlayer;

/** What the tests share: the app opened, its bridge, and the host's alarms and notifications. */
@RunWith(RobolectricTestRunner.class)
public abstract class AdhanTestBase {

  /**
   * One minute in milliseconds, the spacing used for item trigger times.
   */
  static final long MIN = 60_000L;
  Application app;
  AdhanBridge bridge;
  /**
   * Every MediaPlayer the app creates, in creation order, so tests can index the first and second
   * player.
   */
  final List<MediaPlayer> players = new ArrayList<>();

  @Before
  public void openApp() {
    app = RuntimeEnvironment.getApplication();
    // Each media source reports 60 000 ms of duration and no preparation delay, which sets when
    // playback completes while the looper is idled.
    ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60_000, 0));
    ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
    // The bridge is the object actually registered with the page, not a new instance.
    bridge = (AdhanBridge) shadowOf(webView()).getJavascriptInterface("AdhanBridge");
  }

  WebView webView() {
    MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
    // setContentView puts the WebView at index 0 of the content frame; each call builds a fresh
    // activity.
    return (WebView) ((ViewGroup) main.findViewById(android.R.id.content)).getChildAt(0);
  }

  static String item(String key, String type, long at) {
    // Only key, type and at vary. The values are not escaped, so they must not contain quotes or
    // backslashes.
    return "{\"key\":\"" + key + "\",\"pkey\":\"fajr\",\"name\":\"الفجر\",\"type\":\"" + type
      + "\",\"at\":" + at + ",\"reminderMinutes\":10}";
  }

  static String items(String... items) {
    return "{\"items\":[" + String.join(",", items) + "]}";
  }

  List<ScheduledAlarm> alarms() {
    return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms();
  }

  NotificationManager notifications() {
    return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
  }

  Notification fire(ScheduledAlarm alarm) throws Exception {
    // Sending the intent queues the receiver on the main looper, which is idled before reading.
    // The result is null if nothing was posted under NOTIF_ID.
    alarm.operation.send();
    shadowOf(Looper.getMainLooper()).idle();
    return shadowOf(notifications()).getNotification(AdhanReceiver.NOTIF_ID);
  }

  static String text(android.app.Activity a, int id) {
    return ((TextView) a.findViewById(id)).getText().toString();
  }
}
