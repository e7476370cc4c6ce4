/*
 * Tests each user-facing job of the alarm app through the entry points the app itself uses: the
 * JavaScript bridge taken from the main page's WebView, alarms fired by sending their
 * PendingIntents, and system broadcasts. Each test starts from the app opened by the shared base
 * class. It then checks what the host recorded: scheduled alarms, posted notifications, created
 * media players and the latest wake lock.
 */
package com.sybevo.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.webkit.WebView;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPowerManager;

/** One test a job of ../shared/JOBS.md, reached the way the app reaches it. */
public class AdhanJobsTest extends AdhanTestBase {

  @Test
  public void openTheAppShowsThePageWithTheBridge() throws Exception {
    WebView web = webView();
    assertTrue(web.getSettings().getJavaScriptEnabled());
    assertEquals("file:///android_asset/index.html", shadowOf(web).getLastLoadedUrl());
    assertTrue(shadowOf(web).getJavascriptInterface("AdhanBridge") instanceof AdhanBridge);
    // Opening the asset throws if index.html is not packaged, so the loaded URL must point at a
    // real page.
    app.getAssets().open("index.html").close();
  }

  @Test
  public void syncArmsOneAlarmPerFutureItem() {
    long now = System.currentTimeMillis();
    // Of the three items, one is a minute in the past, so only the two future ones get alarms,
    // read back here in trigger order.
    bridge.sync(items(item("fajr", "adhan", now + MIN), item("fajr-r", "reminder", now - MIN),
      item("dhuhr", "adhan", now + 2 * MIN)));
    assertEquals(2, alarms().size());
    assertEquals(now + MIN, alarms().get(0).getTriggerAtMs());
    assertEquals(now + 2 * MIN, alarms().get(1).getTriggerAtMs());
  }

  @Test
  public void testAlertArmsOneAlarmInSeconds() {
    long before = System.currentTimeMillis();
    // The trigger time is bounded by the clock read before and after the call, because the bridge
    // reads its own time in between.
    bridge.test(5);
    assertEquals(1, alarms().size());
    long at = alarms().get(0).getTriggerAtMs();
    assertTrue(at >= before + 5000 && at <= System.currentTimeMillis() + 5000);
  }

  @Test
  public void cancelAllClearsStoredAndTestAlarms() {
    long now = System.currentTimeMillis();
    // This item has no key field, yet it still counts among the three alarms, as does the test
    // alert.
    bridge.sync(items(item("fajr", "adhan", now + MIN),
      "{\"name\":\"x\",\"type\":\"reminder\",\"at\":" + (now + 2 * MIN) + "}"));
    bridge.test(30);
    assertEquals(3, alarms().size());
    bridge.cancelAll();
    assertEquals(0, alarms().size());
  }

  @Test
  public void permissionChecksAnswerAndSettingsOpen() {
    // canExact follows the host's exact-alarm permission in both directions.
    ShadowAlarmManager.setCanScheduleExactAlarms(false);
    assertFalse(bridge.canExact());
    ShadowAlarmManager.setCanScheduleExactAlarms(true);
    assertTrue(bridge.canExact());

    assertTrue(bridge.canNotify());
    // The host grants what the manifest asks for; without the request it is refused.
    shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
      .requestedPermissions = new String[0];
    assertFalse(bridge.canNotify());

    bridge.openAppSettings();
    // The settings screen is reached through a started activity intent whose data names this
    // package.
    Intent settings = shadowOf(app).getNextStartedActivity();
    assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
    assertEquals(Uri.parse("package:com.sybevo.app"), settings.getData());
  }

  @Test
  public void pageLearnsItRunsInTheApp() {
    assertTrue(bridge.isNative());
  }

  @Test
  public void adhanAlarmPlaysAndShowsFullScreenNotification() throws Exception {
    bridge.sync(items(item("fajr", "adhan", System.currentTimeMillis() + MIN)));
    // fire returns the notification posted under NOTIF_ID once the receiver has handled the alarm.
    Notification n = fire(alarms().get(0));
    ShadowMediaPlayer sound = shadowOf(players.get(0));
    assertEquals(ShadowMediaPlayer.State.STARTED, sound.getState());
    assertEquals(AudioAttributes.USAGE_ALARM, sound.getAudioAttributes().getUsage());
    assertNotEquals(AudioManager.STREAM_MUSIC, sound.getTheAudioStreamType());
    // The wake lock is still held while the sound plays; the stop test below checks that it is
    // released.
    assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
    assertEquals("حان الآن موعد صلاة الفجر", n.extras.getString(Notification.EXTRA_TITLE));
    assertTrue((n.flags & Notification.FLAG_ONGOING_EVENT) != 0);
    // The full-screen intent is unwrapped to the Intent it was built from, to check that it
    // targets AdhanActivity.
    Intent screen = shadowOf(n.fullScreenIntent).getSavedIntent();
    assertEquals(AdhanActivity.class.getName(), screen.getComponent().getClassName());
  }

  @Test
  public void adhanScreenShowsPrayerAndStopSilences() throws Exception {
    bridge.sync(items(item("fajr", "adhan", System.currentTimeMillis() + MIN)));
    Notification n = fire(alarms().get(0));
    // The screen is built from the same intent the notification would launch, so it shows what the
    // fired alarm carried.
    AdhanActivity screen = Robolectric.buildActivity(AdhanActivity.class,
      shadowOf(n.fullScreenIntent).getSavedIntent()).setup().get();
    assertEquals("حان الآن موعد صلاة الفجر", text(screen, R.id.adhan_title));
    assertEquals("الأذان يُرفع الآن", text(screen, R.id.adhan_sub));

    // Stop must undo everything the alarm started: the player reaches END, the wake lock is
    // dropped, the notification is cancelled and the screen finishes.
    screen.findViewById(R.id.adhan_stop).performClick();
    assertEquals(ShadowMediaPlayer.State.END, shadowOf(players.get(0)).getState());
    assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    assertNull(shadowOf(notifications()).getNotification(AdhanReceiver.NOTIF_ID));
    assertTrue(screen.isFinishing());
  }

  @Test
  public void bootRearmsStoredFutureItems() {
    long now = System.currentTimeMillis();
    // isha is already past, so only fajr is armed, and only fajr must come back after each
    // broadcast, which shows that sync stored the items.
    bridge.sync(items(item("fajr", "adhan", now + MIN), item("isha", "adhan", now - MIN)));
    AlarmManager am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
    for (String action : new String[] {Intent.ACTION_BOOT_COMPLETED,
        Intent.ACTION_LOCKED_BOOT_COMPLETED, Intent.ACTION_MY_PACKAGE_REPLACED}) {
      // Each round first cancels the live alarm, so the count proves the broadcast re-armed it;
      // passing the action as the message names the broadcast that failed.
      am.cancel(alarms().get(0).operation);
      assertEquals(0, alarms().size());
      app.sendBroadcast(new Intent(action));
      // The broadcast is delivered on the main looper, so the looper must be idled before
      // counting.
      shadowOf(Looper.getMainLooper()).idle();
      assertEquals(action, 1, alarms().size());
      assertEquals(now + MIN, alarms().get(0).getTriggerAtMs());
    }
  }
}
