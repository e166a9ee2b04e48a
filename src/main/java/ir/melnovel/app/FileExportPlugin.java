/*
 * Exposes two bridge methods to the web layer: one writes a base64 payload into an exports folder
 * under the app cache and opens the system share sheet for it, and the other empties that folder.
 * shareFile validates the name, MIME type and payload length before decoding, prunes exports older
 * than a day, writes the bytes, and hands a FileProvider content URI with read permission to the
 * app the user picks.
 */
package ir.melnovel.app;

import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.util.Base64;

import androidx.core.content.FileProvider;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.HashSet;

@CapacitorPlugin(name = "FileExport")
public class FileExportPlugin extends Plugin {
  @PluginMethod
  public void clearFiles(PluginCall call) {
    // This is the folder that shareFile writes to. If it does not exist yet, listFiles returns
    // null and the call resolves with nothing removed.
    File directory = new File(getContext().getCacheDir(), "exports");
    File[] files = directory.listFiles();
    // Stops at the first file that cannot be deleted, so files later in the listing stay and the
    // call is rejected.
    if (files != null) for (File file : files) if (!file.delete()) {
      call.reject("Cannot clear exported cache");
      return;
    }
    call.resolve(new JSObject());
  }

  @PluginMethod
  public void shareFile(PluginCall call) {
    String name = call.getString("name", "melnovel-file");
    String mime = call.getString("mime", "application/octet-stream");
    String data = call.getString("base64", "");
    // The name must be 1 to 100 letters, digits, dots, underscores or hyphens with no "..", so it
    // stays inside the exports folder. The base64 text is capped at 35651584 characters, and only
    // four MIME types pass: "report.pdf" with application/pdf is accepted, while "a/b.pdf" or
    // image/jpeg is rejected.
    if (!name.matches("[a-zA-Z0-9._-]{1,100}") || name.contains("..") || data.length() > 35651584 ||
        !new HashSet<>(Arrays.asList("application/pdf", "image/png", "application/json", "text/html")).contains(mime)) {
      call.reject("Invalid file");
      return;
    }
    try {
      // Malformed base64 throws here, and the outer catch turns that into the generic export
      // rejection.
      byte[] bytes = Base64.decode(data, Base64.DEFAULT);
      File directory = new File(getContext().getCacheDir(), "exports");
      if (!directory.exists() && !directory.mkdirs()) throw new Exception("Cannot create export directory");
      // Drop exports older than one day
      File[] oldFiles = directory.listFiles();
      if (oldFiles != null) for (File oldFile : oldFiles) if (System.currentTimeMillis() - oldFile.lastModified() > 86400000L) oldFile.delete();
      File file = new File(directory, name);
      try (FileOutputStream output = new FileOutputStream(file)) {
        output.write(bytes);
      }
      // The authority must match a FileProvider declared as the package name plus ".fileprovider".
      // getUriForFile throws if the file is outside its configured paths, which lands in the outer
      // catch.
      Uri uri = FileProvider.getUriForFile(getContext(), getContext().getPackageName() + ".fileprovider", file);
      Intent intent = new Intent(Intent.ACTION_SEND);
      intent.setType(mime);
      intent.putExtra(Intent.EXTRA_STREAM, uri);
      // ClipData carries the URI as well as EXTRA_STREAM so that the read-grant flag reaches the
      // receiving app.
      intent.setClipData(ClipData.newUri(getContext().getContentResolver(), name, uri));
      intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
      // The call resolves once the chooser opens, not when the user finishes sharing.
      getActivity().runOnUiThread(() -> {
        try {
          getActivity().startActivity(
              Intent.createChooser(intent, "اشتراک\u200cگذاری فایل جهیزنامه"));
          call.resolve(new JSObject());
        } catch (Exception chooserError) {
          call.reject("No app can share this file");
        }
      });
    } catch (Exception fileError) {
      call.reject("Cannot export file");
    }
  }
}
