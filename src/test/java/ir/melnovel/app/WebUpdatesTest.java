/*
 * Tests the WebUpdates plugin against a local HTTPS release server that is built before each test
 * from a temporary folder. That folder holds index.html and js/app.js and is signed at sequence 2.
 * Launching the app starts an update check; checked polls the status until the check ends, and
 * relaunch closes the activity and starts a new one, whose files on disk carry over. launchTrial
 * chains these steps so that a downloaded release is running. The tests then cover confirming it,
 * rollback, a change of native version, and rejection of corrupt or replayed releases.
 */
package ir.melnovel.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import releaseserver.ReleaseServer;

@RunWith(RobolectricTestRunner.class)
public class WebUpdatesTest {
  /**
   * JUnit deletes the folder after each test.
   */
  @Rule public TemporaryFolder folder = new TemporaryFolder();
  private Path web;
  private HttpsServer server;

  @Before
  public void serveRelease() throws Exception {
    web = folder.newFolder("web").toPath();
    Files.createDirectories(web.resolve("js"));
    Files.writeString(web.resolve("index.html"), "<title>Release</title>");
    Files.writeString(web.resolve("js/app.js"), "start();");
    // The server hashes and signs the files when it starts, so later edits to them are served as
    // bytes that no longer match the manifest.
    server = ReleaseServer.start(web, 2);
  }

  @After
  public void stopServer() { server.stop(0); }

  /**
   * Restarting rebuilds the signed manifest from the current files; the old server is stopped
   * first because both bind the same loopback port.
   */
  private void serve(long sequence) throws Exception {
    server.stop(0);
    server = ReleaseServer.start(web, sequence);
  }

  /** The status once the launch's update check has ended. */
  private static JSONObject checked(MainActivity activity) throws Exception {
    // Polls for up to 20 seconds, 20 ms apart, and each status call itself waits for its answer.
    for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; Thread.sleep(20)) {
      JSONObject status = AppHost.call(activity, "WebUpdates", "status", "{}").getJSONObject("data");
      // Only these three phases mean the check has ended; any other phase keeps the loop polling.
      if (status.getString("phase").matches("ready-next-open|up-to-date|offline-or-unavailable")) return status;
    }
    throw new AssertionError("The update check did not end");
  }

  private static ActivityController<MainActivity> relaunch(ActivityController<MainActivity> app) {
    // Tears down the old activity completely before launching a new one, as reopening the app
    // would.
    app.pause().stop().destroy();
    return AppHost.launch();
  }

  /** Launches the app, which downloads the served release, then launches it again to try it. */
  private static ActivityController<MainActivity> launchTrial() throws Exception {
    ActivityController<MainActivity> app = AppHost.launch();
    JSONObject status = checked(app.get());
    // The first launch only downloads: the release is pending and is applied on the next open.
    assertEquals("ready-next-open", status.getString("phase"));
    assertTrue(status.getBoolean("pending"));
    app = relaunch(app);
    // After relaunching, the root page comes from the downloaded release rather than the bundled
    // "App" page.
    assertTrue(AppHost.page(app.get(), "/").contains("<title>Release</title>"));
    return app;
  }

  @Test
  public void releaseIsDownloadedTriedAndConfirmed() throws Exception {
    ActivityController<MainActivity> app = launchTrial();
    // Calling ready confirms the trial; the active id is 64 lowercase hex characters, a SHA-256
    // digest.
    String active = AppHost.call(app.get(), "WebUpdates", "ready", "{}").getJSONObject("data").getString("active");
    assertTrue(active.matches("[a-f0-9]{64}"));
    // Moves the clock 30 seconds, past the trial window; a confirmed release must still be served
    // with the same active id.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
    assertTrue(AppHost.page(app.get(), "/").contains("<title>Release</title>"));
    assertEquals(active, AppHost.call(app.get(), "WebUpdates", "status", "{}").getJSONObject("data").getString("active"));
  }

  @Test
  public void unconfirmedTrialIsRolledBackAfter30Seconds() throws Exception {
    ActivityController<MainActivity> app = launchTrial();
    // With no ready call, 30 seconds later the app is back on the bundled page, and status reports
    // active "bundled".
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
    assertTrue(AppHost.page(app.get(), "/").contains("<title>App</title>"));
    assertEquals("bundled", AppHost.call(app.get(), "WebUpdates", "status", "{}").getJSONObject("data").getString("active"));
  }

  @Test
  public void nativeVersionChangeDropsReleases() throws Exception {
    ActivityController<MainActivity> app = launchTrial();
    // Raises the installed versionCode to 2, while the served manifest declares native code 1;
    // after relaunch the stored releases folder is empty and the bundled page is served.
    shadowOf(app.get().getPackageManager()).getInternalMutablePackageInfo("ir.melnovel.app").versionCode = 2;
    app = relaunch(app);
    assertTrue(AppHost.page(app.get(), "/").contains("<title>App</title>"));
    assertEquals(0, new File(app.get().getFilesDir(), "signed-web-updates").list().length);
  }

  @Test
  public void corruptFileAndReplayedSequenceLeaveNothingPending() throws Exception {
    // The server has hashed the files already, so it now serves bytes that do not match.
    Files.writeString(web.resolve("js/app.js"), "changed();");
    // The manifest's hash no longer matches the served js/app.js, so the check ends
    // offline-or-unavailable with nothing pending.
    ActivityController<MainActivity> app = AppHost.launch();
    JSONObject status = checked(app.get());
    assertEquals("offline-or-unavailable", status.getString("phase"));
    assertFalse(status.getBoolean("pending"));

    // Re-signing at sequence 2 makes the hashes match, so the next launch downloads the release
    // and it becomes pending.
    serve(2);
    app = relaunch(app);
    assertTrue(checked(app.get()).getBoolean("pending"));
    // Other files signed again under the sequence already downloaded.
    Files.writeString(web.resolve("index.html"), "<title>Replay</title>");
    // A different release under sequence 2 is answered as up-to-date and nothing is downloaded, so
    // a new release needs a sequence that has not already been downloaded.
    serve(2);
    app = relaunch(app);
    status = checked(app.get());
    assertEquals("up-to-date", status.getString("phase"));
    assertFalse(status.getBoolean("pending"));
  }
}
