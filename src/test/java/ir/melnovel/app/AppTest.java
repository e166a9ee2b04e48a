/*
 * End-to-end tests that launch MainActivity through AppHost and drive it the way its pages do.
 * They check that both plugins are registered, that the bundled root page is served, and how
 * FileExport's shareFile and clearFiles behave. Each test launches its own activity. Plugin
 * answers come back as JSON, with either a success flag or error.message.
 */
package ir.melnovel.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The Robolectric runner supplies the Android framework, so activities, intents and the cache
 * directory work inside the JVM.
 */
@RunWith(RobolectricTestRunner.class)
public class AppTest {
  @Test
  public void launchRegistersPluginsAndServesBundledRoot() throws Exception {
    MainActivity activity = AppHost.launch().get();
    assertNotNull(activity.getBridge().getPlugin("FileExport"));
    assertNotNull(activity.getBridge().getPlugin("WebUpdates"));
    // The bundled root must mention androidBridge, the interface name that AppHost.call posts to.
    String page = AppHost.page(activity, "/");
    assertTrue(page.contains("<title>App</title>"));
    assertTrue(page.contains("androidBridge"));
  }

  @Test
  public void shareFileStartsChooserWithProviderUri() throws Exception {
    MainActivity activity = AppHost.launch().get();
    // shareFile decodes the base64 body into cache/exports/<name> and starts a chooser that wraps
    // an ACTION_SEND intent.
    JSONObject answer = AppHost.call(activity, "FileExport", "shareFile",
        "{\"name\":\"list.pdf\",\"mime\":\"application/pdf\",\"base64\":\"aGVsbG8=\"}");
    assertTrue(answer.getBoolean("success"));
    Intent chooser = shadowOf(activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
    Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    assertEquals(Intent.ACTION_SEND, send.getAction());
    assertEquals("application/pdf", send.getType());
    // The stream is a content URI under the app's fileprovider authority: cache/exports/list.pdf
    // maps to /exports/list.pdf.
    assertEquals(Uri.parse("content://ir.melnovel.app.fileprovider/exports/list.pdf"), send.getParcelableExtra(Intent.EXTRA_STREAM));
    // The read grant lets the app picked in the chooser open the URI.
    assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    // The exported file on disk must hold exactly the decoded bytes.
    assertArrayEquals("hello".getBytes(), Files.readAllBytes(new File(activity.getCacheDir(), "exports/list.pdf").toPath()));
  }

  @Test
  public void shareFileRejectsBadNameAndBadBase64() throws Exception {
    MainActivity activity = AppHost.launch().get();
    // The two failures give different messages: a name containing ".." is rejected as "Invalid
    // file", while a valid name with undecodable base64 ("@@@") fails as "Cannot export file".
    assertEquals("Invalid file", AppHost.call(activity, "FileExport", "shareFile",
        "{\"name\":\"../list.pdf\",\"mime\":\"application/pdf\",\"base64\":\"aGVsbG8=\"}").getJSONObject("error").getString("message"));
    assertEquals("Cannot export file", AppHost.call(activity, "FileExport", "shareFile",
        "{\"name\":\"list.pdf\",\"mime\":\"application/pdf\",\"base64\":\"@@@\"}").getJSONObject("error").getString("message"));
  }

  @Test
  public void clearFilesEmptiesExports() throws Exception {
    MainActivity activity = AppHost.launch().get();
    File exports = new File(activity.getCacheDir(), "exports");
    // A leftover file is written first, so clearFiles has something to delete; afterwards the
    // directory still exists (listFiles is non-null) but is empty.
    exports.mkdirs();
    Files.write(new File(exports, "old.pdf").toPath(), new byte[] {1});
    assertTrue(AppHost.call(activity, "FileExport", "clearFiles", "{}").getBoolean("success"));
    assertEquals(0, exports.listFiles().length);
  }
}
