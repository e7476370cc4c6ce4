/*
 * Shows a full-screen alert over the lock screen for a prayer or a reminder, worded from the name
 * and isAdhan extras of its launching intent. AdhanReceiver opens it through the notification's
 * full-screen intent. The stop button silences AdhanPlayer and cancels that receiver's
 * notification by its shared id before closing. onNewIntent re-reads the extras so that a new
 * alert replaces the wording, and it relies on the views found in onCreate.
 */
package com.sybevo.app;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

/**
 * Plein écran déclenché à l'heure d'une prière ou d'un rappel : affiche le nom
 * de la prière et permet d'arrêter le Adhan. Passe par-dessus l'écran verrouillé.
 */
public class AdhanActivity extends Activity {

  public static final String EXTRA_NAME = "name";
  public static final String EXTRA_IS_ADHAN = "isAdhan";

  private String prayerName = "";
  private boolean isAdhan = true;
  private TextView titleEl;
  private TextView subEl;
  private Button stopBtn;
  private Button closeBtn;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // setShowWhenLocked and setTurnScreenOn exist from API 27; the window flags below are added on
    // every version, so older releases still wake the screen and show over the keyguard.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
      setShowWhenLocked(true);
      setTurnScreenOn(true);
    }
    getWindow().addFlags(
      WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
      | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
      | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
      | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);

    setContentView(R.layout.activity_adhan);

    String n = getIntent().getStringExtra(EXTRA_NAME);
    // A missing name becomes empty so the title is never built from null.
    prayerName = n != null ? n : "";
    // An absent flag counts as an adhan, which matches the receiver treating every type except
    // reminder as an adhan.
    isAdhan = getIntent().getBooleanExtra(EXTRA_IS_ADHAN, true);

    titleEl = findViewById(R.id.adhan_title);
    subEl = findViewById(R.id.adhan_sub);
    stopBtn = findViewById(R.id.adhan_stop);
    closeBtn = findViewById(R.id.adhan_close);

    titleEl.setText((isAdhan ? "حان الآن موعد صلاة " : "اقترب موعد صلاة ") + prayerName);
    subEl.setText(isAdhan ? "الأذان يُرفع الآن" : "تذكير قبل دخول وقت الصلاة");
    stopBtn.setText(isAdhan ? "⏹ إيقاف الأذان" : "⏹ إيقاف الصوت");

    stopBtn.setOnClickListener(v -> {
      AdhanPlayer.stop(this);
      cancelAlarmNotification();
      finish();
    });
    // Closing only dismisses the screen: audio keeps playing and the ongoing notification stays.
    closeBtn.setOnClickListener(v -> finish());
  }

  @Override
  protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    // Stored so that later getIntent calls see the newest alert rather than the one that created
    // the activity.
    setIntent(intent);
    prayerName = intent.getStringExtra(EXTRA_NAME);
    isAdhan = intent.getBooleanExtra(EXTRA_IS_ADHAN, true);
    titleEl.setText((isAdhan ? "حان الآن موعد صلاة " : "اقترب موعد صلاة ") + prayerName);
    subEl.setText(isAdhan ? "الأذان يُرفع الآن" : "تذكير قبل دخول وقت الصلاة");
    stopBtn.setText(isAdhan ? "⏹ إيقاف الأذان" : "⏹ إيقاف الصوت");
  }

  /**
   * Failures are ignored so that closing the screen never depends on clearing the notification.
   */
  private void cancelAlarmNotification() {
    try {
      NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
      if (nm != null) nm.cancel(AdhanReceiver.NOTIF_ID);
    } catch (Exception ignored) {}
  }
}
