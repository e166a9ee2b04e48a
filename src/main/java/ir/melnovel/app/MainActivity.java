/*
 * Hosts the web app and picks which web assets it serves: a verified downloaded release chosen by
 * WebUpdates, or the bundled assets. A 30-second timer rolls a trial release back unless the web
 * side has called ready first, and update checks run on load and on every resume.
 */
package ir.melnovel.app;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.getcapacitor.BridgeActivity;
import com.getcapacitor.ServerPath;

import java.io.File;

public class MainActivity extends BridgeActivity {
  WebUpdates updater;
  private final Handler handler = new Handler(Looper.getMainLooper());

  @Override
  public void onCreate(Bundle savedInstanceState) {
    // Plugins must be registered before super.onCreate builds the bridge.
    registerPlugin(FileExportPlugin.class);
    registerPlugin(WebUpdatesPlugin.class);
    super.onCreate(savedInstanceState);
  }

  @Override
  protected void load() {
    // The updater is created before super.load so that start can set the server path the bridge is
    // built with; WebUpdatesPlugin reads this field.
    updater = new WebUpdates(this);
    File active = updater.start();
    if (active != null) bridgeBuilder.setServerPath(new ServerPath(
        ServerPath.PathType.BASE_PATH, active.getAbsolutePath()));
    super.load();
    // If a trial release has not been confirmed ready in time, switch back
    handler.postDelayed(() -> {
      if (updater != null && updater.isTrial()) {
        File previous = updater.rollback();
        // With no usable previous release, the bridge falls back to the bundled assets in the
        // public folder.
        if (previous == null) bridge.setServerAssetPath("public");
        else bridge.setServerBasePath(previous.getAbsolutePath());
      }
    }, 30000);
    updater.check();
  }

  @Override
  public void onResume() {
    super.onResume();
    if (updater != null) updater.check();
  }

  @Override
  public void onDestroy() {
    handler.removeCallbacksAndMessages(null);
    if (updater != null) updater.close();
    super.onDestroy();
  }
}
