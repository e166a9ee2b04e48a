/*
 * Bridge methods the web app uses to confirm it started correctly and to read update status, both
 * through the updater held by MainActivity.
 */
package ir.melnovel.app;

import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "WebUpdates")
public class WebUpdatesPlugin extends Plugin {
  @PluginMethod
  public void ready(PluginCall call) {
    // The field is null until MainActivity.load runs, and then the call is rejected. Calling ready
    // ends the trial so the rollback timer leaves this release active.
    WebUpdates updater = ((MainActivity) getActivity()).updater;
    if (updater != null) {
      updater.ready();
      call.resolve(updater.status());
    } else call.reject("Updater unavailable");
  }

  @PluginMethod
  public void status(PluginCall call) {
    WebUpdates updater = ((MainActivity) getActivity()).updater;
    if (updater != null) call.resolve(updater.status());
    else call.reject("Updater unavailable");
  }
}
