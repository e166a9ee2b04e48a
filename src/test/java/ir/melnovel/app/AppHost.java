/*
 * Starts MainActivity under Robolectric and then acts like one of its web pages. call posts a JSON
 * message to the "androidBridge" JavaScript interface and then runs the main looper until the
 * WebView's last evaluated script carries that message's callback id. page fetches a path from the
 * bridge's local server with a proxied request. Both need an activity from launch, since they
 * reach it through its bridge.
 */
package ir.melnovel.app;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import com.getcapacitor.MessageHandler;

import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

/** Launches the app as Android does and talks to it as its pages do. */
final class AppHost {
  /**
   * Counter shared by every call in the JVM and never reset, so callback ids stay unique across
   * tests: the first call is "call1", the next "call2".
   */
  private static int callbacks;

  /**
   * Registers a current WebView package on the shadow before building the activity, so code that
   * asks for it during setup gets a value; setup() then drives the activity through create, start
   * and resume.
   */
  static ActivityController<MainActivity> launch() {
    PackageInfo webView = new PackageInfo();
    webView.packageName = "com.google.android.webview";
    webView.versionName = "130.0";
    ShadowWebView.setCurrentWebViewPackage(webView);
    return Robolectric.buildActivity(MainActivity.class).setup();
  }

  /** Posts a call through the bridge's MessageHandler and returns the answer given to the page. */
  static JSONObject call(MainActivity activity, String plugin, String method, String options) throws Exception {
    WebView webView = activity.getBridge().getWebView();
    // Pre-increment, so ids start at call1 rather than call0.
    String id = "call" + ++callbacks;
    ((MessageHandler) shadowOf(webView).getJavascriptInterface("androidBridge")).postMessage(
        "{\"callbackId\":\"" + id + "\",\"pluginId\":\"" + plugin + "\",\"methodName\":\"" + method +
        "\",\"options\":" + options + "}");
    // Polls for up to 20 seconds, sleeping 10 ms between rounds; idling the main looper runs the
    // work the plugin posted, which is how its answer reaches evaluated JavaScript.
    for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; Thread.sleep(10)) {
      shadowOf(Looper.getMainLooper()).idle();
      String script = shadowOf(webView).getLastEvaluatedJavascript();
      // Matches the id with its quotes so "call1" does not match a script for "call10"; the answer
      // is the text between the first '(' and the last ')' of that script.
      if (script != null && script.contains("\"" + id + "\""))
        return new JSONObject(script.substring(script.indexOf('(') + 1, script.lastIndexOf(')')));
    }
    // Reached only when no matching script appeared within the 20 seconds.
    throw new AssertionError("No answer to " + plugin + "." + method);
  }

  /** The page that the app's local server serves at path. */
  static String page(MainActivity activity, String path) throws Exception {
    // A dynamic proxy stands in for the request interface: it answers only getUrl,
    // getRequestHeaders (empty) and getMethod (GET), and any other method returns false.
    WebResourceRequest request = (WebResourceRequest) Proxy.newProxyInstance(AppHost.class.getClassLoader(),
        new Class<?>[] {WebResourceRequest.class}, (proxy, method, args) -> switch (method.getName()) {
          case "getUrl" -> Uri.parse("https://localhost" + path);
          case "getRequestHeaders" -> new HashMap<String, String>();
          case "getMethod" -> "GET";
          default -> false;
        });
    // The response body is decoded as UTF-8 into the returned page text.
    WebResourceResponse response = activity.getBridge().getLocalServer().shouldInterceptRequest(request);
    return new String(response.getData().readAllBytes(), StandardCharsets.UTF_8);
  }
}
