package com.sybevo.app;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

/** Écran principal : la page de l'app dans une WebView, avec AdhanBridge pour son JavaScript. */
public class MainActivity extends Activity {

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    WebView web = new WebView(this);
    web.getSettings().setJavaScriptEnabled(true);
    web.addJavascriptInterface(new AdhanBridge(this), "AdhanBridge");
    setContentView(web);
    web.loadUrl("file:///android_asset/index.html");
  }
}
