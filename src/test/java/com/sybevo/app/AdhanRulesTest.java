/*
 * Tests the edge cases that the user-facing jobs rely on: bad sync input, clamping of the test
 * delay, a request-code collision, reminders versus adhan alerts, player replacement and
 * completion, a sound that fails to load, and the close button. Like the job tests, each one
 * drives the app only through the bridge and fired alarms.
 */
package com.sybevo.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.os.Looper;
import java.io.IOException;
import java.time.Duration;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.util.DataSource;

/** The rules, branches and error paths that the jobs rest on. */
public class AdhanRulesTest extends AdhanTestBase {

  @Test
  public void syncKeepsAlarmsOnBadInputAndReplacesThemOnValidInput() {
    long now = System.currentTimeMillis();
    bridge.sync(items(item("fajr", "adhan", now + MIN)));
    // null, empty text, malformed JSON and JSON that is not an object with items each leave the
    // one armed alarm in place.
    for (String bad : new String[] {null, "", "{items:[", "[1,2]"}) {
      bridge.sync(bad);
      assertEquals(String.valueOf(bad), 1, alarms().size());
    }
    // A broken item is skipped, the others armed; the previous set is cancelled first.
    bridge.sync(items("42", item("asr", "adhan", now + 3 * MIN)));
    assertEquals(1, alarms().size());
    assertEquals(now + 3 * MIN, alarms().get(0).getTriggerAtMs());
    // An empty items list is valid input, so it clears every alarm.
    bridge.sync("{\"items\":[]}");
    assertEquals(0, alarms().size());
  }

  @Test
  public void testAlertIsClampedAndReplacesThePendingOne() {
    long before = System.currentTimeMillis();
    // A delay of 0 still arms an alarm, firing within about a second. 900 seconds is capped at 600
    // seconds, and the second call leaves one alarm rather than two.
    bridge.test(0);
    assertTrue(alarms().get(0).getTriggerAtMs() <= System.currentTimeMillis() + 1000);
    bridge.test(900);
    assertEquals(1, alarms().size());
    assertTrue(alarms().get(0).getTriggerAtMs() >= before + 600_000);
    assertTrue(alarms().get(0).getTriggerAtMs() <= System.currentTimeMillis() + 600_000);
  }

  @Test
  public void anItemWhoseKeyHashesToTheTestCodeKeepsItsAlarm() {
    // The key's String hashCode equals the test request code; arming the test alert must not
    // overwrite that item's alarm, so both remain.
    assertEquals(AdhanScheduler.TEST_REQUEST_CODE, "精/".hashCode());
    bridge.sync(items(item("精/", "adhan", System.currentTimeMillis() + MIN)));
    bridge.test(5);
    assertEquals(2, alarms().size());
  }

  @Test
  public void reminderNotifiesWithDefaultSoundAndOpensTheApp() throws Exception {
    bridge.sync(items(item("fajr-r", "reminder", System.currentTimeMillis() + MIN)));
    Notification n = fire(alarms().get(0));
    // A reminder creates no media player. It uses the notification's default sound, is not
    // ongoing, and tapping it opens the main page.
    assertTrue(players.isEmpty());
    assertEquals("اقترب موعد صلاة الفجر", n.extras.getString(Notification.EXTRA_TITLE));
    assertEquals(Notification.DEFAULT_ALL, n.defaults);
    assertEquals(0, n.flags & Notification.FLAG_ONGOING_EVENT);
    Intent open = shadowOf(n.contentIntent).getSavedIntent();
    assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
  }

  @Test
  public void aNewAdhanReplacesThePlayerAndItsEndReleasesTheWakeLock() throws Exception {
    long now = System.currentTimeMillis();
    bridge.sync(items(item("fajr", "adhan", now + MIN), item("dhuhr", "adhan", now + 2 * MIN)));
    fire(alarms().get(0));
    fire(alarms().get(1));
    // The second adhan ends the first player before starting its own.
    assertEquals(ShadowMediaPlayer.State.END, shadowOf(players.get(0)).getState());
    assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(players.get(1)).getState());
    // Media lasts 60 seconds in the base setup, so idling for two minutes lets playback complete;
    // completion ends the player and drops the wake lock.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(2));
    assertEquals(ShadowMediaPlayer.State.END, shadowOf(players.get(1)).getState());
    assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
  }

  @Test
  public void unplayableSoundStillNotifiesAndReleasesTheWakeLock() throws Exception {
    // Loading the bundled adhan sound throws IOException, yet the alert still posts its
    // full-screen notification and does not keep the wake lock held.
    ShadowMediaPlayer.addException(DataSource.toDataSource(
      "android.resource://com.sybevo.app/" + R.raw.adhan_azan1), new IOException("no sound"));
    bridge.sync(items(item("fajr", "adhan", System.currentTimeMillis() + MIN)));
    assertNotNull(fire(alarms().get(0)).fullScreenIntent);
    assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
  }

  @Test
  public void closeLeavesTheSoundAndANewAlertUpdatesTheScreen() throws Exception {
    long now = System.currentTimeMillis();
    // This item has neither type nor pkey, yet it is still handled as an adhan, with a full-screen
    // intent and the name it gives.
    bridge.sync(items(item("fajr", "adhan", now + MIN),
      "{\"key\":\"dhuhr\",\"name\":\"الظهر\",\"at\":" + (now + 2 * MIN) + "}"));
    Notification n = fire(alarms().get(0));
    ActivityController<AdhanActivity> screen = Robolectric.buildActivity(AdhanActivity.class,
      shadowOf(n.fullScreenIntent).getSavedIntent()).setup();

    Intent next = shadowOf(fire(alarms().get(1)).fullScreenIntent).getSavedIntent();
    // Delivering the second alert to the open screen replaces its title rather than needing a new
    // screen.
    screen.newIntent(next);
    assertEquals("حان الآن موعد صلاة الظهر", text(screen.get(), R.id.adhan_title));

    // Close only finishes the screen; the second player keeps playing and the notification stays
    // posted.
    screen.get().findViewById(R.id.adhan_close).performClick();
    assertTrue(screen.get().isFinishing());
    assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(players.get(1)).getState());
    assertNotNull(shadowOf(notifications()).getNotification(AdhanReceiver.NOTIF_ID));
  }
}
