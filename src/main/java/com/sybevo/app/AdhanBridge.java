package com.sybevo.app;

import android.Manifest;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;
import android.webkit.JavascriptInterface;

/**
 * Pont exposé au JavaScript de la WebView.
 * Le JS construit le calendrier des alertes et appelle sync(json) ; le natif
 * programme des AlarmManager exacts qui se déclenchent même App fermée / téléphone verrouillé.
 */
public class AdhanBridge {

  private static final String TAG = "SybeVo-Adhan";
  private final Context context;

  public AdhanBridge(Context context) {
    // Application context pour éviter toute fuite de l'Activity.
    this.context = context.getApplicationContext();
  }

  /** Programme toutes les alarmes à partir du JSON produit par le JavaScript. */
  @JavascriptInterface
  public void sync(String json) {
    // Null or empty input leaves current alarms untouched. An empty item list, by contrast, clears
    // them all.
    if (json == null || json.isEmpty()) return;
    AdhanScheduler.sync(context, json);
  }

  /** Programme un test dans X secondes (entre 1 et 600). */
  @JavascriptInterface
  public void test(int seconds) {
    // Clamps to 1..600 seconds: 0 becomes 1, and 900 becomes 600.
    int s = Math.max(1, Math.min(seconds, 600));
    AdhanScheduler.scheduleTest(context, s);
  }

  /** Annule toutes les alarmes programmées. */
  @JavascriptInterface
  public void cancelAll() {
    AdhanScheduler.cancelAll(context);
  }

  /** Indique si les alarmes exactes peuvent être posées. */
  @JavascriptInterface
  public boolean canExact() {
    return AdhanScheduler.canScheduleExact(context);
  }

  /** Indique si l'app peut afficher des notifications (API 33+ via POST_NOTIFICATIONS). */
  @JavascriptInterface
  public boolean canNotify() {
    try {
      // From API 33 the runtime permission decides. Below it, notifications blocked in settings
      // show as IMPORTANCE_NONE.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        return context.getPackageManager().checkPermission(
          Manifest.permission.POST_NOTIFICATIONS,
          context.getPackageName()) == PackageManager.PERMISSION_GRANTED;
      }
      NotificationManager nm = (NotificationManager)
        context.getSystemService(Context.NOTIFICATION_SERVICE);
      // With no service, or on error below, this reports true so the page raises no warning.
      if (nm == null) return true;
      return nm.getImportance() != NotificationManager.IMPORTANCE_NONE;
    } catch (Exception e) {
      Log.w(TAG, "canNotify échoué", e);
      return true; // par défaut, ne pas alarmer
    }
  }

  /** Ouvre la page « Paramètres → Applications » pour SybeVo. */
  @JavascriptInterface
  public void openAppSettings() {
    try {
      Intent i = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
        Uri.parse("package:" + context.getPackageName()));
      // Required because an application context has no task to start the settings screen in.
      i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      context.startActivity(i);
    } catch (Exception e) {
      Log.w(TAG, "openAppSettings échoué", e);
    }
  }

  /** Permet au JS de savoir qu'il tourne dans l'app native. */
  @JavascriptInterface
  public boolean isNative() {
    // Always true here, so any other answer means the page runs outside this app.
    return true;
  }
}
